/*
 * Reads the required filter, filterId and metadata fields, an optional codDimension, and the page
 * and global filter arrays from a request body, then builds the cube from them.
 */
package br.com.meldaria.modelcore.analytics.builder;

import br.com.meldaria.modelcore.analytics.dto.FieldFilterParam;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

public class FieldFilterParamBuilder {
	
	public static FieldFilterParam build(JsonObject requestBody) throws Exception {
		
		FieldFilterParam ffp = new FieldFilterParam();
		
		ffp.setFilterParam(requestBody.get("filter").getAsString());
		ffp.setFilterId(requestBody.get("filterId").getAsString());
		// An absent codDimension leaves the dimension code null.
		ffp.setFilterCodDimension(requestBody.has("codDimension") ? StringUtils.getEmptyAsNull(requestBody.get("codDimension").getAsString()) : null);		
		ffp.setMetadata(requestBody.get("metadata").getAsJsonObject());
		
		if (requestBody.has("pageFilters")) {
			JsonObject jsPageFilters = requestBody.get("pageFilters").getAsJsonObject();
			if (jsPageFilters.has("filters")) {
				ffp.setPageFilters(jsPageFilters.get("filters").getAsJsonArray());
			}
		}
		
		if (requestBody.has("globalFilters")) {
			JsonObject jsGlobalFilter = requestBody.get("globalFilters").getAsJsonObject();
			if (jsGlobalFilter.has("filters")) {
				ffp.setGlobalFilters(jsGlobalFilter.get("filters").getAsJsonArray());	
			}
		}
		
		// CubeBuilder.build takes a Component, so this FieldFilterParam is passed as one. It runs
		// last because the cube reads the metadata and filters set above.
		ffp.setCube(CubeBuilder.build(ffp));
		
		return ffp;
		
	}
	
}
