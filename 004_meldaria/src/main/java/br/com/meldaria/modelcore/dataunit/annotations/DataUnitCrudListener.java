package br.com.meldaria.modelcore.dataunit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Interface utilizada no Design Pattern para notificar aplicacoes sobre eventos
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataUnitCrudListener {
    /**
     * Neither value may contain ';' or '=', because the registry id is split on them.
     */
    String entity();
    String resourceId();
}
