// Replacement for org.textreport.core.SQLTypeFactory (text-template report engine, not served by any registry).
package org.textreport.core;

/**
 * Makes the SQLType that runs each query of a text model.
 */
public interface SQLTypeFactory {

	SQLType build(String sql);
}
