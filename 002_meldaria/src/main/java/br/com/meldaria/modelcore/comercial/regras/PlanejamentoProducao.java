/*
 * Creates production-planning records from a sales note while that note is being confirmed. After
 * the header is updated, it reads the note's delivery forecasts ordered by DTPREV. For each
 * forecast it looks up the note item and the product, and skips the forecast unless the product
 * usage is "V". It then picks a composition formula and creates one PlanejamentoProducao entity
 * for that forecast. A related variation on the formula replaces the planned variation, and the
 * first variation is kept as VARIACAOMAPA.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PlanejamentoProducao extends RegraAdapter {

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		// The session flag defaults to false, so header updates made outside a confirmation never
		// create planning rows.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		if (!confirmando) {
			// Apenas executa ao confirmar a nota
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		// Two conditions must both hold: ComercialUtils.ehVenda must accept the TOP's TIPMOV, and
		// GERAPLANPROD must equal "S". A null GERAPLANPROD also returns here.
		if (!ComercialUtils.ehVenda(topVO.asString("TIPMOV")) || !"S".equals(topVO.asString("GERAPLANPROD"))) {
			return;
		}

		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

		FinderWrapper finder = new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ?", new Object[] { nuNota });
		finder.setOrderBy("DTPREV");

		Collection<DynamicVO> previsoes = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		for (DynamicVO prev : previsoes) {
			BigDecimal sequenciaIte = prev.asBigDecimal("SEQUENCIA");

			// The item is found by the note number plus the forecast's SEQUENCIA, which ties each
			// forecast to one note line.
			DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequenciaIte });
			BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
			BigDecimal codLocal = itemVO.asBigDecimal("CODLOCALORIG");
			String controle = itemVO.asString("CONTROLE");
			String usoProd = itemVO.asString("USOPROD");

			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });

			// The item's own USOPROD wins; the product's value is used only when the item leaves
			// it null.
			if (usoProd == null) {
				usoProd = produtoVO.asString("USOPROD");
			}

			if (!"V".equals(usoProd)) {
				continue;
			}

			DynamicVO formulaVO = null;

			BigDecimal variacaoMapa = itemVO.asBigDecimal("VARIACAOFCP");
			// A variation on the item selects the formula by its full key (product, variation,
			// origin local, control). Without one, the main formula is searched instead.
			if (variacaoMapa != null) {
				formulaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaComposicaoProduto", new Object[] { codProd, variacaoMapa, codLocal, controle });
			} else {
				// When this parameter is true, an item without a variation is rejected rather than
				// falling back to the main formula.
				if ((Boolean) MGECoreParameter.getParameter("mge.prod.seleciona.variacao.formula.portal")) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04981", new IllegalStateException(String.format("A variação da fórmula deve ser informada para o produto \"%s\".", produtoVO.asString("DESCRPROD"))));
				}

				Collection<DynamicVO> formula = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FormulaComposicaoProduto", "this.CODPROD = ? AND this.CODLOCAL  = ? AND this.CONTROLE = ? AND this.FORMPRINCIPAL = 'S'", new Object[] { codProd, codLocal,
				        controle }));

				if (formula.isEmpty()) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04980",
					        new IllegalStateException(String.format("Não há uma fórmula principal para este produto/controle/local [%s, %s, %s].", produtoVO.asString("DESCRPROD"), controle, codLocal)));
				}

				// Only the first main formula found is used, and its VARIACAO becomes the map
				// variation from here on.
				formulaVO = formula.iterator().next();
				variacaoMapa = formulaVO.asBigDecimal("VARIACAO");
			}

			BigDecimal variacao = variacaoMapa;
			// A formula with VARIACAOREL is swapped for the formula with the same product, local
			// and control but that variation. For example, map variation 1 with VARIACAOREL 3
			// stores VARIACAO 3 and VARIACAOMAPA 1.
			if (formulaVO.getProperty("VARIACAOREL") != null) {
				variacao = formulaVO.asBigDecimal("VARIACAOREL");
				formulaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaComposicaoProduto", new Object[] { formulaVO.getProperty("CODPROD"), variacao, formulaVO.getProperty("CODLOCAL"),
				        formulaVO.getProperty("CONTROLE") });
			}

			// A null forecast quantity is planned as zero.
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

			dwfEntityFacade.createEntity("PlanejamentoProducao", (EntityVO) planejamentoVO);
			// This runs after createEntity, so the composition adjustment receives the planning
			// record that was just created.
			PlanejamentoProducaoUtil.ajustaItensComposicaoPlanejamento(dwfEntityFacade, planejamentoVO);
		}
	}
}
