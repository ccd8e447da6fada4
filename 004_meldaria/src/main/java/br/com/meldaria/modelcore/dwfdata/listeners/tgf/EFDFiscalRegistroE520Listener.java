/*
 * Routes the persistence events of rows tagged "E520" to EFDFiscalUtil. Each of the three
 * before-hooks reads the event's value object as a DynamicVO and calls one helper routine, so this
 * class keeps no state and holds no record logic of its own.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroE520Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroE520VO = (DynamicVO) event.getVo();
		
		// The event's JDBC wrapper is passed along with the row and the record code, so the helper
		// works through the event's own database access.
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroE520VO,
				"E520", event.getJdbcWrapper());
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroE520VO = (DynamicVO) event.getVo();

		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroE520VO);		
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		//Validacoes para excluir
		DynamicVO efdFiscalRegistroE520VO = (DynamicVO) event.getVo();
		
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroE520VO);
	}

}
