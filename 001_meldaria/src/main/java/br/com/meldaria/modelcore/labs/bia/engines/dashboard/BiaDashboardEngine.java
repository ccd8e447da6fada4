/*
 * Keeps dashboard, gadget and information metadata and the learned questions in static JSON arrays
 * shared by every instance, and answers spoken phrases for one conversation per instance. The
 * store methods query the database, group the ordered rows into nested JSON, write a snapshot file
 * under getBiaDir() and replace the static array; the update methods read that file back and index
 * it in the matching finder. Each instance tracks a status (waiting, learning or executing),
 * pending confirmations, an error counter, a microphone flag and the Data and Choice produced by
 * the learning or executing service. getResponseForQuestion routes each phrase, and getIndex turns
 * a spoken choice into positions using ordinal words or a temporary index that
 * indexOptions(ArrayList) must build first.
 */
package br.com.meldaria.modelcore.labs.bia.engines.dashboard;

import br.com.meldaria.bialucene.BiaInfo;
import br.com.meldaria.bialucene.BiaQuestions;
import br.com.meldaria.bialucene.BiaTemporaryIndex;
import br.com.meldaria.bialucene.model.Information;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Choice;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Dashboard;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Data;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.model.Gadget;
import br.com.meldaria.modelcore.labs.bia.util.BiaRegexUtil;
import br.com.meldaria.modelcore.labs.bia.util.BiaStringUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class BiaDashboardEngine {
	
	/**
	 * Values of status; WAITING is 0, the default int value, so a new engine starts waiting.
	 */
	private static final int WAITING = 0;
	private static final int LEARNING = 1;
	private static final int EXECUTING = 2;
	
	/**
	 * Snapshot file names, resolved under getBiaDir(); the update methods index these files, not
	 * the in-memory arrays.
	 */
	private static final String INFORMATION_DATA_FILE = "information.json";
	private static final String KNOWLEDGE_DATA_FILE = "questions.json";
	
	/**
	 * Static and shared by all instances; loaded by the first constructor, then replaced only by
	 * the store methods.
	 */
	private static JsonArray informationArray;
	private static BiaInfo informationFinder;
	private static JsonArray knowledgeArray;
	private static BiaQuestions knowledgeFinder;

	/**
	 * Per-instance index over the current spoken options; temporaryOptions keeps its JSON text so
	 * the index can be rebuilt after an IOException.
	 */
	private BiaTemporaryIndex temporaryFinder;
	private String temporaryOptions;
	
	private int status;
	
	private BiaDashboardLearningService biaDashboardLearning;
	private BiaDashboardExecutingService biaDashboardExecuting;
	
	/**
	 * Incremented by incrementErrors and set back to 0 by isLastError once it reaches 2, or by
	 * resetErrors.
	 */
	private int errorsCount;
	
	/**
	 * Pending confirmations that getResponseForQuestion checks before normal routing;
	 * informationLearnPerform is checked first.
	 */
	private String processBeginLearning;
	private Information informationLearnPerform;
	
	private boolean microphoneOn;

	private Data data;
	
	private Choice choice;
	
	/**
	 * Set to true when processLearningExecution adds knowledge; it is read and reset only through
	 * the accessors.
	 */
	private boolean questionsUpdated;
	
	private ServiceContext context;
	
	static {
		// Runs once when the class loads, so the directory exists before any static method writes
		// a snapshot.
		createBiaDir();
	}
	
	public static JsonArray getInformationArray() {
		return informationArray;
	}

	public static JsonArray getKnowledgeArray() {
		return knowledgeArray;
	}
	
	/**
	 * Returns the resource ids in informationArray on which the user has any authorization,
	 * keeping duplicates as they occur. It needs informationArray loaded, which the constructor
	 * does. An exception stops the scan and keeps the ids found so far.
	 */
	public static List<String> getFiltroResourceID(ServiceContext ctx) {
		List<String> filtro = new ArrayList<String>();
		BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			for (JsonElement elem : informationArray) {
				JsonObject information = elem.getAsJsonObject();
				
				if (MGEAuthorizationManager.getMGEResourceAuthorization(information.get("resourceid").getAsString(), codUsu).hasAnyAuthorization()) {
					filtro.add(information.get("resourceid").getAsString());
				}
			}
		}  catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
		
		// An empty result becomes a one-element list with this placeholder id, so the returned
		// list is never empty.
		if (filtro.isEmpty()) {
			filtro.add("br.com.meldaria.labs.no.access");
		}
		
		return filtro;
	}
	
	public static BiaInfo getInformationFinder() {
		return informationFinder;
	}

	public static BiaQuestions getKnowledgeFinder() {
		return knowledgeFinder;
	}
	
	/**
	 * The order matters: the snapshot file is written first and the finder then indexes that file.
	 */
	public static void refreshIndex() {
		storeInformationData();
		updateInformationFinder();
	}
	
	public static void refreshKnowledge() {
		storeKnowledgeData();
		updateKnowledgeFinder();
	}
	
	/**
	 * Builds dashboards, then gadgets, then information entries from rows ordered by NUDSB, NUGDG,
	 * CODGBI. A new dashboard or gadget object starts only when its key differs from the last one
	 * added. Rows (49,7,1), (49,7,2), (49,8,3) give one dashboard 49 with gadget 7 holding [1,2]
	 * and gadget 8 holding [3].
	 */
	private static void storeInformationData() {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfFacade = null;
		NativeSql nSql = null;
		ResultSet resultSet = null;
		StringBuilder query;
		
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			nSql = new NativeSql(jdbc);
			
			query = new StringBuilder();
			query.append("SELECT DSB.NUDSB, DSB.DESCRICAO AS DESCRDSB, DSB.GRUPO, GDG.NUGDG, GDG.TITULO, GDG.DESCRICAO AS DESCRGDG, GDG.CATEGORIA, GBI.CODGBI, GBI.DESCRGBI");
			query.append("\nFROM TSIGBI GBI");
			query.append("\nINNER JOIN TSIGDG GDG ON GDG.NUGDG = GBI.NUGDG");
			query.append("\nINNER JOIN TSIDSG DSG ON DSG.NUGDG = GDG.NUGDG");
			query.append("\nINNER JOIN TSIDSB DSB ON DSB.NUDSB = DSG.NUDSB");
			query.append("\nORDER BY DSB.NUDSB, GDG.NUGDG, GBI.CODGBI");

			nSql.appendSql(query.toString());
			resultSet = nSql.executeQuery();
			
			JsonObject dashboard;
			JsonArray gadgets;
			JsonObject gadget;
			JsonArray informations;
			JsonObject information;
			
			JsonArray dashboards = new JsonArray();
			
			while (resultSet.next()) {
				int nuDsb = resultSet.getBigDecimal("NUDSB").intValue();
				
				// Grouping compares only with the last element, so it depends on the ORDER BY;
				// null descriptions and groups become empty strings.
				if (dashboards.size() == 0 || dashboards.get(dashboards.size()-1).getAsJsonObject().get("nudsb").getAsInt() != nuDsb) {
					dashboard = new JsonObject();
					dashboard.addProperty("nudsb", nuDsb);
					dashboard.addProperty("description", resultSet.getString("DESCRDSB") == null ? "" : resultSet.getString("DESCRDSB"));
					dashboard.addProperty("group", resultSet.getString("GRUPO") == null ? "" : resultSet.getString("GRUPO"));
					dashboard.add("gadgets", new JsonArray());
					
					dashboards.add(dashboard);
				}

				dashboard = dashboards.get(dashboards.size()-1).getAsJsonObject();
				
				gadgets = dashboard.get("gadgets").getAsJsonArray();
				
				if (gadgets.size() == 0 || gadgets.get(gadgets.size()-1).getAsJsonObject().get("nugdg").getAsInt() != resultSet.getBigDecimal("NUGDG").intValue()) {
					gadget = new JsonObject();
					gadget.addProperty("nugdg", resultSet.getBigDecimal("NUGDG").intValue());
					gadget.addProperty("title", resultSet.getString("TITULO"));
					gadget.addProperty("description", resultSet.getString("DESCRGDG") == null ? "" : resultSet.getString("DESCRGDG"));
					gadget.addProperty("category", resultSet.getString("CATEGORIA") == null ? "" : resultSet.getString("CATEGORIA"));
					gadget.add("informations", new JsonArray());
					
					gadgets.add(gadget);
				}
				
				informations = gadgets.get(gadgets.size()-1).getAsJsonObject().get("informations").getAsJsonArray();
				
				information = new JsonObject();
				information.addProperty("codgbi", resultSet.getBigDecimal("CODGBI").intValue());
				information.addProperty("name", resultSet.getString("DESCRGBI"));
				
				informations.add(information);
			}
			
			resultSet.close();
			
			JsonArray dashboardsAll = new JsonArray();
			
			ArrayList<String> newResourceIds = new ArrayList<String>();
			ArrayList<String> currentResourceIds = new ArrayList<String>();

			// Second phase: each dashboard is copied once for every menu control whose resourceID
			// points to it, and each copy gets that resourceid and the control's title. A
			// dashboard with no matching control is left out of dashboardsAll.
			for (JsonElement dashElem : dashboards) {
				JsonObject dash = dashElem.getAsJsonObject();

				nSql.resetSqlBuf();
				
				query = new StringBuilder();
				query.append("SELECT CON.DESCRCONTROLE AS DESCRICAO, PCO.VALOR AS RESOURCEID");
				query.append("\nFROM TRDCON CON");
				query.append("\nINNER JOIN TRDPCO PCO");
				query.append("\nON PCO.NUCONTROLE = CON.NUCONTROLE");
				query.append("\nAND PCO.NOME = 'resourceID'");
				// ex.: br.com.meldaria.menu.adicional.nuDsb.49
				query.append("\nAND (PCO.VALOR LIKE 'br.com.meldaria.menu.adicional.nuDsb." + dash.get("nudsb").getAsString() + "'");
				// Both LIKE patterns match the id itself or the id followed by a dot suffix, so
				// nuDsb.49 and nuDsb.49.x match but nuDsb.490 does not.
				query.append("\nOR PCO.VALOR LIKE 'br.com.meldaria.menu.adicional.nuDsb." + dash.get("nudsb").getAsString() + ".%')");
				
				nSql.appendSql(query.toString());
				resultSet = nSql.executeQuery();
				
				while (resultSet.next()) {
					// Re-parsing makes a deep copy, so each copy gets its own resourceid and title
					// while dash stays unchanged for the next row.
					dashboard = new JsonParser().parse(dash.toString()).getAsJsonObject();
					dashboard.addProperty("resourceid", resultSet.getString("RESOURCEID"));

					newResourceIds.add(resultSet.getString("RESOURCEID"));
					
					dashboard.addProperty("title", resultSet.getString("DESCRICAO"));
					
					dashboardsAll.add(dashboard);
				}

				resultSet.close();
				
				// Gathers every resource id already referenced by stored knowledge into
				// currentResourceIds.
				nSql.resetSqlBuf();
					
				query = new StringBuilder();
				query.append("SELECT DISTINCT GBC.RESOURCEID FROM TSIGBC GBC");
				
				nSql.appendSql(query.toString());
				
				resultSet = nSql.executeQuery();
				
				while (resultSet.next()) {
					currentResourceIds.add(resultSet.getString("RESOURCEID"));
				}

				resultSet.close();
			}
			
			// Knowledge rows whose resource id is not among the menu resource ids found above are
			// deleted through the GadgetBiaConhecimento entity.
			for (String resourceId : currentResourceIds) {
				if (!newResourceIds.contains(resourceId)) {
					JapeWrapper conhecimentoDao = JapeFactory.dao("GadgetBiaConhecimento");
					conhecimentoDao.deleteByCriteria("RESOURCEID = ?", new Object[] {resourceId});
				}
			}
			
			JsonObject snippetAll = new JsonObject();
			
			snippetAll.add("dashboards",  dashboardsAll);
			
			// A failed write is only printed; the in-memory array below is still replaced.
			try {
				FileWriter file = new FileWriter(getBiaDir() + File.separator + INFORMATION_DATA_FILE);
				file.write(new GsonBuilder().setPrettyPrinting().create().toJson(snippetAll));
				file.flush();
				file.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// This is reached only if every query succeeded; after an earlier exception the
			// previous array stays in place.
			informationArray = dashboardsAll;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds one question object per CODGBC from rows ordered by CODGBC, adding each linked
	 * information entry to its informations array. Rows with CODGBC 5 and CODGBI 1 and 2 give one
	 * question 5 with two information entries. NUDSB is stored on each information entry, not on
	 * the question.
	 */
	private static void storeKnowledgeData() {
		JdbcWrapper jdbc = null;
		EntityFacade dwfFacade = null;
		NativeSql nSql = null;
		ResultSet resultSet = null;
		StringBuilder query;
		
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			nSql = new NativeSql(jdbc);
			
			query = new StringBuilder();
			
			query.append("SELECT GBC.CODGBC, GBC.CODUSU, GBC.NUDSB, GBC.PERGUNTA, GBC.RESOURCEID, GBV.CODGBI, GBI.NUGDG, GBI.DESCRGBI, GBC.QTDUSO");
			query.append("\nFROM TSIGBV GBV");
			query.append("\nINNER JOIN TSIGBC GBC ON GBC.CODGBC = GBV.CODGBC");
			query.append("\nINNER JOIN TSIGBI GBI ON GBI.CODGBI = GBV.CODGBI");
			query.append("\nORDER BY GBC.CODGBC");
			
			nSql.appendSql(query.toString());
			
			resultSet = nSql.executeQuery();
			
			JsonObject question;
			JsonArray informations;
			JsonObject information;
			JsonArray questionsAll = new JsonArray();
			
			while (resultSet.next()) {
				int nuDsb = resultSet.getBigDecimal("NUDSB").intValue();
				
				// Same grouping as in storeInformationData: a new question starts only when CODGBC
				// differs from the last one added.
				if (questionsAll.size() == 0 || questionsAll.get(questionsAll.size()-1).getAsJsonObject().get("codgbc").getAsInt() != resultSet.getBigDecimal("CODGBC").intValue()) {
					question = new JsonObject();
					question.addProperty("codgbc", resultSet.getBigDecimal("CODGBC").intValue());
					question.addProperty("codusu", resultSet.getBigDecimal("CODUSU"));
					question.addProperty("question", resultSet.getString("PERGUNTA"));
					question.addProperty("resourceid", resultSet.getString("RESOURCEID"));
					// QTDUSO is stored as a string, while codusu keeps its BigDecimal value.
					question.addProperty("qtduso", resultSet.getString("QTDUSO"));
					question.add("informations", new JsonArray());
					
					questionsAll.add(question);
				}
				
				question = questionsAll.get(questionsAll.size()-1).getAsJsonObject();
				informations = question.get("informations").getAsJsonArray();
				
				information = new JsonObject();
				information.addProperty("codgbi", resultSet.getBigDecimal("CODGBI").intValue());
				information.addProperty("nudsb", nuDsb);
				information.addProperty("nugdg", resultSet.getBigDecimal("NUGDG").intValue());
				information.addProperty("name", resultSet.getString("DESCRGBI"));
				
				informations.add(information);
			}
			
			resultSet.close();
			
			JsonObject jsonAll = new JsonObject();
			jsonAll.add("questions",  questionsAll);
			
			try {
				FileWriter file = new FileWriter(getBiaDir() + File.separator + KNOWLEDGE_DATA_FILE);
				file.write(new GsonBuilder().setPrettyPrinting().create().toJson(jsonAll));
				file.flush();
				file.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// As with informationArray, this is replaced only after the query loop completes
			// without an exception.
			knowledgeArray = questionsAll;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Creates the finder on first use, under the "info" subdirectory, then indexes the whole
	 * snapshot file. The finder therefore reflects the file on disk, and any failure is only
	 * printed.
	 */
	private static void updateInformationFinder() {
		try {
			if (informationFinder == null) {
				informationFinder = new BiaInfo(getBiaDir() + File.separator + "info", 20);
			}
			
			// The file is read line by line with newlines restored, and the parsed root object
			// (with its "dashboards" key) is passed to the finder.
			BufferedReader br1 = new BufferedReader(new FileReader(getBiaDir() + File.separator + INFORMATION_DATA_FILE));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br1.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			br1.close();

			String jsonText = sb.toString();
			
			JsonParser parser = new JsonParser();
			JsonElement input = parser.parse(jsonText);
			
			informationFinder.indexDocuments(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as updateInformationFinder, but for the knowledge file and the "questions"
	 * subdirectory.
	 */
	private static void updateKnowledgeFinder() {
		try {
			if (knowledgeFinder == null) {
				knowledgeFinder = new BiaQuestions(getBiaDir() + File.separator + "questions", 1);
			}
			
			BufferedReader br1 = new BufferedReader(new FileReader(getBiaDir() + File.separator + KNOWLEDGE_DATA_FILE));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br1.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			br1.close();

			String jsonText = sb.toString();
			
			JsonParser parser = new JsonParser();
			JsonElement input = parser.parse(jsonText);
			
			knowledgeFinder.indexDocuments(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first instance loads the shared arrays, because later ones find them non-null. Any
	 * failure to read the snapshot (missing file, bad JSON, missing key) falls back to rebuilding
	 * it from the database. The finder is reindexed in both cases.
	 */
	public BiaDashboardEngine() {
		if (informationArray == null) {
			try {
				informationArray = new JsonParser().parse(new FileReader(getBiaDir() + File.separator + INFORMATION_DATA_FILE)).getAsJsonObject().get("dashboards").getAsJsonArray();
			} catch (Exception e) {
				storeInformationData();
			}
		
			updateInformationFinder();
		}
		
		if (knowledgeArray == null) {
			try {
				knowledgeArray = new JsonParser().parse(new FileReader(getBiaDir() + File.separator + KNOWLEDGE_DATA_FILE)).getAsJsonObject().get("questions").getAsJsonArray();
			} catch (Exception e) {
				storeKnowledgeData();
			}
			
			updateKnowledgeFinder();
		}
	}
	
	/**
	 * Lists the learned questions owned by the current user, with one entry for each information
	 * entry whose resourceid matches the question's resourceid. "more" joins the information
	 * names, each prefixed with " - " and separated by a blank line.
	 */
	public JsonArray getAvailableQuestions(ServiceContext ctx) {
		JsonArray availableQuestions = new JsonArray();
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			for (JsonElement elem : knowledgeArray) {
				JsonObject obj = elem.getAsJsonObject();
				
				String resourceid = obj.get("resourceid").getAsString();
				
				// compareTo ignores BigDecimal scale, so user 5 matches a user id of 5 or 5.0.
				if (new BigDecimal(obj.get("codusu").getAsInt()).compareTo(codUsu) == 0) {
					for (JsonElement info : informationArray) {
						if (resourceid.equals(info.getAsJsonObject().get("resourceid").getAsString())) {
							
							JsonObject question = new JsonObject();
							question.addProperty("analysis", String.valueOf(obj.get("codgbc").getAsInt()));
							final String ORIGIN_DASHBOARD = "1";
							question.addProperty("origin", ORIGIN_DASHBOARD);
							question.addProperty("title", info.getAsJsonObject().get("title").getAsString());
							String example = obj.get("question").getAsString();
							// The question is reformatted with a capital first letter, the rest in
							// lower case and a "?" added: "QUAL o total" becomes "Qual o total?".
							// An empty question makes substring throw, and the catch then returns
							// the entries gathered so far.
							question.addProperty("example", example.substring(0, 1).toUpperCase() + example.substring(1).toLowerCase() + "?");
							String more = "";
							for (JsonElement information : obj.get("informations").getAsJsonArray()) {
								more += (("".equals(more) ? "" : "\n\n") + " - " + information.getAsJsonObject().get("name").getAsString());
							}
							question.addProperty("more", more);								
							
							availableQuestions.add(question);
							
						}
					}
				}
			}
		}  catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
		
		return availableQuestions;
	}
	
	public ServiceContext getContext() {
    	return context;
	}
	
	public void setContext(ServiceContext context) {
		this.context = context;
	}
	
	/**
	 * Requires setContext to have been called first, because getContext() is used directly.
	 */
	public int getCodUsu() {
		return ((AuthenticationInfo) getContext().getAutentication()).getUserID().intValue();
	}
	
	public void incrementErrors() {
    	errorsCount++;
	}
	
	/**
	 * Returns true only when the count is exactly 2, and resets it then. Two calls to
	 * incrementErrors followed by isLastError return true and leave the count at 0.
	 */
	public boolean isLastError() {
		if (errorsCount == 2) {
			resetErrors();
			return true;
		}
		
		return false;
	}
	
	public void resetErrors() {
		errorsCount = 0;
	}
	
	public void forceWaiting() {
		status = WAITING;
	}
	
	/**
	 * Starts a fresh learning service, so any earlier learning state is discarded.
	 */
	public void forceLearning() {
		biaDashboardLearning = new BiaDashboardLearningService(this);
		
		status = LEARNING;
	}
	
	public BiaDashboardLearningService getBiaDashboardLearning() {
		return this.biaDashboardLearning;
	}
	
	public void setProcessBeginLearning(String processBeginLearning) {
		this.processBeginLearning = processBeginLearning;
	}
	
	public void setInformationLearnPerform(Information informationLearnPerform) {
		this.informationLearnPerform = informationLearnPerform;
	}

	/**
	 * Data and Choice are cleared on every call, so callers see only what this phrase produced. It
	 * returns null for an empty phrase or when no information is loaded. The checks run in order:
	 * the pending learning confirmation, then the pending begin-learning answer, then the status
	 * state machine.
	 */
	public String getResponseForQuestion(String spoken) throws Exception {
		cleanData();
		cleanChoice();
		
		if (spoken == null || spoken.isEmpty() || informationArray.size() <= 0) { return null; }

		if (informationLearnPerform != null) {
			return processLearningExecution(spoken);
		}
		
		// An exception here is printed and the phrase falls through to normal routing.
		if (processBeginLearning != null) { //aguarda resposta do usuário sobre confirmação de aprendizado
			try {
				return processBeginLearning(spoken, processBeginLearning);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The key holds the reply text and is null when the phrase was not understood; the value
		// is true when the interaction finished in this turn.
		AbstractMap.SimpleEntry<String,Boolean> retorno = null;
		
		// When waiting, a new learning service tries the phrase first, and a new executing service
		// is tried only if learning returns a null key.
		if (status == WAITING) { //parado
			biaDashboardLearning = new BiaDashboardLearningService(this);
			
			retorno = biaDashboardLearning.process(spoken);
		
			if (retorno.getKey() == null) { //nao obteve entender para aprendizado
				biaDashboardExecuting = new BiaDashboardExecutingService(this);
				
	         	retorno = biaDashboardExecuting.process(spoken);
				
	         	// If neither service understood the phrase, the method returns null with the
	         	// microphone off and the status still WAITING.
	         	if (retorno.getKey() == null) { //não obteve entender para aprendizado nem para execução
	         		setMicrophoneOn(false);
	         		
	         		return null;
	         	} else { //obteve entender para execução
					errorsCount = 0; //zera o contador de erros
					
					// The status changes only when more turns are expected; a single-turn answer
					// leaves WAITING, and the final else turns the microphone off.
					if (!retorno.getValue()) { //não foi última interação
						status = EXECUTING; //coloca em modo de execução
					}
	         	}
			} else { //obteve entender para aprendizado
				if (!retorno.getValue()) { //não foi última interação
					status = LEARNING; //coloca em modo de aprendizado
				}
			}
			
			//verifica se deve prosseguir controlando o estado ou não, caso contrário apenas retorna a resposta da interação atual do usuário
			if (status == EXECUTING) { //modo de execução
				setMicrophoneOn(biaDashboardExecuting.isMicroPhoneOn());
				
        		data = biaDashboardExecuting.getData();
        		choice = biaDashboardExecuting.getChoice();
			} else if (status == LEARNING) { //modo de aprendizado
				setMicrophoneOn(true);
				
        		choice = biaDashboardLearning.getChoice();
			} else { //última interação
				setMicrophoneOn(false);
			}
			
			return retorno.getKey();
		} else {
			// Short-circuiting means only the service for the current status processes the phrase;
			// when it reports the interaction finished, the engine returns to waiting. After that
			// neither branch below runs, so data and choice stay as cleared at the top.
			if (status == LEARNING && (retorno=biaDashboardLearning.process(spoken)).getValue() || status == EXECUTING && (retorno=biaDashboardExecuting.process(spoken)).getValue()) {
				status = WAITING;
				
				setMicrophoneOn(false);
			}
			
			//verifica se deve prosseguir controlando o estado ou não, caso contrário apenas retorna a resposta da interação atual do usuário
			if (status == EXECUTING) { //modo de execução
				setMicrophoneOn(biaDashboardExecuting.isMicroPhoneOn());

        		data = biaDashboardExecuting.getData();
        		choice = biaDashboardExecuting.getChoice();
			} else if (status == LEARNING) { //modo de aprendizado
				setMicrophoneOn(true);
				
        		choice = biaDashboardLearning.getChoice();
			}
			
			// A null reply resets to waiting and runs the same phrase again. That second call
			// takes the WAITING branch, which never recurses, so the recursion stops there.
			if (retorno.getKey() != null) { //houve interação com resposta
				return retorno.getKey();
			} else { //não houve interação com resposta provavelmente devido à invocação de uma ação no contexto atual
				status = WAITING;
				
				setMicrophoneOn(false);
				
				return getResponseForQuestion(spoken);
			}
		}
	}
	
	/**
	 * The pending phrase is cleared first, so any answer consumes it. "não" anywhere in the phrase
	 * declines, and it is checked before the yes words, so "sim, não" declines. A yes word starts
	 * learning on the saved phrase. Any other phrase is handled as a new question.
	 */
	public String processBeginLearning(String spoken, String saved) throws Exception {
		processBeginLearning = null;
		
		if (BiaStringUtil.regexTest("(?i)(.*)não(.*)", spoken)) {
			setMicrophoneOn(false); //desliga microfone
			
			return "Ok, estou à sua disposição";
		} else if (BiaStringUtil.regexTest("(?i)(.*)(sim|claro|corret|desejo)(.*)", spoken)) { //possibilita análise do modelo
			status = LEARNING; //coloca em modo de aprendizado
			microphoneOn = true;
			
			return biaDashboardLearning.processaInfoGeral(saved, false, true);
		}

		return getResponseForQuestion(spoken);
	}
	
	/**
	 * A "no" clears the pending information and returns to waiting with the microphone on. A "yes"
	 * stores the question with its single information entry as new knowledge, sets EXECUTING and
	 * swaps the phrase for the saved question, so the call below runs the executing service on it.
	 * Any other phrase drops the pending information and is processed as is.
	 */
	public String processLearningExecution(String spoken) throws Exception {
		if (BiaRegexUtil.saidNo(spoken)) {
			status = WAITING;
			microphoneOn = true;
			
			informationLearnPerform = null;
			
			return "Ok, estou à sua disposição.";
		} else if (BiaRegexUtil.saidYes(spoken)) {
			JsonObject json = new JsonObject();
			
			JsonArray informations = new JsonArray();
			JsonObject information = new JsonObject();

			json.addProperty("question", informationLearnPerform.getQuestion());
			json.addProperty("resourceid", informationLearnPerform.getResourceid());
			
			information.addProperty("codgbi", informationLearnPerform.getCodgbi());
			information.addProperty("nudsb", informationLearnPerform.getNudsb());
			information.addProperty("nugdg", informationLearnPerform.getNugdg());
			information.addProperty("name", informationLearnPerform.getName());
			
			informations.add(information);
			
			json.add("informations", informations);
			
			biaDashboardLearning.increaseKnowledge(json);
			
			status = EXECUTING;
			
			questionsUpdated = true;
			
			spoken = informationLearnPerform.getQuestion();
		}
		
		informationLearnPerform = null;
		
		return getResponseForQuestion(spoken);
	}
	
	/**
	 * Returns the single distinct candidate, or null when there is none or when more than one
	 * remains. A candidate is skipped if its score is more than 10 below the first kept one, or if
	 * its codgbi is already kept. Scores 30 (codgbi 4), 25 (codgbi 4) and 15 (codgbi 9) keep only
	 * the first, which is returned; with 22 in place of 15, two are kept and null is returned.
	 */
	public Information getInformationNotLearned(String spoken) throws Exception {
		if (spoken == null || spoken.isEmpty()) {
			return null;
		}
		
		biaDashboardLearning.processaInfoGeral(spoken);
		// The service's method field is cleared right after processing.
		biaDashboardLearning.method = null;
		
		ArrayList<Information> infosWithDuplicates = biaDashboardLearning.getInfoCurrent();
		
		if (infosWithDuplicates == null || infosWithDuplicates.isEmpty()) {
			return null;
		}
		
		ArrayList<Information> infosWithoutDuplicates = new ArrayList<Information>();
		for (Information infoWithDuplicates : infosWithDuplicates) {
			boolean canAdd = true;
			
			// The list is empty for the first candidate, so the first candidate is always kept and
			// serves as the best score.
			for (Information infoWithoutDuplicates : infosWithoutDuplicates) {
				// diferença entre o melhor score e o atual iterado
				double scoreDiff = infosWithoutDuplicates.get(0).getScore() - infoWithDuplicates.getScore();

				// se o score diff for maior que 10 já não será mais considerado
				// outra opção é: se existe na lista sem duplicatas, não entra
				if (scoreDiff > 10.0 || infoWithoutDuplicates.getCodgbi() == infoWithDuplicates.getCodgbi()) {
					canAdd = false;
					break;
				}
			}
			
			if (canAdd) {
				infosWithoutDuplicates.add(infoWithDuplicates);				
			}
		}

		if (infosWithoutDuplicates.size() > 1) {
			return null;
		}
		
		return infosWithoutDuplicates.get(0);
	}
	
	/**
	 * Uses the ordinal scan as well as the temporary index.
	 */
	public ArrayList<Integer> getIndex(String spoken) {
		return getIndex(spoken, false);
	}
	
	/**
	 * Returns zero-based positions. The scan runs from the 23rd entry down to the 1st, and each
	 * match removes all its forms from the text. As a result "décimo primeiro" adds 10 and removes
	 * itself before "primeiro" is tested, and several ordinals give several positions in
	 * descending order.
	 */
	public ArrayList<Integer> getIndex(String spoken, boolean onlyQuery) {
		String lower = spoken == null ? null : spoken.toLowerCase();
		
		ArrayList<Integer> index = new ArrayList<Integer>();
		
		if (spoken == null || spoken.isEmpty() || spoken.trim().equals("")) {
			return index;
		}
		
		if (!onlyQuery) {
			final String[][] ordinals = new String[][]{
				{"primeiro", "primeira", "1", "um"},
				{"segundo", "segunda", "2", "dois"}, 
				{"terceiro", "terceira", "3", "três"}, 
				{"quarto", "quarta", "4", "quatro"}, 
				{"quinto", "quinta", "5", "cinco"}, 
				{"sexto", "sexta", "6", "seis"}, 
				{"sétimo", "sétima", "7", "sete"}, 
				{"oitavo", "oitava", "8", "oito"}, 
				{"nono", "nona", "9", "nove"}, 
				{"décimo", "décima", "10", "dez"}, 
				{"décimo primeiro", "décima primeira", "11", "onze"},
				{"décimo segundo", "décima segunda", "12", "doze"}, 
				{"décimo terceiro", "décima terceira", "13", "treze"}, 
				{"décimo quarto", "décima quarta", "14", "quatorze"}, 
				{"décimo quinto", "décima quinta", "15", "quinze"}, 
				{"décimo sexto", "décima sexta", "16", "dezesseis"}, 
				{"décimo sétimo", "décima sétima", "17", "dezessete"}, 
				{"décimo oitavo", "décima oitava", "18", "dezoito"}, 
				{"décimo nono", "décima nona", "19", "dezenove"}, 
				{"vigésimo", "vigésima", "20", "vinte"},
				{"vigésimo primeiro", "vigésima primeira", "21", "vinte e um"}, 
				{"vigésimo segundo", "vigésima segunda", "22", "vinte e dois"}, 
				{"vigésimo terceiro", "vigésima terceira", "23", "vinte e três"}
			};

			for (int i = ordinals.length - 1; i >= 0; i--) {
				if (BiaStringUtil.regexTest("(?i)(.*)" + ordinals[i][0] + "(.*)", lower) || 
						BiaStringUtil.regexTest("(?i)(.*)" + ordinals[i][1] + "(.*)", lower) || 
						BiaStringUtil.regexTest("(?i)(.*)" + ordinals[i][2] + "(.*)", lower) || 
						BiaStringUtil.regexTest("(?i)(.*)" + ordinals[i][3] + "(.*)", lower)) {
					
					index.add(i);
					
					lower = lower.replace(ordinals[i][0], "");
					lower = lower.replace(ordinals[i][1], "");
					lower = lower.replace(ordinals[i][2], "");
					lower = lower.replace(ordinals[i][3], "");
				}
			}
		}
		
		// The temporary index is used only when no ordinal matched, or always when onlyQuery is
		// true. An IOException rebuilds the index from temporaryOptions and retries once; a second
		// failure is printed and the list stays empty. If indexOptions(ArrayList) was never
		// called, the call on temporaryFinder fails, the outer catch prints it and the list stays
		// empty.
		if (index.isEmpty()) {
			try {
				ArrayList<Integer> results = null;
				try {
					results = temporaryFinder.queryDocuments(spoken);
				} catch (IOException e) {
					indexOptions();
					try {
						results = temporaryFinder.queryDocuments(spoken);
					} catch (IOException e1) {
						throw e1;
					}
				}
				
				if (results != null) {
					for (Integer object : results) {
						index.add(object.intValue());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return index;
	}
	
	/**
	 * Rebuilds the current temporary index from the saved JSON text; errors are only printed.
	 */
	private void indexOptions() {
		try {
			temporaryFinder.indexDocuments(new JsonParser().parse(temporaryOptions));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a new index over a JSON array of option labels: the name for Information, the title
	 * for Gadget or Dashboard, and otherwise the object cast to String. Double quotes are escaped,
	 * so the labels Vendas and Meta "A" give ["Vendas","Meta \"A\""]. Classes are compared
	 * exactly, so any other type goes to the String cast.
	 */
	public void indexOptions(ArrayList<Object> optionsList) {
		try {
			temporaryFinder = new BiaTemporaryIndex();
			temporaryOptions = "[";
			
			for (Object object : optionsList) {
				temporaryOptions += ("[".equals(temporaryOptions) ? "" : ",") + "\"" + (object.getClass() == Information.class ? ((Information)object).getName() : (object.getClass() == Gadget.class ? ((Gadget)object).getTitle() : (object.getClass() == Dashboard.class ? ((Dashboard)object).getTitle() : (String)object))).replace("\"", "\\\"") + "\"";
			}
			
			temporaryOptions += "]";
			
			indexOptions();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMicrophoneOn() {
		return microphoneOn;
	}
	
	/**
	 * Private, so only the routing methods change the microphone flag.
	 */
	private void setMicrophoneOn(boolean microphoneOn) {
		this.microphoneOn = microphoneOn;
	}
	
	public Data getData() {
		return data;
	}
	
	/**
	 * Called at the start of each getResponseForQuestion, so getData then holds only the data from
	 * that turn.
	 */
	public void cleanData() {
		data = new Data();
	}
	
	public Choice getChoice() {
		return choice;
	}
	
	/**
	 * Replaces any current choice with a confirmation choice for the given title.
	 */
	public void setConfirmationChoice(String title) {
		choice = Choice.confirmation(title);
	}
	
	public void cleanChoice() {
		choice = null;
	}
	
	public boolean isQuestionsUpdated() {
		return questionsUpdated;
	}
	
	public void setQuestionsUpdated(boolean questionsUpdated) {
		this.questionsUpdated = questionsUpdated;
	}
	
	/**
	 * Creates the hidden base folder in the user's home and then its subfolder, which is the path
	 * getBiaDir() returns. mkdir makes one level at a time, so the base must be created first; the
	 * mkdir results are ignored. On Windows the base folder is hidden with attrib, and the code
	 * waits for that process to finish.
	 */
	static void createBiaDir() {
		final String id_da_base = "id_da_base";
		
		File baseFolder = new File(System.getProperty("user.home"), ".bia_index");
		baseFolder.mkdir();

		String OS = System.getProperty("os.name").toLowerCase();
		
		if (OS.indexOf("win") >= 0) {
			try {
				// oculta a pasta de índices no Windows
				Process p = Runtime.getRuntime().exec(new String[] {"attrib", "+H", System.getProperty("user.home") + File.separator + ".bia_index"});
				
				p.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		new File(baseFolder, id_da_base).mkdir();
	}
	
	/**
	 * Must build the same path that createBiaDir creates, because both snapshot files and both
	 * finder directories sit under it.
	 */
	public static String getBiaDir() {
		final String id_da_base = "id_da_base";
		
		return System.getProperty("user.home") + File.separator + ".bia_index" + File.separator + id_da_base;
	}
	
	/**
	 * Releases both services and drops the references; status and the pending fields are left
	 * unchanged.
	 */
	public void clearReference() {
		if (biaDashboardLearning != null) {
			biaDashboardLearning.clearReference();
			biaDashboardLearning = null;
		}
		if (biaDashboardExecuting != null) {
			biaDashboardExecuting.clearReference();
			biaDashboardExecuting = null;
		}
	}

}
