/*
 * Guards and stamps the header of a model note as it is saved through the persistence events. On
 * insert and update it records the logged-in user and the change time. On insert it fills empty
 * movement dates and time. It checks the chosen TOP through validaTop against the TGFTOP
 * configuration in force at a reference moment, and stores that configuration's DHALTER in
 * DHTIPOPER. Deletion is refused while stock operations still point at the model.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class CabecalhoNotaModeloListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO notaVO = (DynamicVO) event.getVo();

		// The TOP is checked first, so an invalid TOP aborts the insert before any audit or date
		// field is touched.
		validaTop(notaVO, true);

		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

		notaVO.setProperty("CODUSU", codUsuLogado);
		// CODUSUINC is set only on insert, so it keeps the creator while CODUSU follows each later
		// change.
		notaVO.setProperty("CODUSUINC", codUsuLogado);
		notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		if (notaVO.asTimestamp("DTNEG") == null) {
			notaVO.setProperty("DTNEG", hoje);
		}
		if (notaVO.asTimestamp("DTMOV") == null) {
			notaVO.setProperty("DTMOV", hoje);
		}
		// HRMOV is a number in HHmmss form, so 14:30:05 is stored as 143005.
		if (notaVO.asBigDecimal("HRMOV") == null) {
			notaVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO notaVO = (DynamicVO) event.getVo();
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

		notaVO.setProperty("CODUSU", codUsuLogado);
		notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		ModifingFields modFields = event.getModifingFields();

		// The TOP is re-checked only when CODTIPOPER changes, so editing other fields keeps the
		// stored DHTIPOPER even if newer TOP configurations exist.
		if (modFields.isModifing("CODTIPOPER")) {
			validaTop(notaVO, false);
		}

		modFields.setReavaliate(true);
	}

	/**
	 * Configura atributo DHTIPOPER da nota com a última configuração da TOP
	 * anterior à data de referência (agora na inclusão, data e hora do movimento na alteração).
	 * Caso não exista tal configuração, ou o tipo de movimento da TOP não seja aceito,
	 * gera uma exception de TOP inválida para este modelo.
	 */
	private void validaTop(DynamicVO vo, Boolean isInsertion) throws Exception {
		Timestamp dtRef = null;
		if (isInsertion) {
			dtRef = TimeUtils.getNow();
		} else {
			// On update the reference is the note's own movement date joined with HRMOV, and a
			// missing HRMOV is read as zero.
			dtRef = TimeUtils.concatDateAndTime(vo.asTimestamp("DTMOV"), TimeUtils.bigDecimal2Timestamp((vo.asBigDecimalOrZero("HRMOV"))));
		}
		JdbcWrapper jdbc = null;
		EntityFacade dwfFacade = null;
		NativeSql queTop = null;
		ResultSet rset = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			queTop = new NativeSql(jdbc);
			queTop.appendSql("SELECT T1.CODTIPOPER, ");
			queTop.appendSql("			T1.DHALTER, ");
			queTop.appendSql("			T1.TIPMOV ");
			queTop.appendSql("			FROM TGFTOP T1 ");
			queTop.appendSql("			WHERE T1.CODTIPOPER = :CODTIPOPER ");
			// The subquery takes the latest configuration not after the reference. With versions
			// at T1 < T2 and a reference between them, the T1 row is returned, and no row is
			// returned if all versions are later.
			queTop.appendSql("			AND T1.DHALTER =   ( SELECT MAX( DHALTER ) FROM TGFTOP T2 ");
			queTop.appendSql("			                     WHERE T2.CODTIPOPER = :CODTIPOPER ");
			queTop.appendSql("			                     AND T2.DHALTER    <= :DTREF) ");
			try {
				queTop.setNamedParameter("CODTIPOPER", vo.asBigDecimal("CODTIPOPER"));
				queTop.setNamedParameter("DTREF", dtRef);
				rset = queTop.executeQuery();
				if (rset.next()) {
					// The TOP's movement type passes if it occurs in the fixed list or equals the
					// note's own TIPMOV.
					if (!"J-Q-L-T-V-P-D-C-O-E-F-8-3-N".contains(rset.getString("TIPMOV")) && !rset.getString("TIPMOV").equals(vo.asString("TIPMOV"))) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E02834", new PersistenceException("Tipo de Movimento inválido nesta operação."));
					}
					vo.setProperty("DHTIPOPER", rset.getTimestamp("DHALTER"));
				} else {
					// Separate error codes tell insertion apart from an update, where the cause is
					// a movement date earlier than every TOP version.
					if (isInsertion) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E02833", new PersistenceException("Top inválida"));
					} else {
						throw SKError.registry(TSLevel.ERROR, "CORE_E02832", new PersistenceException("Top inválida. Somente TOPs com configurações anteriores à \"Data do movimento\" do modelo podem ser utilizadas."));
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO cabVO = (DynamicVO) event.getVo();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection operEstoqs = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OperacoesEstoque", "this.NUNOTAMODELO = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		// A null or empty result allows the delete; any linked stock operation blocks it.
		if ((operEstoqs == null) || (operEstoqs.isEmpty())) return;
		throw SKError.registry(TSLevel.ERROR, "CORE_E02835", new Exception("Existem operações de estoque relacionadas com este modelo."));
	}
}
