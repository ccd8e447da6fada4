/*
 * Empty marker interface, returned by the Smarapd generator as its resource-loader class.
 */
package br.com.meldaria.modelcore.comercial.nfse.smarapd;

public interface NFSeSmarapdResourceLoarder {

}
