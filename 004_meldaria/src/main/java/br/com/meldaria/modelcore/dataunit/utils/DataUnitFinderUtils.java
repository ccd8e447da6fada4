/*
 * Turns a data-unit filter into criteria. Named placeholders such as ":name" in the filter
 * expression are swapped for positional "?" markers. Each matching filter parameter is converted
 * to a typed criteria parameter, in the order its placeholder appears. The parameters are added to
 * the criteria before the rewritten expression is appended.
 */
package br.com.meldaria.modelcore.dataunit.utils;

import br.com.meldaria.modelcore.dataunit.DataUnitDataType;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitFilterParam;
import br.com.meldaria.modelcore.util.CRUDUtils.Criteria;
import br.com.meldaria.modelcore.util.CRUDUtils.CriteriaParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataUnitFinderUtils {
	private static final String IMPL_RE2J = "com.google.re2j";
	/**
	 * Matches a colon followed by a word and at most one dotted part, e.g. ":CODE" or
	 * ":alias.CODE", using the RE2J engine.
	 */
	private static final Regex REGEX_NAMED_PARAMS = Regex.compile(":\\b\\w+(\\.\\w+)?\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE, IMPL_RE2J);
	
	private static final String TYPE_STRING = "S";
	private static final String TYPE_DATE = "D";
	private static final String TYPE_NUMBER = "N";
	
	public static void fillCriteriaByEntityFilter(Criteria criteria, DataUnitFilter filter) throws Exception {
		StringBuffer expression = new StringBuffer(filter.getExpression());
		Map<String, DataUnitFilterParam> params = convertFilterParamToMap(filter.getParams());
		
		// With no filter params, the expression is appended unchanged, even if it still contains
		// placeholders.
		if (params != null) {
			ArrayList<CriteriaParameter> parameters = new ArrayList<>();
			RegexMatcher m = REGEX_NAMED_PARAMS.matcher(expression);
		     
			while(m.find()) {
				// The name is uppercased after the colon is stripped, so params must be registered
				// under uppercase names: ":code" looks up "CODE". A repeated placeholder adds the
				// same parameter again, once per occurrence.
				String pName = m.group().substring(1).toUpperCase();
				
				if (!params.containsKey(pName)) {
					throw new IllegalStateException("FinderWrapper: Parâmetro '" + pName + "' não informado.");
				}
				
				DataUnitFilterParam filterParam = params.get(pName);
				
				parameters.add(convertToCriteriaParameter(filterParam));
				// Replacing the placeholder changes the text length, so the matcher is reset
				// before searching again. The inserted "?" does not match, so the loop ends once
				// no placeholders remain.
				expression.replace(m.start(), m.end(), "?");
				m.reset();
			}
			
			criteria.addAllParameters(parameters);
		}

		criteria.appendExpression(expression.toString());
	}
	
	/**
	 * A null or empty list gives null. Two params with the same name make Collectors.toMap throw
	 * IllegalStateException.
	 */
	private static Map<String, DataUnitFilterParam> convertFilterParamToMap(List<DataUnitFilterParam> params) {
		if (params == null || params.isEmpty()) {
			return null;
		}
		
		return params
			.stream()
			.collect(
					Collectors.toMap(e -> e.getName(),
					Function.identity())
			);
	}

	/**
	 * Untyped values pass through as strings. Numbers are normalized through BigDecimal. Dates are
	 * parsed as RFC 3339 and reformatted as day-month-year. Booleans become the text "S" for true
	 * or "N" for false. Any other data type passes the raw string.
	 */
	private static CriteriaParameter convertToCriteriaParameter(DataUnitFilterParam filterParam) {
		String value = filterParam.getValue();
		DataUnitDataType dataType = filterParam.getDataType();
		
		if (dataType == null) {
			return new CriteriaParameter(TYPE_STRING, value);
		}
		
		if (DataUnitDataType.NUMBER.equals(dataType)) {
			value = BigDecimalUtil.getBigDecimal(value).toString();
			return new CriteriaParameter(TYPE_NUMBER, value);
		}
		
		if (DataUnitDataType.DATE.equals(dataType)) {
			value = TimeUtils.formataDDMMYYYY(TimeUtils.buildTimestampRFC3339(value));
			return new CriteriaParameter(TYPE_DATE, value);
		}
		
		if (DataUnitDataType.BOOLEAN.equals(dataType)) {
			value = StringUtils.toBoolean(value) ? "S" : "N";
		}
		
		return new CriteriaParameter(TYPE_STRING, value);
	}
}
