package br.com.meldaria.modelcore.comercial.nfse.safeweb;

/**
 * Interface usada para utilizar o metodo getResourceAsStream 
 * (devido ao uso de classes comuns para geracao do xml).
 */
public interface NFSeSafeWebResourceLoarder {
	
}
