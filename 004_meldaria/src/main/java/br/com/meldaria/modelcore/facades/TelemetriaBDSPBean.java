/*
 * Exposes database telemetry as service calls. Each public method reads attributes or child
 * elements from the XML request body in the ServiceContext and gets data from
 * RunningBDCommandsProcessor, SnapshotBDProcessor or ConsolidateBDEventsRepository. All but
 * enableDisableMonitoring write a JSON response back into the same context. Running and snapshot
 * commands are filtered in memory by the private helpers, which collect only the filters supplied
 * and keep a command when every one of them matches; consolidate stats are filtered by the
 * repository. Exceptions inside each method's try block are registered through SKError under a
 * per-method code and rethrown as MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.monitoring.CommandRunning;
import br.com.meldaria.modelcore.monitoring.ConsolidateBDEventsObject;
import br.com.meldaria.modelcore.monitoring.RunningBDCommandsProcessor;
import br.com.meldaria.modelcore.monitoring.SnapshotBDProcessor;
import br.com.meldaria.modelcore.monitoring.SnapshotCommand;
import br.com.meldaria.modelcore.monitoring.utils.TelemetriaBDUtils;
import br.com.meldaria.modelcore.repository.ConsolidateBDEventsRepository;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

import org.jdom.Element;

/**
 * The lifecycle methods that TelemetriaBDSPSession reaches through super come from BaseSPBean,
 * since this class defines none of them.
 */
public class TelemetriaBDSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 2473418776596640178L;
	
	/**
	 * Returns the commands that the RunningBDCommandsProcessor singleton reports as running,
	 * optionally narrowed by a filters child, under the key commandsRunning.
	 */
	public void getCommandsRunning(ServiceContext ctx) throws MGEModelException {

		// This call sits outside the try, so a failure here propagates without the CORE_E07009
		// registration.
		ArrayList<CommandRunning> commands = RunningBDCommandsProcessor.getSingleton().getCommandsRunning();

		try {
			Element filters = XMLUtils.getChild(ctx.getRequestBody(), "filters");

			// With no filters element the full list is returned. An element carrying none of the
			// recognised attributes yields an empty list, because applyFiltersRunning adds
			// commands only when at least one filter is present.
			commands = (filters == null) ? commands : applyFiltersRunning(filters, commands);

			ctx.setJsonResponse(
					TelemetriaBDUtils.buildJsonResponse("commandsRunning", TelemetriaBDUtils.buildJsonElementCommands(commands), null));
			commands = null;
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07009", new MGEModelException(e));
		}

	}
	
	/**
	 * Requires a commandsRunning child with a uid attribute and returns the stack trace that
	 * RunningBDCommandsProcessor holds for that uid, under the key stackTrace.
	 */
	public void getStackTraceFromRunningBDCommands(ServiceContext ctx) throws MGEModelException {

		JsonObject json = null;

		try {

			Element commandsRunning = XMLUtils.getRequiredChild(ctx.getRequestBody(), "commandsRunning");

			// A missing uid is registered as CORE_E07011, then wrapped again by the outer catch as
			// CORE_E07010, so the caller receives the outer code.
			if (XMLUtils.getAttributeAsString(commandsRunning, "uid") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07011",
						new Exception("Por favor, insira o código uid corretamente"));
			} else {

				String uid = XMLUtils.getAttributeAsString(commandsRunning, "uid");

				String stacktrace = RunningBDCommandsProcessor.getSingleton().getStackTrace(uid);
								
				// The Gson round trip turns the Java string into a JSON string primitive, escaping
				// it on the way, so a trace a"b becomes "a\"b" and can be passed as a JsonElement.
				String stacktraceJson = new Gson().toJson(stacktrace);
				JsonElement element = new Gson().fromJson(stacktraceJson, JsonElement.class);
								
				ctx.setJsonResponse(TelemetriaBDUtils.buildJsonResponse("stackTrace", element, null));

			}
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07010", new MGEModelException(e));
		}
	}
	
	/**
	 * Asks RunningBDCommandsProcessor to kill the command with the given uid and sends its boolean
	 * outcome as JSON true or false under the key result. CORE_E07013 marks a missing uid and
	 * CORE_E07012 any other failure.
	 */
	public void killComand(ServiceContext ctx) throws MGEModelException {

		JsonObject json = null;

		try {

			Element commandsRunning = XMLUtils.getRequiredChild(ctx.getRequestBody(), "commandsRunning");

			if (XMLUtils.getAttributeAsString(commandsRunning, "uid") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07013",
						new Exception("Por favor, insira o código uid corretamente"));
			} else {

				String uid = XMLUtils.getAttributeAsString(commandsRunning, "uid");

				boolean kill = RunningBDCommandsProcessor.getSingleton().killComand(uid);
								
				String killJson = new Gson().toJson(kill);				
				JsonElement element = new Gson().fromJson(killJson, JsonElement.class);
								
				ctx.setJsonResponse(TelemetriaBDUtils.buildJsonResponse("result", element, null));

			}
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07012", new MGEModelException(e));
		}
	}
	
	/**
	 * Returns either in-memory snapshot stats or persisted consolidate stats, chosen by the
	 * statsType attribute compared case-insensitively.
	 */
	public void getStats(ServiceContext ctx) throws MGEModelException {

		JsonObject response = new JsonObject();

		try {

			String statsType = XMLUtils.getAttributeAsString(ctx.getRequestBody(), "statsType");
			
			if (statsType == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07015",
						new Exception("Por favor, insira o statsType corretamente"));
			}
			
			// Any other value, e.g. "snapshots", is rejected here, so the later else-if always
			// matches when the snapshot branch does not.
			if (!statsType.equalsIgnoreCase("snapshot") && !statsType.equalsIgnoreCase("consolidate")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07016",
						new Exception("Os valores permitidos para o statsType são: snapshot e consolidate"));
			}
			
			Element filters = XMLUtils.getChild(ctx.getRequestBody(), "filters");

			if (statsType.equalsIgnoreCase("snapshot")) {

				ArrayList<SnapshotCommand> commands = SnapshotBDProcessor.getSingleton().getSnapShots();

				// Unlike the running-commands call, a filters element with no attributes returns
				// every snapshot rather than none.
				commands = (filters == null || filters.getAttributes().isEmpty()) ? commands : applyFiltersSnapshot(filters, commands);
				
				response.add("commands", TelemetriaBDUtils.buildJsonElementCommands(commands));
				ctx.setJsonResponse(response);

			} else if (statsType.equalsIgnoreCase("consolidate")) {

				ConsolidateBDEventsRepository consolidateBDEventsRepository = new ConsolidateBDEventsRepository();
				List<ConsolidateBDEventsObject> consolidateList = null;

				// The repository filters only when at least one attribute checked by
				// isEmptyFiltersConsolidate is set; a filters element carrying only other
				// attributes falls back to all stats.
				if (filters == null || isEmptyFiltersConsolidate(filters)) {

					consolidateList = consolidateBDEventsRepository.findAllConsolidateStats();

				} else {

					consolidateList = consolidateBDEventsRepository.findConsolidateByFilters(filters);

				}
				
				// One list feeds three response sections: the command rows, the tops and the
				// database performance summary.
				response.add("commands", TelemetriaBDUtils.buildJsonElementCommands(consolidateList));
				response.add("tops", TelemetriaBDUtils.buildJsonElementConsolidateTops(consolidateList));
				response.add("performanceBD", TelemetriaBDUtils.buildJsonElementConsolidatePerformanceBD(consolidateList));
				consolidateList = null;
				
				ctx.setJsonResponse(response);

			}
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07014", new MGEModelException(e));
		}
	}

	/**
	 * Looks up a stack trace by id, either from the snapshot processor or, for consolidate, from
	 * the STACKTRACE blob of the record found by MD5, and returns it under the key stackTrace.
	 */
	public void getStackTraceFromStats(ServiceContext ctx) throws MGEModelException {

		String stacktrace = null;
		String stacktraceJson = null;
		JsonElement element = null;
		StackTraceObject stackTraceObject = new StackTraceObject();
		ConsolidateBDEventsRepository consolidateBDEventsRepository = null;

		try {

			String statsType = XMLUtils.getAttributeAsString(ctx.getRequestBody(), "statsType");
			String id = XMLUtils.getAttributeAsString(ctx.getRequestBody(), "id");
			
			if (statsType == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07018",
						new Exception("Por favor, insira o statsType corretamente"));
			}
			
			if (id == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07019",
						new Exception("Por favor, insira o id corretamente"));
			}
			
			if (!statsType.equalsIgnoreCase("snapshot") && !statsType.equalsIgnoreCase("consolidate")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07020",
						new Exception("Os valores permitidos para o statsType são: snapshot e consolidate"));
			}

			if (statsType.equalsIgnoreCase("snapshot")) {

				stacktrace = SnapshotBDProcessor.getSingleton().getStackTrace(id);

				stackTraceObject.setStacktrace(stacktrace);
				// Snapshot traces are wrapped in StackTraceObject, so the JSON is an object with a
				// stacktrace field, while the consolidate branch returns a bare string.
				stacktraceJson = new Gson().toJson(stackTraceObject);
				element = new Gson().fromJson(stacktraceJson, JsonElement.class);

				ctx.setJsonResponse(TelemetriaBDUtils.buildJsonResponse("stackTrace", element, null));

			} else if (statsType.equalsIgnoreCase("consolidate")) {

				consolidateBDEventsRepository = new ConsolidateBDEventsRepository();
				DynamicVO consolidateVO = consolidateBDEventsRepository.findConsolidateStatsByMD5(id);
				if (consolidateVO != null) {
					try {
						stacktrace = new String(consolidateVO.asBlob("STACKTRACE"), "UTF-8");
						byte[] stackFromBytes = consolidateVO.asBlob("STACKTRACE");
						// The string actually sent is this default-charset decoding, which
						// replaces the UTF-8 decoding two lines above.
						stacktrace = new String(stackFromBytes);
						stacktraceJson = new Gson().toJson(stacktrace);
						element = new Gson().fromJson(stacktraceJson, JsonElement.class);
						ctx.setJsonResponse(TelemetriaBDUtils.buildJsonResponse("stackTrace", element, null));
					} catch (Exception e) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07021", new Exception("Não foi possível converter o stacktrace dessa thread"));
					}
				} else {
					// A missing record is not treated as an error: the client gets this fixed
					// message in place of a trace.
					stacktrace = "Não há um stacktrace disponível para esse ID";
					stacktraceJson = new Gson().toJson(stacktrace);
					element = new Gson().fromJson(stacktraceJson, JsonElement.class);
					ctx.setJsonResponse(TelemetriaBDUtils.buildJsonResponse("stackTrace", element, null));
				}	
			}

		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07017", new MGEModelException(e));
		}

	}

	/**
	 * Stores the monitoring attribute, null if absent, as the br.com.meldaria.monitoring.bd
	 * parameter inside a JapeSession opened for this call, and sets no JSON response.
	 */
	public void enableDisableMonitoring(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			String monitoring = XMLUtils.getAttributeAsString(ctx.getRequestBody(), "monitoring");
			
			MGECoreParameter.saveParameter("br.com.meldaria.monitoring.bd", monitoring);
			
		} catch (Exception e) {
			// Only the cause's message is carried into the new exception; the cause itself is not
			// chained.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07700", new MGEModelException("Erro ao atualizar o parâmetro ENBLMONBD. Erro: " + e.getMessage()));
		} finally {
			// Closing in finally releases the session handle even when saving the parameter fails.
			JapeSession.close(hnd);
		}	
		
	}
		
	/*
	 * FILTERS PRIVATE METHODS
	 * */
	
	private ArrayList<CommandRunning> applyFiltersRunning(Element filters, ArrayList<CommandRunning> commandsFull) {

		// Collects only the supplied filters into a map, with some keys renamed from the attribute
		// names (executorName to execName, dbUserName to dbUser, threadName to tname). A command
		// is kept when its count of matching filters equals the map size, so all filters must
		// match.
		ArrayList<CommandRunning> commandsFilters = new ArrayList<CommandRunning>();

		Map<String, String> allNonNullFilters = new HashMap<String, String>();

		addCommandToArray(allNonNullFilters, "typeCommand", XMLUtils.getAttributeAsString(filters, "typeCommand"));
		addCommandToArray(allNonNullFilters, "origin", XMLUtils.getAttributeAsString(filters, "origin"));
		addCommandToArray(allNonNullFilters, "sid", XMLUtils.getAttributeAsString(filters, "sid"));
		addCommandToArray(allNonNullFilters, "uid", XMLUtils.getAttributeAsString(filters, "uid"));
		addCommandToArray(allNonNullFilters, "execName", XMLUtils.getAttributeAsString(filters, "executorName"));
		addCommandToArray(allNonNullFilters, "dbUser", XMLUtils.getAttributeAsString(filters, "dbUserName"));
		addCommandToArray(allNonNullFilters, "tname", XMLUtils.getAttributeAsString(filters, "threadName"));
		addCommandToArray(allNonNullFilters, "globalId", XMLUtils.getAttributeAsString(filters, "globalId"));
		addCommandToArray(allNonNullFilters, "dtCommand", XMLUtils.getAttributeAsString(filters, "dtCommand"));
		addCommandToArray(allNonNullFilters, "userId", XMLUtils.getAttributeAsString(filters, "userId"));
		addCommandToArray(allNonNullFilters, "callID", XMLUtils.getAttributeAsString(filters, "callID"));

		// With no filters present the result is an empty list, not the input list.
		if (!allNonNullFilters.isEmpty()) {

			for (CommandRunning cmd : commandsFull) {
				int countMatch = 0;

				for (String filterName : allNonNullFilters.keySet()) {
					
					String filterValue = allNonNullFilters.get(filterName);
										
					// Text filters are lower-cased and tested as substrings of the command value,
					// which is not lower-cased. So typeCommand=SEL matches a value containing
					// "sel" but not one containing only "SEL".
					if (filterName.equals("typeCommand") && cmd.getTypeCommand().contains(allNonNullFilters.get("typeCommand").toLowerCase())) {
						countMatch++;
					}
					if (filterName.equals("origin") && cmd.getOrigin().contains(allNonNullFilters.get("origin").toLowerCase())) {
						countMatch++;
					}
					// For sid the filter must contain the command's sid, so sid=123 matches
					// commands with sid 1, 12, 23 or 123.
					if (filterName.equals("sid") && allNonNullFilters.get("sid").contains(cmd.getSid()+"")) {
						countMatch++;
					}
					// uid and callID need a whole case-insensitive match. A command with a null
					// userId or callID never passes that filter.
					if (filterName.equals("uid") && cmd.getUid().equalsIgnoreCase(allNonNullFilters.get("uid"))) {
						countMatch++;
					}
					if (filterName.equals("execName") && cmd.getExecutorName().contains(allNonNullFilters.get("execName").toLowerCase())) {
						countMatch++;
					}
					if (filterName.equals("dbUser") && cmd.getDbUserName().contains(allNonNullFilters.get("dbUser").toLowerCase())) {
						countMatch++;
					}
					if (filterName.equals("tname") && cmd.getThreadName().contains(allNonNullFilters.get("tname").toLowerCase())) {
						countMatch++;
					}
					if (filterName.equals("globalId") && cmd.getGlobalId().contains(allNonNullFilters.get("globalId").toLowerCase())) {
						countMatch++;
					}
					// dtCommand is a case-sensitive substring test without lower-casing.
					if (filterName.equals("dtCommand") && cmd.getDtCommand().contains(allNonNullFilters.get("dtCommand"))) {
						countMatch++;
					}
					if (filterName.equals("userId") && cmd.getUserId() != null && cmd.getUserId().toString().contains(allNonNullFilters.get("userId"))) {
						countMatch++;
					}
					if (filterName.equals("callID") && cmd.getCallID() != null && cmd.getCallID().equalsIgnoreCase(allNonNullFilters.get("callID"))) {
						countMatch++;
					}
				}

				// Each filter name matches at most one branch, so count equals size only if all
				// pass. With origin and sid given, size is 2, and a command matching only origin
				// (count 1) is dropped.
				if (allNonNullFilters.size() == countMatch) {
					commandsFilters.add(cmd);
				}

			}

		}

		return commandsFilters;

	}

	/**
	 * Uses the same all-filters-must-match scheme as applyFiltersRunning, but text filters need
	 * exact case-insensitive equality. screenToken is compared with the command's global id, and
	 * snapshotStart/snapshotEnd bound the snapshot hours inclusively.
	 */
	private ArrayList<SnapshotCommand> applyFiltersSnapshot(Element filters, ArrayList<SnapshotCommand> commandsFull) throws Exception {

		ArrayList<SnapshotCommand> commandsFilters = new ArrayList<SnapshotCommand>();

		Map<String, String> allNonNullFilters = new HashMap<String, String>();

		addCommandToArray(allNonNullFilters, "typeCommand", XMLUtils.getAttributeAsString(filters, "typeCommand"));
		addCommandToArray(allNonNullFilters, "origin", XMLUtils.getAttributeAsString(filters, "origin"));
		addCommandToArray(allNonNullFilters, "sid", XMLUtils.getAttributeAsString(filters, "sid"));
		addCommandToArray(allNonNullFilters, "execName", XMLUtils.getAttributeAsString(filters, "executorName"));
		addCommandToArray(allNonNullFilters, "dbUser", XMLUtils.getAttributeAsString(filters, "dbUserName"));
		addCommandToArray(allNonNullFilters, "tname", XMLUtils.getAttributeAsString(filters, "threadName"));
		addCommandToArray(allNonNullFilters, "screenUid", XMLUtils.getAttributeAsString(filters, "screenToken"));
		addCommandToArray(allNonNullFilters, "snapshotStart", XMLUtils.getAttributeAsString(filters, "snapshotStart"));
		addCommandToArray(allNonNullFilters, "snapshotEnd", XMLUtils.getAttributeAsString(filters, "snapshotEnd"));
		addCommandToArray(allNonNullFilters, "dtCommand", XMLUtils.getAttributeAsString(filters, "dtCommand"));
		addCommandToArray(allNonNullFilters, "userId", XMLUtils.getAttributeAsString(filters, "userId"));
		addCommandToArray(allNonNullFilters, "callID", XMLUtils.getAttributeAsString(filters, "callID"));

		// Both bounds are read again as BigDecimal only for validation: both or neither must be
		// given, and start may not exceed end. For example, start 10 with end 5 is rejected with
		// CORE_E07024.
		BigDecimal start = XMLUtils.getAttributeAsBigDecimal(filters, "snapshotStart");
		BigDecimal end = XMLUtils.getAttributeAsBigDecimal(filters, "snapshotEnd");

		if (start == null && end != null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07022", new Exception("A hora inicial está vazia"));
		} else if (start != null && end == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07023", new Exception("A hora final está vazia"));
		} else if (end != null && start.compareTo(end) > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07024", new Exception("A hora inicial deve ser menor do que a hora final"));
		}

		if (!allNonNullFilters.isEmpty()) {

			for (SnapshotCommand cmd : commandsFull) {
				int countMatch = 0;

				for (String filterName : allNonNullFilters.keySet()) {

					String filterValue = allNonNullFilters.get(filterName);

					if (filterName.equals("typeCommand") && cmd.getTypeCommand().equalsIgnoreCase(allNonNullFilters.get("typeCommand"))) {
						countMatch++;
					}
					if (filterName.equals("origin") && cmd.getOrigin().equalsIgnoreCase(allNonNullFilters.get("origin"))) {
						countMatch++;
					}
					// Here sid requires exact string equality with the command's sid.
					if (filterName.equals("sid") && allNonNullFilters.get("sid").equals(cmd.getSid()+"")) {
						countMatch++;
					}
					if (filterName.equals("execName") && cmd.getExecutorName().equalsIgnoreCase(allNonNullFilters.get("execName"))) {
						countMatch++;
					}
					if (filterName.equals("dbUser") && cmd.getDbUserName().equalsIgnoreCase(allNonNullFilters.get("dbUser"))) {
						countMatch++;
					}
					if (filterName.equals("tname") && cmd.getThreadName().equalsIgnoreCase(allNonNullFilters.get("tname"))) {
						countMatch++;
					}
					if (filterName.equals("screenUid") && cmd.getGlobalID().equalsIgnoreCase(allNonNullFilters.get("screenUid"))) {
						countMatch++;
					}
					// With bounds 8 and 12, a snapshot from 9 to 11 passes both range filters,
					// while one from 7 to 11 fails the start bound. A value such as 8.5 passes the
					// BigDecimal check but makes Long.parseLong throw.
					if (filterName.equals("snapshotStart") && cmd.getHourIniSnapshot() >= Long.parseLong(allNonNullFilters.get("snapshotStart"))) {
						countMatch++;
					}
					if (filterName.equals("snapshotEnd") && cmd.getHourFinSnapshot() <= Long.parseLong(allNonNullFilters.get("snapshotEnd"))) {
						countMatch++;
					}
					if (filterName.equals("dtCommand") && cmd.getDtCommand().equals(allNonNullFilters.get("dtCommand"))) {
						countMatch++;
					}
					if (filterName.equals("userId") && cmd.getUserId() != null && cmd.getUserId().toString().contains(allNonNullFilters.get("userId"))) {
						countMatch++;
					}
					if (filterName.equals("callID") && cmd.getCallID() != null && cmd.getCallID().equalsIgnoreCase(allNonNullFilters.get("callID"))) {
						countMatch++;
					}

				}

				if (allNonNullFilters.size() == countMatch) {
					commandsFilters.add(cmd);
				}
			}
		}

		return commandsFilters;

	}

	/**
	 * Skipping absent attributes keeps the map size equal to the number of filters each command
	 * must match.
	 */
	private void addCommandToArray(Map<String, String> allNonNullFilters, String filterName, String filterValue) {
		if (filterValue != null) {
			allNonNullFilters.put(filterName, filterValue);
		}
	}

	/**
	 * Returns true only when none of these nine attributes is present; other attributes on the
	 * filters element are not considered.
	 */
	private boolean isEmptyFiltersConsolidate(Element filters) {

		String typeCommand = XMLUtils.getAttributeAsString(filters, "typeCommand");
		String origin = XMLUtils.getAttributeAsString(filters, "origin");
		String sid = XMLUtils.getAttributeAsString(filters, "sid");
		String dbUser = XMLUtils.getAttributeAsString(filters, "dbUserName");
		String dtStart = XMLUtils.getAttributeAsString(filters, "dtStart");
		String dtEnd = XMLUtils.getAttributeAsString(filters, "dtEnd");
		String userId = XMLUtils.getAttributeAsString(filters, "userId");
		String callID = XMLUtils.getAttributeAsString(filters, "callID");
		String md5 = XMLUtils.getAttributeAsString(filters, "md5");

		if (typeCommand == null && origin == null && sid == null && dbUser == null && dtStart == null && dtEnd == null
				&& userId == null && callID == null && md5 == null) {
			return true;
		} else {
			return false;
		}

	}
	
	/* 
	 * INNER CLASS
	 * */
	class StackTraceObject {

		/**
		 * This is the only field Gson writes for the snapshot response. A null trace is omitted by
		 * default Gson settings, giving {}.
		 */
		String stacktrace;

		public String getStacktrace() {
			return stacktrace;
		}

		public void setStacktrace(String stacktrace) {
			this.stacktrace = stacktrace;
		}

	}

}
