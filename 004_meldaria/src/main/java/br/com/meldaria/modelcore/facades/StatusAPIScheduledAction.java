/*
 * A scheduled job for boleto status in the bank API. On each tick it first counts TGFHBA rows with
 * STATUS 'E' and TIPOENVIO 'E'. Only when that count is positive does it install a synthetic
 * authentication context, then run two helper passes: a selection pass, then a processing pass.
 * Each pass opens and closes its own JDBC session and only prints its exceptions, so a failing
 * selection does not stop processing. A failure in the count query itself yields false, but a
 * failure getting or opening the session is raised as a registered error.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class StatusAPIScheduledAction implements ScheduledAction {

    /**
     * The authentication context is registered before both passes so that they run with a current
     * user. Selection must precede processing.
     */
    public void onTime(ScheduledActionContext ctx) {
        if (canStart()) {
            registrarAuthenticationInfo();
            selecionaBoletosBaixa();
            processaStatusBoletos();
        }

    }

    /**
     * The auth id joins the current millis, zero and this object's hash code, e.g. "1700:0:12345".
     * Its String hashCode becomes the Integer session id for user "SUP" with zero codes. The auth
     * object is made current and also stored in the session context under "authInfo" and
     * "usuario_logado".
     */
    private void registrarAuthenticationInfo() {
        StringBuffer authID = new StringBuffer();
        authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':')
                .append(this.hashCode());

        AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO,
                new Integer(authID.toString().hashCode()));
        auth.makeCurrent();
        JapeSessionContext.putProperty("authInfo", auth);
        JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
    }

    /**
     * The helper's processing runs in a fresh session. Any exception is printed and swallowed, and
     * the session is closed in finally.
     */
    private void processaStatusBoletos() {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            ApiBancosHelper.processaStatusBoletosApi(jdbc);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Same session handling as processaStatusBoletos, but it calls the helper's selection step,
     * which onTime runs first.
     */
    private void selecionaBoletosBaixa() {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            ApiBancosHelper.selecionaStatusBoletosApi(jdbc);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns true only when the count is above zero: 3 gives true, 0 gives false. An exception
     * while running or reading the query is printed and also gives false.
     */
    private boolean canStart() {
        JdbcWrapper jdbc = null;
        NativeSql queStart = null;
        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            queStart = new NativeSql(jdbc);
            queStart.appendSql(" SELECT COUNT(*) AS QTD FROM TGFHBA WHERE STATUS = 'E' AND TIPOENVIO = 'E' ");

            int contador = 0;
            ResultSet rs = null;
            try {
                rs = queStart.executeQuery();
                // COUNT(*) yields one row even when no rows match, so this branch normally runs
                // and returns.
                if (rs.next()) {
                    contador = rs.getInt("QTD");
                    return contador > 0 ? true : false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The result set is closed here, before the outer finally releases the statement
                // resources and the session.
                JdbcUtils.closeResultSet(rs);
            }
            return false;
        } catch (Exception ex) {
            // This path is reached only by failures outside the inner try, such as obtaining or
            // opening the JDBC session. The original exception is attached as the cause.
            IllegalArgumentException error = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00150",
                    new IllegalArgumentException("Falha na inicializao do JOB: Gerador de status das contas na API de boletos"));

            error.initCause(ex);
            ex.printStackTrace();
            throw error;
        } finally {
            NativeSql.releaseResources(queStart);
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
