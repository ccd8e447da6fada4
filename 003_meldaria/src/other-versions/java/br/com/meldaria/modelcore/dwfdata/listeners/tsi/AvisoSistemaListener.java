/*
 * Sets DHCRIACAO to the current time on each new system notice before it is inserted, overriding
 * any value the caller supplied.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public class AvisoSistemaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent pe) throws Exception {
		DynamicVO vo = (DynamicVO)pe.getVo();
		vo.setProperty("DHCRIACAO", new Timestamp(System.currentTimeMillis()));
		
		
	}

}
