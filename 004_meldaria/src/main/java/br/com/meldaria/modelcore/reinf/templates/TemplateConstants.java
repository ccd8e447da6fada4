/*
 * Holds the fixed values shared by the REINF and GNRE batch code: environment codes, layout
 * version tags, groups of return codes and SOAP envelope templates. Each code group is a single
 * string of three-digit codes joined by hyphens, and a few codes are also given alone as ints.
 * Every envelope carries the marker _-_payload_-_ where the batch XML goes, and the GNRE envelopes
 * also carry ${VERSAO} in the header. A marker left in place is sent as literal text.
 */
package br.com.meldaria.modelcore.reinf.templates;

public class TemplateConstants {
	
	/**
	 * Environment codes are 2 for test and 1 for production, so the higher number is not the live
	 * one.
	 */
	public static final int AMBIENTE_TESTE = 2;
	
	public static final int AMBIENTE_PRODUCAO = 1;
	
	public static final String VERSAO_TEMPLATE_CONSULTA_LOTE = "v1_2_0";
	
	public static final String VERSAO_CONSULTAR_LOTE_EVENTOS = "v1_1_0";
	
	public static final String VERSAO_TEMPLATE_ENVIO_LOTE = "v1_1_1";
	
	public static final String VERSAO_ENVIAR_LOTE_EVENTOS = "v1_1_0";
	
	public static final String VERSAO_RETORNO_EVENTO = "v1_2_0";
	
	/**
	 * A hyphen-joined list holds several codes in one string; this one covers the seven batch
	 * error codes 401 to 407.
	 */
	public static final String LOTE_INCORRETO = "401-402-403-404-405-406-407";/*lote incorreto*/
	
	public static final String LOTE_AGUARDANDO_PROCESSAMENTO = "101";/*Aguardando processamento*/
	
	public static final String LOTE_PROCESSADO_COM_SUCESSO = "200-201-202";
	
	/**
	 * Event error codes run from 401 to 411, a wider range than the batch error list above, which
	 * stops at 407.
	 */
	public static final String EVENTO_ERRO =
		"401-402-403-404-405-406-407-408-409-410-411";
	
	public static final String EVENTO_SUCESSO = "201-202";/*Evento processado com sucesso!*/
	
	public static final String ERRO_SERVDOR_ESOCIAL = "301";
	
	public static final String ERRO_SERVIDOR_ESOCIAL = "301";/*Erro Interno do Servidor da ESocial*/
	
	public static final String ERRO_CONSULTA_LOTE = "501-502-503-504-505";
	
    public static final int ERRO_ASSINATURA_EVENTO_405 = 405; // erro de assinatura

    public static final int ERRO_CONTEUDO_EVENTO_401 = 401; // erro de conteudo

    public static final int LOTE_RECEBIDO_COM_SUCESSO_201 = 201; 

    public static final int RETORNO_ERRO_INTERNO_SERVIDOR_ESOCIAL_301 = 301;
	
	/**
	 * REINF send envelope in the SOAP 1.1 namespace; the batch XML replaces _-_payload_-_ inside
	 * loteEventos.
	 */
	public static final String SOAP_ENVIO_LOTE_REINF =
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sped=\"http://sped.fazenda.gov.br/\">"
				+ "   <soapenv:Header/>"
				+ "   <soapenv:Body>"
				+ "      <sped:ReceberLoteEventos>"
				+ "\t\t\t<sped:loteEventos>"
				+ "            \t_-_payload_-_"
				+ "\t\t\t</sped:loteEventos>"
				+ "\t   </sped:ReceberLoteEventos>"
				+ "   </soapenv:Body>"
				+ "</soapenv:Envelope>";

	/**
	 * The query envelope puts the payload straight into the Body with no wrapper element, so the
	 * payload must carry its own operation element.
	 */
	public static final String SOAP_CONSULTA_LOTE_REINF =
			"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sped=\"http://sped.fazenda.gov.br/\">"
				+ "   <soapenv:Header/>"
				+ "   <soapenv:Body>"
				+ "   \t_-_payload_-_"
				+ "   </soapenv:Body>"
				+ "</soapenv:Envelope>";
	
	/**
	 * GNRE
	 */
	public static final String SOAP_ENVIO_LOTE_GNRE =
			"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:gnr=\"http://www.gnre.pe.gov.br/webservice/GnreLoteRecepcao\">"
			+ "   <soap:Header>"
			+ "      <gnr:gnreCabecMsg>"
			+ "         <gnr:versaoDados>${VERSAO}</gnr:versaoDados>"
			+ "      </gnr:gnreCabecMsg>"
			+ "   </soap:Header>"
			+ "   <soap:Body>"
			+ "      <gnr:gnreDadosMsg xmlns=\"http://www.gnre.pe.gov.br\">"
			+ "         _-_payload_-_"
			+ "      </gnr:gnreDadosMsg>"
			+ "   </soap:Body>"
			+ "</soap:Envelope>";
	
	/**
	 * Like the GNRE send envelope above it, this query envelope uses the SOAP 1.2 namespace and
	 * needs both ${VERSAO} and _-_payload_-_ filled.
	 */
	public static final String SOAP_CONSULTA_LOTE_GNRE =
			"<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:gnr=\"http://www.gnre.pe.gov.br/webservice/GnreResultadoLote\">"
			+ "   <soap:Header>"
			+ "      <gnr:gnreCabecMsg>"
			+ "         <gnr:versaoDados>${VERSAO}</gnr:versaoDados>"
			+ "      </gnr:gnreCabecMsg>"
			+ "   </soap:Header>"
			+ "   <soap:Body>"
			+ "      <gnr:gnreDadosMsg xmlns=\"http://www.gnre.pe.gov.br\">"
			+ "         _-_payload_-_"
			+ "      </gnr:gnreDadosMsg>"
			+ "   </soap:Body>"
			+ "</soap:Envelope>";
	
}
