/*
 * Binds the persistence events of rows tagged "K010" to EFDFiscalUtil. The three hooks each cast
 * the event's value object to DynamicVO and make a single helper call, and the class keeps no
 * fields.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroK010Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroK010VO = (DynamicVO) event.getVo();

		// The record code "K010" and the event's JDBC wrapper reach the helper only on insert;
		// update and delete pass the row alone.
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroK010VO,
				"K010", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroK010VO = (DynamicVO) event.getVo();

		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroK010VO);
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		//Validacoes para excluir
		DynamicVO efdFiscalRegistroK010VO = (DynamicVO) event.getVo();
		
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroK010VO);
	}

}
