/*
 * Hands insert, update and delete of code "0175" records to EFDFiscalUtil. Insert adds the code
 * and the event's JDBC wrapper, and delete only runs the confirmed-file check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistro0175Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0175VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0175VO, "0175", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0175VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0175VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0175VO = (DynamicVO) event.getVo();
		// Code "0175" is the child code the "0150" listener passes to removerRegistroFilho,
		// together with its REGNIV1 and CODPARC field-pair map.
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0175VO);
	}

}
