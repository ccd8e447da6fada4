/*
 * Unchecked exception with a fixed Portuguese message reporting an invalid license key for
 * registering the integration.
 */
package br.com.meldaria.modelcore.gateway.exception;

public class CodparcIsNullException extends RuntimeException {
    
    public CodparcIsNullException() {
        super("Esta base utiliza uma chave de licença inválida para o registro da integração. Verifique o licenciamento do ErpExemplo.");
    }
}
