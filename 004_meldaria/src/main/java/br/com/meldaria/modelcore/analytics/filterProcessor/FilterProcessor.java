/*
 * Contract for turning a FieldFilterParam into a JsonObject of filter results.
 */
package br.com.meldaria.modelcore.analytics.filterProcessor;

import br.com.meldaria.modelcore.analytics.dto.FieldFilterParam;

import com.google.gson.JsonObject;

public interface FilterProcessor {
	
	public JsonObject process(FieldFilterParam fp) throws Exception;
	
}
