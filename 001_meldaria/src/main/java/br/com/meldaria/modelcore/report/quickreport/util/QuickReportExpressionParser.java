package br.com.meldaria.modelcore.report.quickreport.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.processors.IFProcessor;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.report.CustomReportUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickReportExpressionParser {

	private static Pattern functionsPattern = Pattern.compile("(\\w+)\\("); //apenas nomes de funcoes seguidos de parenteses
	
	private static Pattern sumPattern = Pattern.compile("sum\\s*\\(", Pattern.CASE_INSENSITIVE);
	private static Pattern averagePattern = Pattern.compile("average\\s*\\(", Pattern.CASE_INSENSITIVE);
	private static Pattern conditionalPattern = Pattern.compile("if\\s*\\(", Pattern.CASE_INSENSITIVE);
	private static Pattern filtersParamPattern = Pattern.compile("variavel\\s*\\((\\d+)\\)", Pattern.CASE_INSENSITIVE);
	
	private static final Map<String, SysDataConverter> QR_SYS_DATA_CONVERTERS = new HashMap<String, QuickReportExpressionParser.SysDataConverter>(); 
	
	private static final String REPORT_UTILS_CLASS_PATH = "br.com.meldaria.modelcore.report.CustomReportUtils";
	private static final Map<String, Object> CUSTOM_REPORT_UTILS_METHODS_BY_NAME;
	
	private FieldsReplacer fieldsReplacer;
	
	static {
		//Substitua sysDatas (nodes prontos do QuickReport) por expressões Jasper equivalentes
		QR_SYS_DATA_CONVERTERS.put("qrsPageNumber", new SysDataConverter() {
			@Override
			public String convert(String prefix) {
				// The parsed text becomes a Java string literal followed by the page number. For
				// example, Página gives "Página " + $V{PAGE_NUMBER} when the text includes the
				// trailing space.
				return '"' + prefix + "\" + $V{PAGE_NUMBER}";
			}
		});

		QR_SYS_DATA_CONVERTERS.put("qrsDateTime", new SysDataConverter() {
			@Override
			public String convert(String prefix) {
				return '"' + prefix + "\" + new java.text.SimpleDateFormat(\"dd/MM/yyyy HH:mm:ss\").format(new java.util.Date())";
			}
		});
		
		//criando CUSTOM_REPORT_UTILS_METHODS_BY_NAME que posteriormente será usado para verificar se o nome de uma função
		//é um método da classe CustomReportUtils.
		CUSTOM_REPORT_UTILS_METHODS_BY_NAME = new HashMap<String, Object>();
		Method[] methods = CustomReportUtils.class.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			// Only the keys are used, as a set of names. The lookup uses the upper-cased function
			// name, so only CustomReportUtils methods declared in upper case are recognised.
			CUSTOM_REPORT_UTILS_METHODS_BY_NAME.put(methods[i].getName(), null);
		}
	}
	
	public QuickReportExpressionParser(FieldsReplacer fieldsReplacer) {
		this.fieldsReplacer = fieldsReplacer;
	}

	/**
	 * Realiza ajustes na expressão para que possa ser processada (corretamente) posteriormente.
	 */
	public static StringBuffer buildExpressionBuffer(String expression) throws Exception {
		return buildExpressionBuffer(expression, null);
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println(buildExpressionBuffer("alguma coisa + '#39'/'#39' + outra coisa '"));
	}
	
	/**
	 * Realiza ajustes na expressão para que possa ser processada (corretamente) posteriormente.
	 */
	public static StringBuffer buildExpressionBuffer(String expression, FieldsReplacer fieldsReplacer) throws Exception  {
		//aspas simples não são permitidas em expressões de relatórios do QR mas podem ser utilizadas na criação dos layouts
		//de relatórios customizados. Exemplo: 
		// if('$F{RSRESOLVETAGS}' = '')
		expression = expression.replaceAll("'", ""); //elimina as aspas simples
		// Quotes must be stripped before "#39" is turned back into a quote. In the other order,
		// the restored quotes would be removed as well.
		expression = expression.replaceAll("#39", "'"); //Devolve as aspas simples que estavam no código fonte.
				
		//Separando as strings literais
		StringBuffer buf = new StringBuffer(expression);
		// Literals in double quotes are swapped for placeholders, so the fields replacer never
		// sees text inside them. They are restored right after.
		ProcessorUtils.toBalanceSimpleQuotes(buf);
		LiteralStringReplacer stringReplacer = new LiteralStringReplacer(buf, "\"", "\"");
		stringReplacer.replace();
		
		if (fieldsReplacer != null) {
			//Separando os campos
			fieldsReplacer.replaceFields(buf);
		}
		
		//Restaurando as strings literais
		stringReplacer.restore();

		return buf;
	}
	/**
	 * Interpreta a expressão do QuickReport e grava informações na estrutura de retorno ParseResult.
	 * 
	 * @param rawExpression a expressão
	 * @param elementId o ID do elemento Jrxml que está relacionado com a expressão (cada elemento Jrxml só tem uma expressão fonte)
	 */
	public ParseResult parse(String rawExpression, String elementId) throws Exception {
		ParseResult result = new ParseResult();
		
		// This property is read on every call, even when the expression is null.
		boolean isExportJrxml = JapeSession.getPropertyAsBoolean("mge.report.builder.export.jrxml", false); 

		if (rawExpression != null) {
			StringBuffer expressionBuffer = buildExpressionBuffer(rawExpression, fieldsReplacer);
			// Order matters here. Functions are rewritten first, and system and filter parameters
			// next. Conditionals, sums and averages come last, so their inner expressions are
			// already translated.
			parseFunctions(expressionBuffer);
			
			parseParams(expressionBuffer, result); //Parâmetros do sistema, como APPNAME, DATE, TIME etc.
			parseFilterParams(expressionBuffer, result); //Parâmetros variantes do tipo VARIAVEL(84)
			
			parseConditionals(expressionBuffer);
			parseSumVars(expressionBuffer, result, elementId);
			parseAverageVars(expressionBuffer, result, elementId);
			
			result.setExpression(expressionBuffer.toString());
			
			// A "Query1." still present after field replacement means a field outside the chosen
			// list. The check is skipped when the jrxml export property is true.
			if (result.getExpression().indexOf("Query1.") > -1 && !isExportJrxml) { //Query1 é um campo que não está na lista de escolhidos
				throw SKError.registry(TSLevel.ERROR, "CORE_E01891", //
						new IllegalStateException("Expressão inválida no layout personalizado do relatório.\n\n "
								+ "Existe ao menos um campo que não está na lista de escolhidos: " + rawExpression));
			}
			
			//setando tipo da expressão
			result.expressionType = getExpressionType(expressionBuffer);
		}
		
		return result;
	}
	
	public ParseResult parseSysDataExpression(String text, String data, String elementId) throws Exception {
		ParseResult result = null;
		// A sysData without a registered converter raises an error instead of returning null.
		if (QR_SYS_DATA_CONVERTERS.containsKey(data)) {
			result = parse(text, elementId);
			// The converter receives the already parsed expression, not the raw text.
			result.setExpression(QR_SYS_DATA_CONVERTERS.get(data).convert(result.getExpression()));
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01892", //
					new IllegalArgumentException("Erro interno: Para o SysData '" + data
							+ "' do QuickReport ainda não foi implementado um conversor."));
		}

		return result;
	}
	
	private byte getExpressionType(StringBuffer expressionBuffer) {
		byte type = ParseResult.EXPRESSION_TYPE_STRING;
		
		// Only a buffer that is exactly one $F{...} counts as a field, for example $F{NOME}. Any
		// extra text leaves the type as string.
		if (Pattern.matches("^\\$F\\{[^}]+\\}$", expressionBuffer)) {
			type = ParseResult.EXPRESSION_TYPE_FIELD;
		} else if (Pattern.matches("^\\$P\\{FILTER_PARAM_\\d+\\}$", expressionBuffer)) { //um filtro variante
			type = ParseResult.EXPRESSION_TYPE_FILTER_PARAM;
		}
		
		return type;
	}
	
	private void parseConditionals(StringBuffer expression) throws Exception {
		Matcher matcher = conditionalPattern.matcher(expression.toString());
		if (matcher.find()) {
			IFProcessor ifProcessor = new IFProcessor(false);
			ifProcessor.setUseEqualsResolver(true);
			String result = ifProcessor.run(expression.toString());
			
			// The buffer is refilled in place because the caller keeps using the same buffer. The
			// IF processor runs only when an "if(" is present.
			expression.setLength(0);
			expression.append(result);
		}
	}
	
	/**
	 * Transforma expressões do tipo " VARIAVEL(91) " em " $P{FILTER_PARAM_91}".
	 * 
	 * @param expression
	 * @param result
	 */
	private void parseFilterParams(StringBuffer expression, ParseResult result) {
		Matcher matcher = filtersParamPattern.matcher(expression.toString());
		expression.setLength(0);
		String paramId;
		while (matcher.find()) {
			paramId = "FILTER_PARAM_" + matcher.group(1);
			result.putParameter(paramId, null);
			// The "\\$" escapes the dollar sign for appendReplacement. Example: VARIAVEL(84)
			// becomes $P{FILTER_PARAM_84}, and the parameter is registered with a null class.
			matcher.appendReplacement(expression, "\\$P{" + paramId + "}");
		}
		matcher.appendTail(expression);
	}
	
	private void parseFunctions(StringBuffer expression) {
		Matcher matcher = functionsPattern.matcher(expression.toString());
		expression.setLength(0);
		String functionName;
		String replacementString;
		
		while (matcher.find()) {
			functionName = matcher.group(1).toUpperCase();
			replacementString = null;
			// These four keep their matched text unchanged ($0). The later steps for sum, average,
			// if and variavel find them by name.
			if ("SUM|AVERAGE|IF|VARIAVEL".indexOf(functionName) > -1) {
				replacementString = "$0"; //trata-se de uma função que não terá a classe CustomReportUtils como objeto
			} else if (!CUSTOM_REPORT_UTILS_METHODS_BY_NAME.containsKey(functionName)) { //não é método de CustomReportUtils
				//provavelmente é o nome de uma coluna ou a variável não foi encontrada
				replacementString = functionName + "(";
			} else {
				// Example: memsetvar(x, 1) becomes
				// br.com.meldaria.modelcore.report.CustomReportUtils.MEMSETVAR({str}x, 1). The loop
				// below then gives ...MEMSETVAR("x", 1).
				replacementString = REPORT_UTILS_CLASS_PATH + "." + functionName + "(";
				
				if ("MEMSETVAR".equals(functionName) || "MEMGETVAR".equals(functionName)) {
					replacementString += "{str}"; //será substituido posteriormente
				}
			}

			matcher.appendReplacement(expression, replacementString);
		}
		matcher.appendTail(expression);
		
		//se a função tiver como primeiro parâmetro uma string, significa que a expressão não foi preenchida entre aspas no relatório.
		//Iremos tratar isso agora e dar um jeito de encapsular a string entre aspas.
		while (expression.toString().contains("{str}")) {
			int start = expression.indexOf("{str}");
			// The first argument must be followed by a comma. Its text runs from the marker to the
			// next comma.
			int end = expression.indexOf(",", start);
			String str = expression.substring(start + 5, end).trim();
			StringBuffer replacementStr = new StringBuffer();
			
			// Quotes are added only on the sides that lack them, so an argument already written as
			// "x" is left as it is.
			if (!str.startsWith("\"")) {
				replacementStr.append("\"");
			}
			
			replacementStr.append(str);
			
			if (!str.endsWith("\"")) {
				replacementStr.append("\"");
			}
			
			expression.replace(start, end, replacementStr.toString());
		}
	}
	
	private void parseParams(StringBuffer buf, ParseResult result) {
		Pattern parametersPattern = SystemParamsHelper.getSystemParamsPattern();
		
		if (parametersPattern != null) {
			Matcher matcher = parametersPattern.matcher(buf.toString());
			buf.setLength(0);
			String paramName;
			String replacement;
			SystemParamsHelper.SystemParam param;
			while (matcher.find()) {
				// Matching is case-insensitive, so the match is upper-cased to find its key. If
				// there is no entry, the upper-cased name itself is written back.
				paramName = matcher.group(0).toUpperCase();
				param = SystemParamsHelper.params.get(paramName);
				replacement = null;
				if (param != null) {
					replacement = param.getReplacementExpression();
					result.putParameter(paramName, param.getValueClass());
				}
				
				matcher.appendReplacement(buf, replacement == null ? paramName : replacement);
			}
			matcher.appendTail(buf);
		}
	}
	
	private void parseSumVars(StringBuffer expression, ParseResult result, String elementId) {
		Matcher matcher = sumPattern.matcher(expression);
		while (matcher.find()) {
			int start = matcher.start();
			int expressionStart = matcher.end();
			// The search for the closing parenthesis starts at the opening one, so nested
			// parentheses inside the sum are skipped.
			int expressionEnd = StringUtils.getDelimiterClosingPosition(expression, '(', ')', expressionStart - 1);
			int end = expressionEnd + 1;
			
			// Ids are numbered by how many sum variables exist so far. For element "e5", the first
			// sum(x) becomes $V{e5_0_sum_var}, with expression
			// br.com.meldaria.modelcore.report.CustomReportUtils.DOUBLEVALUE(x).
			String varId = elementId + "_" + result.getSumVariables().values().size() + "_sum_var";
			StringBuffer sumExpression = new StringBuffer(expression.substring(expressionStart, expressionEnd));
			sumExpression.insert(0, ".DOUBLEVALUE(");
			sumExpression.insert(0, REPORT_UTILS_CLASS_PATH);
			sumExpression.append(")");
			
			result.putSumVariable(varId, sumExpression.toString());
			
			//substituindo a expressão original por uma variável.
			expression.replace(start, end, "$V{" + varId + "}");
			
			// The replacement changes the buffer length, so matching starts again from the
			// beginning. A sum nested inside another is carried unchanged into the outer
			// variable's expression.
			matcher.reset();
		}
	}
	
	private void parseAverageVars(StringBuffer expression, ParseResult result, String elementId) {
		Matcher matcher = averagePattern.matcher(expression);
		while (matcher.find()) {
			int start = matcher.start();
			int expressionStart = matcher.end();
			int expressionEnd = StringUtils.getDelimiterClosingPosition(expression, '(', ')', expressionStart - 1);
			int end = expressionEnd + 1;
			
			// Same numbering as sums, with its own counter. For element "e5", the first average
			// becomes $V{e5_0_average_var}.
			String varId = elementId + "_" + result.getAverageVariables().values().size() + "_average_var";
			StringBuffer averageExpression = new StringBuffer(expression.substring(expressionStart, expressionEnd));
			averageExpression.insert(0, ".DOUBLEVALUE(");
			averageExpression.insert(0, REPORT_UTILS_CLASS_PATH);
			averageExpression.append(")");
			
			result.putAverageVariable(varId, averageExpression.toString());
			
			//substituindo a expressão original por uma variável.
			expression.replace(start, end, "$V{" + varId + "}");
			
			matcher.reset();
		}
	}
	
	public static class SystemParamsHelper {
		
		public static final String APPNAME = "APPNAME";
		public static final String CODIGOUSUARIOLOGADO = "CODIGOUSUARIOLOGADO";
		public static final String NOMEUSUARIOLOGADO = "NOMEUSUARIOLOGADO";
		
		public static final String DATE = "DATE";
		public static final String SYSDATE = "SYSDATE";
		public static final String TIME = "TIME";
		
		private static final Map<String, SystemParam> params = new HashMap<String, SystemParam>();
		
		private static Pattern pattern;
		
		static {
			// The leading backslash escapes the dollar sign, because these expressions are passed
			// to appendReplacement.
			params.put(APPNAME, new SystemParam("\\$P{APPNAME}", String.class));
			params.put(CODIGOUSUARIOLOGADO, new SystemParam("\\$P{CODIGOUSUARIOLOGADO}", Integer.class));
			params.put(NOMEUSUARIOLOGADO, new SystemParam("\\$P{NOMEUSUARIOLOGADO}", String.class));
			
			params.put(DATE, new SystemParam("new java.text.SimpleDateFormat(\"dd/MM/yyyy\").format(new java.util.Date())", String.class));
			params.put(SYSDATE, new SystemParam("new java.text.SimpleDateFormat(\"dd/MM/yyyy\").format(new java.util.Date())", String.class));
			params.put(TIME, new SystemParam("new java.text.SimpleDateFormat(\"HH:mm:ss\").format(new java.util.Date())", String.class));
		}
		
		public static Pattern getSystemParamsPattern() {
			// The pattern is built once from the keys of params, on first use.
			if (pattern == null) {
				StringBuffer sb = new StringBuffer();
				for (String paramName : params.keySet()) {
					if (sb.length() > 0) {
						sb.append("|");
					}
					
					// Word boundaries keep DATE from matching inside SYSDATE or other identifiers.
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
				this.replacementExpression = repExp;
				this.valueClass = vClass;
			}
			
			public String getReplacementExpression() {
				return replacementExpression;
			}
			
			public Class getValueClass() {
				return valueClass;
			}
			
		}
	}
	
	/**
	 * Interface usada para possibilitar a customização do parâmetro exigido em
	 * buildExpressionBuffer.
	 * 
	 */
	public interface FieldsReplacer {
		void replaceFields(StringBuffer buf) throws Exception;
	}
	
	/**
	 * Para situações em que o gerenciador de expressão substitui strings literais.
	 * Strings literais são sequência de caracteres encapsuladas por um delimitador, como dupla-aspas, parenteses, colchetes, chaves etc.
	 * Cada string literal encontrada é substituída por um marcador numerado, a começar por 0, e restaurada posteriormente.
	 * 
	 */
	private static class LiteralStringReplacer {
		private static final String LITERAL_STRING_PLACE_HOLDER = "LITERAL_STRING_PLACE_HOLDER_";
		private Collection<String> literalStrings = null;
		private Pattern literalStringPattern;
		private StringBuffer buf = null;
		
		/**
		 * @param buf string onde as substituições ocorrerão.
		 * @param openingDelimiter delimitador de abertura da string literal. Por exemplo, <code>"(".</code>
		 * @param closingDelimiter delimitador de fechamento da string literal. Por exemplo, <code>")".</code>
		 */
		public LiteralStringReplacer(StringBuffer buf, String openingDelimiter, String closingDelimiter) {
			compilePattern(openingDelimiter, closingDelimiter);
			this.buf = buf;
		}
		
		private void compilePattern(String openingDelimiter, String closingDelimiter) {
			// The delimiters go into the regex unescaped. The lazy group makes "a" + "b" yield two
			// literals, not one that spans the " + ".
			literalStringPattern = Pattern.compile(openingDelimiter + "(.*?)" + closingDelimiter);
			literalStrings = new ArrayList<String>();
		}
		
		private void replace() {
			Matcher literalStringMatcher = literalStringPattern.matcher(buf.toString());
			buf.setLength(0);
			literalStrings = new ArrayList<String>();
			String str;
			while (literalStringMatcher.find()) {
				str = literalStringMatcher.group(1);
				// Each backslash in the literal is doubled, so a\b is stored as a\\b. This keeps
				// one literal backslash once the literal is put back between double quotes in the
				// generated Java expression.
				str = str.replaceAll("\\\\", "\\\\\\\\"); //tratamento para o caso de ter barra invertida na string
				
				literalStrings.add(str);
				// Placeholders are numbered from 0 and end with "_", so
				// LITERAL_STRING_PLACE_HOLDER_1_ is not a prefix of
				// LITERAL_STRING_PLACE_HOLDER_10_ when restore replaces them.
				literalStringMatcher.appendReplacement(buf,
						LITERAL_STRING_PLACE_HOLDER + String.valueOf(literalStrings.size() - 1) + "_");
			}
			literalStringMatcher.appendTail(buf);
		}
		
		private void restore() {
			int lsIndex = 0;
			for (String ls : literalStrings) {
				StringUtils.replaceString(LITERAL_STRING_PLACE_HOLDER + lsIndex + "_", '"' + ls + '"', buf, false);
				lsIndex++;
			}
		}
	}
	
	public static class ParseResult {
		
		public static final byte EXPRESSION_TYPE_STRING = 1;
		public static final byte EXPRESSION_TYPE_FIELD = 2;
		public static final byte EXPRESSION_TYPE_FILTER_PARAM = 3;
		
		private Map<String, Class> parameters;
		private Map<String, String> sumVariables;
		private Map<String, String> averageVariables;
		private String expression;
		private byte expressionType;
		
		/**
		 * Only the parser creates results. They start with type string and an empty expression,
		 * which is what parse returns for a null input.
		 */
		private ParseResult() {
			sumVariables = new HashMap<String, String>();
			averageVariables = new HashMap<String, String>();
			parameters = new HashMap<String, Class>();
			expressionType = EXPRESSION_TYPE_STRING; //default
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
		
		public void setExpression(String expression) {
			this.expression = expression;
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
	
	
	private interface SysDataConverter {
		String convert(String prefix);
	}
}
