package br.com.meldaria.modelcore.bia.v4;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldaria.util.StringUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Shared helpers for the BIA module: lazily created formatters, partner and licence lookups
 * through SAS, and small string and list utilities.
 */
public class BiaUtils {

	private static Gson gsonInstance;

	private static DecimalFormat decimalFormat;

	private static SimpleDateFormat simpleDateFormat;

	/**
	 * Read once when the class loads, so changing the system property afterwards has no effect.
	 */
	private static final boolean BIA_SHOW_LOG = Boolean.valueOf(System.getProperty("bia.show.log", "false"));

	/**
	 * Used as the partner id and name only when SAS is not present.
	 */
	private static final String MELDARIA_PARTNER_ID = "647";

	private static final String MELDARIA_PARTNER_NAME = "Empresa Exemplo Ltda";

	/**
	 * Imprime uma mensagem no log, se a propriedade "bia.show.log" está como
	 * "true".
	 * 
	 * @param message
	 */
	public static void log(String message) {
		if (BIA_SHOW_LOG) {
			System.out.println(String.format("[BIA] %s", message));
		}
	}

	/**
	 * Retorna uma instância única de Gson. Se ainda não existir uma instância única
	 * será criada.
	 * 
	 * @return instância única de Gson
	 */
	public static Gson getGsonInstance() {
		if (gsonInstance == null) {
			// Created on first use and reused afterwards. Dates use the pattern
			// yyyy-MM-dd'T'HH:mm:ss with no zone, characters such as < are left unescaped, and the
			// output is pretty-printed.
			gsonInstance = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").disableHtmlEscaping()
					.setPrettyPrinting().create();
		}
		return gsonInstance;
	}

	/**
	 * Retorna uma instância única de DecimalFormat. Se ainda não existir uma
	 * instância única será criada.
	 * 
	 * @return instância única de DecimalFormat
	 */
	public static DecimalFormat getDecimalFormatInstance() {
		if (decimalFormat == null) {
			decimalFormat = new DecimalFormat();
		}
		return decimalFormat;
	}

	/**
	 * Retorna uma instância única de SimpleDateFormat. Se ainda não existir uma
	 * instância única será criada.
	 * 
	 * @return instância única de SimpleDateFormat
	 */
	public static SimpleDateFormat getSimpleDateFormatInstance() {
		if (simpleDateFormat == null) {
			simpleDateFormat = new SimpleDateFormat();
		}
		return simpleDateFormat;
	}

	/**
	 * Resolve um valor decimal a partir de uma String. Se o valor for nulo ou ocorrer
	 * um erro de formatação, retornará sempre zero.
	 * 
	 * @param value
	 * @return Valor decimal ou ZERO
	 */
	public static BigDecimal getValueOrZero(String value) {
		// Null and empty input both give zero, as does any text BigDecimal cannot parse. For
		// example, "1,5" gives zero while "1.5" gives 1.5.
		if (StringUtils.isEmpty(value)) {
			return BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(value);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Converte um objeto para um elemento JDOM.
	 * 
	 * @param object
	 * @return Instância de um elemento JDOM.
	 */
	public static Element toResultElement(Object object) {
		String json = getGsonInstance().toJson(object);
		Element resultElement = new Element("result");
		// The whole JSON is added as the text content of a single result element, not as child
		// elements.
		resultElement.addContent(json);
		return resultElement;
	}

	/**
	 * Verifica se uma String é uma cor hexadecimal.
	 * 
	 * @param value
	 * @return True, se o valor for uma cor ou false caso contrário.
	 */
	public static boolean isHexColor(String value) {
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		// Accepts only a leading # followed by 3 or 6 hex digits. "#fff" and "#A1B2C3" pass; "fff"
		// and "#ffff" do not.
		return regexTester("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$", value);
	}

	/**
	 * Remove elementos duplicados de uma lista.
	 * 
	 * @param list
	 * @return Uma nova lista sem elementos duplicados.
	 */
	public static <T> List<T> removeDuplicates(List<T> list) {
		// Keeps the first occurrence of each element in its original order, comparing with equals.
		// The contains check makes this quadratic in the list size.
		ArrayList<T> newList = new ArrayList<T>();
		for (T element : list) {
			if (!newList.contains(element)) {
				newList.add(element);
			}
		}
		return newList;
	}

	/**
	 * Junta os elementos de uma lista de Strings em uma única String, separada por
	 * um separador.
	 * 
	 * @param values
	 * @param separator
	 * @return uma única String.
	 */
	public static String join(List<String> values, String separator) {
		StringBuilder builder = new StringBuilder();
		for (String value : values) {
			// A separator is written only once the builder is non-empty. An empty list gives "",
			// and ["a","b"] with "," gives "a,b".
			if (builder.length() > 0) {
				builder.append(separator).append(value);
			} else {
				builder.append(value);
			}
		}
		return builder.toString();
	}

	/**
	 * Divide uma String em elementos de uma lista, utilizando um separador.
	 * 
	 * @param text
	 * @param separator
	 * @return lista de string.
	 */
	public static List<String> split(String text, String separator) {
		if (text == null) {
			return Collections.emptyList();
		}
		// The separator is a regular expression, so "." or "|" must be escaped. String.split drops
		// trailing empty strings, and the returned list is fixed-size.
		return Arrays.asList(text.split(separator));
	}

	/**
	 * Retorna o ID do usuário logado.
	 * 
	 * @return ID do usuário, ou null.
	 */
	public static BigDecimal getUserId() {
		AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		if (authInfo != null) {
			return authInfo.getUserID();
		}
		return null;
	}

	/**
	 * Verifica se o servidor está conectado no SAS.
	 * 
	 * @return True, se conectado ou false caso contrário.
	 */
	public static boolean isSasConnected() {
		return SASComm.isConnectionOK() && SASComm.getPatternInfo() != null;
	}

	/**
	 * Retorna o ID do parceiro.
	 * 
	 * @return ID do parceiro.
	 */
	public static BigDecimal getPartnerId() {
		// Without SAS, the fixed partner id is returned. With SAS present but disconnected, or
		// with no client id, the result is zero.
		if (!MGEUtils.isSasPresent()) {
			return new BigDecimal(MELDARIA_PARTNER_ID);
		}

		if (isSasConnected()) {
			SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
			if (patternInfo != null && patternInfo.getClientId() != null) {
				return new BigDecimal(patternInfo.getClientId());
			}
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Retorna o nome do parceiro.
	 * 
	 * @return nome do parceiro.
	 */
	public static String getPartnerName() {
		// Follows the same fallback rule as getPartnerId, with an empty string in place of zero.
		if (!MGEUtils.isSasPresent()) {
			return StringUtils.getNullAsEmpty(MELDARIA_PARTNER_NAME);
		}

		if (isSasConnected()) {
			SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
			if (patternInfo != null && patternInfo.getClientName() != null) {
				return StringUtils.getNullAsEmpty(patternInfo.getClientName());
			}
		}

		return "";
	}

	/**
	 * Retorna a versão do servidor.
	 * 
	 * @return Versão do servidor, ou null.
	 */
	public static String getServerVersion() {
		String serverVersion = SystemProperties.asString("versao");
		if (StringUtils.isEmpty(serverVersion)) {
			return null;
		}
		return serverVersion;
	}

	/**
	 * Verifica se o servidor está com uma licença válida do BIA.
	 * 
	 * @return True, se tiver uma licença válida ou false caso contrário.
	 */
	public static boolean hasBiaProduct() {
		// Any one of the listed product codes is enough. Without a SAS connection the result is
		// always false.
		if (isSasConnected()) {
			Map<String, Object> licensedProducts = SASComm.getLicensedProducts();
			if (licensedProducts.containsKey("30727")) {
				return true;
			}
			if (licensedProducts.containsKey("30741")) {
				return true;
			}
			if (licensedProducts.containsKey("20504")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifica se todas as condições de ambientes SAS e BIA estão ativas, para que
	 * a plataforma seja funcional.
	 * 
	 * @return True, se o ambiente estiver OK ou false caso contrário.
	 */
	public static boolean environmentBia() {
		// Without SAS the environment always counts as valid. With SAS, validity depends on a
		// licensed BIA product.
		if (MGEUtils.isSasPresent()) {
			return hasBiaProduct();
		}
		return true;
	}

	/**
	 * Testa uma expressão regular em um texto qualquer.
	 * 
	 * @param regex
	 * @param text
	 * @return True, se o texto atender o padrão regex ou false caso contrário.
	 */
	public static boolean regexTester(String regex, String text) {
		if (regex == null || text == null) {
			return false;
		}
		// Matching ignores case, and find() accepts a match anywhere in the text unless the regex
		// anchors itself with ^ and $.
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE + Pattern.UNICODE_CASE);
		Matcher matcher = pattern.matcher(text);
		return matcher.find();
	}

	/**
	 * Converte um Clob em um Array de caracteres.
	 * 
	 * @param clob
	 * @return Array de caracteres
	 */
	public static char[] getClobAsChar(Clob clob) {
		if (clob == null) {
			return null;
		}

		try {
			// The buffer is sized from the reported length and filled by a single read. A read
			// that returns fewer characters than that length, but more than zero, yields null, and
			// any exception also yields null.
			int clobLength = (int) clob.length();
			char[] cbuf = new char[clobLength];
			Reader reader = clob.getCharacterStream();
			int charsRead = reader.read(cbuf);
			return (charsRead <= 0 || charsRead == clobLength) ? cbuf : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Atualiza se deve sincronizar com as bases do BIA.
	 * 
	 * @param value
	 * @throws Exception
	 */
	public static void updateShouldSynchronize(boolean value) throws Exception {
		// Stored as "S" or "N" under the same parameter key that shouldSynchronize reads back.
		MGECoreParameter.saveParameter("br.com.meldaria.modelcore.bia.v4.cache.synchronization.bia",
				value ? "S" : "N");
	}

	/**
	 * Verifica se deve sincronizar com as bases do BIA.
	 * 
	 * @return True, caso deva sincronizar, ou false caso contrário.
	 * @throws Exception
	 */
	public static Boolean shouldSynchronize() throws Exception {
		return ((Boolean) MGECoreParameter.getParameter("br.com.meldaria.modelcore.bia.v4.cache.synchronization.bia"))
				.booleanValue();
	}

}
