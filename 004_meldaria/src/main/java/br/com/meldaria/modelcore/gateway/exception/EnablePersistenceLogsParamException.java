/*
 * Checked exception whose getMessage always returns a fixed text asking for the 'LOGTABOPER'
 * parameter to be enabled, ignoring the superclass message.
 */
package br.com.meldaria.modelcore.gateway.exception;

public class EnablePersistenceLogsParamException extends Exception {

    private static final long serialVersionUID = -373668892057192098L;
    private String message = "Necessario habilitar o parametro 'LOGTABOPER'.";

    @Override
    public String getMessage() {
        return this.message;
    }
}
