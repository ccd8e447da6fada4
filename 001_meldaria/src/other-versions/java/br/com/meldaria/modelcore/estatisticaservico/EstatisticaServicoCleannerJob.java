/*
 * Scheduled job that deletes old rows from two tables: TSISESSAOITERACAO by DHULTATIVIDADE, and
 * TSIESTATSERVICO by DTACESSO. It keeps rows within the day count set in parameter
 * mge.estatisticaservico.diasretroativos. Both deletes share one JDBC session. Any exception is
 * printed and swallowed, so a failing first delete skips the second.
 */
package br.com.meldaria.modelcore.estatisticaservico;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class EstatisticaServicoCleannerJob implements ScheduledAction {

    private static final int DIAS_RETROATIVOS_ESTATISTICA = 45;

    @Override
    public void onTime(ScheduledActionContext scheduledActionContext) {
        NativeSql query = null;
        JdbcWrapper jdbc = null;

        try {
            BigDecimal diasManter = (BigDecimal) MGECoreParameter
                    .getParameter("mge.estatisticaservico.diasretroativos");

            // A missing or zero parameter falls back to 45 days. The abs() calls below also turn a
            // negative setting such as -30 into 30.
            if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getValueOrZero(diasManter)) == 0)
                diasManter = new BigDecimal(DIAS_RETROATIVOS_ESTATISTICA);

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            query = new NativeSql(jdbc);

            query.appendSql("DELETE TSISESSAOITERACAO WHERE diffdays(DHULTATIVIDADE, dbdate()) > :DIAS");
            query.setNamedParameter("DIAS", diasManter.abs());
            query.executeUpdate();

            // The first statement is released before the variable is reused, so the finally block
            // only has to free the second one.
            NativeSql.releaseResources(query);

            query = new NativeSql(jdbc);

            query.appendSql("DELETE TSIESTATSERVICO WHERE diffdays(DTACESSO, dbdate()) > :DIAS ");
            query.setNamedParameter("DIAS", diasManter.abs());
            query.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
