/*
 * Holds fixed public constants for a technical contact: CNPJ, name, email and phone, with no
 * behaviour.
 */
package br.com.meldaria.modelcore.util;

/**
 * Dados do responsável técnico
 */
public class ResponsavelTecnicoUtil {
	
	public static final String CNPJ = "00000000000000";
	public static final String NOMECONTATO = "Contato Exemplo";
	public static final String EMAILCONTATO = "contato@empresa.example";
	public static final String FONECONTATO = "0000000000";

}
