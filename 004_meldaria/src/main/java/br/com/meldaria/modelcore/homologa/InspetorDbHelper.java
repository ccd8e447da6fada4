/*
 * Builds hash signatures of the procedures, functions and triggers in the connected database, of a
 * reference set, and of calculated field expressions that embed SQL, for callers to read through
 * the getters. inspeciona opens one JDBC session and runs, in order: creation of THO_HASHCODE if
 * absent, loading of reference entries from that table and a bundled resource, the
 * dialect-specific read of the database's objects, then the field expressions. Object scripts are
 * normalized before hashing, and every hash is the MD5 of an MD5 hex joined to seedHashcode.
 * setupRiskLevel separately loads a blacklist and two table-name sets.
 */
package br.com.meldaria.modelcore.homologa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * Instances keep state between calls: maps filled by inspeciona persist until clearHashMap, and
 * the table sets stay null until setupRiskLevel runs.
 */
public class InspetorDbHelper {

	/**
	 * Obtained once per instance; supplies the data-source descriptor and the JDBC connection used
	 * by every query here.
	 */
	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Filters Oracle catalog queries by owner and is stripped from qualified names during
	 * normalization; stays null if the constructor's lookup fails.
	 */
	private String userDbCliente;
	/**
	 * Appended to the first MD5 hex digest before the second MD5 in every hash built here, so
	 * hashes only match ones built with the same value.
	 */
	private String seedHashcode = "9ni2PQzP5Khft&xy_*uyX%leG";
	/**
	 * Selects Oracle or SQL Server queries, resources and normalization; stays false, selecting
	 * the SQL Server path, if the constructor cannot read the dialect.
	 */
	private boolean isOracleDb = false;

	/**
	 * Database objects keyed "NAME,TYPE" with whitespace removed and upper case; a later row with
	 * the same key replaces the earlier entry.
	 */
	private Map<String, ObjectDbInspector> mapClienteObjs;
	/**
	 * Same key form, but lists, so several reference versions of one object (table rows and
	 * resource lines) are all kept; lists grow on each load until clearHashMap.
	 */
	private Map<String, ArrayList<ObjectDbInspector>> mapModeloObjs = new HashMap<String, ArrayList<ObjectDbInspector>>();
	/**
	 * Calculated fields keyed by their NUCAMPO number.
	 */
	private Map<BigDecimal, ObjectCamInspector> mapClienteCam;

	/**
	 * First CSV field of each blacklist line mapped to its remaining fields.
	 */
	private HashMap<String, ArrayList<String>> mapArquivoBlacklist;

	/**
	 * Table names registered in TDDTAB with ADICIONAL null.
	 */
	private HashSet<String> setTabOfSys;
	/**
	 * User tables in the catalog that have no such TDDTAB row.
	 */
	private HashSet<String> setTabAd;

	public InspetorDbHelper() {

		mapClienteObjs = new HashMap<String, ObjectDbInspector>();
		mapClienteCam = new HashMap<BigDecimal, ObjectCamInspector>();
		try {
			// A failure here is only printed, leaving userDbCliente null and the SQL Server path
			// selected.
			this.userDbCliente = dwfFacade.getDSDescriptor().getDatabaseUserName();
			int dialectDB = dwfFacade.getDSDescriptor().getDialect();
			// Dialeto 0 corresponde ao Oracle
			if (dialectDB == 0) {
				isOracleDb = true;
			} else {
				isOracleDb = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does not clear earlier results, so call clearHashMap first when repeating a run on the same
	 * instance.
	 */
	public void inspeciona() {
		getObjectsDB();
	}

	private void getObjectsDB() {
		// Variaveis para inicializacao de conexoes e fechamento delas
		JdbcWrapper jdbc = null;

		try {

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Must run before gerarMapAssinaturaModelo, whose first query reads THO_HASHCODE.
			this.setupTHO_HASHCODE(jdbc);
			// A funcao abaixo preenche o mapa de assinaturas da base padrao
			this.gerarMapAssinaturaModelo(jdbc);

			// A funcao abaixo preenche o mapa de assinaturas da base do cliente
			if (isOracleDb) {
				this.gerarMapAssinaturaClienteORCL(jdbc);
			} else {
				this.gerarMapAssinaturaClienteMSSQL(jdbc);
			}

			// An exception from any earlier step is caught below and printed, so later steps are
			// skipped and the maps keep whatever was filled so far.
			this.allCamAdcCalcSQL(jdbc);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the session in every case, including after a failed step.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// Cria a tabela THO_HASHCODE caso ainda nao exista
	private void setupTHO_HASHCODE(JdbcWrapper connJDBC) throws MGEModelException {

		NativeSql exQCliente = new NativeSql(connJDBC);

		boolean is_ThoHashcode = false;
		String existeTHO = "";
		// Oracle checks objects owned by the connected user; SQL Server checks sys.objects of the
		// current database. Any row means the table exists.
		if (isOracleDb) {
			existeTHO = "SELECT * FROM ALL_OBJECTS WHERE OBJECT_NAME = 'THO_HASHCODE' AND OWNER = '" + userDbCliente
					+ "'";
		} else {
			existeTHO = "SELECT * FROM SYS.OBJECTS WHERE NAME = 'THO_HASHCODE'";
		}

		try {
			ResultSet existeTHOrs = exQCliente.executeQuery(existeTHO);

			if (existeTHOrs.next()) {
				is_ThoHashcode = true;
			}
			existeTHOrs.close();

			// Clears the statement buffer so the DDL script loaded next runs alone.
			exQCliente.resetSqlBuf();

			if (!is_ThoHashcode) {
				if (isOracleDb) {
					// The DDL comes from a script resource next to this class, one per dialect.
					exQCliente.loadSql(this.getClass(), "CreateTableTho_hashcode.sql");
				} else {
					exQCliente.loadSql(this.getClass(), "CreateTableTho_SQLSVR.sql");
				}
				exQCliente.executeUpdate();
			}

			exQCliente.resetSqlBuf();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(exQCliente);
		}
	}

	/**
	 * Rebuilds the blacklist and both table sets on every call, replacing earlier ones, and
	 * returns the same map stored in mapArquivoBlacklist. The connection stays open; the caller
	 * owns it.
	 */
	public HashMap<String, ArrayList<String>> setupRiskLevel(JdbcWrapper connJDBC) throws MGEModelException {

		setTabOfSys = new HashSet<String>();
		setTabAd = new HashSet<String>();
		mapArquivoBlacklist = new HashMap<String, ArrayList<String>>();
		byte[] bitwiseBlacklist = null;

		try {
			// A missing resource is only printed here.
			bitwiseBlacklist = readBytesFile(this.getClass(), "626c61636b6c697374a.conf");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The resource is stored bit-inverted; inverting again restores the bytes, since inversion
		// is its own inverse.
		byte[] Blacklist = toByteWise(bitwiseBlacklist);

		// ISO-8859-1 maps each byte to exactly one character, so no byte is lost or merged.
		String arquivoBlacklist = new String(Blacklist, Charset.forName("ISO-8859-1"));

		this.parseCSV(arquivoBlacklist, mapArquivoBlacklist);

		NativeSql nativeCliente = new NativeSql(connJDBC);

		String getTabSys = "SELECT DISTINCT(NOMETAB) FROM TDDTAB WHERE ADICIONAL IS NULL";

		try {
			ResultSet rsCli = nativeCliente.executeQuery(getTabSys);

			while (rsCli.next()) {
				setTabOfSys.add(rsCli.getString("NOMETAB"));
			}

			rsCli.close();
			String getTabAd = "";

			if (isOracleDb) {
				getTabAd = "SELECT OBJECT_NAME FROM USER_OBJECTS U WHERE U.OBJECT_TYPE = 'TABLE' AND NOT EXISTS (SELECT NOMETAB FROM TDDTAB T WHERE ADICIONAL IS NULL AND T.NOMETAB = U.OBJECT_NAME)";
			} else {
				getTabAd = "SELECT NAME FROM SYSOBJECTS AS USERT WHERE USERT.XTYPE = 'U' AND NOT EXISTS (SELECT SYST.NOMETAB FROM TDDTAB AS SYST WHERE SYST.ADICIONAL IS NULL AND SYST.NOMETAB = USERT.NAME)";
			}

			ResultSet rsCli2 = nativeCliente.executeQuery(getTabAd);

			while (rsCli2.next()) {
				// The column name differs per catalog query, so the read repeats the dialect test.
				if (isOracleDb) {
					setTabAd.add(rsCli2.getString("OBJECT_NAME"));
				} else {
					setTabAd.add(rsCli2.getString("NAME"));
				}
			}

			rsCli2.close();

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(nativeCliente);

		}

		return mapArquivoBlacklist;
	}

	/**
	 * Resolves the resource relative to baseClass's package. A missing resource raises
	 * IllegalArgumentException; an IOException while reading is only printed and leaves the result
	 * null.
	 */
	private static byte[] readBytesFile(Class<? extends InspetorDbHelper> baseClass, String resourcePath)
			throws Exception {
		InputStream inStream = baseClass.getResourceAsStream(resourcePath);
		byte[] bytes = null;

		if (inStream == null) {
			throw new IllegalArgumentException("Arquivo não encontrado: " + baseClass.getName() + " -> " + resourcePath);
		} else {
			try {
				bytes = IOUtils.toByteArray(inStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		inStream.close();
		return bytes;
	}

	// Inverte todos os bits de cada byte
	public static byte[] toByteWise(byte[] b) {
		// Works in place and returns the same array; 0x00 becomes 0xFF, 0x41 becomes 0xBE, and
		// applying it twice restores the input.
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) ~((int) b[i]);
		}
		return b;
	}

	/**
	 * Splits each line on commas with no quote handling; the first field is the key, the rest its
	 * list. String.split drops trailing empty fields, so "A,B,," gives key A with [B]; a repeated
	 * key keeps the later line; an empty line maps "" to an empty list.
	 */
	private void parseCSV(String fileCSV, HashMap<String, ArrayList<String>> mapBlacklist) {

		BufferedReader br1 = null;
		String line = "";

		String cvsSplitBy = ",";

		br1 = new BufferedReader(new StringReader(fileCSV));

		try {
			while ((line = br1.readLine()) != null) {
				ArrayList<String> campos = new ArrayList<String>();
				String[] elem = line.split(cvsSplitBy);
				for (int i = 1; i < elem.length; i++) {
					campos.add(elem[i]);
				}

				mapBlacklist.put(elem[0], campos);

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Preenche o mapa com as assinaturas da base padrao
	private void gerarMapAssinaturaModelo(JdbcWrapper connJDBC) throws MGEModelException {
		// Instância de novo objeto de comunicação com o banco de dados
		NativeSql exQCliente = new NativeSql(connJDBC);

		// Two sources feed one map: every THO_HASHCODE row, then the dialect's bundled resource,
		// so one key can carry entries from both.
		try {
			// Executa Query
			ResultSet rsCli = exQCliente.executeQuery("SELECT * FROM THO_HASHCODE");

			while (rsCli.next()) {

				// Facilita a busca posterior no HashMap por padronizar comparações

				String objName = rsCli.getString("NOMEOBJ").replaceAll("\\s", "").toUpperCase();

				String objTipo = rsCli.getString("TIPO").replaceAll("\\s", "").toUpperCase();

				// Matricula todos os dados dos objetos modelo
				ObjectDbInspector novoObj = new ObjectDbInspector(objName, objTipo, "", rsCli.getDate("DTALTER"),
						rsCli.getBigDecimal("NUMSCRIPT").toString(), "", rsCli.getString("HASHCODE"), "", "");

				// Same "NAME,TYPE" form as mapClienteObjs, so one key can be looked up in both
				// maps.
				String objKey = objName + "," + objTipo;

				if (mapModeloObjs.containsKey(objKey)) {
					mapModeloObjs.get(objKey).add(novoObj);
				} else {
					ArrayList<ObjectDbInspector> objValue = new ArrayList<ObjectDbInspector>();
					objValue.add(novoObj);
					mapModeloObjs.put(objKey, objValue);
				}
			}
			rsCli.close();

			byte[] bitwiseModelo = null;
			try {
				String filemodelo = "";
				if (isOracleDb) {
					// The file name is chosen by dialect; its bytes are bit-inverted like the
					// blacklist's.
					filemodelo = "417373696e61747572614d5353514c.conf";
				} else {
					filemodelo = "484153484f424a4f52434c.conf";
				}
				bitwiseModelo = readBytesFile(this.getClass(), filemodelo);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			byte[] objModelo = toByteWise(bitwiseModelo);

			String arquivoModelo = new String(objModelo, Charset.forName("ISO-8859-1"));

			this.parseCSVModelo(arquivoModelo, mapModeloObjs);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(exQCliente);
		}
	}

	/**
	 * Each line needs at least three comma-separated fields: name, type and hash. Fewer raise
	 * ArrayIndexOutOfBoundsException, which the IOException handler here does not catch, so it
	 * reaches the catch in gerarMapAssinaturaModelo and MGEModelException.throwMe. Name and type
	 * are used as written, without the whitespace removal and upper-casing applied to table rows.
	 */
	private void parseCSVModelo(String fileCSV, Map<String, ArrayList<ObjectDbInspector>> mapModeloObjts) {

		BufferedReader br1 = null;
		String line = "";

		String cvsSplitBy = ",";

		br1 = new BufferedReader(new StringReader(fileCSV));

		try {
			while ((line = br1.readLine()) != null) {

				String[] elem = line.split(cvsSplitBy);

				ArrayList<ObjectDbInspector> objValue = null;
				ObjectDbInspector objDb = new ObjectDbInspector(elem[0], elem[1], "", null, "", "", elem[2], "", "");

				String objKey = elem[0] + "," + elem[1];

				if (mapModeloObjts.containsKey(objKey)) {
					objValue = mapModeloObjts.get(objKey);
					objValue.add(objDb);
				} else {
					objValue = new ArrayList<ObjectDbInspector>();
					objValue.add(objDb);
					mapModeloObjts.put(objKey, objValue);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Inicializa o Map de objetos do cliente
	// Le todas as Trigger, Function e Procedures do banco de dados
	private void gerarMapAssinaturaClienteORCL(JdbcWrapper connJDBC) throws MGEModelException {
		// Instância de novo objeto de comunicação com o banco de dados
		NativeSql exQCliente = new NativeSql(connJDBC);

		// Disabled trigger names are gathered first and applied only after the object map is
		// complete, since each mark looks up an existing entry.
		try {
			// query para pegar todas as trigger desabilitadas
			String sqlObjDisabled = "SELECT * FROM USER_TRIGGERS WHERE status = 'DISABLED'";
			ResultSet rsObjDisabled = exQCliente.executeQuery(sqlObjDisabled);

			ArrayList<String> allDisabledTr = new ArrayList<String>();

			while (rsObjDisabled.next()) {
				allDisabledTr.add(rsObjDisabled.getString("TRIGGER_NAME").replaceAll("\\s", "").toUpperCase());
			}
			rsObjDisabled.close();

			// Query para pegar todos os objetos
			String getAllObjs = "SELECT UO.OBJECT_NAME, UO.OBJECT_TYPE, UO.CREATED, UO.STATUS, "
					+ "DBMS_METADATA.get_ddl (UO.OBJECT_TYPE, UO.OBJECT_NAME) AS SCRIPT, UT.TABLE_NAME "
					+ "FROM USER_OBJECTS UO LEFT JOIN USER_TRIGGERS UT ON UT.TRIGGER_NAME = UO.OBJECT_NAME AND UO.OBJECT_TYPE = 'TRIGGER' "
					+ "WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION', 'TRIGGER') AND OBJECT_NAME NOT IN (SELECT OBJETO FROM TSISNK)";
			// Executa Query
			ResultSet rsCli = exQCliente.executeQuery(getAllObjs);

			// Objects named in TSISNK are left out, DBMS_METADATA.get_ddl supplies each DDL, and
			// the left join fills TABLE_NAME only for triggers.
			while (rsCli.next()) {

				// Facilita a busca posterior no HashMap por padronizar comparações

				String objName = rsCli.getString("OBJECT_NAME").replaceAll("\\s", "").toUpperCase();

				String typeObj = rsCli.getString("OBJECT_TYPE").replaceAll("\\s", "").toUpperCase();

				String tableObj = rsCli.getString("TABLE_NAME");
				// A null table name becomes "" so the stored value is never null.
				tableObj = (tableObj == null) ? "" : tableObj.replaceAll("\\s", "").toUpperCase();

				// Remove comentarios e converte literal string para padronizar hashcode
				String scriptDb = this.removeComments(new StringBuilder(rsCli.getString("SCRIPT")), "/\\*", "\\*/");
				// Together with the line above: block comments, then line comments, then ERRMSG
				// assignments and RAISE_APPLICATION_ERROR arguments reduced to empty literals, so
				// edits to comments or message texts leave the hash unchanged. Quotes inside
				// removed comments are no longer seen as literals by the hashing step.
				scriptDb = this.removeComments(new StringBuilder(scriptDb), "--", "\n");
				scriptDb = this.removeERRMSG(new StringBuilder(scriptDb), "ERRMSG :=", ";");
				scriptDb = this.removeAppErros(new StringBuilder(scriptDb), "RAISE_APPLICATION_ERROR", ";");

				// Only the hash uses the normalized text; the entry keeps the original DDL as its
				// script.
				String hashcode = this.tratadorLiteralStringORACLE(new StringBuilder(scriptDb), objName);
				// Junta nome do objeto com seu tipo
				String objKey = objName + "," + typeObj;

				mapClienteObjs.put(objKey,
						new ObjectDbInspector(objName, typeObj, tableObj, rsCli.getDate("CREATED"),
								rsCli.getString("SCRIPT"), "", hashcode, "", ""));

				// STATUS comes from USER_OBJECTS; INVALID objects are marked Obj_Invalid.
				if (rsCli.getString("STATUS").equals("INVALID")) {
					mapClienteObjs.get(objKey).setStatus("Obj_Invalid");
				}
			}
			rsCli.close();

			for (String objDisabled : allDisabledTr) {
				// USER_OBJECTS reports the type as TRIGGER, hence this key suffix.
				String trgKey = objDisabled + "," + "TRIGGER";
				mapClienteObjs.get(trgKey).setStatus("Obj_Disabled");
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(exQCliente);
		}
	}

	// Inicializa o Map de objetos do cliente
	private void gerarMapAssinaturaClienteMSSQL(JdbcWrapper connJDBC) throws MGEModelException {
		// Instância de novo objeto de comunicação com o banco de dados
		NativeSql exQCliente = new NativeSql(connJDBC);

		try {
			ArrayList<String> allDisabledTr = new ArrayList<String>();

			exQCliente.appendSql("SELECT DISTINCT O.NAME AS TRIGGER_NAME ");
			exQCliente.appendSql("FROM SYS.OBJECTS O ");
			exQCliente.appendSql("WHERE O.TYPE IN ('TR', 'FN', 'P') ");
			exQCliente.appendSql("AND O.IS_MS_SHIPPED = 0 ");
			exQCliente.appendSql("AND OBJECTPROPERTY(O.OBJECT_ID, 'EXECISTRIGGERDISABLED') = 1");

			ResultSet rsObjDisabled = exQCliente.executeQuery();

			while (rsObjDisabled.next()) {
				allDisabledTr.add(rsObjDisabled.getString("TRIGGER_NAME").replaceAll("\\s", "").toUpperCase());
			}
			rsObjDisabled.close();

			exQCliente.resetSqlBuf();

			// SYSCOMMENTS can split one definition over several rows; ordering by object id keeps
			// an object's rows adjacent so the loop can join them.
			exQCliente.appendSql("SELECT O.NAME AS OBJ_NAME ");
			exQCliente.appendSql(",OBJECT_NAME(O.PARENT_OBJECT_ID) AS TABLE_NAME ");
			exQCliente.appendSql(", C.TEXT AS SCRIPT ");
			exQCliente.appendSql(", O.TYPE_DESC ");
			exQCliente.appendSql(", O.CREATE_DATE ");
			exQCliente.appendSql("FROM SYS.OBJECTS O ");
			exQCliente.appendSql("INNER JOIN SYSCOMMENTS C ");
			exQCliente.appendSql("ON O.OBJECT_ID = C.ID ");
			exQCliente.appendSql("WHERE O.TYPE IN ('TR', 'FN', 'P') ");
			exQCliente.appendSql("AND O.IS_MS_SHIPPED = 0 ");
			exQCliente.appendSql("ORDER BY O.OBJECT_ID");
			// Executa Query
			ResultSet rsCli = exQCliente.executeQuery();

			// scriptSQLSRV collects the chunks of the object named objNameOld; they are hashed
			// when a row with another name arrives.
			boolean isScriptComplete = false;
			String objNameOld = "";
			String tabNameOld = "";
			String objTypeOld = "";
			StringBuilder scriptSQLSRV = new StringBuilder();

			while (rsCli.next()) {

				// Facilita a busca posterior no HashMap por padronizar comparações
				String objName = rsCli.getString("OBJ_NAME").replaceAll("\\s", "").toUpperCase();

				String tabName = rsCli.getString("TABLE_NAME");
				tabName = (tabName != null) ? tabName.replaceAll("\\s", "").toUpperCase() : "";

				String objType = rsCli.getString("TYPE_DESC").replaceAll("\\s", "").toUpperCase();

				ObjectDbInspector objHomologa = new ObjectDbInspector(objName, objType, tabName,
						rsCli.getDate("CREATE_DATE"), "", "", "", "", "");
				// Junta nome do objeto com seu tipo
				String objKey = objName + "," + objType;
				// Adiciona no mapa a cada linha lida, sobrescrevendo a entrada do objeto
				mapClienteObjs.put(objKey, objHomologa);

				// Example: rows A, A, B put A's two chunks in scriptSQLSRV; on the B row the name
				// change hashes A before B's chunk is appended. The first row is skipped because
				// objNameOld is still "".
				if (!objName.equals(objNameOld) && !objNameOld.equals("")) {

					isScriptComplete = true;

				}
				if (isScriptComplete) {
					// The previous object's entry is the one its last row stored, still with empty
					// script and hash.
					objKey = objNameOld + "," + objTypeOld;
					ObjectDbInspector objInspecionado = mapClienteObjs.get(objKey);
					// The raw joined text is stored; only the hash uses the normalized version.
					objInspecionado.setScript(scriptSQLSRV.toString());
					// Remove comentarios e converte literal string para padronizar hashcode
					String scriptDb = this.removeComments(scriptSQLSRV, "/\\*", "\\*/");
					scriptDb = this.removeComments(new StringBuilder(scriptDb), "--", "\n");
					// replaceAll takes a regex, so the dot here matches any character.
					scriptDb = scriptDb.replaceAll("jiva.", "");
					// This and the next line reduce message assignments and the error EXEC line,
					// up to the line end, to an empty literal so message texts do not affect the
					// hash.
					scriptDb = this.removeERRMSG(new StringBuilder(scriptDb), "@ERRMSG =", "\n");
					scriptDb = this.removeERRMSG(new StringBuilder(scriptDb), "EXEC MELDARIA.SNK_ERROR", "\n");
					String hashcode = this.tratadorLiteralStringSQL(new StringBuilder(scriptDb), objNameOld, tabNameOld);
					// A new builder starts the next object's text; removeComments modified the old
					// one in place.
					scriptSQLSRV = new StringBuilder();
					objInspecionado.setHashcode(hashcode);
					mapClienteObjs.put(objKey, objInspecionado);
					isScriptComplete = false;
				}
				// The current chunk is appended only after the previous object is closed, so it
				// starts the new object's text.
				scriptSQLSRV.append(rsCli.getString("SCRIPT"));

				objNameOld = objName;
				tabNameOld = tabName;
				objTypeOld = objType;
			}

			// Marca os objetos que estão desabilitados
			for (String objDisabled : allDisabledTr) {
				// TYPE_DESC for triggers is SQL_TRIGGER, hence this key suffix.
				String trgKey = objDisabled + "," + "SQL_TRIGGER";
				mapClienteObjs.get(trgKey).setStatus("Obj_Disabled");
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(exQCliente);
		}
	}

	private String removeComments(StringBuilder script, String iniC, String endC) {

		int curIndex = 0;
		int iniIndex = 0;

		String corpo = null;
		String region = null;

		String replacerTo = "";

		StringBuilder hashTO = new StringBuilder();

		if (iniC.equals("--")) {
			replacerTo = System.getProperty("line.separator");
		}

		Pattern pStrIniC = Pattern.compile(iniC, Pattern.CASE_INSENSITIVE);
		Pattern pStrEndC = Pattern.compile(endC, Pattern.CASE_INSENSITIVE);

		while (true) {

			corpo = script.substring(curIndex);

			region = this.getRegion(corpo, pStrIniC, pStrEndC);

			if (region == null) {
				hashTO.append(script.substring(iniIndex));
				return hashTO.toString();
			}

			curIndex = script.indexOf(region, curIndex);

			hashTO.append(script.substring(iniIndex, curIndex));
			iniIndex = curIndex;

			script = script.replace(iniIndex, (curIndex + region.length()), replacerTo);

			// Moving past the inserted text keeps the next search from examining it again.
			curIndex += replacerTo.length();
		}

	}

	/**
	 * Same scan as removeComments, but each region becomes its start text, an empty literal and
	 * its end text: "ERRMSG := 'Falha ' || X;" becomes "ERRMSG :='';". Because curIndex skips the
	 * replacement, the loop cannot match it again.
	 */
	private String removeERRMSG(StringBuilder script, String iniC, String endC) {

		int curIndex = 0;
		int iniIndex = 0;

		String corpo = null;
		String region = null;

		String replacerTo = iniC + "''" + endC;

		StringBuilder hashTO = new StringBuilder();

		Pattern pStrIniC = Pattern.compile(iniC, Pattern.CASE_INSENSITIVE);
		Pattern pStrEndC = Pattern.compile(endC, Pattern.CASE_INSENSITIVE);

		while (true) {

			corpo = script.substring(curIndex);

			region = this.getRegion(corpo, pStrIniC, pStrEndC);

			if (region == null) {
				hashTO.append(script.substring(iniIndex));
				return hashTO.toString();
			}

			curIndex = script.indexOf(region, curIndex);

			hashTO.append(script.substring(iniIndex, curIndex));
			iniIndex = curIndex;

			script = script.replace(iniIndex, (curIndex + region.length()), replacerTo);

			curIndex += replacerTo.length();
		}

	}

	/**
	 * Same scan, so "RAISE_APPLICATION_ERROR(-20001, 'Erro');" becomes
	 * "RAISE_APPLICATION_ERROR('');".
	 */
	private String removeAppErros(StringBuilder script, String iniC, String endC) {

		int curIndex = 0;
		int iniIndex = 0;

		String corpo = null;
		String region = null;

		String replacerTo = iniC + "('')" + endC;

		StringBuilder hashTO = new StringBuilder();

		Pattern pStrIniC = Pattern.compile(iniC, Pattern.CASE_INSENSITIVE);
		Pattern pStrEndC = Pattern.compile(endC, Pattern.CASE_INSENSITIVE);

		while (true) {

			corpo = script.substring(curIndex);

			region = this.getRegion(corpo, pStrIniC, pStrEndC);

			if (region == null) {
				hashTO.append(script.substring(iniIndex));
				return hashTO.toString();
			}

			curIndex = script.indexOf(region, curIndex);

			hashTO.append(script.substring(iniIndex, curIndex));
			iniIndex = curIndex;

			script = script.replace(curIndex, (curIndex + region.length()), replacerTo);

			curIndex += replacerTo.length();
		}

	}

	/**
	 * Walks from one quoted literal to the next: text between literals is normalized while each
	 * literal is appended verbatim, so spacing and case inside strings still count; "x := 'a B';"
	 * yields "X:='a B';". Afterwards the first CREATE TRIGGER, PROCEDURE or FUNCTION of this
	 * object gains OR REPLACE, so both forms hash alike.
	 */
	private String tratadorLiteralStringORACLE(StringBuilder script, String objectName) {

		// Pattern para delimitar literal string
		Pattern pStrI = Pattern.compile("'");

		// Index para encontrar a primeira ocorrencia dos patterns
		int curIndex = 0;
		// Indice do inicio do trecho ainda nao copiado para o resultado
		int iniIndex = 0;

		String corpo = null;
		String region = null;

		// String vazia para substituir
		String replacerTo = "";

		StringBuilder hashTO = new StringBuilder();

		while (true) {

			// Corpo do script a partir da posicao atual
			corpo = script.substring(curIndex);

			// Procura por inicio e final de literal string
			region = this.getRegion(corpo, pStrI, pStrI);

			// Se região é nula não existem mais literais string no restante do script
			if (region == null) {
				// Whitespace goes first, which lets the ALTERTRIGGER...ENABLE and DISABLE patterns
				// match; the schema prefix and EDITIONABLE are removed before upper-casing, so
				// they match only as written.
				hashTO.append(script.substring(iniIndex).replaceAll("\\s", "")
						.replace("\"" + userDbCliente + "\".", "").replace("EDITIONABLE", "").replace("\"", "")
						.replace("/", "").replace("ALTERTRIGGER" + objectName + "ENABLE", "")
						.replace("ALTERTRIGGER" + objectName + "DISABLE", "").toUpperCase());
				// Only the first occurrence is rewritten, and the search is a regex built from
				// objectName.
				hashTO = new StringBuilder(hashTO.toString().replaceFirst("CREATETRIGGER" + objectName,
						"CREATEORREPLACETRIGGER" + objectName));

				hashTO = new StringBuilder(hashTO.toString().replaceFirst("CREATEPROCEDURE" + objectName,
						"CREATEORREPLACEPROCEDURE" + objectName));

				hashTO = new StringBuilder(hashTO.toString().replaceFirst("CREATEFUNCTION" + objectName,
						"CREATEORREPLACEFUNCTION" + objectName));
				String hash1 = DigestUtils.md5Hex(hashTO.toString());

				return DigestUtils.md5Hex(hash1 + seedHashcode);
			}
			// Encontra primeira ocorrencia da literal string
			curIndex = script.indexOf(region, curIndex);
			// Appenda tudo que esta entre variavel iniIndex e curIndex ja normalizado
			hashTO.append(script.substring(iniIndex, curIndex).replaceAll("\\s", "")
					.replace("\"" + userDbCliente + "\".", "").replace("EDITIONABLE", "").replace("\"", "")
					.replace("/", "").replace("ALTERTRIGGER" + objectName + "ENABLE", "")
					.replace("ALTERTRIGGER" + objectName + "DISABLE", "").toUpperCase());
			// Apenda a literal string atual sem alteracoes
			hashTO.append(region);

			// Iguala para que na proxima volta da leitura comece exatamente antes de uma
			// literal
			iniIndex = curIndex;
			// Remove a literal do script para procurar as proximas
			script = script.replace(curIndex, (curIndex + region.length()), replacerTo);
			// Atualiza curIndex para continuar depois da literal removida
			curIndex += replacerTo.length();
		}

	}

	/**
	 * SQL Server variant of the same walk: outside literals it removes whitespace, rewrites ALTER
	 * to CREATE, drops GO after END and strips the user-name qualifier from object and table
	 * names; afterwards it adds OR REPLACE, removes GO right after the object name and hashes
	 * alike.
	 */
	private String tratadorLiteralStringSQL(StringBuilder script, String objectName, String tabName) {

		int curIndex = 0;
		int iniIndex = 0;

		String corpo = null;
		String region = null;
		// String vazia para substituir
		String replacerTo = "";

		StringBuilder hashTO = new StringBuilder();
		Pattern pStr = Pattern.compile("'");

		while (true) {

			corpo = script.substring(curIndex);

			region = this.getRegion(corpo, pStr, pStr);

			if (region == null) {

				// The ALTER and GO replacements run before upper-casing and match only that
				// casing; the user-name replacements run after it.
				hashTO.append(script.substring(iniIndex).replaceAll("\\s", "").replace("ALTERTRIGGER", "CREATETRIGGER")
						.replace("ALTERFUNCTION", "CREATEFUNCTION").replace("ALTERPROCEDURE", "CREATEPROCEDURE")
						.replace("ENDGO", "END").replace("END;GO", "END;").toUpperCase()
						.replace("[" + userDbCliente + "].[" + objectName + "]", objectName)
						.replace(userDbCliente + ".", "")
						.replace("[" + userDbCliente + "].[" + tabName + "]", tabName));
				hashTO = new StringBuilder(hashTO.toString().replaceFirst("CREATETRIGGER" + objectName,
						"CREATEORREPLACETRIGGER" + objectName));

				hashTO = new StringBuilder(hashTO.toString().replaceFirst("CREATEPROCEDURE" + objectName,
						"CREATEORREPLACEPROCEDURE" + objectName));

				hashTO = new StringBuilder(hashTO.toString().replaceFirst("CREATEFUNCTION" + objectName,
						"CREATEORREPLACEFUNCTION" + objectName));

				hashTO = new StringBuilder(hashTO.toString().replace(objectName + "GO", objectName));

				String hash1 = DigestUtils.md5Hex(hashTO.toString());

				return DigestUtils.md5Hex(hash1 + seedHashcode);
			}

			curIndex = script.indexOf(region, curIndex);

			hashTO.append(script.substring(iniIndex, curIndex).replaceAll("\\s", "")
					.replace("ALTERTRIGGER", "CREATETRIGGER").replace("ALTERFUNCTION", "CREATEFUNCTION")
					.replace("ALTERPROCEDURE", "CREATEPROCEDURE").replace("ENDGO", "END").replace("END;GO", "END;")
					.toUpperCase().replace("[" + userDbCliente + "].[" + objectName + "]", objectName)
					.replace(userDbCliente + ".", "").replace("[" + userDbCliente + "].[" + tabName + "]", tabName));

			hashTO.append(region);

			iniIndex = curIndex;

			script = script.replace(curIndex, (curIndex + region.length()), replacerTo);

			curIndex += replacerTo.length();
		}
	}

	/**
	 * Returns the text from the first pInicio match through the first pFinal match starting at or
	 * after that match's end, or null if either is missing. With the quote pattern for both, "a
	 * 'xy' b" gives "'xy'" and "a 'xy" gives null.
	 */
	private String getRegion(String corpo, Pattern pInicio, Pattern pFinal) {

		Matcher mInicio = pInicio.matcher(corpo);

		if (mInicio.find()) {

			Matcher mFinal = pFinal.matcher(corpo);

			if (mFinal.find(mInicio.end())) {
				return corpo.substring(mInicio.start(), mFinal.end());
			}
		}

		return null;
	}

	// Pega todas as expressões que possuem sql
	private void allCamAdcCalcSQL(JdbcWrapper connJDBC) throws MGEModelException {
		// Instância de novo objeto de comunicação com o banco de dados
		NativeSql exQCliente = new NativeSql(connJDBC);

		// Expressions are hashed as stored, with none of the object normalization, so any edit to
		// the text changes the hash; LIKE excludes null expressions.
		try {
			// Query que exclui todos os campos não calculados e que não contenham expressões
			// com o sql
			String getTddCam = "SELECT * FROM TDDCAM WHERE CALCULADO = 'S' "
					+ "AND ADICIONAL = 'S' AND (EXPRESSAO LIKE '%$sql%' OR EXPRESSAO LIKE '%type.sql%')";
			// Executa Query
			ResultSet rsCli = exQCliente.executeQuery(getTddCam);

			while (rsCli.next()) {
				String hash1 = DigestUtils.md5Hex(rsCli.getString("EXPRESSAO"));
				String hashcode = DigestUtils.md5Hex(hash1 + seedHashcode);

				// A repeated NUCAMPO keeps the last row.
				mapClienteCam.put(rsCli.getBigDecimal("NUCAMPO"),
						new ObjectCamInspector(rsCli.getString("NOMECAMPO"), rsCli.getString("NOMETAB"),
								rsCli.getBigDecimal("NUCAMPO").toString(), rsCli.getString("EXPRESSAO"), "", hashcode));
			}
			rsCli.close();

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(exQCliente);
		}
	}

	// Limpa os mapas de objetos modelo, objetos do cliente e campos do cliente
	public void clearHashMap() {

		// Leaves the blacklist and both table sets unchanged.
		mapModeloObjs.clear();
		mapClienteObjs.clear();
		mapClienteCam.clear();

	}

	// Getters de objetos especificos
	public Map<String, ObjectDbInspector> getMapClienteObjs() {
		// The getters return the live collections, so clearHashMap also empties maps a caller
		// still holds.
		return mapClienteObjs;
	}

	public Map<String, ArrayList<ObjectDbInspector>> getMapModeloObjs() {
		return mapModeloObjs;
	}

	public Map<BigDecimal, ObjectCamInspector> getMapClienteCam() {
		return mapClienteCam;
	}

	public HashSet<String> getSetTabOfSys() {
		return setTabOfSys;
	}

	public HashSet<String> getSetTabAd() {
		return setTabAd;
	}

}
