package br.com.meldaria.modelcore.fap.model.dto;

/**
 * Status of a FAP; the STATUS column holds the constant's name.
 */
public enum StatusFapEnum {
    EM_ANDAMENTO;
}
