/*
 * Keeps questionnaire send rows in TPQENV consistent. Inserts and e-mail changes share
 * getEmailValidado, which trims the address and rejects bad formats. An insert is also refused
 * when another row already has the same plan, instance, both keys and e-mail, and deletion is
 * refused once the row is marked as answered.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EnvioQuestionarioException;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorEmail;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;

public class EnvioQuestionarioListener extends PersistenceEventAdapter
{
	/**
	 * Runs only when EMAIL is among the changed fields; the trimmed address is written back and
	 * setReavaliate(true) is called, with no duplicate query as in beforeInsert.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		
		if (modifingFields.isModifing("EMAIL")) {
			String email = vo.asString("EMAIL");
			
			email = getEmailValidado(email);
			
			vo.setProperty("EMAIL", email);
			
			modifingFields.setReavaliate(true);
		}
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();
		// The session is opened before the native duplicate query below runs on this wrapper.
		jdbc.openSession();
		DynamicVO novoEnvioQuestVO = (DynamicVO) event.getVo();
		
		String emailNovo = novoEnvioQuestVO.asString("EMAIL");
		
		emailNovo = getEmailValidado(emailNovo);
		
		novoEnvioQuestVO.setProperty("EMAIL", emailNovo);
		
		BigDecimal nuPla = novoEnvioQuestVO.asBigDecimal("NUPLA");
		BigDecimal nuInst = novoEnvioQuestVO.asBigDecimal("NUINSTANCIA");
		BigDecimal chave = novoEnvioQuestVO.asBigDecimal("CHAVE");
		BigDecimal chave2 = novoEnvioQuestVO.asBigDecimal("CHAVE2");
		
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT 1 FROM TPQENV");
		sql.appendSql(" WHERE");
		sql.appendSql(" 	NUPLA = ? AND");
		sql.appendSql("		NUINSTANCIA = ? AND");
		sql.appendSql("		CHAVE = ? AND");
		sql.appendSql(" 	CHAVE2 = ? AND");
		sql.appendSql(" 	EMAIL = ?");
		
		// The query compares the already trimmed e-mail, so an address typed with surrounding
		// spaces matches the same address stored without them.
		sql.addParameter(Arrays.asList(new Object[] {nuPla, nuInst, chave, chave2, emailNovo}));
		
		ResultSet rset = sql.executeQuery();
		
		if (rset.next()) {
			throw new EnvioQuestionarioException("O endereço de e-mail " + emailNovo + " já está cadastrado para este destinatário!");
		}
	}

	/**
	 * A null address is turned into an empty string before trimming, and the error message quotes
	 * the trimmed value.
	 */
	private String getEmailValidado(String email) throws Exception {
		String emailTmp = StringUtils.getNullAsEmpty(email).trim();
		
		if (!ValidadorEmail.isValid(emailTmp)) {
			throw new EnvioQuestionarioException("O formato do e-mail " + emailTmp + " é inválido!");
		}
		return emailTmp;
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO)event.getVo();
		// Only the exact value "S" blocks deletion, and calling equals on the literal handles a
		// null RESPONDIDO without error.
		if ("S".equals(vo.getProperty("RESPONDIDO")))
		{
			throw new Exception("Não foi possivel concluir a exclusão pois existe um ou mais questionários respondidos.");
		}
	}
	
}
