package br.com.meldaria.modelcore.dwfdata;

import java.io.Serializable;

/**
 * Configuração dos Nomes das Entidades
 * 
 *
 */
public interface TCSEntityNames extends Serializable {
	/** Nome da Entidade OS */
	public static final String ORDEM_SERVICO = "OrdemServico";

	/** Nome da Entidade Item OS */
	public static final String ITEM_ORDEM_SERVICO = "ItemOrdemServico";
}
