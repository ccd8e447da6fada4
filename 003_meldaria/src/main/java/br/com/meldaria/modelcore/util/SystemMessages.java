package br.com.meldaria.modelcore.util;

/**
 * Textos dos avisos de sistema gerados pelo pr&oacute;prio servidor.
 */
public class SystemMessages {

	/**
	 * Descri&ccedil;&atilde;o do aviso gravado quando a comunica&ccedil;&atilde;o com o SAS cai.
	 */
	public static String getSasDisconected() {
		return "A comunicação com o SAS está interrompida. Verifique a conexão do servidor; "
				+ "enquanto ela não for restabelecida, os serviços que dependem do SAS ficam indisponíveis.";
	}
}
