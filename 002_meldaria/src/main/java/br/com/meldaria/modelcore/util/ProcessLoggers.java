/*
 * Constant keys that name process loggers. Each value is the fully qualified path of the class
 * that uses it, plus the method for the first key, followed by the constant's own name, which
 * keeps the keys distinct across modules.
 */
package br.com.meldaria.modelcore.util;

public interface ProcessLoggers {

	//======= mgewmsSpBean
	String LOGGER_VAR_PRECO_WMS = "br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS";

	//======= ServicosNfeHelper2
	String LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO = "br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.LOGGER_ERRO_VALIDACAO_ESTORNO_FINANCEIRO";

	//======= CentralFaturamento
	String LOGGER_DATA_VENCIMENTO_FATURAMENTO = "br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO";
	
	//======= AtualizadorMetas
	String LOGGER_DETALHES_METAS_GERENCIAIS = "br.com.meldaria.mgegi.model.AtualizadorMetas.LOGGER_DETALHES_METAS_GERENCIAIS";
	
	//======= AtualizadorMetasAntigo
	String LOGGER_DETALHES_METAS_GERENCIAIS_ANTIGO = "br.com.meldaria.mgegi.model.AtualizadorMetasAntigo.LOGGER_DETALHES_METAS_GERENCIAIS_ANTIGO";

}
