/*
 * Deletes goal-processing log rows from TMILOG that are older than a configured number of days. It
 * does this only when table logging is on and the day count is positive. Errors are printed, and
 * the session handle and JDBC wrapper are closed in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class LimpadorLogMetasScheduleAction implements ScheduledAction {

    public void onTime(ScheduledActionContext scheduledActionContext) {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            boolean gravarLogTabela = MGECoreParameter.getParameterAsBoolean("mgegi.com.gravar.log.tabela");
            int qtdDias = MGECoreParameter.getParameterAsInt("mgegi.com.prazo.max.log.metas");

            // If logging is off, or the day count is zero or negative, nothing is deleted.
            if(gravarLogTabela && qtdDias > 0){
                NativeSql removeLog = new NativeSql(jdbc);
                removeLog.appendSql("DELETE FROM TMILOG WHERE DHULTEXEC < :DHULTEXEC ");
                // 86400000 is the number of milliseconds in a day, and the long literal keeps the
                // product from overflowing int. Example: 7 days sets the cutoff 604,800,000 ms
                // before now. Rows exactly at the cutoff are kept, because the comparison is
                // strict.
                removeLog.setNamedParameter("DHULTEXEC", new Timestamp(TimeUtils.getNow().getTime() - (86400000L * qtdDias)));
                removeLog.executeUpdate();
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
