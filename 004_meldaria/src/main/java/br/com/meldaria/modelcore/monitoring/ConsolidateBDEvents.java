/*
 * Moves consolidated SQL-statistics rows from a local H2 table named CONSOLIDATE into the main
 * database, and prunes old records there, using two daemon threads that the constructor starts.
 * Statistics come in through onEnd, which hands each ConsolidateStatisticsDB to a
 * RunningRepository (RunningWithMerge by default). Every INTERVAL_CONSOLID milliseconds the first
 * thread reads all CONSOLIDATE rows and turns each into a CommandToConsolid. It flags those rows
 * with CONTROL = 1, writes the commands inside one transaction, then deletes the flagged rows.
 * Every INTERVAL_CLEAN milliseconds the second thread deletes ConsolidarEventosBD records whose
 * DATA is on or before CommandToConsolid.dateLessOrEqualThirtyDays().
 */
package br.com.meldaria.modelcore.monitoring;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.telemetry.CommandToConsolid;
import br.com.meldaria.modelcore.telemetry.ConsolidateRepository;
import br.com.meldaria.modelcore.telemetry.ConsolidateStatisticsDB;
import br.com.meldaria.modelcore.telemetry.ConsolidateWithInsertUpdate;
import br.com.meldaria.modelcore.telemetry.ConsolidateWithMerge;
import br.com.meldaria.modelcore.telemetry.H2Helper;
import br.com.meldaria.modelcore.telemetry.RunningRepository;
import br.com.meldaria.modelcore.telemetry.RunningWithMerge;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.concurrent.LazyReference;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConsolidateBDEvents {
    static Logger logger = Logger.getLogger(ConsolidateBDEvents.class.getName());
    /**
     * Read once at class load from a system property; the default 1800000 ms is 30 minutes. A
     * non-numeric value makes Long.parseLong throw, which fails class initialization.
     */
    private static final long INTERVAL_CONSOLID = Long.parseLong(System.getProperty("sysmon.db.interval.consolid", "1800000")); //30 * 60 * 1000
    /**
     * Default 7200000 ms is two hours; it sets the sleep between cleanup passes of
     * ClearObsoletConsolidatesOnDB.
     */
    private static final long INTERVAL_CLEAN = Long.parseLong(System.getProperty("sysmon.db.interval.clean", "7200000")); //2 * 60 * 60 * 1000
    private static MessageDigest md5 = null;
    /**
     * When the system property is "true", consolidOnDB logs the command count and each successful
     * consolidation at info level; errors are logged either way.
     */
    static boolean log = Boolean.valueOf(System.getProperty("core.audit.telemetriabd.log", "false"));
    private RunningRepository runningRepository;
    /**
     * Every construction, including through the public constructors, starts a new pair of
     * background threads, so callers that share getSingleton share one pair.
     */
    private static LazyReference<ConsolidateBDEvents> singleton = new LazyReference<ConsolidateBDEvents>(ConsolidateBDEvents.class) {
        @Override
        protected ConsolidateBDEvents create() throws Exception {
            return new ConsolidateBDEvents();
        }
    };

    public static ConsolidateBDEvents getSingleton() {
        return singleton.get();
    }


    public ConsolidateBDEvents() {
        this(null);
    }

    /**
     * A null repository falls back to RunningWithMerge. The MD5 lookup runs before the threads
     * start, so if it throws, the exception is logged and neither thread runs. Both threads are
     * daemons and do not keep the JVM alive.
     */
    public ConsolidateBDEvents(RunningRepository repository) {
        if (repository != null)
            this.runningRepository = repository;
        else
            this.runningRepository = new RunningWithMerge();
        try {
            md5 = MessageDigest.getInstance("MD5");
            Thread t = new Thread(new CleanProcessor(), "ConsolidateBDEvents.CleanProcessor");
            t.setDaemon(true);
            t.start();
            Thread tClean = new Thread(new ClearObsoletConsolidatesOnDB(), "ConsolidateBDEvents.ClearObsoletConsolidatesOnDB");
            tClean.setDaemon(true);
            tClean.start();
        } catch (Exception ex) {
            logger.error("ConsolidateBDEvents.ConsolidateBDEvents()", ex);
        }
    }

    /**
     * Delegates straight to the running repository on the caller's thread; the background threads
     * are not involved here.
     */
    public void onEnd(ConsolidateStatisticsDB consolidateStats) {
        this.runningRepository.consolidate(consolidateStats);
    }


    /**
     * Periodic H2-to-database transfer. Its consolidateRepository is chosen inside the first
     * transaction and reused on later passes.
     */
    private static class CleanProcessor implements Runnable {
        private ConsolidateRepository consolidateRepository;

        public void run() {
            try {
                // Any exception that escapes a pass is logged and ends the loop, and with it the
                // thread; this includes InterruptedException from sleep.
                while (!Thread.currentThread().isInterrupted()) {
                    List<CommandToConsolid> commands = buildListCommand();
                    consolidOnDB(commands);
                    // Runs only after consolidOnDB returns normally, so flagged rows are deleted
                    // only when the write pass did not throw. Per-command errors are caught inside
                    // consolidOnDB, so rows whose command failed are still deleted here.
                    H2Helper.executeUpdate("DELETE FROM CONSOLIDATE WHERE CONTROL = 1");
                    Thread.sleep(INTERVAL_CONSOLID);
                }
            } catch (Exception ex) {
                logger.error("ConsolidateBDEvents.CleanProcessor", ex);
            }
        }

        /**
         * Each CONSOLIDATE row becomes one CommandToConsolid holding a one-element payload list.
         * The MD5 values of the rows read are collected, and those rows are flagged CONTROL = 1 in
         * a single UPDATE with an IN clause, which is what the later DELETE targets.
         */
        private List<CommandToConsolid> buildListCommand() throws Exception {

            logger.info("Inicio consolidar comandos");

            List<CommandToConsolid> commands = new ArrayList<>();
            try {
                List<Map<String, Object>> listAllConsolidate = H2Helper.executeQuery("SELECT * FROM CONSOLIDATE");
                // On an empty table the UPDATE is skipped and an empty list is returned.
                if (listAllConsolidate.size() != 0) {
                    Collection<String> values = new ArrayList<>();
                    for (Map<String, Object> map : listAllConsolidate) {
                        List<ConsolidateStatisticsDB> payloads = buildListPayload(map);
                        commands.add(new CommandToConsolid().getInstance(payloads));
                        values.add((String) map.get("MD5"));
                    }

                    H2Helper.executeUpdate("UPDATE CONSOLIDATE SET CONTROL = 1 WHERE " + SQLUtils.buildINClauseByValuesWithQuotes("MD5", values));
                }
            } catch (SQLException e) {
                logger.error("Erro ao listar comandos da tabela CONSOLIDATE do H2.", e);
            }

            return commands;
        }

        /**
         * Maps one CONSOLIDATE row onto a ConsolidateStatisticsDB. The casts expect COUNT and SID
         * as Integer and the time columns, USERID and TRUN as Long. A null COUNT, SID or USERID
         * throws on unboxing.
         */
        private List<ConsolidateStatisticsDB> buildListPayload(Map<String, Object> map) {
            List<ConsolidateStatisticsDB> payloads = new ArrayList<>();
            ConsolidateStatisticsDB payload = ConsolidateStatisticsDB.build();

            String md5 = (String) map.get("MD5");
            String typeCommand = (String) map.get("TYPECOMMAND");
            int count = (int) map.get("COUNT");
            Long maxTime = (Long) map.get("MAXTIME");
            Long minTime = (Long) map.get("MINTIME");
            Long totalTime = (Long) map.get("TOTAL");
            Long average = (Long) map.get("AVERAGE");
            Long averageWithoutMaxMin = (Long) map.get("AVERAGEWITHOUTMAXMIN");
            Long snapshotStart = (Long) map.get("SNAPSHOTSTART");
            String dtCommand = (String) map.get("DTCOMMAND");

            // Starts as the current time and keeps that value if DTCOMMAND cannot be parsed with
            // the yyyy-MM-dd HH:mm:ss pattern.
            Date dtCommandFormat = new Date();
            try {
                dtCommandFormat = TimeUtils.toDateTimestamp(dtCommand, "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                logger.error("Erro ao formatar data para o objeto ConsolidateStatisticsDB.", e);
            }

            BigDecimal userId = new BigDecimal((Long) map.get("USERID"));

            payload.setSid((int) map.get("SID"));

            String command = null;
            try {
                // COMMAND is fetched by a second query keyed on MD5 and read as a CLOB; on failure
                // the payload's command stays null.
                command = H2Helper.getClobConvertToString("SELECT COMMAND FROM CONSOLIDATE WHERE MD5 = ?", md5, "command");
            } catch (Exception e) {
                logger.error("Erro ao converter clob do comando para o objeto ConsolidateStatisticsDB.", e);
            }

            payload.setCommand(command);
            payload.setDbUserName((String) map.get("DBUSERNAME"));
            payload.setMd5(md5);
            payload.setGlobalID((String) map.get("GLOBALID"));
            payload.setCallID((String) map.get("CALLID"));
            payload.setUserId(userId);
            // A TYPECOMMAND of DML in any letter case marks the payload as DML; any other value
            // does not, and a null TYPECOMMAND throws here.
            payload.setDML(typeCommand.equalsIgnoreCase("DML"));
            payload.setTrun((Long) map.get("TRUN"));
            payload.setHashCode((String) map.get("HASHCODE"));
            payload.setCount((long) count);
            payload.setMinTime(minTime);
            payload.setMaxTime(maxTime);
            payload.setAverage(average);
            payload.setTotalTime(totalTime);
            payload.setAverageWithoutMaxMin(averageWithoutMaxMin);
            payload.setExecutorType((String) map.get("ORIGIN"));
            payload.setSnapshotStart(snapshotStart);
            payload.setThreadName((String) map.get("THREADNAME"));

            String stackTrace = null;
            try {
                // Also re-queried per row by MD5; a SQL failure leaves the stack trace null
                // without dropping the row.
                stackTrace = H2Helper.getStacktrace("SELECT STACKTRACE FROM CONSOLIDATE WHERE MD5 = ?", md5);
            } catch (SQLException e) {
                logger.error("Erro ao buscar stacktrace para o objeto ConsolidateStatisticsDB.", e);
            }

            payload.setStackTraceWhenCreated(stackTrace);
            payload.setDtCommand(dtCommandFormat);

            payloads.add(payload);
            return payloads;
        }

        /**
         * All commands of one pass are written inside a single JapeSession transaction.
         */
        private void consolidOnDB(final List<CommandToConsolid> commands) throws Exception {
            JapeSession.SessionHandle hnd = null;
            try {
                hnd = JapeSession.open();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        JdbcWrapper jdbc = null;
                        try {
                            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                            jdbc = dwfEntityFacade.getJdbcWrapper();

                            // Dialect code 1 is treated as SQL Server. Version 9 gets
                            // ConsolidateWithInsertUpdate, while version 11 or any other dialect
                            // gets ConsolidateWithMerge. The field is only replaced while null or
                            // on the old-SQL-Server branch, so otherwise the first choice is kept.
                            boolean isMSSQL = jdbc.getDialect() == 1;
                            boolean isMSSQLOldVersion = false;
                            if (isMSSQL) {
                                isMSSQLOldVersion = dwfEntityFacade.getDSDescriptor().getDatabaseVersion() < 10;
                                if (isMSSQLOldVersion) {
                                    consolidateRepository = new ConsolidateWithInsertUpdate();
                                }
                            }

                            if (consolidateRepository == null) {
                                consolidateRepository = new ConsolidateWithMerge();
                            }

                            if (ConsolidateBDEvents.log) logger.info("Quantidade de comandos a serem gravados no banco dedicado " + commands.size());

                            for (CommandToConsolid command : commands) {
                                // Commands with empty text are skipped. A failure on one command
                                // is logged and the loop moves on, so the remaining commands are
                                // still attempted in the same transaction.
                                if (StringUtils.isNotEmpty(command.getCommand())) {
                                    try {
                                        consolidateRepository.consolidate(command);
                                        if (ConsolidateBDEvents.log) logger.info("Fim consolidar comandos");
                                    } catch (Exception e) {
                                        logger.error("Erro ao consolidar dados: " + e.getMessage(), e);
                                    }
                                }
                            }
                        } finally {
                            // Releases the JDBC wrapper whether or not the block throws; the
                            // session handle is closed by the outer finally.
                            JdbcWrapper.closeSession(jdbc);
                        }
                    }
                });
            } finally {
                JapeSession.close(hnd);
            }
        }

    }

    /**
     * Prunes old consolidated records from the ConsolidarEventosBD entity on its own schedule,
     * independent of CleanProcessor.
     */
    private static class ClearObsoletConsolidatesOnDB implements Runnable {

        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    removeConsolidatesOnDB();
                    Thread.sleep(INTERVAL_CLEAN);
                }
            } catch (Exception ex) {
                logger.error("ConsolidateBDEvents.ClearObsoletConsolidatesOnDB", ex);
            }
        }

        /**
         * Deletes, in a transaction, every record whose DATA is at or before
         * CommandToConsolid.dateLessOrEqualThirtyDays(). deleteByCriteria returns the number
         * removed, and any count above zero is logged as success.
         */
        private void removeConsolidatesOnDB() throws Exception {
            JapeSession.SessionHandle hnd = JapeSession.open();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    try {
                        JapeWrapper dao = JapeFactory.dao("ConsolidarEventosBD");
                        boolean resp = dao.deleteByCriteria("DATA <= ?", new Object[]{CommandToConsolid.dateLessOrEqualThirtyDays()}) > 0;

                        if (resp) {
                            logger.info("Registro(s) deletado(s) com sucesso.");
                        } else {
                            logger.info("Nenhum registro encontrado para ser removido.");
                        }
                    } finally {
                        JapeSession.close(hnd);
                    }
                }
            });
        }
    }
}
