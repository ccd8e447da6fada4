/*
 * Stamps DTALTER with the current time whenever an update to an assessment item changes ALIQUOTA
 * or GRUPO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

public class ItensApuracaoLucroPresumidoListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO dynamicVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		
		// Edits that touch only other fields leave DTALTER unchanged. The value is set on the
		// event's VO before the update, so it is saved with it.
		if (modifingFields.isModifing("ALIQUOTA") || modifingFields.isModifing("GRUPO")) {
			dynamicVO.setProperty("DTALTER", TimeUtils.getNow());
		}

	}
}
