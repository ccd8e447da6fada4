package br.com.meldaria.modelcore.util;

/**
 * Identificadores das rotinas internas (embutidas) do sistema no agendador interno. Quem altera a
 * configura&ccedil;&atilde;o de uma delas pede ao agendador que a recarregue:
 * ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.X.intValue())).
 * Os n&uacute;meros s&atilde;o os c&oacute;digos das rotinas no agendador interno e n&atilde;o devem mudar.
 */
public enum EmbeddedJobID {
	AGENDADOR_REMESSA(1),
	AGENDADOR_RETORNO(2),
	REGUA_COBRANCA(3),
	IMPORTACAO_PTAX(4),
	IMPORTACAO_TOP(5),
	FATURAMENTO_GRANDES_VOLUMES(6),
	GERADOR_PDF_NOTA(7),
	ATUALIZACAO_ESTOQUE_FATURAMENTO_CONCORRENTE(8),
	REVISA_PIX_COB_COM_VENCIMENTO(9),
	CONSULTA_RECEBIMENTO_PIX_COM_VENCIMENTO(10),
	RENOVA_CERTIFICADO_AUTENTICACAO_PIX(11),
	BUSCA_TITULOS_EDI_PARA_ENVIO_MS(12);

	private final int id;

	private EmbeddedJobID(int id) {
		this.id = id;
	}

	public int intValue() {
		return id;
	}
}
