/*
 * Before a product family record is loaded, copies COMPLDESC, REFERENCIA and MARCA from the
 * Produto whose key is CODPRODFILHO into the record, so the child product's descriptive fields are
 * shown with it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class FamiliaProdutoCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Produto", vo.asBigDecimal("CODPRODFILHO"));
		vo.setProperty("COMPLDESC", produtoVO.asString("COMPLDESC"));
		vo.setProperty("REFERENCIA", produtoVO.asString("REFERENCIA"));
		vo.setProperty("MARCA", produtoVO.asString("MARCA"));

	}

}
