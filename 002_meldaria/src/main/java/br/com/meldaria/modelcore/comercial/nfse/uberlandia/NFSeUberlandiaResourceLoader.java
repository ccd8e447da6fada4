/*
 * Empty marker interface returned by the Uberlândia generator as its resource-loader class.
 */
package br.com.meldaria.modelcore.comercial.nfse.uberlandia;

public interface NFSeUberlandiaResourceLoader {

}
