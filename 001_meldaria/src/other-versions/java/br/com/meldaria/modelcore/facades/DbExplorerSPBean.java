package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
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
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;

public class DbExplorerSPBean extends BaseSPBean implements SessionBean
{
	private static final long serialVersionUID = 1L;

	private static final int COL_TABLE_NAME = 3;
	private static final int COL_TABLE_TYPE = 4;
	private static final int COL_COLUMN_NAME = 4;
	private static final int COL_TYPE_NAME = 6;
	private static final int COL_COLUMN_SIZE = 7;
	private static final int COL_DECIMAL_DIGITS = 9;
	private static final int COL_NULLABLE = 11;
	//Limite de registros do DB Explorer, alterar na mao, é hardcoded
	private static final int QUERY_MAX_ROWS = 5001;
	private static final int BUFFER_SIZE = 4096;

	private static DBType dbType;
	private static String editorMode;


	private static final String DBExplorer = "DBExplorer";

	private static List<String> listPermissionDBExplorer = new ArrayList<>();
	private static List<String> appListPermissionDBExplorer = new ArrayList<>();

	static {
		listPermissionDBExplorer.add(DBExplorer);
		listPermissionDBExplorer.add("ConsolidadorDados");
	}

	static {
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
	}

	public void getInitData(ServiceContext ctx) throws Exception
	{
		JdbcWrapper jdbc = null;

		try {
			// Verificar permissão de tela, se o usuário logado não tiver, o método checkPermissionTela vai lancar uma exceção.
			MGEAuthorization.checkPermissionTela(DBExplorer);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Vamos ver que tipo de banco de dados é este
			DatabaseMetaData md = jdbc.getConnection().getMetaData();
			String dbVendor = md.getDatabaseProductName().toUpperCase();
			if (dbType == null) {
				if (dbVendor.indexOf("ORACLE") > -1) {
					dbType = DBType.ORACLE;
					editorMode = "sql";
				} else { // sqlserver
					dbType = DBType.MS_SQLSERVER;
					editorMode = "sqlserver";
				}
			}

			String tipo = null;
			// Monta a lista de objetos que serão apresentados no DBExplorer
			JsonArray dbItens = new JsonArray();
			String[] objectTypes = null;
			if (dbType == DBType.ORACLE) {
				objectTypes = new String[] {"TABLE", "VIEW", "PROCEDURE", "FUNCTION"};
			} else {
				objectTypes = new String[] {"TABLE", "VIEW"};
				// No MS-SQL as procedures e funções são obtidas por consulta própria
				addMsSQlProcedureAndFuncions(jdbc.getConnection(), dbItens);
			}
			ResultSet rsTables = md.getTables(null, md.getUserName(), "%", objectTypes);
			while (rsTables.next()) {
				JsonObject dbItem = new JsonObject();
				dbItem.addProperty("name",rsTables.getString(COL_TABLE_NAME));
				tipo = rsTables.getString(COL_TABLE_TYPE);
				if (tipo == null) {
					tipo = "";
				} else {
					tipo = tipo.substring(0, 1);
				}
				dbItem.addProperty("type",tipo);
				dbItens.add(dbItem);
			}
			// Criando um JSON do tipo lista de objetos para ser consultado e renderizado por lista (select) no aplicativo.
			JsonObject objectList = new JsonObject();
			objectList.addProperty("editorMode", editorMode);
			objectList.add("itens", dbItens);

			// Inicializando o json resultado e jogando dentro dele o objectList
			JsonObject result = new JsonObject();
			result.add("objectList", objectList);
			// Jogando o json para a response
			ctx.setJsonResponse(result);
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Método que traz todos os detalhes do Objeto informado. Método para tabela, view, procedure ou function
	 */
	public void getObjectDetails(ServiceContext ctx)	{
		JdbcWrapper jdbc = null;
		try {
			// Verificar permissão de tela, se o usuário logado não tiver, o método checkPermissionTela vai lancar uma exceção.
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
					objectDetails.add("indices", getTableIndexes(connection, dbObjName));
				}
				if ("V".equals(dbObjType)) {
					objectDetails.addProperty("viewSql", getViewSql(connection, dbObjName));
				}
			}
			
			if ("F".equals(dbObjType) || "P".equals(dbObjType) ) {
				if (dbType == DBType.ORACLE) {
					objectDetails.addProperty("code", getOrclObjectSource(connection, dbObjName, dbObjType));
				} else {
					objectDetails.addProperty("code", getMsSqlObjectSource(connection, dbObjName, dbObjType));
				}
			}
			// Servirá para objetos em geral - acrescentando o responseJson no ServiceContext
			JsonObject responseJson = new JsonObject();
			responseJson.add("objectDetails", objectDetails);
			// Jogando o json para a response
			ctx.setJsonResponse(responseJson);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void saveQuery(ServiceContext ctx) throws MGEModelException
	{
		JsonParam paramQuery = new JsonParam(ctx.getJsonRequestBody(), "query");
		String titulo = paramQuery.getRequiredString("titulo");
		String texto = paramQuery.getRequiredString("texto");
		BigDecimal nuQuery = paramQuery.getAsBigDecimal("nuQuery");

		AuthenticationInfo autentication = (AuthenticationInfo) ctx.getAutentication();
		BigDecimal codUsuLogado = autentication.getUserID();

		JapeSession.SessionHandle hnd = null;

		try {
	       	hnd = JapeSession.open();
			// Verificar permissão de tela, se o usuário logado não tiver, o método checkPermissionTela vai lancar uma exceção.
			MGEAuthorization.checkPermissionTela(DBExplorer);
			JapeWrapper dbQueryDao = JapeFactory.dao("DbExplorerQuery");
			DynamicVO queryVo = null;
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
				queryVo = newVo.save();
				nuQuery = (BigDecimal) queryVo.getProperty("NUQUERY");
			}

	    } catch ( Exception e ) {
	      MGEModelException.throwMe(e) ;
	    } finally {
	      JapeSession.close(hnd);
	    }

		JsonObject result = new JsonObject();
		result.add("nuQuery", new JsonPrimitive(nuQuery));
		ctx.setJsonResponse(result);
	}

	public void executeQuery(ServiceContext ctx) throws Exception
	{
		JdbcWrapper jdbc = null;
		//Preparando o formato da data
		SimpleDateFormat dtFormat = new SimpleDateFormat("ddMMyyyy HH:mm:ss");
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();

		try
		{

			if(!(StringUtils.getEmptyAsNull(auth.getappName()) == null	|| StringUtils.getEmptyAsNull(auth.getAparelho()) == null || StringUtils.getEmptyAsNull(auth.getAparelhoId()) == null)) {
				// Chamado por um aplicativo -- verificamos se é permissição de aplicativo
				MGEAuthorization.checkAppPermission(appListPermissionDBExplorer);
			}else {
				// verificar se tem permissão de Tela
				MGEAuthorization.checkListPermission(listPermissionDBExplorer);
			}

			// **************************** OBTER OS PARÂMETROS DA REQUISIÇÃO! ****************************
			// Obtenho o que o cliente enviou no body a string da sql, o parâmetro
			String sql = ctx.getJsonRequestBody().get("sql").getAsString();
			// dsName é um parâmetro opcional que identifica uma outra conexão que será utilizada
			String dsName = ctx.getJsonRequestBody().get("dsName") != null?ctx.getJsonRequestBody().get("dsName").getAsString() : null;
			// maxRows é um parâmetro opcional que altera o limite de registros retornados para a tela da query
			// -1 usa o limite padrão QUERY_MAX_ROWS
			int maxRows = -1;
			if(ctx.getJsonRequestBody().get("maxRows") != null) {
				maxRows = ctx.getJsonRequestBody().get("maxRows").getAsInt();
			}

			// **************************** VALIDA A INSTRUÇÃO! ****************************
			// Regra - só aceitar leitura
			// Vamos validar se a sql digitada não possui UPDATE, INSERT ou outros comandos de alteração, cláusulas indevidas
			sql = legitimatizeQuery(sql);

				// dsName é um parâmetro opcional que identifica uma outra conexão que será utilizada
				jdbc = dsName == null ? EntityFacadeFactory.getDWFFacade().getJdbcWrapper() : EntityFacade.getJdbcWrapperFromOtherDataSource(dsName);
				jdbc.openSession();
				Statement st = jdbc.getConnection().createStatement();
				if (maxRows > -1) {
					st.setMaxRows(maxRows);
				} else {
					st.setMaxRows(QUERY_MAX_ROWS);
				}

				// Pegar o tempo inicial da execução da query
				long startTime = System.currentTimeMillis() - 1; // Sempre pegando registros de 1ms
				// Vamos executar a query
				ResultSet rs = st.executeQuery(sql);

				// Calculando o tempo decorrido
				long queryExecutionMillis = System.currentTimeMillis() - startTime;

				ResultSetMetaData rsMeta = rs.getMetaData();
				JsonArray columnMetadata = new JsonArray();

				int columnCount = rsMeta.getColumnCount();
				//Criando um mapa para termos em mãos a tipificação meldaria  (#S#H#D#I#F) por coluna
				Map<Integer, ColumnTypification> mapOrderType = new HashMap<>();

				// No método estático getParameterAsInt obtivemos o número de casas decimais a serem exibidas para o valor
				int paramCasasDecimais = MGECoreParameter.getParameterAsInt("br.com.meldaria.DbExplorer.casasdecimais");
				// Pegar tempo de resposta Metadata
				startTime = System.currentTimeMillis() - 1; // Sempre pegando registros de 1ms
				// Com um for obtivemos o metadado de cada campo da query
				for (int i = 1; i <= columnCount; i++ ) {
					// podemos mapear e tratar o sqltype do metadado e informar ao cliente o tipo correspondente a Meldaria em userType
					// F=Decimal, I=Inteiro, S=String, H=Data/Hora, D=Data
					JsonObject column = new JsonObject();
					String label = rsMeta.getColumnLabel(i);
					String name = rsMeta.getColumnName(i);
					String text = (!label.isEmpty())? label :
									((!name.isEmpty())? name : "Coluna "+ i);

					column.addProperty("name",text);
					column.addProperty("description", text);
					ColumnTypification type = new ColumnTypification(rsMeta.getColumnType(i),rsMeta.getScale(i), rsMeta.getColumnClassName(i));
					mapOrderType.put(i, type);
					column.addProperty("order", i);
					column.addProperty("userType",type.getUserType());
					if ("F".equals(type.getUserType())) {
						column.addProperty("precision", paramCasasDecimais);
					}
					columnMetadata.add(column);
				}
				// Calculando o tempo decorrido nessa etapa (resposta resultset Metadata)
				long resultReadMillis = System.currentTimeMillis() - startTime;
				// Gravando o resultado dos valores dos dados
				JsonArray rows = new JsonArray();

				// Índice para contagem de linhas
				int rowCount = 0;
				while (rs.next() && (++rowCount != QUERY_MAX_ROWS) ) {
					JsonArray row = new JsonArray();
					for(int i = 1; i <= columnCount; i++){
						ColumnTypification type = mapOrderType.get(i);
						if ("F".equals(type.getUserType()) || "I".equals(type.getUserType())) {
							BigDecimal value = rs.getBigDecimal(i);
							if (value == null) {
								row.add((JsonElement) null);
							} else {
								row.add(new JsonPrimitive(value));
							}
						} else if ("H".equals(type.getUserType()) || "D".equals(type.getUserType())) {
							Timestamp dtValue = rs.getTimestamp(i);
							if (dtValue == null) {
								row.add((JsonElement) null);
							} else {
								row.add(new JsonPrimitive(dtFormat.format(dtValue)));
							}
						} else if (java.sql.Types.BLOB == type.getSqlType()) {
							InputStream is = rs.getBinaryStream(i);
							if (is == null) {
								row.add((JsonElement) null);
							} else {

								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								byte[] buffer = new byte[BUFFER_SIZE];

								while ( is.read(buffer) > 0) {
									bos.write(buffer);
								}
								bos.close();

								row.add(new JsonPrimitive("binary"));
							}
						} else if (java.sql.Types.CLOB == type.getSqlType()) {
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
					}
					rows.add(row);
				}

				JsonObject result = new JsonObject();
				result.add("fieldsMetadata", columnMetadata);
				result.add("rows", rows);
				// burstLimit indica ao cliente que retornamos 5000 registros e podem existir mais
				result.add("burstLimit", new JsonPrimitive(Boolean.valueOf(rowCount == QUERY_MAX_ROWS)));
				// timeQuery tempo de execução da consulta, formatado em segundos
				result.add("timeQuery", new JsonPrimitive(TimeUtils.formatMillis2SecondsElapsed(queryExecutionMillis)));
				// time.ResultSet resposta metadata e resultset
				result.add("timeResultSet", new JsonPrimitive(TimeUtils.formatMillis2SecondsElapsed(resultReadMillis)));

				ctx.setJsonResponse(result);

				st.close();
				rs.close();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Por questões de segurança apenas query são válidas.
	 * Por isso, para cada novo formato de query vamos regrando o que não queremos. Inicialmente não queremos UPDATE ou INSERT.
	 * Também adquirimos a responsabilidade de remover qualquer comentário (/* *\/ ou --)
	 *
	 * @param sql
	 * @return a sql ready and legitimized
	 */
	private String legitimatizeQuery(String sql) {
		String retorno = sql;

		if ( retorno == null || "".equals(retorno.trim()) ) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03689",	new IllegalArgumentException("Instrução inválida ou vazia!"));
		}
		//Primeira coisa, vamos excluir os comentários
		Pattern comentRegex = Pattern.compile("/\\*.*?\\*/|--.*?$", Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		retorno = comentRegex.matcher(sql).replaceAll("").trim();

		//Vamos validar se a sql digitada não possui UPDATE, INSERT ou outros comandos de alteração, cláusulas indevidas
		Pattern hasUpdInstPatt = Pattern.compile("\\b(update|insert|delete|merge|upsert|replace|drop|truncate|alter|create|rename|grant|revoke|exec|execute|call|begin|declare|into|commit|rollback|lock|shutdown|dbcc|bulk|openrowset|opendatasource)\\b", Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		if (hasUpdInstPatt.matcher(retorno).find()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03690",	new IllegalArgumentException("Permitido apenas a execução de consultas, a instrução possui comandos de alteração (como 'UPDATE', 'INSERT' ou 'DELETE') e tais comandos não são permitidos."));
		}
		return retorno;
	}

	private JsonElement getColumns(Connection connection, String tableOrView) throws Exception {
		DatabaseMetaData metaData = connection.getMetaData();
		//Obter informação sobre a chave primária
		ResultSet pkRs = metaData.getPrimaryKeys(null, metaData.getUserName(), tableOrView);
		// Vamos criar um mapa da ordem com a coluna para posteriormente facilitar a sua construção
		Map<String, Integer> colsPkIndex  = new HashMap<String, Integer>();
		while (pkRs.next()) {
			colsPkIndex.put(pkRs.getString("COLUMN_NAME"), pkRs.getInt("KEY_SEQ"));
		}	
		
		//Obter informação das colunas
		ResultSet columnsRs = metaData.getColumns(null, metaData.getUserName(), tableOrView, null);
		JsonArray colsArrJson = new JsonArray();
		while ( columnsRs.next() ) {
			JsonArray columnJson = new JsonArray();
			// Posições no array:
			// 1 	- Nome da coluna
			// 2	- Chave primária - ordem na chave
			// 3	- Tipo de dados
			// 4	- Tamanho
			// 5	- Casas decimais
			// 6	- Pode ser Nulo?
			// 7	- Valor padrão
			String columnName = columnsRs.getString(COL_COLUMN_NAME);
			columnJson.add(new JsonPrimitive(columnName));
			Integer pkOrder = colsPkIndex.get(columnName);
			if (pkOrder != null) {
				 columnJson.add(new JsonPrimitive(pkOrder));
			}else {
				columnJson.add((JsonElement) null);
			}
			columnJson.add(new JsonPrimitive(columnsRs.getString(COL_TYPE_NAME)));
			columnJson.add(new JsonPrimitive(columnsRs.getLong(COL_COLUMN_SIZE)));
			columnJson.add(new JsonPrimitive(columnsRs.getLong(COL_DECIMAL_DIGITS)));
			columnJson.add(new JsonPrimitive(columnsRs.getBoolean(COL_NULLABLE) ? "Sim" : "Não"));
			// 2 = NUMERIC
			if (2 == columnsRs.getInt("DATA_TYPE")) {
				Long value = columnsRs.getLong("COLUMN_DEF");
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
		ResultSet indexRs = md.getIndexInfo(null, md.getUserName(), table, false, true);
		JsonArray indices  = new JsonArray();
		while (indexRs.next() ) {
			// Nome da index
			String name = indexRs.getString(6);
			// Linhas sem nome de índice são ignoradas
			if (name == null) {
				continue;
			}
			// Montando um array para conter os dados do index
			JsonArray idx = new JsonArray();
			// Nome do index
			idx.add(new JsonPrimitive(name));
			// Posição da coluna no índice
			idx.add(new JsonPrimitive(StringUtils.getNullAsEmpty(indexRs.getString(8))));
			// colunas
			idx.add(new JsonPrimitive(StringUtils.getNullAsEmpty(indexRs.getString(9))));
			// Único? (inverso de NON_UNIQUE)
			idx.add(new JsonPrimitive(!indexRs.getBoolean(4)));
			// cardinalidade
			idx.add(new JsonPrimitive(StringUtils.getNullAsEmpty(indexRs.getString(11))));
			// páginas
			idx.add(new JsonPrimitive(StringUtils.getNullAsEmpty(indexRs.getString(12))));

			indices.add(idx);
		}
		return indices;
	}

	protected JsonArray getTableTriggers(Connection connection, String table) throws Exception
	{
		DatabaseMetaData md = connection.getMetaData();
		ResultSet rs = md.getTables("%", md.getUserName(), "%", new String[]{"TRIGGER"});
		JsonArray triggers = new JsonArray();
		while (rs.next())	{
			// 1 - Nome
			triggers.add(new JsonPrimitive(rs.getString("TABLE_NAME")));
		}

		return triggers;
	}

	private String getViewSql(Connection connection, String view) throws Exception {

		StringBuilder sql = new StringBuilder();
		if (dbType == DBType.ORACLE) {
			sql.append(" SELECT ");
			sql.append(" \tTEXT ");
			sql.append(" FROM ");
			sql.append(" \tUSER_VIEWS ");
			sql.append(" WHERE ");
			sql.append(" \tVIEW_NAME=?");
		} else { // ms-sql
			sql.append(" SELECT ");
			sql.append(" \tOBJECT_DEFINITION ");
			sql.append(" \t(OBJECT_ID(?)) ");
			sql.append(" AS VIEW_DEF ");
		}

		PreparedStatement st = connection.prepareStatement(sql.toString());
		st.setString(1, view);
		ResultSet rs = st.executeQuery();
		String viewSql = "";
		// Só lê o valor se houver resultado
		if (rs.next()) {
			viewSql = rs.getString(1);
		}

		EnvironmentUtil.close(rs);
		EnvironmentUtil.close(st);

		// View formatada
		return new SqlCodeFormat().format(viewSql.toString());
	}

	private String getMsSqlObjectSource(Connection connection, String objectName, String objType) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT ");
		sql.append(" \tM.DEFINITION ");
		sql.append(" FROM ");
		sql.append(" \tSYS.OBJECTS O ");
		sql.append(" INNER JOIN ");
		sql.append(" \tSYS.SQL_MODULES M ON M.OBJECT_ID = O.OBJECT_ID ");
		sql.append(" WHERE ");
		sql.append(" \tO.NAME = ? ");
		sql.append("\tAND O.TYPE = ? ");

		PreparedStatement ps = connection.prepareStatement(sql.toString());
		ps.setString(1, objectName);
		if ("F".equals(objType)) {
			ps.setString(2, "FN");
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

	private String getOrclObjectSource(Connection connection, String objectName, String objType) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT");
		sql.append("\tTEXT ");
		sql.append(" FROM ");
		sql.append("\tUSER_SOURCE ");
		sql.append(" WHERE ");
		sql.append("\tNAME = ? ");
		sql.append("\tAND TYPE = ? ");
		sql.append(" ORDER ");
		sql.append("\tBY LINE ");
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		ps.setString(1, objectName);
		if ("F".equals(objType)) {
			ps.setString(2, "FUNCTION");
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

	private void addMsSQlProcedureAndFuncions(Connection conn, JsonArray dbItens2add) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" ");
		sql.append(" SELECT ");
		sql.append(" \tCASE TYPE ");
		sql.append(" \t\tWHEN 'P' THEN 'P' ");
		sql.append(" \t\tELSE 'F' ");
		sql.append(" \tEND AS TYPE ,");
		sql.append(" \tNAME ");
		sql.append(" FROM ");
		sql.append(" \tSYS.OBJECTS ");
		sql.append(" WHERE ");
		sql.append(" \tTYPE IN ( ");
		sql.append(" \t\t'P', ");
		sql.append(" \t\t'IF','FN','TF' "); // IF = in-Lined Table-Valued-Funcion FN=Scalar Function TF=Table-valued-function	- Function
		sql.append(" \t) ");
		sql.append(" \tAND IS_MS_SHIPPED = 0 ");
		sql.append(" \tORDER BY TYPE ");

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

	private static class ColumnTypification {
		int sqlType;
		String userType;

		public ColumnTypification(int sqlType, int escala, String className) {
			this.sqlType = sqlType;
			switch (sqlType) {
				case java.sql.Types.TINYINT:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL:
				case java.sql.Types.INTEGER:
				case java.sql.Types.SMALLINT:
				case java.sql.Types.FLOAT:
				case java.sql.Types.DOUBLE:
					// Numéricos com casas decimais ou mapeados para Double são tratados como decimais
					if (0 != escala || "java.lang.Double".equals(className)) {
						this.userType = "F";
					} else {
						this.userType = "I";
					}
					break;
				case java.sql.Types.DATE:
				case java.sql.Types.TIME:
				case java.sql.Types.TIMESTAMP:
					this.userType = "H";
					break;
				default:
					this.userType = "S";
					break;
			}
		}

		public int getSqlType() {
			return sqlType;
		}

		public String getUserType() {
			return userType;
		}
	}

}
