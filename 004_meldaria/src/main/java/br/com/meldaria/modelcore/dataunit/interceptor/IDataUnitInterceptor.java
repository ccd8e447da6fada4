/*
 * Hooks with no-op defaults for adjusting data-unit field metadata and for hiding fields or
 * children; by default nothing is ignored or hidden.
 */
package br.com.meldaria.modelcore.dataunit.interceptor;

import br.com.meldaria.modelcore.dataunit.DataUnitChild;
import br.com.meldaria.modelcore.dataunit.DataUnitField;

public interface IDataUnitInterceptor {

	default void interceptFieldMetadata(DataUnitField field) {
	}

	default boolean isIgnoredField(DataUnitField duField) {
		return false;
	}

	default boolean isInvisibleChild(String usageName, DataUnitChild child) {
		return false;
	}

}
