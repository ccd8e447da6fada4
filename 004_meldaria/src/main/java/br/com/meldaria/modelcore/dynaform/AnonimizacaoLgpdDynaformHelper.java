/*
 * Declares a form helper that overrides nothing from DynaformHelperAdapter.
 */
package br.com.meldaria.modelcore.dynaform;

public class AnonimizacaoLgpdDynaformHelper extends DynaformHelperAdapter {
    public AnonimizacaoLgpdDynaformHelper() {
    }
}
