/*
 * Single-letter stock control codes: none, by lot, by serial.
 */
package br.com.meldaria.modelcore.comercial;

class TipoControleEstoque
{
  static String semControleAdicional = "N";
  static String controlePorLote = "L";
  static String controlePorSerie = "E";
}
