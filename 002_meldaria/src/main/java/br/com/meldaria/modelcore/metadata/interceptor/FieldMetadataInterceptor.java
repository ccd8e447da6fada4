/*
 * Hook that adjusts a field's metadata, such as options, labels or visibility, in place.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;

public abstract interface FieldMetadataInterceptor {
	public abstract void interceptMetadata(FieldMetadata paramFieldMetadata) throws Exception;
}
