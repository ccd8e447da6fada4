/*
 * On both insert and update, sets DIGITADO to 'S' on the row and sets the same flag on every
 * TGFNFTMESTRE row whose CODEMP, DTREF, FINALIDADE and NUNOTA match the row.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class DestinatDeDocFiscalMod21e22Listener  extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		trataDigitado(event);
	}
	
	private void trataDigitado(final PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		vo.setProperty("DIGITADO", "S");
		NativeSql sql = null;
		try {
			sql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
			// Runs through the DWF facade's JDBC wrapper, not the event's. When no header row
			// matches, or a key value is null, the statement updates nothing and raises no error.
			sql.appendSql("UPDATE TGFNFTMESTRE SET DIGITADO = 'S' WHERE CODEMP = :CODEMP AND DTREF = :DTREF AND FINALIDADE = :FINALIDADE AND NUNOTA = :NUNOTA");
			sql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
			sql.setNamedParameter("DTREF", vo.asTimestamp("DTREF"));
			sql.setNamedParameter("FINALIDADE", vo.asString("FINALIDADE"));
			sql.setNamedParameter("NUNOTA", vo.asBigDecimal("NUNOTA"));
			sql.executeUpdate();
		} finally {
			// Runs even if executeUpdate throws, so the statement's resources are released on
			// every path.
			NativeSql.releaseResources(sql);
		}
	}
	
	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		trataDigitado(event);
	}
}
