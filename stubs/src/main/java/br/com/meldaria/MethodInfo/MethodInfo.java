// Replacement for br.com.meldaria.MethodInfo.MethodInfo (outside platform code), written from its callers.
package br.com.meldaria.MethodInfo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a formula function to the formula editor: shown name, description, arguments and category. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodInfo {

    String name();

    String description();

    String[] arguments();

    String category();
}
