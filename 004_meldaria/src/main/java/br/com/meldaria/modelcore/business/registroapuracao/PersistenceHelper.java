/*
 * Static helpers for the JDBC and NativeSql layer. They edit SQL text held in a NativeSql buffer,
 * either by regex or plain-text fragments or by whole lines, and they release statements and
 * result sets, detect the database dialect and scan scrollable result sets. Metadata for a
 * register's fields is parsed from a JSON block embedded in SQL text into the shared
 * MetadadosRegistro singleton, and concatValuesOfProperties reads that singleton to format each
 * column of the current row into a separator-delimited line. In the other direction,
 * prepareStatmentToInsert walks a bean's declared fields by reflection and binds them in order to
 * a PreparedStatement, turning text into BigDecimal for columns the database declares as FLOAT;
 * those column lists come from the catalog on first use and are cached in static maps.
 * processaMetadados must run for a register before its rows are formatted, otherwise every column
 * gets default formatting.
 */
package br.com.meldaria.modelcore.business.registroapuracao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class PersistenceHelper {

	public static final int DEFAULT_FETCH_SIZE = 50;
	public static final String ORACLE_DATABASE = "ORACLE";
	public static final String SQLSERVER_DATABASE = "SQL_SERVER";
	/**
	 * Parent table name prefixes: prepareStatmentToInsert picks TGFEFDF on the fiscal path and
	 * TGFEFDC otherwise, and the catalog query matches every table whose name starts with the
	 * chosen one.
	 */
	public static final String TABELA_PAI_CONT = "TGFEFDC";
	public static final String TABELA_PAI_FIS = "TGFEFDF";
	/**
	 * Oracle catalog query listing, for tables whose name matches :TABLE with LIKE, the columns
	 * whose DATA_TYPE equals :TYPE; getColumnsByTablePerType reads back the TABLENAME and
	 * COLUMNNAME aliases.
	 */
	private static StringBuilder SQL_TABLE_COLUMN_ORCL = new StringBuilder(
			"SELECT TABLE_NAME AS TABLENAME, COLUMN_NAME AS COLUMNNAME FROM USER_TAB_COLUMNS ")
			.append(" WHERE TABLE_NAME LIKE UPPER(:TABLE) AND DATA_TYPE = UPPER(:TYPE)");
	/**
	 * SQL Server form of the same query, joining sys.columns to sys.tables and sys.types and
	 * comparing names in upper case so it returns the same two aliases.
	 */
	private static StringBuilder SQL_TABLE_COLUMN_SQLSERVER = new StringBuilder(
			"SELECT T.NAME AS TABLENAME, C.NAME AS COLUMNNAME FROM SYS.COLUMNS C")
			.append(" INNER JOIN SYS.TABLES T ON T.OBJECT_ID = C.OBJECT_ID ")
			.append(" INNER JOIN SYS.TYPES TP ON TP.USER_TYPE_ID = C.USER_TYPE_ID ")
			.append(" WHERE UPPER(T.NAME) LIKE UPPER(:TABLE) AND UPPER(TP.NAME) = UPPER(:TYPE)");
	/**
	 * Per-process caches filled lazily by prepareStatmentToInsert: FLOAT columns keyed by table
	 * name, plus the C170 bean exceptions, one pair for the Contrib path and one for the Fiscal
	 * path; once non-null they are never reloaded.
	 */
	private static Map<String, List<String>> convertingStrToFloatEFDContrib = null;
	private static Map<String, List<String>> columnsExceptionStrToFloatContrib;
	private static Map<String, List<String>> convertingStrToFloatEFDFiscal = null;
	private static Map<String, List<String>> columnsExceptionStrToFloatFiscal;

	/**
	 * Returns a new instance on each call; every member here is static, so the instance carries no
	 * state.
	 */
	public static PersistenceHelper getInstance() {
		return new PersistenceHelper();
	}

	public static NativeSql createNativeSQL(final JdbcWrapper jdbc) {
		return new NativeSql(jdbc);
	}

	/**
	 * Builds a NativeSql bound to jdbc and loads its text through loadSql from clazz and
	 * queryFileName; the text can then be edited with removeFragment, insertAfter and the line
	 * helpers before execution.
	 */
	public static NativeSql createNativeSQL(JdbcWrapper jdbc, @SuppressWarnings("rawtypes") Class clazz, String queryFileName) throws Exception {
		NativeSql sql = createNativeSQL(jdbc);
		sql.loadSql(clazz, queryFileName);
		sql.setMaxRows(-1); // Seta o número máximo de linhas do resultSet para o máximo.
		return sql;
	}

	public static boolean removeFragment(String startFragmentRegex, String endFragmentRegex, NativeSql sql) {
		if (((startFragmentRegex == null) || (startFragmentRegex.isEmpty())) || ((endFragmentRegex == null) || (endFragmentRegex.isEmpty()))) {
			return false;
		}
		String firstPart;
		String secondPart;
		String currentSQL = sql.getSqlBuf().toString();
		Pattern p = Pattern.compile(startFragmentRegex);
		Matcher m = p.matcher(currentSQL);
		if (m.find()) {
			String foundStr = m.group();
			// The cut point is the first occurrence of the matched text as found by indexOf, plus
			// its length.
			firstPart = currentSQL.substring(0, currentSQL.indexOf(foundStr) + foundStr.length());
		} else {
			return false;
		}
		p = Pattern.compile(endFragmentRegex);
		m = p.matcher(currentSQL);
		if (m.find()) {
			String foundStr = m.group();
			secondPart = currentSQL.substring(currentSQL.indexOf(foundStr));
		} else {
			return false;
		}
		currentSQL = firstPart + secondPart;
		overrideQuery(sql, currentSQL);
		return true;
	}

	/**
	 * Empties and refills the existing StringBuffer rather than replacing it, so the NativeSql
	 * keeps the same buffer object; a null argument leaves it unchanged.
	 */
	private static void overrideQuery(NativeSql nativeSql, String query) {
		if ((nativeSql != null) && (query != null)) {
			StringBuffer buff = nativeSql.getSqlBuf();
			buff.delete(0, buff.length());
			buff.append(query);
		}
	}

	/**
	 * Returns the trimmed plain text between startFragment and endFragment, which are matched
	 * literally, not as regexes; null when an argument is missing or either marker is absent.
	 */
	public static String retrieveFragmentBetween(String startFragment, String endFragment, NativeSql sql) {
		if ((sql == null) || (sql.getSqlBuf() == null) || (startFragment == null) || (startFragment.isEmpty()) || (endFragment == null)
				|| (endFragment.isEmpty())) {
			return null;
		}
		String currentSQL = sql.getSqlBuf().toString();
		if (currentSQL.isEmpty()) {
			return null;
		}
		if (currentSQL.indexOf(startFragment) < 0) {
			return null;
		}
		if (currentSQL.indexOf(endFragment) < 0) {
			return null;
		}
		String query = currentSQL;
		query = query.substring(query.indexOf(startFragment) + startFragment.length());
		query = query.substring(0, query.indexOf(endFragment)).trim();
		return query;
	}

	/**
	 * Inserts insertingStr right after the first match of strRegex: pattern WHERE with ' X = 1
	 * AND' turns 'SELECT * FROM T WHERE Y = 2' into 'SELECT * FROM T WHERE X = 1 AND Y = 2'.
	 * Returns false, leaving the SQL as it was, when any argument is null or nothing matches.
	 */
	public static boolean insertAfter(String strRegex, String insertingStr, NativeSql nativeSql) {
		if ((nativeSql == null) || (nativeSql.getSqlBuf() == null)) {
			return false;
		}
		String firstPart;
		String secondPart;
		int index;
		String currentSQL = nativeSql.getSqlBuf().toString();
		if ((strRegex == null) || (insertingStr == null)) {
			return false;
		}
		Pattern p = Pattern.compile(strRegex);
		Matcher m = p.matcher(currentSQL);
		if (m.find()) {
			String foundStr = m.group();
			index = currentSQL.indexOf(foundStr) + foundStr.length();
			firstPart = currentSQL.substring(0, index);
			secondPart = currentSQL.substring(index);
		} else {
			return false;
		}
		currentSQL = firstPart + insertingStr + secondPart;
		overrideQuery(nativeSql, currentSQL);
		return true;

	}

	/**
	 * Opens a new connection from the data source of the DWF facade; the caller owns it and must
	 * close it.
	 */
	public static Connection getConnection() throws SQLException {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DataSource ds = entityFacade.getDSDescriptor().getDataSource();
		return ds.getConnection();
	}

	/**
	 * Returns the dialect code of the facade's JdbcWrapper; isDatabaseOracle treats 0 as Oracle
	 * and isDatabaseSqlServer treats 1 as SQL Server.
	 */
	public static int getDatabase() throws Exception {
		return EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect();
	}

	/**
	 * Removes the zero-based line lineNumber by rebuilding the buffer with a newline after each
	 * kept line, so text without a trailing newline gains one. Returns true only when a line was
	 * dropped; a lineNumber equal to the line count passes the guard, drops nothing and returns
	 * false after the rebuild.
	 */
	public static boolean deleteLine(StringBuffer sqlBuff, int lineNumber) {
		if ((sqlBuff == null) || (sqlBuff.toString().isEmpty())) {
			return false;
		}

		// split drops trailing empty strings, so blank lines at the end are neither counted nor
		// kept.
		String[] linhas = sqlBuff.toString().split("\n");
		if (lineNumber > linhas.length) {
			return false;
		}

		StringBuffer buffTemp = new StringBuffer();
		boolean ret = false;
		for (int i = 0; i < linhas.length; i++) {
			if (i == lineNumber) {
				ret = true;
			} else {
				buffTemp.append(linhas[i] + "\n");
			}
		}
		sqlBuff.delete(0, sqlBuff.length());
		sqlBuff.append(buffTemp.toString());
		return ret;
	}

	/**
	 * Counts lines as split sees them: 'a\nb\n' and 'a\nb' both give 2, because trailing empty
	 * pieces are dropped.
	 */
	public static int countLine(StringBuffer buff) {
		if ((buff == null) || (buff.toString().isEmpty())) {
			return 0;
		}
		String[] linhas = buff.toString().split("\n");
		return linhas.length;
	}

	public static boolean isDatabaseOracle() throws Exception {
		return 0 == getDatabase();
	}

	public static boolean isDatabaseSqlServer() throws Exception {
		return 1 == getDatabase();
	}

	/**
	 * Overwrites the zero-based line lineNumber and rebuilds the buffer with a newline after every
	 * line, so 'a\nb' with index 1 and text 'c' becomes 'a\nc\n'. Returns false when lineToReplace
	 * is empty or the index is past the last line.
	 */
	public static boolean replaceLine(String lineToReplace, StringBuffer toBeReplacedBuf, int lineNumber) {
		if ((lineToReplace == null) || (lineToReplace.isEmpty()) || (toBeReplacedBuf == null)) {
			return false;
		}
		String[] lines = toBeReplacedBuf.toString().split("\n");
		if (lineNumber >= lines.length) {
			return false;
		}
		lines[lineNumber] = lineToReplace;
		StringBuffer tempBuff = new StringBuffer();
		for (String line : lines) {
			tempBuff.append(line + "\n");
		}
		toBeReplacedBuf.delete(0, toBeReplacedBuf.length());
		toBeReplacedBuf.append(tempBuff);
		return true;
	}

	/**
	 * Scans from the first row and stops on the first row whose column equals columnValue, leaving
	 * the cursor there; with no match the cursor ends after the last row. beforeFirst needs a
	 * scrollable result set, and equals needs matching Java types, so Integer 1 does not match
	 * BigDecimal 1.
	 */
	public static boolean locate(ResultSet rs, String columnLabel, Object columnValue) throws Exception {
		if ((rs == null) || (columnLabel == null) || (columnValue == null)) {
			return false;
		}
		boolean ret = false;
		rs.beforeFirst();
		while (rs.next()) {
			if (columnValue.equals(rs.getObject(columnLabel))) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * A row matches only when every parameter equals its column: the inner loop breaks at the
	 * first mismatch and returns true once the last parameter has matched. With no parameters the
	 * inner loop never runs and the result is false.
	 */
	public static boolean locate(ResultSet rs, ResultSetParameter... parameters) throws Exception {
		if (rs == null) {
			return false;
		}
		rs.beforeFirst();
		while (rs.next()) {
			for (int i = 0; i < parameters.length; i++) {
				ResultSetParameter parameter = parameters[i];
				if (!parameter.getValue().equals(rs.getObject(parameter.getName()))) {
					break;
				} else if (i == (parameters.length - 1)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Closes the result set before releasing the statement behind the NativeSql; either argument
	 * may be null.
	 */
	public static void closeReleaseResources(ResultSet rs, NativeSql nativeSql) throws Exception {
		if (rs != null)
			rs.close();

		if (nativeSql != null)
			NativeSql.releaseResources(nativeSql);
	}

	public static void closeReleaseResources(ResultSet rs, NativeSqlDecorator nativeSql) throws Exception {
		if (rs != null)
			rs.close();

		if (nativeSql != null)
			NativeSqlDecorator.releaseResources(nativeSql);
	}

	public static void closeReleaseResources(NativeSql nativeSql) throws Exception {
		closeReleaseResources(null, nativeSql);
	}

	// @metadados-----------------------------------------------------------------------------

	/**
	 * 
	 *
	 * <B>Constantes</B> que representam alguns dos tipos de metadados que podemos
	 * descrever para um determinado campo.
	 *
	 */
	public static interface TiposMetadados {

		public static final String FORMATO_DATA_BARRA = "dd/MM/yyyy";

		public static final String FORMATO_DATA_MES_ANO = "MMyyyy";

		public static final String FORMATO_DATA = "ddMMyyyy";

	}

	/**
	 * 
	 *
	 * <B>Classe</B> reponsável por centralizar os metadados dos campos de um
	 * determinado registro.
	 *
	 */
	public static class MetadadosRegistro {

		/**
		 * Lazily created singleton shared by processaMetadados and concatValuesOfProperties; a
		 * register's metadata stays until processaMetadados runs again for that register.
		 */
		private static MetadadosRegistro instance;

		// registro -> map(campo -> metadados)
		private Map<String, Map<String, MetadadosCampoRegistro>> metadadosCampoPorRegistro = new HashMap<>();

		// Constructors

		private MetadadosRegistro() {
		}

		public static MetadadosRegistro getInstance() {
			if (instance == null) {
				instance = new MetadadosRegistro();
			}
			return instance;
		}

		// Methods

		public MetadadosCampoRegistro getMetadadosCampoRegistro(String registro, String campo) {
			// Null when the register was never processed or has no entry for the field;
			// concatValuesOfProperties then applies its default formatting.
			Map<String, MetadadosCampoRegistro> metadadosPorCampo = metadadosCampoPorRegistro.get(registro);
			if (metadadosPorCampo != null) {
				return metadadosPorCampo.get(campo);
			}
			return null;
		}

		/**
		 * Lê os metadados dos campos de um registro a partir do texto informado,
		 * no trecho em JSON entre os marcadores de comentário METADATA.
		 * <p>
		 * Segue um exemplo de padrão para esses metadados:<br>
		 * 
		 * <pre>
		 *   {"CAMPO1": {"completarTextoComEspacos": false, 
		 *               "completarZeroDireita": true, 
		 *               "completarZeroEsquerda": true,
		 *               "seNullCompletarZeroEsquerda": true,	
		 *               "numeroPuro": true,
		 *               "somenteLetrasNumeros": true,
		 *               "visivel": true,
		 *               "vazioSeZero": true,
		 *               "trim": true,
		 *               "trocarPontoPorVazio": true,  
		 *               "telefone": true,
		 *               "removeZero": true,
		 *               "tamanho": 10,
		 *               "versaoMin": 2,
		 *               "versaoMax": 16,
		 *               "decimais": 13,
		 *               "formatoData": "ddMMyyyy"}, 
		 *    "CAMPO2": {...}}
		 * </pre>
		 * 
		 * @param registro
		 * @param sql
		 * @throws Exception
		 */
		public void processaMetadados(String registro, String sql) throws Exception {
			// The register's map is replaced before parsing, so if parsing fails below, the
			// earlier metadata is lost and the register keeps an empty or partly filled map.
			Map<String, MetadadosCampoRegistro> metadadosPorCampo = new HashMap<String, MetadadosCampoRegistro>();
			metadadosCampoPorRegistro.put(registro, metadadosPorCampo);
			String metadadosStr = sql.substring(sql.indexOf("/*METADATA") + "/*METADATA".length(), sql.indexOf("METADATA*/"));
			JsonObject metadadosJson = JsonUtils.convertStringToJsonObject(metadadosStr);
			Set<Map.Entry<String, JsonElement>> metadadosCampos = metadadosJson.entrySet();
			Iterator<Map.Entry<String, JsonElement>> ite = metadadosCampos.iterator();
			while (ite.hasNext()) {
				Map.Entry<String, JsonElement> entry = ite.next();
				String campo = entry.getKey();
				JsonObject metadadosCampoJson = JsonUtils.getJsonObject(metadadosJson, campo);
				Set<Map.Entry<String, JsonElement>> propriedadesCampo = metadadosCampoJson.entrySet();
				MetadadosCampoRegistro metadadosCampo = new MetadadosCampoRegistro();
				Map<String, String> valorPorPropriedade = new HashMap<String, String>();
				Iterator<Map.Entry<String, JsonElement>> ite2 = propriedadesCampo.iterator();
				while (ite2.hasNext()) {
					Map.Entry<String, JsonElement> entry2 = ite2.next();
					String propriedade = entry2.getKey();
					// Every JSON value is read as a string, so true, 10 and "ddMMyyyy" all become
					// text here and are converted according to the declared field type below.
					String valor = entry2.getValue().getAsString();
					valorPorPropriedade.put(propriedade, valor);
				}
				// Keys are matched exactly, case included, to the declared field names of
				// MetadadosCampoRegistro; unknown keys are ignored and fields without a key keep
				// their defaults. For {"tamanho": 10, "trim": true} only tamanho becomes 10 and
				// trim becomes true, while decimais stays 2.
				for (Field field : metadadosCampo.getClass().getDeclaredFields()) {
					Class<?> tipoPropriedade = field.getType();
					String valorPropriedade = valorPorPropriedade.get(field.getName());
					if (valorPropriedade != null) {
						field.setAccessible(true);
						try {
							// tratamento para booleans
							if (tipoPropriedade.isAssignableFrom(boolean.class) || tipoPropriedade.isAssignableFrom(Boolean.class)) {
								// Boolean.parseBoolean gives false for any text other than true,
								// ignoring case.
								field.setBoolean(metadadosCampo, Boolean.parseBoolean(valorPropriedade));
								// tratamento para inteiros.
							} else if (tipoPropriedade.isAssignableFrom(int.class) || tipoPropriedade.isAssignableFrom(Integer.class)) {
								// Text that is not an integer, such as 2.5, makes parseInt throw
								// NumberFormatException, which is not caught here.
								field.setInt(metadadosCampo, Integer.parseInt(valorPropriedade));
							} else if (tipoPropriedade.isAssignableFrom(String.class)) {
								field.set(metadadosCampo, valorPropriedade);
							}
						} catch (IllegalAccessException e) {
							// Reflection access failures are registered through SKError and
							// rethrown as IllegalStateException.
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05983", new IllegalStateException(e));
						}
					}
				}
				metadadosPorCampo.put(campo, metadadosCampo);
			}
		}

		/**
		 * Reads the same map as getMetadadosCampoRegistro, with the same null results.
		 */
		public MetadadosCampoRegistro getMetadados(String registro, String campo) {
			Map<String, MetadadosCampoRegistro> campos = metadadosCampoPorRegistro.get(registro);
			if (campos != null) {
				return campos.get(campo);
			}
			return null;
		}

	}

	/**
	 * Formatting options for one field, set by processaMetadados through reflection, so each field
	 * name must stay equal to its JSON key. When a key is absent, seNullCompletarZeroEsquerda and
	 * visivel start true, decimais starts at 2, formatoData at ddMMyyyy, and everything else at
	 * false or 0.
	 */
	public static class MetadadosCampoRegistro {

		private boolean completarTextoComEspacos;

		private boolean completarZeroDireita;

		private boolean completarZeroEsquerda;

		/**
		 * For text values, true pads even empty text with zeros to tamanho; false leaves empty
		 * text empty.
		 */
		private boolean seNullCompletarZeroEsquerda = true;

		private boolean numeroPuro;

		private boolean somenteLetrasNumeros;

		private boolean telefone;

		// por padrão os campo são visíveis.
		private boolean visivel = true;

		private boolean vazioSeZero;

		private boolean trim;

		private boolean trocarPontoPorVazio;

		// default.
		private int decimais = 2;

		/**
		 * Width used for space padding and zero padding; 0 disables zero padding.
		 */
		private int tamanho;

		/**
		 * Inclusive version window checked against the versao argument; a bound of 0 is not
		 * checked.
		 */
		private int versaoMin;

		private int versaoMax;

		private String formatoData = TiposMetadados.FORMATO_DATA;

		private boolean removeZero;

		// Getters e Setters

		public boolean isCompletarTextoComEspacos() {
			return this.completarTextoComEspacos;
		}

		public void setCompletarTextoComEspacos(boolean completarTextoComEspacos) {
			this.completarTextoComEspacos = completarTextoComEspacos;
		}

		public boolean isCompletarZeroDireita() {
			return this.completarZeroDireita;
		}

		public void setCompletarZeroDireita(boolean completarZeroDireita) {
			this.completarZeroDireita = completarZeroDireita;
		}

		public boolean isCompletarZeroEsquerda() {
			return this.completarZeroEsquerda;
		}

		public void setCompletarZeroEsquerda(boolean completarZeroEsquerda) {
			this.completarZeroEsquerda = completarZeroEsquerda;
		}

		public boolean isSeNullCompletarZeroEsquerda() {
			return this.seNullCompletarZeroEsquerda;
		}

		public void setSeNullCompletarZeroEsquerda(boolean seNullCompletarZeroEsquerda) {
			this.seNullCompletarZeroEsquerda = seNullCompletarZeroEsquerda;
		}

		public boolean isNumeroPuro() {
			return this.numeroPuro;
		}

		public void setNumeroPuro(boolean numeroPuro) {
			this.numeroPuro = numeroPuro;
		}

		public boolean isSomenteLetrasNumeros() {
			return this.somenteLetrasNumeros;
		}

		public void setSomenteLetrasNumeros(boolean somenteLetrasNumeros) {
			this.somenteLetrasNumeros = somenteLetrasNumeros;
		}

		public boolean isTelefone() {
			return this.telefone;
		}

		public void setTelefone(boolean telefone) {
			this.telefone = telefone;
		}

		public boolean isTrim() {
			return this.trim;
		}

		public void setTrim(boolean trim) {
			this.trim = trim;
		}

		public boolean isTrocarPontoPorVazio() {
			return this.trocarPontoPorVazio;
		}

		public void setTrocarPontoPorVazio(boolean trocarPontoPorVazio) {
			this.trocarPontoPorVazio = trocarPontoPorVazio;
		}

		public boolean isVazioSeZero() {
			return this.vazioSeZero;
		}

		public void setVazioSeZero(boolean vazioSeZero) {
			this.vazioSeZero = vazioSeZero;
		}

		public boolean isVisivel() {
			return this.visivel;
		}

		public void setVisivel(boolean visivel) {
			this.visivel = visivel;
		}

		public boolean isRemoveZero() {
			return this.removeZero;
		}

		public void setRemoveZero(boolean removeZero) {
			this.removeZero = removeZero;
		}

		public int getDecimais() {
			return this.decimais;
		}

		public void setDecimais(int decimais) {
			this.decimais = decimais;
		}

		public int getTamanho() {
			return this.tamanho;
		}

		public void setTamanho(int tamanho) {
			this.tamanho = tamanho;
		}

		/**
		 * The int is returned widened to double; the caller still reads 0 as no lower bound.
		 */
		public double getVersaoMin() {
			return this.versaoMin;
		}

		public void setVersaoMin(int versaoMin) {
			this.versaoMin = versaoMin;
		}

		public int getVersaoMax() {
			return this.versaoMax;
		}

		public void setVersaoMax(int versaoMax) {
			this.versaoMax = versaoMax;
		}

		public String getFormatoData() {
			return this.formatoData;
		}

		public void setFormatoData(String formatoData) {
			this.formatoData = formatoData;
		}

	}

	/**
	 * Formats the current row of rset into one line: each kept column is preceded by separator and
	 * a final separator closes the line, so values A and B with '|' give '|A|B|'. Each value is
	 * first normalized from its JDBC class, then shaped by the register's field metadata, or by
	 * default decimal and date formatting when the field has none.
	 */
	public static String concatValuesOfProperties(String registro, ResultSet rset, String separator, int versao) throws Exception {
		if ((rset == null) || (separator == null)) {
			return null;
		}
		ResultSetMetaData metaData = rset.getMetaData();
		int numColumns = metaData.getColumnCount();
		StringBuffer sb = new StringBuffer();
		for (int index = 1; index <= numColumns; index++) {
			@SuppressWarnings("rawtypes")
			Class type = Class.forName(metaData.getColumnClassName(index));
			String columnName = metaData.getColumnName(index);
			Object valor = rset.getObject(index);
			if (Number.class.isAssignableFrom(type)) {
				// Tratando Float como Double.
				if ((type.equals(Double.class)) || (type.equals(Float.class))) {
					// getDouble returns 0 for SQL NULL, so a null float column becomes 0.0 rather
					// than empty text.
					valor = new Double(rset.getDouble(index));
				} else {
					// integer
					int scale = metaData.getScale(index);
					// When the driver reports scale 0 for a decimal, the value's own scale
					// decides: 12.50 has scale 2 and is kept as a Double, while 12 stays whole.
					if ((BigDecimal.class.isAssignableFrom(type)) && (valor != null)) {
						// quando o metadata não informa a scale, tenta
						// obtê-la a partir do próprio valor.
						BigDecimal b = rset.getBigDecimal(index);
						if ((b != null) && (scale == 0)) {
							scale = b.scale();
						}
					}
					// Whole numbers become Integer up to precision 9 and Long above it, so
					// NUMBER(10) holding 1234567890 becomes a Long; a null number becomes empty
					// text in the else branch.
					if ((scale == 0) && (valor != null)) {
						// Obtendo o inteiro corretamente.
						if (metaData.getPrecision(index) <= 9) {
							valor = new Integer(rset.getInt(index));
						} else {
							valor = new Long(rset.getLong(index));
						}
					} else {
						valor = rset.getObject(index) == null ? "" : new Double(rset.getDouble(index));
					}
				}
			} else if (Timestamp.class.isAssignableFrom(type)) {
				// Null timestamps, dates and strings become empty text, so valor is never null
				// once this chain ends.
				valor = rset.getTimestamp(index) == null ? "" : rset.getTimestamp(index);
			} else if ((Date.class.isAssignableFrom(type)) || (java.util.Date.class.isAssignableFrom(type))) {
				valor = rset.getDate(index) == null ? "" : rset.getDate(index);
			} else if (String.class.isAssignableFrom(type)) {
				valor = rset.getString(index) == null ? "" : rset.getString(index);
			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06883",
						new IllegalArgumentException("Não foi possível resolver o tipo do campo: " + columnName + "."));
			}
			// obtem os metadados do campo.
			MetadadosCampoRegistro metadados = MetadadosRegistro.getInstance().getMetadadosCampoRegistro(registro, columnName);
			if (metadados != null) {
				int tamanho = metadados.getTamanho();
				// verifica se o campo é visível.
				if ((metadados.isVisivel())) {
					// Hidden fields and fields outside the version window hit continue before the
					// separator is appended, so they leave no empty slot in the line; with
					// versaoMin 2, version 1 drops the field.
					if ((metadados.getVersaoMin() > 0.0) && (versao < metadados.getVersaoMin())) {
						continue;
					}
					if ((metadados.getVersaoMax() > 0) && (versao > metadados.getVersaoMax())) {
						continue;
					}
				} else
					continue;
				// Text transforms run in this order: dots removed, phone reshaped by preparePhone
				// with size 11, anything but letters and digits stripped, right-padded with spaces
				// to tamanho, then passed through nroPuro.
				if (valor instanceof String) {
					// Trocar ponto por vazio.
					if (metadados.isTrocarPontoPorVazio()) {
						valor = ((String) valor).replaceAll("\\.", "");
					}
					// trata telefone.
					if (metadados.isTelefone()) {
						valor = preparePhone(valor.toString(), 11);
					}
					// somente letras e números.
					if (metadados.isSomenteLetrasNumeros()) {
						valor = StringUtils.getNullAsEmpty(valor).replaceAll("[^0-9a-zA-Z]", "");
					}
					// preenche com espaços à direita.
					if (metadados.isCompletarTextoComEspacos()) {
						valor = StringUtils.padr(valor, tamanho);
					}
					// número puro.
					if (metadados.isNumeroPuro()) {
						valor = StringFormatterUtility.nroPuro(valor.toString());
					}
				}
				// Completar zero a esquerda, se houver.
				if ((metadados.isCompletarZeroEsquerda()) && (tamanho > 0)) {
					// Integer and Long values go through stringZero and text through padl with
					// '0', both to tamanho; doubles and dates are not padded.
					if ((valor instanceof Integer) || (valor instanceof Long)) {
						if ((metadados.isSeNullCompletarZeroEsquerda()) || (valor != null)) {
							valor = StringUtils.stringZero(valor, tamanho);
						}
					} else if (valor instanceof String) {
						if ((metadados.isSeNullCompletarZeroEsquerda()) || (StringUtils.isNotEmpty(valor))) {
							valor = StringUtils.padl(valor, tamanho, '0');
						}
					}
				}
				// A numeric zero becomes empty text, which also keeps it out of the decimal
				// formatting below, since that step only handles numbers.
				if (metadados.isVazioSeZero()) {
					if (valor instanceof Integer) {
						if (((Integer) valor).intValue() == 0) {
							valor = "";
						}
					} else if (valor instanceof Long) {
						if (((Long) valor).longValue() == 0) {
							valor = "";
						}
					} else if (valor instanceof Double) {
						if (((Double) valor).doubleValue() == 0) {
							valor = "";
						}
					} else if (valor instanceof Float) {
						if (((Float) valor).floatValue() == 0) {
							valor = "";
						}
					} else if ((valor instanceof BigDecimal) && (BigDecimalUtil.getValueOrZero((BigDecimal) valor).compareTo(BigDecimal.ZERO) == 0)) {
						valor = "";
					}
				}
				// tratamento de decimais
				if ((metadados.getDecimais() > 0) && (valor != null) && ((valor instanceof Double) || (valor instanceof Float) || (valor instanceof BigDecimal))) {
					valor = formatBigDecimal(BigDecimalUtil.valueOf(Double.parseDouble(valor.toString())), metadados.getDecimais());
				}
				// Trim, se for String.
				if (metadados.isTrim()) {
					// Applies to any value and converts it to its text, so dates become their
					// toString form from here on.
					valor = valor.toString().trim();
				}
				if ((metadados.isRemoveZero()) && (valor != null)) {
					// removeZero strips a trailing ,0 or ,00, so 15,00 becomes 15.
					valor = removeZero(valor.toString());
				}
				// Only these two patterns trigger formatting; any other formatoData, including the
				// default ddMMyyyy, leaves a date object as it is, and it is appended through its
				// toString.
				if (TiposMetadados.FORMATO_DATA_BARRA.equals(metadados.getFormatoData())) {
					if ((valor instanceof Timestamp) || (valor instanceof Date) || (valor instanceof java.util.Date)) {
						@SuppressWarnings("deprecation")
						SimpleDateFormat date = new SimpleDateFormat(TiposMetadados.FORMATO_DATA_BARRA);
						valor = date.format(valor);
					}
				} else if (TiposMetadados.FORMATO_DATA_MES_ANO.equals(metadados.getFormatoData())) {
					if ((valor instanceof Timestamp) || (valor instanceof Date) || (valor instanceof java.util.Date)) {
						@SuppressWarnings("deprecation")
						SimpleDateFormat date = new SimpleDateFormat(TiposMetadados.FORMATO_DATA_MES_ANO);
						valor = date.format(valor);
					}
				}
			} else {
				// tratamento de decimais
				MetadadosCampoRegistro metadadosPadrao = new MetadadosCampoRegistro();
				// Without metadata, doubles are rounded to the default 2 decimals and printed with
				// a comma, so a value printing as 3.14 becomes 3,14; dates use the default
				// ddMMyyyy pattern.
				if ((valor != null) && ((valor instanceof Double) || (valor instanceof Float) || (valor instanceof BigDecimal))) {
					valor = BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(valor.toString())), metadadosPadrao.getDecimais()).toString().replace(".",
							",");
				} else if ((valor instanceof Timestamp) || (valor instanceof Date) || (valor instanceof java.util.Date)) {
					@SuppressWarnings("deprecation")
					SimpleDateFormat date = new SimpleDateFormat(metadadosPadrao.getFormatoData());
					valor = date.format(valor);
				}
			}

			sb.append(separator);
			sb.append(valor);
		}
		// The closing separator is always appended, so a row whose columns were all skipped yields
		// just the separator.
		sb.append(separator);
		return sb.toString();
	}

	public static <T> String concatValuesOfProperties(T obj, String separator) throws Exception {
		return concatValuesOfProperties(obj, separator, null);
	}

	/**
	 * Builds a separator-delimited line from obj's declared fields, in the order getDeclaredFields
	 * returns them. Fields whose names contain Visible, Decimais, EmptyWithZero or Insert are
	 * companions, not output, and any other field can be excluded by name, ignoring case, through
	 * notIncludeArray.
	 */
	public static <T> String concatValuesOfProperties(Object obj, String separator, String[] notIncludeArray) throws Exception {
		if ((obj == null) || (separator == null)) {
			return null;
		}
		StringBuffer sb = new StringBuffer();

		for (Field field : obj.getClass().getDeclaredFields()) {
			if ((field.getName().contains("Visible")) || (field.getName().contains("Decimais")) || (field.getName().contains("EmptyWithZero"))
					|| (field.getName().contains("Insert"))) {
				// no more things
			} else {
				boolean include = true;
				if (notIncludeArray != null) {
					for (String notInclude : notIncludeArray) {
						if (field.getName().equalsIgnoreCase(notInclude)) {
							include = false;
						}
					}
				}
				if (include) {
					boolean isPropertyVisible = true;
					boolean isEmptyWithZero = false;
					try {
						// Visibility comes from a method is<FIELD>Visible or, failing that,
						// get<FIELD>Visible, with the field name upper-cased: field vlBc looks for
						// isVLBCVisible. With neither method present the field is shown.
						Method method = obj.getClass().getDeclaredMethod("is" + field.getName().toUpperCase() + "Visible");
						isPropertyVisible = (boolean) method.invoke(obj);
					} catch (Exception e) {
						try {
							Method method = obj.getClass().getDeclaredMethod("get" + field.getName().toUpperCase() + "Visible");
							isPropertyVisible = (boolean) method.invoke(obj);
						} catch (Exception e1) {
							// no methods
						}
					}
					// Hidden fields add neither a separator nor a value.
					if (isPropertyVisible) {
						field.setAccessible(true);
						sb.append(separator);
						if (field.get(obj) instanceof BigDecimal) {
							BigDecimal value = (BigDecimal) field.get(obj);
							try {
								Method method = obj.getClass().getDeclaredMethod("is" + field.getName().toUpperCase() + "EmptyWithZero");
								isEmptyWithZero = (boolean) method.invoke(obj);
							} catch (Exception e) {
								try {
									Method method = obj.getClass().getDeclaredMethod("get" + field.getName().toUpperCase() + "EmptyWithZero");
									isEmptyWithZero = (boolean) method.invoke(obj);
								} catch (Exception e1) {
									// no methods
								}
							}
							// When the companion EmptyWithZero flag is true, a BigDecimal zero
							// leaves an empty slot between separators.
							if (isEmptyWithZero && (value.compareTo(BigDecimal.ZERO) == 0)) {
								sb.append("");
							} else {
								try {
									// A get<FIELD>Decimais method gives the scale; without it the
									// default formatBigDecimal overload is used.
									Method method = obj.getClass().getDeclaredMethod("get" + field.getName().toUpperCase() + "Decimais");
									int decimais = (int) method.invoke(obj);
									sb.append(formatBigDecimal(value, decimais));
								} catch (Exception e) {
									sb.append(formatBigDecimal(value));
								}
							}
						} else {
							// Other values are appended as StringBuffer.append renders them, so a
							// null field becomes the text null.
							sb.append(field.get(obj));
						}
					}
				}
			}
		}
		sb.append(separator);
		return sb.toString();
	}

	public static void releaseResources(NativeSql query) {
		if (query != null) {
			NativeSql.releaseResources(query);
		}
	}

	public static void releaseResources(NativeSqlDecorator query) {
		if (query != null) {
			NativeSqlDecorator.releaseResources(query);
		}
	}

	/**
	 * Any SQLException from close is caught and dropped.
	 */
	public static void closeResultSet(ResultSet resultSet) throws SQLException {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException sqle) {
		}
	}

	/**
	 * Deletes every line containing fragment as plain text. It walks a snapshot of the original
	 * lines while buff shrinks, and returns true when at least one line was removed.
	 */
	public static boolean deleteLineContaining(StringBuffer buff, String fragment) {
		if ((buff == null) || (fragment == null) || (buff.toString().isEmpty()) || (fragment.isEmpty())) {
			return false;
		}
		int lineNum = 0;
		String[] lines = buff.toString().split("\n");
		boolean deleted = false;
		for (String line : lines) {
			if ((line.contains(fragment)) && (deleteLine(buff, lineNum))) {
				deleted = true;
			} else {
				// a linha removida desloca as seguintes, então o índice só avança quando nada é removido
				lineNum++;
			}
		}
		return deleted;
	}

	/**
	 * Closes cs and drops any SQLException.
	 */
	public static void releaseResources(CallableStatement cs) {
		try {
			if (cs != null) {
				cs.close();
			}
		} catch (SQLException sqle) {
		}
	}

	/**
	 * Returns the user name reported by the metadata of jdbc's connection, or empty text when jdbc
	 * is null.
	 */
	public static String getGloOwnerSQL(JdbcWrapper jdbc) throws Exception {
		if (jdbc == null) {
			return "";
		}
		return jdbc.getConnection().getMetaData().getUserName();
	}

	/**
	 * Formats with BigDecimalUtil.formatCurrency at the given scale, then removes every '.' from
	 * the result.
	 */
	public static String formatBigDecimal(BigDecimal value, int scale) {
		return BigDecimalUtil.formatCurrency(value, scale).replace(".", "");
	}

	public static String formatBigDecimal(BigDecimal value) {
		return BigDecimalUtil.toCurrency(value).replace(".", "");
	}

	/**
	 * Parses text written with a decimal comma, so 12,50 becomes 12.50, and text that
	 * StringUtils.isEmpty accepts gives zero. Dots used as grouping, as in 1.234,50, become
	 * 1.234.50, and the constructor throws NumberFormatException.
	 */
	public static BigDecimal getBigDecimalOrZeroFromFormatedString(String formatedString) {
		return StringUtils.isEmpty(formatedString) ? BigDecimal.ZERO : new BigDecimal(formatedString.replace(",", "."));
	}

	/**
	 * Same parsing, but empty text gives null instead of zero.
	 */
	public static BigDecimal getBigDecimalOrNullFromFormatedString(String formatedString) {
		return StringUtils.isEmpty(formatedString) ? null : new BigDecimal(formatedString.replace(",", "."));
	}

	/**
	 * 
	 * @param telefone
	 * @param size
	 * @return
	 * @throws Exception
	 */
	public static String preparePhone(String telefone, int size) throws Exception {
		// The area code comes from the first slice that StringUtils.copy takes: digits only,
		// left-padded with '0' to 4, then cut to its last 2 characters.
		String ddd = StringFormatterUtility.nroPuro((StringUtils.copy(telefone, 1, 4)));
		ddd = StringUtils.padl(ddd, 4, (char) 48);
		ddd = StringUtils.right(ddd, 2);
		String primeiraParte = "";
		String segundaParte = "";
		String result = "";

		// For size 13 with a 13-character input, the number is taken as a five-character and a
		// four-character slice; every other case uses two four-character slices.
		if (size == 13) {
			if (size != telefone.length()) {
				primeiraParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 4));
				segundaParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 9, 4));
			} else {
				primeiraParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 5));
				segundaParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 10, 4));
			}

		} else {
			primeiraParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 4));
			segundaParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 9, 4));
		}

		// The number part is left-padded with '0' to 8 and cut to its last 8 characters before the
		// area code is put in front.
		result = primeiraParte + segundaParte;
		result = StringUtils.padl(result, 8, (char) 48);
		result = StringUtils.right(result, 8);
		result = ddd + result;

		return result;
	}

	/**
	 * 
	 * 
	 * @param obj
	 * @param pstm
	 * @param indiceToInsert
	 * @return
	 * @throws Exception
	 */
	public static int prepareStatmentToInsert(Object obj, PreparedStatement pstm, int indiceToInsert) throws Exception {
		// Binds obj without its CHAVE field, on the non-fiscal path.
		return prepareStatmentToInsert(obj, pstm, indiceToInsert, new String[] { "CHAVE" }, false);
	}

	public static int prepareStatmentToInsert(Object obj, PreparedStatement pstm, int indiceToInsert, boolean ehEFDFiscal) throws Exception {
		// Tratando as diferenças (EFD_Fiscal <--> EFD_Contrib)
		return prepareStatmentToInsert(obj, pstm, indiceToInsert, new String[] { "CHAVE" }, ehEFDFiscal);
	}

	/**
	 * 
	 * @param obj
	 * @param pstm
	 * @param indiceToInsert
	 * @param notIncludeArray
	 * @param ehEFDFiscal
	 * @return
	 * @throws Exception
	 */
	public static int prepareStatmentToInsert(Object obj, PreparedStatement pstm, int indiceToInsert, String[] notIncludeArray, boolean ehEFDFiscal)
			throws Exception {

		// Fills this path's caches on first use, then delegates with the matching parent table.
		// FLOAT columns come from the catalog for every table starting with the prefix, and C170
		// also gets bean fields bound as decimals by name, normalized like column names, so
		// ALIQ_PIS_PERC becomes ALIQPISPERC.
		String tabelaPai = ehEFDFiscal ? TABELA_PAI_FIS : TABELA_PAI_CONT;

		if (ehEFDFiscal) {
			// If the catalog lookup fails or finds nothing, the cache stays null and the lookup is
			// tried again on the next call.
			if (convertingStrToFloatEFDFiscal == null) {
				boolean isOracle = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect() == 0;
				convertingStrToFloatEFDFiscal = getColumnsByTablePerType(isOracle, "FLOAT", tabelaPai);
			}
			if (columnsExceptionStrToFloatFiscal == null) {
				columnsExceptionStrToFloatFiscal = new HashMap<>();
				columnsExceptionStrToFloatFiscal.put("C170",
						getConvertedColumnsList(Arrays.asList(new String[] { "ALIQ_PIS_PERC", "ALIQ_PIS_REAIS", "ALIQ_COFINS_PERC", "ALIQ_COFINS_REAIS" })));
			}

			return prepareStatmentToInsert(obj, pstm, indiceToInsert, notIncludeArray, convertingStrToFloatEFDFiscal, tabelaPai, columnsExceptionStrToFloatFiscal);
		} else {
			if (convertingStrToFloatEFDContrib == null) {
				boolean isOracle = EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect() == 0;
				convertingStrToFloatEFDContrib = getColumnsByTablePerType(isOracle, "FLOAT", tabelaPai);
			}
			if (columnsExceptionStrToFloatContrib == null) {
				columnsExceptionStrToFloatContrib = new HashMap<>();
				columnsExceptionStrToFloatContrib.put("C170",
						getConvertedColumnsList(Arrays.asList(new String[] { "ALIQ_COFINS_P", "ALIQ_COFINS_V", "ALIQ_PIS_P", "ALIQ_PIS_V" })));
			}

			return prepareStatmentToInsert(obj, pstm, indiceToInsert, notIncludeArray, convertingStrToFloatEFDContrib, tabelaPai, columnsExceptionStrToFloatContrib);
		}
	}

	/**
	 * Método para preparar o statement para execução de insert.
	 * 
	 * @param obj
	 * @param pstm
	 * @param indiceToInsert
	 * @param notIncludeArray
	 * @param columnsDBStrToFloat
	 * @param tabelaPai
	 * @param columnsBeanExceptionStrToFloat
	 * @return
	 * @throws Exception
	 */
	public static int prepareStatmentToInsert(Object obj, PreparedStatement pstm, int indiceToInsert, String[] notIncludeArray,
			Map<String, List<String>> columnsDBStrToFloat, String tabelaPai, Map<String, List<String>> columnsBeanExceptionStrToFloat) throws Exception {

		// A null obj binds nothing and returns 0, not indiceToInsert.
		if (obj == null) {
			return 0;
		}

		String nameReg = null;
		Field reg = null;

		try {
			// The bean must declare REG or reg, whose value selects the table; if it has neither,
			// NoSuchFieldException propagates.
			reg = obj.getClass().getDeclaredField("REG");
		} catch (NoSuchFieldException nse) {
			reg = obj.getClass().getDeclaredField("reg");
		}

		List<String> fieldsToConvert = null;
		List<String> fieldsBeanExceptionConvert = null;

		for (Field field : obj.getClass().getDeclaredFields()) {
			// Companion fields whose names contain Visible, Decimais, EmptyWithZero, Insert or
			// Format are never bound themselves.
			if ((field.getName().contains("Visible")) || (field.getName().contains("Decimais")) || (field.getName().contains("EmptyWithZero"))
					|| (field.getName().contains("Insert")) || (field.getName().contains("Format"))) {
				// do nothing
			} else {
				boolean include = true;
				if (notIncludeArray != null) {
					for (String notInclude : notIncludeArray) {
						if (field.getName().equalsIgnoreCase(notInclude)) {
							include = false;
						}
					}
				}
				if (include) {
					Field fieldToInsert = null;
					try {
						// When a companion <field>Insert is declared, it is bound in place of the
						// field, and its own name is then used for the visibility methods and the
						// column match.
						fieldToInsert = obj.getClass().getDeclaredField(field.getName() + "Insert");
					} catch (NoSuchFieldException nse) {
						// nada fazer
					}
					if (fieldToInsert != null) {
						field = fieldToInsert;
					}
					boolean isPropertyVisible = true;
					try {
						Method method = obj.getClass().getDeclaredMethod("is" + field.getName().toUpperCase() + "Visible");
						isPropertyVisible = (boolean) method.invoke(obj);
					} catch (Exception e) {
						try {
							Method method = obj.getClass().getDeclaredMethod("get" + field.getName().toUpperCase() + "Visible");
							isPropertyVisible = (boolean) method.invoke(obj);
						} catch (Exception e1) {
							// no methods
						}
					}
					// Hidden fields consume no parameter, so the index does not advance for them.
					if (isPropertyVisible) {
						field.setAccessible(true);
						// All numeric wrappers are bound as BigDecimal and Timestamp is bound as a
						// timestamp; anything else, null included, is cast to String.
						if (field.get(obj) instanceof BigDecimal) {
							// caso seja bigDecimal
							BigDecimal value = (BigDecimal) field.get(obj);
							pstm.setBigDecimal(indiceToInsert, value);
						} else if (field.get(obj) instanceof Integer) {
							// int
							Integer value = (Integer) field.get(obj);
							pstm.setBigDecimal(indiceToInsert, BigDecimal.valueOf(value));
						} else if (field.get(obj) instanceof Long) {
							// long
							Long value = (Long) field.get(obj);
							pstm.setBigDecimal(indiceToInsert, BigDecimal.valueOf(value));
						} else if (field.get(obj) instanceof Double) {
							// double
							Double value = (Double) field.get(obj);
							pstm.setBigDecimal(indiceToInsert, BigDecimal.valueOf(value));
						} else if (field.get(obj) instanceof Float) {
							// float
							Float value = (Float) field.get(obj);
							pstm.setBigDecimal(indiceToInsert, BigDecimal.valueOf(value));
						} else if (field.get(obj) instanceof Timestamp) {
							// Timesamp
							Timestamp value = (Timestamp) field.get(obj);
							pstm.setTimestamp(indiceToInsert, value);
						} else {
							// The column list is looked up by parent table plus register code, so
							// TGFEFDF plus C170 gives TGFEFDFC170, and it is kept for the rest of
							// this call once found.
							if ((columnsDBStrToFloat != null) && (fieldsToConvert == null)) {
								// Busca as colunas a converter do registro enquanto ainda não foram encontradas.
								reg.setAccessible(true);
								nameReg = (String) reg.get(obj);
								fieldsToConvert = columnsDBStrToFloat.get(tabelaPai + nameReg);
							}
							if ((columnsBeanExceptionStrToFloat != null) && (fieldsBeanExceptionConvert == null)) {
								// Este campo, normalmente deve ser nulo (menos para
								// os registros existentes no columnsBeanExceptionStrToFloat).
								fieldsBeanExceptionConvert = columnsBeanExceptionStrToFloat.get(nameReg);
							}

							String value = (String) field.get(obj);
							// Field names are compared after the same normalization as the catalog
							// column names: field vl_bc and column VL_BC both become VLBC.
							String convertedColumn = getConvertedColumn(field.getName());
							if (((fieldsToConvert != null) && (fieldsToConvert.contains(convertedColumn)))
									|| ((fieldsBeanExceptionConvert != null) && (fieldsBeanExceptionConvert.contains(convertedColumn)))) {
								BigDecimal valueNew = null;
								// Empty text binds SQL NULL as a decimal; otherwise a decimal
								// comma becomes a dot, so 12,5 binds 12.5.
								if (StringUtils.isNotEmpty(value)) {
									// O parse BigDecimal funciona apenas com o . (ponto), e
									// o arquivo texto pode estar com , (virgula)
									value = value.replace(",", ".");
									valueNew = new BigDecimal(value);
								}
								pstm.setBigDecimal(indiceToInsert, valueNew);
							} else {
								pstm.setString(indiceToInsert, value);
							}
						}
						// Each bound field takes the next parameter index, and the method returns
						// the next free one: starting at 1, three bound fields return 4.
						indiceToInsert++;
					}
				}
			}
		}
		return indiceToInsert;
	}

	/**
	 * 12,00 becomes 12 and 3,0 becomes 3; replace removes every occurrence of that text, not only
	 * the final one.
	 */
	public static String removeZero(String value) {
		if (value.endsWith(",0")) {
			return value.replace(",0", "");
		}
		if (value.endsWith(",00")) {
			return value.replace(",00", "");
		}
		return value;
	}

	/**
	 * Queries the catalog for columns of the given type in every table whose name starts with
	 * table, grouping the normalized column names by table name. Returns null when no row matches
	 * or the query fails; failures are printed, not thrown. isOracle picks the query text, and any
	 * other database is treated as SQL Server.
	 */
	public static Map<String, List<String>> getColumnsByTablePerType(boolean isOracle, String type, String table) throws Exception {
		Map<String, List<String>> columnsPerTable = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			// popular a lista com os campos de alias convertidos.
			sql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
			String sqlRst = null;
			if (isOracle) {
				sqlRst = SQL_TABLE_COLUMN_ORCL.toString();
			} else {
				// caso a base não seja oracle, é sqlserver
				sqlRst = SQL_TABLE_COLUMN_SQLSERVER.toString();
			}
			sql.appendSql(sqlRst);
			// The trailing % turns the prefix into a LIKE pattern, so TGFEFDF% matches
			// TGFEFDFC170.
			sql.setNamedParameter("TABLE", table + "%");
			sql.setNamedParameter("TYPE", type);
			rset = sql.executeQuery();
			while (rset.next()) {
				if (columnsPerTable == null) {
					columnsPerTable = new HashMap<>();
				}
				String tableName = rset.getString("TABLENAME");
				String columnName = getConvertedColumn(rset.getString("COLUMNNAME"));
				List<String> listColumns = columnsPerTable.get(tableName);
				if (listColumns == null) {
					listColumns = new ArrayList<>();
					columnsPerTable.put(tableName, listColumns);
				}
				listColumns.add(columnName);
			}

		} catch (Exception e) {
			System.out.println("Falha ao buscar dados dos campos da tabela(s): " + table + "\n");
			e.printStackTrace();
		} finally {
			// Released in finally, so the statement and the result set are freed on success and on
			// failure.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
		return columnsPerTable;
	}

	/**
	 * 
	 * @param listColumns
	 * @return
	 * @throws Exception
	 */
	private static List<String> getConvertedColumnsList(List<String> listColumns) throws Exception {
		// Null or empty input is returned as it is.
		if ((listColumns == null) || (listColumns.isEmpty())) {
			return listColumns;
		}

		List<String> listConvertedColumns = new ArrayList<>();
		for (String column : listColumns) {
			listConvertedColumns.add(getConvertedColumn(column));
		}
		return listConvertedColumns;

	}

	/**
	 * 
	 * @param column
	 * @return
	 * @throws Exception
	 */
	private static String getConvertedColumn(String column) throws Exception {
		// Upper-cases the name and removes underscores, so aliq_pis_p becomes ALIQPISP; empty
		// input is returned unchanged.
		String convertedColumn = column;
		if (StringUtils.isNotEmpty(convertedColumn)) {
			convertedColumn = convertedColumn.toUpperCase().replace("_", "");
		}
		return convertedColumn;
	}
}
