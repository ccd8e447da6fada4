/*
 * Hands insert, update and delete of code "0005" records to EFDFiscalUtil. Only insert receives
 * the record code and the event's JDBC wrapper, and delete stops at the confirmed-file check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistro0005Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0005VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0005VO, "0005", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0005VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0005VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0005VO = (DynamicVO) event.getVo();
		// Deleting a "0005" record triggers no child calls here, but "0005" is one of the codes
		// the "0001" listener passes to removerRegistroFilho on its own delete.
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0005VO);
	}

}
