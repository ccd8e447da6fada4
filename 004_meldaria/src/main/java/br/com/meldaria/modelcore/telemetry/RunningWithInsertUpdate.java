/*
 * Saves summed timing figures for one database command into the H2 table CONSOLIDATE, and looks
 * the command up first to decide whether to insert or update. consolidate queries the table by
 * MD5. When nothing comes back, registryStatsDBPayload inserts a full row built from the incoming
 * stats. When a row exists, retrievePayload turns it back into a ConsolidateStatisticsDB and
 * updateStatsDBPayload rewrites the row matched by HASHCODE. The lookup and the write are two
 * separate H2Helper calls, and any SQLException is logged and not passed back to the caller.
 */
package br.com.meldaria.modelcore.telemetry;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RunningWithInsertUpdate implements RunningRepository {

    static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.telemetry.RunningWithInsertUpdate");

    /**
     * Read once per instance from the system property core.audit.telemetriabd.log, which defaults
     * to false. It switches only the trace messages on or off; the exception logging in the catch
     * blocks runs regardless.
     */
    boolean log = Boolean.valueOf(System.getProperty("core.audit.telemetriabd.log", "false"));

    @Override
    public void consolidate(ConsolidateStatisticsDB consolidateStats) {
        if (log) {
            logger.info("inicio consolidacaoComando " + consolidateStats);
        }

        List<Map<String, Object>> result = null;
        String md5 = consolidateStats.getMd5();
        ConsolidateStatisticsDB payloadVO = null;

        try {
            // This is a parameterised lookup on MD5. Only the first returned row is used
            // afterwards, so any extra rows with the same MD5 are ignored.
            result = H2Helper.executeQuery("SELECT * FROM CONSOLIDATE WHERE MD5 = ?", md5);

            if (result == null || result.size() == 0) {
                registryStatsDBPayload(consolidateStats);
            } else {
                payloadVO = retrievePayload(result.get(0));
                updateStatsDBPayload(payloadVO);
            }
        } catch (SQLException e) {
            logger.info("Erro ao criar/atualizar comando na tabela Consolidate.  ", e);
        }
    }

    /**
     * Rewrites an existing CONSOLIDATE row, matched by HASHCODE rather than MD5. Every value is
     * written back as it was read, except two: SNAPSHOTEND becomes the current clock time and
     * AVERAGE is recomputed as TOTAL / COUNT.
     */
    private void updateStatsDBPayload(ConsolidateStatisticsDB payloadVO) {
        if (log)
            logger.info("Inicio updateStatsDBPayload consolidate: md5 =>  " + payloadVO.getHashCode());
        List<Object> params = new ArrayList<Object>();

        try {
            Long count = payloadVO.getCount();
            Long totalTime = payloadVO.getTotalTime();
            Long maxTime = payloadVO.getMaxTime();
            Long minTime = payloadVO.getMinTime();
            // This is integer division and truncates: TOTAL 1001 with COUNT 4 gives 250. A COUNT
            // of zero throws ArithmeticException, which the generic catch below only logs.
            Long average = totalTime / count;
            Long averageWithoutMaxMin = payloadVO.getAverageWithoutMaxMin();
            Long snapshotStart = payloadVO.getSnapshotStart();
            Long snapshotEnd = System.currentTimeMillis();
            Long trun = payloadVO.getTrun();
            params.add(count);
            params.add(totalTime);
            params.add(maxTime);
            params.add(minTime);
            params.add(average);
            params.add(averageWithoutMaxMin);
            params.add(snapshotStart);
            params.add(snapshotEnd);
            params.add(trun);
            // The hash code is added last because the WHERE HASHCODE placeholder is the tenth and
            // final one. The order of params must follow the order of the SET list below.
            params.add(payloadVO.getHashCode());
            StringBuilder updateQuery = new StringBuilder();
            updateQuery.append("UPDATE CONSOLIDATE SET COUNT = ?,TOTAL = ?,MAXTIME = ?,MINTIME = ?,");
            updateQuery.append("AVERAGE = ?,AVERAGEWITHOUTMAXMIN = ?,SNAPSHOTSTART = ?,");
            updateQuery.append("SNAPSHOTEND = ?,TRUN = ? WHERE HASHCODE = ? ");

            // A result above zero is treated as success, but it is reported only when tracing is
            // on.
            int result = H2Helper.executeUpdate(updateQuery.toString(), params);

            if (log) {
                if (result > 0) {
                    logger.info("Registro atualizado com sucesso na tabela consolidate: " + payloadVO.getHashCode());
                } else {
                    logger.error("Falha na atualizacao de registro na tabela consolidate: " + payloadVO.getHashCode());
                }
                logger.info("Fim registryStatsDBPayload");
            }
        } catch (SQLException e) {
            logger.error("Exception Message [update]" + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            logger.error("Erro ao realizar update no h2: " + e.getMessage(), e);
        }
    }

    /**
     * Inserts a new CONSOLIDATE row built entirely from the incoming stats. The 23 values added to
     * params must stay in the same order as the 23 columns named in the INSERT below.
     */
    private void registryStatsDBPayload(ConsolidateStatisticsDB consolidateStats) {
        List<Object> params = new ArrayList<Object>();
        String executorName = consolidateStats.getExecutorName();
        Long count = consolidateStats.getCount();
        Long maxTime = consolidateStats.getMaxTime();
        Long minTime = consolidateStats.getMinTime();
        Long totalTime = consolidateStats.getTotalTime();
        // This runs before the try block, so a null or zero count throws straight out to
        // consolidate instead of being logged here. Example: total 900 over count 3 stores AVERAGE
        // 300.
        Long average = totalTime / count;
        Long averageWithoutMaxMin = consolidateStats.getAverageWithoutMaxMin();
        Long snapshotStart = consolidateStats.getSnapshotStart();
        Long snapshotEnd = consolidateStats.getSnapshotEnd();
        String hashCode = consolidateStats.getHashCode();
        String threadName = consolidateStats.getThreadName();

        // Parâmetros para consolidate
        params.add(consolidateStats.getMd5());
        params.add(consolidateStats.getCommand());
        // Stored in TYPECOMMAND. retrievePayload maps it back by comparing it with DML, ignoring
        // case.
        params.add(consolidateStats.isDML() ? "DML" : "Query");
        params.add(consolidateStats.getSid());
        params.add(consolidateStats.getCallID());
        // The executor type is stored in the ORIGIN column, and retrievePayload reads it back into
        // executorType.
        params.add(consolidateStats.getExecutorType());
        params.add(executorName);
        params.add(consolidateStats.getDbUserName());
        params.add(threadName);
        params.add(consolidateStats.getGlobalID());
        params.add(count);
        params.add(totalTime);
        params.add(maxTime);
        params.add(minTime);
        params.add(average);
        params.add(averageWithoutMaxMin);
        params.add(snapshotStart);
        params.add(snapshotEnd);
        params.add(consolidateStats.getDtCommand());
        params.add(consolidateStats.getUserId());
        params.add(hashCode);
        params.add(consolidateStats.getTrun());
        params.add(consolidateStats.getStackTraceWhenCreated());
        try {
            StringBuilder insertQuery = new StringBuilder();
            insertQuery.append(" INSERT INTO CONSOLIDATE (MD5, COMMAND, TYPECOMMAND, SID, CALLID, ORIGIN, ");
            insertQuery.append(" EXECUTORNAME, DBUSERNAME, THREADNAME, GLOBALID, COUNT, ");
            insertQuery.append(" TOTAL, MAXTIME, MINTIME, AVERAGE, AVERAGEWITHOUTMAXMIN, ");
            insertQuery.append(" SNAPSHOTSTART, SNAPSHOTEND, DTCOMMAND, USERID, HASHCODE,");
            insertQuery.append(" TRUN, STACKTRACE) VALUES ");
            insertQuery.append(" (?,?,?,?,?,?, ");
            insertQuery.append(" ?,?,?,?,?, ");
            insertQuery.append(" ?,?,?,?,?, ");
            insertQuery.append(" ?,?,?,?,?, ");
            insertQuery.append(" ?,?) ");

            int result = H2Helper.executeUpdate(insertQuery.toString(), params);

            if (log) {
                if (result > 0) {
                    logger.info("Registro adicionado com sucesso na tabela consolidate: " + consolidateStats.getMd5());
                } else {
                    logger.error("Falha na inclusao de registro na tabela consolidate: " + consolidateStats.getMd5());
                }
                logger.info("Fim consolidacaoComando");
            }
        } catch (SQLException e) {
            logger.error("Exception Message [insert]" + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            logger.error("Erro ao realizar insert no h2: " + e.getMessage(), e);
        }
    }

    /**
     * Rebuilds a ConsolidateStatisticsDB from one CONSOLIDATE row map keyed by upper-case column
     * names. COMMAND and STACKTRACE are fetched separately from the SNAPSHOTS table using the same
     * MD5 as key. The casts fix the column types it expects: SID and COUNT as Integer, the time
     * columns and USERID as Long. A null USERID, TYPECOMMAND or COUNT throws NullPointerException.
     */
    private ConsolidateStatisticsDB retrievePayload(Map<String, Object> map) {
        ConsolidateStatisticsDB stats = new ConsolidateStatisticsDB();
        String md5 = (String) map.get("MD5");
        String typeCommand = (String) map.get("TYPECOMMAND");
        stats.setSid((Integer) map.get("SID"));
        stats.setCallID((String) map.get("CALLID"));
        String command = null;
        try {
            // If the lookup or the CLOB conversion fails, the error is logged and command stays
            // null; the rebuild carries on. The stack-trace lookup below works the same way.
            command = H2Helper.getClobConvertToString("SELECT COMMAND FROM SNAPSHOTS WHERE KEY = ?", md5, "command");
        } catch (Exception e) {
            logger.error("Falha ao buscar e converter clob do comando em string. ", e);
        }
        stats.setCommand(command);
        stats.setDbUserName((String) map.get("DBUSERNAME"));
        stats.setMd5(md5);
        stats.setGlobalID((String) map.get("GLOBALID"));
        stats.setUserId(BigDecimalUtil.valueOf(((Long) map.get("USERID")).longValue()));
        stats.setDML(typeCommand.equalsIgnoreCase("DML"));
        stats.setTrun((Long) map.get("TRUN"));
        String stacktrace = null;
        try {
            stacktrace = H2Helper.getStacktrace("SELECT STACKTRACE FROM SNAPSHOTS WHERE KEY = ?", md5);
        } catch (SQLException e) {
            logger.error("Falha ao buscar stacktrace do comando. ", e);
        }
        stats.setStackTraceWhenCreated(stacktrace);
        Timestamp dtCommand = null;
        try {
            // DTCOMMAND is expected as text in yyyy-MM-dd HH:mm:ss form. If parsing fails,
            // dtCommand is left null.
            dtCommand = TimeUtils.toDateTimestamp((String) map.get("DTCOMMAND"), "yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            logger.error("Falha ao converter data do comando. ", e);
        }
        stats.setDtCommand(dtCommand);
        stats.setExecutorType((String) map.get("ORIGIN"));
        stats.setHashCode((String) map.get("HASHCODE"));
        Integer count = (Integer) map.get("COUNT");
        stats.setCount(Long.valueOf(count.longValue()));
        stats.setTotalTime((Long) map.get("TOTAL"));
        stats.setMinTime((Long) map.get("MINTIME"));
        stats.setMaxTime((Long) map.get("MAXTIME"));
        // AVERAGE is copied here, but updateStatsDBPayload recomputes it from TOTAL and COUNT.
        // SNAPSHOTEND is never read, because the update replaces it with the current time.
        stats.setAverage((Long) map.get("AVERAGE"));
        stats.setAverageWithoutMaxMin((Long) map.get("AVERAGEWITHOUTMAXMIN"));
        stats.setSnapshotStart((Long) map.get("SNAPSHOTSTART"));
        stats.setThreadName((String) map.get("THREADNAME"));
        return stats;
    }
}
