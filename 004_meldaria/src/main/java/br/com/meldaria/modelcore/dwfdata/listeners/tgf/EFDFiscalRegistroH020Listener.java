/*
 * Sends persistence events for rows tagged "H020" to the shared EFDFiscalUtil routines. The class
 * has three stateless hooks, each casting the row and calling one helper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroH020Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroH020VO = (DynamicVO) event.getVo();
		
		// Only the insert hook supplies the record code "H020" and the event's JDBC wrapper; the
		// other hooks pass the row alone.
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroH020VO,
				"H020", event.getJdbcWrapper());
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroH020VO = (DynamicVO) event.getVo();

		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroH020VO);		
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		//Validacoes para excluir
		DynamicVO efdFiscalRegistroH020VO = (DynamicVO) event.getVo();
		
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroH020VO);
	}

}
