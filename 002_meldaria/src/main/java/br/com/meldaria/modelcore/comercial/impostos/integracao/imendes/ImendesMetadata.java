/*
 * Annotation kept at runtime for reflection; it tags fields or types with a name plus optional
 * description, size, required flag, note and ImendesType.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.FIELD, ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ImendesMetadata {
	String name();
    String descr() default "";
    // -1 is the default when no size is declared.
    int size() default -1;
    boolean required() default false;
    String obs() default "";
    ImendesType type() default ImendesType.Texto;
}
