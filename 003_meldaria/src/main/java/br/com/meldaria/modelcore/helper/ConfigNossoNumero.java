package br.com.meldaria.modelcore.helper;

/**
 * Classe de configuração do nosso número
 * 
 */
public class ConfigNossoNumero {
	/**
	 * Defaults: empty prefix, no check digit, length 0.
	 */
	ConfigNossoNumero() {}
	String prefixo = "";
	boolean temDigito = false;
	int tamanho = 0;
}
