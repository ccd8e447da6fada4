/*
 * Int codes for the statement lines that take entries, each equal to the matching
 * TipoRegistroTGFAJA code; that enum's codes 4, 8, 10, 11 and 13 have no constant here.
 */
package br.com.meldaria.modelcore.business.registroapuracao;

public interface TipoDemonstrativo {
    int DEBITO_SAIDAS               = 1;
    int OUTROS_DEBITOS              = 2;
    int ESTORNO_CREDITOS            = 3;
    int CREDITO_ENTRADAS            = 5;
    int OUTROS_CREDITOS             = 6;
    int ESTORNO_DEBITOS             = 7;
    int SALDO_CREDOR                = 9;
    int DEDUCAO                     = 12;
    int SALDO_CREDOR_TRANSPORTAR    = 14;
    int SALDO_CREDOR_PRODUZIR       = 15;

}
