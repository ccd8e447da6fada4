/*
 * Declares an empty interface with no members.
 */
package br.com.meldaria.modelcore.comercial.nfse.saojosedoscampos;

public interface NFSeSaoJoseDosCamposResourceLoarder {
}
