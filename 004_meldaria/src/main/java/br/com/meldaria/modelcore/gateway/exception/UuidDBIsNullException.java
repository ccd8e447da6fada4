/*
 * Unchecked exception with a fixed Portuguese message saying this ERP database is not registered
 * and must be registered before the integration can be set up.
 */
package br.com.meldaria.modelcore.gateway.exception;

public class UuidDBIsNullException extends RuntimeException {
    
    public UuidDBIsNullException() {
        super("Esta base do ERP não está registrada, para prosseguir com o cadastro da integração realize o Registro de Base de Dados.");
    }
}
