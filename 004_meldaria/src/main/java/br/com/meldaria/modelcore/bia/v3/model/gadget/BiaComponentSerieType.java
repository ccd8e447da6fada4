package br.com.meldaria.modelcore.bia.v3.model.gadget;

/**
 * Two chart series styles, bar and line.
 */
public enum BiaComponentSerieType {
    BAR,
    LINE,
}
