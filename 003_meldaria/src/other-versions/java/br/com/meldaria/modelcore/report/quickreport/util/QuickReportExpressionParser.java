/*
 * Turns layout expressions into report expressions that use $F, $P and $V references.
 * buildExpressionBuffer decodes apostrophes and hides double-quoted literals behind placeholders
 * while the FieldsReplacer rewrites field references, then puts the literals back. parse runs
 * fixed passes over one shared buffer: function names, system parameters, variavel(n), IF, sum and
 * average. Parameters and sum/average variables found along the way go into a ParseResult.
 * parseSysDataExpression wraps a parsed expression with a converter chosen by its sysData key.
 */
package br.com.meldaria.modelcore.report.quickreport.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.processors.IFProcessor;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.report.CustomReportUtils;

import com.meldaria.util.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickReportExpressionParser {
	private static Pattern functionsPattern;
	private static Pattern sumPattern;
	private static Pattern averagePattern;
	private static Pattern conditionalPattern;
	private static Pattern filtersParamPattern;
	/**
	 * Keys are sysData names. Each converter makes the parsed text a quoted literal prefix and
	 * appends a runtime value.
	 */
	private static final Map<String, SysDataConverter> QR_SYS_DATA_CONVERTERS;

	private static final String REPORT_UTILS_CLASS_PATH = "br.com.meldaria.modelcore.report.CustomReportUtils";
	/**
	 * Only the keys are used; every value is null. The keys are the names of all methods declared
	 * on CustomReportUtils, private ones included, and overloads share one key.
	 */
	private static final Map<String, Object> CUSTOM_REPORT_UTILS_METHODS_BY_NAME;

	/**
	 * Called on the expression buffer while double-quoted literals are hidden, so rewriting cannot
	 * touch literal text.
	 */
	public static interface FieldsReplacer {
		public void replaceFields(StringBuffer buf) throws Exception;
	}

	private interface SysDataConverter {
		String convert(String expression); // Não precisa converter campos aqui, pois a função parse já fará isso no result buf.
	}

	static {
		// Matches only a word directly followed by "(", so "sum (" is not seen here, though
		// sumPattern accepts it.
		functionsPattern = Pattern.compile("(\\w+)\\(");
		sumPattern = Pattern.compile("sum\\s*\\(", Pattern.CASE_INSENSITIVE);
		averagePattern = Pattern.compile("average\\s*\\(", Pattern.CASE_INSENSITIVE);
		conditionalPattern = Pattern.compile("if\\s*\\(", Pattern.CASE_INSENSITIVE);
		// Group 1 holds the parameter number used to build FILTER_PARAM_n.
		filtersParamPattern = Pattern.compile("variavel\\s*\\((\\d+)\\)", Pattern.CASE_INSENSITIVE);

		QR_SYS_DATA_CONVERTERS = new HashMap<String, QuickReportExpressionParser.SysDataConverter>();

		QR_SYS_DATA_CONVERTERS.put("qrsPageNumber", new SysDataConverter() {
			@Override
			public String convert(String expression) {
				 // For example, parsed text X becomes "X" + $V{PAGE_NUMBER}.
				 return '"' + expression + "\" + $V{PAGE_NUMBER}";
			}
		});
		QR_SYS_DATA_CONVERTERS.put("qrsDateTime", new SysDataConverter() {
			public String convert(String expression) {
				return '"' + expression + "\" + new java.text.SimpleDateFormat(\"dd/MM/yyyy HH:mm:ss\").format(new java.util.Date())";
			}
		});

		CUSTOM_REPORT_UTILS_METHODS_BY_NAME = new HashMap<String, Object>();
		Method[] methods = CustomReportUtils.class.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++)
			CUSTOM_REPORT_UTILS_METHODS_BY_NAME.put(methods[i].getName(), null);
	}

	private FieldsReplacer fieldsReplacer;

	public static class ParseResult {
		public final static byte EXPRESSION_TYPE_STRING = 1;
		public final static byte EXPRESSION_TYPE_FIELD = 2;
		public final static byte EXPRESSION_TYPE_FILTER_PARAM = 3;

		/**
		 * Maps a parameter id to its value class. Filter parameters are stored with a null class.
		 */
		private Map<String, Class> parameters;
		private Map<String, String> sumVariables = new HashMap<String, String>();
		private Map<String, String> averageVariables = new HashMap<String, String>();
		private String expression;
		private byte expressionType;

		private ParseResult() {
			parameters = new HashMap<String, Class>();
			expressionType = EXPRESSION_TYPE_STRING;
			expression = "";
		}

		public String getExpression() {
			return expression;
		}

		public Map<String, Class> getParameters() {
			return parameters;
		}

		public Map<String, String> getSumVariables() {
			return sumVariables;
		}

		public Map<String, String> getAverageVariables() {
			return averageVariables;
		}

		public byte getType() {
			return expressionType;
		}

		public void setExpression(String expr) {
			expression = expr;
		}

		private void putParameter(String id, Class classValue) {
			parameters.put(id, classValue);
		}

		private void putSumVariable(String id, String expression) {
			sumVariables.put(id, expression);
		}

		private void putAverageVariable(String id, String expression) {
			averageVariables.put(id, expression);
		}
	}

	public QuickReportExpressionParser(FieldsReplacer fieldsReplacer) {
		this.fieldsReplacer = fieldsReplacer;
	}

	public static StringBuffer buildExpressionBuffer(String expr) throws Exception {
		return buildExpressionBuffer(expr, null);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(buildExpressionBuffer("alguma coisa + '#39'/'#39' + outra coisa '"));
	}

	public static StringBuffer buildExpressionBuffer(String expr, FieldsReplacer fieldsReplacer) throws Exception {
		// Every apostrophe is removed first, then "#39" becomes an apostrophe, so only encoded
		// ones survive: "'#39'x'#39'" gives "'x'". Reversing the two steps would delete the
		// decoded apostrophes.
		expr = expr.replaceAll("'", ""); //Ajusta o escape do apóstrofo no QuickReport Builder.
		expr = expr.replaceAll("#39", "'"); //Ajusta o escape do apóstrofo no QuickReport Builder.

		StringBuffer buf = new StringBuffer(expr);
		ProcessorUtils.toBalanceSimpleQuotes(buf);

		// Only double-quoted text is hidden. Each literal becomes an indexed placeholder until
		// restore() runs.
		LiteralStringReplacer stringReplacer = new LiteralStringReplacer(buf, "\"", "\"");
		stringReplacer.replace();

		if (fieldsReplacer != null)
			fieldsReplacer.replaceFields(buf);

		// Must run after replaceFields, and it needs the same stringReplacer instance that
		// recorded the literals.
		stringReplacer.restore();

		return buf;
	}

	public ParseResult parse(String expr, String variablesPrefix) throws Exception {
		ParseResult result = new ParseResult();

		// Read on every call; defaults to false.
		boolean isExportJrxml = JapeSession.getPropertyAsBoolean("mge.report.builder.export.jrxml", false);

		if (expr != null) {
			StringBuffer buf = buildExpressionBuffer(expr, fieldsReplacer);

			// Order matters. parseFunctions leaves sum, average, if and variavel calls as written
			// so the later passes still match them. IF runs before sum and average, which come
			// last and wrap whatever text remains.
			parseFunctions(buf);
			parseParams(buf, result);
			parseFilterParams(buf, result);
			parseConditionals(buf);
			parseSumVars(buf, result, variablesPrefix);
			parseAverageVars(buf, result, variablesPrefix);

			result.expression = buf.toString();

			// Text still holding "Query1." means a field reference the replacer did not map. This
			// is rejected unless jrxml export is on.
			if (result.expression.indexOf("Query1.") > -1 && !isExportJrxml)
				throw new IllegalStateException("Expressão inválida no layout personalizado do relatório.\n\n"
						+ " Existe ao menos um campo que não está na lista de escolhidos: " + expr);

			result.expressionType = getExpressionType(buf);
		}
		return result;
	}

	/**
	 * Throws for a sysData value with no registered converter. Otherwise the parsed expression is
	 * passed through that converter.
	 */
	public ParseResult parseSysDataExpression(String expr, String sysData, String variablesPrefix) throws Exception {
		ParseResult ret = null;
		if (QR_SYS_DATA_CONVERTERS.containsKey(sysData)) {
			ret = parse(expr, variablesPrefix);
			ret.expression = QR_SYS_DATA_CONVERTERS.get(sysData).convert(ret.expression);
			return ret;
		} else
			throw new IllegalArgumentException("Erro interno: Para o SysData '" + sysData + "' do QuickReport ainda não foi implementado um conversor.");
	}

	private byte getExpressionType(StringBuffer expr) {
		byte ret = ParseResult.EXPRESSION_TYPE_STRING;
		// Pattern.matches tests the whole buffer. "$F{NOME}" gives FIELD, while "$F{NOME} + 1"
		// stays STRING.
		if (Pattern.matches("^\\$F\\{[^}]+\\}$", expr))
			ret = ParseResult.EXPRESSION_TYPE_FIELD;
		else if (Pattern.matches("^\\$P\\{FILTER_PARAM_\\d+\\}$", expr))
			ret = ParseResult.EXPRESSION_TYPE_FILTER_PARAM;
		return ret;
	}

	private void parseConditionals(StringBuffer buf) throws Exception {
		Matcher m = conditionalPattern.matcher(buf.toString());
		// IFProcessor runs only when some "if(" is present, and its output replaces the entire
		// buffer.
		if (m.find()) {
			IFProcessor ifProcessor = new IFProcessor(false);
			ifProcessor.setUseEqualsResolver(true);
			String ret = ifProcessor.run(buf.toString());
			buf.setLength(0);
			buf.append(ret);
		}
	}

	private void parseFilterParams(StringBuffer buf, ParseResult result) {
		Matcher matcher = filtersParamPattern.matcher(buf.toString());
		// The matcher works on a snapshot string, so buf can be cleared and rebuilt through
		// appendReplacement.
		buf.setLength(0);

		while (matcher.find()) {
			String paramId = "FILTER_PARAM_" + matcher.group(1);
			result.putParameter(paramId, null);
			// For example, "variavel(2)" becomes "$P{FILTER_PARAM_2}". The "\\$" escape keeps
			// appendReplacement from reading $P as a group reference.
			matcher.appendReplacement(buf, "\\$P{" + paramId + "}");
		}
		matcher.appendTail(buf);
	}

	private void parseFunctions(StringBuffer buf) {
		Matcher matcher = functionsPattern.matcher(buf.toString());
		buf.setLength(0);

		while (matcher.find()) {
			String functionName = matcher.group(1).toUpperCase();
			String replacementString = null;
			// This is a substring test on the upper-cased name. Names it accepts keep their
			// original matched text ($0), original case included.
			if ("SUM|AVERAGE|IF|VARIAVEL".indexOf(functionName) > -1) {
				replacementString = "$0";
			} else if (!CUSTOM_REPORT_UTILS_METHODS_BY_NAME.containsKey(functionName)) {
				replacementString = functionName + "(";
			} else {
				replacementString = REPORT_UTILS_CLASS_PATH + '.' + functionName + "(";
				// The "{str}" marker flags the first argument for quoting in the loop below.
				if ("MEMSETVAR".equals(functionName) || "MEMGETVAR".equals(functionName))
					replacementString += "{str}";
			}
			matcher.appendReplacement(buf, replacementString);
		}
		matcher.appendTail(buf);

		// O primeiro argumento de MEMSETVAR/MEMGETVAR é sempre tratado como string literal
		while (buf.toString().contains("{str}")) {
			int start = buf.indexOf("{str}");
			int end = buf.indexOf(",", start);
			String data = buf.substring(start + 5, end).trim();
			StringBuffer newValor = new StringBuffer();
			if (!data.startsWith("\""))
				newValor.append("\"");
			newValor.append(data);
			if (!data.endsWith("\""))
				newValor.append("\"");

			buf.replace(start, end, newValor.toString());
		}
	}

	private void parseParams(StringBuffer buf, ParseResult result) {
		// Matches are case-insensitive whole words, upper-cased for the lookup. "date" becomes the
		// dd/MM/yyyy formatting expression, and the parameter's class is recorded.
		Pattern systemPattern = SystemParamsHelper.getSystemParamsPattern();
		if (systemPattern != null) {
			Matcher matcher = systemPattern.matcher(buf.toString());
			buf.setLength(0);

			while (matcher.find()) {
				String paramName = matcher.group(0).toUpperCase();
				SystemParamsHelper.SystemParam param = SystemParamsHelper.params.get(paramName);
				String replacement = null;
				if (param != null) {
					replacement = param.getReplacementExpression();
					result.putParameter(paramName, param.getValueClass());
				}
				matcher.appendReplacement(buf, replacement == null ? paramName : replacement);
			}
			matcher.appendTail(buf);
		}
	}

	private void parseSumVars(StringBuffer buf, ParseResult result, String variablesPrefix) {
		// The matcher reads the live buffer, so it is reset after each edit. Each edit removes one
		// "sum(", so the loop ends. With prefix "b", "sum(x)+1" becomes "$V{b_0_sum_var}+1" with
		// variable expression CustomReportUtils path + ".DOUBLEVALUE(x)".
		Matcher m = sumPattern.matcher(buf);
		while (m.find()) {
			int start = m.start();
			int exprStart = m.end();
			// The search starts at the opening parenthesis, exprStart - 1, and finds its matching
			// close, so nested parentheses stay inside the argument.
			int exprEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', exprStart - 1);
			int end = exprEnd + 1;

			// Ids are numbered by the current map size, 0, 1, 2 and so on, so repeated identical
			// sums still get separate variables.
			String varId = variablesPrefix + "_" + result.sumVariables.values().size() + "_sum_var";
			StringBuffer sumExpression = new StringBuffer(buf.substring(exprStart, exprEnd));
			sumExpression.insert(0, ".DOUBLEVALUE(");
			sumExpression.insert(0, REPORT_UTILS_CLASS_PATH);
			sumExpression.append(")");
			result.putSumVariable(varId, sumExpression.toString());
			buf.replace(start, end, "$V{" + varId + "}");

			m.reset();
		}
	}

	private void parseAverageVars(StringBuffer buf, ParseResult result, String variablesPrefix) {
		// Works like parseSumVars but keeps its own counter and the "_average_var" suffix.
		Matcher m = averagePattern.matcher(buf);
		while (m.find()) {
			int start = m.start();
			int exprStart = m.end();
			int exprEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', exprStart - 1);
			int end = exprEnd + 1;

			String varId = variablesPrefix + "_" + result.averageVariables.values().size() + "_average_var";
			StringBuffer averageExpression = new StringBuffer(buf.substring(exprStart, exprEnd));
			averageExpression.insert(0, ".DOUBLEVALUE(");
			averageExpression.insert(0, REPORT_UTILS_CLASS_PATH);
			averageExpression.append(")");
			result.putAverageVariable(varId, averageExpression.toString());
			buf.replace(start, end, "$V{" + varId + "}");

			m.reset();
		}
	}

	public static class SystemParamsHelper {
		public final static String APPNAME = "APPNAME";
		public final static String CODIGOUSUARIOLOGADO = "CODIGOUSUARIOLOGADO";
		public final static String NOMEUSUARIOLOGADO = "NOMEUSUARIOLOGADO";
		public final static String DATE = "DATE";
		public final static String SYSDATE = "SYSDATE";
		public final static String TIME = "TIME";
		/**
		 * Keys are upper-case names. Replacement strings escape "$" because they are passed to
		 * appendReplacement.
		 */
		private final static Map<String, SystemParam> params;
		private static Pattern pattern;

		static {
			params = new HashMap<String, SystemParam>();
			params.put(APPNAME, new SystemParam("\\$P{APPNAME}", String.class));
			params.put(CODIGOUSUARIOLOGADO, new SystemParam("\\$P{CODIGOUSUARIOLOGADO}", Integer.class));
			params.put(NOMEUSUARIOLOGADO, new SystemParam("\\$P{NOMEUSUARIOLOGADO}", String.class));
			params.put(DATE, new SystemParam("new java.text.SimpleDateFormat(\"dd/MM/yyyy\").format(new java.util.Date())", String.class));
			params.put(SYSDATE, new SystemParam("new java.text.SimpleDateFormat(\"dd/MM/yyyy\").format(new java.util.Date())", String.class));
			params.put(TIME, new SystemParam("new java.text.SimpleDateFormat(\"HH:mm:ss\").format(new java.util.Date())", String.class));
		}

		public static Pattern getSystemParamsPattern() {
			// Built on first use and cached. It is an alternation of every key wrapped in \b word
			// boundaries.
			if (pattern == null) {
				StringBuffer sb = new StringBuffer();
				for (String paramName : params.keySet()) {
					if (sb.length() > 0)
						sb.append("|");
					sb.append("\\b").append(paramName).append("\\b");
				}
				pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
			}
			return pattern;
		}

		public static class SystemParam {
			private Class valueClass;
			private String replacementExpression;

			public SystemParam(String repExp, Class vClass) {
				replacementExpression = repExp;
				valueClass = vClass;
			}

			public String getReplacementExpression() {
				return replacementExpression;
			}

			public Class getValueClass() {
				return valueClass;
			}
		}
	}

	private static class LiteralStringReplacer {
		private static final String LITERAL_STRING_PLACE_HOLDER = "LITERAL_STRING_PLACE_HOLDER_";
		private Collection<String> literalStrings = null;
		private Pattern literalStringPattern;
		private StringBuffer buf = null;

		public LiteralStringReplacer(StringBuffer buf, String openingDelimiter, String closingDelimiter) {
			compilePattern(openingDelimiter, closingDelimiter);
			this.buf = buf;
		}

		private void compilePattern(String openingDelimiter, String closingDelimter) {
			// The non-greedy group makes "\"a\" + \"b\"" yield two literals. Delimiters are taken
			// as regex text.
			literalStringPattern = Pattern.compile(openingDelimiter + "(.*?)" + closingDelimter);
			literalStrings = new ArrayList<String>();
		}

		private void replace() {
			Matcher literalStringMatcher = literalStringPattern.matcher(buf.toString());
			buf.setLength(0);
			literalStrings = new ArrayList<String>();

			while (literalStringMatcher.find()) {
				// Each backslash inside the literal is doubled before it is stored, so the
				// restored literal holds doubled backslashes.
				String str = literalStringMatcher.group(1).replaceAll("\\\\", "\\\\\\\\");
				literalStrings.add(str);
				// The first literal becomes LITERAL_STRING_PLACE_HOLDER_0_. The trailing
				// underscore keeps _1_ from matching inside _10_.
				literalStringMatcher.appendReplacement(buf, LITERAL_STRING_PLACE_HOLDER + String.valueOf(literalStrings.size() - 1) + '_');
			}
			literalStringMatcher.appendTail(buf);
		}

		private void restore() {
			int lsIndex = 0;
			// Placeholders are restored in index order, and each literal is wrapped back in double
			// quotes.
			for (String ls : literalStrings)
				StringUtils.replaceString(LITERAL_STRING_PLACE_HOLDER + lsIndex++ + '_', "\"" + ls + '"', buf, false);
		}
	}
}
