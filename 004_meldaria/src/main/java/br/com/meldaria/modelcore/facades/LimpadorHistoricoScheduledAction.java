/*
 * Removes old bank remittance history, return-processing history and product checkout data on a
 * schedule, after first clearing persistence logs. onTime opens a low-priority session that cannot
 * time out, registers a system authentication, and opens one JDBC session that every delete
 * shares. Each delete runs only when its retention parameter is positive and the matching stored
 * preference allows it. Each delete has its own try block, so a failure is printed and the next
 * delete still runs. The outer finally always closes the JDBC wrapper and the session handle.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.PersistenceLogsHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;
import org.jdom.Element;

public class LimpadorHistoricoScheduledAction implements ScheduledAction {
    private static final String PREFERENCIAS_LIMPEZA_REMESSA = "br.com.meldaria.mgefin.agendador.geracao.remessa.bancaria.Historico.Remessa.Preferencia";
    private static final String PREFERENCIAS_LIMPEZA_RETORNO = "br.com.meldaria.mgefin.agendador.processamento.retorno.bancario.Historico.Retorno.Preferencia";

    public void onTime(ScheduledActionContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        //Limpa os logs com mais de 72 horas
        try {
            // A failure here only prints a message; the rest of the cleanup still runs.
            PersistenceLogsHelper.cleanLogs();
        } catch (Exception e) {
            System.err.println("Erro ao limpar logs com mais de 72H");
        }

        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            hnd.setCanTimeout(false);

            // Runs after JapeSession.open, so the authentication is registered inside the session
            // the deletes use.
            this.registrarAuthenticationInfo();

            try {
            	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();
            } catch (Exception e1) {
                e1.printStackTrace();
                // Returning here still runs the outer finally, which closes the JDBC wrapper and
                // the session handle.
                return;
            }
            NativeSql sql = null;
            BigDecimal periodoArmazenagemLogRem = (BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.historico.geracao.remessa");
            // A missing parameter becomes zero, which skips the matching delete. intValue
            // truncates, so a fraction such as 0.5 also counts as zero and skips it.
            periodoArmazenagemLogRem = BigDecimalUtil.getValueOrZero(periodoArmazenagemLogRem);


            BigDecimal periodoArmazenagemLogRet = (BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.historico.geracao.retorno");
            periodoArmazenagemLogRet = BigDecimalUtil.getValueOrZero(periodoArmazenagemLogRet);

            BigDecimal periodoArmazenagemLogHistRem = (BigDecimal) MGECoreParameter.getParameter("fin.periodo.manter.historico.geracao.remessa");
            periodoArmazenagemLogHistRem = BigDecimalUtil.getValueOrZero(periodoArmazenagemLogHistRem);

            try {
                // Example: a retention of 30 deletes TGFHRE rows whose DHGERACAO is at or before
                // the database date minus 30.
                if (periodoArmazenagemLogRem.intValue() > 0 && isLimparHistoricoRemessa()) {
                    sql = new NativeSql(jdbc);
                    sql.appendSql("DELETE FROM TGFHRE WHERE DHGERACAO <= (dbDate() - :PERMANTHISTREM)");
                    sql.setNamedParameter("PERMANTHISTREM", periodoArmazenagemLogRem);

                    sql.executeUpdate();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                NativeSql.releaseResources(sql);
            }

            try {
                // Uses its own parameter, periodoArmazenagemLogHistRem, but the same remittance
                // preference as the TGFHRE delete above.
                if (periodoArmazenagemLogHistRem.intValue() > 0 && isLimparHistoricoRemessa()) {
                    sql = new NativeSql(jdbc);
                    sql.appendSql("DELETE FROM TGFHGR WHERE DHGERACAO <= (dbDate() - :PERMANTHISTREM)");
                    sql.setNamedParameter("PERMANTHISTREM", periodoArmazenagemLogHistRem);

                    sql.executeUpdate();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                NativeSql.releaseResources(sql);
            }
            
            try {
                if (periodoArmazenagemLogRet.intValue() > 0 && isLimparHistoricoRetorno()) {
                    sql = new NativeSql(jdbc);
                    sql.appendSql("DELETE FROM TSIOBCLOG");
                    sql.appendSql(" WHERE");
                    // Must run before the TGFHRT delete below, because it finds the TSIOBCLOG rows
                    // to remove through their TGFHRT rows. If those were deleted first, the EXISTS
                    // would match nothing.
                    sql.appendSql("    EXISTS(SELECT 1 FROM TGFHRT R WHERE R.DHPROC <= (dbDate() - :PERMANTHISTRET) AND R.NUOBCLOG = TSIOBCLOG.NUOBCLOG)");
                    sql.setNamedParameter("PERMANTHISTRET", periodoArmazenagemLogRet);

                    sql.executeUpdate();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                NativeSql.releaseResources(sql);
            }
            
            try {
                // Uses the same cutoff as the log delete above, so the history rows whose logs
                // were just removed go too.
                if (periodoArmazenagemLogRet.intValue() > 0 && isLimparHistoricoRetorno()) {
                    sql = new NativeSql(jdbc);
                    sql.appendSql("DELETE FROM TGFHRT WHERE DHPROC <= (dbDate() - :PERMANTHISTRET)");

                    sql.setNamedParameter("PERMANTHISTRET", periodoArmazenagemLogRet);

                    sql.executeUpdate();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                NativeSql.releaseResources(sql);
            }

            BigDecimal periodoArmazenagemCheckout = (BigDecimal) MGECoreParameter.getParameter("mgecom.periodo.para.manter.checkout.produtos");
            periodoArmazenagemCheckout = BigDecimalUtil.getValueOrZero(periodoArmazenagemCheckout);
            
            try {
                // Gated by the return-history preference, not by a checkout-specific one.
                if (periodoArmazenagemCheckout.intValue() > 0 && isLimparHistoricoRetorno()) {
                    sql = new NativeSql(jdbc);
                   
					sql.appendSql("DELETE FROM TGFCKC ");
					sql.appendSql("WHERE ");
                    // Deletes a checkout header when none of its items changed inside the window.
                    // A header with no items at all also matches NOT EXISTS and is deleted.
                    sql.appendSql("   NOT EXISTS(SELECT 1 FROM TGFCKI I WHERE I.NUCKC = TGFCKC.NUCKC AND I.DHALTER > (dbDate() - :PERMANTCHECKOUT)) ");
                    sql.setNamedParameter("PERMANTCHECKOUT", periodoArmazenagemCheckout);

                    sql.executeUpdate();
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                NativeSql.releaseResources(sql);
            }
    
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }


    }

    /**
     * Returns true when no preference is stored. When one exists, returns true only if attribute
     * manterAutoHistRecente is exactly "S"; any other or missing value turns the remittance
     * deletes off.
     */
    private boolean isLimparHistoricoRemessa() throws Exception {

        Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, PREFERENCIAS_LIMPEZA_REMESSA);
        if (config != null) {
            return "S".equals(XMLUtils.getAttributeAsString(config, "manterAutoHistRecente"));
        }

        return true;
    }


    /**
     * Follows the same rules as isLimparHistoricoRemessa, applied to the return-processing
     * preference.
     */
    private boolean isLimparHistoricoRetorno() throws Exception {

        Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, PREFERENCIAS_LIMPEZA_RETORNO);
        if (config != null) {
            return "S".equals(XMLUtils.getAttributeAsString(config, "manterAutoHistRecente"));
        }

        return true;
    }

    /**
     * Builds an identifier from the current time, zero and this object's hashCode, and uses the
     * hash of that string as the authentication's numeric id. It makes the authentication current
     * and stores it, plus its user ID, in the session context for the SQL that follows.
     */
    private void registrarAuthenticationInfo() {
        StringBuffer authID = new StringBuffer();
        authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(
                hashCode());
        AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString()
                .hashCode()));
        auth.makeCurrent();
        JapeSessionContext.putProperty("authInfo", auth);
        JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
    }


}
