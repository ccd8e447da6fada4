/*
 * Serves monitoring data read from files under the directory named by the
 * monitoramento.path.sysmon system property. loadFiles scans the binary records in every
 * tlong_ops/index folder, filters them by type, description and start time, and returns one row
 * per operation id, with a user name looked up in TSIUSU for each row. loadIndexFile and
 * downloadIndexFile find the opId.sam text file under tlong_ops. The first turns its lines into
 * property rows plus a nested trace tree, and the second returns the raw text. All three use
 * getFiles for the directory walk and send failures to a rollback.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MonitoramentoSistemaSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 7389462299876658498L;
	private SessionContext ctx;
	/**
	 * Read from the system property when the bean is created. getFiles needs it to name an
	 * existing directory, because File.listFiles returns null otherwise and iterating over that
	 * null throws.
	 */
	private String pathName = System.getProperty("monitoramento.path.sysmon");

	public void loadFiles(ServiceContext ctx) throws MGEModelException {

		// Keyed by opId, so a later record with the same id replaces an earlier one, even when it
		// comes from another file.
		Map<String, Map<String, Object>> mapEntities = new HashMap<String, Map<String, Object>>();
		RandomAccessFile rf = null;
		try {
			Map<String, Object> mapFilters = getFilters(ctx);

			List<File> listFiles = getFiles(pathName, "/tlong_ops/index");

			for (File f : listFiles) {
				rf = new RandomAccessFile(f, "r");

				// Each createMap call reads a whole record before applying the filters, so the
				// pointer moves forward even for rejected records and the loop stops at the file
				// length.
				while (rf.getFilePointer() != rf.length()) {
					Map<String, Object> map = createMap(rf, mapFilters);
					if (map != null) {
						mapEntities.put(map.get("opId").toString(), map);
					}
				}
				rf.close();

			}

			DatasetUtils.LoadRecordsRequest request = new Gson().fromJson(ctx.getJsonRequestBody().get("request"), DatasetUtils.LoadRecordsRequest.class);
			DatasetUtils.buildRefreshResponseFromMap(ctx, request, mapEntities.values());

		} catch (Exception e) {
			context.setRollbackOnly();
			throwExceptionRollingBack(e);
		} finally {
			try {
				if (rf != null)
					rf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * For each immediate subdirectory of pathName, lists every entry, files and folders alike,
	 * found at its absolute path plus pathComplement. With "/tlong_ops" and subdirectories a and
	 * b, it collects the contents of a/tlong_ops and b/tlong_ops. Subdirectories without that
	 * folder are skipped because listFiles returns null for them.
	 */
	public List<File> getFiles(String pathName, String pathComplement) {
		List<File> listFiles = new ArrayList();
		File folders = new File(pathName);

		for (File f : folders.listFiles()) {
			if (f.isDirectory()) {
				// Busco o diretório complementar dentro de cada pasta
				File folderIndex = new File(f.getAbsoluteFile() + pathComplement);

				if (folderIndex.listFiles() != null) {
					for (File fi : folderIndex.listFiles()) {
						// Adiciona todos os arquivos do diretório complementar em uma Lista
						listFiles.add(fi);
					}
				}

			}
		}
		return listFiles;
	}

	/**
	 * Dates become epoch milliseconds stored as Long. An absent date is stored as null, so
	 * createMap skips that bound.
	 */
	public Map<String, Object> getFilters(ServiceContext ctx) {

		JsonObject requestBody = ctx.getJsonRequestBody();
		Map<String, Object> mapFilters = new HashMap<String, Object>();

		mapFilters.put("filterType", JsonUtils.getString(requestBody, "filterType"));

		mapFilters.put("filterDescription", JsonUtils.getString(requestBody, "filterDescription"));

		Timestamp filterDtIni = JsonUtils.getTimestamp(requestBody, "filterDtIni");

		if (filterDtIni != null) {
			mapFilters.put("filterDtIni", filterDtIni.getTime());
		} else {
			mapFilters.put("filterDtIni", filterDtIni);
		}

		Timestamp filterDtFim = JsonUtils.getTimestamp(requestBody, "filterDtFim");

		if (filterDtFim != null) {
			mapFilters.put("filterDtFim", filterDtFim.getTime());
		} else {
			mapFilters.put("filterDtFim", filterDtFim);
		}

		return mapFilters;
	}

	/**
	 * Returns the NOMEUSU of the matching CODUSU, or an empty string when no row matches or the
	 * query fails. Each call opens and closes its own JDBC session.
	 */
	public String getUserName(BigDecimal id) {

		JdbcWrapper jdbc = null;
		String username = "";
		ResultSet rsUser;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sqlQuery = new NativeSql(jdbc);

			sqlQuery.appendSql("SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = " + id + "");

			rsUser = sqlQuery.executeQuery();

			if (rsUser.next()) {
				username = rsUser.getString("NOMEUSU");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return username;
	}

	/**
	 * Reads one record at the file pointer: four strings in DataInput modified UTF-8 form, three
	 * longs (start, elapsed and database time) and an int user id. Returns null when a filter
	 * rejects the record or a read throws.
	 */
	public Map<String, Object> createMap(RandomAccessFile rf, Map<String, Object> mapFilters) {
		Map<String, Object> map = null;

		try {

			String opId = rf.readUTF();
			String tname = rf.readUTF();
			String opDescription = rf.readUTF();
			String type = rf.readUTF();
			long startTime = rf.readLong();
			BigDecimal elapsedTime = BigDecimal.valueOf(rf.readLong());
			BigDecimal dbTotalTime = BigDecimal.valueOf(rf.readLong());
			BigDecimal percentage = new BigDecimal("100");
			BigDecimal userId = BigDecimal.valueOf(rf.readInt());
			String userName = getUserName(userId);

			// The filters run only after all fields have been read, so the pointer always lands on
			// the next record. A filterType of "all" turns off the type check.
			if (!mapFilters.get("filterType").equals("all")) {
				if (!type.equals(mapFilters.get("filterType"))) {
					return null;
				}
			}

			if (mapFilters.get("filterDescription") != null) {
				if (!opDescription.contains(mapFilters.get("filterDescription").toString())) {
					return null;
				}
			}

			// Both bounds are exclusive. With filterDtIni = 1000, a record starting at 1000 is
			// dropped and one starting at 1001 passes.
			if ((mapFilters.get("filterDtIni") != null && startTime <= (Long)mapFilters.get("filterDtIni"))
					|| (mapFilters.get("filterDtFim") != null && startTime >= (Long)mapFilters.get("filterDtFim"))) {

				return null;
			}

			map = new HashMap<>();
			map.put("opId", opId);
			map.put("tname", tname);
			map.put("opDescription", opDescription);
			map.put("type", type);
			map.put("startTime", startTime);
			map.put("elapsedTime", elapsedTime);
			map.put("dbTotalTime", dbTotalTime);
			// Database share of the elapsed time, as a percentage: 250 over 1000 gives 0.2500 ×
			// 100 = 25.0000. If elapsedTime is zero the division throws, and the catch returns the
			// map with only the entries put before this line.
			map.put("dbProportion", (dbTotalTime.divide(elapsedTime, 4, RoundingMode.HALF_EVEN)).multiply(percentage));
			map.put("userId", userId);
			map.put("userName", userName);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	public void loadIndexFile(ServiceContext ctx) throws MGEModelException {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Node treeTrace = null;
		Node currentNode = null;
		Node lastAddNode = null;
		Node lastAddNodeAux;

		// Maps each nesting depth to the node opened at that depth. level is the depth the next
		// opened node will take.
		Map<Integer, Node> mapParents = new HashMap<Integer, Node>();

		Integer level = 0;

		FileReader fr = null;
		BufferedReader br1 = null;

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();
			String fileName = JsonUtils.getString(requestBody, "opId") + ".sam";
			String currentLine;

			List<File> listFiles = getFiles(pathName, "/tlong_ops");

			for (File f : listFiles) {

				if (f.getName().equals(fileName)) {

					fr = new FileReader(f);
					br1 = new BufferedReader(fr);

					while ((currentLine = br1.readLine()) != null) {

						Map<String, Object> map = createIndexMap(currentLine);

						if (map != null) {
							list.add(map);

						}

						// The label is the line with "<e", ">", "/", quotes and "m=" removed, so
						// "<e m='abc'>" gives " abc". The first such line becomes the root, and
						// later ones are added to the children of lastAddNode.
						if (currentLine.contains("<e ")) {

							currentNode = new Node(currentLine.replaceAll("\\<e|>|\\/|'|m=", ""));

							if (treeTrace == null) {
								treeTrace = currentNode;
							} else {
								lastAddNode.children.add(currentNode);

							}

							mapParents.put(level, currentNode);
							level++;
							lastAddNode = currentNode;

						} else if (currentLine.contains("</e>")) {

							// Steps back one depth and makes the node stored at that depth the
							// attach point for the next opened node.
							level--;
							lastAddNodeAux = mapParents.get(level);
							lastAddNode = lastAddNodeAux;
						}

					}

					fr.close();
					br1.close();

					// Apenas o primeiro arquivo encontrado é lido
					break;
				}

			}

			DatasetUtils.LoadRecordsRequest request = new Gson().fromJson(ctx.getJsonRequestBody().get("request"), DatasetUtils.LoadRecordsRequest.class);

			JsonObject response = new JsonObject();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			response.add("result", DatasetUtils.buildEntityMapArray(dwfFacade, request, list));
			Gson gson = new Gson();

			JsonParser parser = new JsonParser();
			// Gson writes the tree through the label and children fields. If no file matched,
			// treeTrace is null, toJson gives a JSON null and getAsJsonObject throws, which sends
			// the call to the rollback path.
			JsonObject obj = parser.parse(gson.toJson(treeTrace)).getAsJsonObject();
			response.add("trace", obj);

			ctx.setJsonResponse(response);

		} catch (Exception e) {
			context.setRollbackOnly();
			throwExceptionRollingBack(e);
		} finally {
			try {
				if (fr != null)
					fr.close();
				if (br1 != null)
					br1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns null for empty lines, the three fixed lines and <e>/</e> lines. Lines are split on
	 * ": " and only the first two pieces are used, so "a: b: c" gives the value "b".
	 */
	public Map<String, Object> createIndexMap(String line) {
		Map<String, Object> map = null;

		try {

			if (line.isEmpty()) {
				return null;
			}

			if (line.equalsIgnoreCase("database wait (ms):")
					|| line.equalsIgnoreCase("Sampling: ")
					|| line.equalsIgnoreCase("Properties: 0")) {
				return null;
			}

			if (line.contains("<e ") || line.contains("</e>")) {
				return null;
			}

			String[] parts = line.split(": ");

			// Database counters get a "DB " prefix, so "Query count: 3" gets the name "DB Query
			// count". "\tTotal" must match exactly, tab included.
			if (parts[0].contains("Query")
					|| parts[0].contains("DML")
					|| parts[0].contains("Proc call")
					|| parts[0].contains("Metadata")
					|| parts[0].contains("Prepare")
					|| parts[0].equalsIgnoreCase("\tTotal")) {
				parts[0] = "DB ".concat(parts[0]);
			}

			map = new HashMap<>();

			// A line without ": " has no parts[1]. The exception is caught after the name was
			// stored, so the returned map holds only propertyName.
			map.put("propertyName", parts[0]);
			map.put("propertyValue", parts[1]);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Sends the first matching opId.sam file as one string under indexFile, with each line ended
	 * by CRLF. If no file matches, the string is empty.
	 */
	public void downloadIndexFile(ServiceContext ctx) throws MGEModelException {

		FileReader fr = null;
		BufferedReader br1 = null;
		StringBuilder sb = new StringBuilder();

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();
			String fileName = JsonUtils.getString(requestBody, "opId") + ".sam";
			String currentLine;

			List<File> listFiles = getFiles(pathName, "/tlong_ops");

			for (File f : listFiles) {

				if (f.getName().equals(fileName)) {
					fr = new FileReader(f);
					br1 = new BufferedReader(fr);

					while ((currentLine = br1.readLine()) != null) {

						sb.append(currentLine);
						sb.append("\r\n");
					}

					fr.close();
					br1.close();

					// Apenas o primeiro arquivo encontrado é lido
					break;
				}

			}

			JsonObject response = new JsonObject();
			response.addProperty("indexFile", sb.toString());

			ctx.setJsonResponse(response);

		} catch (Exception e) {
			context.setRollbackOnly();
			throwExceptionRollingBack(e);
		} finally {
			try {
				if (fr != null)
					fr.close();
				if (br1 != null)
					br1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private class Node {
		private String label;
		private List<Node> children = null;

		public Node(String label) {
			this.label = label;
			this.children = new ArrayList<Node>();
		}

	}

}
