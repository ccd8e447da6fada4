/*
 * Builds and runs a SELECT DISTINCT query that lists the values available for one cube filter, and
 * returns them as key/value pairs. process first turns the optional global and page filter lists
 * into Filter objects. It then scans the cube's own filters for the one whose name matches the
 * requested parameter. For that filter it builds the SQL from the cube's data provider, adds WHERE
 * content from the global, page and cube filters in that order into one shared buffer, and runs
 * the query through DataProcessorBase. Each result row becomes a {key, value} object in a "values"
 * array.
 */
package br.com.meldaria.modelcore.analytics.filterProcessor;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.analytics.builder.FilterBuilder;
import br.com.meldaria.modelcore.analytics.dataProcessor.DataProcessorBase;
import br.com.meldaria.modelcore.analytics.dto.FieldFilterParam;
import br.com.meldaria.modelcore.analytics.dto.Filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StandAloneFilter {
	
    /**
     * Accepts an identifier that starts with a letter or underscore, followed by letters, digits,
     * underscore, $ or #; for example COD_DIM passes, while "COD DIM" or "1COD" does not.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][\\w$#]*");

    /**
     * Connection wrapper passed to DataProcessorBase.processFilterSql for every query this
     * instance runs.
     */
    private JdbcWrapper jdbc;
	
	public StandAloneFilter(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public JsonObject process(FieldFilterParam fp) throws Exception {
		JsonObject filterJson = new JsonObject();

		// FILTERS GLOBAIS 
		List<Filter> filtersGlobal =  new ArrayList<>();
		// A null filter list leaves the empty list in place, so the size checks further down skip
		// it.
		if(fp.getGlobalFilters() != null) {
			filtersGlobal = FilterBuilder.buildAll(fp.getGlobalFilters(), false);			
		}
		
		List<Filter> filtersPage =  new ArrayList<>();
		if(fp.getPageFilters() != null) {
			filtersPage = FilterBuilder.buildAll(fp.getPageFilters(), true);			
		}
		
		for (Filter filter : fp.getCube().getFilters()) {
			// A cube filter is used when its name equals the upper-cased parameter, its id is null
			// or equals the requested filter id, and its type is not NUMBER. If several filters
			// match, each one's result replaces the previous "values" entry, so the last one wins.
			if(filter.getName().equals(fp.getFilterParam().toUpperCase())
				&& (filter.getId() == null || (filter.getId() != null && filter.getId().equals(fp.getFilterId())))
				&& !"NUMBER".equals(filter.getType())) {
				
				// MONTA O SQL
				StringBuffer sql = new StringBuffer("SELECT DISTINCT ");

				// The dimension code column comes first in the select list, and columnName checks
				// it before it is concatenated into the SQL.
				if(fp.getFilterCodDimension() != null) {
					sql.append(columnName(fp.getFilterCodDimension()) + ", ");
				}
				
				sql.append(filter.getName());
				sql.append(" FROM ");
				sql.append(fp.getCube().getDataProvider().getProviderToSql());
				
				StringBuffer whereFilter = new StringBuffer(); 
			
				// FILTROS DE APLICAÇÃO
				if(filtersGlobal.size() > 0) {
					FilterBuilder.buildFilterWhere(whereFilter, filtersGlobal, fp.getFilterId());				
				}
				
				// FILTROS DE PAGINA
				if(filtersPage.size() > 0) {
					FilterBuilder.buildFilterWhere(whereFilter, filtersPage, fp.getFilterId());				
				}				
				
				// FILTROS LOCAIS
				FilterBuilder.buildFilterWhere(whereFilter, fp.getCube().getFilters(), fp.getFilterId());				
				// The same buffer receives the global, page and then the cube's own filter
				// conditions, in that order. It is appended to the SQL only when one of those
				// calls wrote to it.
				if(whereFilter.length() > 0) {
					sql.append(whereFilter.toString());
				}
				
				// EXECUTA UNA QUERY
				ResultSet rsetFilters = DataProcessorBase.processFilterSql(fp.getCube().getDataProvider().getDsName(), sql, this.jdbc);
				JsonArray dataFiltersList = new JsonArray();
				while (rsetFilters.next()) {
					JsonObject value = new JsonObject();
					JsonPrimitive valueJson;
					
					if(fp.getFilterCodDimension() != null) {			
						// With a dimension code, the shown value is "code - name" while the key
						// stays the name alone; for example, code 10 and name NORTE give key NORTE
						// and value "10 - NORTE".
						String valueStr = StringUtils.getNullAsEmpty(rsetFilters.getString(fp.getFilterCodDimension())) + " - " + StringUtils.getNullAsEmpty(rsetFilters.getString(filter.getName()));
						valueJson = new JsonPrimitive(valueStr);
					} else {
						valueJson = new JsonPrimitive(StringUtils.getNullAsEmpty(rsetFilters.getString(filter.getName())));
					}
					JsonPrimitive keyJson = new JsonPrimitive(StringUtils.getNullAsEmpty(rsetFilters.getString(filter.getName())));
					
					value.add("key", keyJson);
					value.add("value", valueJson);					
					dataFiltersList.add(value);
				}
				filterJson.add("values", dataFiltersList);
			}
		}
		
		// If no cube filter matched, the returned object has no "values" property at all.
		return filterJson;
	}

	/**
	 * Throws IllegalArgumentException for any name that does not match COLUMN_NAME; otherwise
	 * returns the name unchanged.
	 */
	private static String columnName(String name) {
		if (!COLUMN_NAME.matcher(name).matches()) {
			throw new IllegalArgumentException("Nome de coluna inválido: " + name);
		}
		return name;
	}

}
