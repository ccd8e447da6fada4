// Replacement for br.com.meldaria.extensions.regrasnegocio.RegraNegocioJava (outside platform code), written from its callers.
package br.com.meldaria.extensions.regrasnegocio;

/** A business rule written in Java. */
public interface RegraNegocioJava {

    void executa(ContextoRegra contexto) throws Exception;
}
