/*
 * Records, in a background task, which appkey last wrote a TGFCAB or TGFFIN record, but only while
 * the STAMPERENABLE parameter is on. saveStamperRegister takes the appkey and customization id
 * from the inheritable thread-local stamper, or else from the current service context, and queues
 * an upsert into the matching TC_ table. The enabled flag is read once from TSIPAR and cached in a
 * static field until resetStamperParam clears it. setUpStamper pushes an appkey onto a Stamper and
 * cleanStamper pops it, so each setUp call needs a matching clean.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.gha.helper.GatewayHshHelper;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.LogUtils;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.gateway.Stamper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StamperHelper implements Serializable {
    private static final long serialVersionUID = 1L;

    private static Logger LOGGER = LogUtils.getLogger("Carimbador", StamperHelper.class.getName());

    /**
     * Cached STAMPERENABLE flag, where null means not loaded yet, so the next hasStamper or
     * stamperParamEnable call queries the database. A failed load leaves it null, so the query is
     * retried on the following call.
     */
    private static Boolean isStamperEnabled = null;

    /**
     * Returns at once when stamping is off or the table is neither TGFCAB nor TGFFIN (case
     * ignored). Otherwise the upsert runs on an AsyncAction task, so this method returns before
     * the row is written, and database failures are only logged, never thrown to the caller.
     */
    public static void saveStamperRegister(final String nomeTab, final BigDecimal nuchave) {
        if (!hasStamper()) return;

        // nomeTab is appended straight after "TC_" in the MERGE, so this check limits the target
        // to those two tables, spelled as the caller passed them: "tgfcab" gives TC_tgfcab.
        if (!(nomeTab.equalsIgnoreCase("TGFCAB") || nomeTab.equalsIgnoreCase("TGFFIN"))) return;

        LOGGER.log(Level.FINEST, () -> String.format("[%s_%s] Registrando carimbo", nomeTab, nuchave));

        String appkeyCtx = null;
        String idPersonalizacaoCtx = null;
        // The inheritable thread-local stamper wins over the one on the current service context;
        // if neither is present, both values stay null.
        if (ServiceContext.getInheritableThreadLocalStamper() != null && ServiceContext.getInheritableThreadLocalStamper().get() != null) {
            appkeyCtx = ServiceContext.getInheritableThreadLocalStamper().get().getAppkey();
            idPersonalizacaoCtx = ServiceContext.getInheritableThreadLocalStamper().get().getIdPersonalizacao();
        } else if (ServiceContext.getCurrent() != null && ServiceContext.getCurrent().getStamper() != null) {
            appkeyCtx = ServiceContext.getCurrent().getStamper().getAppkey();
            idPersonalizacaoCtx = ServiceContext.getCurrent().getStamper().getIdPersonalizacao();
        }

        // A missing or empty appkey falls back to a fixed default, so APPKEY and the row hash are
        // never built from null. idPersonalizacao has no fallback and may be written as null.
        if (appkeyCtx == null || appkeyCtx.isEmpty()) appkeyCtx = "app.key.meldaria.com.br";

        // Copied into locals that are never reassigned so the anonymous Runnable can capture them;
        // appkeyCtx is reassigned above and could not be captured.
        String appKey = appkeyCtx;
        String idPersonalizacao = idPersonalizacaoCtx;

        // Diagnostic only: when both the service context and the thread-local stamper carry an
        // appkey, both are logged, but the thread-local value chosen above is still the one saved.
        if (Boolean.TRUE.equals(hasStamperAppKey()) && ServiceContext.getInheritableThreadLocalStamper().get() != null && Boolean.TRUE.equals(ServiceContext.getInheritableThreadLocalStamper().get().hasAppkey())) {
            String appkey1 = ServiceContext.getCurrent().getStamper().getAppkey();
            String appkey2 = ServiceContext.getInheritableThreadLocalStamper().get().getAppkey();
            LOGGER.log(Level.WARNING, () -> String.format("[%s_%s] Foram encontradas 2 instancias do Stamper. ServiceContext: %s, ThreadLocal %s", nomeTab, nuchave, appkey1, appkey2));
        }

        LOGGER.log(Level.FINEST, () -> String.format("[%s_%s] Registrando carimbo Appkey: %s", nomeTab, nuchave, appKey));
        try {
            AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("saveStamperRegister", true, true);
            task.setTaskBody(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Declared before the try so the finally block can release whatever was
                        // opened, even when a later step throws.
                        EntityFacade dwfEntityFacade = null;
                        JdbcWrapper jdbc = null;
                        NativeSql nativeSql = null;
                        try {
                            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                            jdbc = dwfEntityFacade.getJdbcWrapper();
                            nativeSql = new NativeSql(jdbc);
                            StringBuilder strMerge = new StringBuilder();
                            strMerge.append("MERGE INTO TC_");
                            strMerge.append(nomeTab);
                            // Dialect 0 gets a MERGE against DUAL that sets DHALTER from SYSDATE
                            // on update and uses the DHALTER parameter only on insert. Every other
                            // dialect gets a MERGE whose source row is a SELECT of all six
                            // parameters, ending with a semicolon.
                            if (0 == dwfEntityFacade.getDSDescriptor().getDialect()) {
                                strMerge.append(" TC USING DUAL\r\n");
                                strMerge.append("\t\tON (TC.NUCHAVE = :NUCHAVE)\r\n");
                                strMerge.append("\t\tWHEN MATCHED THEN \r\n");
                                strMerge.append("\t\tUPDATE SET TC.DHALTER = SYSDATE, TC.APPKEY = :APPKEY, TC.HASHLINHA = :HASHLINHA, TC.STATUS = :STATUS, TC.IDPERSONALIZACAO = :IDPERSONALIZACAO\r\n");
                                strMerge.append("\t\tWHEN NOT MATCHED THEN \r\n");
                                strMerge.append("\t\tINSERT (TC.NUCHAVE, TC.DHALTER, TC.APPKEY, TC.HASHLINHA, TC.STATUS, TC.IDPERSONALIZACAO) VALUES (:NUCHAVE, :DHALTER, :APPKEY, :HASHLINHA, :STATUS, :IDPERSONALIZACAO)");
                            } else {
                                String sql = " AS TC "
                                        + " USING (SELECT :NUCHAVE, :DHALTER, :APPKEY, :HASHLINHA, :STATUS, :IDPERSONALIZACAO) as SRC (NUCHAVE, DHALTER, APPKEY, HASHLINHA, STATUS, IDPERSONALIZACAO) "
                                        + " ON (TC.NUCHAVE = SRC.NUCHAVE) "
                                        + " WHEN MATCHED THEN "
                                        + " \tUPDATE SET TC.DHALTER = SRC.DHALTER, TC.APPKEY = SRC.APPKEY, TC.HASHLINHA = SRC.HASHLINHA, TC.STATUS = SRC.STATUS, TC.IDPERSONALIZACAO = :IDPERSONALIZACAO "
                                        + " WHEN NOT MATCHED THEN "
                                        + " \tINSERT (NUCHAVE, DHALTER, APPKEY, HASHLINHA, STATUS, IDPERSONALIZACAO) "
                                        + " \tVALUES (SRC.NUCHAVE, SRC.DHALTER, SRC.APPKEY, SRC.HASHLINHA, SRC.STATUS, SRC.IDPERSONALIZACAO); ";
                                strMerge.append(sql);
                            }

                            // The buffer is reset before appending, so the statement holds only
                            // this MERGE.
                            nativeSql.resetSqlBuf();
                            nativeSql.appendSql(strMerge.toString());

                            // One truncated timestamp feeds both DHALTER and the hash, so
                            // HASHLINHA is built from the same NUCHAVE, APPKEY and DHALTER values
                            // written to the row.
                            Timestamp dhAlter = StamperHelper.getCurrentTimestamp();
                            nativeSql.setNamedParameter("NUCHAVE", nuchave);
                            nativeSql.setNamedParameter("APPKEY", appKey);
                            nativeSql.setNamedParameter("HASHLINHA", GatewayHshHelper.generate(nuchave, appKey, dhAlter));
                            // Every write, whether insert or update, sets STATUS back to 0.
                            nativeSql.setNamedParameter("STATUS", 0);
                            nativeSql.setNamedParameter("DHALTER", dhAlter);
                            nativeSql.setNamedParameter("IDPERSONALIZACAO", idPersonalizacao);

                            nativeSql.executeUpdate();
                            LOGGER.log(Level.FINEST, () -> String.format("[%s_%s] Registrado carimbo Appkey: %s", nomeTab, nuchave, appKey));
                        } catch (Exception exception) {
                            LOGGER.log(Level.SEVERE, String.format("[%s_%s] Falha ao registrar carimbo", nomeTab, nuchave), exception);
                        } finally {
                            // Statement resources are released before the session is closed; each
                            // guard skips what was never opened.
                            if (nativeSql != null) NativeSql.releaseResources(nativeSql);
                            if (jdbc != null) JdbcWrapper.closeSession(jdbc);
                        }
                    } catch (Exception ignored) {
                        // falhas ao liberar recursos sao ignoradas
                    }
                }
            });
            // If building or queuing the task throws, the catch below logs it and no stamp is
            // written for this key.
            AsyncAction.addTask(task);
        } catch (Exception error) {
            LOGGER.log(Level.SEVERE, String.format("[%s_%s] Falha ao criar tarefa para carimbo", nomeTab, nuchave), error);
        }
    }

    /**
     * Formats the current instant with a seconds-only pattern and parses it back, which drops the
     * fraction: 10:15:30.987 becomes 10:15:30.0. Both steps use the JVM default time zone, so the
     * result is local wall-clock time.
     */
    private static Timestamp getCurrentTimestamp() {
        return Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Timestamp.from(Instant.now())));
    }

    /**
     * Loads the flag on first use. Any exception from the load makes this call return false
     * without logging, and the flag stays unloaded.
     */
    public static Boolean hasStamper() {
        try {
            if (isStamperEnabled == null) loadStamperParamFromDataBase();
            return isStamperEnabled;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Looks only at the current service context, not at the thread-local stamper. Returns true
     * only when a context, its stamper and an appkey on that stamper are all present.
     */
    public static Boolean hasStamperAppKey() {
        if (ServiceContext.getCurrent() != null && ServiceContext.getCurrent().getStamper() != null && ServiceContext.getCurrent().getStamper().hasAppkey())
            return true;
        return false;
    }

    /**
     * Same lookup and cache as hasStamper, except that a load failure prints its stack trace
     * before returning false.
     */
    public static Boolean stamperParamEnable() {
        try {
            if (isStamperEnabled == null) loadStamperParamFromDataBase();
            return isStamperEnabled;
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Pushes rather than replaces the appkey, so nested calls stack; the customization id is
     * simply overwritten.
     */
    public static void setUpStamper(Stamper stamper, String appkey, String idPersonalizacao) {
        stamper.pushAppkey(appkey);
        stamper.setIdPersonalizacao(idPersonalizacao);
    }

    /**
     * Logs the appkey about to be removed, pops it and clears the customization id. The id is not
     * restored to any value an outer setUpStamper had set.
     */
    public static void cleanStamper(Stamper stamper) {
        LOGGER.log(Level.FINEST, () -> String.format("cleanStamper last appkey %s", stamper.getAppkey()));
        stamper.popAppkey();
        stamper.setIdPersonalizacao(null);
    }

    /**
     * The next hasStamper or stamperParamEnable call rereads STAMPERENABLE from TSIPAR.
     */
    public static void resetStamperParam() {
        isStamperEnabled = null;
    }

    private static void loadStamperParamFromDataBase() throws Exception {
        LOGGER.log(Level.FINEST, () -> "loadStamperParamFromDataBase");
        // Only the exact value "S" enables stamping; "N", lowercase "s" or null all give false.
        isStamperEnabled = "S".equals(NativeSql.getString("LOGICO", "TSIPAR", "CHAVE = ?", "STAMPERENABLE"));
    }
}
