/*
 * Before a historical installation record is deleted, removes the TSSLOG rows sharing its CODHIS,
 * using a JDBC session from the DWF facade.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class HistoricoInstalacoesListener extends PersistenceEventAdapter {
	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		try {
			final DynamicVO vo = (DynamicVO) event.getVo();
			// Records without CODHIS have no log rows to remove and are deleted directly.
			if (vo.getProperty("CODHIS") != null)
				this.deleteLog(vo.asBigDecimal("CODHIS"));
		} catch (Exception e) {
			// Any failure is replaced by the generic CORE_E00199 message, and the original
			// exception is not attached.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00199", new Exception(
					"Ocorreu um erro e não foi posível excluir a solução, tente novamente em alguns instantes."));
		}
	}

	private void deleteLog(BigDecimal codHis) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = this.dwfFacade.getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TSSLOG WHERE TSSLOG.CODHIS = :CODHIS");
			sql.setNamedParameter("CODHIS", codHis);
			sql.executeUpdate();
		} finally {
			// Runs even when the DELETE fails, releasing the statement and then closing the
			// session.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
