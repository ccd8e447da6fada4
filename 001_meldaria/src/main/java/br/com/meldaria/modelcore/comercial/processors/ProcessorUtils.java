/*
 * Converts JDBC rows and entity value objects into BeanShell variables and generated script types,
 * and rewrites expression text in place so the bsh Interpreter can evaluate it. registryType
 * writes a script class CLASS_<TYPE> and an ITypeFactory whose create(Map) fills it, evaluates
 * both, and stores the factory in the interpreter under <TYPE>_factory. instantiateType later
 * reads field values from a DynamicVO or ResultSet, sets each one as an interpreter variable, and
 * hands the collected map to that factory, so registryType must run first for the same type name.
 * RegistryInfo carries the aliases, reference paths, calculated fields and integer overrides that
 * both sides consult. The text helpers edit a caller's StringBuffer, and registryInstanceFunctions
 * and registryStaticFunctions expose Java methods as uppercase script functions.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ProcessorUtils {

	/**
	 * Matches the literal text if( that processaOperadorLogico uses as the start of each condition
	 * it rewrites.
	 */
	private static final Regex regexIf = Regex.compile("if\\(", 34);
	/**
	 * Matches a left operand followed by = or !=; the operand is a word with an optional $ and one
	 * leading character that is not a dot, a dotted pair such as A.B, or a closing parenthesis
	 * that ends a call.
	 */
	private static final Regex regexIgualNaoIgual = Regex.compile("(\\$?[^.]\\b\\w+\\b|\\$?\\b\\w+\\b[.]\\b\\w+\\b|\\))(\\s*)(=|!=)(\\s*)", 34);
	/**
	 * Finds the word that ends the text just before a call's opening parenthesis, that is, the
	 * function name of a call used as a left operand.
	 */
	private static final Regex regexSub_IgualNaoIgual = Regex.compile("(\\$?\\b\\w+\\b)(\\s*)$", 34);
	private static final Regex regexCompareOp = Regex.compile("<|>|>=|<=", 34);
	private static final Regex regexEqualsOp = Regex.compile("=|!=", 34);
	/**
	 * Matches a run of two or more digits that starts with 0 and follows =, a comma or an opening
	 * parenthesis; group 1 holds that prefix and any spaces after it.
	 */
	private static final Regex regexZeroLeft = Regex.compile("([=,\\(]+\\s*)0+\\d+", 34);
	/**
	 * Substituted for SQL NULL timestamps and dates in buildMapFromResultSet and buildReturnPdes,
	 * so scripts get a non-null date value from those methods.
	 */
	private static final Calendar NULL_DATE = new GregorianCalendar(1971, Calendar.FEBRUARY, 1);

	private static final String IMPL_RE2J = "com.google.re2j";

	/**
	 * Reads the current row into a map keyed by the uppercased column label, choosing the Java
	 * type from the driver's column class name, scale and precision; columns of any other class
	 * get no entry.
	 */
	public static Map<String, Object> buildMapFromResultSet(ResultSet rs) throws Exception {
		Map<String, Object> variaveis = new HashMap<String, Object>();

		ResultSetMetaData metaData = rs.getMetaData();
		int numColumns = metaData.getColumnCount();
		for (int j = 0; j < numColumns; j++) {
			// The driver reports the column class by name; a class that cannot be loaded makes
			// Class.forName throw.
			Class<?> type = Class.forName(metaData.getColumnClassName(j + 1));
			String columnDbName = metaData.getColumnLabel(j + 1).toUpperCase();

			// getInt, getLong and getDouble return 0 for SQL NULL, so null numeric columns arrive
			// as zero rather than null.
			if (Number.class.isAssignableFrom(type)) {
				if (type.equals(Double.class) || type.equals(Float.class))
					variaveis.put(columnDbName, new Double(rs.getDouble(j + 1)));
				else {
					// A BigDecimal whose metadata scale is 0 falls back to the value's own scale:
					// a value 1.50 has scale 2 and becomes Double 1.5, while 12345 keeps scale 0.
					int scale = metaData.getScale(j + 1);
					if (java.math.BigDecimal.class.isAssignableFrom(type)) {
						BigDecimal b = rs.getBigDecimal(j + 1);
						if (b != null && scale == 0) scale = b.scale();
					}
					if (scale == 0) {
						// At most 9 digits always fits an int, so precision 9 gives Integer; a
						// column of precision 10 holding 12345 becomes Long 12345.
						if (metaData.getPrecision(j + 1) <= 9) {
							variaveis.put(columnDbName, new Integer(rs.getInt(j + 1)));
						} else {
							variaveis.put(columnDbName, new Long(rs.getLong(j + 1)));
						}
					} else
						variaveis.put(columnDbName, new Double(rs.getDouble(j + 1)));
				}
			} else if (Timestamp.class.isAssignableFrom(type)) {
				// A null timestamp is replaced by NULL_DATE so scripts never see null here.
				variaveis.put(columnDbName,
						(rs.getTimestamp(j + 1) == null) ? new Timestamp(NULL_DATE.getTimeInMillis()) : rs.getTimestamp(j + 1));
			} else if (Date.class.isAssignableFrom(type) || java.sql.Date.class.isAssignableFrom(type)) {
				variaveis.put(columnDbName,
						rs.getDate(j + 1) == null ? new java.sql.Date(NULL_DATE.getTimeInMillis()) : rs.getDate(j + 1));
			} else if (String.class.isAssignableFrom(type)) {
				// A null string becomes the empty string.
				variaveis.put(columnDbName, (rs.getString(j + 1) == null) ? "" : rs.getString(j + 1));
			}
		}

		return variaveis;
	}

	/**
	 * Applies the same type conversion as buildMapFromResultSet but returns only the first column
	 * whose class it handles, converted, from the current row.
	 */
	public static Object buildReturnPdes(ResultSet rs) throws Exception {
		ResultSetMetaData metaData = rs.getMetaData();
		int numColumns = metaData.getColumnCount();
		for (int j = 0; j < numColumns; j++) {
			Class<?> type = Class.forName(metaData.getColumnClassName(j + 1));

			if (Number.class.isAssignableFrom(type)) {
				if (type.equals(Double.class) || type.equals(Float.class))
					return new Double(rs.getDouble(j + 1));
				else {
					int scale = metaData.getScale(j + 1);
					if (java.math.BigDecimal.class.isAssignableFrom(type)) {
						BigDecimal b = rs.getBigDecimal(j + 1);
						if (b != null && scale == 0) scale = b.scale();
					}
					if (scale == 0) {
						if (metaData.getPrecision(j + 1) <= 9) {
							return new Integer(rs.getInt(j + 1));
						} else {
							return new Long(rs.getLong(j + 1));
						}
					} else
						return new Double(rs.getDouble(j + 1));
				}
			} else if (Timestamp.class.isAssignableFrom(type)) {
				return rs.getTimestamp(j + 1) == null ? new Timestamp(NULL_DATE.getTimeInMillis()) : rs.getTimestamp(j + 1);
			} else if (Date.class.isAssignableFrom(type) || java.sql.Date.class.isAssignableFrom(type)) {
				return rs.getDate(j + 1) == null ? new java.sql.Date(NULL_DATE.getTimeInMillis()) : rs.getDate(j + 1);
			} else if (String.class.isAssignableFrom(type)) {
				return rs.getString(j + 1) == null ? "" : rs.getString(j + 1);
			}
		}
		// Reached when no column has a numeric, timestamp, date or string class, or the result has
		// no columns.
		return null;
	}

	/**
	 * Builds a map keyed typeName + "__" + uppercased label, for example type PED and label
	 * codprod give PED__CODPROD; values are read by that uppercased label.
	 */
	public static Map<String, Object> buildVariablesToInstantiateType(String typeName, ResultSetMetaData rsmd, ResultSet rset) throws Exception {
		Map<String, Object> variables = new HashMap<String, Object>();

		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			// The label is either the entity property or the alias given with AS in the SQL.
			String col = rsmd.getColumnLabel(i).toUpperCase(); //propriedade do tipo ou a cláusula "as" do sql
			String property = "__" + col;
			Class<?> type = Class.forName(rsmd.getColumnClassName(i));

			if (Number.class.isAssignableFrom(type)) {
				if (type.equals(Double.class) || type.equals(Float.class)) {
					Double value = new Double(rset.getDouble(col));
					variables.put(typeName + property, value);
				} else {
					int scale = rsmd.getScale(i);
					if (java.math.BigDecimal.class.isAssignableFrom(type)) {
						BigDecimal b = rset.getBigDecimal(i);
						if (b != null && scale == 0) scale = b.scale();
					}
					if (scale == 0) {
						if (rsmd.getPrecision(i) <= 9) {
							Integer value = new Integer(rset.getInt(col));
							variables.put(typeName + property, value);
						} else {
							// Large integers go through getBigDecimal so a null can be mapped to
							// 0L.
							BigDecimal value = rset.getBigDecimal(col);
							Long l = new Long((value == null) ? 0 : value.longValue());
							variables.put(typeName + property, l);
						}
					} else {
						Double value = new Double(rset.getDouble(col));
						variables.put(typeName + property, value);
					}
				}
			} else if (Date.class.isAssignableFrom(type) || java.sql.Date.class.isAssignableFrom(type)) {
				// Unlike buildMapFromResultSet, null dates, timestamps and strings stay null in
				// this map.
				java.sql.Date value = rset.getDate(col);
				variables.put(typeName + property, value);
			} else if (Timestamp.class.isAssignableFrom(type)) {
				Timestamp value = rset.getTimestamp(col);
				variables.put(typeName + property, value);
			} else if (String.class.isAssignableFrom(type)) {
				String value = rset.getString(col);
				variables.put(typeName + property, value);
			}
		}

		return variables;
	}

	/**
	 * Passes a null RegistryInfo, so no aliases, reference fields, calculated fields or integer
	 * overrides apply.
	 */
	public static Object instantiateType(String typeName, EntityDAO dao, DynamicVO vo, Interpreter interpreter)
			throws Exception {
		return instantiateType(typeName, dao, vo, interpreter, null);
	}

	/**
	 * Creates an instance of a type registered with the DAO overload of registryType; every entity
	 * field, then every reference path, then every calculated field is read from vo, set as an
	 * interpreter variable under its alias and collected into fieldValues.
	 */
	public static Object instantiateType(String typeName, EntityDAO dao, DynamicVO vo, Interpreter interpreter, RegistryInfo regInfo) throws Exception {
		// Uppercased to match the key under which registryType stores the factory.
		typeName = typeName.toUpperCase();
		Map<?, ?> fieldsByName = dao.getSQLProvider().getAllFieldsByName();

		Map fieldValues = new HashMap();

		Pair nameAndValue = null;

		Iterator<?> fieldsIterator = fieldsByName.entrySet().iterator();
		while (fieldsIterator.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) fieldsIterator.next();
			String fieldName = ((String) entry.getKey()).toUpperCase();
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();

			nameAndValue = instantiateFieldType(fieldName, epd, interpreter, vo, regInfo);
			fieldValues.put(nameAndValue.getFirst(), nameAndValue.getSecond());
		}

		// Reference and calculated fields exist only in a RegistryInfo, so without one the
		// instance carries only the entity's own fields.
		if (regInfo != null) {
			Iterator<?> referencesIterator = regInfo.referenceFields.iterator();
			while (referencesIterator.hasNext()) {
				String fieldPath = (String) referencesIterator.next();
				EntityPropertyDescriptor refFieldEpd = dao.getEntityPropertyDescriptorByPath(fieldPath);

				nameAndValue = instantiateFieldType(fieldPath, refFieldEpd, interpreter, vo, regInfo);
				fieldValues.put(nameAndValue.getFirst(), nameAndValue.getSecond());
			}

			Iterator<?> calculatedIterator = regInfo.calculatedFields.iterator();
			while (calculatedIterator.hasNext()) {
				CalculatedField field = (CalculatedField) calculatedIterator.next();
				nameAndValue = instantiateFieldType(field, vo, (Interpreter) interpreter);
				fieldValues.put(nameAndValue.getFirst(), nameAndValue.getSecond());
			}
		}

		// The factory must have been stored by registryType for this name; its create method
		// copies each map entry into the matching public field of a new CLASS_<TYPE> object.
		ITypeFactory factory = (ITypeFactory) interpreter.get(typeName + "_factory");
		Object result = factory.create(fieldValues);
		// The finished object is also bound to the uppercased type name so scripts can refer to it
		// directly.
		interpreter.set(typeName, result);
		return result;
	}

	/**
	 * Resolves a calculated field from the value object, binds it under the field's own name and
	 * returns the name and value for the factory map.
	 */
	private static Pair instantiateFieldType(CalculatedField field, DynamicVO vo, Interpreter interpreter) throws Exception {
		Object value = field.resolver.resolve(vo);
		interpreter.set(field.name, value);
		return new Pair(field.name, value);
	}

	/**
	 * ResultSet counterpart: uses resolverRs, which only the ResolverRset constructor of
	 * CalculatedField sets.
	 */
	private static Pair instantiateFieldType(CalculatedField field, ResultSet rset, Interpreter interpreter) throws Exception {
		Object value = field.resolverRs.resolve(rset);
		interpreter.set(field.name, value);
		return new Pair(field.name, value);
	}

	/**
	 * Reads one entity field from vo as the script type registryType declared for it and binds it
	 * under its alias, returning the alias and value so the factory map uses the same key as the
	 * generated class.
	 */
	private static Pair instantiateFieldType(String fieldName, EntityPropertyDescriptor epd, Interpreter interpreter, DynamicVO vo, RegistryInfo regInfo) throws Exception {
		String fieldNameAlias = null;
		// Aliases are keyed by the uppercased entity field name or by the reference path.
		if (regInfo != null && regInfo.fieldAliases.containsKey(fieldName)) {
			fieldNameAlias = (String) regInfo.fieldAliases.get(fieldName);
		} else {
			fieldNameAlias = fieldName;
		}

		Object fValue = null;

		DBColumnMetadata cmd = epd.getColumnMetadata();

		// An integer override ignores the Jape type; column size above 9 gives Long, otherwise
		// Integer, for example a size 10 column gives Long.
		if (regInfo != null && regInfo.integerFields.contains(fieldName)) {
			if (cmd.getColumnSize() > 9) {
				Long lValue;
				fValue = lValue = new Long(vo.asBigDecimalOrZero(fieldName).longValue());
				interpreter.set(fieldNameAlias, lValue);
			} else {
				Integer iValue;
				fValue = iValue = new Integer(vo.asInt(fieldName));
				interpreter.set(fieldNameAlias, iValue);
			}
		} else {
			// tipos Jape: 0 = data, 1 = texto, 2 = numérico
			switch (cmd.getJapeType()) {
				case 0:

					Timestamp tValue;
					fValue = tValue = vo.asTimestamp(fieldName);
					interpreter.set(fieldNameAlias, tValue);
					break;

				case 1:

					String sValue = null;
					// With the flag set, a null text value becomes the empty string before it is
					// bound.
					if (regInfo != null && regInfo.useStringNullAsEmpty)
						sValue = StringUtils.getNullAsEmpty(vo.asString(fieldName));
					else
						sValue = vo.asString(fieldName);

					fValue = sValue;
					interpreter.set(fieldNameAlias, sValue);
					break;

				case 2:
					// Numeric columns with a fractional SQL type become Double; all other numeric
					// SQL types are treated as whole numbers sized by column size.
					switch (cmd.getSqlDataType()) {
						case java.sql.Types.DECIMAL:
						case java.sql.Types.FLOAT:
						case java.sql.Types.REAL:
						case java.sql.Types.DOUBLE:

							Double dValue;
							fValue = dValue = new Double(vo.asDouble(fieldName));
							interpreter.set(fieldNameAlias, dValue);

							break;
						default:

							if (cmd.getColumnSize() > 9) {
								Long lValue;
								fValue = lValue = new Long(vo.asBigDecimalOrZero(fieldName).longValue());
								interpreter.set(fieldNameAlias, lValue);
							} else {
								Integer iValue;
								fValue = iValue = new Integer(vo.asInt(fieldName));
								interpreter.set(fieldNameAlias, iValue);
							}
							break;
					}
					break;
			}
		}

		// For a Jape type outside 0 to 2 no variable is bound, yet the pair is still returned with
		// a null value and stored in the map.
		return new Pair(fieldNameAlias, fValue);
	}

	/**
	 * ResultSet counterpart of instantiateType: each column, named by processColumnLabel and then
	 * aliased, is converted like buildMapFromResultSet, bound in the interpreter and collected for
	 * the factory registered under <TYPE>_factory.
	 */
	public static Object instantiateType(String typeName, ResultSetMetaData rsmd, ResultSet rset, Interpreter interpreter, RegistryInfo regInfo) throws Exception {
		typeName = typeName.toUpperCase();
		String fieldNameAlias = null;

		Map fieldValues = new HashMap();

		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String col = processColumnLabel(rsmd.getColumnLabel(i));

			if (regInfo != null && regInfo.fieldAliases.containsKey(col)) {
				fieldNameAlias = (String) regInfo.fieldAliases.get(col);
			} else {
				fieldNameAlias = col;
			}

			Class<?> type = Class.forName(rsmd.getColumnClassName(i));

			if (Number.class.isAssignableFrom(type)) {
				if (type.equals(Double.class) || type.equals(Float.class)) {
					// A null rset is allowed: every column then takes zero, the empty string or a
					// fixed timestamp, so an instance can be built from metadata alone.
					Double value = rset != null ? new Double(rset.getDouble(i)) : new Double(0);
					fieldValues.put(fieldNameAlias, value);
					interpreter.set(fieldNameAlias, value);
				} else {
					int scale = rsmd.getScale(i);

					if (java.math.BigDecimal.class.isAssignableFrom(type)) {
						// With no row, BigDecimal.ZERO supplies scale 0, so the metadata scale
						// still decides the type.
						BigDecimal b = rset != null ? rset.getBigDecimal(i) : BigDecimal.ZERO;
						if (b != null && scale == 0) scale = b.scale();
					}

					if (scale == 0) {
						if (rsmd.getPrecision(i) <= 9) {
							Integer value = rset != null ? new Integer(rset.getInt(i)) : new Integer(0);
							fieldValues.put(fieldNameAlias, value);
							interpreter.set(fieldNameAlias, value);
						} else {
							Long l = new Long(0);
							if (rset != null) {
								BigDecimal value = rset.getBigDecimal(i);
								l = new Long(value == null ? 0 : value.longValue());
							}

							fieldValues.put(fieldNameAlias, l);
							interpreter.set(fieldNameAlias, l);
						}
					} else {
						Double value = rset != null ? new Double(rset.getDouble(i)) : new Double(0);
						fieldValues.put(fieldNameAlias, value);
						interpreter.set(fieldNameAlias, value);
					}
				}
			} else if (java.util.Date.class.isAssignableFrom(type)) {
				// Any java.util.Date subclass, timestamps and SQL dates alike, is read as a
				// Timestamp.
				Timestamp value = rset != null ? rset.getTimestamp(i) : TimeUtils.buildTimestamp("01/01/1970");

				// A null timestamp from the row is replaced by a fixed value built from the text
				// "01/01/1900".
				if (value == null)
					value = TimeUtils.buildTimestamp("01/01/1900");

				fieldValues.put(fieldNameAlias, value);
				interpreter.set(fieldNameAlias, value);
			} else if (String.class.isAssignableFrom(type)) {
				// With a row present, a null string stays null here.
				String value = rset != null ? rset.getString(i) : "";
				fieldValues.put(fieldNameAlias, value);
				interpreter.set(fieldNameAlias, value);
			}
		}

		if (regInfo != null) {
			Iterator<?> calculatedIterator = regInfo.calculatedFields.iterator();
			while (calculatedIterator.hasNext()) {
				CalculatedField field = (CalculatedField) calculatedIterator.next();
				// Calculated fields go last and may overwrite a column value that has the same
				// name.
				Pair pair = instantiateFieldType(field, rset, (Interpreter) interpreter);
				fieldValues.put(pair.getFirst(), pair.getSecond());
			}

		}

		ITypeFactory factory = (ITypeFactory) interpreter.get(typeName + "_factory");
		Object result = factory.create(fieldValues);
		interpreter.set(typeName, result);
		return result;
	}

	public static void processaIgualENaoIgual(StringBuffer buf) throws Exception {
		processaIgualENaoIgual(buf, regexIgualNaoIgual);
	}

	/**
	 * Rewrites each comparison a = b into (a).equals(b) and a != b into !(a).equals(b), in place.
	 * For if( COD != 5) the match is " COD != ", left is COD, the right side stops at ), and the
	 * buffer becomes if(!(COD).equals(5)).
	 */
	public static void processaIgualENaoIgual(StringBuffer buf, Regex pattern) throws Exception {
		RegexMatcher m = pattern.matcher(buf);
		String stopChars = ")?!=&|<>";
		while (m.find()) {
			String match = m.group().trim();
			// The alternation tries = first, so != is detected from the trimmed match's ending
			// rather than from a group.
			boolean isNotEquals = match.endsWith("!=");
			int leftStart = m.start();
			int opIndex = match.length() - (isNotEquals ? 2 : 1);
			String left = match.substring(0, opIndex).trim();
			// A left side ending in ) is a call; the opening parenthesis is located and the
			// function name before it found, so the whole call becomes the left operand.
			if (left.charAt(left.length() - 1) == ')') {
				int openBraceIdx = StringUtils.getDelimiterOpeningPosition(buf, '(', ')', m.start());
				RegexMatcher subMatcher = regexSub_IgualNaoIgual.matcher(buf.subSequence(0, openBraceIdx));
				if (subMatcher.find()) {
					// Takes the text from the function name up to the last operator at or before
					// the match end.
					left = buf.substring(subMatcher.start(), buf.lastIndexOf(isNotEquals ? "!=" : "=", m.end())).trim();
					leftStart = subMatcher.start();
				}
			}

			// The right operand runs until a stop character, with each parenthesised group skipped
			// whole so commas and operators inside calls are kept.
			int rightEnd = m.end();
			for (; rightEnd < buf.length(); rightEnd++) {
				char c = buf.charAt(rightEnd);
				if (c == '(')
					rightEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', rightEnd);
				else if (stopChars.indexOf(c) > -1) break;
			}

			StringBuffer right = new StringBuffer(buf.substring(m.end(), rightEnd).trim());
			// Comparisons nested inside the right operand are rewritten first.
			processaIgualENaoIgual(right);

			buf.replace(leftStart, rightEnd, (isNotEquals ? "!(" : "(") + left + ").equals(" + right.toString() + ")");
			// The buffer has changed, so the search restarts from the start; each rewrite removes
			// its = or !=, so the loop ends once none are left.
			m.reset();
		}
	}

	/**
	 * Rewrites the condition after each if( into a method-call comparison. For if(A > B) the left
	 * argument is A >, the operator is >, the right side is B, and the final text is
	 * if((A).compareTo(B) > 0).
	 */
	public static void processaOperadorLogico(StringBuffer buf) throws Exception {
		Map<String, String> pholders = new HashMap<String, String>();
		RegexMatcher m = regexIf.matcher(buf);

		String stopChars = ")?!=&|<>";

		while (m.find()) {
			String leftArg = getLeftArgument(buf, m.end());
			// The operator is the run of operator characters at the end of the left argument, for
			// example >= or !=.
			String logicalOp = getOperatorAtLeftArgument(new StringBuffer(leftArg));
			String left = leftArg.substring(0, leftArg.length() - logicalOp.length()).trim();
			int leftArgEnd = m.end() + leftArg.length();
			int rightEnd = leftArgEnd;
			for (; rightEnd < buf.length(); rightEnd++) {
				char c = buf.charAt(rightEnd);
				if (c == '(') rightEnd = StringUtils.getDelimiterClosingPosition(buf, '(', ')', rightEnd);
				else if (stopChars.indexOf(c) > -1) {
					break;
				}
			}

			// The right side ends at the first stop character outside parentheses; a comma is not
			// a stop character.
			StringBuffer right = new StringBuffer(buf.substring(leftArgEnd, rightEnd).trim());
			processaOperadorLogico(right);

			RegexMatcher mCompareOp = regexCompareOp.matcher(logicalOp);
			if (mCompareOp.find()) {
				// The operator text is parked under a placeholder so its characters are not read
				// as operators while further if( blocks are scanned.
				String pholder = "$logOp_" + pholders.size();
				pholders.put(pholder, logicalOp);

				buf.replace(m.end(), rightEnd, "(" + left + ").compareTo(" + right.toString() + ") " + pholder + " 0");
			} else {
				RegexMatcher mEqualsOp = regexEqualsOp.matcher(logicalOp);
				if (mEqualsOp.find()) {
					boolean isNotEquals = "!=".equals(mEqualsOp.group().trim());
					buf.replace(m.end(), rightEnd, (isNotEquals ? "!(" : "(") + left + ").equals(" + right.toString() + ")");
				}
			}

			// Replacing if( with a placeholder keeps the search, which restarts after reset, from
			// finding the same if( again; the opening parenthesis is removed here and comes back
			// with the placeholder's value.
			String pholder = "$if_" + pholders.size();
			pholders.put(pholder, m.group()); //"if("
			buf.replace(m.start(), m.end(), pholder);
			m.reset();
		}

		// Once no if( remains, every placeholder is swapped back for the operator or if( text it
		// stands for.
		for (Iterator<Map.Entry<String, String>> i = pholders.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry<String, String> entry = i.next();
			StringUtils.replaceString(entry.getKey(), entry.getValue(), buf, false);
		}
	}

	/**
	 * Declares one script method per public method of the delegate's class, including inherited
	 * ones, each forwarding to the delegate. For a method int soma(int,int) on class x.y.Calc the
	 * script gets public int SOMA(_p0,_p1){ return refOf_x_y_Calc.soma(_p0,_p1); }.
	 */
	public static Collection<String> registryInstanceFunctions(Object delegate, Interpreter interpreter) throws Exception {
		HashSet<String> declared = new HashSet<String>();
		Class delegateClass = delegate.getClass();

		Method[] methods = delegateClass.getMethods();

		StringBuffer buf = new StringBuffer();
		String delegateVarName = "refOf_" + delegateClass.getName().replaceAll("\\.", "_");

		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			String methodName = m.getName().toUpperCase();

			// Overloads share one uppercase name, so they add a single entry to the returned set
			// while still producing one script method each.
			declared.add(methodName);

			Class returnType = m.getReturnType();

			buf.append("public ").append(returnType.getName()).append(" ").append(methodName).append('(');

			// Parameters are declared without types, so the script resolves overloads by argument
			// count and runtime values.
			Class[] paramTypes = m.getParameterTypes();
			StringBuffer paramList = new StringBuffer();
			paramList.append("");
			for (int j = 0; j < paramTypes.length; j++) {
				paramList.append("_p").append(j);
				if ((j + 1) < paramTypes.length) {
					paramList.append(',');
				}
			}

			buf.append(paramList.toString()).append("){\n");

			if (!returnType.equals(void.class)) {
				buf.append("return ");
			}

			buf.append(delegateVarName).append('.').append(m.getName()).append("(").append(paramList.toString()).append(");\n");
			buf.append("}\n");
		}

		// The generated bodies reach the delegate through this variable when they are called.
		interpreter.set(delegateVarName, delegate);

		interpreter.eval(buf.toString());

		return declared;
	}

	/**
	 * Like registryInstanceFunctions but only for static methods, each called through the class's
	 * fully qualified name with no instance variable; a class without static methods evaluates an
	 * empty script and returns an empty set.
	 */
	public static Collection<String> registryStaticFunctions(Class delegateClass, Interpreter interpreter) throws Exception {
		Method[] methods = delegateClass.getMethods();

		StringBuffer buf = new StringBuffer();
		HashSet<String> declared = new HashSet<String>();

		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (Modifier.isStatic(m.getModifiers())) {

				String methodName = m.getName().toUpperCase();

				declared.add(methodName);

				Class returnType = m.getReturnType();

				// The script return type is always Object here, whatever the Java method returns.
				buf.append("public Object ").append(methodName).append('(');

				Class[] paramTypes = m.getParameterTypes();
				StringBuffer paramList = new StringBuffer();
				paramList.append("");
				for (int j = 0; j < paramTypes.length; j++) {
					paramList.append("_p").append(j);
					if ((j + 1) < paramTypes.length) {
						paramList.append(',');
					}
				}

				buf.append(paramList.toString()).append("){\n");

				if (!returnType.equals(void.class)) {
					buf.append("return ");
				}

				buf.append(delegateClass.getName()).append('.').append(m.getName()).append("(")
						.append(paramList.toString()).append(");\n");

				buf.append("}\n");
			}
		}

		interpreter.eval(buf.toString());

		return declared;
	}

	/**
	 * Registers the type with no RegistryInfo, so only the entity's own fields are declared.
	 */
	public static void registryType(String typeName, EntityDAO dao, Interpreter interpreter) throws Exception {
		registryType(typeName, dao, interpreter, null);
	}

	/**
	 * Builds and evaluates the script class CLASS_<TYPE> with one public field per entity field,
	 * reference path and calculated field, then evaluates a factory whose create(Map) fills those
	 * fields from the map.
	 */
	public static void registryType(String typeName, EntityDAO dao, Interpreter interpreter, RegistryInfo regInfo) throws Exception {
		Map<?, ?> fieldsByName = dao.getSQLProvider().getAllFieldsByName();

		StringBuffer classScript = new StringBuffer();
		StringBuffer instanceBuilderScript = new StringBuffer();

		String className = "CLASS_" + typeName.toUpperCase();
		Map typeFields = new HashMap();

		classScript.append("public class ").append(className).append("{\n");

		// The factory script is an anonymous ITypeFactory; its create method starts with obj = new
		// CLASS_<TYPE>() and gets one assignment per field.
		instanceBuilderScript.append("return new ").append(ITypeFactory.class.getName()).append("(){\n");
		instanceBuilderScript.append("   public Object create(java.util.Map mdata){\n");
		instanceBuilderScript.append("\t\t  obj = new ").append(className).append("();\n");

		Iterator<?> fieldsIterator = fieldsByName.entrySet().iterator();
		while (fieldsIterator.hasNext()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) fieldsIterator.next();

			String fieldName = ((String) entry.getKey()).toUpperCase();
			if (regInfo != null && regInfo.fieldAliases.containsKey(fieldName)) {
				fieldName = (String) regInfo.fieldAliases.get(fieldName);
			}

			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();

			if (writeScripedClassBody(epd, fieldName, classScript, instanceBuilderScript, regInfo)) {
				// Only fields that were actually written are recorded, each with its ALIAS_
				// description from RegistryInfo or null.
				typeFields.put(fieldName, regInfo != null ? regInfo.getFieldDescription("ALIAS", (String) entry.getKey()) : null);
			}
		}

		if (regInfo != null) {
			Iterator<?> referencesIterator = regInfo.referenceFields.iterator();
			while (referencesIterator.hasNext()) {
				String fieldPath = (String) referencesIterator.next();
				EntityPropertyDescriptor refFieldEpd = dao.getEntityPropertyDescriptorByPath(fieldPath);
				// An unresolvable reference path is reported through SKError with code CORE_E01093
				// and aborts the registration.
				if (refFieldEpd == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01093",
							new Exception("Erro Interno: 'fieldPath' não pode ser resolvido:" + fieldPath));
				}

				// Without an alias a reference field is named after the final property's name, not
				// after the full path.
				String fieldName = refFieldEpd.getField().getName();
				if (regInfo.fieldAliases.containsKey(fieldPath)) {
					fieldName = (String) regInfo.fieldAliases.get(fieldPath);
				}

				if (writeScripedClassBody(refFieldEpd, fieldName, classScript, instanceBuilderScript, regInfo)) {
					typeFields.put(fieldName, regInfo != null ? regInfo.getFieldDescription("REF", fieldPath) : null);
				}
			}

			Iterator<?> calculatedIterator = regInfo.calculatedFields.iterator();
			while (calculatedIterator.hasNext()) {
				CalculatedField field = (CalculatedField) calculatedIterator.next();
				writeScripedClassBody(field, classScript, instanceBuilderScript);

				typeFields.put(field.name, regInfo != null ? regInfo.getFieldDescription("CALC", field.name) : null);
			}
		}

		classScript.append("}\n");

		// The class must be evaluated before the factory script, which instantiates it by name.
		interpreter.eval(classScript.toString());

		instanceBuilderScript.append("return obj;\n}\n}\n");

		Iterator typeFieldsIterator = typeFields.entrySet().iterator();

		while (typeFieldsIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) typeFieldsIterator.next();
			String fname = (String) entry.getKey();

			// Each assignment first reads obj.F = __F; and is turned into obj.F = mdata.get("F");
			// so values come from the map passed to create, for example obj.CODPROD =
			// mdata.get("CODPROD").
			String toFind = " __" + fname + ";";
			String toReplace = " mdata.get(\"" + fname + "\");";

			StringUtils.replaceString(toFind, toReplace, instanceBuilderScript, true);
		}

		ITypeFactory factory = (ITypeFactory) interpreter.eval(instanceBuilderScript.toString());

		// The field map maps each field name to its description, which may be null.
		interpreter.set(typeName + "_fields", typeFields);

		// The key matches the one instantiateType builds from the uppercased type name.
		interpreter.set(typeName.toUpperCase() + "_factory", factory);
	}

	/**
	 * Looks up the field map under "CLASS_" + typeName + "_fields".
	 */
	public static Map getTypeFields(String typeName, Interpreter interpreter) throws Exception {
		return (Map) interpreter.get("CLASS_" + typeName + "_fields");
	}

	/**
	 * Appends the field declaration to classScript and its assignment placeholder to
	 * createMethodScript, using the same type rules as instantiateFieldType; returns false,
	 * writing nothing, for a Jape type outside 0 to 2.
	 */
	private static boolean writeScripedClassBody(EntityPropertyDescriptor epd, String fieldName, StringBuffer classScript, StringBuffer createMethodScript, RegistryInfo regInfo) {
		DBColumnMetadata cmd = epd.getColumnMetadata();

		// Here the integer override is checked against the name after aliasing.
		if (regInfo != null && regInfo.integerFields.contains(fieldName)) {
			if (cmd.getColumnSize() > 9) {
				classScript.append("public Long ").append(fieldName);
			} else {
				classScript.append("public Integer ").append(fieldName);
			}
		} else {
			// tipos Jape: 0 = data, 1 = texto, 2 = numérico
			switch (cmd.getJapeType()) {
				case 0:
					classScript.append("public java.sql.Timestamp ").append(fieldName);
					break;
				case 1:
					classScript.append("public String ").append(fieldName);
					break;
				case 2:
					switch (cmd.getSqlDataType()) {
						case java.sql.Types.DECIMAL:
						case java.sql.Types.FLOAT:
						case java.sql.Types.REAL:
						case java.sql.Types.DOUBLE:
							classScript.append("public Double ").append(fieldName);
							break;
						default:

							if (cmd.getColumnSize() > 9) {
								classScript.append("public Long ").append(fieldName);
							} else {
								classScript.append("public Integer ").append(fieldName);
							}
							break;
					}
					break;
				default:
					return false;
			}
		}

		classScript.append(";\n");
		// The __F token is the placeholder that registryType later replaces with a map lookup.
		createMethodScript.append("obj.").append(fieldName).append(" = ").append("__").append(fieldName).append(";\n");

		return true;
	}

	/**
	 * Options shared by registryType and instantiateType: field aliases, reference paths,
	 * calculated fields, integer overrides, the null-as-empty text flag and field descriptions.
	 */
	public static class RegistryInfo {
		private Map fieldAliases = new HashMap();
		private Collection referenceFields = new ArrayList();
		private Collection calculatedFields = new ArrayList();
		private Collection integerFields = new ArrayList();
		private boolean useStringNullAsEmpty;
		/**
		 * Descriptions are keyed by prefix and name: ALIAS_ plus field name, REF_ plus path, or
		 * CALC_ plus calculated field name.
		 */
		private Map fieldAliasesAndDescriptions = new HashMap();

		/**
		 * Builds the same prefix_name key used by the add methods; null when no description was
		 * added.
		 */
		public String getFieldDescription(String prefix, String fieldName) {
			return (String) this.fieldAliasesAndDescriptions.get(prefix + "_" + fieldName);
		}

		public void addFieldAlias(String fieldName, String fieldAlias) {
			this.fieldAliases.put(fieldName, fieldAlias);
		}

		public void addFieldAlias(String fieldName, String fieldAlias, String description) {
			this.addFieldAlias(fieldName, fieldAlias);
			this.fieldAliasesAndDescriptions.put("ALIAS_" + fieldName, description);
		}

		/**
		 * Returns the live map, so changes made through it affect later registrations.
		 */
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
			this.referenceFields.add(refField);
		}

		public void addReferenceField(String refField, String description) {
			this.addReferenceField(refField);
			this.fieldAliasesAndDescriptions.put("REF_" + refField, description);
		}

		public void addCalculatedField(CalculatedField field) {
			this.calculatedFields.add(field);
		}

		public void addCalculatedField(CalculatedField field, String description) {
			this.addCalculatedField(field);
			this.fieldAliasesAndDescriptions.put("CALC_" + field.name, description);
		}

		/**
		 * Names added here are compared with field names as they appear at each check.
		 */
		public void addIntegerFields(String field) {
			this.integerFields.add(field);
		}

		public void setUseStringNullAsEmpty(boolean useStringNullAsEmpty) {
			this.useStringNullAsEmpty = useStringNullAsEmpty;
		}
	}

	/**
	 * A script field whose value comes from a resolver instead of a column.
	 */
	public static class CalculatedField {
		private String name;
		/**
		 * Written verbatim as the declared type of the generated script field.
		 */
		private String type;
		private Resolver resolver;
		private ResolverRset resolverRs;

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public Resolver getResolver() {
			return resolver;
		}

		/**
		 * Sets only the DynamicVO resolver; resolverRs stays null.
		 */
		public CalculatedField(String name, String type, Resolver resolver) {
			this.name = name;
			this.type = type;
			this.resolver = resolver;
		}

		/**
		 * Sets only the ResultSet resolver; resolver stays null.
		 */
		public CalculatedField(String name, String type, ResolverRset rset) {
			this.name = name;
			this.type = type;
			resolverRs = rset;
		}

		public static interface ResolverRset {
			public Object resolve(ResultSet rset) throws Exception;
		}

		public static interface Resolver {
			public Object resolve(DynamicVO vo);
		}
	}

	/**
	 * Declares the calculated field with its own type string and adds its __name placeholder
	 * assignment.
	 */
	private static void writeScripedClassBody(CalculatedField field, StringBuffer classScript,
											  StringBuffer createMethodScript) {
		classScript.append("public ").append(field.type).append(" ").append(field.name).append(";\n");
		createMethodScript.append("obj.").append(field.name).append(" = ").append("__").append(field.name).append(";\n");
	}

	/**
	 * No type-name prefix and no RegistryInfo.
	 */
	public static String registryType(String typeName, ResultSetMetaData rsmd, Interpreter interpreter)
			throws Exception {
		return registryType(typeName, rsmd, interpreter, false, null);
	}

	public static String registryType(String typeName, ResultSetMetaData rsmd, Interpreter interpreter,
									  RegistryInfo regInfo) throws Exception {
		return registryType(typeName, rsmd, interpreter, false, regInfo);
	}

	public static String registryType(String typeName, ResultSetMetaData rsmd, Interpreter interpreter,
									  boolean useTypeNameAsPrefix) throws Exception {
		return registryType(typeName, rsmd, interpreter, useTypeNameAsPrefix, null);
	}

	/**
	 * Uppercases the label and turns spaces, dots and parentheses into underscores, so it can
	 * serve as a script identifier; SUM(VLR) becomes SUM_VLR_ and p.codprod becomes P_CODPROD.
	 */
	public static String processColumnLabel(String columnLabel) {
		return columnLabel.toUpperCase().replaceAll(" ", "_").replaceAll("\\.", "_").replaceAll("\\(|\\)", "_");
	}

	/**
	 * Declares CLASS_<TYPE> from column metadata, a createCLASS_<TYPE>() script method that fills
	 * it from interpreter variables, and a factory that fills it from a map; returns the class and
	 * create-method text.
	 */
	public static String registryType(String typeName, ResultSetMetaData rsmd, Interpreter interpreter, boolean useTypeNameAsPrefix, RegistryInfo regInfo)
			throws Exception {
		StringBuffer classScript = new StringBuffer();
		StringBuffer methodBody = new StringBuffer();
		Map typeFields = new HashMap();
		Map fieldNames = new HashMap();
		String className = "CLASS_" + typeName.toUpperCase();

		classScript.append("public class ").append(className).append("{\n");

		methodBody.append("obj = new ").append(className).append("();\n");

		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			String col = processColumnLabel(rsmd.getColumnLabel(i));
			Class<?> type = Class.forName(rsmd.getColumnClassName(i));

			if (regInfo != null && regInfo.fieldAliases.containsKey(col)) {
				col = (String) regInfo.fieldAliases.get(col);
			}

			// Every numeric column is declared as Number, unlike the DAO variant which picks
			// Integer, Long or Double.
			if (Number.class.isAssignableFrom(type)) {
				classScript.append("public Number ").append(col);
			} else if (java.util.Date.class.isAssignableFrom(type)) {
				classScript.append("public java.sql.Timestamp ").append(col);
			} else if (String.class.isAssignableFrom(type)) {
				classScript.append("public String ").append(col);
			} else {
				// Columns of other classes get no field, no assignment and no entry in the field
				// maps.
				continue;
			}

			classScript.append(";\n");

			// With the prefix, the assignment reads a variable such as PED__CODPROD; without it,
			// __CODPROD.
			methodBody.append("obj.").append(col).append(" = ").append(useTypeNameAsPrefix ? typeName : "").append("__")
					.append(col).append(";\n");

			typeFields.put(useTypeNameAsPrefix ? typeName : "" + col, null);
			fieldNames.put(col, null);
		}

		if (regInfo != null) {
			Iterator<?> calculatedIterator = regInfo.calculatedFields.iterator();
			while (calculatedIterator.hasNext()) {
				CalculatedField field = (CalculatedField) calculatedIterator.next();
				writeScripedClassBody(field, classScript, methodBody);
				typeFields.put(field.name, null);
				fieldNames.put(field.name, null);
			}
		}

		classScript.append("}\n");
		methodBody.append("return obj;");

		StringBuffer bufCreateMethod = new StringBuffer();
		// The create method reads the __ placeholders as interpreter variables, so those variables
		// must be set before it is called.
		bufCreateMethod.append("public Object create").append(className).append("(){\n");
		bufCreateMethod.append(methodBody.toString());
		bufCreateMethod.append("}\n");

		// With a null interpreter only the script text is built and returned; nothing is evaluated
		// or stored.
		if (interpreter != null) {
			interpreter.eval(classScript.toString());
			interpreter.eval(bufCreateMethod.toString());

			interpreter.set(typeName + "_fields", typeFields);

			StringBuffer bufFactory = new StringBuffer();
			bufFactory.append("return new ").append(ITypeFactory.class.getName()).append("(){\n");
			bufFactory.append("   public Object create(java.util.Map mdata){\n");
			bufFactory.append(methodBody.toString());
			bufFactory.append("}\n}\n");

			Iterator fieldNamesIterator = fieldNames.entrySet().iterator();

			while (fieldNamesIterator.hasNext()) {
				Map.Entry entry = (Map.Entry) fieldNamesIterator.next();
				String fname = (String) entry.getKey();

				String toFind = " __" + fname + ";";
				String toReplace = " mdata.get(\"" + fname + "\");";

				StringUtils.replaceString(toFind, toReplace, bufFactory, true);

				// With a prefix both placeholder forms are replaced, so the factory reads
				// mdata.get("F") either way.
				if (useTypeNameAsPrefix) {
					toFind = " " + typeName + "__" + fname + ";";
					StringUtils.replaceString(toFind, toReplace, bufFactory, true);
				}

			}

			ITypeFactory factory = (ITypeFactory) interpreter.eval(bufFactory.toString());

			interpreter.set(typeName.toUpperCase() + "_factory", factory);
		}

		// The returned text holds the class and the create method, but not the factory script.
		return classScript.toString() + "\n" + bufCreateMethod.toString();
	}

	/**
	 * Strips leading zeros from numbers after =, a comma or an opening parenthesis: =007 becomes
	 * =7 and ( 0012 becomes ( 12; a lone 0 is not matched.
	 */
	public static void removeLeftZeros(StringBuffer formula) {
		RegexMatcher m = regexZeroLeft.matcher(formula);

		while (m.find()) {
			String exprNumber = m.group();
			String chars = m.group(1);
			// Going through Integer drops the zeros; a digit run beyond the int range makes
			// Integer.valueOf throw NumberFormatException.
			String strNumber = String.valueOf(Integer.valueOf(exprNumber.substring(chars.length()).trim()));
			formula.replace(m.start() + chars.length(), m.end(), strNumber);
			// The search restarts after each edit; a rewritten number no longer starts with 0 plus
			// another digit, so it is not matched again.
			m.reset();
		}
	}

	/**
	 * Turns single-quoted text into double-quoted text in place. A quote closes the text only when
	 * it is followed by the end or, after optional spaces, by +, a comma, ) or =; a doubled quote
	 * is kept as text, so 'a''b' becomes "a''b".
	 */
	public static void toBalanceSimpleQuotes(StringBuffer source) throws Exception {
		int openQuote = -1;
		int closeQuote = -1;
		for (int index = 0; index < source.length(); index++) {
			char c = source.charAt(index);
			if (c == '\'') {
				openQuote = index;
				index++;
				//procura por uma aspas fechando
				while (index < source.length()) {
					c = source.charAt(index);
					if (c == '\'') {
						closeQuote = index;
						index++;

						if (index < source.length()) {
							c = source.charAt(index);
							// A second quote right after a closing candidate is skipped, so the
							// pair stays inside the text.
							if (c == '\'') {
								continue;
							}

							if (c == ' ') {
								// 01234 01234
								// 'NAO' NAO
								index++;
								while (index < source.length()) {
									c = source.charAt(index);
									if (c != ' ') {
										break;
									}
									index++;
								}
							}

							// Reaching a terminator ends the text; otherwise the scan goes on and
							// a later quote may become the close.
							if ('+' == c || ',' == c || ')' == c || '=' == c) {
								break;
							}
						} else
							break;
					}
					index++;
				}

				// closeQuote is not reset between quoted texts, so a later unclosed text leaves an
				// older, smaller value and is caught by the second test; the error goes through
				// SKError with code CORE_E01094.
				if (closeQuote == -1 || closeQuote < openQuote)
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01094",
							new IllegalStateException("Texto com aspas desbalanceadas."));

				// Only the two delimiting quotes change; quotes inside the text stay single.
				source.setCharAt(openQuote, '"');
				source.setCharAt(closeQuote, '"');
			}
		}
	}

	/**
	 * Returns the text from start up to and including the first operator found outside parentheses
	 * and outside double quotes, taking one more operator character so >= or != stay whole;
	 * without such an operator it returns the rest of the buffer.
	 */
	private static String getLeftArgument(StringBuffer ifBlock, int start) {
		int index = start;

		int bracketsCount = 0;
		int quotesCount = 0;

		lButtom:
		while (index < ifBlock.length()) {
			char c = ifBlock.charAt(index);

			if ('(' == c) {
				bracketsCount++;
			} else if (')' == c) {
				bracketsCount--;
			} else if ('"' == c) {
				quotesCount++;
			} else if (isOperator(c)) {
				// An odd quote count means the scan is inside a string literal, and a non-zero
				// bracket count means it is inside a call, so operators there are skipped.
				if ((quotesCount % 2 == 0) && (bracketsCount == 0)) {
					index++;
					if (index < ifBlock.length()) {
						c = ifBlock.charAt(index);
						if (isOperator(c)) { index++; }
					} else
						break lButtom;
					break lButtom;
				}
			}
			index++;
		}

		return ifBlock.substring(start, index);
	}

	/**
	 * Walks back over the trailing operator characters and returns them trimmed; with no trailing
	 * operator the result is the empty string.
	 */
	private static String getOperatorAtLeftArgument(StringBuffer leftArg) {
		int index = leftArg.length() - 1;

		while (index > -1) {
			char c = leftArg.charAt(index);
			if (isOperator(c) == false) {
				index++;
				break;
			}
			index--;
		}

		return leftArg.substring(index).trim();
	}

	/**
	 * Only =, >, < and ! count as operator characters.
	 */
	private static boolean isOperator(char c) {
		if ('=' == c) return true;
		if ('>' == c) return true;
		if ('<' == c) return true;
		if ('!' == c) return true;

		return false;
	}
}
