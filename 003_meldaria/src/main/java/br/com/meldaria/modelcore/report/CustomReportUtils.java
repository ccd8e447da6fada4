package br.com.meldaria.modelcore.report;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.util.ThreadProperties;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Extenso;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe utilitária para funções customizadas utilizadas em relatórios.
 */
public class CustomReportUtils {

	/**
	 * Maps the PROGRAMA thread property to the TSICONF form holding the user's selected accounts.
	 * A program not listed here makes getContasSelecionadas throw.
	 */
	public static final Map<String, String> CHAVE_CONF_CONTAS = new HashMap<String, String>();

	static {
		CHAVE_CONF_CONTAS.put("FINRMOBA", "RELFORMCADASTROMOVBA");
		CHAVE_CONF_CONTAS.put("FINRFFIN", "RELFORMCADASTROFINAN");
	}

	/**
	 * Valor por extenso, com tamanho padrão de {@value #EXTENSO_DEFAULT_LENGTH}.
	 *
	 * @param value o valor que será escrito por extenso.
	 * @return {@link String} contendo o valor escrito por extenso.
	 */
	public static String EXTENSO(String value) throws Exception {
		return EXTENSO(value, EXTENSO_DEFAULT_LENGTH);
	}

	/**
	 * Valor por extenso, com o tamanho especificado pelo parametro.
	 *
	 * @param value   o valor que será escrito por extenso.
	 * @param tamanho tamanho máximo da string retornada.
	 * @return {@link String} contendo o valor escrito por extenso.
	 */
	public static String EXTENSO(String value, Integer tamanho) throws Exception {
		return EXTENSO(StringUtils.convertToBigDecimal(value), tamanho);
	}

	/**
	 * Valor por extenso, com tamanho padrão de {@value #EXTENSO_DEFAULT_LENGTH}.
	 *
	 * @param value o valor que será escrito por extenso.
	 * @return {@link String} contendo o valor escrito por extenso.
	 */
	public static String EXTENSO(Number value) throws Exception {
		return EXTENSO(value, EXTENSO_DEFAULT_LENGTH);
	}

	/**
	 * Valor por extenso, com o tamanho especificado pelo parametro.
	 *
	 * @param value   o valor que será escrito por extenso.
	 * @param tamanho tamanho máximo da string retornada.
	 * @return {@link String} contendo o valor escrito por extenso.
	 */
	public static String EXTENSO(Number value, Integer tamanho) throws Exception {
		BigDecimal bigDec;
		if (value instanceof BigDecimal) {
			bigDec = (BigDecimal) value;
		} else {
			// A null number is spelled as zero. Other Number types are converted through their
			// toString text.
			bigDec = (value == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf(value.toString()));
		}
		// The text is padded on the right with the " #####" fill and then cut to exactly tamanho
		// characters, so the result always has that length. A null tamanho throws.
		StringBuffer buf = new StringBuffer(StringUtils.padr(Extenso.getExtenso(bigDec), tamanho.intValue(), " #####"));

		// corta a string até o tamanho especificado
		buf.setLength(tamanho.intValue());

		return buf.toString().toUpperCase();
	}

	public static String SIMNAO(String value) throws Exception {
		// Only an exact "S" gives "Sim". Null, "s" or any other value gives "Não".
		return "S".equals(value) ? "Sim" : "Não";
	}

	public static String COPY(String str, Integer start, Integer length) throws Exception {
		return StringUtils.copy(str, start, length);
	}

	public static Double PRECO(Integer codTab, Integer codProd, String strData, Integer codLocal, String controle) throws Exception {
		Timestamp data = null;

		// An empty or null date means today at midnight.
		if (StringUtils.getEmptyAsNull(strData) == null) {
			data = new Timestamp(TimeUtils.clearTime(new Date().getTime()));
		} else {
			data = TimeUtils.buildTimestamp(strData);
		}

		// A null local becomes 0 and an empty control becomes a single space, so the price lookup
		// always gets non-null filters. codTab and codProd must not be null.
		if (codLocal == null) codLocal = Integer.valueOf(0);
		if (StringUtils.getEmptyAsNull(controle) == null) controle = " ";

		JdbcWrapper jdbc = getJdbcFromThreadProperties();

		BigDecimal preco = BigDecimal.ZERO;
		BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(data, BigDecimal.valueOf(codTab.intValue()));
		// When no price table is valid on the date, the price is 0.
		if (nuTab != null) {
			preco = ComercialUtils.obtemPreco3(jdbc, nuTab, BigDecimalUtil.valueOf(codProd.intValue()), BigDecimalUtil.valueOf(codLocal.intValue()), data, controle);
		}

		return new Double(preco.toString());
	}

	public static Object MEMGETVAR(String key) throws Exception {
		// The prefix keeps report variables apart from other thread properties. Values live only
		// for the current thread.
		return ThreadProperties.getThreadProperty(new StringBuilder("REPORT_USER_PROPERTY_").append(key).toString());
	}

	public static Object MEMSETVAR(String key, Object value) throws Exception {
		ThreadProperties.setThreadProperty(new StringBuilder("REPORT_USER_PROPERTY_").append(key).toString(), value);
		// Returns an empty string so the call can sit inside a printed expression without showing
		// anything.
		return "";
	}

	public static String TRIM(String str) throws Exception {
		return str == null ? "" : str.trim();
	}

	/**
	 * Converte uma string em um date.
	 *
	 * @param strData string a converter em um {@link Date}.
	 * @return data convertida, sendo utilizada posteriormente para comparação ou filtro.
	 */
	public static Date CTOD(String strData) throws Exception {
		return new Date(TimeUtils.buildTimestamp(strData).getTime());
	}

	public static Double PRECO(Integer codTab, Integer codProd, String strData, Integer codLocal) throws Exception {
		return PRECO(codTab, codProd, strData, codLocal, null);
	}

	public static Double PRECO(Integer codTab, Integer codProd, String strData) throws Exception {
		return PRECO(codTab, codProd, strData, null, null);
	}

	public static Double PRECO(Double codTab, Double codProd, String strData) throws Exception {
		// Double codes are truncated by intValue, so 10.9 becomes 10.
		return PRECO(Integer.valueOf(codTab.intValue()), Integer.valueOf(codProd.intValue()), strData, null, null);
	}

	public static Double PRECO(Integer codTab, Double codProd, String strData) throws Exception {
		return PRECO(codTab, Integer.valueOf(codProd.intValue()), strData, null, null);
	}

	public static Double PRECO(Integer codTab, Integer codProd) throws Exception {
		return PRECO(codTab, codProd, null, null, null);
	}

	public static Double SALDO(Integer conta, Date data) throws Exception {
		return saldo(conta, data, true);
	}

	public static Double SALDOBCO(Double conta, Date data) throws Exception {
		return SALDOBCO(Integer.valueOf(conta.intValue()), data);
	}

	public static Double SALDOBCO(Integer conta, Date data) throws Exception {
		return saldo(conta, data, false);
	}

	public static Double SALDOEST(Integer codEmp, Integer codLocal, Integer codProd) throws Exception {
		return SALDOEST(codEmp, codLocal, codProd, null, null, null, null);
	}

	public static Double SALDOEST(Integer codEmp, Integer codLocal, Integer codProd, String atuEst) throws Exception {
		return SALDOEST(codEmp, codLocal, codProd, atuEst, null, null, null);
	}

	public static Double SALDOEST(Integer codEmp, Integer codLocal, Integer codProd, String atuEst, String controle) throws Exception {
		return SALDOEST(codEmp, codLocal, codProd, atuEst, controle, null, null);
	}

	public static Double SALDOEST(Integer codEmp, Integer codLocal, Integer codProd, String atuEst, String controle, Integer codParc) throws Exception {
		return SALDOEST(codEmp, codLocal, codProd, atuEst, controle, codParc, null);
	}

	/**
	 * Obtém o saldo em estoque de um produto em uma empresa e local, com os filtros indicados por parametro.
	 *
	 * @param emp     empresa em que está localizado o estoque.
	 * @param local   local em que está localizado o estoque.
	 * @param prod    produto que está localizado no estoque.
	 * @param data    data do saldo; se nula, é usada a data atual.
	 */
	public static Double SALDOEST(Integer emp, Integer local, Integer prod, String atuEst, String controle, Integer parc, Date data) throws Exception {
		JdbcWrapper jdbc = getJdbcFromThreadProperties();

		// A null date means today at midnight. A given date keeps its time of day.
		Timestamp dataEstoque = new Timestamp(data == null ? TimeUtils.clearTime(new Date().getTime()) : data.getTime());
		BigDecimal codEmp = emp == null ? null : BigDecimalUtil.valueOf(emp.intValue());
		BigDecimal codLocal = local == null ? null : BigDecimalUtil.valueOf(local.intValue());
		BigDecimal codProd = prod == null ? null : BigDecimalUtil.valueOf(prod.intValue());
		BigDecimal codParc = parc == null ? null : BigDecimalUtil.valueOf(parc.intValue());

		BigDecimal saldoEstoque = ComercialUtils.getSaldoEstoque(jdbc, codEmp, codLocal, codProd, atuEst, controle, codParc, dataEstoque);
		return new Double(saldoEstoque.toString());
	}

	/**
	 * Obtém o saldo real de uma conta em um período de dias.
	 */
	public static BigDecimal getSaldoDias(JdbcWrapper jdbc, BigDecimal codCtaBcoInt, Timestamp dtIni, Timestamp dtFim) throws Exception {
		BigDecimal saldo = BigDecimal.ZERO;
		// The statement is built once per thread and cached with statement reuse on. Later calls
		// only rebind the parameters and keep the JdbcWrapper from the first call.
		NativeSql query = (NativeSql) ThreadProperties.getThreadProperty("getSaldoDias.query");
		if (query == null) {
			query = new NativeSql(jdbc);
			query.setReuseStatements(true);

			query.loadSql(CustomReportUtils.class, "queSaldoDiasReal.sql");
			ThreadProperties.setThreadProperty("getSaldoDias.query", query);
		}

		query.setNamedParameter("CODCTABCOINT", codCtaBcoInt);
		query.setNamedParameter("DTREFINI", dtIni);
		query.setNamedParameter("DTREFFIM", dtFim);

		ResultSet rs = query.executeQuery();
		if (rs.next()) {
			// No row, or a null VALOR, yields 0.
			saldo = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
		}
		return saldo;
	}

	/**
	 * Obtém o saldo bancário de uma conta em um período de dias.
	 */
	public static BigDecimal getSaldoDiasBco(JdbcWrapper jdbc, BigDecimal codCtaBcoInt, Timestamp dtIni, Timestamp dtFim) throws Exception {
		BigDecimal saldo = BigDecimal.ZERO;
		// Cached per thread like getSaldoDias, under its own key and SQL file.
		NativeSql query = (NativeSql) ThreadProperties.getThreadProperty("getSaldoDiasBco.query");
		if (query == null) {
			query = new NativeSql(jdbc);
			query.setReuseStatements(true);

			query.loadSql(CustomReportUtils.class, "queSaldoDiasBco.sql");
			ThreadProperties.setThreadProperty("getSaldoDiasBco.query", query);
		}

		query.setNamedParameter("CODCTABCOINT", codCtaBcoInt);
		query.setNamedParameter("DTREFINI", dtIni);
		query.setNamedParameter("DTREFFIM", dtFim);

		ResultSet rs = query.executeQuery();
		if (rs.next()) {
			saldo = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
		}
		return saldo;
	}

	/**
	 * Executa o método toString() do objeto informado, inclusive se for o resultado de uma expressão ou função.
	 *
	 * @param expressionResult o resultado de uma expressão ou função.
	 * @return o resultado do método toString() do objeto em questão.
	 */
	public static String str(Object expressionResult) {
		// A null argument throws NullPointerException.
		return expressionResult.toString();
	}

	private static String getContasSelecionadas() throws Exception {
		// Cached per thread. An empty string is also cached, so TSICONF is read at most once per
		// thread even when nothing is configured.
		String contasSelecionadas = (String) ThreadProperties.getThreadProperty("CONTAS_SELECIONADAS");
		if (contasSelecionadas == null) {
			String formName = CHAVE_CONF_CONTAS.get(ThreadProperties.getRequiredThreadProperty("PROGRAMA"));
			if (formName == null) {
				throw new IllegalStateException("Não foi possível carregar as configurações de contas");
			}
			final NativeSql query = new NativeSql(getJdbcFromThreadProperties());
			query.appendSql(" SELECT ");
			query.appendSql("    CONF ");
			query.appendSql(" FROM ");
			query.appendSql("    TSICONF ");
			query.appendSql(" WHERE ");
			query.appendSql("    FORM = :FORM AND ");
			query.appendSql("    CODUSU = :CODUSU ");

			query.setNamedParameter("FORM", formName);
			query.setNamedParameter("CODUSU", ThreadProperties.getRequiredThreadProperty("CODUSU"));
			final ResultSet rs = query.executeQuery();

			if (rs.next()) {
				String content = StringUtils.getEmptyAsNull(rs.getString("CONF"));
				if (content != null) {
					// CONF holds one account per CRLF-separated line. Each line is normalised
					// through BigDecimal, so " 0012 " becomes "12", and the join gives "12, 15"
					// for the IN list. A non-numeric line throws NumberFormatException.
					String[] contas = content.split("\r\n");
					for (int i = 0; i < contas.length; i++) {
						contas[i] = new BigDecimal(contas[i].trim()).toPlainString();
					}
					contasSelecionadas = StringUtils.joinArray(contas, ", ");
				}
			}
			if (contasSelecionadas == null) {
				contasSelecionadas = "";
			}
			ThreadProperties.setThreadProperty("CONTAS_SELECIONADAS", contasSelecionadas);
		}
		return contasSelecionadas;
	}

	private static JdbcWrapper getJdbcFromThreadProperties() throws Exception {
		return (JdbcWrapper) ThreadProperties.getRequiredThreadProperty("jdbcWrapper");
	}

	/**
	 * Obtem o saldo da conta na data informada.
	 * <p/>
	 * Se a conta informada for null, é considerada a conta 0; no saldo real, a conta 0 soma o saldo das contas selecionadas.
	 *
	 * @param conta A Conta utilizada para pesquisar o saldo.
	 * @param data  Referência utilizada para pesquisar o saldo.
	 * @param real  Indica se deve retornar o saldo real ou o saldo do banco.
	 * @return Valor referente ao saldo encontrado na data indicada.
	 */
	private static Double saldo(Integer conta, Date data, boolean real) throws Exception {
		// A null account is treated as account 0.
		if (conta == null) conta = 0;

		BigDecimal saldo = BigDecimal.ZERO;
		BigDecimal codCta = BigDecimalUtil.valueOf(conta.intValue());
		// A null date returns 0 before any per-row state is touched.
		if (data == null) {
			return new Double(saldo.toString());
		}

		// Only the day matters; the time is cleared before querying.
		data = new Timestamp(TimeUtils.clearTime(data.getTime()));

		String propertySufix = real ? "_REAL" : "_BCO";

		// controle da variável para garantir que o saldo será incrementado somente 1 vez.
		Integer ultConta = (Integer) ThreadProperties.getThreadProperty("ULTIMA_CONTA" + propertySufix);
		Integer primeiroRegConta = (Integer) ThreadProperties.getThreadProperty("PRIMEIRO_REGISTRO_CONTA" + propertySufix);
		Integer currentRow = (Integer) ThreadProperties.getThreadProperty("currentRowIndex");

		boolean saldoRealContaZero = (real && conta.intValue() == 0);

		// When the same account is asked again on a different row, 0 is returned, so summing the
		// function over the rows counts the balance once. The real balance of account 0 is exempt.
		// Once earlier state exists, currentRowIndex must be set.
		if (!saldoRealContaZero && ((ultConta != null) && (primeiroRegConta != null)) &&
				(ultConta.intValue() == conta.intValue()) && (primeiroRegConta.intValue() != currentRow.intValue())) {
			return new Double(0.0D);
		}
		// Real and bank balances keep separate state through the suffix.
		ThreadProperties.setThreadProperty("ULTIMA_CONTA" + propertySufix, conta);
		ThreadProperties.setThreadProperty("PRIMEIRO_REGISTRO_CONTA" + propertySufix, ThreadProperties.getThreadProperty("currentRowIndex"));

		// There are three cached variants: bank, real for one account, and real for the selected
		// accounts. They differ in SQL, so they cannot share a key.
		String cacheKeyQuery = "saldo.query" + (real ? ".real" : "") + (saldoRealContaZero ? ".contas" : "");
		NativeSql query = (NativeSql) ThreadProperties.getThreadProperty(cacheKeyQuery);
		JdbcWrapper jdbc = getJdbcFromThreadProperties();

		if (query == null) {
			query = new NativeSql(jdbc);
			query.setReuseStatements(true);

			query.appendSql(" SELECT ");
			query.appendSql("    T1.REFERENCIA, ");
			query.appendSql(real ? " T1.SALDOREAL " : " T1.SALDOBCO ").appendSql(" AS SALDO ");
			query.appendSql(" FROM ");
			query.appendSql("    TGFSBC T1 ");
			query.appendSql(" WHERE ");

			// ${CONTAS} is a textual placeholder replaced later with the account list, not a bound
			// parameter.
			query.appendSql(saldoRealContaZero ? " T1.CODCTABCOINT IN (${CONTAS}) AND " : " T1.CODCTABCOINT = :CODCTABCOINT AND ");
			query.appendSql("    T1.REFERENCIA = ( ");
			query.appendSql("                      SELECT ");
			query.appendSql("                         MAX(REFERENCIA) ");
			query.appendSql("                      FROM ");
			query.appendSql("					      TGFSBC T2 ");
			query.appendSql("                      WHERE ");
			query.appendSql("					      T2.CODCTABCOINT = T1.CODCTABCOINT AND ");
			// Picks, for each account, the latest balance snapshot on or before the reference
			// date.
			query.appendSql("                         T2.REFERENCIA <= :DTREF ");
			query.appendSql("				     ) ");

			ThreadProperties.setThreadProperty(cacheKeyQuery, query);
		}

		query.setNamedParameter("DTREF", data);

		GregorianCalendar calendarRef = new GregorianCalendar();
		calendarRef.setTime(data);
		calendarRef.add(Calendar.DAY_OF_MONTH, 1);
		// The end is the day after the reference at midnight. For a reference of the 10th, the
		// movements from the snapshot up to the 11th 00:00 are added.
		Timestamp dtFim = new Timestamp(TimeUtils.clearTime(calendarRef.getTime().getTime()));

		if (saldoRealContaZero) {
			String contasSelecionadas = getContasSelecionadas();
			// With no accounts selected, the balance stays 0.
			if (StringUtils.getEmptyAsNull(contasSelecionadas) != null) {

				// The replacement is made into the cached SQL text. This holds only because the
				// account list is also cached per thread and never changes afterwards.
				StringUtils.replaceString("${CONTAS}", contasSelecionadas, query.getSqlBuf(), false);

				ResultSet rs = query.executeQuery();
				while (rs.next()) {
					saldo = saldo.add(rs.getBigDecimal("SALDO"));
					Timestamp dtIni = rs.getTimestamp("REFERENCIA");
					saldo = saldo.add(getSaldoDias(jdbc, codCta, dtIni, dtFim));
				}
			}
		} else {

			query.setNamedParameter("CODCTABCOINT", codCta);
			ResultSet rs = query.executeQuery();

			if (rs.next()) {
				// With no snapshot on or before the date, the balance stays 0.
				saldo = rs.getBigDecimal("SALDO");
				Timestamp dtIni = rs.getTimestamp("REFERENCIA");
				BigDecimal saldoDias;
				if (real) {
					saldoDias = getSaldoDias(jdbc, codCta, dtIni, dtFim);
				} else {
					saldoDias = getSaldoDiasBco(jdbc, codCta, dtIni, dtFim);
				}
				saldo = saldo.add(saldoDias);
			}
		}
		return new Double(saldo.toString());
	}

	public static int INT(BigDecimal number) {
		return number.intValue();
	}

	public static int INT(Double number) {
		return number.intValue();
	}

	public static int INT(Integer number) {
		return number.intValue();
	}

	public static Double DOUBLEVALUE(Object value) {
		// Non-numeric values and null give null rather than throwing.
		if (value != null && Number.class.isAssignableFrom(value.getClass())) {
			return (Double) ((Number) value).doubleValue();
		}
		return null;
	}

	public static Double VAL(Object value) {
		return (Double) PrintModelFunctions.val(value);
	}

	/**
	 * Truncate de um número.
	 *
	 * @param value O número a ser truncado.
	 * @param scale A quantidade de casas decimais após o truncamento.
	 * @return O valor truncado.
	 */
	public static Double TRUNC(Number value, int scale) {
		// The value goes through double before truncation, so large or very precise BigDecimal
		// inputs may lose digits.
		return BigDecimalUtil.truncate(value.doubleValue(), scale).doubleValue();
	}

	/**
	 * Truncate de um número.
	 *
	 * @param value O número a ser truncado.
	 * @return O valor truncado.
	 */
	public static Integer TRUNC(Number value) {
		// Truncates to scale 0, then takes the int part.
		return TRUNC(value, 0).intValue();
	}

	/**
	 * Arredondamento de um número.
	 *
	 * @param value O número a ser arredondado.
	 * @param scale A quantidade de casas decimais após o arredondamento.
	 * @return O valor arredondado.
	 */
	public static Double ROUND(Number value, int scale) {
		return BigDecimalUtil.getRounded(value.doubleValue(), scale).doubleValue();
	}

	/**
	 * Arredondamento de um número.
	 *
	 * @param value O número a ser arredondado.
	 * @return O valor arredondado.
	 */
	public static Integer ROUND(Number value) {
		return ROUND(value, 0).intValue();
	}

	public static String MESEXT(Date date) {
		return TimeUtils.mesext(new Timestamp(date.getTime()));
	}

	public static String ANO(Date date) {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(date.getTime());
		// The year is returned as text, for example "2024" style four digits from the Calendar
		// year.
		return StringUtils.getNullAsEmpty(Integer.valueOf(c.get(Calendar.YEAR)));
	}

	/**
	 * Default width used by the single-argument EXTENSO overloads.
	 */
	private static final int EXTENSO_DEFAULT_LENGTH = 20;

}
