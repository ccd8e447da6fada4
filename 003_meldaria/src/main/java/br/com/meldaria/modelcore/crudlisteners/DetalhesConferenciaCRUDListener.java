/*
 * Builds a DIVERGENCIAS XML element listing the products whose checked quantity differs from the
 * ordered quantity for the record's origin note, and publishes it as the client event
 * "conferencia.lista.produtos.divergentes" on the current ServiceContext. The same builder runs
 * before a record loads, after a result list is produced and after a delete, but the event name
 * guards it, so only the first call in a context does the work. Lot-controlled products that used
 * a generic lot also get a net lot balance per product.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class DetalhesConferenciaCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		loadProdutosDivergentes(vo);
	}

	@Override
	public void afterResult(Collection result) throws Exception {
		// An empty result leaves vo null, which still publishes an empty DIVERGENCIAS element.
		DynamicVO vo = null;
		if (!result.isEmpty())
			vo = (DynamicVO) result.iterator().next();
		loadProdutosDivergentes(vo);
	}

	@Override
	public void afterDelete(DynamicVO vo) throws Exception {
		loadProdutosDivergentes(vo);
	}

	private void loadProdutosDivergentes(DynamicVO vo) throws Exception {
		// se o evento já foi tratado no beforeLoadRecord não há necessidade de refazer
		if (ServiceContext.getCurrent().hasClientEvent("conferencia.lista.produtos.divergentes")) {
			return;
		}

		Element divergencias = new Element("DIVERGENCIAS");

		if (vo != null) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				// The session is closed in the finally block even if the helper query throws.
				jdbc.openSession();

				ConferenciaHelper helper = new ConferenciaHelper(vo.asBigDecimal("CabecalhoConferencia.NUNOTAORIG"));

				Collection<ConferenciaHelper.InfoProdutoConferencia> lista = helper.getListaProdutosConferidos(jdbc, false);

				// Running sum of qtdConf minus qtdPedido per product; for example, lines of
				// product 10 with 5/3 and 1/4 give 2 + (-3) = -1.
				Map<BigDecimal, BigDecimal> saldoLotesProduto = new HashMap<BigDecimal, BigDecimal>();

				if (!lista.isEmpty()) {
					// Set only when some product was checked, so a client can tell a check that
					// has not started from one without divergences.
					XMLUtils.setAttibuteValue(divergencias, "CONFERENCIA_INICIADA", "true");
					for (ConferenciaHelper.InfoProdutoConferencia infoProduto : lista) {

						if ("L".equals(infoProduto.tipControle) && infoProduto.usouLoteGenerico) {
							// The first line of a product finds no map entry, so getValueOrZero
							// supplies the starting value.
							BigDecimal saldo = BigDecimalUtil.getValueOrZero(saldoLotesProduto.get(infoProduto.codProd));
							saldoLotesProduto.put(infoProduto.codProd,
									saldo.add(infoProduto.qtdConf.subtract(infoProduto.qtdPedido)));
						}

						// compareTo ignores scale, so 2.0 checked against 2 ordered is not a
						// divergence.
						if (infoProduto.qtdConf.compareTo(infoProduto.qtdPedido) != 0) {
							Element produto = new Element("PRODUTO");
							XMLUtils.addContentElement(produto, "CODPROD", infoProduto.codProd);
							XMLUtils.addContentElement(produto, "QTDCONF", infoProduto.qtdConf);
							XMLUtils.addContentElement(produto, "QTDPED", infoProduto.qtdPedido);
							XMLUtils.addCDATAContentElement(produto, "CONTROLE", infoProduto.controle);
							divergencias.addContent(produto);
						}
					}

					Element sl = null;
					// HashMap order, so SALDOLOTE elements follow all PRODUTO elements in no fixed
					// order.
					for (BigDecimal codProd : saldoLotesProduto.keySet()) {
						sl = new Element("SALDOLOTE");
						XMLUtils.setAttibuteValue(sl, "CODPROD", codProd);
						XMLUtils.setAttibuteValue(sl, "SALDO", saldoLotesProduto.get(codProd));
						divergencias.addContent(sl);
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		// Published even when vo is null or nothing was found, so the guard above also stops later
		// calls.
		ServiceContext.getCurrent().addClientEvent("conferencia.lista.produtos.divergentes", divergencias);
	}
}
