/*
 * Delegates the before-insert, before-update and before-delete hooks of rows tagged "G130" to
 * EFDFiscalUtil. Every hook reads the row as a DynamicVO and makes a single helper call, and the
 * class holds no fields.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroG130Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroG130VO = (DynamicVO) event.getVo();
		
		// Insert is the only hook that names the record code "G130" and supplies the event's JDBC
		// wrapper.
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroG130VO,
				"G130", event.getJdbcWrapper());
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroG130VO = (DynamicVO) event.getVo();

		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroG130VO);		
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		//Validacoes para excluir
		DynamicVO efdFiscalRegistroG130VO = (DynamicVO) event.getVo();
		
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroG130VO);
	}

}
