/*
 * Runtime class marker tying an IDataUnitInterceptor implementation to an entity and resourceId
 * for registration by the package scan.
 */
package br.com.meldaria.modelcore.dataunit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataUnitInterceptor {
    String entity();
    String resourceId();
}
