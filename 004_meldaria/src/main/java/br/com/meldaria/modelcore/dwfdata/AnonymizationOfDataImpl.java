/*
 * Rewrites outgoing SQL so that, for an authenticated user other than "0" and when the TSIPAR flag
 * PROTDADOSAVANC is 'S', each reference to a table with protected dictionary columns is swapped
 * for a parenthesised subselect whose columns apply per-user masking expressions.
 * theWholeDataProtectionPartIsHere drives the flow: buildContext normalizes the text, the shared
 * table list is loaded lazily, then applyRegexProtecData and convertQuery scan the query with
 * mainPatternForRegex, put temp-TABLE placeholders in place of table names and finally splice in
 * the cached subselects. Subselects and converted queries are cached per user in dataByUser. The
 * table list and parameter flag stay cached until a clear.cache message calls resetCache. An
 * optional JSON file, enabled by a system property, can turn on console output, inject a test
 * query and record each transformation.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.AnonymizationOfData;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.business.registroapuracao.PersistenceHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;

/**
 * Uma breve explicação do funcionamento da proteção de dados:
 * 
 * fillTablesCacheThatContainProtecFields Esta procedure, irá preencher o cache
 * de todas as tabelas que possuem regras de proteção de dados
 * 
 * mountLeftJoinDataDictionayAndTable - Esta procedure, irá estabelecer o
 * padrão/formato do ResultSet da select que iremos executar na tabela,
 * utilizando os dados do dicionário para configurar a clausula LEFT JOIN, Com
 * as informações como classificação do usuário (TSIEXU), classificação
 * (TDDPCO, TSICLA) e regra que desejamos utilizar para tratar os campos (CASE
 * WHEN)
 * 
 * fillSubselectFromATable - Esta procedure, irá montar uma subselect com o
 * resultado da query gerada pela procedure
 * mountLeftJoinDataDictionayAndTable e salvá-la no Cache
 * 
 * applyRegexProtecData - Esta procedure, ignora a conversão para certas telas
 * do aplicativo.
 * 
 * convertQuery - A procedure convertQuery internamente tem algumas etapas: 1ª -
 * Buscar se a query já foi convertida para a query JÁ PROTEGIDA 2ª - Se a query
 * não foi transformada ainda, vamos acionar a Regex que localiza fragmentos de
 * SQL na string da consulta 3ª - As consultas encontradas, serão populadas no
 * Cache, em uma estrutura que contém as SELECTS temporárias, por usuário
 * 
 */
public class AnonymizationOfDataImpl implements AnonymizationOfData, MessageReceiver {

	/**
	 * Lists every table with at least one column that carries a CLASSIFICACAO, REGRA or
	 * TPVISUALIZACAO property; the result fills tables, which decides whether a query is rewritten
	 * at all.
	 */
	static final String sqlTablesWithProtecFields = "SELECT DISTINCT(NOMETAB) FROM TDDCAM JOIN TDDPCO ON TDDCAM.NUCAMPO = TDDPCO.NUCAMPO WHERE TDDPCO.NOME = 'CLASSIFICACAO' OR TDDPCO.NOME = 'REGRA' OR TDDPCO.NOME = 'TPVISUALIZACAO'";
	/**
	 * Reads the global setting stored for user '0'; weMustAnonymizeTheData treats only the value
	 * 'S' as on.
	 */
	static final String sqlGetParam = "SELECT LOGICO FROM TSIPAR WHERE CHAVE LIKE 'PROTDADOSAVANC' AND CODUSU = '0'";
	
	/**
	 * Run by getMatchers over the normalized query. The capture groups take the text after FROM,
	 * JOIN, ON( or a NOLOCK marker, up to the next clause keyword, parenthesis or the trailing ";"
	 * that convertQuery appends. DOTALL lets the lazy group cross line breaks. replaceRegex then
	 * reduces each non-null group to a table name.
	 */
	static Pattern mainPatternForRegex = Pattern.compile(
			"(((?<=FROM)|(?<=JOIN)|(?<=join)|(?<=ON\\()|(?<=ON \\()||(?<=WHERE)WITH (NOLOCK)|WITH (NOLOCK))(.*?)( FULL| (?=ROW_NUMBER)| (?=WHERE)| (?=GROUP)| (?=left)| (?=LEFT)| (?=join)| (?=JOIN)| (?=ON)| (?=\\))| RIGHT| ORDER| GROUP| HAVING| (?=\\;))|JOIN ( ON| USING))",
			Pattern.DOTALL);

	static Pattern patternForTablesUpdate = Pattern.compile("(?<=UPDATE\\s).*(?=\\sSET)", Pattern.CASE_INSENSITIVE);
	static Pattern patternForFieldsUpdate = Pattern.compile("\\w+(?=.*=)", Pattern.CASE_INSENSITIVE);

	/**
	 * Names of tables with protected columns, shared by all users. An empty collection counts as
	 * "not loaded", so if the lookup finds no tables it is run again for each qualifying SELECT.
	 */
	private Collection<String> tables = java.util.Collections.synchronizedCollection(new ArrayList<>());
	/**
	 * Per-user caches keyed by user code; resetCache drops every user's entry at once.
	 */
	private Map<String, UserData> dataByUser = new ConcurrentHashMap<String, UserData>();
	/**
	 * The constructor subscribes to this domain and topic, and every message delivered through it
	 * triggers resetCache.
	 */
	public static final String DOMAIN_ANON_DATA = "anon.data";
	public static final String ANON_DATA_CLEAR_CACHE = "clear.cache";
	public static final String ANON_DATA_CLEAR_PARAM = "clear.param";

	/**
	 * Becomes true once the parameter has been read, even if the read failed; resetCache sets it
	 * back to false so the next query reloads it.
	 */
	static boolean paramRetInit = false;
	private static boolean anonymizationParamCache = false;
	/**
	 * Substrings removed from a captured fragment in replaceRegex so that join keywords left in
	 * the capture are not taken as the table name; they are removed wherever they occur in the
	 * fragment.
	 */
	public static final String[] undesirableAlias = { "INNER", "LEFT", "RIGHT", "FULL", "inner", "left", "right", "full",
			"JOIN","join","GROUP" };
	/**
	 * Resource ids of screens whose queries applyRegexProtecData returns unchanged, compared by
	 * exact string equality.
	 */
	public static final String[] undesirableScreens = {"br.com.meldaria.mgecom.mov.selecaodedocumento",
														"br.com.meldaria.com.mov.CentralNotas",
														"br.com.meldaria.mgecom.mov.PortalCompras",
														"br.com.meldaria.Viagensdetransporte",
														"br.com.meldaria.mgecom.cad.ordensdecarga",
														"br.com.meldaria.geracao.lote.gnre",
														"br.com.meldaria.mgecom.mov.PortalMovInternas",
														"br.com.meldaria.com.mov.CentralNotas",
														"br.com.meldaria.mge.RegistroModificacoes"};

	/**
	 * Markers that replaces puts in place of NOLOCK hints and the SQL-92 join comment, so they
	 * survive comment stripping and the regex scan; replacePlaceholders restores or removes them.
	 */
	private static final String nolockPlaceholder = "NOLOCKPLACEHOLDER";
	private static final String joinPlaceholder = "JOINPLACEHOLDER";
	/**
	 * Read once when the class loads. When true, readFile loads or creates the config file and
	 * adjustmentsInTheQueryAfterConversion may print and record transformations.
	 */
	private static final boolean executeFileConfis = Boolean
			.valueOf(System.getProperty("jape.anonymization.data.execute.file", "false"));
	/**
	 * Settings that readFile loads from the config file; they keep these defaults when the file
	 * feature is off or the file is missing.
	 */
	private static boolean debug = false;
	private static boolean showResultQuery = false;
	private static boolean executeJunit = false;
	private static boolean fileWasReadCache = false;
	private static String queryForTest = "";
	private static String dbType = "";
	private static String fileConfigsJSON = "";
	private static FileConfigs fileConfigs;
	private static JsonObject fileConfigsObject;
	private static Path configPath;
	/**
	 * Set by readFile. persistFile deletes and re-creates this file, so it relies on readFile
	 * having run first.
	 */
	File configFile = null;

	public AnonymizationOfDataImpl() {
		// Subscribes so that a clear.cache message empties this instance's caches.
		MessageBroadcaster.getSingleton().addReceiver(DOMAIN_ANON_DATA, ANON_DATA_CLEAR_CACHE, this);
	}

	@Override
	public void receive(Message msg) {
		// Any delivered message resets the caches, whatever its content.
		resetCache();
	}

	@Override
	public String theWholeDataProtectionPartIsHere(Connection connection, String commandToBeExecuted,
			Boolean sqlServer, Boolean oracle, Boolean mySQL, String schema) throws PersistenceException {
		// Returns the command unchanged for user "0", which is also getUser's fallback, and also
		// when the flag is off, for SELECT 1 probes, for text not starting with SELECT or WITH, on
		// MySQL, or when no cached table name appears. Any exception is wrapped in a
		// PersistenceException registered under CORE_E06207.
		try {
			User user = getUser();
			if (!user.userCode.equals("0")) {
				if (weMustAnonymizeTheData(connection)) {
					// On the first call only, readFile may substitute the configured test query
					// for the command.
					commandToBeExecuted = readFile(commandToBeExecuted);
					// Kept before normalization, so skipped screens and failed conversions get
					// back exactly the caller's text.
					String original = commandToBeExecuted;
					// buildContext also normalizes the text to uppercase on one line with single
					// spaces and no comments; the checks below compare against that form, so
					// "select 1" matches "SELECT 1".
					AnonymizationContext ctx = buildContext(connection, commandToBeExecuted, sqlServer, oracle, mySQL,
							schema, user);
					if (!ctx.query.equals("SELECT 1") && !ctx.query.equals("SELECT 1 FROM DUAL")) {
						if (doesTheRequestStarsWithSelect(ctx.query)) {
							if (!mySQL) {
								// The table list is loaded lazily; an empty result leaves the
								// cache empty, and the second check below then skips conversion.
								if (!areThereTablesInTheCache()) {
									fillTablesCacheThatContainProtecFields(connection);
								}

								// A plain substring test, so a cached name found anywhere in the
								// text triggers conversion; replaceRegex later decides table by
								// table.
								if (areThereTablesInTheCache() && doesTheRequestContainATableWithProtecFields(ctx.query)) {
									commandToBeExecuted = applyRegexProtecData(ctx, original);
								}
							}
						}
					}
				}
			}
			return commandToBeExecuted;
		} catch (Exception e) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06207", new PersistenceException(e));
		}
	}

	private String readFile(String commandToBeExecuted) throws IOException {
        // Runs only on the first call while the property is on. It reads
        // consultas-transformadas.txt from the working directory as JSON with the keys debug,
        // showResultQuery, queryForTest, executeJunit and infoQueries, then writes it back. If the
        // file is missing, it writes a default configuration with showResultQuery on. Exceptions
        // are swallowed, leaving whichever fields were already set.
        if (executeFileConfis) {
            if (!fileWasReadCache) {
                // Set before reading, so a failed read is not attempted again in this JVM.
                fileWasReadCache = true;
                boolean fileExists = false;
                    try {
                        configFile = new File("consultas-transformadas.txt");
                        fileExists = configFile.exists();
                        // Label stored in each InfoQuery that adjustmentsInTheQueryAfterConversion
                        // records.
                        dbType = (PersistenceHelper.isDatabaseOracle()) ? "oracle" : "sqlserver";
                        if (fileExists) {
                            configPath = configFile.toPath();
                            fileConfigsJSON = new String(Files.readAllBytes(configPath));
                            fileConfigsObject = new JsonParser().parse(fileConfigsJSON).getAsJsonObject();
                            Assert.assertTrue(fileConfigsObject.isJsonObject());
                            debug = fileConfigsObject.get("debug").getAsBoolean();
                            showResultQuery = fileConfigsObject.get("showResultQuery").getAsBoolean();
                            queryForTest = fileConfigsObject.get("queryForTest").getAsString();
                            ArrayList<InfoQuery> infoQueries = new ArrayList<>();
                            Gson gson = new Gson();
                            JsonElement infoQueriesStr = fileConfigsObject.get("infoQueries");
                            infoQueries = (ArrayList) gson.fromJson(infoQueriesStr,
                                    (Type) new TypeToken<List<InfoQuery>>() {
                                    }.getType());
                            executeJunit = fileConfigsObject.get("executeJunit").getAsBoolean();
                            fileConfigs = new FileConfigs(debug, showResultQuery, queryForTest, executeJunit,
                                    infoQueries);
                            persistFile(fileConfigsJSON);
                            // The test query replaces the command only on this first call; later
                            // calls run their own commands.
                            if (!queryForTest.equals("")) {
                                commandToBeExecuted = queryForTest;
                            }
                        } else {
                            fileConfigs = new FileConfigs(false, true, "", false, new ArrayList<>());
                            fileConfigsToJSON();
                            persistFile(fileConfigsJSON);
                        }
                    } catch (Exception ex) {
                    }

                }
            }
        return commandToBeExecuted;
    }

    private boolean weMustAnonymizeTheData(Connection conn) {
		// The TSIPAR value is cached in static fields shared by all instances. If the query fails
		// or returns no row, the previous value stays, which is false the first time.
		if (!paramRetInit) {
			if (debug) {
				System.out.println("-------------------------------------------------------------");
				System.out.println(" [LGPD] - " + "ESTAMOS RESETANDO O PARAMETRO OU ESTAMOS BUSCANDO ELE PELA PRIMEIRA VEZ: ");
				System.out.println(" [LGPD] - " + "CACHE " + ((paramRetInit) ? "LIGADO" : "DESLIGADO"));
			}
			// Set before querying, so a failing read is not retried until resetCache clears the
			// flag.
			paramRetInit = true;
			ResourceLock.LockHandle lock = null;
			try {
				Statement stmt = null;
				ResultSet rs = null;
				try {
					stmt = conn.createStatement();
					rs = stmt.executeQuery(sqlGetParam);
					if (rs != null && rs.next()) {
						if (debug)
							System.out.println(" [LGPD] - " + "VALOR DA VARIAVEL NO BANCO: " + rs.getString(1));
						// Only an exact "S" turns protection on; null or any other value turns it
						// off.
						anonymizationParamCache = "S".equals(rs.getString(1));
					}
				} catch (Exception ex) {
					// ignore
				} finally {
					try {
						if (rs != null)
							rs.close();
						if (stmt != null)
							stmt.close();
					} catch (SQLException ex) {
					}
				}
			} finally {
				if (lock != null)
					lock.release();
			}
			if (debug) {
				System.out.println(" [LGPD] - " + ((anonymizationParamCache) ? "DEVEMOS ANONIMIZAR" : "NAO DEVEMOS ANONIMIZAR"));
				System.out.println("-------------------------------------------------------------");
			}
		}
		return anonymizationParamCache;
	}

	public void fillTablesCacheThatContainProtecFields(Connection conn) {
		Statement stmt = null;
		ResultSet rs = null;
		// Resetting first also clears every user's cached subselects and converted queries and
		// forces the parameter to be read again. If the query fails, the list is left partial or
		// empty.
		this.resetCache();
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlTablesWithProtecFields);
			if (rs != null) {
				while (rs.next()) {
					this.addTable(rs.getString(1));
				}
			}
		} catch (Exception ex) {
			// ignore
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException ex) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException ex) {
			}
		}
	}

	/*
	 * A função é usada para montar a subselect para a tabela Na query montada É
	 * preciso verificar 3 regras: 1ºAs permições padrão do usuário 2ºAs
	 * exceções de permissões do usuário 3ºAs regras padrões do grupo e do
	 * usuário para a tabela, coluna e classificação
	 */
	private String mountLeftJoinDataDictionayAndTable(String table, AnonymizationContext ctx) {
		Statement stmt = null;
		ResultSet rs = null;
		String resultSetDictionaryFiedls = "";
		try {
			// For MySQL neither dialect block below applies, but theWholeDataProtectionPartIsHere
			// never calls this for MySQL.
			stmt = ctx.connection.createStatement();

			String useLikeOrNot = "";
			String schemaColumns = "";
			String notEquals = "";
			String aliasLeftJoin = "";
			String ownerDB = "";

			if (ctx.dbType == DbType.SQL_SERVER) {
				schemaColumns = "INFORMATION_SCHEMA.COLUMNS";
				useLikeOrNot = " LIKE ";
				notEquals = " NOT LIKE ";
				aliasLeftJoin = " AS ";
				ownerDB = "DB.TABLE_SCHEMA";
			} 
			
			if (ctx.dbType == DbType.ORACLE) {
				schemaColumns = "ALL_TAB_COLUMNS";
				useLikeOrNot = " = ";
				notEquals = " != ";
				aliasLeftJoin = "";	
				ownerDB = "DB.OWNER";
			}			

			// Builds one row per physical column of the table in ctx.schema, joined to the TDDCAM
			// field, its classification, rule and view properties, and the user, column and group
			// exceptions in TSIEXU, TSIEXC and TSIEXG. The 'M' branch yields the bare column. The
			// 'A' branch yields a masking expression chosen by TIPCAMPO (S, N, F, I, D, H), taken
			// from TSIMASANO.APLICAFUNC or else a default SNK_ANONIMIZA_DADOS_* call. Otherwise
			// the rule function or the column is used. FIELDNAME in each template is replaced by
			// the column name, and user code, table and schema are concatenated into the SQL text.
			String sqlMainleftJoin = "SELECT \n  CASE\n   WHEN (\n     TSIEXU.TIPOVISU " + useLikeOrNot + " 'M' \n"
					+ "     AND TSIEXC.TIPOVISU IS NULL \n" + "    OR TSIEXC.TIPOVISU " + notEquals + " 'A' \n"
					+ "    ) \n" + "    OR ( \n" + "      TSIEXC.TIPOVISU " + useLikeOrNot + " 'M' \n" + "    ) \n"
					+ "    OR (\n" + "      TSIEXG.TIPOVISU " + useLikeOrNot + " 'M' \n"
					+ "      AND TSIEXC.TIPOVISU IS NULL\n" + "    OR TSIEXC.TIPOVISU " + notEquals + " 'A' \n"
					+ "    ) \n" + "    THEN DB.COLUMN_NAME \n" + "   WHEN ( \n" + "    TSIEXU.TIPOVISU " + useLikeOrNot
					+ " 'A' \n" + "   ) \n" + "   OR ( \n" + "    TSIEXC.TIPOVISU " + useLikeOrNot + " 'A' \n"
					+ "    AND TSIEXU.TIPOVISU IS NULL \n" + "   ) \n" + "   OR ( \n"
					+ "    TSIEXG.TIPOVISU " + useLikeOrNot + " 'A' \n"
					+ "    AND TSIEXC.TIPOVISU IS NULL \n" + "  ) \n" + "   THEN ( \n"
					+ "    CASE TDDCAM.TIPCAMPO \n" + "     "
					// REGRA PARA ANONIMIZAR ESTRINGS
					+ ""
					+ "WHEN 'S' "
					+ "\n THEN REPLACE(\n " + "COALESCE (TSIMASANO.APLICAFUNC,'SNK_ANONIMIZA_DADOS_STRING(FIELDNAME,\"TOTAL\") AS FIELDNAME'),\n"
					+ " 'FIELDNAME',\n DB.COLUMN_NAME\n" + ") \n"
					// REGRA PARA ANONIMIZAR NÚMEROS
					+ " " 
					+ "WHEN 'N' "
					+ "\n THEN REPLACE(\n " + ""
					+ "COALESCE (TSIMASANO.APLICAFUNC,'SNK_ANONIMIZA_DADOS_NUMBER(FIELDNAME,\"NUMBER\") AS FIELDNAME'),\n"
					+ " 'FIELDNAME',\n DB.COLUMN_NAME\n" + ") \n"
					// REGRA PARA ANONIMIZAR REAIS
					+ "  " + ""
					+ "WHEN 'F' "
					+ "\n THEN REPLACE(\n " + ""
					+ "COALESCE (TSIMASANO.APLICAFUNC,'SNK_ANONIMIZA_DADOS_NUMBER(FIELDNAME,\"NUMBER\") AS FIELDNAME'),\n"
					+ " 'FIELDNAME',\n DB.COLUMN_NAME\n" + ") \n"
					// REGRA PARA ANONIMIZAR INTEIROS
					+ "  " + "  " 
					+ "WHEN 'I' "
					+ "\n THEN REPLACE(\n " + ""
					+ "COALESCE (TSIMASANO.APLICAFUNC,'SNK_ANONIMIZA_DADOS_NUMBER(FIELDNAME,\"NUMBER\") AS FIELDNAME'),\n"
					+ "  " + "'FIELDNAME',\n DB.COLUMN_NAME\n" + ") \n"
					// REGRA PARA ANONIMIZAR CAMPOS DE DATA
					+ "   "
					+ "WHEN 'D' "
					+ "\n THEN REPLACE(\n " + ""
					+ "COALESCE (TSIMASANO.APLICAFUNC,'SNK_ANONIMIZA_DADOS_DATE(FIELDNAME,\"YEAR\")     AS FIELDNAME'),\n"
					+ "   " + "'FIELDNAME',\n DB.COLUMN_NAME\n" + ") \n"
					// REGRA PARA ANONIMIZAR CAMPOS DE DATA-HORA
					+ "    "
					+ "WHEN 'H' "
					+ "\n THEN REPLACE(\n " + ""
					+ "COALESCE (TSIMASANO.APLICAFUNC,'SNK_ANONIMIZA_DADOS_DATE(FIELDNAME,\"YEAR\")     AS FIELDNAME'),\n"
					+ "   " + "'FIELDNAME',\n DB.COLUMN_NAME\n" + ") \n" + "    " + "END \n" + "   "
					+ ") \n ELSE REPLACE("
					+ "\n" + "    " + "COALESCE (" + "\n" + "     TSIMASANO.APLICAFUNC, DB.COLUMN_NAME\n" + "    ), \n"
					+ "    'FIELDNAME'," + "\n" + "    " + "DB.COLUMN_NAME\n" + "   ) END " + aliasLeftJoin + " DATA_ANONYMIZATION " + "\n"
					+ "FROM " +  " " + schemaColumns + " " +" DB " + "\n" + "LEFT JOIN TDDCAM ON DB.TABLE_NAME = TDDCAM.NOMETAB "
					+ "\n" + "AND DB.COLUMN_NAME = TDDCAM.NOMECAMPO " + "\n" + "LEFT JOIN TDDPCO ON TDDCAM.NUCAMPO = TDDPCO.NUCAMPO "
					+ "\n" + "AND TDDPCO.NOME = 'CLASSIFICACAO' " + "\n" + "LEFT JOIN TSICLA ON TSICLA.CODCLA "+ useLikeOrNot + " TDDPCO.VALOR "
					+ "\n" + "LEFT JOIN TSIEXU ON TSIEXU.CODCLA = TSICLA.CODCLA " + "\n" + "AND TSIEXU.CODUSU = "
					+ ctx.userCode + " " + "\n" + "AND TSIEXU.TIPOVISU " + notEquals + " 'N' " + "\n"
					+ "LEFT JOIN TSIEXC ON TSIEXC.NOMETAB = TDDCAM.NOMETAB " + "\n" + "AND TSIEXC.NOMECAMPO = TDDCAM.NOMECAMPO "
					+ "\n" + "AND TSIEXC.CODUSU = " + ctx.userCode + " " + "\n" + "LEFT JOIN TSIUSU ON TSIUSU.CODUSU = "
					+ ctx.userCode + " " + "\n" + "LEFT JOIN TSIEXG ON TSIEXG.CODCLA = TSICLA.CODCLA " + "\n"
					+ "AND TSIUSU.CODGRUPO = TSIEXG.CODGRUPO " + "\n" + "AND TSIUSU.CODUSU = " + ctx.userCode + " "
					+ "\n" + "LEFT JOIN TDDPCO "+ aliasLeftJoin +" CLASS_REGRA ON TDDCAM.NUCAMPO = CLASS_REGRA.NUCAMPO " + "\n"
					+ "AND CLASS_REGRA.NOME = 'REGRA' " + "\n" + "LEFT JOIN TSIMASANO ON TSIMASANO.CODMASANO " + useLikeOrNot + " CLASS_REGRA.VALOR " + "\n" + "LEFT JOIN TDDPCO " + aliasLeftJoin + " CLASS_VISUALIZACAO"
					+ " ON TDDCAM.NUCAMPO = CLASS_VISUALIZACAO.NUCAMPO " + "\n"
					+ "AND CLASS_VISUALIZACAO.NOME = 'TPVISUALIZACAO' " + "\n"
					+ "LEFT JOIN TSIANON ON TSIANON.CODANON " + useLikeOrNot + " CLASS_VISUALIZACAO.VALOR " + "\n" + "WHERE "
					+ "\n" + "DB.COLUMN_NAME IS NOT NULL" + " "+ "\n" + "AND DB.TABLE_NAME = '" + table + "' " + "\n"
					+ "AND " + ownerDB + " = '" + ctx.schema + "' " + "\n";

			rs = stmt.executeQuery(sqlMainleftJoin);
			String columnValue = "";
			if (rs != null) {
				// For TGFPAR, masking expressions are wrapped so that rows with TIPPESSOA = 'J'
				// show the raw column. For example, X(NOMEPARC,"TOTAL") AS NOMEPARC becomes CASE
				// WHEN (TIPPESSOA = 'J') THEN NOMEPARC ELSE X(NOMEPARC,"TOTAL") END AS NOMEPARC.
				// The alias is used as the column name, which works because FIELDNAME filled in
				// both.
				boolean isTfgpar = table.equalsIgnoreCase("TGFPAR");
				while (rs.next()) {
					if (rs.getString(1) != null) {
						if (isTfgpar && rs.getString(1).startsWith("SNK_ANONIMIZA")) {
							String columnAndAlias = rs.getString(1);
							String alias = columnAndAlias.substring(columnAndAlias.indexOf(" AS ") + " AS ".length(),
									columnAndAlias.length());
							columnValue = " CASE WHEN (TIPPESSOA = 'J') THEN " + alias + " ELSE "
									+ columnAndAlias.replace(" AS", " END AS ");
						} else {
							columnValue = rs.getString(1);
						}
						
						/** Qualifica as funções de anonimização com o schema **/
						columnValue = columnValue.replace("SNK_ANONIMIZA_", ctx.schema + ".SNK_ANONIMIZA_");
							
						// Joins the non-null rows with ", " in result-set order. On an
						// SQLException the method returns whatever it had gathered, possibly an
						// empty string.
						resultSetDictionaryFiedls = ((resultSetDictionaryFiedls == "") ? columnValue
								: (resultSetDictionaryFiedls + ", " + columnValue));
					}
				}
			}
		} catch (SQLException e) {
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
		}
		return resultSetDictionaryFiedls;
	}

	public static User getUser() {
		// Any failure, such as having no current authentication, yields user code "0", which the
		// entry point treats as exempt; userName is then null.
		try {
			AuthenticationInfo auth = AuthenticationInfo.getCurrent();
			User user = new User();
			user.userName = auth.getName();
			user.userCode = auth.getUserID().toString();
			return user;
		} catch (Exception e) {
			User user = new User();
			user.userCode = BigDecimal.ZERO.toString();
			return user;
		}
	}

	private Boolean doesTheRequestStarsWithSelect(String commandToBeExecuted) {
		// Case-sensitive, so it relies on the uppercasing done in replaces.
		return commandToBeExecuted.startsWith("SELECT") || commandToBeExecuted.startsWith("WITH");
	}

	private Boolean doesTheRequestContainATableWithProtecFields(String commandToBeExecuted) {
		Boolean isNeededProcessing = false;
		for (String table : getTables()) {
			if (commandToBeExecuted.contains(table)) {
				isNeededProcessing = true;
				break;
			}
		}
		return isNeededProcessing;
	}

	private String fillSubselectFromATable(String table, AnonymizationContext ctx, Boolean debug) {
		// Produces "( SELECT cols FROM TABLE )" and caches it for this user. An empty column list
		// returns an empty string and caches nothing.
		String subselect = "";
		String resultSetDictionaryFiedls = "";

		resultSetDictionaryFiedls = mountLeftJoinDataDictionayAndTable(table, ctx);

		// The templates' double quotes become SQL single quotes here, and the next step stores
		// every single quote as a double quote; replacePlaceholders turns them back into single
		// quotes when it splices the subselect in.
		resultSetDictionaryFiedls = resultSetDictionaryFiedls.replaceAll("\"", "'");
		if (resultSetDictionaryFiedls != "") {
			subselect = "( SELECT " + resultSetDictionaryFiedls + " FROM " + table + " )";
			subselect = subselect.replace("'", "\"");

			putSubSelect(ctx.userCode, table, subselect);
		}
		return subselect;
	}

	private String applyRegexProtecData(AnonymizationContext ctx, String original ) throws Exception {
		// Queries from a listed screen are returned in their original form. Any exception during
		// conversion is printed and also leads to the original text being returned.
		try {
			ServiceContext currentContext = ServiceContext.getCurrent();
			if (currentContext != null) {
				String currentResourceId = StringUtils.getEmptyAsNull(currentContext.getResourceId());
				if (currentResourceId != null) {
					for (String undesirableScreen : undesirableScreens) {
						if (currentResourceId.equals(undesirableScreen)) {
							return original;
						}
					}
				}
			}
			return convertQuery(ctx, original);
		}catch (Exception e) {
			System.out.println("[LGPD] Erro lançado:");
			e.printStackTrace();
		}	return original;
	}

	private String convertQuery(AnonymizationContext ctx, String original) {
		// Looks in the per-user cache keyed by the hash of the normalized query. On a miss, " ;"
		// is appended so the regex's final terminator alternative can close the last fragment.
		// getMatchers then places placeholders, replacePlaceholders splices in the subselects, and
		// the adjustments strip the suffix. The result is cached under the text as it was before
		// the append.
		String convertedQuery;
		String sanitizedQuery = ctx.query;
		convertedQuery = getQueryConverted(ctx.userCode, sanitizedQuery);
		if (convertedQuery != null) {
			return convertedQuery;
		}
		ArrayList<String> subqueryPlaceholders = new ArrayList<>();
		ctx.query = ctx.query + " ;";
		Matcher matcher = mainPatternForRegex.matcher(ctx.query);
		getMatchers(ctx, subqueryPlaceholders, matcher);
		replacePlaceholders(ctx, subqueryPlaceholders);
		adjustmentsInTheQueryAfterConversion(ctx, original, sanitizedQuery);
		putQueryConverted(ctx.userCode, sanitizedQuery, ctx.query);
		return ctx.query;
	}

	private void adjustmentsInTheQueryAfterConversion(AnonymizationContext ctx, String original, String sanitizedQuery) {
		// Removes the two-character " ;" that convertQuery appended.
		ctx.query = ctx.query.substring(0, ctx.query.length() - 2);
		ctx.query = ctx.query.replace("ROW_NUMBER( )", "ROW_NUMBER()");
		ctx.query = ctx.query.replace("}", "}\n");
		// When the result has more '(' than ')', each "?) ) " gets one extra ')'; with 5 opening
		// and 4 closing parentheses, every such occurrence gains one.
		Integer openParenthesis = countOccurrences('(', ctx.query);
		Integer closeParenthesis = countOccurrences(')', ctx.query);
		if (closeParenthesis < openParenthesis)
			ctx.query = ctx.query.replace("?) ) ", "?)) ) ");
		ctx.query = ctx.query.replace("( SELECT", "(SELECT");
		// With the file feature and showResultQuery on, prints the three versions of the query,
		// adds an InfoQuery and rewrites the config file with it.
		if (executeFileConfis) {
			if (showResultQuery) {
				System.out.println("-------------------------------------------------------------");
				System.out.println(" ");
				System.out.println(" [LGPD] - CONSULTA ORIGINAL: ");
				System.out.println(" " + original);
				System.out.println(" ");
				System.out.println("-------------------------------------------------------------");
				System.out.println(" [LGPD] - CONSULTA SANITIZADA: ");
				System.out.println(" " + sanitizedQuery);
				System.out.println(" ");
				System.out.println("-------------------------------------------------------------");
				System.out.println(" [LGPD] - CONSULTA TRANSFORMADA: ");
				System.out.println(" " + ctx.query);
				System.out.println(" ");
				System.out.println("-------------------------------------------------------------");
				fileConfigs.infoQueries.add(new InfoQuery(original, ctx.query, dbType));
				fileConfigsToJSON();
				persistFile(fileConfigsJSON);
			}
		}
	}

	private void fileConfigsToJSON() {
		Gson gson = new Gson();
		fileConfigsJSON = gson.toJson(fileConfigs);
	}

	public static int countOccurrences(char caracter, String text) {
		// Counts with a linear scan and returns 0 for empty text; for '(' in "F(A(B))" the result
		// is 2.
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == caracter) {
				count++;
			}
		}
		return count;
	}

	private void getMatchers(AnonymizationContext ctx, ArrayList<String> subqueryPlaceholders, Matcher matcher) {
		if (debug)
			System.out.println("-------------------------------------------------------------");
		// The Matcher was created on the text as it was before any edits, so it keeps scanning
		// that text while ctx.query is rewritten. Groups are read from 1 upward until the first
		// null group. Empty captures, lone parentheses and LEFT are skipped, and "JOIN " is
		// removed. A comma list such as "TGFPAR P, TGFCAB C" is split and each part handled
		// separately.
		while (matcher.find()) {
			int matcherGroup = 1;
			while (matcher.group(matcherGroup) != null) {
				String match = matcher.group(matcherGroup).trim();
				if (!match.equals("") && !match.equals(")") && !match.equals("(") && !match.equals("LEFT")) {
					match = match.replace("JOIN ", "");
					if (match.contains(",")) {
						String[] commaTables = match.split(",");
						for (String commaTable : commaTables) {
							ctx.query = replaceRegex(commaTable, ctx, subqueryPlaceholders, debug);
						}
					} else {
						String commaTable = match.trim();
						ctx.query = replaceRegex(commaTable, ctx, subqueryPlaceholders, debug);
					}
				}
				matcherGroup += 1;
			}
		}
		if (debug)
			System.out.println("-------------------------------------------------------------");
	}

	private void replaces(AnonymizationContext ctx) {
		/** NO LOCK **/
		normalizeNolock(ctx);

		/** SQL92 JOINED TABLES **/
		ctx.query = ctx.query.replace("/*SQL_92_JOINED_TABLES*/", joinPlaceholder);

		/** Backup tokens do SQL **/
		StringBuffer buffer = new StringBuffer(ctx.query);
		// Quoted parts are set aside before comment stripping and uppercasing and returned at the
		// end, so literals keep their case and a "--" inside them is not taken for a comment.
		Map singleQuotes = StringUtils.removeTokens(buffer, "''", "C");
		Map quotes = StringUtils.removeTokens(buffer, "\"\"", "S");

		/** Comentários **/
		ctx.query = buffer.toString().replaceAll("(--.*)|(((\\/\\*)+?[\\w\\W]+?(\\*\\/)+))", "");

		/** Tudo em uma linha só. **/
		ctx.query = ctx.query.replaceAll("(\\r?\\n)", " ");
		ctx.query = ctx.query.toUpperCase();

		/** Parenteses **/
		ctx.query = ctx.query.replace("(", " ( ");
		ctx.query = ctx.query.replace(")", " ) ");

		/** Espaços desnecessários **/
		ctx.query = ctx.query.trim().replaceAll("\\s+", " ");

		/** Ponto e vírgula no fim da consulta **/
		if (ctx.query.endsWith(";")) {
			ctx.query = ctx.query.substring(0, ctx.query.length() - 1);
		}

		/** Devolve os tokens **/
		buffer = new StringBuffer(ctx.query);
		StringUtils.rollbackTokens(buffer, singleQuotes, "C");
		StringUtils.rollbackTokens(buffer, quotes, "S");
		ctx.query = buffer.toString();
	}

	private void normalizeNolock(AnonymizationContext ctx) {
		// Padroniza nolock no comment
		ctx.query = ctx.query.replace("/*${no.lock}*/", nolockPlaceholder);

		// Padroniza nolock with nolock
		ctx.query = ctx.query.replaceAll("(?i)" + java.util.regex.Pattern.quote("with(nolock)"), nolockPlaceholder);
		ctx.query = ctx.query.replaceAll("(?i)" + java.util.regex.Pattern.quote("with (nolock)"), nolockPlaceholder);
		ctx.query = ctx.query.replaceAll("(?i)" + java.util.regex.Pattern.quote("(nolock)"), nolockPlaceholder);

		// The hint is kept, as a marker, only on SQL Server; on other databases every marker is
		// deleted.
		if (ctx.dbType == DbType.SQL_SERVER && ctx.query.contains(nolockPlaceholder)) {
			ctx.queryHasNoLock = true;
		} else {
			ctx.queryHasNoLock = false;
			ctx.query = ctx.query.replace(nolockPlaceholder, "");
		}
	}

	private void replacePlaceholders(AnonymizationContext ctx, ArrayList<String> placeholders) {
		// Restores the join comment and removes the remaining NOLOCK markers, because the hint is
		// put back inside each subselect that needs it. Each placeholder has the form
		// temp-TABLE[-nolock][-alias], so split("-")[1] gives TABLE. The cached subselect gets its
		// single quotes back and, when needed, WITH (NOLOCK) before its final ")". When the
		// reference had no alias, the table name is appended as one, so "temp-TGFPAR-alias"
		// becomes "( SELECT ... FROM TGFPAR ) TGFPAR". Every space-delimited occurrence of the
		// placeholder is replaced.
		ctx.query = ctx.query.replace(joinPlaceholder, "/*SQL_92_JOINED_TABLES*/");
		if (ctx.queryHasNoLock) {
			ctx.query = ctx.query.replace(nolockPlaceholder, "");
		} 
		for (int position = 0; position < placeholders.size(); position++) {
			String placeholder = placeholders.get(position);
			String table = placeholder.split("-")[1];
			String query = getSubSelect(ctx.userCode, table);
			if (debug)
				System.out.println("[LGPD] Posicionando subconsulta da tabela " + table + " para o usuário "
						+ ctx.userCode + " no placeholder " + placeholder + " .");
			query = query.replace("\"", "'");
			if (placeholder.contains("-nolock")) {
				int lastParentheses = query.lastIndexOf(")");
				query = query.substring(0, lastParentheses) + " WITH (NOLOCK) "
						+ query.substring(lastParentheses);
			}
			if (placeholder.contains("-alias")) {
				query += " " + table;
			}
			
			String tempQuery = ctx.query.replace(" " + placeholder + " ", " " + query + " ");
		
			// Restores the second name when the alias equalled the table: "TGFPAR TGFPAR" became
			// "temp-TGFPAR temp-alias-tableName", and now ends up as "( SELECT ... ) TGFPAR".
			tempQuery = tempQuery.replace(" temp-alias-tableName ", " " + table + " ");
						
			ctx.query = tempQuery;
		}
	}

	private String replaceRegex(String tableAndAliasCaptured, AnonymizationContext ctx, ArrayList<String> subqueryPlaceholders, Boolean debug) {
		if(tableAndAliasCaptured.contains("\\-\\-")) { 
			return ctx.query;
		}
        
		// Reduces a captured fragment to "TABLE [ALIAS]" and hands it on when it names a table; it
		// returns ctx.query, rewritten or not.
		tableAndAliasCaptured = getOnlyOneTableAndItsAlias(tableAndAliasCaptured);
		tableAndAliasCaptured = findTable(tableAndAliasCaptured);
		for(String undesirable : undesirableAlias) {
			tableAndAliasCaptured = tableAndAliasCaptured.replace(undesirable, "");
		}

		// A fragment that still holds a nested FROM, as in a subquery, is cut down to the text
		// after it.
		if(tableAndAliasCaptured.contains("FROM ")) {
			tableAndAliasCaptured = getStringAfterFROM(tableAndAliasCaptured);
		}
		tableAndAliasCaptured = tableAndAliasCaptured.replace(joinPlaceholder, "");
		boolean hasNoLock = false;
		// The fragment's marker matters only when the query kept its NOLOCK hints, that is, on SQL
		// Server.
		if (ctx.queryHasNoLock) {
			if(tableAndAliasCaptured.contains(nolockPlaceholder)) {
			hasNoLock = true;
			tableAndAliasCaptured = tableAndAliasCaptured.replace(nolockPlaceholder, "");
			}
		}
		
		tableAndAliasCaptured = tableAndAliasCaptured.trim().replaceAll(" +", " ");
		// For "TGFPAR P", words and separateBySpace are both [TGFPAR, P]; words splits on any run
		// of non-word characters, while separateBySpace splits at the first space only.
		String[] words = tableAndAliasCaptured.split("([\\W\\s]+)");
		String[] separateBySpace = tableAndAliasCaptured.split(" ",2);

		String table = "";
		// The first token is accepted as a table only if it is not empty, WHERE, ON, BY, SELECT, 0
		// or 1, and has no parenthesis, quote, dot or "--". A dotted name such as "DBO.TGFPAR" is
		// therefore left unchanged.
		if(!separateBySpace[0].equals("SELECT") ||!separateBySpace[0].contains("SELECT ")) { 
			if(!separateBySpace[0].equals(" ")) { 
				if(!separateBySpace[0].equals("SELECT")) { 
					if(!separateBySpace[0].contains("--")) {
						if(!separateBySpace[0].equals("")) {
							if(!separateBySpace[0].contains("(")) {
								if(!separateBySpace[0].contains("'")) {
									if(!separateBySpace[0].contains(")")) {
										if(!separateBySpace[0].contains(".")) { 
											if(!separateBySpace[0].equals("SELECT")) {
												if(!separateBySpace[0].equals("WHERE")) {
													if(!separateBySpace[0].equals("ON")) {
														if(!separateBySpace[0].equals("1")) {
															if(!separateBySpace[0].equals("BY")) {
																if(!separateBySpace[0].equals("0")) {
																	table = separateBySpace[0];
																	if(debug)
																		System.out.println(" [LGPD] - " + "TABLE: " + table);
																}
															}		
														}
													}	
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		boolean aliasEqualsTableName = false;
		// An alias counts only when the fragment has exactly two words and the rest has no "(" or
		// "*". "TGFPAR P" has an alias; "TGFPAR" alone gets the -alias suffix; "TGFPAR TGFPAR"
		// sets aliasEqualsTableName.
		if (!table.equals("")) {
			Boolean hasAlias = false;
			if (words.length == 2 && separateBySpace.length >= 2) {
				String aliasWithoutAS = separateBySpace[1];

				if (!aliasWithoutAS.contains("(") && !aliasWithoutAS.contains("*")) {
					hasAlias = true;
					aliasEqualsTableName = words[0].equals(words[1]);
				}
			}
			getSubselectAndInsertPlaceholder(ctx, table, subqueryPlaceholders, hasNoLock, hasAlias, debug, aliasEqualsTableName);
		}

		return ctx.query;
	}
	
	private void getSubselectAndInsertPlaceholder(AnonymizationContext ctx, String table, ArrayList<String> subqueryPlaceholders, Boolean hasNoLock, Boolean hasAlias, Boolean debug, boolean aliasEqualsTableName) {
		// Only cached protected tables are rewritten; names containing a space are skipped. The
		// per-user subselect is reused or built, and the placeholder's suffixes record the NOLOCK
		// hint and a missing alias. Each call replaces only the first remaining space-delimited
		// occurrence; since earlier ones are already placeholders, repeated references are handled
		// one at a time. The placeholder list holds no duplicates.
		if (table.contains(" ")) {
		} 
		else {
			if (isContainsTable(table)) {
				if(debug)
					System.out.println(" [LGPD] - " + "TABLE: " + table);
				String convertedSubselect = getSubSelect(ctx.userCode, table);

				if (convertedSubselect == null) {
					convertedSubselect = fillSubselectFromATable(table, ctx, debug);
				}

				if (convertedSubselect != null) {
					String placeholder = "temp-" + table;

					if (hasNoLock) {
						placeholder += "-nolock";
					}
					if (!hasAlias) {
						placeholder += "-alias";
					}
					if (!subqueryPlaceholders.contains(placeholder)) {
						subqueryPlaceholders.add(placeholder);
					}

					if (debug)
						System.out.println("[LGPD] Subconsulta encontrada / criada para o usuário "
								+ ctx.userCode + ". Placeholder " + placeholder + " posicionado.");

					ctx.query = replaceFirstOccurrence(ctx.query, " " + table + " ", " " + placeholder + " ", aliasEqualsTableName);
				}
			}
		}
	}

	private String getStringAfterFROM(String tableAndAliasCaptured) {
		// Expressão regular para extrair a substring APÓS o primeiro "from"
		String regex = "(?i)(?<=FROM)[^']*";
		java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex);
		Matcher matcher = pattern.matcher(tableAndAliasCaptured);

		if (matcher.find()) {
			return tableAndAliasCaptured = matcher.group(0);
		}
		return tableAndAliasCaptured;
	}

	private String getOnlyOneTableAndItsAlias(String tableAndAliasCaptured) {
		// Drops the text before the first JOIN, so "A JOIN TGFCAB C" becomes "JOIN TGFCAB C";
		// replaceRegex later strips the JOIN word through undesirableAlias.
		if(tableAndAliasCaptured.contains("JOIN")) {			
			int iend = tableAndAliasCaptured.indexOf("JOIN");
		    if (iend != -1) {
		        String  newTableAndAliasCaptured= tableAndAliasCaptured.substring(0 , iend);
		        tableAndAliasCaptured = tableAndAliasCaptured.replace(newTableAndAliasCaptured, ""); 
		    }
		}
		return tableAndAliasCaptured;
	}

	public String findTable(String tableAndAliasCaptured) {
		// With a nested FROM closed by ')', returns the text between them, using the first ')'
		// because of the lazy match; "SELECT X FROM TGFPAR P)" gives "TGFPAR P".
		if(tableAndAliasCaptured.contains("FROM ") && tableAndAliasCaptured.contains(")")) {			
			String firstString = "FROM ";
			String secondString = ")";
	
			String regexString = java.util.regex.Pattern.quote(firstString) + "(.*?)" + java.util.regex.Pattern.quote(secondString);
			java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regexString);
			Matcher matcher = pattern.matcher(tableAndAliasCaptured);
	
			
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return tableAndAliasCaptured;
	}
	
	private String replaceFirstOccurrence(String text, String search, String replace, boolean aliasEqualsTableName) {
			// Quoting makes the search text literal and keeps '$' or '\' in the replacement from
			// being read as regex syntax. A second replaceFirst marks the alias that repeats the
			// table name.
			String result = text.replaceFirst(java.util.regex.Pattern.quote(search), Matcher.quoteReplacement(replace));
			if (aliasEqualsTableName) {
				result = result.replaceFirst(java.util.regex.Pattern.quote(search), Matcher.quoteReplacement(" temp-alias-tableName "));				
			}
		return result;
	}

	public void putSubSelect(String userCode, String table, String subSelect) {
		UserData ud = getUserData(userCode);
		ud.tableVsSubselect.put(table, subSelect);
	}

	public String getSubSelect(String userCode, String table) {
		return getUserData(userCode).tableVsSubselect.get(table);
	}

	public void putQueryConverted(String userCode, String query, String convertedQuery) {
		UserData ud = getUserData(userCode);
		// Keyed by String.hashCode of the normalized query text.
		ud.queryVsConvertedQuery.put(query.hashCode(), convertedQuery);
	}

	public String getQueryConverted(String userCode, String query) {
		return getUserData(userCode).queryVsConvertedQuery.get(query.hashCode());
	}

	public void resetCache() {
		// Clears the shared table list and every user's caches, and forces the TSIPAR parameter to
		// be read again; both receive and fillTablesCacheThatContainProtecFields call it.
		tables.clear();
		
		dataByUser.clear();
		paramRetInit = false;
		if (debug) {
			System.out.println("-------------------------------------------------------------");
			System.out.println(" [LGPD] - " + "RECEBEMOS UM SINAL PARA RESETAR O CACHE E VAMOS BUSCAR NOVAMENTE O PARAMETRO DA PROTECAO DE DADOS");
			System.out.println("-------------------------------------------------------------");
		}
	}

	private UserData getUserData(String userCode) {
		// Creates an empty entry the first time a user code is seen.
		UserData ud = dataByUser.get(userCode);

		if (ud == null) {
			ud = new UserData();
			dataByUser.put(userCode, ud);
		}

		return ud;
	}

	private static class UserData {
		Map<String, String> tableVsSubselect = new ConcurrentHashMap<String, String>();
		Map<Integer, String> queryVsConvertedQuery = new ConcurrentHashMap<Integer, String>();
	}

	public boolean isContainsTable(String table) {
		return tables.contains(table);
	}

	public boolean areThereTablesInTheCache() {
		return !tables.isEmpty();
	}

	public void addTable(String table) {
		tables.add(table);
	}
	
	public Collection<String> getTables() {
		// Returns a copy, so callers iterate independently of later additions or clears.
		return new ArrayList<>(tables);
	}

	private AnonymizationContext buildContext(Connection connection, String commandToBeExecuted, Boolean sqlServer,
		Boolean oracle, Boolean mySQL, String schema, User user) {
		// Mutable per-call state that each conversion step rewrites in place.
		AnonymizationContext ctx = new AnonymizationContext();
		ctx.connection = connection;
		ctx.query = commandToBeExecuted;
		
		// sqlServer takes precedence over mySQL; when both flags are false the database is treated
		// as Oracle.
		if(sqlServer) {
			ctx.dbType = DbType.SQL_SERVER;
		} else if(mySQL) {
			ctx.dbType = DbType.MYSQL;
		} else {
			ctx.dbType = DbType.ORACLE ;
		}

		ctx.schema = schema;
		ctx.userName = user.userName;
		ctx.userCode = user.userCode;

		// The query is normalized here, so every later step sees the uppercase, single-line form.
		replaces(ctx);
		
		return ctx;
	}

	enum DbType {
		SQL_SERVER, ORACLE, MYSQL
	}

	public static class AnonymizationContext {
		Connection connection;
		String query;
		Boolean queryHasNoLock;
		DbType dbType;
		String schema;
		String userName;
		String userCode;
	}

	public static class User {
		public String userName;
		public String userCode;
	}

	public void persistFile(String fileConfigsJSON) {
		// Puts a space before each single quote and turns tabs into spaces. The old file is
		// deleted and the text written with CREATE and APPEND, so the file ends up holding only
		// this JSON.
		fileConfigsJSON = fileConfigsJSON.replace("'", " '");
		fileConfigsJSON = fileConfigsJSON.replace("=", "=");
		fileConfigsJSON = fileConfigsJSON.replace("\t", " ");
		try {
			configFile.delete();
			configFile = new File("consultas-transformadas.txt");
			List<String> lines = Arrays.asList(fileConfigsJSON);
			Files.write(Paths.get("consultas-transformadas.txt"), lines, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		} catch (IOException e) {
		}
	}

	/**
	 * Shape of the config file as written by Gson and read back by readFile.
	 */
	public static class FileConfigs {

		public Boolean debug;
		public Boolean showResultQuery;
		public String queryForTest;
		ArrayList<InfoQuery> infoQueries;
		public Boolean executeJunit;
		

		public FileConfigs(Boolean debug, Boolean showResultQuery, String queryForTest, Boolean executeJunit, ArrayList<InfoQuery> infoQueries) {
			this.debug = debug;
			this.showResultQuery = showResultQuery;
			this.queryForTest = queryForTest;
			this.infoQueries = infoQueries;
			this.executeJunit = executeJunit;
		}

	}

	/**
	 * One recorded transformation: the caller's text, the converted query and the database label.
	 */
	public static class InfoQuery {
		public String originalQuery;
		public String transformedQuery;
		public String dbType;

		public InfoQuery(String originalQuery, String transformedQuery, String dbType) {
			this.originalQuery = originalQuery;
			this.transformedQuery = transformedQuery;
			this.dbType = dbType;
		}

		public void add(InfoQuery infoQuery) {
		}

	}

}
