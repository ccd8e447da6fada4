/*
 * Lists five CTe import kinds as plain constants with no attached codes.
 */
package br.com.meldaria.modelcore.comercial;

public enum TipoImportacaoCTe {
    TERCEIROS, EMISSAOPROPRIA, DOCUMENTOANTERIOR, CANCELAMENTO, INDEFINIDO
}
