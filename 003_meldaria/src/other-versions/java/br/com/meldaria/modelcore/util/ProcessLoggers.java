package br.com.meldaria.modelcore.util;

/**
 * Armazena as ID's utilizadas nos {@link ProcessLoggerHelper}.
 */
@SuppressWarnings("all")
public interface ProcessLoggers {
	/**
	 * Session property key for the helper; a qualified name keeps it apart from other properties.
	 */
	public static final String LOGGER_VAR_PRECO_WMS = "br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS";
}
