/*
 * Marks a record field with its 1-based inclusive column range. The annotation is kept at runtime
 * so that reflection can read it.
 */
package br.com.meldaria.modelcore.edz;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EDZField {

    int start() ;
    int end();

    /**
     * Comma-separated date patterns, tried in order. It is required for Timestamp fields.
     */
    String dtFormats() default "";

    /**
     * When true, a String value is reduced to its CPF or CNPJ digits.
     */
    boolean cpfCnpj() default false;
}
