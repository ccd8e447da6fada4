package br.com.meldaria.modelcore.dwfdata;

import java.io.Serializable;

/**
 * Configuração dos Nomes das Entidades
 * 
 *
 */
public interface TFPEntityNames extends Serializable {
	/**
	 * Classe que Registra o ponto do participante apartir da entidade
	 * ParticipantePonto
	 * 
	 */
	public static final String CONTROLE_PONTO = "ControlePonto";

}
