/*
 * Static helpers for the checkout module, with no shared state. They cover a
 * license-and-configuration check built on a query of configured PDV rows, lookup of a PDV
 * parameter text through the entity facade, and left padding used to turn a string into digits.
 * They also convert JDBC rows into Gson JSON with temporal values written as text, insert
 * table/key pairs into TFXADE, and compare one property between two value objects.
 * temCheckoutInstalado relies on getEmpresasComPDV, and stringToUnicode relies on the
 * zerosEsquerda → stringEsquerda → replicar chain. The two result-set converters share the same
 * per-column type dispatch: one reads every remaining row, the other only the next one.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class CheckoutUtil {

	/**
	 * Retorna verdadeiro se o produto Checkout estiver licenciado e houver empresa com PDV configurado
	 *
	 * @param jdbc
	 *            {@link JdbcWrapper}
	 * @return {@link Boolean}
	 */
	public static boolean temCheckoutInstalado(final JdbcWrapper jdbc) {
		// The license check comes first, so no query runs when the product is not licensed.
		if (ApplicationProfileManager.getInstance().isSasLicensedProduct("30748")) {
			try {
				// True as soon as at least one company is returned. Any failure is printed and
				// reported as false, so callers cannot tell an error from "not installed".
				return !getEmpresasComPDV(jdbc).isEmpty();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else
			return false;
	}

	/**
	 * Returns each distinct CODEMPRESA of TFXPDV rows with CONFIGURADO = 'S' whose TGFEMP company
	 * has NUNOTAMODFX or NUNOTADEMFX above zero. With no match the list is empty, never null, and
	 * query errors propagate to the caller.
	 */
	public static List<Integer> getEmpresasComPDV(JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;
		NativeSql queTGFEMP = null;
		List<Integer> empresas = new ArrayList<>();
		try {
			queTGFEMP = new NativeSql(jdbc);

			queTGFEMP.appendSql("SELECT DISTINCT(CODEMPRESA) " +
					"FROM TFXPDV P " +
					" WHERE P.CONFIGURADO = 'S' " +
					" AND EXISTS (SELECT 1 FROM TGFEMP E " +
					" WHERE E.CODEMP = P.CODEMPRESA " +
					" AND (E.NUNOTAMODFX > 0 OR E.NUNOTADEMFX > 0))");

			queTGFEMP.setReuseStatements(true);

			rset = queTGFEMP.executeQuery();

			while (rset.next()) {
				empresas.add(rset.getInt(1));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on both success and failure, so the cursor and statement are released even when
			// the query throws.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queTGFEMP);
		}

		return empresas;
	}

	/**
	 * Treats null, blank text and the literal word null (any case, surrounding spaces ignored) as
	 * empty. For example " NULL " gives true, while "0" gives false.
	 */
	public static boolean isEmptyString(String value) {
		if (value == null) {
			return true;
		}

		if (value.trim().isEmpty()) {
			return true;
		}

		if (value.trim().equalsIgnoreCase("null")) {
			return true;
		}

		return false;
	}

	/***
	 * Busca parametro do PDV configurado para a chave, empresa e usuario
	 *
	 * @param chave
	 * @param codEmp
	 * @param codUsu
	 * @return String texto do parametro
	 * @throws Exception
	 */
	public static String getParamTexto(String chave, BigDecimal codEmp, BigDecimal codUsu) throws Exception {
		// Matches rows for company 0 or codEmp, user 0 or codUsu, and profile 0. The key is bound
		// as a parameter, while the two codes are concatenated into the clause text.
		DynamicVO parametro;

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		StringBuilder where = new StringBuilder();
		where.append("(CODEMPRESA = 0 OR CODEMPRESA = ").append(codEmp).append(") "
				+ "AND (CODUSUARIO = 0 OR CODUSUARIO = ").append(codUsu).append(") "
				+ "AND CODPERFIL = 0"
				+ " AND CHAVE = ?");
		FinderWrapper finder = new FinderWrapper("ParametrosPdv", where.toString());
		finder.setFinderArguments(new Object[] { chave });
		finder.setMaxResults(-1);
		Collection<DynamicVO> parametros = dwfFacade.findByDynamicFinderAsVO(finder);
		// Only the first row the facade yields is used. The finder sets no ordering, so a generic
		// row (code 0) and a specific row can both qualify.
		if (parametros.iterator().hasNext()) {
			parametro = (DynamicVO) parametros.iterator().next();
			return parametro.asString("TEXTO");
		} else {
			// With no matching row, error CHK_E00040 is registered through SKError and the
			// returned exception is thrown as IllegalStateException.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CHK_E00040",
					new IllegalStateException("Parâmetro não encontrado"));
		}
	}

	/**
	 * Concatenates each character's code point padded to three digits and parses the result. For
	 * example "AB" gives "065" + "066", which is 65066. Padding never truncates, so code points
	 * above 999 add more than three digits. An empty input makes new BigDecimal("") throw
	 * NumberFormatException.
	 */
	public static BigDecimal stringToUnicode(final String valor) {
		String numbers = "";

		for (int i = 0; i < valor.length(); i++) {
			String value = zerosEsquerda(String.valueOf(valor.codePointAt(i)), 3);
			numbers += value;
		}

		return new BigDecimal(numbers);
	}

	/**
	 * Insere zeros a esquerda do codigo passado por parametro
	 *
	 * @param text
	 * @param size
	 * @return {@link String}
	 */
	public static String zerosEsquerda(String text, int size) {
		// Pads with "0" up to size, for example ("7", 3) gives "007".
		return stringEsquerda("0", text, size);
	}

	/**
	 * Replica um caractere da esquerda até o tamanho informado.
	 *
	 * @param strReplicar
	 * @param fixo
	 * @param size
	 *
	 * @return {@link String}
	 */
	public static String stringEsquerda(String strReplicar, String fixo, int size) {

		// With a null fixo the result is just size copies of strReplicar.
		StringBuilder textLine = new StringBuilder();
		if (fixo == null) {
			textLine.append(replicar(strReplicar, size));
		} else {
			// The pad count uses the trimmed length, but the untrimmed text is appended. When fixo
			// is already longer than size the count is negative, nothing is added, and ("0",
			// "1234", 3) returns "1234".
			textLine.append(replicar(strReplicar, size - fixo.trim().length()));
			textLine.append(fixo);
		}
		return textLine.toString();
	}

	/**
	 * Retorna uma string com o caractere passado consecutivas vezes de acordo com a
	 * quantidade determinada
	 *
	 * @param text
	 * @param qtd
	 * @return {@link String}
	 */
	public static String replicar(String text, int qtd) {

		StringBuilder sb = new StringBuilder();
		// A zero or negative qtd yields an empty string.
		for (int i = 0; i < qtd; i++)
			sb.append(text);

		return sb.toString();
	}

	public static boolean isNull(JsonElement jsonElement) {
		// Catches Java null, JsonNull, and elements whose JSON text is null or "null" in any case.
		// For example a primitive "Null" serializes as "\"Null\"" and counts as null.
		return (jsonElement == null || jsonElement.isJsonNull() || jsonElement.toString().trim().toUpperCase().equals("NULL") || jsonElement.toString().trim().toUpperCase().equals("\"NULL\""));
	}

	/**
	 * Reads from the cursor's current position to the end and builds one JsonObject per row, keyed
	 * by column name. An empty result gives an empty array. Metadata is fetched once, on the first
	 * row.
	 */
	public static JsonArray convertResultSetToJsonArray(ResultSet rset) throws SQLException {
		JsonArray result = new JsonArray();
		JsonObject jo;
		ResultSetMetaData metadata = null;

		SimpleDateFormat sdff;
		String data;
		String hora;
		while (rset.next()) {
			jo = new JsonObject();

			if (metadata == null) {
				metadata = rset.getMetaData();
			}

			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				String columnName = metadata.getColumnName(i);
				Object value = rset.getObject(i);

				if (value == null) {
					// Gson stores a null String as JsonNull, so SQL NULL columns stay present as
					// JSON null.
					jo.addProperty(columnName, value == null ? null : value.toString());
				} else if (Number.class.isAssignableFrom(value.getClass())) {
					// Every Number is re-read as BigDecimal, so integers and decimals share one
					// JSON representation.
					jo.addProperty(columnName, rset.getBigDecimal(i));
				} else if (Date.class.isAssignableFrom(value.getClass()) || java.sql.Date.class.isAssignableFrom(value.getClass())) {
					sdff = new SimpleDateFormat("dd/MM/yyyy");
					data = sdff.format(rset.getDate(i));
					jo.addProperty(columnName, data);
				} else if (Timer.class.isAssignableFrom(value.getClass()) || Time.class.isAssignableFrom(value.getClass())) {
					sdff = new SimpleDateFormat("HH:mm:ss");
					hora = sdff.format(rset.getTime(i));
					jo.addProperty(columnName, hora);
				} else if (Timestamp.class.isAssignableFrom(value.getClass())) {
					sdff = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					data = sdff.format(rset.getTimestamp(i));
					jo.addProperty(columnName, data);
				} else if (value.getClass() == String.class) {
					jo.addProperty(columnName, rset.getString(i));
				} else {
					// Any type not matched above falls back to its toString text.
					jo.addProperty(columnName, value == null ? null : value.toString());
				}
			}

			result.add(jo);
		}

		return result;
	}

	/**
	 * Maps only the next row with the same per-column rules as convertResultSetToJsonArray. When
	 * there is no row the object is empty, and any later rows stay unread in the cursor.
	 */
	public static JsonObject convertResultSetToJson(ResultSet rset) throws SQLException {

		JsonObject jo = new JsonObject();
		ResultSetMetaData metadata = null;

		SimpleDateFormat sdff;
		String data;
		String hora;

		if (rset.next()) {
			if (metadata == null) {
				metadata = rset.getMetaData();
			}

			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				String columnName = metadata.getColumnName(i);
				Object value = rset.getObject(i);

				if (value == null) {
					jo.addProperty(columnName, value == null ? null : value.toString());
				} else if (Number.class.isAssignableFrom(value.getClass())) {
					jo.addProperty(columnName, rset.getBigDecimal(i));
				} else if (Date.class.isAssignableFrom(value.getClass()) || java.sql.Date.class.isAssignableFrom(value.getClass())) {
					sdff = new SimpleDateFormat("dd/MM/yyyy");
					data = sdff.format(rset.getDate(i));
					jo.addProperty(columnName, data);
				} else if (Timer.class.isAssignableFrom(value.getClass()) || Time.class.isAssignableFrom(value.getClass())) {
					sdff = new SimpleDateFormat("HH:mm:ss");
					hora = sdff.format(rset.getTime(i));
					jo.addProperty(columnName, hora);
				} else if (Timestamp.class.isAssignableFrom(value.getClass())) {
					sdff = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					data = sdff.format(rset.getTimestamp(i));
					jo.addProperty(columnName, data);
				} else if (value.getClass() == String.class) {
					jo.addProperty(columnName, rset.getString(i));
				} else {
					jo.addProperty(columnName, value == null ? null : value.toString());
				}
			}
		}

		return jo;
	}

	/**
	 * Adiciona registros na TFXADE
	 *
	 * @param jdbc
	 * @param tabela
	 * @param condicao
	 * @throws Exception
	 */
	public static void addTFXADE(final JdbcWrapper jdbc, String tabela, String condicao) throws Exception {
		condicao = StringUtils.getEmptyAsNull(condicao);
		tabela = StringUtils.getEmptyAsNull(tabela);
		// Both values are first normalized by getEmptyAsNull. The insert runs only when both are
		// non-null afterwards; otherwise the call does nothing.
		if (condicao != null && tabela != null) {
			NativeSql queTGFEMP = null;
			try {
				queTGFEMP = new NativeSql(jdbc);

				// Values are bound as named parameters instead of being concatenated into the SQL.
				queTGFEMP.appendSql("INSERT INTO TFXADE (NOMETAB, STRPK) VALUES (:TABELA, :CONDICAO)");
				queTGFEMP.setNamedParameter("TABELA", tabela);
				queTGFEMP.setNamedParameter("CONDICAO", condicao);

				queTGFEMP.executeUpdate();

			} catch (Exception e) {
				throw e;
			} finally {
				NativeSql.releaseResources(queTGFEMP);
			}
		}
	}

	/**
	 * Checks run in order. A non-null vo with no old_vo counts as changed. Next, a null property
	 * on either side counts as changed only when the other side is non-null. Numbers are compared
	 * with compareTo, so 1.0 versus 1.00 is not a change. Strings use case-sensitive equals, and
	 * other types use their own equals.
	 */
	public static boolean hasChanged(DynamicVO vo, DynamicVO old_vo, String object) throws Exception{

		if(vo != null && old_vo == null){
			return true;
		}

		if(vo.getProperty(object.trim()) == null){
			if (old_vo.getProperty(object.trim()) != null){
				return true;
			} else {
				return false;
			}
		}

		// Here vo's value is known to be non-null, so a null old value is reported as a change.
		if(old_vo.getProperty(object.trim()) == null){
			if (vo.getProperty(object.trim()) != null){
				return true;
			} else {
				return false;
			}
		}

		if(vo.getProperty(object.trim()) instanceof BigDecimal || vo.getProperty(object.trim()) instanceof Number){
			return vo.asBigDecimalOrZero(object).compareTo(old_vo.asBigDecimalOrZero(object)) != 0;
		}else if(vo.getProperty(object.trim()) instanceof String){
			return !vo.asString(object).equals(old_vo.asString(object));
		} else {
			return !(vo.getProperty(object).equals(old_vo.getProperty(object)));
		}

	}

}
