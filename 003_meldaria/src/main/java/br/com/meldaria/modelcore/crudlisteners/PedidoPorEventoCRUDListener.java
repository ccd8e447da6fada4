/*
 * Fills computed fields on order-per-event records after an update and after a result is loaded:
 * whether the order has overdue open financial entries, the latest send date and status, and how
 * many e-mails were sent successfully. Both hooks open one JDBC session, pass it to the shared
 * helper and close it in finally. The helper needs that session open only for its native query.
 * Its two finder lookups go through the facade instead.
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

    @Override
    public void afterResult(Collection result) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            // One session is reused for every row in the loop rather than opened per record.
            for (final Object obj : result) {
                DynamicVO pedidoPorEventoVO = (DynamicVO) obj;
                buildCamposCalculados(pedidoPorEventoVO, jdbc);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Called only after the caller has opened jdbc, and never closes it itself.
     */
    private void buildCamposCalculados(DynamicVO pedidoPorEventoVO, JdbcWrapper jdbc) throws Exception {
        // Overdue means the entry is linked to this NUNOTA, its DTVENC is earlier than the time
        // from TimeUtils.getValueOrNow(null), and it has no DHBAIXA.
        Collection<?> financeirosVencidos = EntityFacadeFactory
                .getDWFFacade()
                .findByDynamicFinderAsVO(
                        new FinderWrapper(
                                "Financeiro",
                                "this.NUNOTA = ? AND this.DTVENC < ? AND this.DHBAIXA IS NULL",
                                new Object[] { pedidoPorEventoVO.asBigDecimal("NUNOTA"), TimeUtils.getValueOrNow(null) }));
        // A null or empty finder result gives "N". Even one match gives "S".
        if (financeirosVencidos != null && !financeirosVencidos.isEmpty()) {
            pedidoPorEventoVO.setProperty("FINVENCIDOS", "S");
        } else {
            pedidoPorEventoVO.setProperty("FINVENCIDOS", "N");
        }

        NativeSql queMaxDtEnvio = new NativeSql(jdbc);
        // Grouping by STATUS yields one row per status, each with that group's latest DTENTRADA,
        // and there is no ORDER BY.
        queMaxDtEnvio.appendSql(
                "SELECT MAX(DTENTRADA) AS ULTENVIO, STATUS FROM TMDFMG WHERE NUCHAVE = :NUCHAVE AND TIPODOC = 'E' GROUP BY STATUS");
        // The key here is NUPEV, not the NUNOTA used for the financial lookup.
        queMaxDtEnvio.setNamedParameter("NUCHAVE", pedidoPorEventoVO.asBigDecimal("NUPEV"));

        ResultSet rset = queMaxDtEnvio.executeQuery();
        // Only the first row returned is read. With no rows, ULTENVIO and STATUSULTENVIO are left
        // as they were.
        if (rset.next()) {
            pedidoPorEventoVO.setProperty("ULTENVIO", rset.getTimestamp("ULTENVIO"));
            pedidoPorEventoVO.setProperty("STATUSULTENVIO", rset.getString("STATUS"));
        }

        /* Fila de mensagens */
        Collection<?> emailsEnviados = EntityFacadeFactory
                .getDWFFacade()
                .findByDynamicFinderAsVO(
                        new FinderWrapper(
                                "MSDFilaMensagem",
                                "this.NUCHAVE = ? AND this.TIPODOC = 'E' AND this.STATUS IN ('Sucesso: Enviada')",
                                new Object[] { pedidoPorEventoVO.asBigDecimal("NUPEV") }));
        // QTDENVIO is the number of matching queue rows, for example 3 rows give 3. With none it
        // is zero rather than null.
        if (emailsEnviados != null && !emailsEnviados.isEmpty()) {
            pedidoPorEventoVO.setProperty("QTDENVIO", BigDecimal.valueOf(emailsEnviados.size()));
        } else {
            pedidoPorEventoVO.setProperty("QTDENVIO", BigDecimal.ZERO);
        }

    }
}
