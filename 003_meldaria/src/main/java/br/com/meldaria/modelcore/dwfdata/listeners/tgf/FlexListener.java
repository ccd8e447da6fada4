/*
 * Keeps the maximum flex discount percentage DESCMAXFLEX between 0 and 100, checking it on insert
 * and on updates that change it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class FlexListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		validarDescAcresMax(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Obtendo quais campos foram atualizados
		ModifingFields modifingFields = event.getModifingFields();

		if (modifingFields.isModifingAny("DESCMAXFLEX")) {
			validarDescAcresMax(vo);
		}

		// This call is made on every update, whether or not DESCMAXFLEX changed.
		modifingFields.setReavaliate(true);
	}

	private void validarDescAcresMax(DynamicVO vo) throws Exception {
		// Both bounds are inclusive: 100 and 0 pass, while 100.5 and -1 throw, each with its own
		// message.
		if (vo.asDouble("DESCMAXFLEX") > 100) {
			throw new Exception("% Desc.Máx.Flex não pode ultrapassar a 100%.");
		} else if (vo.asDouble("DESCMAXFLEX") < 0) {
			throw new Exception("% Desc.Máx.Flex não pode ser menor que zero.");
		}
	}
}
