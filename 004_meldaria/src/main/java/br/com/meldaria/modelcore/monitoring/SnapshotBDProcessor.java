/*
 * Aggregates finished database commands into per-group snapshots, held in a static map keyed by a
 * group key built from call id, command and sid. The first completion of a group also writes its
 * command text and stack trace into the H2 SNAPSHOTS table. Readers join each map entry with its
 * table row to recover those large fields. A daemon thread started by the constructor periodically
 * evicts snapshots older than INTERVAL_CLEAN. It passes the busy ones on as
 * ConsolidateStatisticsDB to ConsolidateBDEvents and deletes their rows in batches. Separately,
 * each registration prunes rows older than a configured number of minutes.
 */
package br.com.meldaria.modelcore.monitoring;

import br.com.meldaria.jape.event.StatsDBPayload;
import br.com.meldaria.modelcore.telemetry.ConsolidateStatisticsDB;
import br.com.meldaria.modelcore.telemetry.H2Helper;
import br.com.meldaria.modelcore.telemetry.SnapshotStatisticsDB;
import br.com.meldaria.modelcore.telemetry.TelemetryBDUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.concurrent.LazyReference;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class SnapshotBDProcessor {

	/**
	 * The value is in milliseconds and is used both as the cleaner's sleep and, divided by 60000,
	 * as the age limit in minutes. For example, the default 600000 gives a 10 minute limit.
	 */
	private static long INTERVAL_CLEAN = Long.parseLong(System.getProperty("sysmon.db.snapshot.clean", "600000"));
	static Logger logger = Logger.getLogger(SnapshotBDProcessor.class.getName());
	static boolean log = Boolean.valueOf(System.getProperty("core.audit.telemetriabd.log", "false"));
	/**
	 * Static so the static nested cleaner can read and remove entries; the keys are also the KEY
	 * column of SNAPSHOTS.
	 */
	private final static ConcurrentMap<String, SnapshotStatisticsDB> snapshotsStatistics = new ConcurrentHashMap<String, SnapshotStatisticsDB>();
	/**
	 * The cleaner sets this to true when a batch delete fails; this class never clears it.
	 */
	public static boolean errorDelete = false;

	private static LazyReference<SnapshotBDProcessor> singleton = new LazyReference<SnapshotBDProcessor>(SnapshotBDProcessor.class) {
		@Override
		protected SnapshotBDProcessor create() throws Exception {
			return new SnapshotBDProcessor();
		}
	};
	
	public static SnapshotBDProcessor getSingleton() {
		return singleton.get();
	}

	/**
	 * Each construction starts its own cleaner thread. It is a daemon, so it does not keep the JVM
	 * alive.
	 */
	public SnapshotBDProcessor() {
		try {

			Thread t = new Thread(new CleanProcessor(), SnapshotBDProcessor.class.getSimpleName() + ".CleanProcessor");
			t.setDaemon(true);
			t.start();

		} catch (Exception ex) {
			logger.error(SnapshotBDProcessor.class.getSimpleName() + ".SnapshotBDProcessor()", ex);
		}
	}

	/**
	 * A null group key drops the payload. A known key folds the new time into the existing
	 * snapshot and refreshes its fields. A new key builds a snapshot seeded with the md5 and time,
	 * then persists the row. The persist step is tried separately, so it still runs if building
	 * fails.
	 */
	public void onEnd(StatsDBPayload startStats) {
		String md5 = TelemetryBDUtil.getMd5(startStats.getCommand());
		String callId = startStats.getCallID();
		Integer sid = startStats.getSid();
		String groupKey = TelemetryBDUtil.buildGroupKey(callId, startStats.getCommand(), sid);

		if (groupKey != null) {
			if (snapshotsStatistics.containsKey(groupKey)) {
				try {
					snapshotsStatistics.get(groupKey).updateDataTime(startStats.getExecutionTotalTime()).buildWithStatsPayload(startStats);
				} catch (Exception e) {
					logger.error("Erro ao atualizar os tempos do snapshot. " + e.getMessage(), e);
				}				
			} else {
				try {
					snapshotsStatistics.put(groupKey, SnapshotStatisticsDB.build().withTime(md5, startStats.getExecutionTotalTime()).buildWithStatsPayload(startStats));
				} catch (Exception e) {
					logger.error("Erro ao construir snapshot. " + e.getMessage(), e);
				}
				try {
					registryStatsDBPayload(startStats, groupKey);
				} catch (Exception e) {
					logger.error("Erro ao registrar snapshot no h2 - " + e.getMessage(), e);
				}
					
			}
		}		
	}

	/**
	 * Entries with no matching row are skipped. An SQLException stops the loop and returns the
	 * commands collected so far, never null.
	 */
	public ArrayList<SnapshotCommand> getSnapShots() {

		ArrayList<SnapshotCommand> snapshotCommands = null;

		try {

			snapshotCommands = new ArrayList<SnapshotCommand>();

			for (Entry<String, SnapshotStatisticsDB> snapshotStatistics : snapshotsStatistics.entrySet()) {

				String key = snapshotStatistics.getKey();
				SnapshotStatisticsDB snapshotStatisticsDB = snapshotStatistics.getValue();
				
				
				/*
				 * É necessário buscar informações
				 * que não estão presentes no
				 * SnapshotStatisticsDB
				 */
				List<Map<String, Object>> snapshot = H2Helper.executeQuery("SELECT * FROM SNAPSHOTS WHERE KEY = ?", key);
				
				if (snapshot.size() > 0) {
					SnapshotCommand snapshotCommand = this.createInstantCommandInstance(snapshot.get(0), snapshotStatisticsDB);
					snapshotCommands.add(snapshotCommand);
				}
			}
		} catch (SQLException e) {
			logger.error("Erro ao buscar informações complementares do objeto snapshot.", e);
		}
		return snapshotCommands;

	}
	
	/**
	 * Both a null result and an SQL error yield the placeholder message.
	 */
	public String getStackTrace(String key) {
		String stackTrace = "";
		boolean hasStackTrace = false;
		try {
			stackTrace = H2Helper.getStacktrace("SELECT STACKTRACE FROM SNAPSHOTS WHERE KEY = ?", key);
			if (stackTrace != null) {
				hasStackTrace = true;
			}
		} catch (SQLException e1) {
			logger.error("Erro ao buscar informações de stacktrace.", e1);
		}
		return stackTrace = hasStackTrace ? stackTrace : "Não há um stacktrace disponível para esse ID";
	}
	
	/**
	 * fieldName goes directly into the column list, so it must name a column of SNAPSHOTS. The
	 * same name is passed to the helper to read the value. A null value or an error yields a
	 * message naming the field.
	 */
	public String getClobConvertToString(String key, String fieldName) {
		String fieldValue = "";
		boolean hasClob = false;
		try {
			fieldValue = H2Helper.getClobConvertToString("SELECT " + fieldName + " FROM SNAPSHOTS WHERE KEY = ?", key, fieldName);
			if (fieldValue != null) {
				hasClob = true;
			}
		} catch (SQLException e1) {
			logger.error("Erro ao converter CLOB em String.", e1);
		}
		return fieldValue = hasClob ? fieldValue : "Não há um " + fieldName + " disponível para esse ID";
	}

	@SuppressWarnings("unused")
	private SnapshotCommand createInstantCommandInstance(Map<String, Object> map, SnapshotStatisticsDB snapshotStatistics) {
		
		String key = (String) map.get("KEY");
		snapshotStatistics = snapshotsStatistics.get(key);
		
		String md5 = snapshotStatistics.getMd5();
		String command = getSingleton().getClobConvertToString(key, "command");
		String typeCommand = snapshotStatistics.isDML() ? "DML" : "Query"; 
		int sid = snapshotStatistics.getSid();
		String origin = snapshotStatistics.getExecutorType();
		String executorName = snapshotStatistics.getExecutorName();
		String dbUserName = snapshotStatistics.getDbUserName();
		String threadName = snapshotStatistics.getThreadName();
		String globalID = snapshotStatistics.getGlobalID();
		Long count = snapshotStatistics.getCount();
		Long maxTime = snapshotStatistics.getMaxTime();
		Long minTime = snapshotStatistics.getMinTime();
		Long totalTime = snapshotStatistics.getTotalTime();
		// Long division truncates; for example, a totalTime of 1050 over a count of 4 gives 262.
		Long average = totalTime / count;
		Long averageWithoutMaxMin = snapshotStatistics.getAverageWithoutMaxMin();
		Long snapshotStart = snapshotStatistics.getSnapshotStart();
		Long snapshotEnd = snapshotStatistics.getSnapshotEnd();
		String dtCommand = null;
		try {
			dtCommand = TimeUtils.formataDDMMYYYY(snapshotStatistics.getDtCommand());
		} catch (Exception e) {
			logger.error("Erro ao formatar data do comando.", e);
		}
		BigDecimal userId = snapshotStatistics.getUserId();
		String callID = snapshotStatistics.getCallID();
		
		SnapshotCommand snapshotCommandInstance = new SnapshotCommand(command, typeCommand , sid, md5, origin, executorName, dbUserName, threadName, globalID, count, maxTime, minTime, average, averageWithoutMaxMin, snapshotStart, snapshotEnd, dtCommand, userId, callID);
		return snapshotCommandInstance;
	}

	/**
	 * MERGE replaces any row with the same key. dhInsert is the current time as a string, which
	 * the pruning DATEDIFF later compares. The row count query only feeds the log, and each
	 * registration ends by pruning old rows.
	 */
	private void registryStatsDBPayload(StatsDBPayload statsDBPayload, String key) {

		if (log) {
			logger.info("Inicio registryStatsDBPayload: Chave =>  " + key);
		}
		try {
			String insertQuery = "MERGE INTO SNAPSHOTS  (key, command, stacktrace, dhInsert) VALUES (?, ?, ?, ?)";

			int result = H2Helper.executeInsertSnapshot(insertQuery, key, statsDBPayload.getCommand(), statsDBPayload.getStackTraceWhenCreated(), TimeUtils.getValueOrNow(null).toString());

			List<Map<String, Object>> list = H2Helper.executeQuery("SELECT COUNT(1) QTD FROM SNAPSHOTS ");

			if (log) {
				logger.info("SNAPSHOTS QTD " + list.get(0).get("QTD"));
				logger.info("Cache Map = " + snapshotsStatistics.size());

				if (result > 0) {
					logger.info("Registro adicionado com sucesso na tabela snapshots: " + key);
				} else {
					logger.error("Falha na inclusao de registro na tabela snaphots: " + key);
				}

				logger.info("Fim registryStatsDBPayload");
			}

			this.deleteOldRegistries();
		} catch (SQLException e) {
			logger.error("Exception Message [insert]" + e.getLocalizedMessage(), e);
		} catch (Exception e) {
			logger.error("Erro ao registar dados na tabela Snapshots.", e);
		}
	}

	/**
	 * The parameter is in minutes, and zero or less disables pruning. With 30, a row inserted 31
	 * minutes ago is deleted, and one inserted 29 minutes ago is kept.
	 */
	private void deleteOldRegistries() throws Exception {
		int monitTimeBD = MGECoreParameter.getParameterAsInt("br.com.meldaria.monitoring.time.bd");
		if (monitTimeBD > 0) {
			String deleteQuery = "DELETE FROM SNAPSHOTS WHERE DATEDIFF(MINUTE, DHINSERT, ?) >= ?";

			List<Object> params = new ArrayList<Object>();
			params.add(TimeUtils.getValueOrNow(null).toString());
			params.add(monitTimeBD);
			H2Helper.executeUpdate(deleteQuery, params);
		}
	}

	/**
	 * The md5 comes from the argument, and the other figures come from the map entry looked up
	 * again by key. The command and stack trace come from H2 and stay null if their lookup fails.
	 * The key itself becomes the hash code.
	 */
	private static ConsolidateStatisticsDB retrievePayload(SnapshotStatisticsDB snapshotStatistics, String key) {
		ConsolidateStatisticsDB stats = ConsolidateStatisticsDB.build();
		stats.setMd5(snapshotStatistics.getMd5());
		snapshotStatistics = snapshotsStatistics.get(key);
		stats.setSid(snapshotStatistics.getSid());
		String command = null;
		try {
			command = H2Helper.getClobConvertToString("SELECT COMMAND FROM SNAPSHOTS WHERE KEY = ?", key, "command");
		} catch (Exception e) {
			logger.error("Erro ao converter comando clob em, string.", e);
		}
		stats.setCommand(command);
		stats.setDbUserName(snapshotStatistics.getDbUserName());
		stats.setGlobalID(snapshotStatistics.getGlobalID());
		stats.setUserId(snapshotStatistics.getUserId());
		stats.setDML(snapshotStatistics.isDML());
		stats.setTrun(snapshotStatistics.getTotalTime());
		stats.setCallID(snapshotStatistics.getCallID());
		String stacktrace = null;
		try {
			stacktrace = H2Helper.getStacktrace("SELECT STACKTRACE FROM SNAPSHOTS WHERE KEY = ?", key);
		} catch (SQLException e1) {
			logger.error("Erro ao buscar dados do stacktrace.", e1);
		}
		stats.setStackTraceWhenCreated(stacktrace);
		stats.setDtCommand(snapshotStatistics.getDtCommand());
		stats.setExecutorType(snapshotStatistics.getExecutorType());
		stats.setHashCode(key);
		stats.setCount(snapshotStatistics.getCount());
		stats.setTotalTime(snapshotStatistics.getTotalTime());
		stats.setMinTime(snapshotStatistics.getMinTime());
		stats.setMaxTime(snapshotStatistics.getMaxTime());
		// Same truncating average as the listing; for example, 1050 over 4 gives 262.
		stats.setAverage(snapshotStatistics.getTotalTime() / snapshotStatistics.getCount());
		stats.setAverageWithoutMaxMin(snapshotStatistics.getAverageWithoutMaxMin());
		stats.setSnapshotStart(snapshotStatistics.getSnapshotStart());
		stats.setSnapshotEnd(snapshotStatistics.getSnapshotEnd());
		stats.setThreadName(snapshotStatistics.getThreadName());
		return stats;
	}

	private static class CleanProcessor implements Runnable {

		/**
		 * The loop runs until the thread is interrupted. Any exception outside the batch delete,
		 * including an interrupt during the sleep, is logged and ends the thread.
		 */
		public void run() {

			try {

				while (!Thread.currentThread().isInterrupted()) {
					ArrayList<String> forDelete = new ArrayList<String>();

					for (Entry<String, SnapshotStatisticsDB> snapshot : snapshotsStatistics.entrySet()) {
						String key = snapshot.getKey();
						SnapshotStatisticsDB snapshotStatisticsDB = snapshot.getValue();
						// The age in whole minutes since the snapshot started, truncated; for
						// example, 659999 ms gives 10.
						long elapsed = (System.currentTimeMillis() - snapshotStatisticsDB.getSnapshotStart()) / (1000 * 60);
						long count = snapshotStatisticsDB.getCount();
						long maxTime = snapshotStatisticsDB.getMaxTime();

						// With the default interval the limit is 10 minutes, so an age of 11
						// evicts the entry while an age of 10 keeps it.
						if (elapsed > INTERVAL_CLEAN / 60000) {
							// Only snapshots run more than 5 times, or with a maxTime above 3, are
							// forwarded for consolidation; the rest are dropped without it.
							if (count > 5 || maxTime > 3) { 						
								ConsolidateStatisticsDB consolidateStats = retrievePayload(snapshotStatisticsDB, key);
								ConsolidateBDEvents.getSingleton().onEnd(consolidateStats);
							}
							// Every expired entry leaves the map whether or not it was forwarded.
							// Removing while iterating is permitted on a ConcurrentHashMap.
							snapshotsStatistics.remove(key);
							forDelete.add(key);
						}
					}
					try {
						// Groups of at most 100 keys keep each DELETE ... IN list bounded.
						List<List<String>> batches = TelemetryBDUtil.getBatches(forDelete, 100);
						for (List<String> batch : batches) {
							// keys go into SQL literals, so single quotes are doubled
							List<String> escapedBatch = new ArrayList<String>();
							for (String batchKey : batch) {
								escapedBatch.add(batchKey.replace("'", "''"));
							}
							// The join wraps the keys as 'a', 'b', so the format's outer quotes
							// close the first and last key.
							int ret = H2Helper.executeUpdate(String.format("DELETE FROM SNAPSHOTS WHERE KEY IN ('%s');", TelemetryBDUtil.join("', '", escapedBatch)));
							if (log) {
								if (ret > 0) {
									logger.info(ret + " registro(s) removido(s) da tabela snapshots. ");
								} else {
									logger.info("Falha na remoção do(s) registro(s) da tabela snapshots.");
								}
							}
						}
					} catch (Exception e) {
						// A failure aborts the remaining batches of this round, and the error log
						// lists all keys collected.
						errorDelete = true;
						logger.error("Erro ao tentar apagar em lote. Qtd: " + forDelete, e);
					}
					// The sleep comes after the work, so the first sweep runs as soon as the
					// thread starts.
					Thread.sleep(INTERVAL_CLEAN);
				}
			} catch (Exception ex) {
				logger.error(SnapshotBDProcessor.class.getSimpleName() + ".Processor terminated", ex);
			}
		}
	}
}
