/*
 * Once the CRUD service returns its rows, each row's QTD and QTDENTREGUE fields are converted by a
 * unit converter that is set up from that row's linked ItemNota record.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Collection;

public class PrevisaoEntregaCrudListener extends CRUDServiceListenerAdapter {
	
	@Override
	public void afterResult(Collection result) throws Exception {
		for(DynamicVO vo : (Collection<DynamicVO>) result) {
			ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
			conversor.configurarPeloItemVO(vo.asDymamicVO("ItemNota"));
			
			conversor.converteCamposVo(vo, new String[]{"QTD", "QTDENTREGUE"}, null, false);
		}
	}

}
