/*
 * A conditional-format rule whose condition is a JavaScript formula evaluated with Rhino. The
 * constructor records each $COLUMN reference and rewrites date(...) calls into JavaScript Date
 * timestamps. matches copies the current row's column values into the formula as literals and
 * evaluates it to a Boolean. setResultSet must be called before matches, with the cursor on the
 * row, and the Rhino context entered in the constructor is reused by every evaluation.
 */
package br.com.meldaria.modelcore.dashboard;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class CustomRule implements ConditionalFormatterRule {

	private static final char PREFIX_VAR = '$';
	/**
	 * Group 1 is the column name, so "$VALOR > 10" yields VALOR.
	 */
	private static final String REGEX_VAR = "\\" + PREFIX_VAR + "(\\w+)\\b";
	/**
	 * Group 1 is everything up to the first ")", for example "'25/12/2020', 'dd/mm/yyyy'".
	 */
	private static final String REGEX_DATE = "\\bdate\\s*\\(\\s*([^\\)]*)\\)";
	
	/**
	 * Month-first pattern, matching the "new Date('MM/dd/yyyy ...')" strings this class builds.
	 */
	private static final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	
	private Element formatter;
	private String formula;
	private ResultSet resutSet;
	/**
	 * Duplicates are kept: "$A + $A" lists A twice, and the second replacement finds nothing left
	 * to replace.
	 */
	private List<String> formulaColumns = new ArrayList<String>();
	private Context ctx;
	private ScriptableObject customRuleScope;
	
	
	public CustomRule(Element formatter) throws Exception {
		this.formatter = formatter;
		formula = formatter.getChildText("formula");
		
		// Without a formula, no context is created and matches returns false.
		if (formula != null) {
			ctx = Context.enter();
			// Level -1 runs Rhino in interpreted mode instead of compiling scripts to classes.
			ctx.setOptimizationLevel(-1);
			ctx.setLanguageVersion(170); // JavaScript 1.7 
			customRuleScope = ctx.initStandardObjects();
	        
			Pattern pattern = Pattern.compile(REGEX_VAR);
			Matcher matcher = pattern.matcher(formula);
			
			while(matcher.find()) {
				String var = matcher.group(1);
				formulaColumns.add(var);
			}
			
			pattern = Pattern.compile(REGEX_DATE);
			matcher = pattern.matcher(formula);
			StringBuffer sb = new StringBuffer();
			while(matcher.find()) {
				String dateArgs = matcher.group(1);
				matcher.appendReplacement(sb, toJavaScriptDate(dateArgs));		
			}
				matcher.appendTail(sb);
			
			// appendTail copies the rest of the text, so sb is empty only when the formula itself
			// is empty.
			if (sb.length() > 0) {
				formula = sb.toString();
			}
				
		}
	}
		
	/**
	 * With one argument, the date is read day-first. With two, quotes are removed from the format:
	 * dd/mm/yyyy and "dd/mm/yyyy hh:mm:ssss" (in any case) read day-first, and any other format
	 * reads month-first. With three or more arguments, it returns null.
	 */
	private String toJavaScriptDate(String dateArgs) throws Exception {
		String[] args = dateArgs.split(",");
		if (args.length == 1) {
			return toJavaScriptDateDDMMYYYY(args[0]);
		} else if (args.length == 2) {
			String format = args[1].trim().replace("'", "");
			if ("dd/mm/yyyy".equalsIgnoreCase(format) || "dd/mm/yyyy hh:mm:ssss".equalsIgnoreCase(format)) {
				return toJavaScriptDateDDMMYYYY(args[0]);
			} else {
				return toJavaScriptDateMMDDYYYY(args[0]);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * The argument is not trimmed; a length of 2 means a bare '' and gives the current time.
	 * Otherwise the argument is passed verbatim, quotes included.
	 */
	private String toJavaScriptDateMMDDYYYY(String dateTime) {
		if (dateTime.length() == 2) {
			return "new Date().getTime()";
		} else {
			return new StringBuilder("new Date(").append(dateTime).append(").getTime()").toString();
		}
	}
	
	/**
	 * After trimming and removing quotes, an empty value gives the current time. '25/12/2020'
	 * becomes new Date('12/25/2020').getTime(). A 19-character value appends its time part from
	 * position 10 onward. Any other length throws.
	 */
	private String toJavaScriptDateDDMMYYYY(String dateTime) throws Exception {
		dateTime = dateTime.trim().replace("'", "");
		if (dateTime.length() == 0) {
			return "new Date().getTime()";
		} else if (dateTime.length() == 10) {
			StringBuffer bf = new StringBuffer();
			bf.append("new Date('");
			bf.append(dateTime.substring(3,5));
			bf.append("/");
			bf.append(dateTime.substring(0,2));
			bf.append("/");
			bf.append(dateTime.substring(6,10));
			bf.append("').getTime()");
			
			return bf.toString();
		} else if (dateTime.length() == 19) {
			StringBuffer bf = new StringBuffer();
			bf.append("new Date('");
			bf.append(dateTime.substring(3,5));
			bf.append("/");
			bf.append(dateTime.substring(0,2));			
			bf.append("/");
			bf.append(dateTime.substring(6,10));
			bf.append(" ");
			bf.append(dateTime.substring(10));
			bf.append("').getTime()");
			
			return bf.toString();
		} else {
			throw new Exception("Formato de data inválido: " + dateTime);
		}
	}
	
	@Override
	public boolean matches(Object cellValue) throws Exception {
		if (StringUtils.isEmpty(formula)) {
			return false;
		}
	
		try {
			String expression = formula;

			for (String var : formulaColumns) {
				Object value = resutSet.getObject(var);
				String valueStr = null;
				if (value == null) {
					valueStr = "null";
				} else if (value instanceof String) {
					// escape so the value stays a single JavaScript string literal
					valueStr = new StringBuilder("'").append(value.toString().replace("\\", "\\\\").replace("'", "\\'")).append("'").toString();
				} else if (value instanceof Date) {
					valueStr = new StringBuilder("new Date('").append(df.format((Date)value)).append("').getTime()").toString();
				} else {
					valueStr = value.toString();
				}
	
				// The trailing \b stops $A from replacing the start of $AB. quoteReplacement keeps
				// "$" and "\" in a value from being read as group references.
				expression = expression.replaceAll(new StringBuilder("\\").append(PREFIX_VAR).append(var).append("\\b").toString(), Matcher.quoteReplacement(valueStr));
			}
		
			return (Boolean) ctx.evaluateString(customRuleScope, expression, "CustomRule", 1, null);
		} catch(Exception e) {
			throw new Exception("Erro ao avaliar Fórmula Personalizada: " +formula+ "\n"+e.getMessage(),e);
		}
	}
	
	@Override
	public String getStyle() {
		return formatter.getText();
	}

	/**
	 * Must run before matches, which reads every formula column from this result set.
	 */
	public void setResultSet(ResultSet resultSet) {
		this.resutSet = resultSet;
	}
}
