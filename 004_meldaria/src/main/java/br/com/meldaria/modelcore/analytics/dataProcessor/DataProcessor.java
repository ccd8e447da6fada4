/*
 * Common contract: each processor turns its component's data into one JSON object.
 */
package br.com.meldaria.modelcore.analytics.dataProcessor;

import com.google.gson.JsonObject;

public interface DataProcessor {
	JsonObject process() throws Exception;
}
