/*
 * Sends the persistence events of rows tagged "G125" to EFDFiscalUtil. Each of the three hooks
 * casts the event's value object to DynamicVO and makes one helper call, with no state shared
 * between calls.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroG125Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroG125VO = (DynamicVO) event.getVo();
		
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroG125VO,
				"G125", event.getJdbcWrapper());
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroG125VO = (DynamicVO) event.getVo();

		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroG125VO);		
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		//Validacoes para excluir
		DynamicVO efdFiscalRegistroG125VO = (DynamicVO) event.getVo();
		
		// Nothing is caught here, so an exception raised by this check leaves beforeDelete and
		// reaches whatever invoked the event.
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroG125VO);
	}

}
