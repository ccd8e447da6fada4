/*
 * Recomputes and checks the taxes of a note header before it is updated. A parameter decides
 * whether the tax helper references the entity (taxes via procedure) or loads the note into
 * memory. That same choice later skips or runs the in-memory PIS, COFINS, CSSL, proportional, ICMS
 * rate-difference and FCP calculations. In between, for operation types whose COMPLEMENTO is set
 * and is neither S nor A, it applies the boleto fee, recalculates ICMS, withholds monthly taxes
 * from the note value and validates the substitution and ICMS base values.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ImpostosConfirmacaoNotaRegra extends RegraAdapter {

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		boolean paramImpostosViaProcedure = MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");
		if (paramImpostosViaProcedure) {
			impostosHelpper.referenciarNota(cabVO, ctx.getPrePersistEntityState().getEntity());
		} else {
			impostosHelpper.carregarNota(cabVO);
		}

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// Coupon notes being approved return here and skip all recalculation, including the final
		// in-memory tax step.
		if (JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE) && ComercialUtils.ehCupomFiscal(cabVO,topVO)) {
			return;
		}
		
		// A null COMPLEMENTO skips this whole block, as does S or A.
		if ((topVO.asString("COMPLEMENTO") != null) && ("S-A".indexOf(topVO.asString("COMPLEMENTO")) < 0)) {
			boolean paramTaxaBoletaTotalNota = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota")).booleanValue();
			int paramTopImpressoraFiscal = ((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();

			//Tratamento para taxa de boletos
			if (paramTaxaBoletaTotalNota && "V".equals(cabVO.asString("TIPMOV"))
					&& !cabVO.asBoolean("Parceiro.ComplementoParc.ISENTOTAXAMINBOLETA")
					&& (cabVO.asInt("CODTIPOPER") != paramTopImpressoraFiscal) ) {
				BigDecimal taxaBoleta = impostosHelpper.getTaxaBoleta();
				// The fee is applied only when it matches neither VLRJURO nor VLRJURODIST. For
				// example, a fee of 3.50 with VLRJURO 0 and VLRJURODIST 0 is written to VLRJURO.
				if ((taxaBoleta.doubleValue() != cabVO.asDouble("VLRJURO")) && (taxaBoleta.doubleValue() != cabVO.asDouble("VLRJURODIST"))) {
					//Verifica se o tipo de negociacao é para taxa destacada para lançar erro
					DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
					if ((taxaBoleta.doubleValue() != 0.0) && "O".equals(tpvVO.asString("TIPJURO")) && "U".equals(tpvVO.asString("TIPTAXA")) ){
						throw new Exception("Sistema não preparado para Taxa para Boleta (Conta bancária) e Taxa Destacada (Tipo de Negociação).");
					} 

					BigDecimal vlrDesc = cabVO.asBigDecimalOrZero("VLRDESCTOT");
					cabVO.setProperty("VLRJURO", taxaBoleta);
					if (vlrDesc.doubleValue() != 0.0) {
						BigDecimal vlrDescTotAnt = cabVO.asBigDecimal("VLRDESCTOT");
						cabVO.setProperty("VLRDESCTOT", vlrDesc);
						ComercialUtils.validarAlteracaoVlrDescTot(cabVO, vlrDescTotAnt);
					}
					// When CALCICMS is G the recalculation below runs anyway, so this one covers
					// only the other modes after the fee changed.
					if (!("G".equals(topVO.asString("CALCICMS")))) {
						impostosHelpper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
					}
				}
			}

			if ("G".equals(topVO.asString("CALCICMS"))) {
				impostosHelpper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
			}

			//Calcula impostos mensais
			if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.FALSE)) {
				OutrosImpostosNotaHelpper outrosImpostosNota = new OutrosImpostosNotaHelpper();
				double vlrImpostoMensal = outrosImpostosNota.reterImpostoMensalNota(impostosHelpper.getNotaVO());
				if (vlrImpostoMensal > 0) {
					// The withheld amount comes off the note total, so VLRNOTA 1000 with 15
					// withheld gives 985, and the financial entries are then checked against the
					// new value.
					cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimalUtil.valueOf(vlrImpostoMensal)));
					CentralFinanceiro centralFinanceiro = null;
					// A CentralFinanceiro already stored on the rule bus is reused; otherwise a
					// new one is initialized from the new and old header values.
					if (ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro") == null) {
						centralFinanceiro = new CentralFinanceiro();
						centralFinanceiro.inicializaNota(cabVO, ctx.getPrePersistEntityState().getOldVO());
					} else {
						centralFinanceiro = (CentralFinanceiro) ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro");
					}
					centralFinanceiro.checarFinanceiro();
				}
			}

			if (cabVO.asDouble("VLRSUBST") < 0.0D) {
				throw new Exception("Valor da Subst. Tributátia Negativo.");
			}

			//Valida a base do ICMS contra o total da nota
			double curFunRural = ("S".equals(cabVO.asString("IRFRETIDO")) ? cabVO.asDouble("VLRINSS") : 0.0D);
			if (ComercialUtils.ehCompra(topVO.asString("TIPMOV"))) {
				boolean aceitaVlrNotaMenorICMS = (Boolean) MGECoreParameter.getParameter("com.aceita.vlrnota.menor.icms");
				// Fails when the parameter is off and VLRNOTA plus the rural contribution (VLRINSS
				// when IRFRETIDO is S) is below the ICMS base, e.g. 900 + 50 < 1000.
				if ((!aceitaVlrNotaMenorICMS) && ((cabVO.asDouble("VLRNOTA") + curFunRural) < cabVO.asDouble("BASEICMS")))
					throw new Exception("Base do ICMS MAIOR que o TOTAL da nota.");
			}

		}

		// The note's stored proportional tax data is cleared before the in-memory calculations run
		// again.
		if (!paramImpostosViaProcedure) {
			//Recalcular PIS, COFINS, CSSL
			impostosHelpper.removerDadosImpostosProporcional(cabVO.asBigDecimal("NUNOTA"));
			impostosHelpper.calcularPIS();
			impostosHelpper.calcularCOFINS();
			impostosHelpper.calcularCSSL();
			impostosHelpper.calcularImpostosProporcional();
			impostosHelpper.calculaDifAliqICMSTotal(cabVO);
			impostosHelpper.calcularTotalFCPInterno();
		}
	}
}
