/*
 * Runtime class marker tying an ICustomFilterBarResolver implementation to a resourceId, found by
 * DataUnitAnnotationsConfig's package scan.
 */
package br.com.meldaria.modelcore.dataunit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomFilterBarResolver {
    String resourceId();
}
