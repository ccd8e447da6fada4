/*
 * Hook that supplies the columns an export must include and builds the sum expression for a field
 * and its alias.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter;

import java.util.List;
import java.util.Map;

public interface IDataExporterInterceptor {

	List<ExporterColumMetadata> getRequiredColumns();
	String buildSumExpression(String sqField, String alias, Map<String, String> aliasAndSqFieldMap);
	
}
