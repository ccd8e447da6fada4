/*
 * Saves summed timing figures for one database command into the H2 table CONSOLIDATE with a single
 * MERGE keyed on MD5, so the lookup and the write happen in one statement. consolidate writes a
 * trace line and hands the stats to registryStatsDBPayload. That method binds the insert values as
 * parameters and writes the values for the matched branch straight into the SQL text. Every
 * exception is logged and none is rethrown, including runtime errors raised while the parameters
 * are being built.
 */
package br.com.meldaria.modelcore.telemetry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RunningWithMerge implements RunningRepository {
    static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.telemetry.RunningWithMerge");

    boolean log = Boolean.valueOf(System.getProperty("core.audit.telemetriabd.log", "false"));

    @Override
    public void consolidate(ConsolidateStatisticsDB consolidateStats) {
        if(log){
            logger.info("inicio consolidacaoComando " + consolidateStats);
        }
        try {
            registryStatsDBPayload(consolidateStats);
        } catch (Exception e){
            logger.error("Erro ao registrar consolidate no h2 - " + e.getMessage(), e);
        }
    }

    private void registryStatsDBPayload(ConsolidateStatisticsDB consolidateStats) {
        List<Object> params = new ArrayList<Object>();
        String executorName = consolidateStats.getExecutorName();
        Long count = consolidateStats.getCount();
        Long maxTime = consolidateStats.getMaxTime();
        Long minTime = consolidateStats.getMinTime();
        Long totalTime = consolidateStats.getTotalTime();
        // Used only for the AVERAGE of a newly inserted row. This is truncating division, so total
        // 1001 over count 4 gives 250. A zero or null count throws here, and consolidate catches
        // and logs it.
        Long average = totalTime / count;
        Long averageWithoutMaxMin = consolidateStats.getAverageWithoutMaxMin();
        Long snapshotStart = consolidateStats.getSnapshotStart();
        Long snapshotEnd = consolidateStats.getSnapshotEnd();
        String hashCode = consolidateStats.getHashCode();
        String threadName = consolidateStats.getThreadName();
        // Added as the 24th insert value. The VALUES clause names no columns, so the 24 values
        // must match CONSOLIDATE's columns in table order.
        Integer control = 0;

        //Parâmetros para consolidate
        params.add(consolidateStats.getMd5());
        params.add(consolidateStats.getCommand());
        params.add(consolidateStats.isDML() ? "DML" : "Query");
        params.add(consolidateStats.getSid());
        params.add(consolidateStats.getCallID());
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
        params.add(control);

        //MD5 da condição ON vem antes dos valores do INSERT
        params.add(0, consolidateStats.getMd5());

        if(log)
            logger.info("Inicio registryStatsDBPayload consolidate: MD5 =>  " + consolidateStats.getMd5());

        try {
            StringBuilder mergeQuery = new StringBuilder();
            // The statement has 25 placeholders: the MD5 in the ON clause plus 24 insert values.
            // This matches params once the MD5 has been put in at index 0.
            mergeQuery.append(" MERGE INTO CONSOLIDATE AS C USING DUAL ON MD5 = ?");
            mergeQuery.append(" WHEN NOT MATCHED THEN INSERT VALUES (?, ?, ?, ?, ?, ");
            mergeQuery.append(" ?, ?, ?, ?, ?, ");
            mergeQuery.append(" ?, ?, ?, ?, ?, ");
            mergeQuery.append(" ?, ?, ?, ?, ?, ");
            mergeQuery.append(" ?, ?, ?, ?) ");
            mergeQuery.append(" WHEN MATCHED THEN UPDATE SET ");
            // The matched branch adds the incoming figures to the stored row. It writes the values
            // into the SQL text instead of binding them. COUNT and TOTAL are summed, and MAXTIME
            // and MINTIME keep the larger and the smaller value using H2's CASEWHEN.
            mergeQuery.append(" C.COUNT = C.COUNT + "+ consolidateStats.getCount() );
            mergeQuery.append(" , C.TOTAL = C.TOTAL + "+ consolidateStats.getTotalTime());
            mergeQuery.append(" , C.MAXTIME = CASEWHEN( C.MAXTIME > "+ consolidateStats.getMaxTime() +", C.MAXTIME, "+ consolidateStats.getMaxTime() +" )");
            mergeQuery.append(" , C.MINTIME = CASEWHEN( C.MINTIME < "+ consolidateStats.getMinTime() +", C.MINTIME, "+ consolidateStats.getMinTime() +" )");
            // Each average becomes the plain mean of the stored value and the incoming one: stored
            // 100 with incoming 50 gives 75. The incoming value here is getAverage(), whereas the
            // insert branch stores total / count.
            mergeQuery.append(" , C.AVERAGE = (C.AVERAGE + "+ consolidateStats.getAverage() +") / 2");
            mergeQuery.append(" , C.AVERAGEWITHOUTMAXMIN = (C.AVERAGEWITHOUTMAXMIN +"+ consolidateStats.getAverageWithoutMaxMin() +") / 2");
            // The snapshot bounds and TRUN are overwritten with the incoming values rather than
            // combined with the stored ones.
            mergeQuery.append(" , C.SNAPSHOTSTART = "+ consolidateStats.getSnapshotStart() +"" );
            mergeQuery.append(" , C.SNAPSHOTEND = "+ consolidateStats.getSnapshotEnd() +"" );
            mergeQuery.append(" , C.TRUN = "+ consolidateStats.getTrun() );

            int result = H2Helper.executeUpdate(mergeQuery.toString(), params);

            if(log){
                if(result > 0){
                    logger.info("Registro adicionado com sucesso na tabela consolidate: " + consolidateStats.getMd5());
                } else {
                    logger.error("Falha na inclusao de registro na tabela consolidate: " + consolidateStats.getMd5());
                }
                logger.info("Fim consolidacaoComando");
            }
        } catch (SQLException e) {
            logger.error("Exception Message [insert]" + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            logger.error("Erro ao realizar merge dos dados no h2: " + e.getMessage(), e);
        }
    }
}
