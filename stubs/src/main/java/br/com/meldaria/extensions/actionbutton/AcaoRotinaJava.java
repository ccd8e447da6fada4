// Replacement for br.com.meldaria.extensions.actionbutton.AcaoRotinaJava (outside platform code), written from its callers.
package br.com.meldaria.extensions.actionbutton;

/** A Java routine run by an action button. */
public interface AcaoRotinaJava {

    void doAction(ContextoAcao contexto) throws Exception;
}
