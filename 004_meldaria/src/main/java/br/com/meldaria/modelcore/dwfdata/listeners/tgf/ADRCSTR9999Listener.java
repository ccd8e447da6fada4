/*
 * Before each update is persisted, sets the DIGITADO property of the event's value object to "S",
 * whatever fields that update changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class ADRCSTR9999Listener  extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate (PersistenceEvent event) throws Exception {

		DynamicVO reg9999 = (DynamicVO) event.getVo();
		reg9999.setProperty("DIGITADO", "S");
		
	}

}
