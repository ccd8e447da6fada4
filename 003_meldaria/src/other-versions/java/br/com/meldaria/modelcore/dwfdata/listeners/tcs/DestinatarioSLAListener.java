/*
 * Before insert and update, requires CODCON when TIPODEST is C and throws IllegalArgumentException
 * otherwise; rows of any other destination type pass unchecked.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class DestinatarioSLAListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		validaConsumadorBI(vo);
	}
	
	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		validaConsumadorBI(vo);
	}

	
	/**
	 * The property is compared directly with the string C, so the rule applies only when the
	 * stored value equals that string.
	 */
	private void validaConsumadorBI(DynamicVO vo) {
		if ("C".equals(vo.getProperty("TIPODEST")) && vo.getProperty("CODCON") == null)
			throw new IllegalArgumentException("Consumidor BI deve ser informado!");
	}
	
	
}
