/*
 * Implements a conditional-formatting rule whose test is a JavaScript expression read from an XML
 * element and run with Rhino. The constructor collects the $column names used in the formula and
 * rewrites date(...) calls into JavaScript millisecond values. Then setResultSet must supply the
 * current row, because matches and eval replace each $column with that row's value, written as a
 * JavaScript literal, before evaluating. getStyle returns the element's text.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
	 * Captures the name after the $ sign; for "$VLR > 10", group 1 is VLR.
	 */
	private static final String REGEX_VAR = "\\" + PREFIX_VAR + "(\\w+)\\b";
	/**
	 * Captures everything inside date( ... ) up to the first closing parenthesis, for example
	 * '25/12/2023' from date('25/12/2023').
	 */
	private static final String REGEX_DATE = "\\b" + 
			"date" + "\\s*" +
			"\\(" + "\\s*" +
			"([^\\)]*)" +  
			"\\)";
	/**
	 * Dates from the result set are written in this month-first pattern, matching the month-first
	 * literals that the date() rewrites produce, so both compare as milliseconds.
	 */
	private static final DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	private Element formatter;
	private String formula;
	private ResultSet resutSet;
	private List<String> formulaColumns = new ArrayList<String>();
	private Context ctx;
	private ScriptableObject customRuleScope;
	
	public CustomRule(Element pFormatter) throws Exception {
		formatter = pFormatter;
		// When the formula attribute is absent, empty or "true", the formula is the text of the
		// formula child; any other attribute value is itself the formula.
		Boolean verFormula = Boolean.valueOf(formatter.getAttributeValue("formula")) || StringUtils.isEmpty(formatter.getAttributeValue("formula"));
		
		if (!verFormula) {
			formula = formatter.getAttributeValue("formula");
		} else {
			formula = formatter.getChildText("formula");
		}
		
		if (formula != null) {
		   
			ctx = Context.enter();
		    ctx.setOptimizationLevel(-1);
		    ctx.setLanguageVersion(170);
		    customRuleScope = ctx.initStandardObjects();
		    
			// Each occurrence is added, so a column repeated in the formula appears twice; the
			// first replaceAll in matches or eval already replaces every occurrence, so later
			// passes change nothing.
			Pattern pattern = Pattern.compile(REGEX_VAR);
			Matcher matcher = pattern.matcher(formula);
			while (matcher.find()) {			
				String column = matcher.group(1);
				formulaColumns.add(column);
			}
			
			pattern = Pattern.compile(REGEX_DATE);
			matcher = pattern.matcher(formula);
			
			// appendReplacement copies the text before each date(...) plus its rewrite, and
			// appendTail copies the rest, so sb ends up holding the whole rewritten formula; it is
			// empty only when the formula is empty.
			StringBuffer sb = new StringBuffer();
			while(matcher.find()) {
				String dateArgs = matcher.group(1);
				matcher.appendReplacement(sb, toJavaScriptDate(dateArgs));
			}	
			matcher.appendTail(sb);
			if (sb.length() > 0){
			    formula = sb.toString();
			}
		}
	}
	
	private String toJavaScriptDate(String dateArgs) throws Exception {
	    // Arguments are split on commas. One argument is read as day-first. With two, the
	    // quote-stripped second argument picks day-first for "dd/mm/yyyy" or "dd/mm/yyyy
	    // hh:mm:ssss" (any case); otherwise the first argument goes unchanged into new Date.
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
	
	private String toJavaScriptDateMMDDYYYY(String dateTime) {
	    // The argument is not trimmed here, so a length of 2 means exactly the two quotes of ''.
	    if (dateTime.length() == 2) {
	        // argumento vazio (''): data atual
	        return "new Date().getTime()";
	    } else {
	        return  "new Date(" + dateTime + ").getTime()";
	    }
	}
	
	private String toJavaScriptDateDDMMYYYY(String dateTime) throws Exception {
	    // For example, '25/12/2023' becomes 25/12/2023 (10 characters) and is rewritten to new
	    // Date('12/25/2023').getTime(); 19 characters means a time follows the date from position
	    // 10; any other length is an error.
	    dateTime = dateTime.trim().replace("'", "");
	    if (dateTime.length() == 0) {
	        // now
	        return "new Date().getTime()";
	    } else if (dateTime.length() == 10) {
	        // dia apenas
	        StringBuffer bf = new StringBuffer();
	        bf.append("new Date('").append(dateTime.substring(3,5))
	          .append("/").append(dateTime.substring(0,2))
	          .append("/").append(dateTime.substring(6,10)).append("').getTime()");
	        return bf.toString();
	    } else if (dateTime.length() == 19) {
	        // data e hora
	        StringBuffer bf = new StringBuffer();
            bf.append("new Date('").append(dateTime.substring(3,5))
              .append("/").append(dateTime.substring(0,2))
              .append("/").append(dateTime.substring(6,10))
              .append(" ").append(dateTime.substring(10))
              .append("').getTime()");
            return bf.toString();
	    } else {
	        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00340", 
	                new Exception("Formato de data inválido: " + dateTime));
	    }
	}
	
	@Override
	public boolean matches(Object cellValue) throws Exception {
		if(StringUtils.isEmpty(formula)) {
			return false;
		}
		try {
			String expression = formula;
			
			// Values come from the row the result set points to now, so setResultSet must be
			// called and the cursor positioned before evaluating.
			for(String column : formulaColumns) {
				Object value = resutSet.getObject(column);
				String valueStr = null;
				
				if (value == null) {
					valueStr = "null";
				} else if(value instanceof String) {
					// escapa o texto para que seja um literal JavaScript valido
					valueStr = "'" + ((String) value).replace("\\", "\\\\").replace("'", "\\'") + "'";
				} else if(value instanceof java.util.Date) {
					valueStr = "new Date('" + df.format((Date)value) + "').getTime()";
				} else {
					valueStr = value.toString();
				}
			
				// The \b keeps $VLR from matching inside $VLR_TOTAL, and quoteReplacement keeps a
				// $ or \ in a value from being read as a group reference.
				expression = expression.replaceAll(("\\" + PREFIX_VAR) + column + "\\b", Matcher.quoteReplacement(valueStr));
			}
		
			// The expression must yield a JavaScript boolean; any other result fails the cast and
			// is rethrown below with the formula in the message.
			return  (Boolean)ctx.evaluateString(customRuleScope, expression, "CustomRule", 1, null);
		} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00341" , new Exception ("Erro ao avaliar Fórmula Personalizada: " + formula + "\n" + e.getMessage(), e));			
		} 
	}

	@Override
	public Object eval(Object cellValue) throws Exception {
		if(StringUtils.isEmpty(formula)) {
			return null;
		}
		try {
			String expression = formula;
			
			for(String column : formulaColumns) {
				Object value = resutSet.getObject(column);
				String valueStr = null;
				
				if (value == null) {
					valueStr = "null";
				} else if(value instanceof String) {
					// escapa o texto para que seja um literal JavaScript valido
					valueStr = "'" + ((String) value).replace("\\", "\\\\").replace("'", "\\'") + "'";
				} else if(value instanceof java.util.Date) {
					valueStr = "new Date('" + df.format((Date)value) + "').getTime()";
				} else {
					valueStr = value.toString();
				}
			
				expression = expression.replaceAll(("\\" + PREFIX_VAR) + column + "\\b", Matcher.quoteReplacement(valueStr));
			}
			
			Object value = ctx.evaluateString(customRuleScope, expression, "CustomRule", 1, null);
		
			// Returns the string form of whatever the formula computes.
			return value.toString();
			
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00342", new Exception ("Erro ao avaliar Fórmula Personalizada: " + formula + "\n" + e.getMessage(), e));
		}
	}

	@Override
	public String getStyle() {
		// The element's text content is the style string.
		return formatter.getText();
	}
	
	public void setResultSet(ResultSet resultSet) {
		this.resutSet = resultSet;
	}
}
