/*
 * Delegates the before-insert, before-update and before-delete hooks of rows tagged "H030" to
 * EFDFiscalUtil. Every hook reads the row as a DynamicVO and hands it to one helper routine.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroH030Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroH030VO = (DynamicVO) event.getVo();
		
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroH030VO,
				"H030", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroH030VO = (DynamicVO) event.getVo();
		
		// The row alone is given to the helper here, so the helper must work out the edit from the
		// row's own fields.
		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroH030VO);
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		//Validacoes para excluir
		DynamicVO efdFiscalRegistroH030VO = (DynamicVO) event.getVo();
		
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroH030VO);
	}
	
}
