// Replacement for br.com.meldaria.extensions.actionbutton.Registro (outside platform code), written from its callers.
package br.com.meldaria.extensions.actionbutton;

/** A record an action works on: its fields, saved or removed as a whole. */
public interface Registro {

    void setCampo(String nomeCampo, Object valor) throws Exception;

    Object getCampo(String nomeCampo);

    void save();

    void remove();
}
