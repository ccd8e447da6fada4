// Replacement for br.com.meldaria.actionbutton.IDynamicActionButton (outside platform code), written from its callers.
package br.com.meldaria.actionbutton;

/** An action button a module registers at run time: the Java routine it runs and its configuration. */
public interface IDynamicActionButton {

    String getClassName();

    String getConfig();
}
