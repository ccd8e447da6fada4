/*
 * Serves a database explorer screen: it lists the current schema's tables, views and routines,
 * returns the columns, indexes, view text or routine source of one object, saves a user's query
 * text, and runs SQL that passes a read-only check, returning rows as JSON. Each public entry
 * point checks a screen or list permission, opens a JdbcWrapper session and closes it in a finally
 * block. getInitData detects the vendor once and stores it in static fields (dbType, editorMode
 * and the oracle/sqlServer flags). getObjectDetails, getColumns, getViewSql and interceptRequest
 * branch on those fields, and while dbType is still null they take the non-Oracle branch.
 * getInitData also sets the per-instance dbUserName, which interceptRequest needs before it can
 * run the configured anonymization step on a query.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.AnonymizationOfData;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.JsonParam;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.iitext.addons.ITxCharsetProc;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.SqlCodeFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;

public class DbExplorerSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	// constantes para acesso nas colunas do RS retornado de alguns metodos de
	// MetaData
	private static final int COL_TABLE_NAME = 3;
	private static final int COL_TABLE_TYPE = 4;
	private static final int COL_COLUMN_NAME = 4;
	private static final int COL_TYPE_NAME = 6;
	private static final int COL_COLUMN_SIZE = 7;
	private static final int COL_PROC_TYPE = 8;
	private static final int COL_DECIMAL_DIGITS = 9;
	private static final int COL_NULLABLE = 11;

	private static final int PROC_TYPE_FUNC = 1;

	/**
	 * One more than the 5000 rows returned. executeQuery stops when its counter reaches this value
	 * and then reports burstLimit true. Fetching that extra row is how a truncated result is told
	 * apart from one with exactly 5000 rows.
	 */
	private static final int QUERY_MAX_ROWS = 5000 + 1;
	private static final int BUFFER_SIZE = 4096; // tamanho do buffer de leitura
	/**
	 * Static and assigned only by getInitData while still null, so the vendor is detected once per
	 * class loading and shared by every instance.
	 */
	private static DBType dbType;
	private static String editorMode;
	private final static String DBExplorer = "DBExplorer";
	/**
	 * Screen permissions checked by executeQuery through checkListPermission when the request does
	 * not identify an app and device.
	 */
	private static List<String> listPermissionDBExplorer = new ArrayList<>();
	/**
	 * Passed to checkAppPermission by executeQuery when the request carries an app name, device
	 * and device id.
	 */
	private static List<String> appListPermissionDBExplorer = new ArrayList<>();

	private static AnonymizationOfData anonymizationOfData;

	String db = "";
	private static Boolean sqlServer = false;
	private static Boolean oracle = false;
	private static Boolean mySQL = false;
	/**
	 * Set by getInitData from the connection metadata. interceptRequest skips anonymization while
	 * this is null, so on an instance where getInitData never ran, queries pass through unchanged.
	 */
	private String dbUserName;
	/**
	 * Reassigned by getInitData and again by interceptRequest, each time to the connection of the
	 * session that method has just opened.
	 */
	private Connection delegateConn;

	
	static {
		
		listPermissionDBExplorer.add("DBExplorer");
		listPermissionDBExplorer.add("ConsolidadorDados");
		
		//Lista de aparelho/appName e permissoes
		appListPermissionDBExplorer.add("JSF");
		appListPermissionDBExplorer.add("GRANCOFFEE");
		appListPermissionDBExplorer.add("FREE");
		
		appListPermissionDBExplorer.add("30667");
		appListPermissionDBExplorer.add("20489");
		
		appListPermissionDBExplorer.add("30745");
		appListPermissionDBExplorer.add("20506");		
		
		appListPermissionDBExplorer.add("30740");
		appListPermissionDBExplorer.add("30746");
		
		appListPermissionDBExplorer.add("30741");
		
		appListPermissionDBExplorer.add("30749");
		
		appListPermissionDBExplorer.add("30675");
		
		appListPermissionDBExplorer.add("30807");	
		
	}	

	/**
	 * Builds the object list for the explorer tree. Routines are added first, by vendor-specific
	 * helpers, and then tables and views are appended to the same array. Each item has a name and
	 * a one-letter type that getObjectDetails later accepts back.
	 */
	public void getInitData(ServiceContext ctx) throws Exception {

		JdbcWrapper jdbc = null;		
		
		try {
			MGEAuthorization.checkPermissionTela(DBExplorer);
			// carrega todos dados do banco, rotinas, tabelas, views
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			DatabaseMetaData md = jdbc.getConnection().getMetaData();
			this.dbUserName = md.getUserName();
			this.delegateConn = jdbc.getConnection();
			
			String dbVendor = md.getDatabaseProductName().toUpperCase();
			// Any product name that does not contain ORACLE is treated as SQL Server. This decides
			// the routine queries, the editor mode and the source lookups for the rest of the
			// JVM's life.
			if (dbType == null) {
				if (dbVendor.indexOf("ORACLE") > -1) {
					dbType = DBType.ORACLE;
					oracle = true;
					editorMode = "sql";
				} else {
					dbType = DBType.MS_SQLSERVER;
					sqlServer = true;
					editorMode = "sqlserver";
				}

			}

			String tipo = null;
			JsonArray dbItens = new JsonArray();

			if (dbType == DBType.ORACLE) {
				addOracleFunctions(md, dbItens);
				addOracleProcedures(md, dbItens);
				addOracleTriggers(this.delegateConn, dbItens);
			} else {
				addMsSQlProcedureAndFuncions(jdbc.getConnection(), dbItens);
			}

			// Restricted to the connection user's schema, the same schema filter used by
			// getColumns, getTableIndexes and the Oracle routine lookups.
			ResultSet rsTables = md.getTables(null, md.getUserName(), "%", new String[] { "TABLE", "VIEW" });
			while (rsTables.next()) {
				JsonObject dbItem = new JsonObject();
				dbItem.addProperty("name", rsTables.getString(COL_TABLE_NAME));

				// Maps the JDBC table type to the explorer's code: "TABLE" becomes "T", "VIEW"
				// becomes "V", anything starting with "TR" becomes "R", and null becomes an empty
				// string.
				tipo = rsTables.getString(COL_TABLE_TYPE);
				if (tipo == null)
					tipo = "";
				else if (tipo.length() >= 2 && tipo.substring(0, 2).equalsIgnoreCase("TR")) {
					tipo = "R";
				} else {
					tipo = tipo.substring(0, 1); // Jape usa T e V ...
				}
				dbItem.addProperty("type", tipo);
				dbItens.add(dbItem);

			}

			JsonObject objectList = new JsonObject();
			objectList.addProperty("editorMode", editorMode);
			objectList.add("itens", dbItens);

			JsonObject result = new JsonObject();
			result.add("objectList", objectList);
			ctx.setJsonResponse(result);

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Returns the details of one object named in the request. T and V get columns; T also gets
	 * indexes and V gets its formatted SQL; F, P and R get source code from the vendor's catalog.
	 * Exceptions are printed and not rethrown, so on failure no response body is set.
	 */
	public void getObjectDetails(ServiceContext ctx) {
		JdbcWrapper jdbc = null;
		
		try {
			MGEAuthorization.checkPermissionTela(DBExplorer);
			JsonObject dbObjectParam = ctx.getJsonRequestBody().getAsJsonObject("dbObject");

			String dbObjName = dbObjectParam.get("name").getAsString();
			String dbObjType = dbObjectParam.get("type").getAsString();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Connection connection = jdbc.getConnection();
			JsonObject objectDetails = new JsonObject();

			if ("T".equals(dbObjType) || "V".equals(dbObjType)) {
				objectDetails.add("colunas", getColumns(jdbc.getConnection(), dbObjName));

				if ("T".equals(dbObjType)) {
					// carrega indices
					objectDetails.add("indices", getTableIndexes(connection, dbObjName));
				}

				if ("V".equals(dbObjType)) {
					objectDetails.addProperty("viewSql", getViewSql(connection, dbObjName));
				}
			}

			if ("F".equals(dbObjType) || "P".equals(dbObjType) || "R".equals(dbObjType)) {
				if (dbType == DBType.ORACLE) {
					objectDetails.addProperty("code", getOrclObjectSource(connection, dbObjName, dbObjType));
				} else {
					objectDetails.addProperty("code", getMsSqlObjectSource(connection, dbObjName, dbObjType));
				}
			}

			JsonObject responseJson = new JsonObject();
			responseJson.add("objectDetails", objectDetails);

			ctx.setJsonResponse(responseJson);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Salva uma consulta do usuário logado, criando-a ou atualizando-a.
	 * 
	 * @param ctx
	 *            onde estão os parâmetros enviados via JSON e a resposta também em JSON
	 * @throws MGEModelException
	 *             se houver uma falha
	 */
	public void saveQuery(ServiceContext ctx) throws MGEModelException {
		// titulo and texto are required; nuQuery is optional and selects update versus insert.
		JsonParam paramQuery = new JsonParam(ctx.getJsonRequestBody(), "query");

		String titulo = paramQuery.getRequiredString("titulo");
		String texto = paramQuery.getRequiredString("texto");
		BigDecimal nuQuery = paramQuery.getAsBigDecimal("nuQuery");

		AuthenticationInfo autentication = (AuthenticationInfo) ctx.getAutentication();
		BigDecimal codUsuLogado = autentication.getUserID();

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			MGEAuthorization.checkPermissionTela(DBExplorer);

			JapeWrapper dbQueryDao = JapeFactory.dao("DbExplorerQuery");

			DynamicVO queryVo = null;
			// The lookup also filters on the logged user, so a nuQuery that belongs to another
			// user, or does not exist, falls through to creating a new record owned by the caller.
			if (nuQuery != null) {
				queryVo = dbQueryDao.findOne("CODUSU = ? AND NUQUERY = ? ", codUsuLogado, nuQuery);
			}

			if (queryVo != null) {
				FluidUpdateVO updVo = dbQueryDao.prepareToUpdate(queryVo);
				updVo.set("TITULOQUERY", titulo);
				updVo.set("TEXTOQUERY", texto.toCharArray());
				updVo.update();
			} else {
				FluidCreateVO newVo = dbQueryDao.create();
				newVo.set("CODUSU", codUsuLogado);
				newVo.set("TITULOQUERY", titulo);
				newVo.set("TEXTOQUERY", texto.toCharArray());
				// The key assigned on save is read back so the response always carries the query's
				// number, new or existing.
				nuQuery = (BigDecimal) newVo.save().getProperty("NUQUERY");
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		JsonObject result = new JsonObject();
		result.add("nuQuery", new JsonPrimitive(nuQuery));
		ctx.setJsonResponse(result);

	}

	/**
	 * Executa uma consulta e devolve o resultados.
	 * 
	 * @param ctx
	 *            onde estão os parâmetros enviados via JSON e a resposta também em JSON
	 */
	public void executeQuery(ServiceContext ctx) throws Exception {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		// Used for every date/time cell. A fresh instance per call keeps it out of state shared
		// between requests.
		SimpleDateFormat dtFormat = new SimpleDateFormat("ddMMyyyy HH:mm:ss");
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		try {
			hnd = JapeSession.open();
			// A request with all three app identifiers filled is checked against the app list. Any
			// other request, including one with only some of them, is checked against the screen
			// list.
			if((StringUtils.getEmptyAsNull(auth.getappName()) != null) && (StringUtils.getEmptyAsNull(auth.getAparelho()) != null)  && (StringUtils.getEmptyAsNull(auth.getAparelhoId()) != null)) {
				MGEAuthorization.checkAppPermission(appListPermissionDBExplorer);
			}else {
				MGEAuthorization.checkListPermission(listPermissionDBExplorer);
			}
			
			String sql = ctx.getJsonRequestBody().get("sql").getAsString();
			String dsName = ctx.getJsonRequestBody().get("dsName") != null
					? ctx.getJsonRequestBody().get("dsName").getAsString()
					: null;
			// -1 means the client sent no limit, so the default QUERY_MAX_ROWS applies.
			int maxRows = -1;
			// Logged before validation, so rejected statements are recorded too.
			log(dsName, sql);

			if (ctx.getJsonRequestBody().get("maxRows") != null) {
				maxRows = ctx.getJsonRequestBody().get("maxRows").getAsInt();
			}

			// Runs before any connection is opened. An empty or data-changing statement throws
			// here, and the comment-stripped text is what continues on.
			sql = legitimatizeQuery(sql);
			// se houver dsName usa essa outra conexão
			jdbc = (dsName == null) ? EntityFacadeFactory.getDWFFacade().getJdbcWrapper()
					: EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);

			jdbc.openSession();

			Statement st = jdbc.getConnection().createStatement();
			// A client limit replaces the default. With maxRows 100, the counter never reaches
			// QUERY_MAX_ROWS, so burstLimit stays false even when rows were cut off.
			if (maxRows > -1) {
				st.setMaxRows(maxRows);
			} else {
				st.setMaxRows(QUERY_MAX_ROWS);
			}

			ResultSet rs;
			long queryExecutionMillis, startTime;
			// Subtracting 1 makes the measured elapsed time at least 1 ms.
			startTime = System.currentTimeMillis() - 1;

			// The statement actually executed is the one returned here, which may be rewritten by
			// the configured anonymization class. This opens and closes its own session.
			sql = interceptRequest(sql);

			ITxCharsetProc.cv(sql);
			rs = st.executeQuery(sql);
			queryExecutionMillis = System.currentTimeMillis() - startTime;
			ITxCharsetProc.cr(sql, rs);
			ResultSetMetaData rsMeta = rs.getMetaData();

			JsonArray columnMetadata = new JsonArray();
			int columnCount = rsMeta.getColumnCount();

			Map<Integer, ColumnTypification> mapOrderType = new HashMap<Integer, ColumnTypification>();
			// The parameter is read once and sent as the precision of every column classified F.
			int paramCasasDecimais = MGECoreParameter.getParameterAsInt("br.com.meldaria.DbExplorer.casasdecimais");
			startTime = System.currentTimeMillis() - 1;
			
			for (int i = 1; i <= columnCount; i++) {
				JsonObject column = new JsonObject();

				String label = rsMeta.getColumnLabel(i);
				String name = rsMeta.getColumnName(i);
				// Prefers the label, then the name, then a positional fallback: an unnamed third
				// column is shown as "Coluna 3".
				String text = !label.isEmpty() ? label : !name.isEmpty() ? name : "Coluna ".concat(String.valueOf(i));
				column.addProperty("name", text);
				column.addProperty("description", text);
				
				ColumnTypification type = new ColumnTypification(rsMeta.getColumnType(i), rsMeta.getScale(i),
						rsMeta.getColumnClassName(i));

				mapOrderType.put(i, type);

				column.addProperty("order", i);
				column.addProperty("userType", type.getUserType());
				
				if("F".equals(type.getUserType())) {
					column.addProperty("precision", paramCasasDecimais);
				}
				
				columnMetadata.add(column);
			}
			// Measures only the column metadata loop above; the row loop below runs after this
			// point.
			long resultReadMillis = (System.currentTimeMillis() - startTime);
			JsonArray rows = new JsonArray();
			int rowCount = 0;

			// The counter is pre-incremented after next() succeeds. With 5001 rows available, 5000
			// rows are added and the loop stops with rowCount at 5001. With exactly 5000 rows,
			// next() fails first and rowCount ends at 5000.
			while (rs.next() && ++rowCount != QUERY_MAX_ROWS) {
				JsonArray row = new JsonArray();
				for (int i = 1; i <= columnCount; i++) {
					ColumnTypification type = mapOrderType.get(i);
					if (!"F".equals(type.getUserType())
							&& !"I".equals(type.getUserType())) {
						if (!"H".equals(type.getUserType())
								&& !"D".equals(type.getUserType())) {
							// BLOB content is drained but never sent; a non-null BLOB cell is
							// reported as the string "binary".
							if (Types.BLOB == type.getSqlType()) {

								InputStream is = rs.getBinaryStream(i);

								if (is == null) {
									row.add((JsonElement) null);
								} else {
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									byte[] buffer = new byte[BUFFER_SIZE];
									while (is.read(buffer) > 0)
										bos.write(buffer);

									bos.close();
									row.add(new JsonPrimitive("binary"));
								}
							} else if (Types.CLOB == type.getSqlType()) {
								// CLOB text is copied in 1024-char chunks into a string. The
								// reader is closed even if a read fails.
								Reader reader = rs.getCharacterStream(i);
								if (reader != null) {
									Writer writer = new StringWriter();
									char[] buffer = new char[1024];
									try {
										int n;
										while ((n = reader.read(buffer)) != -1) {
											writer.write(buffer, 0, n);
										}
									} finally {
										reader.close();
									}
									writer.flush();
									row.add(new JsonPrimitive(writer.toString()));
								} else {
									row.add((JsonElement) null);
								}

							} else {
								String value = rs.getString(i);
								if (value == null) {
									row.add((JsonElement) null);
								} else {
									row.add(new JsonPrimitive(value));
								}
							}
						} else {
							// Data ou hora
							Timestamp dtValue = rs.getTimestamp(i);
							// DATE, TIME and TIMESTAMP columns are all read as timestamps, so a
							// TIME value still goes through the day-month-year pattern.
							if (dtValue == null) {
								row.add((JsonElement) null);
							} else {
								row.add(new JsonPrimitive(dtFormat.format(dtValue)));
							}
						}
					} else {
						// É numérico
						BigDecimal value = rs.getBigDecimal(i);

						if (value == null) {
							row.add((JsonElement) null);
						} else {
							row.add(new JsonPrimitive(value));
						}
					}
				}
				rows.add(row);
			}

			JsonObject result = new JsonObject();
			result.add("fieldsMetadata", columnMetadata);
			result.add("rows", rows);
			// True only when the loop stopped on the counter.
			result.add("burstLimit", new JsonPrimitive(rowCount == QUERY_MAX_ROWS));
			result.add("timeQuery", new JsonPrimitive(TimeUtils.formatMillis2SecondsElapsed(queryExecutionMillis)));
			result.add("timeResultSet", new JsonPrimitive(TimeUtils.formatMillis2SecondsElapsed(resultReadMillis)));

			ctx.setJsonResponse(result);

			st.close();
			rs.close();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Registra a instrução e o nome da fonte de dados, se houver.
	 * 
	 * @param dsName
	 *            o nome da fonte de dados
	 * @param sql
	 *            a instrução
	 */
	private void log(String dsName, String sql) {
		// The "[CB-DBE]" header line tags the entry. The data source line appears only for a
		// non-empty dsName.
		StringBuilder sb = new StringBuilder();
		sb.append("[CB-DBE]").append(System.lineSeparator());

		if (StringUtils.isNotEmpty(dsName)) {
			sb.append("dsName: ").append(dsName).append(System.lineSeparator());
		}
		sb.append(sql);

		ACHelper.log(sb.toString());
	}

	/**
	 * Determina se a instrução é uma instrução válida. Se for uma instrução de atualização (UPDATE, INSERT ou DELETE),
	 * então a instrução é ilegítima; são permitidas apenas instruções de consulta. Também apaga os comentários contidos
	 * na instrução.
	 * 
	 * @param sql
	 *            a instrução a ser executada
	 * @return <p>
	 *         a instrução sem os comentários
	 *         </p>
	 * @throws IllegalArgumentException
	 *             se a instrução for de atualização ou se não houver uma instrução.
	 */
	private String legitimatizeQuery(String sql) {
		if (sql == null || "".equals(sql.trim())) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03689",
					new IllegalArgumentException("Instru\u00e7\u00e3o inv\u00e1lida ou vazia!"));
		}

		// DOTALL lets block comments span lines. MULTILINE makes $ end at each line break, so a --
		// comment is removed only up to the end of its own line.
		Pattern comentRegex = Pattern.compile("/\\*.*?\\*/|--.*?$",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		sql = comentRegex.matcher(sql).replaceAll("").trim();

		// Checked after comments are gone, so keywords inside comments never reject a query. Word
		// boundaries mean "SELECT last_update FROM t" passes, but string literals are scanned too,
		// so "SELECT 'delete' FROM dual" is rejected.
		Pattern hasUpdInstPatt = Pattern.compile("\\bupdate\\b|\\binsert\\b|\\bdelete\\b",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		if (hasUpdInstPatt.matcher(sql).find()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03690",
					new IllegalArgumentException(
							"Permitido apenas a execu\u00e7\u00e3o de consultas, a instru\u00e7\u00e3o possui 'UPDATE', 'DELETE' ou 'INSERT' e tais comandos n\u00e3o s\u00e3o permitidos."));
		}

		return sql;
	}

	/**
	 * Each column becomes a positional array: name, primary-key position or null, type name, size,
	 * decimal digits, "Sim"/"Não" for nullable, and default value. The client reads these by
	 * position, so their order must stay fixed.
	 */
	private JsonElement getColumns(Connection connection, String tableOrView) throws Exception {
		DatabaseMetaData metaData = connection.getMetaData();
		ResultSet pkRs = metaData.getPrimaryKeys(null, metaData.getUserName(), tableOrView);
		Map<String, Integer> colsPkIndex = new HashMap<String, Integer>();
		while (pkRs.next()) {
			// KEY_SEQ is the column's 1-based position within the primary key. For a key on (A,
			// B), B maps to 2.
			colsPkIndex.put(pkRs.getString("COLUMN_NAME"), pkRs.getInt("KEY_SEQ"));
		}

		ResultSet columnsRs = metaData.getColumns(null, metaData.getUserName(), tableOrView, null);
		JsonArray colsArrJson = new JsonArray();
		while (columnsRs.next()) {
			JsonArray columnJson = new JsonArray();
			String columnName = columnsRs.getString(COL_COLUMN_NAME);
			columnJson.add(new JsonPrimitive(columnName));

			Integer pkOrder = colsPkIndex.get(columnName);
			if (pkOrder != null) {
				columnJson.add( new JsonPrimitive(pkOrder));
			}else {
				columnJson.add((JsonElement) null);
			}
			columnJson.add(new JsonPrimitive(columnsRs.getString(COL_TYPE_NAME)));
			columnJson.add(new JsonPrimitive(columnsRs.getLong(COL_COLUMN_SIZE)));
			columnJson.add(new JsonPrimitive(columnsRs.getLong(COL_DECIMAL_DIGITS)));
			columnJson.add(new JsonPrimitive((columnsRs.getBoolean(COL_NULLABLE) ? "Sim" : "N\u00e3o")));
			
			// An Oracle NUMERIC default is first read as a long. If the driver refuses, the raw
			// text is parsed instead, and null is sent when both fail.
			if (Types.NUMERIC == columnsRs.getInt("DATA_TYPE") && dbType == DBType.ORACLE) {
				Long value = null;
				try {
					value = columnsRs.getLong("COLUMN_DEF");
				} catch (Exception ex) {
					value = converterTextoEmNumero(columnsRs.getString("COLUMN_DEF"));
				}
				columnJson.add(value != null ? new JsonPrimitive(value) : null);
			} else {
				String value = columnsRs.getString("COLUMN_DEF");
				columnJson.add(value != null ? new JsonPrimitive(value) : null);
			}

			colsArrJson.add(columnJson);
		}
		return colsArrJson;
	}

	private JsonElement getTableIndexes(Connection connection, String table) throws Exception {
		DatabaseMetaData md = connection.getMetaData();
		// unique=false returns every index, and approximate=true allows the driver to use cached
		// statistics. Each result row is one column of an index, so a two-column index yields two
		// entries.
		ResultSet indexRs = md.getIndexInfo(null, md.getUserName(), table, false, true);

		JsonArray indices = new JsonArray();
		while (indexRs.next()) {
			String name = indexRs.getString(6);
			// Rows without INDEX_NAME, such as table statistics rows, are skipped.
			if (name == null) {
				continue;
			}

			JsonArray idx = new JsonArray();
			idx.add(new JsonPrimitive(name));
			// By JDBC position, the entry holds ORDINAL_POSITION, COLUMN_NAME, the negated
			// NON_UNIQUE (true means unique), CARDINALITY and PAGES, with nulls turned into empty
			// strings.
			idx.add(new JsonPrimitive(StringUtils.getNullAsEmpty(indexRs.getString(8))));
			idx.add(new JsonPrimitive(StringUtils.getNullAsEmpty(indexRs.getString(9))));
			idx.add(new JsonPrimitive(!indexRs.getBoolean(4)));
			idx.add(new JsonPrimitive(StringUtils.getNullAsEmpty(indexRs.getString(11))));
			idx.add(new JsonPrimitive(StringUtils.getNullAsEmpty(indexRs.getString(12))));
			indices.add(idx);
		}

		return indices;
	}

	/**
	 * Lists the names of every object the driver reports with type TRIGGER in the user's schema.
	 */
	protected JsonArray getTableTriggers(Connection connection, String table) throws Exception {
		DatabaseMetaData md = connection.getMetaData();
		ResultSet rs = md.getTables("%", md.getUserName(), "%", new String[] { "TRIGGER" });

		JsonArray triggers = new JsonArray();
		while (rs.next()) {
			triggers.add(new JsonPrimitive(rs.getString("TABLE_NAME")));
		}

		return triggers;
	}

	/**
	 * Oracle reads the text from USER_VIEWS, and other vendors use OBJECT_DEFINITION. The text
	 * passes through SqlCodeFormat, and an empty string is formatted when no row comes back.
	 */
	private String getViewSql(Connection connection, String view) throws Exception {
		StringBuilder sql = new StringBuilder();

		if (dbType == DBType.ORACLE) {
			sql.append(" SELECT ");
			sql.append(" 	TEXT ");
			sql.append(" FROM ");
			sql.append(" 	USER_VIEWS ");
			sql.append(" WHERE ");
			sql.append(" 	VIEW_NAME = ? ");

		} else {

			sql.append(" SELECT ");
			sql.append(" 	OBJECT_DEFINITION ");
			sql.append(" 	(OBJECT_ID(?)) ");
			sql.append(" AS VIEW_DEF ");

		}
		PreparedStatement st = connection.prepareStatement(sql.toString());
		st.setString(1, view);
		ResultSet rs = st.executeQuery();
		String viewSql = "";
		if (rs.next()) {
			viewSql = rs.getString(1);
		}
		EnvironmentUtil.close(rs);
		EnvironmentUtil.close(st);

		return new SqlCodeFormat().format(viewSql.toString());
	}

	/**
	 * Reduces a JDBC type to the one-letter userType that drives both the column metadata and how
	 * executeQuery reads each cell. sqlType is kept because S covers BLOB and CLOB, which need
	 * their own reading.
	 */
	private static class ColumnTypification {
		int sqlType;
		String userType;

		// I = inteiro, F = decimal, H = data/hora, S = texto
		public ColumnTypification(int sqlType, int escala, String className) {
			this.sqlType = sqlType;
			switch (sqlType) {
			case Types.TINYINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
				// Scale 0 means integer unless the driver maps the column to Double. NUMBER(10,0)
				// gives I, NUMBER(10,2) gives F, and a FLOAT reported as java.lang.Double gives F.
				if (escala == 0 && !"java.lang.Double".equals(className)) {
					userType = "I";
				} else {

					userType = "F";
				}

				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				userType = "H";
				break;
			default:
				userType = "S";
			}
		}

		public int getSqlType() {
			return sqlType;
		}

		public String getUserType() {
			return userType;
		}

	}

	/**
	 * Fetches the module text from the catalog by name and a type code mapped from the explorer's
	 * letter: F to FN, R to TR, anything else to P. Returns null when no row matches.
	 */
	private String getMsSqlObjectSource(Connection connection, String objectName, String objType) throws Exception {

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" 	M.DEFINITION ");
		sql.append(" FROM ");
		sql.append(" 	SYS.OBJECTS O ");
		sql.append(" INNER JOIN ");
		sql.append(" 	SYS.SQL_MODULES M ON M.OBJECT_ID = O.OBJECT_ID ");
		sql.append(" WHERE ");
		sql.append(" 	O.NAME = ? ");
		sql.append("	AND O.TYPE = ? ");

		PreparedStatement ps = connection.prepareStatement(sql.toString());
		ps.setString(1, objectName);
		if ("F".equals(objType)) {
			ps.setString(2, "FN");
		} else if ("R".equals(objType)) {
			ps.setString(2, "TR");
		} else {
			ps.setString(2, "P");
		}

		ResultSet rs = ps.executeQuery();

		String code = null;
		if (rs.next()) {
			code = rs.getString(1);
		}

		return code;
	}

	/**
	 * Concatenates the object's USER_SOURCE lines in LINE order, after a "CREATE OR REPLACE "
	 * prefix and before a closing "\n/". The type letter maps to FUNCTION, TRIGGER or PROCEDURE.
	 */
	private String getOrclObjectSource(Connection connection, String objectName, String objType) throws Exception {

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT");
		sql.append("	TEXT ");
		sql.append(" FROM ");
		sql.append("	USER_SOURCE ");
		sql.append(" WHERE ");
		sql.append("	NAME = ? ");
		sql.append("	AND TYPE = ? ");
		sql.append(" ORDER ");
		sql.append("	BY LINE ");
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		ps.setString(1, objectName);

		if ("F".equals(objType)) {
			ps.setString(2, "FUNCTION");
		} else if ("R".equals(objType)) {
			ps.setString(2, "TRIGGER");
		} else {
			ps.setString(2, "PROCEDURE");
		}

		ResultSet rs = ps.executeQuery();
		StringBuilder src = new StringBuilder();
		src.append("CREATE OR REPLACE ");
		boolean first = true;

		while (rs.next()) {
			if (!first) {
				first = false;
				src.append("\n");
			}
			src.append(rs.getString("TEXT"));
		}
		src.append("\n/");

		return src.toString();
	}

	private void addOracleFunctions(DatabaseMetaData md, JsonArray dbItens) throws SQLException {
		// Column 3 of the getFunctions result is FUNCTION_NAME; every function found is listed as
		// F.
		ResultSet rsFunc = md.getFunctions(null, md.getUserName(), "%");
		while (rsFunc.next()) {
			JsonObject dbItem = new JsonObject();
			dbItem.addProperty("type", "F");
			dbItem.addProperty("name", rsFunc.getString(3));
			dbItens.add(dbItem);
		}
	}

	private void addOracleProcedures(DatabaseMetaData md, JsonArray dbItens) throws SQLException {
		ResultSet rsFunc = md.getProcedures(null, md.getUserName(), "%");
		while (rsFunc.next()) {
			// Only rows whose PROCEDURE_TYPE equals PROC_TYPE_FUNC are added, each tagged P.
			if (rsFunc.getInt(COL_PROC_TYPE) == PROC_TYPE_FUNC) {
				JsonObject dbItem = new JsonObject();
				dbItem.addProperty("type", "P");
				dbItem.addProperty("name", rsFunc.getString(3));
				dbItens.add(dbItem);
			}
		}
	}

	private void addOracleTriggers(Connection conn, JsonArray dbItens) throws SQLException {
		Statement st = null;
		try {
			st = conn.createStatement();
			// Triggers are read from USER_TRIGGERS rather than from metadata, sorted by name, and
			// tagged R.
			ResultSet rsTrg = st.executeQuery("SELECT TRIGGER_NAME FROM USER_TRIGGERS ORDER BY 1");

			while (rsTrg.next()) {
				JsonObject dbItem = new JsonObject();
				dbItem.addProperty("type", "R");
				dbItem.addProperty("name", rsTrg.getString(1));
				dbItens.add(dbItem);
			}
		} finally {
			EnvironmentUtil.close(st);
		}
	}

	private void addMsSQlProcedureAndFuncions(Connection conn, JsonArray dbItens2add) throws Exception {
		StringBuilder sql = new StringBuilder();

		sql.append(" ");

		sql.append(" SELECT ");
		// The CASE keeps P for procedures and R for triggers. The three function kinds IF, FN and
		// TF all collapse into F, and IS_MS_SHIPPED = 0 leaves out objects installed with the
		// server.
		sql.append(" 	CASE TYPE ");
		sql.append(" 		WHEN 'P' THEN 'P' ");
		sql.append(" 		WHEN 'TR' THEN 'R' ");
		sql.append(" 		ELSE 'F' ");
		sql.append(" 	END AS TYPE ,");
		sql.append(" 	NAME ");
		sql.append(" FROM ");
		sql.append(" 	SYS.OBJECTS ");
		sql.append(" WHERE ");
		sql.append(" 	TYPE IN ( ");
		sql.append(" 		'P', ");
		sql.append(" 		'IF','FN','TF', 'TR' ");
		sql.append(" 	) ");
		sql.append(" 	AND IS_MS_SHIPPED = 0 ");
		sql.append(" 	ORDER BY TYPE ");

		Statement st = conn.createStatement();
		ResultSet rs = st.executeQuery(sql.toString());
		while (rs.next()) {
			JsonObject dbItem = new JsonObject();
			dbItem.addProperty("type", rs.getString(1));
			dbItem.addProperty("name", rs.getString(2));
			dbItens2add.add(dbItem);
		}
		EnvironmentUtil.close(st);
		EnvironmentUtil.close(rs);
	}

	/**
	 * Loads the class named by the anonymization parameter on every call and hands it the command,
	 * the vendor flags and dbUserName. Its returned text replaces the command. With no class
	 * configured, the command comes back as given.
	 */
	private String interceptRequest(String commandToBeExecuted) throws Exception {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		boolean anonymizationConfigured = false;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			this.delegateConn = jdbc.getConnection();

			if (commandToBeExecuted != null) {
				String className = Jape.getSingleton().getParameter("anonymization.of.data.impl");
				if (className != null) {
					anonymizationConfigured = true;
					anonymizationOfData = (AnonymizationOfData) ClasspathUtils.getClassFromContextClassLoader(className)
							.newInstance();
					if (this.delegateConn != null && this.dbUserName != null && anonymizationOfData != null
							&& !this.delegateConn.isClosed()) {
						commandToBeExecuted = anonymizationOfData.theWholeDataProtectionPartIsHere(this.delegateConn,
								commandToBeExecuted, sqlServer, oracle, mySQL, this.dbUserName);

					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Once an anonymization class is configured, any failure propagates, so the query is
			// not run without that step. Failures before that point return the command unchanged.
			if (anonymizationConfigured) {
				throw e;
			}
			return commandToBeExecuted;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			JdbcWrapper.closeSession(jdbc);
		}

		return commandToBeExecuted;
	}

	/**
	 * Parses a default value's text into a long and returns null on null input or on any parse
	 * failure. For example, " '0' " is trimmed and stripped of quotes to "0", then parsed to 0.
	 */
	private Long converterTextoEmNumero(String text) {
		try {
			if (text == null) {
				return null;
			}

			if (StringUtils.isNumeric(text)) {
				return StringUtils.toNumber(text).longValue();
			}

			String normalized = text.trim().replace("'", "");

			return StringUtils.toNumber(normalized).longValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
