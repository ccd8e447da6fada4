/*
 * Persistence listener that overrides no hooks, keeping inherited adapter behaviour.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEventAdapter;

public class RomaneioWMSListener extends PersistenceEventAdapter {
}
