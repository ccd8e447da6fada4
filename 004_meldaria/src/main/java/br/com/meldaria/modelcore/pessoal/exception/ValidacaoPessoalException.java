/*
 * Checked exception that carries only a message.
 */
package br.com.meldaria.modelcore.pessoal.exception;

@Deprecated
public class ValidacaoPessoalException extends Exception {

    public ValidacaoPessoalException(String msg) {
        super(msg);
    }

}
