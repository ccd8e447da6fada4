package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEventAdapter;

/**
 * Classe listener para a entidade ParceiroTabelaProgressiva. 
 */
public class ParceiroTabelaProgressivaListener extends PersistenceEventAdapter {
	/**
	 * No handlers are overridden, so every event uses the adapter defaults.
	 */
	private static final long serialVersionUID = 1L;
 }
