/*
 * Callback with one method that receives an untyped collection of columns and may throw any
 * exception.
 */
package br.com.meldaria.modelcore.util;

import java.util.Collection;

public interface ResolveColumnListener {

	void resolveColumns(Collection columns) throws Exception;

}
