/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.EntityObject.
 */
package br.com.meldaria.jape.metadata;

import java.util.Map;

public interface EntityObject {
	String getName();

	String getTable();

	EntityField getField(String fieldName);

	Map getFields();

	boolean isMain();
}
