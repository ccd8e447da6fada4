/*
 * Checked exception whose getMessage always returns a fixed text saying the whitelist in the
 * default folder is corrupted or does not match the request's entities.
 */
package br.com.meldaria.modelcore.gateway.exception;

public class WhitelistMissingDataException extends Exception {

    private static final long serialVersionUID = -7772477816871207748L;
    private final String message = "Whitelist armazenada na pasta default corrompida ou nao condiz com entidades da request.";

    @Override
    public String getMessage() {
        return this.message;
    }
}
