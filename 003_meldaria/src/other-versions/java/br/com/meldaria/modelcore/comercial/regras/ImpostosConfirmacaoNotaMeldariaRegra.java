package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

/**
 * Classe responsavel para processar os calculos de impostos utilizando o modelo Meldaria.
 */
public class ImpostosConfirmacaoNotaMeldariaRegra extends RegraAdapter {

	/**
	 * Always loads the note in memory with the Meldaria flag set. There is no complement-type or
	 * coupon-approval bypass here.
	 */
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		impostosHelpper.setMeldaria(true);
		impostosHelpper.carregarNota(cabVO);
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		boolean paramTaxaBoletaTotalNota = ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota")).booleanValue();
		int paramTopImpressoraFiscal = ((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();

		//Tratamento para taxa de boletos A SER IMPLEMENTADO na Meldaria.
		if (paramTaxaBoletaTotalNota && "V".equals(cabVO.asString("TIPMOV"))
				&& !cabVO.asBoolean("Parceiro.ComplementoParc.ISENTOTAXAMINBOLETA")
				&& (cabVO.asInt("CODTIPOPER") != paramTopImpressoraFiscal) ) {
			BigDecimal taxaBoleta = impostosHelpper.getTaxaBoleta();

			// Only VLRJURO is compared. Any fee difference ends in an exception: the
			// highlighted-rate message when that combination applies, otherwise the
			// not-implemented one.
			if ((taxaBoleta.doubleValue() != cabVO.asDouble("VLRJURO"))) {
				//Verifica se o tipo de negociacao é para taxa destacada para lançar erro
				DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
				if ((taxaBoleta.doubleValue() != 0.0) && "O".equals(tpvVO.asString("TIPJURO")) && "U".equals(tpvVO.asString("TIPTAXA")) ){
					throw new Exception("Sistema não preparado para Taxa para Boleta (Conta bancária) e Taxa Destacada (Tipo de Negociação).");
				}

				throw new Exception("Taxa de boleta no total da nota ainda não implementado.");
			} 
		}

		// Only "G" recalculates ICMS; no other path in this method does.
		if ("G".equals(topVO.asString("CALCICMS"))) {
			impostosHelpper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
		}

		//Calcula impostos mensais
		if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.FALSE)) {
			OutrosImpostosNotaHelpper outrosImpostosNota = new OutrosImpostosNotaHelpper();
			double vlrImpostoMensal = outrosImpostosNota.reterImpostoMensalNota(impostosHelpper.getNotaVO());
			if (vlrImpostoMensal > 0) {
				// The total drops by the retained amount, for example 1000 minus 15 gives 985,
				// with no financial recheck afterwards.
				cabVO.setProperty("VLRNOTA", cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimalUtil.valueOf(vlrImpostoMensal)));
			}
		}

		if (cabVO.asDouble("VLRSUBST") < 0.0D) {
			throw new Exception("Valor da Subst. Tributátia Negativo.");
		}

		//Valida a base do ICMS contra o total da nota
		double curFunRural = ("S".equals(cabVO.asString("IRFRETIDO")) ? cabVO.asDouble("VLRINSS") : 0.0D);
		if (ComercialUtils.ehCompra(topVO.asString("TIPMOV"))) {
			// No parameter relaxes this check. For example, VLRNOTA 900 plus VLRINSS 20 with
			// IRFRETIDO "S" against BASEICMS 950 always fails.
			if (((cabVO.asDouble("VLRNOTA") + curFunRural) < cabVO.asDouble("BASEICMS")))
				throw new Exception("Base do ICMS MAIOR que o TOTAL da nota.");
		}

		//Recalcular PIS, COFINS, CSSL
		impostosHelpper.calcularPIS();
		impostosHelpper.calcularCOFINS();
		impostosHelpper.calcularCSSL();
	}
}
