/*
 * Scheduled job that drains a queue of pending TGFRFT rows. Under a low-priority session that
 * cannot time out, and with a generated authentication made current, it reads up to 500 rows with
 * STATUS 'P'. It groups their NUNOTA values by NUMLOTE and passes each group to
 * FaturamentoGrandesVolumes.faturar, first the lots with no earlier attempt and then those with
 * one. Afterwards it calls limparLogFaturamento and limparResumoFaturamento. Any exception ends
 * the run at that point and is only printed.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.FaturamentoGrandesVolumes;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class FaturamentoScheduledAction implements ScheduledAction {

    public void onTime(ScheduledActionContext ctx) {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            hnd.setCanTimeout(false);
            // The authentication is registered before the first database access, so everything
            // below runs with it current.
            this.registrarAuthenticationInfo();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // LinkedHashMaps keep lots in the order first read, which follows the ORDER BY on
            // NUMLOTE. The HashSet for each lot drops a NUNOTA that appears twice.
            Map<BigDecimal, Set<BigDecimal>> lotesNovos = new LinkedHashMap<>();
            Map<BigDecimal, Set<BigDecimal>> lotesParaReprocesso = new LinkedHashMap<>();

            NativeSql queFila = null;

            try {
                queFila = new NativeSql(jdbc);
                // Dialect 0 gets the ROWNUM form and every other dialect the TOP form. Both ask
                // for at most 500 pending rows ordered by lot and inclusion time.
                if(jdbc.getDialect() == 0) {
                    queFila.appendSql("SELECT NUMLOTE, NUNOTA, QTDTENTFAT FROM TGFRFT WHERE STATUS='P' AND ROWNUM <= 500 ORDER BY NUMLOTE, DHINCLUSAO");
                } else {
                    queFila.appendSql("SELECT TOP 500 NUMLOTE, NUNOTA, QTDTENTFAT FROM TGFRFT WHERE STATUS='P' ORDER BY NUMLOTE, DHINCLUSAO");
                }

                ResultSet rs = null;
                try {
                    rs = queFila.executeQuery();
                    while(rs.next()) {
                        BigDecimal numLote = rs.getBigDecimal("NUMLOTE");
                        BigDecimal nuNota = rs.getBigDecimal("NUNOTA");
                        int qtdTentativas = rs.getInt("QTDTENTFAT");
                        Set<BigDecimal> notas;
                        // Rows with QTDTENTFAT above 0 go to the retry map. For example, rows (lot
                        // 10, nota 1, 0), (10, 2, 1) and (11, 3, 0) give a new map {10:{1},
                        // 11:{3}} and a retry map {10:{2}}, so lot 10 is passed to faturar twice,
                        // once from each map.
                        if(qtdTentativas > 0) {
                            notas = lotesParaReprocesso.get(numLote);
                            if(notas == null) {
                                notas = new HashSet<>();
                                lotesParaReprocesso.put(numLote, notas);
                            }

                            notas.add(nuNota);
                        } else {
                            notas = lotesNovos.get(numLote);
                            if(notas == null) {
                                notas = new HashSet<>();
                                lotesNovos.put(numLote, notas);
                            }

                            notas.add(nuNota);
                        }
                    }
                } finally {
                    // The result set is closed here, and the NativeSql resources are released in
                    // the outer finally, even when reading fails.
                    JdbcUtils.closeResultSet(rs);
                }
            } finally {
                NativeSql.releaseResources(queFila);
            }

            FaturamentoGrandesVolumes faturamento = new FaturamentoGrandesVolumes();
            Iterator<Map.Entry<BigDecimal, Set<BigDecimal>>> it = lotesNovos.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry<BigDecimal, Set<BigDecimal>> entry = it.next();
                // Every new lot is handled before any retry lot, and both groups pass false as the
                // last argument.
                faturamento.faturar(entry.getKey(), entry.getValue(), false);
            }

            it = lotesParaReprocesso.entrySet().iterator();

            while(it.hasNext()) {
                Map.Entry<BigDecimal, Set<BigDecimal>> entry = it.next();
                faturamento.faturar(entry.getKey(), entry.getValue(), false);
            }

            // These cleanups run only when every faturar call returned without an exception.
            FaturamentoGrandesVolumes.limparLogFaturamento();
            FaturamentoGrandesVolumes.limparResumoFaturamento();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds an AuthenticationInfo for user "SUP" with zero numeric ids and makes it current. It
     * also stores the object and its user id in JapeSessionContext under "authInfo" and
     * "usuario_logado".
     */
    private void registrarAuthenticationInfo() {
        StringBuffer authID = new StringBuffer();
        // The id string has the form "<millis>:0:<hashCode of this action>", and its hashCode
        // becomes the last constructor argument, so separate calls normally get different values.
        authID.append(System.currentTimeMillis()).append(':').append(BigDecimal.ZERO).append(':').append(this.hashCode());
        AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, new Integer(authID.toString().hashCode()));
        auth.makeCurrent();
        JapeSessionContext.putProperty("authInfo", auth);
        JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
    }
}
