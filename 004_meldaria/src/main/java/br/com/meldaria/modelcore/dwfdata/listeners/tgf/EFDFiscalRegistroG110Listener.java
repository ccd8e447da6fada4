/*
 * Forwards persistence events for rows tagged "G110" to EFDFiscalUtil. Before the insert, the hook
 * converts the row's DT_INI and DT_FIN timestamps to strings and passes them as extra key fields,
 * while the update and delete hooks hand over the row alone.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroG110Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroG110VO = (DynamicVO) event.getVo();
		
		// The array keeps DT_INI at index 0 and DT_FIN at index 1, and the four-argument overload
		// receives the values in that order.
		String[] keyFields = {EFDFiscalUtil.getStringValueFromTimestampField(efdFiscalRegistroG110VO, "DT_INI"), EFDFiscalUtil.getStringValueFromTimestampField(efdFiscalRegistroG110VO, "DT_FIN")};	
		
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroG110VO,
				"G110", event.getJdbcWrapper(), keyFields);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroG110VO = (DynamicVO) event.getVo();

		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroG110VO);		
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		//Validacoes para excluir
		DynamicVO efdFiscalRegistroG110VO = (DynamicVO) event.getVo();
		
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroG110VO);
	}

}
