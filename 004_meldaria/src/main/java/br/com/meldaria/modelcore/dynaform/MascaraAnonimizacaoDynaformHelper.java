/*
 * Empty subclass; each hook uses the DynaformHelperAdapter implementation.
 */
package br.com.meldaria.modelcore.dynaform;

public class MascaraAnonimizacaoDynaformHelper extends DynaformHelperAdapter
{

}
