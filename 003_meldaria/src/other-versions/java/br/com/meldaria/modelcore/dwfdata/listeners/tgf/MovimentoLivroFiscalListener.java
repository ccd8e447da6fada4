/*
 * Before a fiscal book movement is inserted or updated, passes the record's CODEMP and the event's
 * JDBC wrapper to the company licence validation of ApplicationProfileManager.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;

public class MovimentoLivroFiscalListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		ApplicationProfileManager.getInstance().validaLicencaEmpresa(newVO.asBigDecimal("CODEMP"), event.getJdbcWrapper());
	}

}
