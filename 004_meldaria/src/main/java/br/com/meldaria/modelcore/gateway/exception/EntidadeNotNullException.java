/*
 * Unchecked exception that declares, in a private field of its own, a constant text saying the
 * 'entidades' field must not be empty.
 */
package br.com.meldaria.modelcore.gateway.exception;

public class EntidadeNotNullException extends RuntimeException {

    private static final long serialVersionUID = -2407076079878080849L;

    private final String message = "O campo 'entidades' não deve estar vazio";
}
