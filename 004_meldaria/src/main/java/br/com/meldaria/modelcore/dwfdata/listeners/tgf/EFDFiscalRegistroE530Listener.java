/*
 * Delegates the insert, update and delete hooks for rows tagged "E530" to EFDFiscalUtil. Each hook
 * takes the event's value object as a DynamicVO and hands it to a single helper call, so every
 * rule applied to the row is decided by that shared class.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroE530Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroE530VO = (DynamicVO) event.getVo();
		
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroE530VO,
				"E530", event.getJdbcWrapper());
	}
		
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroE530VO = (DynamicVO) event.getVo();

		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroE530VO);		
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		//Validacoes para excluir
		DynamicVO efdFiscalRegistroE530VO = (DynamicVO) event.getVo();
		
		// An exception from this check is not caught here; it propagates out of beforeDelete,
		// which declares throws Exception.
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroE530VO);
	}

}
