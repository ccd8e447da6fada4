/*
 * Shared constants: environment codes, template and service version labels, and return status
 * codes.
 */
package br.com.meldaria.modelcore.fiscal.utils;

public class TemplateConstants {
	
	/**
	 * Environment codes: 1 for production and 2 for test.
	 */
	public static final int AMBIENTE_TESTE = 2;
	public static final int AMBIENTE_PRODUCAO = 1;
	public static final String VERSAO_TEMPLATE_CONSULTA_LOTE = "v1_2_0";
	public static final String VERSAO_CONSULTAR_LOTE_EVENTOS = "v1_1_0";
	public static final String VERSAO_TEMPLATE_ENVIO_LOTE= "v1_1_1";
	public static final String VERSAO_ENVIAR_LOTE_EVENTOS = "v1_1_0";
	public static final String VERSAO_RETORNO_EVENTO = "v1_2_0";
	/**
	 * Multi-code constants join three-digit codes with hyphens, so checking for one code means
	 * splitting or searching the string, not comparing it with the whole value.
	 */
	public static final String LOTE_INCORRETO = "401-402-403-404-405-406-407";
	public static final String LOTE_AGUARDANDO_PROCESSAMENTO = "101";
	public static final String LOTE_PROCESSADO_COM_SUCESSO = "200-201-202";
	public static final String EVENTO_ERRO = "401-402-403-404-405-406-407-408-409-410-411";
	public static final String EVENTO_SUCESSO = "201-202";
	public static final String ERRO_SERVDOR_ESOCIAL = "301";
	public static final String ERRO_SERVIDOR_ESOCIAL = "301";
	public static final String ERRO_CONSULTA_LOTE = "501-502-503-504-505";
	/**
	 * Single return codes kept as ints for numeric comparison.
	 */
	public static final int ERRO_ASSINATURA_EVENTO_405 = 405;
	public static final int ERRO_CONTEUDO_EVENTO_401 = 401;
	public static final int LOTE_RECEBIDO_COM_SUCESSO_201 = 201;
	public static final int RETORNO_ERRO_INTERNO_SERVIDOR_ESOCIAL_301 = 301;
	


}
