package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosNotaHelpper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

/**
 * Variant that loads the note with setMeldaria(true). It has no release check, no complement filter
 * and no procedure parameter, and it calculates only PIS, COFINS and CSSL.
 */
public class ImpostosConfirmacaoNotaMeldariaRegra extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		ImpostosHelpper impostosHelpper = new ImpostosHelpper();

		// carrega dados cabVO
		impostosHelpper.setMeldaria(true);
		impostosHelpper.carregarNota(cabVO);

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// implantação da taxa de boleta no total da nota
		boolean paramTaxaBoletaTotalNota = (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");
		int paramTopImpressoraFiscal = ((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();

		if (paramTaxaBoletaTotalNota && "V".equals(cabVO.asString("TIPMOV")) && !cabVO.asBoolean("Parceiro.ComplementoParc.ISENTOTAXAMINBOLETA") && (cabVO.asInt("CODTIPOPER") != paramTopImpressoraFiscal)) {
			// taxa de boleta no total da nota.
			BigDecimal taxaBoleta = impostosHelpper.getTaxaBoleta();

			// Any difference between the fee and VLRJURO always throws, CORE_E02870 for an O/U
			// negotiation and CORE_E02871 otherwise. Only notes whose fee equals VLRJURO get past
			// this point.
			if (taxaBoleta.doubleValue() != cabVO.asDouble("VLRJURO")) {
				DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
				if ((taxaBoleta.doubleValue() != 0.0D) && ("O".equals(tpvVO.asString("TIPJURO")))
						&& ("U".equals(tpvVO.asString("TIPTAXA")))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02870", new Exception("Sistema não preparado para Taxa para Boleta (Conta bancária) e Taxa Destacada (Tipo de Negociação)."));
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02871", new Exception("Taxa de boleta no total da nota ainda não implementado."));
				}
			}
		}

		// calcula a base de icms se nota "per nao"
		if ("G".equals(topVO.asString("CALCICMS"))) {
			impostosHelpper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
		}

		// calcula outros impostos
		if (!JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmacao.proibir.calculo.impostos.mensais", Boolean.FALSE)) {
			OutrosImpostosNotaHelpper outrosImpostosNota = new OutrosImpostosNotaHelpper();
			double vlrImpostoMensal = outrosImpostosNota.reterImpostoMensalNota(impostosHelpper.getNotaVO());

			// VLRNOTA is reduced by the retained tax, with no financial check here.
			if (vlrImpostoMensal > 0) {
				cabVO.setProperty("VLRNOTA",
						cabVO.asBigDecimalOrZero("VLRNOTA").subtract(BigDecimalUtil.valueOf(vlrImpostoMensal)));
			}
		}

		// nao permite valor da substituicao negativo.
		if (cabVO.asDouble("VLRSUBST") < 0.0D) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02872", new Exception("Valor da Subst. Tributátia Negativo."));
		}

		/* inicio calculo baseicms */

		/*
		 * Calculo do Rural
		 */

		double curFunRural = 0D;
		if ("S".equals(cabVO.asString("IRFRETIDO"))) {
			curFunRural = cabVO.asDouble("VLRINSS");
		}

		/*
		 * o valor da nota tem que ser igual ou maior que a base do ICMS
		 */

		if (ComercialUtils.ehCompra(topVO.asString("TIPMOV"))) {
			// Unlike the other rule, no parameter allows a purchase total below BASEICMS.
			if ((cabVO.asDouble("VLRNOTA") + curFunRural) < cabVO.asDouble("BASEICMS")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02873", new Exception("Base do ICMS MAIOR que o TOTAL da nota."));
			}
		}
		/* final calculo baseicms */

		impostosHelpper.calcularPIS();

		// These run last, after VLRNOTA has been adjusted.
		impostosHelpper.calcularCOFINS();

		impostosHelpper.calcularCSSL();
	}
}
