/*
 * Before each insert and update, hands the new VO to
 * OutrosImpostosUtil.validaOutrosImpostosQuandoDigitado, so whatever it enforces applies alike to
 * new and edited rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosUtil;

public class ImpostoNotaListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		OutrosImpostosUtil.validaOutrosImpostosQuandoDigitado(newVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		OutrosImpostosUtil.validaOutrosImpostosQuandoDigitado(newVO);
	}
}
