/*
 * Single-letter status codes shared as String constants; any class can read them through the
 * interface name.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

public interface PesquisaConstants {
	
	public static final String ATIVO = "A";
	public static final String PARCIALMENTE_ATIVO = "P";
	public static final String INATIVO = "I";
	public static final String CONFIGURADO = "W";
	public static final String DIVERGENTE = "D";
	public static final String MANUTENCAO = "M";

}
