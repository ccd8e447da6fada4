/*
 * Before each item record loads, converts its QTDNEG quantity and VLRUNIT price in place, using a
 * ConversorUnidadeProduto configured from that same item and passing false as the last flag.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

public class ItemNotaPreVendaCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeLoadRecord(final DynamicVO vo) throws Exception {
		ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
		conversor.configurarPeloItemVO(vo);
		conversor.converteCamposVo(vo, new String[] { "QTDNEG" }, new String[] { "VLRUNIT" }, false);

	}
}
