// Replacement for br.com.meldaria.extensions.actionbutton.ContextoAcao (outside platform code), written from its callers.
package br.com.meldaria.extensions.actionbutton;

/** What a Java action of an action button receives: its parameters. */
public interface ContextoAcao {

    Object getParam(String nome);
}
