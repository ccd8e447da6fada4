/*
 * Computed fields are filled on a pedido-por-evento record after an update and on every record of
 * a find result. FINVENCIDOS shows whether the note has unpaid financial entries past due.
 * ULTENVIO and STATUSULTENVIO come from TMDFMG. QTDENVIO counts the successfully sent messages.
 * One JDBC session is opened per call, and closed in finally, for the native query.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

@SuppressWarnings("rawtypes")
public class PedidoPorEventoCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public void afterUpdate(DynamicVO pedidoPorEventoVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			buildCamposCalculados(pedidoPorEventoVO, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * One session serves every record in the batch. Each element of result must be a DynamicVO, or
	 * the cast fails.
	 */
	@Override
	public void afterResult(Collection result) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			for (DynamicVO pedidoPorEventoVO : (Collection<DynamicVO>) result) {
				buildCamposCalculados(pedidoPorEventoVO, jdbc);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	private void buildCamposCalculados(DynamicVO pedidoPorEventoVO, JdbcWrapper jdbc) throws Exception {
		Collection<?> financeirosVencidos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DTVENC < ? AND this.DHBAIXA IS NULL",
						new Object[]{pedidoPorEventoVO.asBigDecimal("NUNOTA"), TimeUtils.getValueOrNow(null)}));

		if (financeirosVencidos != null && !financeirosVencidos.isEmpty()) {
			pedidoPorEventoVO.setProperty("FINVENCIDOS", "S");
		} else {
			pedidoPorEventoVO.setProperty("FINVENCIDOS", "N");
		}
		
		NativeSql queMaxDtEnvio = new NativeSql(jdbc);
		// Grouping by STATUS gives one row per status, and there is no ORDER BY, so which status
		// is read first is not fixed. When no row exists, both fields stay unset.
		queMaxDtEnvio.appendSql("SELECT MAX(DTENTRADA) AS ULTENVIO, STATUS FROM TMDFMG WHERE NUCHAVE = :NUCHAVE AND TIPODOC = 'E' GROUP BY STATUS");
		queMaxDtEnvio.setNamedParameter("NUCHAVE", pedidoPorEventoVO.asBigDecimal("NUPEV"));
		
		ResultSet rset = queMaxDtEnvio.executeQuery();
		if(rset.next()) {
			pedidoPorEventoVO.setProperty("ULTENVIO", rset.getTimestamp("ULTENVIO"));
			pedidoPorEventoVO.setProperty("STATUSULTENVIO", rset.getString("STATUS"));
		}
		
		Collection<?> emailsEnviados = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("MSDFilaMensagem", "this.NUCHAVE = ? AND this.TIPODOC = 'E' AND this.STATUS IN ('Sucesso: Enviada')",
						new Object[]{pedidoPorEventoVO.asBigDecimal("NUPEV")}));

		if (emailsEnviados != null && !emailsEnviados.isEmpty()) {
			// The count of rows whose status is 'Sucesso: Enviada'; zero is set when the finder
			// returns null or an empty collection.
			pedidoPorEventoVO.setProperty("QTDENVIO", BigDecimal.valueOf(emailsEnviados.size()));
		} else {
			pedidoPorEventoVO.setProperty("QTDENVIO", BigDecimal.ZERO);
		}
	}
}
