/*
 * Guards recipient e-mail rows in TPQENV. getEmailValidado turns null into an empty string, trims,
 * and rejects a badly formed address. Both beforeInsert and beforeUpdate store its cleaned result
 * back into EMAIL. Inserts are also refused when a row with the same NUPLA, NUINSTANCIA, CHAVE,
 * CHAVE2 and EMAIL already exists. Deletes are refused for rows marked as answered. Each error is
 * registered through SKError with its own code before it is thrown.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EnvioQuestionarioException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorEmail;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;

public class EnvioQuestionarioListener extends PersistenceEventAdapter {

	public EnvioQuestionarioListener() {
	}

	@Override
	public void beforeUpdate(PersistenceEvent contextoEvt) throws Exception {
		DynamicVO vo = (DynamicVO) contextoEvt.getVo();
		ModifingFields modifingFields = contextoEvt.getModifingFields();

		// Only an update that touches EMAIL revalidates it, so other updates leave the stored
		// address alone.
		if (modifingFields.isModifing("EMAIL")) {

			String email = vo.asString("EMAIL");
			email = getEmailValidado(email);
			vo.setProperty("EMAIL", email);

			// Flags the modified fields for reevaluation, because EMAIL was rewritten in the VO
			// during this event.
			modifingFields.setReavaliate(true);
		}
	}
	
	@Override
	public void beforeInsert(PersistenceEvent contextoEvt) throws Exception {

		JdbcWrapper jdbc = contextoEvt.getJdbcWrapper();
		jdbc.openSession();

		DynamicVO novoEnvioQuestVO = (DynamicVO) contextoEvt.getVo();
		String emailNovo = novoEnvioQuestVO.asString("EMAIL");
		emailNovo = getEmailValidado(emailNovo);

		novoEnvioQuestVO.setProperty("EMAIL", emailNovo);

		BigDecimal nuPla = novoEnvioQuestVO.asBigDecimal("NUPLA");
		BigDecimal nuInst = novoEnvioQuestVO.asBigDecimal("NUINSTANCIA");
		BigDecimal chave = novoEnvioQuestVO.asBigDecimal("CHAVE");
		BigDecimal chave2 = novoEnvioQuestVO.asBigDecimal("CHAVE2");

		// Only existence matters, so the query selects a constant. Any matching row means a
		// duplicate for this recipient.
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT 1 FROM TPQENV");
		sql.appendSql(" WHERE");
		sql.appendSql(" 	NUPLA = ? AND");
		sql.appendSql("		NUINSTANCIA = ? AND");
		sql.appendSql("		CHAVE = ? AND");
		sql.appendSql(" 	CHAVE2 = ? AND");
		sql.appendSql(" 	EMAIL = ?");

		// The parameter order must match the placeholders: NUPLA, NUINSTANCIA, CHAVE, CHAVE2,
		// EMAIL.
		sql.addParameter(Arrays.asList(new Object[] { nuPla, nuInst, chave, chave2, emailNovo }));
		ResultSet rset = sql.executeQuery();
		if (rset.next()) {
			throw ((EnvioQuestionarioException) SKError.registry(TSLevel.ERROR, "CORE_E03360",
					new EnvioQuestionarioException("O endereço de e-mail " + emailNovo + " já está cadastrado para este destinatário!")));
		}
	}

	/**
	 * Shared by insert and update. It returns the normalized address, which callers must store in
	 * place of the original.
	 */
	private String getEmailValidado(String email) throws Exception {
		email = StringUtils.getNullAsEmpty(email).trim();

		if (!ValidadorEmail.isValid(email)) {
			throw ((EnvioQuestionarioException) SKError.registry(TSLevel.ERROR, "CORE_E03361",
					new EnvioQuestionarioException("O formato do e-mail " + email + " é inválido!")));
		}

		return email;
	}

	@Override
	public void beforeDelete(PersistenceEvent contextoEvt) throws Exception {
		DynamicVO vo = (DynamicVO) contextoEvt.getVo();

		// Comparing from the literal "S" means a null RESPONDIDO allows the delete.
		if ("S".equals(vo.getProperty("RESPONDIDO"))) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E03362",
					new Exception("Não foi possivel concluir a exclusão pois existe um ou mais questionários respondidos.")));
		}
	}

}
