/*
 * Persistence listener for records keyed by CODCFO. Before insert and update it requires a numeric
 * CODCFO and fills an empty GRUPOCFO from its first digit. On update it also checks the
 * EMPCODSIT08EFD company list, but only when that field changes. Before delete it removes the
 * TermoAcordoApuracao rows that share the code.
 */
package br.com.meldaria.modelcore.comercial.listener;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

@SuppressWarnings("serial")
public class ClassificacaoFiscalOperacaoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO cfopVO = (DynamicVO) event.getVo();

		BigDecimal codCfo = null;
		try {
			// Any failure reading CODCFO as a number is reported as CORE_E04280, with a message
			// asking for a numeric code.
			codCfo = cfopVO.asBigDecimal("CODCFO");
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04280", new IllegalArgumentException("É necessário informar um valor numérico para o campo \"Código\""));
		}

		if (cfopVO.asBigDecimal("GRUPOCFO") == null) {
			// The group is the first digit followed by 00: CODCFO 5102 gives "5" + "00", which is
			// GRUPOCFO 500. A group that is already set is kept.
			cfopVO.setProperty("GRUPOCFO",
					new BigDecimal(codCfo.toString().substring(0, 1) + "00"));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO cfopVO = (DynamicVO) event.getVo();

		BigDecimal codCfo = null;
		try {
			codCfo = cfopVO.asBigDecimal("CODCFO");
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04280", new IllegalArgumentException("É necessário informar um valor numérico para o campo \"Código\""));
		}

		if (cfopVO.asBigDecimal("GRUPOCFO") == null) {
			cfopVO.setProperty("GRUPOCFO",
					new BigDecimal(codCfo.toString().substring(0, 1) + "00"));
		}

		// Only checked when this update changes the field, so an untouched list is not queried
		// again.
		if (modFields.isModifing("EMPCODSIT08EFD")) {
			validaEmpCodSit08EFD(cfopVO);
		}

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		// Dependent TermoAcordoApuracao rows with this code are removed through the DWF facade
		// before the record itself goes.
		BigDecimal codCfo = ((DynamicVO)event.getVo()).asBigDecimal("CODCFO");
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("TermoAcordoApuracao", "this.CODCFO = ? ", new Object[]{codCfo}));
	}

	/**
	 * A null or empty list passes without checks. Otherwise it may hold only digits, spaces and
	 * commas, and is then tried as an IN clause against TGFEMP.
	 */
	public void validaEmpCodSit08EFD(DynamicVO cfopVO) throws Exception {
		String empCodSit = cfopVO.asString("EMPCODSIT08EFD");
		if (StringUtils.isNotEmpty(empCodSit)) {
			// Only a list of numeric company codes may be placed in the IN clause
			if (!empCodSit.matches("[0-9\\s,]+")) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E06937", new Exception("As empresas não foram digitadas corretamente."));
			}
			empCodSit = "IN (" + empCodSit + ")";
			JdbcWrapper jdbc = null;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("SELECT COUNT(1) FROM TGFEMP ");
				// For "1, 3" this builds WHERE CODEMP IN (1, 3). A list that passes the pattern
				// but is not valid SQL, such as "1,,3", makes the query fail and gets the same
				// CORE_E06937 error.
				sql.appendSql("WHERE CODEMP " + empCodSit);
				sql.executeQuery();

			} catch (Exception e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E06937", new Exception("As empresas não foram digitadas corretamente."));
			} finally {
				// Closed in finally, so the session is released whether the query succeeds or
				// fails.
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

}
