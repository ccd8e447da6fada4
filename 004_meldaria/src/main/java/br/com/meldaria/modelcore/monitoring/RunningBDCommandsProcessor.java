/*
 * Tracks database commands while they run, keyed by the payload uid, and hands each finished one
 * to SnapshotBDProcessor for aggregation. onStart stores the payload and tags it with an executor
 * type and name, taken from markers in the command text or else from the operation
 * SnkFlightRecorder monitors on the payload's thread. onEnd removes the entry, copies the end
 * timing onto the stored payload and forwards it. Every compound access to the shared map
 * synchronizes on the map itself, so starts, ends, listings, stack trace reads and cancels never
 * interleave.
 */
package br.com.meldaria.modelcore.monitoring;

import br.com.meldaria.jape.event.StatsDBPayload;
import br.com.meldaria.util.concurrent.LazyReference;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.regex.RegexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class RunningBDCommandsProcessor {
	
	/**
	 * Holds commands from onStart until the matching onEnd removes them by uid.
	 */
	private final ConcurrentMap<String, StatsDBPayload> commandsRunning = new ConcurrentHashMap<String, StatsDBPayload>();
	static Logger logger = Logger.getLogger(RunningBDCommandsProcessor.class.getName());
	/**
	 * Read once per instance; it only turns on the info log of the map size in onEnd.
	 */
	boolean log = Boolean.valueOf(System.getProperty("core.audit.telemetria.log", "false"));

	/**
	 * Builds the one instance lazily on the first getSingleton call.
	 */
	private static LazyReference<RunningBDCommandsProcessor> singleton = new LazyReference<RunningBDCommandsProcessor>(RunningBDCommandsProcessor.class) {
		@Override
		protected RunningBDCommandsProcessor create() throws Exception {
			return new RunningBDCommandsProcessor();
		}
	};

	public static RunningBDCommandsProcessor getSingleton() {
		return singleton.get();
	}

	/**
	 * The payload is stored before tagging, so a tagging failure is only logged and the command
	 * still shows as running. When the props lookup returns null, both executor props are set to
	 * empty strings.
	 */
	public void onStart(StatsDBPayload startStats) {

		synchronized (commandsRunning) {
			commandsRunning.put(startStats.getUid(), startStats);
			try {
				if (!this.hasExecutor(startStats)) {

					Map<String, Object> opProperties = SnkFlightRecorder.getSingleton().getPropsMonitoredOperation(startStats.getThread());

					if (opProperties != null) {
						// A missing "type" entry throws here and is caught below, leaving the
						// payload stored but untagged.
						String type = opProperties.get("type").toString();
						startStats.addProp("executor-type", type);
						// At most one of these two calls matches; for any other type executor-name
						// stays unset, and the listing then falls back to service-name, tname or
						// "".
						setExecutorName(startStats, opProperties, type, "http", "service-name");
						setExecutorName(startStats, opProperties, type, "job-legacy", "tname");
					} else {
						startStats.addProp("executor-type", "");
						startStats.addProp("executor-name", "");
					}
				}
			} catch (Exception e) {
				logger.error("Erro ao adicionar propriedades: " + e.getMessage(), e);
			}
		}

	}

	/**
	 * The lookbehind captures the rest of the line after the marker, and exactly one match is
	 * required. For example, a command holding the line "service-name: X" yields http and X. Two
	 * such lines skip to the tname search. A hit writes both executor props as a side effect.
	 */
	public boolean hasExecutor(StatsDBPayload payload) {
		String serviceName = null;
		String type = null;

		List itens = RegexUtils.matcher("(?<=service-name: ).*", payload.getCommand());

		if (itens.size() == 1) {
			serviceName = itens.get(0).toString();
			type = "http";
		} else {
			itens = RegexUtils.matcher("(?<=tname: ).*", payload.getCommand());

			if (itens.size() == 1) {
				serviceName = itens.get(0).toString();
				type = "job-legacy";
			}
		}
		if (serviceName != null && type != null) {
			payload.addProp("executor-type", type);
			payload.addProp("executor-name", serviceName);
			return true;
		}
		return false;
	}

	/**
	 * An end event whose uid is not in the map, never started or already ended, is ignored.
	 * Forwarding happens while the lock is still held.
	 */
	public void onEnd(StatsDBPayload.EndEvent endStats) {

		synchronized (commandsRunning) {
			if (log) {
				logger.info("Qtd commandsRunning " + commandsRunning.size());
			}
			StatsDBPayload stats = commandsRunning.remove(endStats.getuId());

			try {
				if (stats != null) {
					stats.setExecutionTotalTime(endStats.getExecutionTotalTime());
					stats.setTEnd(endStats.getTEnd());
					SnapshotBDProcessor.getSingleton().onEnd(stats);
				}
			} catch (Exception e) {
				logger.error("Erro depois de remover propriedades: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Writes executor-name only when type equals typeCompare; a missing property gives an empty
	 * name.
	 */
	private void setExecutorName(StatsDBPayload startStats, Map<String, Object> opProperties, String type, String typeCompare, String propertyName) {
		if (typeCompare.equals(type)) {
			String serviceName = "";
			if (opProperties.get(propertyName) != null) {
				serviceName = opProperties.get(propertyName).toString();
			}
			startStats.addProp("executor-name", serviceName);
		}
	}

	/**
	 * The list is copied under the lock, so callers get a stable view in map iteration order.
	 */
	public ArrayList<CommandRunning> getCommandsRunning() {
		ArrayList<CommandRunning> statsRunning = new ArrayList<CommandRunning>();
		synchronized (commandsRunning) {
			for (Entry<String, StatsDBPayload> commandRunning : commandsRunning.entrySet()) {
				CommandRunning c = createCommandRunningInstance(commandRunning);
				statsRunning.add(c);
			}
		}
		return statsRunning;
	}

	private CommandRunning createCommandRunningInstance(Entry<String, StatsDBPayload> commandRunning) {
		CommandRunning commandRunningInstance = new CommandRunning(commandRunning.getValue().getCommand(), commandRunning.getValue().getSid(), commandRunning.getValue().getUid(),
				(commandRunning.getValue().isDML() ? "DML" : "Query"),
				(commandRunning.getValue().getProp("executor-type") != null ? commandRunning.getValue().getProp("executor-type").toString() : ""),
				(commandRunning.getValue().getProp("executor-name") != null ? commandRunning.getValue().getProp("executor-name").toString()
						: (commandRunning.getValue().getProp("service-name") != null ? commandRunning.getValue().getProp("service-name").toString()
								: (commandRunning.getValue().getProp("tname") != null ? commandRunning.getValue().getProp("tname").toString() : ""))),
				commandRunning.getValue().getDbUserName(), commandRunning.getValue().getThread().getName(), commandRunning.getValue().getGlobalID(),
				TimeUtils.formataDDMMYYYYHHMMSS(commandRunning.getValue().getDtCommand()),
				commandRunning.getValue().getUserId() != null ? commandRunning.getValue().getUserId() : null, commandRunning.getValue().getCallID());
		return commandRunningInstance;
	}
	
	/**
	 * An unknown uid returns a fixed placeholder message instead of null.
	 */
	public String getStackTrace(String uid) {
		synchronized (commandsRunning) {
			String stackTrace = "";
			if (commandsRunning.get(uid) != null) {
				stackTrace = commandsRunning.get(uid).getStackTraceWhenCreated();
			} else {
				stackTrace = "Não há um stacktrace disponível para esse ID";
			}
			return stackTrace;
		}		
	}
	
	/**
	 * Returns true only while the uid is still in the map; the cancel itself is the payload's own.
	 */
	public boolean killComand(String uid) {
		synchronized (commandsRunning) {
			if (commandsRunning.get(uid) != null) {
				commandsRunning.get(uid).cancel();
				return true;
			}
		}
		return false;
	}
}
