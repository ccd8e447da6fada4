/*
 * Movement-blocking states received from the console and cached in BMVCache.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.bmv;

public enum StatusEnum {
    ATIVADO, DESATIVADO, QUARENTENA, BLOQUEADO, HOMOLOGACAO
}
