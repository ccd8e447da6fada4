/*
 * Rejects inserting or updating a recipient whose TIPODEST is "C" but has no CODCON, using one
 * shared check for both events.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class DestinatarioSLAListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();

		validaConsumadorBI(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		
		validaConsumadorBI(vo);
	}
	
	/**
	 * Only TIPODEST "C" requires CODCON, so any other value, or null, passes; the
	 * IllegalArgumentException registered through SKError aborts the save.
	 */
	private void validaConsumadorBI(DynamicVO vo) {
		if("C".equals(vo.getProperty("TIPODEST")))  {
			if(vo.getProperty("CODCON") == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03937", new IllegalArgumentException("Consumidor BI deve ser informado!"));
			}
		}
	}

}
