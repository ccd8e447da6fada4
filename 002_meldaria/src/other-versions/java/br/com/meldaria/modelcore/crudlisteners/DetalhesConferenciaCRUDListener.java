package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.ws.ServiceContext;

import java.util.Collection;

import org.jdom.Element;

/**
 * Listener responsável em exibir os produtos divergentes do processo de conferência.
 */
public class DetalhesConferenciaCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeLoadRecord(final DynamicVO vo) throws Exception {
		loadProdutosDivergentes(vo);
	}

	@Override
	public void afterResult(final Collection result) throws Exception {
		// Only the first record of the result is used. An empty result passes null.
		DynamicVO vo = null;
		if (!result.isEmpty()) {
			vo = (DynamicVO) result.iterator().next();
		}
		loadProdutosDivergentes(vo);
	}

	/**
	 * Após a exclusão, volta a exibir os produtos divergentes do processo de conferência
	 */
	@Override
	public void afterDelete(final DynamicVO vo) throws Exception {
		loadProdutosDivergentes(vo);
	}

	/**
	 * Envia ao cliente os produtos divergentes, caso ainda não tenham sido enviados.
	 * 
	 * @param vo VO principal em exibição.
	 */
	private void loadProdutosDivergentes(final DynamicVO vo) throws Exception {

		// The event is added once per service call, so whichever hook runs first in a request
		// decides the list sent.
		if (ServiceContext.getCurrent().hasClientEvent("conferencia.lista.produtos.divergentes")) {
			return;
		}

		Element divergencias = null;

		// Sem VO, envia apenas o elemento vazio.

		if (vo == null) {
			divergencias = new Element("DIVERGENCIAS");
		} else {
			// Divergent products are looked up by the header's original note number,
			// CabecalhoConferencia.NUNOTAORIG.
			divergencias =
					ConferenciaHelper.getProdutosDivergentes(
							vo.asBigDecimal("CabecalhoConferencia.NUNOTAORIG"));
		}

		ServiceContext.getCurrent().addClientEvent(
				"conferencia.lista.produtos.divergentes", divergencias);
	}

}
