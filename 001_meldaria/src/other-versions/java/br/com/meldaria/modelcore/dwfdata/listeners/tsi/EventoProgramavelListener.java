/*
 * Resets the listeners registered under the row's NOMEINSTANCIA whenever a row is inserted,
 * updated or deleted. All three hooks run before the change and delegate to notifyListeners, which
 * does no validation of its own.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.EntityListenerDelegator;

public class EventoProgramavelListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		notifyListeners(event);
	}

	private void notifyListeners(PersistenceEvent event) throws Exception {
		DynamicVO eventoProgramavelVO = (DynamicVO) event.getVo();
		EntityListenerDelegator.resetListeners(eventoProgramavelVO.asString("NOMEINSTANCIA"));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		notifyListeners(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		notifyListeners(event);
	}

}
