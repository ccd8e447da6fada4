/*
 * Turns JDBC rows and entity value objects into BeanShell variables and script-defined classes,
 * and rewrites formula text before the interpreter evaluates it. The registryType overloads
 * generate class source and a factory script from entity or ResultSet metadata. They evaluate both
 * in the given Interpreter and store the factory under the upper-cased name plus "_factory". The
 * instantiateType overloads later convert each field value and set it as a script variable under
 * its alias. They then pass all values to that factory and bind the new object to the upper-cased
 * type name. The text methods edit a StringBuffer in place: they turn = and != into equals calls,
 * comparisons inside if( into compareTo, strip leading zeros and turn single-quoted literals into
 * double-quoted ones.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.Interpreter;

import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProcessorUtils {
		
	/**
	 * Finds each "if(" opening that processaOperadorLogico rewrites; the numeric flag is handed to
	 * Regex.compile unchanged, as in the other patterns.
	 */
	private static final Regex regexIf = Regex.compile("if\\(", 34);

	/**
	 * Matches a left operand followed by = or != and optional spaces. The operand is an optionally
	 * $-prefixed word after one non-dot character, a word.word pair, or a closing parenthesis.
	 */
	private static final Regex regexIgualNaoIgual = Regex.compile("(\\$?[^.]\\b\\w+\\b|\\$?\\b\\w+\\b[.]\\b\\w+\\b|\\))(\\s*)(=|!=)(\\s*)", 34);
	
	/**
	 * Applied to the text before an opening parenthesis to pick the word that ends there, so in
	 * f(x) = y the whole call f(x) becomes the left operand.
	 */
	private static final Regex regexSub_IgualNaoIgual = Regex.compile("(\\$?\\b\\w+\\b)(\\s*)$", 34);
	
	/**
	 * Tested before regexEqualsOp, so any operator holding < or > takes the compareTo path; ">="
	 * is caught through its ">".
	 */
	private static final Regex regexCompareOp = Regex.compile("<|>|>=|<=", 34);
	
	private static final Regex regexEqualsOp = Regex.compile("=|!=", 34);
	
	/**
	 * Group 1 is the run of =, comma or ( plus spaces before the number; the zeros and digits
	 * after it are what removeLeftZeros rewrites. At least two digits are needed, so a lone "=0"
	 * is left alone.
	 */
	private static final Regex regexZeroLeft = Regex.compile("([=,\\(]+\\s*)0+\\d+", 34);
				
	private static final Calendar NULL_DATE = new GregorianCalendar(1971,1,1);
	
	/**
	 * Passed as the third argument to Regex.compile when building the per-field placeholder
	 * patterns in the registryType overloads.
	 */
	private static final String IMPL_RE2J = "com.google.re2j";
	
	/**
	 * Reads the row the cursor is on, so the caller must have moved it with next() first. Keys are
	 * upper-cased column labels. Columns whose class is not a Number, Timestamp, java.sql.Date or
	 * String are left out of the map.
	 */
	public static Map<String, Object> buildMapFromResultSet(ResultSet rs) throws Exception {
		Map<String, Object> variaveis = new HashMap<String, Object>();
		java.sql.ResultSetMetaData resultSetMetaData = rs.getMetaData();
		int numColumns = resultSetMetaData.getColumnCount();
		for (int j = 0; j < numColumns; j++) {
			// The driver-reported class name is loaded to choose the branch; an unloadable name
			// makes Class.forName throw.
			Class<?> type = Class.forName(resultSetMetaData.getColumnClassName(j + 1));
			String columnDbName = resultSetMetaData.getColumnLabel(j + 1).toUpperCase();
			if (Number.class.isAssignableFrom(type)) {
				if (type.equals(Double.class) || type.equals(Float.class)) {
					// Double and Float columns go straight to Double; SQL NULL reads as 0.0
					// through getDouble.
					variaveis.put(columnDbName, new Double(rs.getDouble(j + 1)));
				} else {
					// Integral versus decimal is chosen from the scale. Metadata scale 0,
					// precision 12 and value 5 gives Long 5. Metadata scale 0 with a BigDecimal of
					// 2.50 takes scale 2 from the value and gives Double 2.5.
					int scale = resultSetMetaData.getScale(j + 1);
					if (BigDecimal.class.isAssignableFrom(type)) {
						BigDecimal b = rs.getBigDecimal(j + 1);
						if ((b != null) && (scale == 0)) {
							scale = b.scale();
						}
					}
					if (scale == 0) {
						// Nine digits always fit an int (999999999 < 2147483647), so wider columns
						// go to Long.
						if (resultSetMetaData.getPrecision(j + 1) <= 9) {
							variaveis.put(columnDbName, new Integer(rs.getInt(j + 1)));
						} else {
							variaveis.put(columnDbName, new Long(rs.getLong(j + 1)));
						}
					} else {
						variaveis.put(columnDbName, new Double(rs.getDouble(j + 1)));
					}
				}
			} else if (Timestamp.class.isAssignableFrom(type)) {
				// A NULL timestamp becomes NULL_DATE instead of null, so scripts can compare it
				// without a null check.
				variaveis.put(columnDbName, (rs.getTimestamp(j + 1) == null) ? (new Timestamp(NULL_DATE.getTimeInMillis())) : (rs.getTimestamp(j + 1)));
			} else if (Date.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)) {
				variaveis.put(columnDbName, (rs.getDate(j + 1) == null) ? (new Date(NULL_DATE.getTimeInMillis())) : (rs.getDate(j + 1)));
			} else if (String.class.isAssignableFrom(type)) {
				// A NULL string becomes "" for the same reason.
				variaveis.put(columnDbName, (rs.getString(j + 1) == null) ? ("") : (rs.getString(j + 1)));
			}
		}
		return variaveis;
	}
	
	/**
	 * Returns the converted value of the first column whose class is handled, using the same
	 * conversion rules as buildMapFromResultSet. Columns of other classes are skipped, and null
	 * comes back when none qualifies or there are no columns.
	 */
	public static Object buildReturnPdes(ResultSet rs) throws Exception {
		java.sql.ResultSetMetaData resultSetMetaData = rs.getMetaData();
		int numColumns = resultSetMetaData.getColumnCount();
		for (int j = 0; j < numColumns; j++) {
			Class<?> type = Class.forName(resultSetMetaData.getColumnClassName(j + 1));
			if (Number.class.isAssignableFrom(type)) {
				if (type.equals(Double.class) || type.equals(Float.class)) {
					return new Double(rs.getDouble(j + 1));
				} 
				int scale = resultSetMetaData.getScale(j + 1);
				if (BigDecimal.class.isAssignableFrom(type)) {
					BigDecimal b = rs.getBigDecimal(j + 1);
					if ((b != null) && (scale == 0)) {
						scale = b.scale();
					}
				}
				if (scale == 0) {
					if (resultSetMetaData.getPrecision(j + 1) <= 9) {
						return new Integer(rs.getInt(j + 1));
					} 
					return new Long(rs.getLong(j + 1));
				} 
				return new Double(rs.getDouble(j + 1));
			} if (Timestamp.class.isAssignableFrom(type)) {
				return (rs.getTimestamp(j + 1) == null) ? (new Timestamp(NULL_DATE.getTimeInMillis())) : (rs.getTimestamp(j + 1));
			} if (Date.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)) {
				return (rs.getDate(j + 1) == null) ? (new Date(NULL_DATE.getTimeInMillis())) : (rs.getDate(j + 1));
			} if (String.class.isAssignableFrom(type)) {
				return (rs.getString(j + 1) == null) ? ("") : (rs.getString(j + 1));
			}
		}
		return null;
	}

	/**
	 * Builds a map keyed typeName + "__" + COLUMN. With typeName "T" and column "code" the key is
	 * "T__CODE", the name the generated create method reads when registryType runs with
	 * useTypeNameAsPrefix. Values are read by column label, except the BigDecimal scale probe,
	 * which reads by index.
	 */
	public static Map<String, Object> buildVariablesToInstantiateType(String typeName, ResultSetMetaData rsmd, ResultSet rset) throws Exception  {
		Map<String, Object> variables = new HashMap<String, Object>();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String col = rsmd.getColumnLabel(i).toUpperCase();			
			String property = new StringBuilder("__").append(col).toString();
			Class<?> type = Class.forName(rsmd.getColumnClassName(i));
			if (Number.class.isAssignableFrom(type)) {
				if (type.equals(Double.class) || type.equals(Float.class)) {
					Double value = new Double(rset.getDouble(col));
					variables.put(new StringBuilder(typeName).append(property).toString(), value);
				} else {
					int scale = rsmd.getScale(i);
					if (BigDecimal.class.isAssignableFrom(type)) {
						BigDecimal b = rset.getBigDecimal(i);
						if ((b != null) && (scale == 0)) {
							scale = b.scale();
						}
					}
					if (scale == 0) {
						if (rsmd.getPrecision(i) <= 9) {
							Integer value = new Integer(rset.getInt(col));
							variables.put(new StringBuilder(typeName).append(property).toString(), value);
						} else {
							// A NULL here yields Long 0, but NULL dates, timestamps and strings
							// below stay null, unlike in buildMapFromResultSet.
							BigDecimal value = rset.getBigDecimal(col);						
							Long l = new Long((value == null ? 0 : value.longValue()));
							variables.put(new StringBuilder(typeName).append(property).toString(), l);
						}
					} else {
						Double value = new Double(rset.getDouble(col)); 
						variables.put(new StringBuilder(typeName).append(property).toString(), value);
					}
				}
			} else if (Date.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)) {
				Date value = rset.getDate(col);
				variables.put(new StringBuilder(typeName).append(property).toString(), value);
			} else if (Timestamp.class.isAssignableFrom(type)) {
				Timestamp value = rset.getTimestamp(col);
				variables.put(new StringBuilder(typeName).append(property).toString(), value);
			} else if (String.class.isAssignableFrom(type)) {
				String value = rset.getString(col);
				variables.put(new StringBuilder(typeName).append(property).toString(), value);
			}
		}
		return variables;
	}

	/**
	 * Same as the five-argument form with no RegistryInfo, so only the entity's own fields are
	 * used.
	 */
	public static Object instantiateType(String typeName, EntityDAO dao, DynamicVO vo, Interpreter bsh) throws Exception {
		return instantiateType(typeName, dao, vo, bsh, null);
	}
	
	/**
	 * Needs registryType to have run first for the same name, so that TYPENAME_factory exists in
	 * bsh. Every field value is set as a script variable under its alias and also collected into
	 * the map given to the factory. The new object is then bound to the upper-cased type name.
	 */
	public static Object instantiateType(String typeName, EntityDAO dao, DynamicVO vo, Interpreter bsh, RegistryInfo regInfo) throws Exception {		
		// Upper-casing matches the key registryType used when storing the factory.
		typeName = typeName.toUpperCase();	
		Map<?,?> fieldsByName = dao.getSQLProvider().getAllFieldsByName();
		Map fieldValues = new HashMap();
		Pair nameAndValue = null;
		for (Iterator ite = fieldsByName.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<?,?> entry = (Map.Entry) ite.next();
			String fieldName = ((String) entry.getKey()).toUpperCase();			
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();	
			nameAndValue = instantiateFieldType(fieldName, epd, bsh, vo, regInfo);
			fieldValues.put(nameAndValue.getFirst(), nameAndValue.getSecond());
		}
		// Reference paths and calculated fields come only from regInfo, in the same order
		// registryType declared them.
		if (regInfo != null) {
			for (Iterator refIte = regInfo.referenceFields.iterator(); refIte.hasNext();) {
				String fieldPath = (String) refIte.next();
				EntityPropertyDescriptor refFieldEpd = dao.getEntityPropertyDescriptorByPath(fieldPath);
				nameAndValue = instantiateFieldType(fieldPath, refFieldEpd, bsh, vo, regInfo);
				fieldValues.put(nameAndValue.getFirst(), nameAndValue.getSecond());
			}
			for (Iterator calcIte = regInfo.calculatedFields.iterator(); calcIte.hasNext();) {
				CalculatedField field = (CalculatedField) calcIte.next();
				nameAndValue = instantiateFieldType(field, vo, bsh);
				fieldValues.put(nameAndValue.getFirst(), nameAndValue.getSecond());
			}
		}
		// The factory copies each map value into the matching public field of the generated class.
		Object result = ((ITypeFactory) bsh.get(new StringBuilder(typeName).append("_factory").toString())).create(fieldValues);	
		bsh.set(typeName, result);
		return result;
	}
	
	/**
	 * DynamicVO path: the resolver given to CalculatedField's first constructor computes the
	 * value, which is also set as a script variable.
	 */
	private static Pair instantiateFieldType(CalculatedField field, DynamicVO vo, Interpreter bsh) throws Exception {
		Object value = field.resolver.resolve(vo);
		bsh.set(field.name, value);
		return new Pair(field.name, value);
	}
	
	/**
	 * ResultSet path: uses resolverRs, which only the second constructor sets, so a calculated
	 * field must be built for the path it is used on. rset may be null here when instantiateType
	 * received none.
	 */
	private static Pair instantiateFieldType(CalculatedField field, ResultSet rset, Interpreter bsh) throws Exception {
		Object value = field.resolverRs.resolve(rset);
		bsh.set(field.name, value);
		return new Pair(field.name, value);
	}
	
	/**
	 * Converts one entity value to the same Java class writeScripedClassBody declared for the
	 * field, so the factory's assignments match. The two methods must branch alike when either
	 * changes. Jape type codes other than 0, 1 and 2 give a null value; the generated class has no
	 * such field and the factory never reads it.
	 */
	private static Pair instantiateFieldType(String fieldName, EntityPropertyDescriptor epd, Interpreter bsh, DynamicVO vo, RegistryInfo regInfo) throws Exception {
		String fieldNameAlias = null;
		// Alias lookup uses the upper-cased field name, so aliases for entity fields must be
		// registered with upper-case keys.
		if (regInfo != null && regInfo.fieldAliases.containsKey(fieldName)) {
			fieldNameAlias = (String) regInfo.fieldAliases.get(fieldName);
		} else {
			fieldNameAlias = fieldName;
		}
		Object fValue = null;
		DBColumnMetadata cmd = epd.getColumnMetadata();
		if (regInfo != null && regInfo.integerFields.contains(fieldName)) {
			// Columns wider than nine digits go through asBigDecimalOrZero so a NULL becomes 0
			// before narrowing to long.
			if (cmd.getColumnSize() > 9) {
				Long lValue = new Long(vo.asBigDecimalOrZero(fieldName).longValue());
				fValue = lValue;
				bsh.set(fieldNameAlias, lValue);
			} else {
				Integer iValue = new Integer(vo.asInt(fieldName));
				fValue = iValue;
				bsh.set(fieldNameAlias, iValue);
			}
		} else {
			switch (cmd.getJapeType()) {
				case 0: {
					Timestamp tValue = vo.asTimestamp(fieldName);
					fValue = tValue;
					bsh.set(fieldNameAlias, tValue);
					break;
				}
				case 1: {								
					String sValue = null;
					// With useStringNullAsEmpty set, a null string becomes "" through
					// StringUtils.getNullAsEmpty.
					if (regInfo != null && regInfo.useStringNullAsEmpty) {
						sValue = StringUtils.getNullAsEmpty(vo.asString(fieldName));
					} else {
						sValue = vo.asString(fieldName);
					}
					fValue = sValue;
					bsh.set(fieldNameAlias, sValue);
					break;
				}
				case 2: {
					// The four listed SQL type codes become Double; every other numeric code
					// becomes Long or Integer by column size, as in writeScripedClassBody.
					switch (cmd.getSqlDataType()) {
						case 3:
						case 6:
						case 7:
						case 8: { 
							Double dValue = new Double(vo.asDouble(fieldName));
							fValue = dValue;
							bsh.set(fieldNameAlias, dValue);
							break;
						}
						default: {
							if (cmd.getColumnSize() > 9) {
								Long lValue = new Long(vo.asBigDecimalOrZero(fieldName).longValue());
								fValue = lValue;
								bsh.set(fieldNameAlias, lValue);
							} else {
								Integer iValue = new Integer(vo.asInt(fieldName));
								fValue = iValue;
								bsh.set(fieldNameAlias, iValue);
							}
						}
					}									
					break;
				}
			}
		}
		return new Pair(fieldNameAlias, fValue);
	}
				
	/**
	 * ResultSet counterpart of the DAO instantiateType. The class must have been registered from
	 * the same metadata so that the column labels and aliases match. rset may be null, in which
	 * case numbers default to 0, strings to "" and dates to a fixed 1970 timestamp, which lets a
	 * script object exist before any row is read.
	 */
	public static Object instantiateType(String typeName, ResultSetMetaData rsmd, ResultSet rset, Interpreter bsh, RegistryInfo regInfo) throws Exception  {
		typeName = typeName.toUpperCase();
		String fieldNameAlias = null;
		Map fieldValues = new HashMap();
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			// Labels go through processColumnLabel as in registryType, so variable names line up
			// with the generated field names.
			String col = processColumnLabel(rsmd.getColumnLabel(i));
			if (regInfo != null && regInfo.fieldAliases.containsKey(col)) {
				fieldNameAlias = (String) regInfo.fieldAliases.get(col);
			} else {
				fieldNameAlias = col;
			}
			Class<?> type = Class.forName(rsmd.getColumnClassName(i));
			if (Number.class.isAssignableFrom(type)) {
				if (type.equals(Double.class) || type.equals(Float.class)) {
					Double value = rset != null ? new Double(rset.getDouble(i)) : new Double(0);
					fieldValues.put(fieldNameAlias, value);
					bsh.set(fieldNameAlias, value);
				} else {
					int scale = rsmd.getScale(i);
					if (BigDecimal.class.isAssignableFrom(type)) {
						// With no rset, BigDecimal.ZERO has scale 0, so the metadata decides
						// between Integer and Long.
						BigDecimal b = (rset != null) ? rset.getBigDecimal(i) : BigDecimal.ZERO;
						if ((b != null) && (scale == 0)) {
							scale = b.scale();
						}
					}
					if (scale == 0) {
						if (rsmd.getPrecision(i) <= 9) {
							Integer value = rset != null ? new Integer(rset.getInt(i)) : new Integer(0);
							fieldValues.put(fieldNameAlias, value);
							bsh.set(fieldNameAlias, value);
						} else {
							Long l = 0L;
							if (rset != null) {
								BigDecimal value = rset.getBigDecimal(i);						
								l = new Long((value == null ? 0 : value.longValue()));
							}
							fieldValues.put(fieldNameAlias, l);
							bsh.set(fieldNameAlias, l);
						}
					} else {
						Double value = rset != null ? new Double(rset.getDouble(i)) : new Double(0);
						fieldValues.put(fieldNameAlias, value);
						bsh.set(fieldNameAlias, value);
					}
				}
			} else if (java.util.Date.class.isAssignableFrom(type)) {
				// Both java.sql.Date and Timestamp extend java.util.Date, so every date-like
				// column becomes a Timestamp, matching the java.sql.Timestamp field registryType
				// declared.
				java.sql.Timestamp value = rset != null ? rset.getTimestamp(i) : TimeUtils.buildTimestamp("01/01/1970");
				// A NULL column becomes the timestamp built from "01/01/1900", not null.
				if (value == null) {
					value = TimeUtils.buildTimestamp("01/01/1900");
				}				
				fieldValues.put(fieldNameAlias, value);
				bsh.set(fieldNameAlias, value);
			} else if (String.class.isAssignableFrom(type)) {
				String value = rset != null ? rset.getString(i) : "";
				fieldValues.put(fieldNameAlias, value);
				bsh.set(fieldNameAlias, value);
			}
		}
		// Calculated fields get the same rset, which may be null, and their resolverRs must cope
		// with that.
		if (regInfo != null) {
			for (Iterator ite = regInfo.calculatedFields.iterator(); ite.hasNext();) {
				CalculatedField field = (CalculatedField) ite.next();
				Pair p = instantiateFieldType(field, rset, bsh);
				fieldValues.put(p.getFirst(), p.getSecond());
			}
		}
		Object result = ((ITypeFactory) bsh.get(new StringBuilder(typeName).append("_factory").toString())).create(fieldValues);	
		bsh.set(typeName, result);
		return result;						
	}
	
	public static void processaIgualENaoIgual(StringBuffer buf) throws Exception {
		processaIgualENaoIgual(buf, regexIgualNaoIgual);
	}
	
	/**
	 * Rewrites every = and != comparison in buf into an equals call, so the script compares values
	 * rather than assigning them or comparing references. For "A = B" the span from the match
	 * start through the right operand is replaced with (A).equals(B), and "A != B" with
	 * !(A).equals(B).
	 */
	public static void processaIgualENaoIgual(StringBuffer buf, Regex pattern) throws Exception {
		RegexMatcher m = pattern.matcher(buf);
		// The right operand ends at the first of these characters outside parentheses.
		String stopChars = ")?!=&|<>";
		while (m.find()) {					
			String match = m.group().trim();
			boolean isNotEquals = match.endsWith("!=");
			int leftStart = m.start();
			// Strips the one or two operator characters from the trimmed match to get the left
			// operand text.
			int opIndex = match.length()-(isNotEquals?2:1);
			String left = match.substring(0, opIndex).trim();			
			// A left side ending in ')' is a call or group. The matching '(' is found, and the
			// word just before it starts the operand, which then reaches up to the operator.
			if (left.charAt(left.length()-1) == ')') {
				int openBraceIdx = StringUtils.getDelimiterOpeningPosition(buf, '(', ')', m.start());							
				RegexMatcher m2 = regexSub_IgualNaoIgual.matcher(buf.subSequence(0, openBraceIdx));
				if (m2.find()) {
					left = buf.substring(m2.start(), buf.lastIndexOf(isNotEquals?"!=":"=", m.end())).trim();
					leftStart = m2.start();
				}
			}
			int rightEnd;
			// Parenthesised groups are skipped whole, so in "A = f(x, y) && B" the right operand
			// is f(x, y).
			for (rightEnd = m.end(); rightEnd < buf.length(); rightEnd++) {
				char c = buf.charAt(rightEnd);
				if (c == '(') {
					rightEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', rightEnd);								
				} else if (stopChars.indexOf(c) > -1) {
					break;
				}
			}
			StringBuffer right = new StringBuffer(buf.substring(m.end(), rightEnd).trim());
			// The right operand is rewritten on its own first, so comparisons nested inside it
			// become equals calls before it is embedded.
			processaIgualENaoIgual(right);			
			buf.replace(leftStart, rightEnd, new StringBuilder(isNotEquals ? "!(" : "(").append(left).append(").equals(").append(right.toString()).append(")").toString());			
			// The buffer changed length, so the search restarts from the beginning. The loop ends
			// because each replacement removes its operator.
			m.reset();		
		}
	}
	
	/**
	 * Rewrites the comparison opening each "if(" so that <, >, <=, >= use compareTo and = or !=
	 * use equals. "if(A >= B)" becomes "if((A).compareTo(B) >= 0)". Rewritten parts are held as
	 * $-placeholders during the loop and handed to StringUtils.replaceString at the end.
	 */
	public static void processaOperadorLogico(StringBuffer buf) throws Exception {
		Map<String, String> pholders = new HashMap<String, String>();
		RegexMatcher m = regexIf.matcher(buf);
		String stopChars = ")?!=&|<>";
		String left;
		String pholder;
		while (m.find()) {
			// The left argument runs from just after "if(" up to and including the first operator
			// outside quotes and nested parentheses. For "A >= B)" it is "A >=".
			String leftArg = getLeftArgument(buf, m.end());
			// The trailing operator characters give the operator (">="); the rest, trimmed, is the
			// left operand ("A").
			String logicalOp = getOperatorAtLeftArgument(new StringBuffer(leftArg));
			left = leftArg.substring(0, leftArg.length()-logicalOp.length()).trim();
			int leftArgEnd = m.end()+leftArg.length(); 
			int rightEnd;
			for (rightEnd = leftArgEnd; rightEnd < buf.length(); rightEnd++) {
				char c = buf.charAt(rightEnd);
				if (c == '(') {
					rightEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', rightEnd);								
				} else if (stopChars.indexOf(c) > -1) {
					break;
				}
			}			
			// The right operand ends at the first stop character outside parentheses and is itself
			// rewritten first.
			StringBuffer right = new StringBuffer(buf.substring(leftArgEnd, rightEnd).trim());
			processaOperadorLogico(right);
			RegexMatcher mCompareOp = regexCompareOp.matcher(logicalOp);
			if (mCompareOp.find()) {
				// The operator is kept as a placeholder so that its < or > and = characters are
				// not seen again by later passes. The placeholder is numbered by the map size so
				// each one is unique.
				pholder = new StringBuilder("$logOp_").append(pholders.size()).toString();
				pholders.put(pholder, logicalOp);
				buf.replace(m.end(), rightEnd, new StringBuilder("(").append(left).append(").compareTo(")
																		   .append(right.toString())
																		   .append(") ")
																		   .append(pholder)
																		   .append(" 0").toString());
			} else {
				RegexMatcher mEqualsOp = regexEqualsOp.matcher(logicalOp);
				if (mEqualsOp.find()) {
					boolean isNotEquals = "!=".equals(mEqualsOp.group().trim());
					buf.replace(m.end(), rightEnd, new StringBuilder(isNotEquals ? "!(" : "(").append(left).append(").equals(").append(right.toString()).append(")").toString());
				}
			}
			// Replacing "if(" with a numbered placeholder keeps the restarted matcher from finding
			// the same if again, which lets the loop end.
			pholder = new StringBuilder("$if_").append(pholders.size()).toString();
			pholders.put(pholder, m.group());
			buf.replace(m.start(), m.end(), pholder);
			m.reset();
		}
		// Each placeholder and the text it stood for are passed to StringUtils.replaceString once
		// all ifs are done.
		for (Iterator<Map.Entry<String, String>> ite = pholders.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<String, String> entry = ite.next();
			StringUtils.replaceString(entry.getKey(), entry.getValue(), buf, false);
		}
	}
	
	/**
	 * Exposes each public method of delegate, including inherited ones, as a script method named
	 * in upper case that forwards to the delegate. Overloads give several script methods with the
	 * same name and different parameter counts.
	 */
	public static void registryInstanceFunctions(Object delegate, Interpreter bsh) throws Exception {
		Class delegateClass = delegate.getClass();
		Method[] methods = delegateClass.getMethods();
		StringBuffer buf = new StringBuffer();
		// For a delegate of class a.b.Svc the variable is refOf_a_b_Svc.
		String delegateVarName = new StringBuilder("refOf_").append(delegateClass.getName().replaceAll("\\.", "_")).toString();
		for (int i = 0; i < methods.length; i++) {
			Method m = (Method) methods[i];
			Class returnType = m.getReturnType();
			// A method String getName() produces "public java.lang.String GETNAME(){ return
			// refOf_a_b_Svc.getName(); }". Parameters are untyped _p0, _p1 and so on, passed
			// through in the same order.
			buf.append("public ")
			   .append(returnType.getName())
			   .append(" ")
			   .append(m.getName().toUpperCase())
			   .append('(');
			Class[] paramTypes = m.getParameterTypes();
			StringBuffer paramList = new StringBuffer();
			paramList.append("");
			for (int j = 0; j < paramTypes.length; j++) {
				paramList.append("_p").append(j);
				if ((j + 1) < paramTypes.length) {
					paramList.append(',');
				}
			}
			buf.append(paramList.toString())
			   .append("){\n");
			if (!(returnType.equals(void.class))) {
				buf.append("return ");
			}
			buf.append(delegateVarName)
			   .append('.')
			   .append(m.getName())
			   .append("(")
			   .append(paramList.toString())
			   .append(");\n");
			buf.append("}\n");
		}
		// The variable is set before the script is evaluated, so the generated methods find the
		// delegate when called.
		bsh.set(delegateVarName, delegate);
		bsh.eval(buf.toString());    
	}
	
	/**
	 * Same as registryInstanceFunctions but only for static methods. Each call goes through the
	 * class name, and each script method is declared to return Object.
	 */
	public static void registryStaticFunctions(Class delegateClass, Interpreter bsh) throws Exception {
		Method[] methods = delegateClass.getMethods();
		StringBuffer buf = new StringBuffer();		
		for (int i = 0; i < methods.length; i++) {
			Method m = (Method) methods[i];
			if (!(Modifier.isStatic(m.getModifiers()))) {
				continue;
			}
			Class returnType = m.getReturnType();
			buf.append("public Object ")
			.append(m.getName().toUpperCase())
			.append('(');
			Class[] paramTypes = m.getParameterTypes();
			StringBuffer paramList = new StringBuffer();
			paramList.append("");
			for (int j = 0; j < paramTypes.length; j++) {
				paramList.append("_p").append(j);
				if ((j + 1) < paramTypes.length) {
					paramList.append(',');
				}
			}
			buf.append(paramList.toString())
			   .append("){\n");
			if (!(returnType.equals(void.class))) {
				buf.append("return ");
			}
			buf.append(delegateClass.getName())
			   .append('.')
			   .append(m.getName())
			   .append("(")
			   .append(paramList.toString())
			   .append(");\n");
			buf.append("}\n");
		}
		bsh.eval(buf.toString());    
	}
	
	public static void registryType(String typeName, EntityDAO dao, Interpreter bsh) throws Exception {
		registryType(typeName, dao, bsh, null);
	}
	
	/**
	 * Generates a script class CLASS_<TYPE> with one typed public field per entity field,
	 * reference path and calculated field. It also generates a factory whose create(Map) fills
	 * those fields. Both are evaluated in bsh, and the field map and factory are stored for
	 * instantiateType.
	 */
	public static void registryType(String typeName, EntityDAO dao, Interpreter bsh, RegistryInfo regInfo) throws Exception {
		Map<?,?> fieldsByName = dao.getSQLProvider().getAllFieldsByName();
		StringBuffer classScript = new StringBuffer();
		StringBuffer instanceBuilderScript = new StringBuffer(); 
		String className = new StringBuilder("CLASS_").append(typeName.toUpperCase()).toString();
		Map typeFields = new HashMap();
		classScript.append("public class ").append(className).append("{\n");					
		// The factory script starts with "return new", so evaluating it yields the ITypeFactory
		// object itself.
		instanceBuilderScript.append("return new ").append(ITypeFactory.class.getName()).append("(){\n");
		instanceBuilderScript.append("   public Object create(java.util.Map mdata){\n");
		instanceBuilderScript.append("\t\t  obj = new ").append(className).append("();\n");
		for (Iterator ite = fieldsByName.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<?,?> entry = (Map.Entry) ite.next();
			String fieldName = ((String) entry.getKey()).toUpperCase();
			// Aliases are looked up by the upper-cased name; the alias becomes the script field
			// name.
			if (regInfo != null && regInfo.fieldAliases.containsKey(fieldName)) {
				fieldName = (String) regInfo.fieldAliases.get(fieldName);
			}
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();
			// Fields whose type is not mapped are left out of both the class and typeFields.
			if (writeScripedClassBody(epd, fieldName, classScript, instanceBuilderScript, regInfo)) {
				// Descriptions come from RegistryInfo keys of the form ALIAS_<field>, using the
				// name as the DAO gave it.
				typeFields.put(fieldName, regInfo != null ? regInfo.getFieldDescription("ALIAS", (String) entry.getKey()) : null);
			}			
		}		
		if (regInfo != null) {
			for (Iterator refIte = regInfo.referenceFields.iterator(); refIte.hasNext();) {
				String fieldPath = (String) refIte.next();
				EntityPropertyDescriptor refFieldEpd = dao.getEntityPropertyDescriptorByPath(fieldPath);
				// A path the DAO cannot resolve stops registration with an exception, before
				// anything is evaluated.
				if (refFieldEpd == null) {
					throw new Exception(new StringBuilder("Erro Interno: \'fieldPath\' não pode ser resolvido:").append(fieldPath).toString());
				} 
				String fieldName = refFieldEpd.getField().getName();
				if (regInfo.fieldAliases.containsKey(fieldPath)) {
					fieldName = (String) regInfo.fieldAliases.get(fieldPath);
				}
				if (writeScripedClassBody(refFieldEpd, fieldName, classScript, instanceBuilderScript, regInfo)) {
					typeFields.put(fieldName, regInfo != null ? regInfo.getFieldDescription("REF", fieldPath) : null);
				}				
			}
			for (Iterator calcIte = regInfo.calculatedFields.iterator(); calcIte.hasNext();) {
				CalculatedField field = (CalculatedField) calcIte.next();
				writeScripedClassBody(field, classScript, instanceBuilderScript);
				typeFields.put(field.name, regInfo != null ? regInfo.getFieldDescription("CALC", field.name) : null);
			}
		}
		
		classScript.append("}\n");
		// The class is evaluated before the factory, which instantiates it.
		bsh.eval(classScript.toString());
		
		instanceBuilderScript.append("return obj;\n}\n}\n");		
		// Each __FIELD placeholder in the factory script becomes mdata.get("FIELD"), so obj.CODE =
		// __CODE; turns into obj.CODE = mdata.get("CODE");.
		for (Iterator typeFieldsIte = typeFields.entrySet().iterator(); typeFieldsIte.hasNext();) {
			Map.Entry entry = (Map.Entry) typeFieldsIte.next();
			String fname = (String) entry.getKey();
			// The \b boundaries keep __CODE from also matching the start of __CODE_2, because '_'
			// counts as a word character.
			Regex p = Regex.compile(new StringBuilder("\\b__").append(fname).append("\\b").toString(), 34, IMPL_RE2J);
			RegexMatcher m = p.matcher(instanceBuilderScript);
			String toReplace = new StringBuilder("mdata.get(\"").append(fname).append("\")").toString();
			while (m.find()) {				
				instanceBuilderScript.replace(m.start(), m.end(), toReplace);
				m.reset();					
			}			
		}
		ITypeFactory factory = (ITypeFactory) bsh.eval(instanceBuilderScript.toString()); 							
		// Field metadata is stored under the type name as given, while the factory is stored under
		// its upper-cased form.
		bsh.set(new StringBuilder(typeName).append("_fields").toString(), typeFields);
		bsh.set(new StringBuilder(typeName.toUpperCase()).append("_factory").toString(), factory);
	}		
	
	
	/**
	 * Reads the map stored under "CLASS_" + typeName + "_fields", the same key form registryType
	 * uses when given a name that already starts with CLASS_.
	 */
	public static Map getTypeFields(String typeName, Interpreter bsh) throws Exception {
		return (Map) bsh.get(new StringBuilder("CLASS_").append(typeName).append("_fields").toString());	
	}
	
	/**
	 * Appends one typed field declaration and one factory assignment reading the __name
	 * placeholder. Returns false and writes nothing for jape type codes other than 0 (Timestamp),
	 * 1 (String) and 2 (numeric).
	 */
	private static boolean writeScripedClassBody(EntityPropertyDescriptor epd, String fieldName, StringBuffer classScript, StringBuffer createMethodScript, RegistryInfo regInfo) {
		DBColumnMetadata cmd = epd.getColumnMetadata();		
		// Names in integerFields are always Integer or Long by column size, whatever their jape
		// type.
		if (regInfo != null && regInfo.integerFields.contains(fieldName)) {			
			if (cmd.getColumnSize() > 9) {
				classScript.append("public Long ").append(fieldName);	
			} else {
				classScript.append("public Integer ").append(fieldName);	
			}						
		} else {
			switch (cmd.getJapeType()) {
				case 0: { 
					classScript.append("public java.sql.Timestamp ").append(fieldName);
					break;
				}
				case 1: {
					classScript.append("public String ").append(fieldName);
					break;
				}
				case 2: {
					switch (cmd.getSqlDataType()) {
						default: {
							if (cmd.getColumnSize() > 9) {
								classScript.append("public Long ").append(fieldName);	
							} else {
								classScript.append("public Integer ").append(fieldName);	
							}			
							break;
						}
						case 3:
						case 6:
						case 7:
						case 8: {
							classScript.append("public Double ").append(fieldName);			
							break;
						}
					}					
					break;
				} default: {
					return false;
				}
			}
		}
		classScript.append(";\n");
		createMethodScript.append("obj.").append(fieldName).append(" = ").append("__").append(fieldName).append(";\n");
		return true;		
	}
	
	/**
	 * Calculated fields use the type text they were given verbatim in the class script.
	 */
	private static void writeScripedClassBody(CalculatedField field, StringBuffer classScript, StringBuffer createMethodScript) {
		classScript.append("public ")
				   .append(field.type)
				   .append(" ")
				   .append(field.name)
				   .append(";\n");
		createMethodScript.append("obj.").append(field.name).append(" = ").append("__").append(field.name).append(";\n");												
	}
			
	public static String registryType(String typeName, ResultSetMetaData rsmd, Interpreter bsh) throws Exception {
		return registryType(typeName, rsmd, bsh, false, null);
	}
	
	public static String registryType(String typeName, ResultSetMetaData rsmd, Interpreter bsh, RegistryInfo regInfo) throws Exception  {
		return registryType(typeName, rsmd, bsh, false, regInfo);
	}
	
	public static String registryType(String typeName, ResultSetMetaData rsmd, Interpreter bsh, boolean useTypeNameAsPrefix) throws Exception  {
		return registryType(typeName, rsmd, bsh, useTypeNameAsPrefix, null);
	}
	
	/**
	 * Upper-cases the label and turns spaces, dots and parentheses into underscores so it is a
	 * valid script name: "Sum(a.b)" becomes "SUM_A_B_".
	 */
	public static String processColumnLabel(String columnLabel) {
		return columnLabel.toUpperCase().replaceAll(" ", "_").replaceAll("\\.", "_").replaceAll("\\(|\\)", "_");
	}
	
	/**
	 * Builds the class from ResultSet metadata. Numbers are typed as Number, all date-like columns
	 * as Timestamp, strings as String, and other columns are skipped. It also defines a global
	 * create<ClassName>() reading script variables, and a factory reading from a map. It always
	 * returns the class and create-method source, and evaluates them only when bsh is not null.
	 */
	public static String registryType(String typeName, ResultSetMetaData rsmd, Interpreter bsh, boolean useTypeNameAsPrefix, RegistryInfo regInfo) throws Exception  {
		StringBuffer classScript = new StringBuffer();
		StringBuffer methodBody = new StringBuffer();
		Map typeFields = new HashMap();
		Map fieldNames = new HashMap();
		String className = new StringBuilder("CLASS_").append(typeName.toUpperCase()).toString();		
		classScript.append("public class ").append(className).append("{\n");					
		methodBody.append("obj = new ").append(className).append("();\n");
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String col = processColumnLabel(rsmd.getColumnLabel(i));			
			Class<?> type = Class.forName(rsmd.getColumnClassName(i));
			// Aliases are looked up by the processed label, the same key instantiateType uses.
			if (regInfo != null && regInfo.fieldAliases.containsKey(col)) {
				col = (String) regInfo.fieldAliases.get(col);
			}				
			if (Number.class.isAssignableFrom(type)) {
				classScript.append("public Number ").append(col);
			} else if (java.util.Date.class.isAssignableFrom(type)) {
				classScript.append("public java.sql.Timestamp ").append(col);				
			} else if (String.class.isAssignableFrom(type)) {
				classScript.append("public String ").append(col);
			} else {
				continue;
			}
			classScript.append(";\n");
			// With useTypeNameAsPrefix the create method reads variables such as T__CODE, the
			// names buildVariablesToInstantiateType produces.
			methodBody.append("obj.").append(col).append(" = ").append(useTypeNameAsPrefix ? typeName : "").append("__").append(col).append(";\n");
			typeFields.put(useTypeNameAsPrefix ? typeName : new StringBuilder().append(col).toString(), null);
			fieldNames.put(col, null);
		}
		if (regInfo != null) {
			for (Iterator ite = regInfo.calculatedFields.iterator(); ite.hasNext();) {
				CalculatedField field = (CalculatedField) ite.next();
				writeScripedClassBody(field, classScript, methodBody);
				typeFields.put(field.name, null);
				fieldNames.put(field.name, null);
			}
		}
		classScript.append("}\n");		
		methodBody.append("return obj;");
		StringBuffer bufCreateMethod = new StringBuffer();
		bufCreateMethod.append("public Object create").append(className).append("(){\n");
		bufCreateMethod.append(methodBody.toString());
		bufCreateMethod.append("}\n");
		if (bsh != null) {
			bsh.eval(classScript.toString());
			bsh.eval(bufCreateMethod.toString());
			bsh.set(new StringBuilder(typeName).append("_fields").toString(), typeFields);
			// The factory reuses the create-method body, so its placeholders are replaced by map
			// lookups below.
			StringBuffer bufFactory = new StringBuffer(); 
			bufFactory.append("return new ").append(ITypeFactory.class.getName()).append("(){\n");
			bufFactory.append("   public Object create(java.util.Map mdata){\n");
			bufFactory.append(methodBody.toString());
			bufFactory.append("}\n}\n");
			for (Iterator ite = fieldNames.entrySet().iterator(); ite.hasNext();) {
				Map.Entry entry = (Map.Entry) ite.next();
				String fname = (String) entry.getKey();
				Regex p = Regex.compile(new StringBuilder("\\b__").append(fname).append("\\b").toString(), 34, IMPL_RE2J);
				RegexMatcher m = p.matcher(bufFactory);
				String toReplace = new StringBuilder("mdata.get(\"").append(fname).append("\")").toString();
				while (m.find()) {
					bufFactory.replace(m.start(), m.end(), toReplace);
					m.reset();					
				}   
				// A prefixed placeholder like T__CODE has no word boundary before its "__", so the
				// first pass misses it and this second pattern replaces it.
				if (useTypeNameAsPrefix) {
					p = Regex.compile(new StringBuilder("\\b").append(typeName).append("__").append(fname).append("\\b").toString(), 34, IMPL_RE2J);
					m = p.matcher(bufFactory);
					while (m.find()) {
						bufFactory.replace(m.start(), m.end(), toReplace);
						m.reset();					
					}
				}  
			}
			ITypeFactory factory = (ITypeFactory) bsh.eval(bufFactory.toString()); 							
			bsh.set(new StringBuilder(typeName.toUpperCase()).append("_factory").toString(), factory);
		}		
		return new StringBuilder(classScript.toString())
				.append("\n")
				.append(bufCreateMethod.toString()).toString();
	}
		
	/**
	 * Removes leading zeros from numbers that follow =, a comma or (, so "=007" becomes "=7" and
	 * "=00.5" becomes "=0.5". A digit run too large for an int makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static void removeLeftZeros(StringBuffer formula) {
		RegexMatcher m = regexZeroLeft.matcher(formula);
		while (m.find()) {
			String exprNumber = m.group();
			String chars = m.group(1);
			// Only the number part after group 1 is replaced, so the preceding characters and
			// spaces stay as they were.
			String strNumber = String.valueOf(Integer.valueOf(exprNumber.substring(chars.length()).trim())); 
			formula.replace(m.start()+chars.length(), m.end(), strNumber);
			m.reset();
		}	
	}
	
	/**
	 * Turns each single-quoted literal into a double-quoted one, so "'abc', x" becomes "\"abc\",
	 * x". A quote counts as closing only when it is followed, after spaces, by +, a comma, ) or =
	 * or by the end of the text. A literal with no closing quote throws IllegalStateException.
	 */
	public static void toBalanceSimpleQuotes(StringBuffer source) throws Exception {
	    int openQuote = -1;
	    int closeQuote = -1;
	    for (int index = 0; index < source.length(); index++) {
	        char c = source.charAt(index);
	        if (c == '\'') {
	        	openQuote = index;
	        	++index;
	        	while (true) {
	        		if (index < source.length()) {
	        			c = source.charAt(index);
	        			if (c != '\'') {
	        				++index;
	        				continue;
	        			}
	        			closeQuote = index;
	        			++index;
	        			// A quote at the very end is a valid closer; stepping index past the
	        			// length ends the inner scan so the conversion below runs.
	        			if (index >= source.length()) {
	        				++index;
	        				continue;
	        			}
	        			c = source.charAt(index);
	        			// a doubled quote is part of the text
	        			if (c == '\'') {
	        				continue;
	        			}
	        			// Spaces after the candidate quote are skipped so that "'a' + b" still
	        			// sees the +.
	        			if (c == ' ') {
	        				++index;
	        				while (index < source.length() && (c = source.charAt(index)) == ' ') {
	        					++index;
	        				}
	        			}
	        			if ('+' != c && ',' != c && ')' != c && '=' != c) {
	        				++index;
	        				continue;
	        			}
	        		}
	        		// The check against openQuote ignores a closeQuote left over from an earlier
	        		// literal, so a later unclosed literal still throws.
	        		if (closeQuote != -1 && closeQuote >= openQuote) {
	        			source.setCharAt(openQuote, '"');
	        			source.setCharAt(closeQuote, '"');
	        			break;
	        		}
	        		throw new IllegalStateException("Texto com aspas desbalanceadas.");
	        	}
	        }
	    }
	}

	/**
	 * Returns the text from start through the first comparison operator that lies outside double
	 * quotes and at parenthesis depth 0, taking a second operator character too, as in >=. With no
	 * such operator it returns the rest of the buffer, and the caller then finds no operator and
	 * only swaps the if( placeholder.
	 */
	private static String getLeftArgument(StringBuffer ifBlock, int start) {
		int bracketsCount = 0;
		int quotesCount = 0;
		int index = start;
		for (; index < ifBlock.length();) {
			char c = ifBlock.charAt(index);
			if ('(' == c) {
				bracketsCount++;
			} else if (')' == c) {
				bracketsCount--;
			} else if ('"' == c) {
				quotesCount++;
			} else if (isOperator(c) && quotesCount % 2 == 0 && bracketsCount == 0) {
				index++;
				if (index < ifBlock.length()) {
					c = ifBlock.charAt(index);
					if (isOperator(c)) {
						index++;
					}
				}
				break;
			}
			index++;
		}
		return ifBlock.substring(start, index);
	}
	
	/**
	 * Walks back over trailing operator characters; for "A >=" it returns ">=", and with none at
	 * the end it returns "".
	 */
	private static String getOperatorAtLeftArgument(StringBuffer leftArg) {
		int index = leftArg.length()-1; 
		for (; index > -1; index--) {
			char c = leftArg.charAt(index);
			if (!isOperator(c)) {
				index++;
				break;
			}
		}
		return leftArg.substring(index).trim();
	}
	
	private static boolean isOperator(char c) {
		if ('=' == c) {
			return true;
		} else if ('>' == c) {
			return true;
		} else if ('<' == c) {
			return true;
		} else if ('!' == c) {
			return true;
		} 
		return false;
	}
	

	/**
	 * Per-type options for registration and instantiation: aliases, extra reference paths,
	 * calculated fields, names forced to integer types, and descriptions. The same instance should
	 * be passed to registryType and instantiateType so names and types agree.
	 */
	public static class RegistryInfo {		
		/**
		 * Maps a field name, reference path or processed column label to the script name used
		 * instead.
		 */
		private Map fieldAliases;		
		private Collection referenceFields;
		private Collection calculatedFields;
		private Collection integerFields;
		private boolean useStringNullAsEmpty;
		/**
		 * Descriptions keyed by ALIAS_, REF_ or CALC_ plus the name, read through
		 * getFieldDescription.
		 */
		private Map fieldAliasesAndDescriptions;
		/**
		 * Returns null when no description was added for that prefix and name.
		 */
		public String getFieldDescription(String prefix, String fieldName) {			
			return (String) fieldAliasesAndDescriptions.get(new StringBuilder(prefix).append("_").append(fieldName).toString());
		}
		public void addFieldAlias(String fieldName, String fieldAlias) {
			fieldAliases.put(fieldName, fieldAlias);			
		}
		public void addFieldAlias(String fieldName, String fieldAlias, String description) {
			addFieldAlias(fieldName, fieldAlias);
			fieldAliasesAndDescriptions.put(new StringBuilder("ALIAS_").append(fieldName).toString(), description);
		}
		public Map getFieldAliases() {
			return fieldAliases;
		}
		public Map getFieldAliasesAndDescriptions() {
			return fieldAliasesAndDescriptions;
		}
		public Collection getReferenceFields() {
			return referenceFields;
		}
		public Collection getCalculatedFields() {
			return calculatedFields;
		}		
		public void addReferenceField(String refField) {
			referenceFields.add(refField);			
		}				
		public void addReferenceField(String refField, String description) {
			addReferenceField(refField);			
			fieldAliasesAndDescriptions.put(new StringBuilder("REF_").append(refField).toString(), description);
		}
		public void addCalculatedField(CalculatedField field) {
			calculatedFields.add(field);
		}
		public void addCalculatedField(CalculatedField field, String description) {
			addCalculatedField(field);
			fieldAliasesAndDescriptions.put(new StringBuilder("CALC_").append(field.name).toString(), description);
		}
		/**
		 * Names listed here are declared and converted as Integer, or as Long when the column is
		 * wider than nine digits.
		 */
		public void addIntegerFields(String field) {
			integerFields.add(field);
		}		
		public void setUseStringNullAsEmpty(boolean useStringNullAsEmpty) {
			this.useStringNullAsEmpty = useStringNullAsEmpty;
		}
		/**
		 * All collections start empty, so a default instance changes nothing but still enables the
		 * RegistryInfo branches.
		 */
		public RegistryInfo() {
			fieldAliases = new HashMap();
			fieldAliasesAndDescriptions = new HashMap();
			referenceFields = new ArrayList();
			calculatedFields = new ArrayList();
			integerFields = new ArrayList();
		}		
	}
	
	/**
	 * A script field whose value is computed by a resolver rather than read from a column. Each
	 * constructor sets only one resolver, so a field is usable only on the path, DynamicVO or
	 * ResultSet, its resolver serves.
	 */
	public static class CalculatedField {
		
		private String name; 
		
		/**
		 * Type text written verbatim into the generated class declaration.
		 */
		private String type;
		
		private Resolver resolver;
		private ResolverRset resolverRs;
		
		public interface Resolver {
			public Object resolve(DynamicVO vo);
		}
		
		public interface ResolverRset {
			public Object resolve(ResultSet rset) throws Exception;
		}
		
		public String getName() {
			return name;
		}
		public String getType() {
			return type;
		}
		public Resolver getResolver() {
			return resolver;
		}		
		
		public CalculatedField(String name, String type, Resolver resolver) {
			this.name = name;			
			this.type = type;
			this.resolver = resolver;
		}		
		
		public CalculatedField(String name, String type, ResolverRset rset) {
			this.name = name;
			this.type = type;
			this.resolverRs = rset;
		}
	}
}
