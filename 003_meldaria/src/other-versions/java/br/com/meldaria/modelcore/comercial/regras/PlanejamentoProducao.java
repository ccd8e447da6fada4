/*
 * Runs after a note header is updated, only while the session marks a note confirmation, and turns
 * the delivery forecasts of a sales note into production planning records when its operation type
 * asks for them. Forecasts are read in date order. For each one it loads the note item and its
 * product and keeps only items whose use is "V". It then resolves the composition formula and its
 * variation, creates the planning entity, and passes it to PlanejamentoProducaoUtil to adjust its
 * composition items. A forecast with no variation and no main formula stops the loop with an
 * exception.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.util.PlanejamentoProducaoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;

public class PlanejamentoProducao extends RegraAdapter {

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		// Outside a confirmation the update is ignored, and the default false means sessions that
		// never set the property create nothing.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		if (!confirmando)
			return;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The new state is read, so the checks use the values being saved by this update.
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// Both conditions must hold: ComercialUtils counts the movement type as a sale, and
		// GERAPLANPROD is "S". A null flag also skips.
		if (!ComercialUtils.ehVenda(topVO.asString("TIPMOV")) || !"S".equals(topVO.asString("GERAPLANPROD")))
			return;

		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		FinderWrapper finder = new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ?", new Object[] { nuNota });
		// Ordering by DTPREV creates planning records in forecast date order.
		finder.setOrderBy("DTPREV");

		Collection<DynamicVO> previsoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		for (DynamicVO prev : previsoes) {
			BigDecimal sequenciaIte = prev.asBigDecimal("SEQUENCIA");
			// Each forecast points by SEQUENCIA to an item of the same note.
			DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
					new Object[] { nuNota, sequenciaIte });

			BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
			BigDecimal codLocal = itemVO.asBigDecimal("CODLOCALORIG");
			String controle = itemVO.asString("CONTROLE");
			String usoProd = itemVO.asString("USOPROD");
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
					new Object[] { codProd });

			// The item's USOPROD takes priority, and the product's value decides only when the
			// item leaves it null.
			if (usoProd == null) {
				usoProd = produtoVO.asString("USOPROD");
			}

			if (!"V".equals(usoProd)) {
				continue;
			}

			BigDecimal variacaoMapa = itemVO.asBigDecimal("VARIACAOFCP");
			DynamicVO formulaVO = null;
			// A variation chosen on the item selects the formula by the full key of product,
			// variation, local and control.
			if (variacaoMapa != null) {
				formulaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaComposicaoProduto",
						new Object[] { codProd, variacaoMapa, codLocal, controle });
			} else {
				// When this parameter requires choosing a variation, a missing one is an error
				// instead of a fallback to the main formula.
				if ((Boolean) MGECoreParameter.getParameter("mge.prod.seleciona.variacao.formula.portal")) {
					throw new IllegalStateException(String.format("A variação da fórmula deve ser informada para o produto \"%s\".", produtoVO.asString("DESCRPROD")));
				} else {
					Collection<DynamicVO> formula = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FormulaComposicaoProduto",
							"this.CODPROD = ? AND this.CODLOCAL  = ? AND this.CONTROLE = ? AND this.FORMPRINCIPAL = 'S'",
							new Object[] { codProd, codLocal, controle }));
					if (formula.isEmpty()) {
						throw new IllegalStateException(String.format("Não há uma fórmula principal para este produto/controle/local [%s, %s, %s].", produtoVO.asString("DESCRPROD"), controle, codLocal));
					}
					// If several formulas are flagged as main, the first one returned is used, and
					// its VARIACAO becomes the mapped variation.
					formulaVO = (DynamicVO) formula.iterator().next();
					variacaoMapa = formulaVO.asBigDecimal("VARIACAO");
				}
			}

			// A formula pointing to a related variation is replaced by the related one
			BigDecimal variacao = variacaoMapa;
			// For example, mapped variation 1 whose formula has VARIACAOREL 3 records VARIACAO 3
			// and VARIACAOMAPA 1.
			if (formulaVO.getProperty("VARIACAOREL") != null) {
				variacao = formulaVO.asBigDecimal("VARIACAOREL");
				formulaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaComposicaoProduto",
						new Object[] { formulaVO.getProperty("CODPROD"), variacao, formulaVO.getProperty("CODLOCAL"), formulaVO.getProperty("CONTROLE") });
			}

			// A forecast without a quantity plans zero instead of failing.
			BigDecimal qtdPlanejada = prev.asBigDecimalOrZero("QTD");

			DynamicVO planejamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PlanejamentoProducao");
			planejamentoVO.setProperty("DTMOV", prev.getProperty("DTPREV"));
			planejamentoVO.setProperty("DTREF", prev.getProperty("DTPREV"));
			planejamentoVO.setProperty("QTD", qtdPlanejada);
			planejamentoVO.setProperty("SEQPREV", prev.getProperty("SEQPREV"));
			planejamentoVO.setProperty("CODPROD", codProd);
			planejamentoVO.setProperty("CODLOCAL", codLocal);
			planejamentoVO.setProperty("CONTROLE", controle);
			planejamentoVO.setProperty("CODEMP", itemVO.getProperty("CODEMP"));
			planejamentoVO.setProperty("CODPARCTRANSP", cabVO.getProperty("CODPARCTRANSP"));
			planejamentoVO.setProperty("VARIACAO", variacao);
			planejamentoVO.setProperty("VARIACAOMAPA", variacaoMapa);
			planejamentoVO.setProperty("NUNOTAORIG", nuNota);
			planejamentoVO.setProperty("SEQUENCIAORIG", sequenciaIte);
			planejamentoVO.setProperty("ORDEM", BigDecimal.ZERO);
			planejamentoVO.setProperty("PLANDEMAND", "S");

			// Composition items are adjusted only after the planning record has been created, once
			// for each forecast.
			dwfEntityFacade.createEntity("PlanejamentoProducao", (EntityVO) planejamentoVO);
			PlanejamentoProducaoUtil.ajustaItensComposicaoPlanejamento(dwfEntityFacade, planejamentoVO);
		}
	}
}
