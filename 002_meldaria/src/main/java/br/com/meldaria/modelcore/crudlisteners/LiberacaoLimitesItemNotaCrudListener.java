/*
 * Before each invoice-item record is loaded, five quantity fields and four unit-value fields are
 * converted with a ConversorUnidadeProduto that is set up from that same item record.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

public class LiberacaoLimitesItemNotaCrudListener extends CRUDServiceListenerAdapter
{

	public LiberacaoLimitesItemNotaCrudListener()
	{
		super();
	}

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception
	{
		ConversorUnidadeProduto converso = new ConversorUnidadeProduto();
		converso.configurarPeloItemVO(vo);
		converso.converteCamposVo(vo, new String[] { "QTDCONFERIDA", "QTDENTREGUE", "QTDFAT", "QTDNEG", "QTDPENDENTE" }, new String[] { "VLRUNIT", "VLRUNITMOE", "VLRUNITLIQ", "VLRUNITLIQMOE" }, false);
	}

}
