/*
 * Adds no behavior of its own and overrides no PersistenceEventAdapter hook.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEventAdapter;

public class NotaTecnicaCTeListener extends PersistenceEventAdapter {
}
