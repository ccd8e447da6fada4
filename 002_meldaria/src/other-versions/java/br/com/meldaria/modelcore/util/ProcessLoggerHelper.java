/*
 * Keeps per-session logs split by sub-identifier. createLoggerOnSession stores one helper in the
 * JapeSession under a logger id, and selectSubID or doWithSubID choose which sub-identifier
 * receives lines. log appends to that sub-identifier's ProcessLogger, creating it on first use,
 * and save passes every collected logger to a caller-supplied saver. For an id with no stored
 * helper, the calls do nothing beyond running a given Runnable.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ProcessLoggerHelper {

	private Map<String, ProcessLogger> loggerBySubID;
	private String currentSubID;

	/**
	 * Private, so instances come only from createLoggerOnSession.
	 */
	private ProcessLoggerHelper() {
		loggerBySubID = new HashMap<String, ProcessLogger>();
	}

	/**
	 * Calling this twice keeps the first helper and the logs it holds.
	 */
	public static void createLoggerOnSession(String loggerID) throws Exception {
		if (JapeSession.getProperty(loggerID) == null) {
			ProcessLoggerHelper helper = new ProcessLoggerHelper();
			JapeSession.putProperty(loggerID, helper);
		}
	}

	public static void selectSubID(String loggerID, String subID) throws Exception {
		ProcessLoggerHelper helper = (ProcessLoggerHelper) JapeSession.getProperty(loggerID);
		if (helper != null)
			helper.currentSubID = subID;
	}

	public static void doWithSubID(String loggerID, String subID, Runnable r) throws Exception {
		try {
			selectSubID(loggerID, subID);
			r.run();
		} finally {
			// Clears the selection to null rather than restoring the earlier sub-identifier, so a
			// nested call leaves the outer one unselected. This also runs when the Runnable
			// throws.
			cleanSubID(loggerID);
		}
	}

	public static void cleanSubID(String loggerID) throws Exception {
		ProcessLoggerHelper helper = (ProcessLoggerHelper) JapeSession.getProperty(loggerID);
		if (helper != null)
			helper.currentSubID = null;
	}

	public static void log(String loggerID, String log) throws Exception {
		ProcessLoggerHelper helper = (ProcessLoggerHelper) JapeSession.getProperty(loggerID);
		if (helper != null) {
			ProcessLogger logger = helper.loggerBySubID.get(helper.currentSubID);
			if (logger == null) {
				// With no sub-identifier selected the lookup always misses, because no logger is
				// ever stored under null, so the line raises an error.
				if (helper.currentSubID == null)
					throw SKError.registry(TSLevel.ERROR, "CORE_E03343", new IllegalStateException("ProcessLoggerHelper: nenhum subID definido."));
				logger = new ProcessLogger(helper.currentSubID);
				helper.loggerBySubID.put(helper.currentSubID, logger);
			}
			logger.log(log);
		}
	}

	public static void save(String loggerID, LoggerSaver saver) {

		// A null saver or a session with no logged lines saves nothing.
		if(saver == null) return;
		
		ProcessLoggerHelper helper = (ProcessLoggerHelper) JapeSession.getProperty(loggerID);
		if (helper != null && !helper.loggerBySubID.isEmpty()) {
			saver.save(helper.loggerBySubID.values());
		}
	}

	public static interface LoggerSaver {
		void save(Collection<ProcessLogger> loggers);
	}

}
