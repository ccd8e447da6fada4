/*
 * Runtime class marker naming an ITotalsResolver implementation so the package scan can register
 * it.
 */
package br.com.meldaria.modelcore.dataunit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataUnitTotalsResolver {
    String name();
}
