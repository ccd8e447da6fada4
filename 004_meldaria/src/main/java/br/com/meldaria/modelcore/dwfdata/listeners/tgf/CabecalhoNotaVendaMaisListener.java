/*
 * Persistence listener for a note header whose insert and update hooks take no action, so the
 * saved record passes through unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;

public class CabecalhoNotaVendaMaisListener extends PersistenceEventAdapter
{

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
	}

}
