// Replacement for org.textreport.core.SQLType (text-template report engine, not served by any registry).
package org.textreport.core;

import java.util.List;
import java.util.Map;

/**
 * A query of a text model: SQL with named parameters (":NAME") bound from the model's variables.
 */
public interface SQLType {

	void setSql(String sql);

	String getSql();

	/**
	 * Runs the query; each row maps column labels (upper case) to values.
	 */
	List<Map<String, Object>> execute(Map<String, Object> variables) throws Exception;
}
