/*
 * Routes insert, update and delete of code "0190" records to EFDFiscalUtil. Only insert receives
 * the record code and the event's JDBC wrapper, and delete does nothing beyond the confirmed-file
 * check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistro0190Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0190VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0190VO, "0190", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0190VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0190VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0190VO = (DynamicVO) event.getVo();
		// Code "0190" is among the thirteen codes the "0001" listener passes to
		// removerRegistroFilho when a "0001" record is deleted.
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0190VO);
	}

}
