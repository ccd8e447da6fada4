package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One helper per logger ID lives as a JapeSession property. It keeps one ProcessLogger per subID,
 * and each one is created on the first log under that subID.
 */
public class ProcessLoggerHelper {
	
	private Map<String, ProcessLogger> loggerBySubID = new HashMap<>();
	private String currentSubID;
	
	private ProcessLoggerHelper() {}
	
	/**
	 * Cria um processador de log na variável de sessão com a ID informada, como um ProcessLoggerHelper.
	 * O logger não é recriado se já existir.
	 * @param loggerID ID do logger.
	 * @throws Exception
	 */
	static public void createLoggerOnSession(String loggerID) throws Exception {
		// An existing helper is kept, so loggers already written under the same ID survive
		// repeated calls.
		if (JapeSession.getProperty(loggerID) == null) {
			ProcessLoggerHelper helper = new ProcessLoggerHelper();
			JapeSession.putProperty(loggerID, helper);
		}
	}
	
	/**
	 * Deixa o subID informado como subID atual para a gravação dos logs por
	 * {@link ProcessLoggerHelper#log(String, String)}, se o ProcessLoggerHelper existir na sessão.
	 * @param loggerID ID do logger.
	 * @param subID ID do logger filho.
	 * @throws Exception
	 */
	static public void selectSubID(String loggerID, String subID) throws Exception {
		final ProcessLoggerHelper helper = (ProcessLoggerHelper) JapeSession.getProperty(loggerID);
		if (helper != null) {
			// Only one current subID exists per helper. A nested doWithSubID leaves it null on
			// exit, not set back to the outer subID.
			helper.currentSubID = subID;
		}
	}
	
	/**
	 * Executa a runnable r informada com o subID informado como subID atual, tornando nulo o subID atual ao final.
	 * @param loggerID ID do logger.
	 * @param subID ID do logger filho para a execução da runnable r.
	 * @param r Runnable a ser executada.
	 * @throws Exception
	 */
	static public void doWithSubID(String loggerID, String subID, Runnable r) throws Exception {
		try {
			selectSubID(loggerID, subID);
			r.run();
		} finally {
			// In finally so the subID is cleared even when r throws.
			cleanSubID(loggerID);
		}
	}
	
	/**
	 * Torna nulo o subID atual da session, inviabilizando a gravação de logs via {@link ProcessLoggerHelper#log(String, String)} até que um novo seja definido.
	 * @param loggerID ID do logger.
	 * @throws Exception
	 */
	static public void cleanSubID(String loggerID) throws Exception {
		final ProcessLoggerHelper helper = (ProcessLoggerHelper) JapeSession.getProperty(loggerID);
		if (helper != null) {
			helper.currentSubID = null;
		}
	}
	
	/**
	 * Grava um log numa ProcessLoggerHelper.
	 * @param loggerID ID do ProcessLoggerHelper.
	 * @param log Mensagem.
	 * @throws Exception
	 */
	static public void log(String loggerID, String log) throws Exception {
		final ProcessLoggerHelper helper = (ProcessLoggerHelper) JapeSession.getProperty(loggerID);
		// Without createLoggerOnSession for this ID, the message is dropped silently.
		if (helper != null) {
			ProcessLogger logger = helper.loggerBySubID.get(helper.currentSubID);
			if (logger == null) {
				if (helper.currentSubID == null) {
					// With a helper present but no subID selected, logging fails instead of
					// writing.
					throw new IllegalStateException("ProcessLoggerHelper: nenhum subID definido.");
				}
				logger = new ProcessLogger(helper.currentSubID);
				helper.loggerBySubID.put(helper.currentSubID, logger);
			}
			logger.log(log);
		}
	}
	
	/**
	 * Consome os ProcessLoggers gerenciados via o consumer informado.
	 * @param loggerID ID do ProcessLoggerHelper.
	 * @param consumer Objeto capaz de consumir a coleção de loggers.
	 */
	static public void save(String loggerID, LoggerSaver consumer) {
		if (consumer == null) {
			return;
		}
		final ProcessLoggerHelper helper = (ProcessLoggerHelper) JapeSession.getProperty(loggerID);
		// The consumer is not called when nothing was logged. It receives the map's live values
		// view, not a copy.
		if (helper != null && !helper.loggerBySubID.isEmpty()) {
			consumer.save(helper.loggerBySubID.values());
		}
	}
	
	/**
	 * Consumer para os loggers de uma ProcessLoggerHelper.
	 */
	static public interface LoggerSaver {
		public void save(Collection<ProcessLogger> loggers);
	}
	
}
