/*
 * Runs the shared OutrosImpostosUtil check on each financial tax record before it is inserted or
 * updated, so an exception there cancels the write.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosUtil;

public class ImpostoFinanceiroListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO impostoVO = (DynamicVO) event.getVo();
		OutrosImpostosUtil.validaOutrosImpostosQuandoDigitado(impostoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Updates get exactly the same validation as inserts.
		DynamicVO impostoVO = (DynamicVO) event.getVo();
		OutrosImpostosUtil.validaOutrosImpostosQuandoDigitado(impostoVO);
	}
}
