/*
 * Guards PIS/COFINS credit rows as they are persisted. On insert, the assessment period
 * PER_APU_CRED must fall on day 1 of a month. On update or delete, the change is refused once any
 * TGFDBPC row matches the credit's full seven-column key. Each check signals failure by throwing
 * an exception registered through SKError with its own error code.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.Calendar;

public class CreditoPisCofinsListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO credPisCofinsVO = (DynamicVO) event.getVo();
		// Insert checks only the period day; the TGFDBPC lookup is not run here.
		validarPeriodoApuracao(credPisCofinsVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO credPisCofinsVO = (DynamicVO) event.getVo();
		// Update and delete share the same child-row lookup, and the period day is not rechecked
		// on update.
		validarRegistrosFilhos(credPisCofinsVO, event.getJdbcWrapper());
	}
	
	// Impede alteração/exclusão quando já existe utilização (TGFDBPC) do crédito
	private void validarRegistrosFilhos(final DynamicVO credPisCofinsVO, final JdbcWrapper jdbc) throws Exception {
		NativeSql sqlExisteFilhos = null;
		ResultSet rsetExisteFilhos = null;
		try {
			// Built on the caller's JdbcWrapper, which this method never closes; only the
			// statement and result set are released in the finally block.
			sqlExisteFilhos = new NativeSql(jdbc);
			sqlExisteFilhos.appendSql("SELECT 1 ");
			sqlExisteFilhos.appendSql("FROM TGFDBPC ");
			sqlExisteFilhos.appendSql("WHERE CODEMP = :CODEMP ");
			sqlExisteFilhos.appendSql("\t   AND PER_APU_CRED = :PER_APU_CRED");
			sqlExisteFilhos.appendSql("\t   AND ORIG_CRED = :ORIG_CRED");
			sqlExisteFilhos.appendSql("\t   AND CNPJ_SUC = :CNPJ_SUC");
			sqlExisteFilhos.appendSql("\t   AND CNPJ = :CNPJ");
			sqlExisteFilhos.appendSql("\t   AND COD_CRED = :COD_CRED");
			sqlExisteFilhos.appendSql("\t   AND TIPO = :TIPO");
			
			// All seven key columns come from the VO being changed. A null in any of them binds
			// null, and an SQL equality with null is never true, so that column matches no TGFDBPC
			// row.
			sqlExisteFilhos.setNamedParameter("CODEMP", credPisCofinsVO.asBigDecimal("CODEMP"));
			sqlExisteFilhos.setNamedParameter("PER_APU_CRED", credPisCofinsVO.asTimestamp("PER_APU_CRED"));
			sqlExisteFilhos.setNamedParameter("ORIG_CRED", credPisCofinsVO.asString("ORIG_CRED"));
			sqlExisteFilhos.setNamedParameter("CNPJ_SUC", credPisCofinsVO.asString("CNPJ_SUC"));
			sqlExisteFilhos.setNamedParameter("CNPJ", credPisCofinsVO.asString("CNPJ"));
			sqlExisteFilhos.setNamedParameter("COD_CRED", credPisCofinsVO.asBigDecimal("COD_CRED"));
			sqlExisteFilhos.setNamedParameter("TIPO", credPisCofinsVO.asString("TIPO"));
			
			rsetExisteFilhos = sqlExisteFilhos.executeQuery();
			// Existence alone decides: one matching row is enough to reject, and its values are
			// never read.
			if (rsetExisteFilhos.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01050", new Exception("Não é possível alterar/excluir os créditos após o lançamento da utilização dos mesmos."));
			}
		} finally {
			// Runs whether or not the error was thrown, so the statement and result set are freed
			// on both paths.
			NativeSql.releaseResources(sqlExisteFilhos);
			JdbcUtils.closeResultSet(rsetExisteFilhos);
		}
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO credPisCofinsVO = (DynamicVO) event.getVo();
		validarRegistrosFilhos(credPisCofinsVO, event.getJdbcWrapper());
	}
	
	private void validarPeriodoApuracao(final DynamicVO credPisCofinsVO) throws Exception {
		Calendar calendar = Calendar.getInstance();
		// The day is computed in the JVM's default time zone. A period on the 15th yields 15 and
		// is rejected with CORE_E01051. A timestamp on day 1 passes whatever its time of day.
		calendar.setTime(credPisCofinsVO.asTimestamp("PER_APU_CRED"));
		if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01051", new Exception("Dia para \"Período de Apuração\" deve ser 01."));
		}
	}

}
