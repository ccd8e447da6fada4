/*
 * Rejects an internal destination rate outside 0 to 100, checked on every insert and on updates
 * that change ALIQINTDEST.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

public class AliquotaInternaDestinoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();

		validaAliqIntDestino(newVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();

		if (modFields.isModifing("ALIQINTDEST")) {
			validaAliqIntDestino(newVO);
		}
	}

	private void validaAliqIntDestino(DynamicVO aliqIntVO) throws Exception {
		// Both ends are allowed: 0 and 100 pass, while -1 or 100.5 is refused with the localized
		// validaAliquota message.
		if ((aliqIntVO.asDouble("ALIQINTDEST") < 0) || (aliqIntVO.asDouble("ALIQINTDEST") > 100)) {
			throw new Exception(I18nServerSideBundle.getString("validaAliquota", AliquotaInternaDestinoListener.class));
		}
	}
}
