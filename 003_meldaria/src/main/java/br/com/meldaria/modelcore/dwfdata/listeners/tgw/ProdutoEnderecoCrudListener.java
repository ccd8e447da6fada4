/*
 * Before the CRUD service loads a product-address record, looks up the EnderecoArmazenagem for the
 * record's CODEND and copies its PICKING flag into the record, so the flag is available with the
 * loaded data.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ProdutoEnderecoCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		DynamicVO enderecoArmazenagemVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", vo.asBigDecimal("CODEND"));
		vo.setProperty("PICKING", enderecoArmazenagemVO.asString("PICKING"));
	}
	
	
}
