package br.com.meldaria.modelcore.gateway.persistencelogs.logger;

import br.com.meldaria.modelcore.gateway.persistencelogs.dto.LogRecordTX;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.PersistenceLogsHelper;

/**
 * This class is responsible for storing the processed events on the
 * PersistenceLogs module tables in the database
 */
public class DatabaseLogger {

	/**
	 * This method check if there is any new logs to store on the PersistenceLogs module tables
	 *
	 * @return A {@link LogRecordTX} that contains all the new logs
	 */
	public static LogRecordTX findLogRecords() {
		// When the module is disabled this returns null rather than an empty record, so callers
		// must check for null before using the result.
		if (!canLog()) {
			return null;
		}

		return PersistenceLogsHelper.getLogRecordsFromTemporaryTable();
	}

	/**
	 * This method checks the PersistenceLogs status
	 *
	 * @return True if the PersistenceLogs module is enable, False otherwise
	 */
	public static boolean canLog() {
		return PersistenceLogsHelper.isPersistenceLogsEnabled();
	}

	/**
	 * This method stores all the logs that was found in the PersistenceLogs module tables on the database
	 *
	 * @param logRecordTX the object that contains all logs to store
	 */
	public static void saveLog(final LogRecordTX logRecordTX) {
		// Unlike findLogRecords, this does not consult canLog itself.
		PersistenceLogsHelper.processEvent(logRecordTX);
	}
}
