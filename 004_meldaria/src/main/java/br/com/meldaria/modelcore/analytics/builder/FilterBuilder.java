/*
 * Turns JSON filter descriptions into Filter objects, then into SQL text with positional
 * parameters for MySQL, Oracle or SQL Server. build and buildAll read the JSON: they parse date,
 * datetime and decimal values with the shared date formats and fill the Filter's iteration values,
 * multi-list values and period and reference bounds. buildPreparedFilter then writes, for each
 * data provider name on the Filter, an IN clause for the iteration values followed by the clause
 * for the Filter's filter type. That clause comes from buildCondition and buildExpression and goes
 * into a PreparedFilter, whose SQL and parameter list grow in step. buildPreparedFilter stores its
 * JdbcWrapper in the static jdbc field and buildExpression reads it, so buildPreparedFilter must
 * run before any path that reaches buildExpression. buildFilterWhere works separately and writes
 * the quoted literal lists built for multi-list filters straight into a WHERE clause.
 */
package br.com.meldaria.modelcore.analytics.builder;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.analytics.dto.Cube;
import br.com.meldaria.modelcore.analytics.dto.Filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members, so all callers share the dialect connection and the two date formats
 * declared below.
 */
public class FilterBuilder {

	/**
	 * Set on every buildPreparedFilter call and read by buildPreparedFilter and buildExpression to
	 * pick the SQL dialect; it keeps the last value passed in.
	 */
	private static JdbcWrapper jdbc;
	
	/**
	 * Parses datetime text in the form day, month, four-digit year, space, then 24-hour time, e.g.
	 * "25122020 13:45:00".
	 */
	private final static SimpleDateFormat dhFormat = new SimpleDateFormat("ddMMyyyy HH:mm:ss");
	/**
	 * Parses date-only text in the same day, month, year order with no separators, e.g. "25122020"
	 * is 25 December 2020.
	 */
	private final static SimpleDateFormat dtFormat = new SimpleDateFormat("ddMMyyyy");
	/**
	 * Filter type codes are compared as strings against Filter.getFilterType(): 1 is a
	 * multi-select list, 2 a condition, 3 a reference period and 4 an explicit period.
	 */
	private static final String MULTLIST_MODE = "1";
	private static final String CONDITION_MODE = "2";
	private static final String REFERENCE_MODE = "3";
	private static final String PERIOD_MODE = "4";

	/**
	 * These ints match the ids of the FilterTypes enum below, so buildCondition can switch on
	 * FilterTypes.valueOf(name).getId() with plain int case labels.
	 */
	private static final int LIKE = 1;
	private static final int NOT_LIKE = 2;
	private static final int STARTS_WITH = 3;
	private static final int NOT_STARTS_WITH = 4;
	private static final int EQUALS = 5;
	private static final int NOT_EQUALS = 6;
	private static final int NULL = 7;
	private static final int NOT_NULL = 8;
	private static final int BIGGER_THAN = 9;
	private static final int BIGGER_THAN_OR_EQUALS = 10;
	private static final int SMALLER_THAN = 11;
	private static final int SMALLER_THAN_OR_EQUALS = 12;
	private static final int NOT_IN = 13;

	/**
	 * Same as build(item, false): the result is marked as not being a page filter, which changes
	 * how buildCondition renders NULL, NOT_NULL and NOT_IN for METRICS filters.
	 */
	public static Filter build(JsonObject item) throws ParseException {
		return build(item, false);
	}

	/**
	 * Requires a "name" member; getting it when absent throws. Name, description, type and
	 * metatype are upper-cased, so later checks see "DATE" even if the JSON said "Date". Optional
	 * members that are absent become null, "" or 0. A date text that does not match its format
	 * throws ParseException out of this method, except in the iteration and drill-down lists,
	 * which keep the raw string instead.
	 */
	public static Filter build(JsonObject item, boolean isPageFilter) throws ParseException {
		Filter filter = new Filter();
		filter.setName(item.get("name").getAsString().toUpperCase());
		filter.setDescription(item.has("description") ? item.get("description").getAsString().toUpperCase() : "");
		filter.setType(item.has("type") ? item.get("type").getAsString().toUpperCase() : "");
		filter.setMetatype(item.has("metatype") ? item.get("metatype").getAsString().toUpperCase() : "");
		filter.setCondition(item.has("condition") ? item.get("condition").getAsString() : null);
		filter.setConditionAndOr(item.has("conditionAndOr") ? item.get("conditionAndOr").getAsString() : null);
		filter.setSecondCondition(item.has("secondCondition") ? item.get("secondCondition").getAsString() : null);
		filter.setFilterType(item.has("filterType") ? item.get("filterType").getAsString() : null);
		filter.setAggregation(item.has("aggregation") ? item.get("aggregation").getAsString() : null);
		filter.setDateOption(item.has("dateOption") ? item.get("dateOption").getAsString() : null);
		filter.setItemHO(item.has("itemHO") ? item.get("itemHO").getAsJsonObject() : null);
		filter.setOptionsHierarchy(item.has("optionsHierarchy") ? item.get("optionsHierarchy").getAsJsonArray() : null);
		filter.setDrillDowns(item.has("drillDownsSequenceValues") ? item.get("drillDownsSequenceValues").getAsJsonArray() : null);
		filter.setId(item.has("id") ? item.get("id").getAsString() : null);
		filter.setDdInteraction(item.has("ddInteraction") ? item.get("ddInteraction").getAsBoolean() : null);
		filter.setPageFilter(isPageFilter);
		// decimal is the number of places that buildExpression passes to ROUND for DECIMAL
		// filters; it defaults to 0 when absent.
		filter.setDecimal(item.has("decimal") ? item.get("decimal").getAsInt() : 0);
		
		// A substring test, not an equality test: "DATE" is found at index 5 inside "DATETIME",
		// and "DATA", "HORA" and "TIME" also match. An empty type matches at index 0 and takes the
		// datetime path.
		if(("DATA-DATETIME-HORA").indexOf(filter.getType()) > -1) {
			// Raw strings are read here so that a missing member can become null before any parse
			// is tried.
			String value = item.has("conditionValue") ? item.get("conditionValue").getAsString() : null;
			String valueSecond = item.has("secondValue") ? item.get("secondValue").getAsString() : null;
			// Only a type of exactly DATE (any case) uses the date-only format; DATA, DATETIME,
			// HORA and an empty type all fall to the Timestamp branch below.
			if("Date".equalsIgnoreCase(filter.getType())) {
				// A null value and the literal text "Invalid date" both give a null condition
				// value, so neither is handed to the parser.
				if(value == null)
					filter.setConditionValue(null);
				else if(value.equals("Invalid date"))
					filter.setConditionValue(null);
				else
					filter.setConditionValue(new TimeUtils.OnlyDate(dtFormat.parse(value).getTime()));
				
				// The second value has no "Invalid date" check, so any text other than "ddMMyyyy"
				// digits throws ParseException here.
				filter.setSecondValue(valueSecond != null ? new TimeUtils.OnlyDate(dtFormat.parse(valueSecond).getTime()) :  null);
			} else {
				// Same null and "Invalid date" handling as the date branch, but the value is
				// parsed as day-month-year with time, e.g. "01022021 08:00:00".
				if(value == null)
					filter.setConditionValue(null);
				else if(value.equals("Invalid date"))
					filter.setConditionValue(null);
				else
					filter.setConditionValue(new Timestamp(dhFormat.parse(value).getTime()));
				// A present second value must match the datetime pattern or ParseException escapes
				// build.
				filter.setSecondValue(valueSecond != null ? new Timestamp(dhFormat.parse(valueSecond).getTime()) : null);
			}
		} else if ("DECIMAL".equals(filter.getType())) {
			// Commas become dots before BigDecimal parses the text, so "1,5" gives 1.5 and
			// "1.234,5" gives text with two dots, which BigDecimal rejects with
			// NumberFormatException.
			filter.setConditionValue(
					item.has("conditionValue") ? new BigDecimal(item.get("conditionValue").getAsString().replaceAll(",", "."))
							: null);
			// An empty second value gives null instead of reaching BigDecimal, which would throw
			// on "".
			filter.setSecondValue(item.has("secondValue") && !"".equals(item.get("secondValue").getAsString())
					? new BigDecimal(item.get("secondValue").getAsString().replaceAll(",", ".")) : null);
		} else {
			// Any other type keeps the values as plain strings; buildCondition upper-cases them
			// for LIKE-style comparisons and for EQUALS on non-metric STRING filters.
			filter.setConditionValue(item.has("conditionValue") ? item.get("conditionValue").getAsString() : null);
			filter.setSecondValue(item.has("secondValue") ? item.get("secondValue").getAsString() : null);
		}

		// Period bounds are parsed whatever the filter type: a DATE type gives a date-only value
		// and every other type is parsed with the datetime pattern. buildPreparedFilter uses them
		// in period mode (4) as the >= lower bound and the <= upper bound.
		if(item.has("periodValue")) {
			Object pValIni = null;
			if("Date".equalsIgnoreCase(filter.getType())) {
				pValIni = new TimeUtils.OnlyDate(dtFormat.parse(item.get("periodValue").getAsString()).getTime());
			} else {
				pValIni = new Timestamp(dhFormat.parse(item.get("periodValue").getAsString()).getTime());
			}
			filter.setPeriodValue(pValIni);
		}
		
		if(item.has("secondPeriodValue")) {
			Object pValFim = null;
			if("Date".equalsIgnoreCase(filter.getType())) {
				pValFim = new TimeUtils.OnlyDate(dtFormat.parse(item.get("secondPeriodValue").getAsString()).getTime());
			} else {
				pValFim = new Timestamp(dhFormat.parse(item.get("secondPeriodValue").getAsString()).getTime());
			}
			
			filter.setSecondPeriodValue(pValFim);
		}

		// A reference is used only when it carries a resolvedValue object; that object must have
		// dtIni, and dtEnd is optional. buildPreparedFilter renders BETWEEN when dtEnd is set and
		// equality otherwise.
		if(item.has("reference") ) {
			JsonObject referenceJson = item.get("reference").getAsJsonObject();
			if(referenceJson.has("resolvedValue")) {
				Filter.Reference reference = new Filter.Reference();
				JsonObject referenceValuesJson = referenceJson.get("resolvedValue").getAsJsonObject();
				if ("Date".equalsIgnoreCase(filter.getType())) {
					// For DATE filters the bounds are parsed date-only but stored as Timestamp,
					// with time at midnight in the JVM default zone.
					reference.setDtIni(new Timestamp(dtFormat.parse(referenceValuesJson.get("dtIni").getAsString()).getTime()));
					if(referenceValuesJson.has("dtEnd"))
						reference.setDtEnd(new Timestamp(dtFormat.parse(referenceValuesJson.get("dtEnd").getAsString()).getTime()));
				} else {
					reference.setDtIni(new Timestamp(dhFormat.parse(referenceValuesJson.get("dtIni").getAsString()).getTime()));
					if(referenceValuesJson.has("dtEnd"))
						reference.setDtEnd(new Timestamp(dhFormat.parse(referenceValuesJson.get("dtEnd").getAsString()).getTime()));
				}
				filter.setReference(reference);
			}
		}

		// Each element is first taken as a string; for DATE and DATETIME or HORA types a parse is
		// tried. A value that does not parse, such as a period label, stays as its string, because
		// the ParseException is caught and ignored.
		if(item.has("interationValues") ) {
			JsonArray interationValues = item.get("interationValues").getAsJsonArray();
				for (int i = 0; i < interationValues.size(); i++) {
					Object value = interationValues.get(i).getAsString();
					// The type was upper-cased in build, so equalsIgnoreCase is what lets these
					// mixed-case literals match.
					if ("Date".equalsIgnoreCase(filter.getType())) {
						try {
							value = new TimeUtils.OnlyDate(dtFormat.parse(interationValues.get(i).getAsString()).getTime());
						} catch (ParseException e) {
						}
					} else if ("DateTime".equalsIgnoreCase(filter.getType()) || "Hora".equalsIgnoreCase(filter.getType())) {
						try {
							value = new Timestamp(dhFormat.parse(interationValues.get(i).getAsString()).getTime());
						} catch (ParseException e) {
						}
					}

					// Values are appended to the list the Filter already holds, so the drill-down
					// values added below end up in the same list after these.
					filter.getInterationValues().add(value);
				}
		}
		
		// dataProvider may be a single string or an array of strings; both end up as entries in
		// the name list, and buildPreparedFilter writes one set of clauses per entry.
		if(item.has("dataProvider") ) {
			if(item.get("dataProvider").isJsonArray()) {
				JsonArray dataProvider = item.get("dataProvider").getAsJsonArray();
				for (int i = 0; i < dataProvider.size(); i++) {
					String value = dataProvider.get(i).getAsString();
					filter.getDataProviderName().add(value);
				}
			}else {
				filter.getDataProviderName().add(item.get("dataProvider").getAsString());
			}
		}

		// Drill-down values share the iteration list. An empty string is added as "" with no parse
		// attempt, while other values get the same date or datetime parse as the iteration values.
		if(item.has("drillDownFilterValues")) {
			JsonArray drillDownFilterValues = item.get("drillDownFilterValues").getAsJsonArray();
				for (int i = 0; i < drillDownFilterValues.size(); i++) {
					Object value = drillDownFilterValues.get(i).getAsString();
					if (!"".equals(value)) {
						if ("Date".equalsIgnoreCase(filter.getType())) {
							try {
								value = new TimeUtils.OnlyDate(dtFormat.parse(drillDownFilterValues.get(i).getAsString()).getTime());
							} catch (ParseException e) {
							}
						} else if ("DateTime".equalsIgnoreCase(filter.getType())
								|| "Hora".equalsIgnoreCase(filter.getType())) {
							try {
								value = new Timestamp(dhFormat.parse(drillDownFilterValues.get(i).getAsString()).getTime());
							} catch (ParseException e) {
							}
						}
					}
					filter.getInterationValues().add(value);
				}
		}

		// Only multi-list filters (type "1") that carry a "value" array get both a parameter list
		// (values) and a ready-made literal list (value). The literal list is what
		// buildFilterWhere later places inside IN ( ... ).
		if(MULTLIST_MODE.equals(filter.getFilterType()) && item.has("value")) {
			StringBuffer valuesBuff = new StringBuffer();
			JsonArray jsonValues = item.get("value").getAsJsonArray();
				// Each entry is stored raw in values and appended quoted to the buffer. For
				// example ["A", "O'B"] gives values [A, O'B] and the value text 'A', 'O''B'.
				for (int i = 0; i < jsonValues.size(); i++) {
					filter.getValues().add(jsonValues.get(i).getAsString());
					if(valuesBuff.length() > 0)
						valuesBuff.append(", ");
					
					// quotes are doubled because this list is embedded as SQL literals
					valuesBuff.append("'").append(jsonValues.get(i).getAsString().replace("'", "''")).append("'");
				}

			// If the array is empty the literal list is "", which buildFilterWhere treats as no
			// filter.
			filter.setValue(valuesBuff.toString());
		}

		return filter;
	}

	/**
	 * Builds one PreparedFilter for all data providers of the filter. For each provider it first
	 * writes an IN clause over the iteration values, choosing the column expression from the date
	 * option, the cube's drill-down depth and the interaction flags. It then adds the clause for
	 * the filter type. Parameters are added in the same order as their ? markers.
	 */
	public static PreparedFilter buildPreparedFilter(Filter filter, JdbcWrapper JDBC, Cube cube) {
		
		// Must come before any call into buildExpression, which reads the static field to decide
		// between MEDIAN and AVG.
		jdbc = JDBC;
		PreparedFilter prepFilter = new PreparedFilter();
		// Set to true only in the multi-level drill-down branch, where each drill-down writes its
		// own IN clause and adds its own parameters; it then stops the generic IN clause at the
		// end of the block.
		Boolean drillDownHO = false;
		// Called for its exception: a filter name that is not a plain identifier throws
		// IllegalArgumentException before any SQL is written, because the name is concatenated
		// directly into the SQL.
		sqlIdentifier(filter.getName());
		for (String dataProviderName : filter.getDataProviderName()) {
			// Each data provider name is checked the same way, since it is written as the table
			// qualifier in provider.column.
			sqlIdentifier(dataProviderName);

			if (!filter.getInterationValues().isEmpty()) {

				// This compares with equals, unlike the substring test in build, so only the exact
				// types DATE and DATETIME get period bucket expressions; every other type uses the
				// bare column.
				if ("DATE".equals(filter.getType()) || "DATETIME".equals(filter.getType())) {
					// A date option that is set and is not the day-level option selects a bucket
					// expression that formats the column the way the period labels are written.
					// Null, empty or day-level options fall to the drill-down and interaction
					// logic below.
					if (filter.getDateOption() != null && !filter.getDateOption().equals("") && !filter.getDateOption().contains("DD/MM/YYYY")) {
						drillDownHO = false;							
						// Month-level labels are two-digit month, slash, four-digit year, e.g.
						// 03/2021, in each of the three dialects. An option matching none of these
						// tests appends no expression before the IN clause.
						if ("MM/YYYY (01/1999)".equals(filter.getDateOption())) {
							if (jdbc.isMysql())
								prepFilter.getSql().append(" DATE_FORMAT(").append(dataProviderName).append(".").append(filter.getName()).append(", '%m/%Y')");
							else if (jdbc.isOracle())
								prepFilter.getSql().append(" TO_CHAR(").append(dataProviderName).append(".").append(filter.getName()).append(", 'MM/YYYY')");
							else if (jdbc.isSQLServer())
								prepFilter.getSql().append(" FORMAT (").append(dataProviderName).append(".").append(filter.getName()).append(", 'MM/yyyy')");
						} else if (filter.getDateOption().contains("s/Ano (Jan/99)")) {
							// Month abbreviation and two-digit year, e.g. Jan/99. The abbreviation
							// language follows each database's own settings.
							if (jdbc.isMysql())
								prepFilter.getSql().append(" DATE_FORMAT(").append(dataProviderName).append(".").append(filter.getName()).append(", '%b/%y')");
							else if (jdbc.isOracle())
								prepFilter.getSql().append(" TO_CHAR(").append(dataProviderName).append(".").append(filter.getName()).append(", 'MON/RR')");
							else if (jdbc.isSQLServer())
								prepFilter.getSql().append(" FORMAT (").append(dataProviderName).append(".").append(filter.getName()).append(", 'MMM/yy')");
						} else if ("Ano (1999)".equals(filter.getDateOption())) {
							// Year labels are just the four-digit year, so the parameters must be
							// strings such as "2021", not dates.
							if (jdbc.isMysql())
								prepFilter.getSql().append(" DATE_FORMAT(").append(dataProviderName).append(".").append(filter.getName()).append(", '%Y')");
							else if (jdbc.isOracle())
								prepFilter.getSql().append(" TO_CHAR(").append(dataProviderName).append(".").append(filter.getName()).append(", 'YYYY')");
							else if (jdbc.isSQLServer())
								prepFilter.getSql().append(" FORMAT (").append(dataProviderName).append(".").append(filter.getName()).append(", 'yyyy')");
						} else if (filter.getDateOption().contains("Bimestre")) {
							// Bimonthly bucket: months 11-12 give 6, 9-10 give 5, 7-8 give 4, 5-6
							// give 3, 3-4 give 2 and 1-2 give 1. For example July 2021 renders as
							// "4 Bi/2021". The same nesting is written as IF in MySQL, CASE in
							// Oracle and IIF in SQL Server.
							if (jdbc.isMysql())
								prepFilter.getSql()
										.append("CONCAT(IF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 10, '6', IF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 8, '5', IF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 6, '4', IF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 4, '3', IF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 2, '2', '1'))))), ' Bi/', DATE_FORMAT(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", '%Y'))");
							else if (jdbc.isOracle())
								prepFilter.getSql()
										.append("(CASE WHEN EXTRACT(MONTH FROM ")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(") > 10 THEN '6' WHEN EXTRACT(MONTH FROM ")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(") > 8 THEN '5' WHEN EXTRACT(MONTH FROM ")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(") > 6 THEN '4' WHEN EXTRACT(MONTH FROM ")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(") > 4 THEN '3' WHEN EXTRACT(MONTH FROM ")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(") > 2 THEN '2' ELSE '1' END)||' Bi/'||TO_CHAR(")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(", 'YYYY')");
							else if (jdbc.isSQLServer())
								prepFilter.getSql()
										.append("CONCAT(IIF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 10, '6', IIF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 8, '5', IIF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 6, '4', IIF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 4, '3', IIF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 2, '2', '1'))))), ' Bi/', FORMAT (")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'yyyy'))");
						} else if (filter.getDateOption().contains("Trimestre")) {
							// Quarter label from the database's own quarter function, e.g. August
							// 2021 gives "3 Tri/2021".
							if (jdbc.isMysql())
								prepFilter.getSql()
										.append("CONCAT(QUARTER(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append("), ' Tri/', DATE_FORMAT(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", '%Y'))");
							else if (jdbc.isOracle())
								prepFilter.getSql()
										.append("TO_CHAR(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'Q')||' Tri/'||TO_CHAR(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'YYYY')");
							else if (jdbc.isSQLServer())
								prepFilter.getSql()
										.append("CONCAT(DATEPART(qq, ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append("), ' Tri/', FORMAT (")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'yyyy'))");
						} else if (filter.getDateOption().contains("Quadrimestre")) {
							// Four-month bucket: months 9-12 give 3, 5-8 give 2 and 1-4 give 1, so
							// May 2021 renders as "2 Qua/2021".
							if (jdbc.isMysql())
								prepFilter.getSql()
										.append("CONCAT(IF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 8, '3', IF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 4, '2', '1')), ' Qua/', DATE_FORMAT(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", '%Y'))");
							else if (jdbc.isOracle())
								prepFilter.getSql()
										.append("(CASE WHEN EXTRACT(MONTH FROM ")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(") > 8 THEN '3' WHEN EXTRACT(MONTH FROM ")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(") > 4 THEN '2' ELSE '1' END)||' Qua/'||TO_CHAR(")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(", 'YYYY')");
							else if (jdbc.isSQLServer())
								prepFilter.getSql()
										.append("CONCAT(IIF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 8, '3', IIF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 4, '2', '1')), ' Qua/', FORMAT (")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'yyyy'))");
						} else if (filter.getDateOption().contains("Semestre")) {
							// Half-year bucket: months up to 6 give 1 and the rest give 2, e.g. "2
							// Sem/2021" for October.
							if (jdbc.isMysql())
								prepFilter.getSql()
										.append("CONCAT(IF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") <= 6, '1', '2'), ' Sem/', DATE_FORMAT(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", '%Y'))");
							else if (jdbc.isOracle())
								prepFilter.getSql()
										.append("(CASE WHEN EXTRACT(MONTH FROM ")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(") <= 6 THEN '1' ELSE '2' END)||' Sem/'||TO_CHAR(")
										.append(dataProviderName).append(".").append(filter.getName())
										.append(", 'YYYY')");
							else if (jdbc.isSQLServer())
								prepFilter.getSql()
										.append("CONCAT(IIF(MONTH(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") <= 6, '1', '2'), ' Sem/', FORMAT (")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'yyyy'))");
						}
					} else {
						// With more than one drill-down level on the cube, each stored drill-down
						// value gets its own bucket expression and IN clause, joined with AND. The
						// bucket is guessed from the label text: "Sem", "Qua", "Tri" and "Bi" are
						// checked in that order, then length 4 for a year and length 7 for
						// MM/YYYY.
						if (cube.getDrillDown().size() > 1) {
							drillDownHO = true;
							List<Object> paramsHO = new ArrayList<>();

							// When the filter has no drill-down array, no SQL is written in this
							// branch and, because drillDownHO is true, the generic IN clause is
							// skipped as well.
							if(filter.getDrillDowns() != null)
								for (int i = 0; i < filter.getDrillDowns().size(); i++) {
									// Leading and trailing single or double quotes are stripped
									// before the value is bound, so "'2021'" becomes 2021.
									paramsHO.add(filter.getDrillDowns().get(i).getAsString().replaceAll("^[\"']+|[\"']+$", ""));
									// The first drill-down gets no connective; each later one is
									// joined to the previous clause with AND.
									if(i > 0)
										prepFilter.getSql().append(" AND ");
									if (filter.getDrillDowns().get(i).getAsString().contains("Sem")) {
										if (jdbc.isMysql())
											prepFilter.getSql()
													.append("CONCAT(IF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") <= 6, '1', '2'), ' Sem/', DATE_FORMAT(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(", '%Y'))");
										else if (jdbc.isOracle())
											prepFilter.getSql()
													.append("(CASE WHEN EXTRACT(MONTH FROM ")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(") <= 6 THEN '1' ELSE '2' END)||' Sem/'||TO_CHAR(")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(", 'YYYY')");
										else if (jdbc.isSQLServer())
											prepFilter.getSql()
													.append("CONCAT(IIF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") <= 6, '1', '2'), ' Sem/', FORMAT (")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(", 'yyyy'))");
									} else if (filter.getDrillDowns().get(i).getAsString().contains("Qua")) {
										if (jdbc.isMysql())
											prepFilter.getSql()
													.append("CONCAT(IF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 8, '3', IF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 4, '2', '1')), ' Qua/', DATE_FORMAT(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(", '%Y'))");
										else if (jdbc.isOracle())
											prepFilter.getSql()
													.append("(CASE WHEN EXTRACT(MONTH FROM ")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(") > 8 THEN '3' WHEN EXTRACT(MONTH FROM ")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(") > 4 THEN '2' ELSE '1' END)||' Qua/'||TO_CHAR(")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(", 'YYYY')");
										else if (jdbc.isSQLServer())
											prepFilter.getSql()
													.append("CONCAT(IIF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 8, '3', IIF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 4, '2', '1')), ' Qua/', FORMAT (")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(", 'yyyy'))");
									} else if (filter.getDrillDowns().get(i).getAsString().contains("Tri")) {
										if (jdbc.isMysql())
											prepFilter.getSql()
													.append("CONCAT(QUARTER(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append("), ' Tri/', DATE_FORMAT(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(", '%Y'))");
										else if (jdbc.isOracle())
											prepFilter.getSql()
													.append("TO_CHAR(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(", 'Q')||' Tri/'||TO_CHAR(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(", 'YYYY')");
										else if (jdbc.isSQLServer())
											prepFilter.getSql()
													.append("CONCAT(DATEPART(qq, ")
														.append(dataProviderName).append(".").append(filter.getName())
														.append("), ' Tri/', FORMAT (")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(", 'yyyy'))");
									} else if (filter.getDrillDowns().get(i).getAsString().contains("Bi")) {
										if (jdbc.isMysql())
											prepFilter.getSql()
													.append("CONCAT(IF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 10, '6', IF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 8, '5', IF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 6, '4', IF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 4, '3', IF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 2, '2', '1'))))), ' Bi/', DATE_FORMAT(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(", '%Y'))");
										else if (jdbc.isOracle())
											prepFilter.getSql()
													.append("(CASE WHEN EXTRACT(MONTH FROM ")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(") > 10 THEN '6' WHEN EXTRACT(MONTH FROM ")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(") > 8 THEN '5' WHEN EXTRACT(MONTH FROM ")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(") > 6 THEN '4' WHEN EXTRACT(MONTH FROM ")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(") > 4 THEN '3' WHEN EXTRACT(MONTH FROM ")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(") > 2 THEN '2' ELSE '1' END)||' Bi/'||TO_CHAR(")
													.append(dataProviderName).append(".").append(filter.getName())
													.append(", 'YYYY')");
										else if (jdbc.isSQLServer())
											prepFilter.getSql()
													.append("CONCAT(IIF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 10, '6', IIF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 8, '5', IIF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 6, '4', IIF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 4, '3', IIF(MONTH(")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(") > 2, '2', '1'))))), ' Bi/', FORMAT (")
														.append(dataProviderName).append(".").append(filter.getName())
														.append(", 'yyyy'))");
									} else if (filter.getDrillDowns().get(i).getAsString().length() == 4) {
										// A four-character label is treated as a year, e.g.
										// "2021", and compared with the column formatted as a
										// four-digit year.
										if (jdbc.isMysql())
											prepFilter.getSql().append(" DATE_FORMAT(").append(dataProviderName).append(".").append(filter.getName()).append(", '%Y')");
										else if (jdbc.isOracle())
											prepFilter.getSql().append(" TO_CHAR(").append(dataProviderName).append(".").append(filter.getName()).append(", 'YYYY')");
										else if (jdbc.isSQLServer())
											prepFilter.getSql().append(" FORMAT (").append(dataProviderName).append(".").append(filter.getName()).append(", 'yyyy')");
									} else if (filter.getDrillDowns().get(i).getAsString().length() == 7) {
										// A seven-character label is treated as month and year,
										// e.g. "03/2021", and matched against the MM/YYYY form.
										if (jdbc.isMysql())
											prepFilter.getSql().append(" DATE_FORMAT(").append(dataProviderName).append(".").append(filter.getName()).append(", '%m/%Y')");
										else if (jdbc.isOracle())
											prepFilter.getSql().append(" TO_CHAR(").append(dataProviderName).append(".").append(filter.getName()).append(", 'MM/YYYY')");
										else if (jdbc.isSQLServer())
											prepFilter.getSql().append(" FORMAT (").append(dataProviderName).append(".").append(filter.getName()).append(", 'MM/yyyy')");
									} else if ("DATETIME".equals(filter.getType())) {
										// A DATETIME label that fits no bucket is compared with
										// the raw column; a DATE label is compared with onlyDate
										// applied to the column.
										prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName());
									} else {
										prepFilter.getSql().append(" onlyDate( ").append(dataProviderName).append(".").append(filter.getName()).append(" )");
									}
									// The number of ? markers comes from the size of the iteration
									// value list, while the values bound for this branch are the
									// stripped drill-down strings added at the end of the loop.
									prepFilter.getSql().append(" IN (").append(getParametersPlaceHolder(filter.getInterationValues())).append(")");
								}
	
								// All drill-down parameters are added once, after the loop, in the
								// same order as their clauses were written.
								prepFilter.addAllParams(paramsHO);
						}else if (filter.getItemHO() != null && filter.getDdInteraction() == null) {
							drillDownHO = false;
							if ("MÃªs".equals(filter.getItemHO().get("name").getAsString())) {
								if (jdbc.isMysql())
									prepFilter.getSql().append(" DATE_FORMAT(").append(dataProviderName).append(".").append(filter.getName()).append(", '%m/%Y')");
								else if (jdbc.isOracle())
									prepFilter.getSql().append(" TO_CHAR(").append(dataProviderName).append(".").append(filter.getName()).append(", 'MM/YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql().append(" FORMAT (").append(dataProviderName).append(".").append(filter.getName()).append(", 'MM/yyyy')");
							} else if ("Ano".equals(filter.getItemHO().get("name").getAsString())) {
								if (jdbc.isMysql())
									prepFilter.getSql().append(" DATE_FORMAT(").append(dataProviderName).append(".").append(filter.getName()).append(", '%Y')");
								else if (jdbc.isOracle())
									prepFilter.getSql().append(" TO_CHAR(").append(dataProviderName).append(".").append(filter.getName()).append(", 'YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql().append(" FORMAT (").append(dataProviderName).append(".").append(filter.getName()).append(", 'yyyy')");
							} else if ("Bimestre".equals(filter.getItemHO().get("name").getAsString())) {
								if (jdbc.isMysql())
									prepFilter.getSql()
											.append("CONCAT(IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 10, '6', IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 8, '5', IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 6, '4', IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 4, '3', IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 2, '2', '1'))))), ' Bi/', DATE_FORMAT(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", '%Y'))");
								else if (jdbc.isOracle())
									prepFilter.getSql()
											.append("(CASE WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 10 THEN '6' WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 8 THEN '5' WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 6 THEN '4' WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 4 THEN '3' WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 2 THEN '2' ELSE '1' END)||' Bi/'||TO_CHAR(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql()
											.append("CONCAT(IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 10, '6', IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 8, '5', IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 6, '4', IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 4, '3', IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 2, '2', '1'))))), ' Bi/', FORMAT (")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'yyyy'))");
							} else if ("Trimestre".equals(filter.getItemHO().get("name").getAsString())) {
								if (jdbc.isMysql())
									prepFilter.getSql()
											.append("CONCAT(QUARTER(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append("), ' Tri/', DATE_FORMAT(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", '%Y'))");
								else if (jdbc.isOracle())
									prepFilter.getSql()
											.append("TO_CHAR(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'Q')||' Tri/'||TO_CHAR(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql()
											.append("CONCAT(DATEPART(qq, ")
												.append(dataProviderName).append(".").append(filter.getName())
												.append("), ' Tri/', FORMAT (")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'yyyy'))");
							} else if ("Quadrimestre".equals(filter.getItemHO().get("name").getAsString())) {
								if (jdbc.isMysql())
									prepFilter.getSql()
											.append("CONCAT(IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 8, '3', IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 4, '2', '1')), ' Qua/', DATE_FORMAT(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", '%Y'))");
								else if (jdbc.isOracle())
									prepFilter.getSql()
											.append("(CASE WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 8 THEN '3' WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 4 THEN '2' ELSE '1' END)||' Qua/'||TO_CHAR(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql()
											.append("CONCAT(IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 8, '3', IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 4, '2', '1')), ' Qua/', FORMAT (")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'yyyy'))");
							} else if ("Semestre".equals(filter.getItemHO().get("name").getAsString())) {
								if (jdbc.isMysql())
									prepFilter.getSql()
											.append("CONCAT(IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") <= 6, '1', '2'), ' Sem/', DATE_FORMAT(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", '%Y'))");
								else if (jdbc.isOracle())
									prepFilter.getSql()
											.append("(CASE WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") <= 6 THEN '1' ELSE '2' END)||' Sem/'||TO_CHAR(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql()
											.append("CONCAT(IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") <= 6, '1', '2'), ' Sem/', FORMAT (")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'yyyy'))");
							} else if ("DATETIME".equals(filter.getType())) {
								prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName());
							} else {
								prepFilter.getSql().append(" onlyDate( ").append(dataProviderName).append(".").append(filter.getName()).append(" )");
							}
						} else if (filter.getDdInteraction() != null && filter.getDdInteraction()) {
							if (filter.getInterationValues().get(0).toString().contains("Sem")) {
								if (jdbc.isMysql())
									prepFilter.getSql()
											.append("CONCAT(IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") <= 6, '1', '2'), ' Sem/', DATE_FORMAT(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", '%Y'))");
								else if (jdbc.isOracle())
									prepFilter.getSql()
											.append("(CASE WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") <= 6 THEN '1' ELSE '2' END)||' Sem/'||TO_CHAR(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql()
											.append("CONCAT(IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") <= 6, '1', '2'), ' Sem/', FORMAT (")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'yyyy'))");
							} else if (filter.getInterationValues().get(0).toString().contains("Qua")) {
								if (jdbc.isMysql())
									prepFilter.getSql()
											.append("CONCAT(IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 8, '3', IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 4, '2', '1')), ' Qua/', DATE_FORMAT(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", '%Y'))");
								else if (jdbc.isOracle())
									prepFilter.getSql()
											.append("(CASE WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 8 THEN '3' WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 4 THEN '2' ELSE '1' END)||' Qua/'||TO_CHAR(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql()
											.append("CONCAT(IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 8, '3', IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 4, '2', '1')), ' Qua/', FORMAT (")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'yyyy'))");
							} else if (filter.getInterationValues().get(0).toString().contains("Tri")) {
								if (jdbc.isMysql())
									prepFilter.getSql()
											.append("CONCAT(QUARTER(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append("), ' Tri/', DATE_FORMAT(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", '%Y'))");
								else if (jdbc.isOracle())
									prepFilter.getSql()
											.append("TO_CHAR(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'Q')||' Tri/'||TO_CHAR(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql()
											.append("CONCAT(DATEPART(qq, ")
												.append(dataProviderName).append(".").append(filter.getName())
												.append("), ' Tri/', FORMAT (")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'yyyy'))");
							} else if (filter.getInterationValues().get(0).toString().contains("Bi")) {
								if (jdbc.isMysql())
									prepFilter.getSql()
											.append("CONCAT(IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 10, '6', IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 8, '5', IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 6, '4', IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 4, '3', IF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 2, '2', '1'))))), ' Bi/', DATE_FORMAT(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", '%Y'))");
								else if (jdbc.isOracle())
									prepFilter.getSql()
											.append("(CASE WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 10 THEN '6' WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 8 THEN '5' WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 6 THEN '4' WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 4 THEN '3' WHEN EXTRACT(MONTH FROM ")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(") > 2 THEN '2' ELSE '1' END)||' Bi/'||TO_CHAR(")
											.append(dataProviderName).append(".").append(filter.getName())
											.append(", 'YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql()
											.append("CONCAT(IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 10, '6', IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 8, '5', IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 6, '4', IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 4, '3', IIF(MONTH(")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(") > 2, '2', '1'))))), ' Bi/', FORMAT (")
												.append(dataProviderName).append(".").append(filter.getName())
												.append(", 'yyyy'))");
							} else if (filter.getInterationValues().get(0).toString().length() == 4) {
								// Four characters is read as a year label, e.g. "2020", and seven
								// as MM/YYYY.
								if (jdbc.isMysql())
									prepFilter.getSql().append(" DATE_FORMAT(").append(dataProviderName).append(".").append(filter.getName()).append(", '%Y')");
								else if (jdbc.isOracle())
									prepFilter.getSql().append(" TO_CHAR(").append(dataProviderName).append(".").append(filter.getName()).append(", 'YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql().append(" FORMAT (").append(dataProviderName).append(".").append(filter.getName()).append(", 'yyyy')");
							} else if (filter.getInterationValues().get(0).toString().length() == 7) {
								if (jdbc.isMysql())
									prepFilter.getSql().append(" DATE_FORMAT(").append(dataProviderName).append(".").append(filter.getName()).append(", '%m/%Y')");
								else if (jdbc.isOracle())
									prepFilter.getSql().append(" TO_CHAR(").append(dataProviderName).append(".").append(filter.getName()).append(", 'MM/YYYY')");
								else if (jdbc.isSQLServer())
									prepFilter.getSql().append(" FORMAT (").append(dataProviderName).append(".").append(filter.getName()).append(", 'MM/yyyy')");
							} else if ("DATETIME".equals(filter.getType())) {
								prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName());
							} else {
								prepFilter.getSql().append(" onlyDate( ").append(dataProviderName).append(".").append(filter.getName()).append(" )");
							}
						} else if ("DATETIME".equals(filter.getType())) {
							prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName());
						} else {
							prepFilter.getSql().append(" onlyDate( ").append(dataProviderName).append(".").append(filter.getName()).append(" )");
						}
					}
				} else {
					// Types other than DATE and DATETIME, including DATA and HORA from build's
					// substring test, compare the bare column with the values as they were parsed.
					drillDownHO = false;
					prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName());
				}

				// One ? per iteration value, bound in list order. For example three values give
				// "provider.NAME IN (?,?,?)" plus three parameters.
				if(!drillDownHO) {
					prepFilter.getSql().append(" IN (").append(getParametersPlaceHolder(filter.getInterationValues())).append(")");
					prepFilter.addAllParams(filter.getInterationValues());
				}
			}

			// With no filter type the method returns here, right after the first data provider's
			// iteration clause, so later providers are not processed.
			if (filter.getFilterType() == null)
				return prepFilter;

			// The multi-list mode binds each selected value as a parameter. It joins with AND only
			// when an iteration clause has already been written, so the fragment never starts with
			// a dangling AND.
			if (MULTLIST_MODE.equals(filter.getFilterType())) {
				if (!filter.getValues().isEmpty()) {
					if (prepFilter.getSql().length() > 0)
						prepFilter.getSql().append(" AND ");

					prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName()).append(" IN (")
							.append(getParametersPlaceHolder(filter.getValues())).append(")");
					prepFilter.addAllParams(filter.getValues());
				}
			} else if (REFERENCE_MODE.equals(filter.getFilterType()) && filter.getReference() != null) {
				if (prepFilter.getSql().length() > 0)
					prepFilter.getSql().append(" AND ");
				
				Filter.Reference ref = filter.getReference();
				if (ref.getDtEnd() != null) {
					prepFilter.getSql().append("onlyDate(").append(dataProviderName).append(".").append(filter.getName()).append(") BETWEEN  onlyDate(?) AND onlyDate(?) ");
					prepFilter.getParams().add(ref.getDtIni());
					prepFilter.getParams().add(ref.getDtEnd());
				} else {
					prepFilter.getSql().append(" onlyDate(").append(dataProviderName).append(".").append(filter.getName()).append(") =  onlyDate(?) ");
					prepFilter.getParams().add(ref.getDtIni());
				}
			} else if (CONDITION_MODE.equals(filter.getFilterType())) {
				if (prepFilter.getSql().length() > 0)
					prepFilter.getSql().append(" AND ");
	
				buildCondition(prepFilter, filter, filter.getCondition(), filter.getConditionValue(), dataProviderName);
	
				if (filter.getSecondCondition() != null && !"".equals(filter.getSecondCondition())) {
					// sqlConnective accepts only AND or OR (any case, surrounding spaces trimmed)
					// and throws otherwise, so the connective text from the JSON is never written
					// into the SQL unchecked.
					prepFilter.getSql().append(" ").append(sqlConnective(filter.getConditionAndOr())).append(" ");
					buildCondition(prepFilter, filter, filter.getSecondCondition(), filter.getSecondValue(), dataProviderName);
				}
			} else if (PERIOD_MODE.equals(filter.getFilterType())) {
				if (prepFilter.getSql().length() > 0)
					prepFilter.getSql().append(" AND ");
				
				 if(filter.getPeriodValue() != null && !"".equals(filter.getPeriodValue())) {
					 buildCondition(prepFilter, filter, "BIGGER_THAN_OR_EQUALS", filter.getPeriodValue(), dataProviderName);
				 }
				 
				 if(filter.getSecondPeriodValue() != null && !"".equals(filter.getSecondPeriodValue())) {
					 if(filter.getPeriodValue() != null && !"".equals(filter.getPeriodValue()))
						 prepFilter.getSql().append(" ").append("AND").append(" ");

					 buildCondition(prepFilter, filter, "SMALLER_THAN_OR_EQUALS", filter.getSecondPeriodValue(), dataProviderName);
				 }
			}
		}

		return prepFilter;
	}

	/**
	 * The condition string must be the exact name of a FilterTypes constant; valueOf throws
	 * IllegalArgumentException for other names and NullPointerException for null. The constant's
	 * id then selects the case. Each case writes the column expression and adds at most one
	 * parameter. The value is dereferenced for the LIKE cases and for EQUALS on STRING filters, so
	 * it must not be null there.
	 */
	private static void buildCondition(PreparedFilter prepFilter, Filter filter, String condition, Object value, String dataProviderName) {

		switch (FilterTypes.valueOf(condition).getId()) {

		// Contains-match is case-insensitive because the column is wrapped in UPPER and the value
		// is upper-cased and wrapped in %, e.g. "ab" gives "%AB%".
		case LIKE:
			prepFilter.getSql().append("UPPER(").append(dataProviderName).append(".").append(filter.getName()).append(") LIKE ? ");
			prepFilter.getParams().add("%" + value.toString().toUpperCase() + "%");
		break;
		case NOT_LIKE:
			prepFilter.getSql().append("UPPER(").append(dataProviderName).append(".").append(filter.getName()).append(") NOT LIKE ? ");
			prepFilter.getParams().add("%" + value.toString().toUpperCase() + "%");
		break;
		// Prefix match only: the % goes after the value, so "ab" gives "AB%".
		case STARTS_WITH:
			prepFilter.getSql().append("UPPER(").append(dataProviderName).append(".").append(filter.getName()).append(") LIKE ? ");
			prepFilter.getParams().add(value.toString().toUpperCase() + "%");
		break;
		case NOT_STARTS_WITH:
			prepFilter.getSql().append("UPPER(").append(dataProviderName).append(".").append(filter.getName()).append(") NOT LIKE  ? ");
			prepFilter.getParams().add(value.toString().toUpperCase() + "%");
		break;
		// Numeric, decimal, metric-string and date types are wrapped in the filter's aggregation,
		// if any. Other types are wrapped in UPPER, and for non-metric STRING filters the value is
		// upper-cased too so that the two sides match case-insensitively.
		case EQUALS:
			buildExpression(prepFilter, filter, " = ? ", "NUMBER".equals(filter.getType())
					|| "DECIMAL".equals(filter.getType()) || ("STRING".equals(filter.getType()) && "METRICS".equals(filter.getMetatype())) 
					|| "Date".equalsIgnoreCase(filter.getType()) || "Datetime".equalsIgnoreCase(filter.getType())
					? filter.getAggregation() : "UPPER", dataProviderName);

			if ("STRING".equals(filter.getType()) && !"METRICS".equals(filter.getMetatype()))
				prepFilter.getParams().add(value.toString().toUpperCase());
			else
				prepFilter.getParams().add(value);					
		break;
		// The inequality and range cases from here on use the aggregation as the wrapper, which
		// may be null and then leaves the column bare.
		case NOT_EQUALS:
			buildExpression(prepFilter, filter, " <> ? ", filter.getAggregation(), dataProviderName);
			prepFilter.getParams().add(value);
		break;
		// Metric filters that are not page filters test the aggregated expression; page filters
		// and dimension filters test the raw column.
		case NULL:
			if("METRICS".equals(filter.getMetatype()) && !filter.isPageFilter())
				buildExpression(prepFilter, filter, " IS NULL ", filter.getAggregation(), dataProviderName);
			else
				prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName()).append(" IS NULL ");
		break;
		case NOT_NULL:
			if("METRICS".equals(filter.getMetatype()) && !filter.isPageFilter())
				buildExpression(prepFilter, filter, " IS NOT NULL ", filter.getAggregation(), dataProviderName);
			else
				prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName()).append(" IS NOT NULL ");
		break;
		case BIGGER_THAN:
			buildExpression(prepFilter, filter, " > ? ", filter.getAggregation(), dataProviderName);
			prepFilter.getParams().add(value);
		break;
		case BIGGER_THAN_OR_EQUALS:
			buildExpression(prepFilter, filter, " >= ? ", filter.getAggregation(), dataProviderName);
			prepFilter.getParams().add(value);
		break;
		case SMALLER_THAN:
			buildExpression(prepFilter, filter, " < ? ", filter.getAggregation(), dataProviderName);
			prepFilter.getParams().add(value);
		break;
		case SMALLER_THAN_OR_EQUALS:
			buildExpression(prepFilter, filter, " <= ? ", filter.getAggregation(), dataProviderName);
			prepFilter.getParams().add(value);
		break;
		// A single ? is written inside the parentheses and a single value is bound, whatever that
		// value holds.
		case NOT_IN:
			if("METRICS".equals(filter.getMetatype()) && !filter.isPageFilter())
				buildExpression(prepFilter, filter, " NOT IN ( ? ) ", filter.getAggregation(), dataProviderName);
			else
				prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName()).append(" NOT IN ( ? ) ");

			prepFilter.getParams().add(value);
		break;
		default:
			prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName()).append(" 1 = 1 ");
		}
	}

	/**
	 * Writes the left-hand side of a comparison as optional ROUND, optional aggregate, then the
	 * column, followed by the operator text. For example a DECIMAL filter with aggregation SUM, 2
	 * decimals, provider P and name VAL, with " >= ? ", gives "ROUND(SUM( P.VAL ) ,2) >= ? ". It
	 * reads the static jdbc field, so it relies on buildPreparedFilter having set it.
	 */
	private static void buildExpression(PreparedFilter prepFilter, Filter filter, String expression, String function, String dataProviderName) {

		if("DECIMAL".equalsIgnoreCase(filter.getType()))
			prepFilter.getSql().append("ROUND(");
		
		// DISTCOUNT and MEDIAN are mapped to SQL forms; MEDIAN becomes AVG outside Oracle. Any
		// other function name must pass sqlIdentifier, so text such as "SUM(x)" throws instead of
		// being written into the SQL.
		if (function != null) {
			if ("DISTCOUNT".equalsIgnoreCase(function))
				prepFilter.getSql().append("COUNT(DISTINCT ");
			else if("MEDIAN".equalsIgnoreCase(function))
				if(jdbc.isOracle())
					prepFilter.getSql().append("MEDIAN(");
				else
					prepFilter.getSql().append("AVG(");
			else
				prepFilter.getSql().append(sqlIdentifier(function)).append("( ");
		}

		// Date filters compare through onlyDate on the column so that stored times do not affect
		// the match; other types use the raw column.
		if("Date".equalsIgnoreCase(filter.getType()))
			prepFilter.getSql().append(" onlyDate(").append(dataProviderName).append(".").append(filter.getName()).append(")");
		else
			prepFilter.getSql().append(dataProviderName).append(".").append(filter.getName());

		// The closing parenthesis is written only when an opening function was written, so the
		// ROUND and aggregate parentheses stay balanced.
		if (function != null)
			prepFilter.getSql().append(" ) ");
		if("DECIMAL".equalsIgnoreCase(filter.getType()))
			prepFilter.getSql().append(",").append(filter.getDecimal()).append(")");
		
		prepFilter.getSql().append(expression);	
	}

	/**
	 * Returns one ? per list element joined by commas, e.g. a size of 3 gives "?,?,?" and an empty
	 * list gives "". Callers check for a non-empty list first so that "IN ()" is not produced.
	 */
	private static String getParametersPlaceHolder(List<Object> values) {
		StringBuffer list = new StringBuffer();
		for(int i = 0; i < values.size(); i++){
			if(list.length() > 0)
				list.append(",");
			list.append("?");
		}

		return list.toString();
	}

	/**
	 * Accepts only word characters, $ and #, so "T_1" passes but "T.COL", "A B" or null throw
	 * IllegalArgumentException. Returns the name unchanged.
	 */
	private static String sqlIdentifier(String name) {
		if (name == null || !name.matches("[\\w$#]+"))
			throw new IllegalArgumentException("Invalid SQL identifier: " + name);
		return name;
	}

	/**
	 * Returns the trimmed text in its original case, e.g. " or " gives "or".
	 */
	private static String sqlConnective(String op) {
		String trimmed = op == null ? null : op.trim();
		if ("AND".equalsIgnoreCase(trimmed) || "OR".equalsIgnoreCase(trimmed))
			return trimmed;
		throw new IllegalArgumentException("Invalid logical operator: " + op);
	}

	/**
	 * Appends an IN clause for every filter and data provider pair, except the filter whose id
	 * equals filterId and filters with a null or empty literal list. The first clause opens with
	 * WHERE and later ones with AND, so the buffer may already hold a WHERE from the caller. The
	 * value text is the quoted list built in build, e.g. " WHERE P.A IN ( 'x', 'y' ) ".
	 */
	public static void buildFilterWhere(StringBuffer where, List<Filter> filters, String filterId) {
		for(Filter filterPage : filters) {
			for (String dataProviderName : filterPage.getDataProviderName()){
				// A filter with a null id is never excluded, since equals is only called on a
				// non-null id.
				if((filterPage.getId() == null || !filterPage.getId().equals(filterId)) 
						&& !("".equals(filterPage.getValue())||filterPage.getValue() == null)) {
					if (where.length() == 0) {
						where.append(" WHERE ");
					} else {
						where.append(" AND ");
					}
					where.append(sqlIdentifier(dataProviderName));
					where.append("."); 
					where.append(sqlIdentifier(filterPage.getName()));
					where.append(" IN ( ");
					where.append(filterPage.getValue());
					where.append(" ) ");
				}
			}
		}
	}

	/**
	 * Collects SQL text and the positional parameters for it. Code that appends to the SQL must
	 * add one parameter per ? in the same order, or the binding shifts.
	 */
	public static class PreparedFilter {
		private StringBuffer sql;
		private List<Object> params;

		public PreparedFilter() {
			super();
			this.sql = new StringBuffer();
			this.params = new ArrayList<Object>();
		}

		public StringBuffer getSql() {
			return sql;
		}

		public void setSql(StringBuffer sql) {
			this.sql = sql;
		}

		public List<Object> getParams() {
			return params;
		}

		public void setParams(List<Object> params) {
			this.params = params;
		}

		/**
		 * Appends to the current list in order. A list passed to setParams must accept additions
		 * for this to work.
		 */
		public void addAllParams(List<Object> params) {
			this.params.addAll(params);
		}
	}

	/**
	 * Condition names accepted by buildCondition. Ids 1 to 13 match its int constants; 14 to 19
	 * have no case there and reach its default branch.
	 */
	public enum FilterTypes {
		LIKE(1), NOT_LIKE(2), STARTS_WITH(3), NOT_STARTS_WITH(4), EQUALS(5), NOT_EQUALS(6), NULL(7), NOT_NULL(8), BIGGER_THAN(
				9), BIGGER_THAN_OR_EQUALS(10), SMALLER_THAN(11), SMALLER_THAN_OR_EQUALS(12), NOT_IN(13), TODAY(
						14), YESTERDAY(15), LAST(16), NEXT(17), CURRENT_MONTH(18), LAST_MONTH(19);

		private int id;

		private FilterTypes(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/**
		 * Enum constants are single shared instances, so changing an id here changes what
		 * buildCondition dispatches for that name in every later call.
		 */
		public void setId(int id) {
			this.id = id;
		}
	}

	/**
	 * Converts each array element in order with build. An element that is not a JSON object
	 * throws, and the first ParseException stops the whole list.
	 */
	public static List<Filter> buildAll(JsonArray filters, boolean isPageFilter) throws Exception {
		List<Filter> allFilter = new ArrayList<Filter>();
	        for (int i = 0; i < filters.size(); i++) {
	            JsonObject filter = filters.get(i).getAsJsonObject();
					allFilter.add(FilterBuilder.build(filter, isPageFilter));
	        }
		return allFilter;
    }
}
