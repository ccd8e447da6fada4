package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class BaixaHelper implements Serializable {

    private FinanceiroVO tituloEmBaixaVO;
    private FinanceiroVO tituloEmBaixaVOOriginal;

    private void alterarMoeda(Timestamp dtBaixa) throws Exception {

		BigDecimal valorMoedaCompensacao = JapeSession
				.getPropertyAsBigDecimal("CompensacaoDevolucaoHelper.compensarCreditoDebito.VLRMOEDA");

		// An absent EDI property counts as false.
		boolean edi = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.FALSE);
		// Runs only for a title with a currency whose session compensation rate is missing or
		// differs from the title's VLRMOEDA; an equal rate skips all conversion.
		if (temMoeda(tituloEmBaixaVO.getCODMOEDA().intValue())
				&& (valorMoedaCompensacao == null || tituloEmBaixaVO.asBigDecimal("VLRMOEDA") == null || valorMoedaCompensacao
						.compareTo(tituloEmBaixaVO.asBigDecimal("VLRMOEDA")) != 0)) {
			// Cloned before any change, so the VLRMOEDA read below is still the title's own stored
			// rate.
			tituloEmBaixaVOOriginal = (FinanceiroVO) tituloEmBaixaVO.buildClone();

			// Ao fazer a alteração da moeda, zera a variação cambial
			tituloEmBaixaVO.setVLRVARCAMBIAL(BigDecimal.ZERO);

			BigDecimal cotacaoDtNeg;
			// A stored non-zero rate wins; empty or zero falls back to the rate on the negotiation
			// date.
			if (!BigDecimalUtil.isEmpty(tituloEmBaixaVOOriginal.getVLRMOEDA()) && tituloEmBaixaVOOriginal.getVLRMOEDA().doubleValue() != 0) {
				cotacaoDtNeg = tituloEmBaixaVOOriginal.getVLRMOEDA();
			} else {
				cotacaoDtNeg = FinanceiroUtils.getCotacaoMoeda(tituloEmBaixaVO.getCODMOEDA(), tituloEmBaixaVO
						.getDTNEG());
			}
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			// A zero or missing rate stops the settlement with an error naming the negotiation
			// date.
			if (BigDecimalUtil.getValueOrZero(cotacaoDtNeg).doubleValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01708", new Exception(
						"Valor para convers\u00e3o de moeda na data " + df.format(tituloEmBaixaVO.getDTNEG()) + " n\u00e3o foi encontrado."));
			}
			BigDecimal cotacaoDtBaixa = BigDecimal.ZERO;
			// With the EDI flag set, the settlement rate equals the negotiation rate.
			if (edi) {
				cotacaoDtBaixa = cotacaoDtNeg;
			} else {
				cotacaoDtBaixa = FinanceiroUtils.getCotacaoMoeda(tituloEmBaixaVO.getCODMOEDA(), dtBaixa);
			}
			if (BigDecimalUtil.getValueOrZero(cotacaoDtBaixa).doubleValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01709", new Exception(
						"Valor para convers\u00e3o de moeda na data " + df.format(dtBaixa) + " n\u00e3o foi encontrado."));
			}

			boolean baixaAgruMoeda = MGECoreParameter.getParameterAsBoolean("fin.meldaria.baixaagrumoeda");
			// Captured before any setter so the exchange variation is measured against the
			// pre-conversion value, e.g. 1100 converted minus 1000 original gives 100.
			BigDecimal vlrDesdobOriginal = tituloEmBaixaVO.getVLRDESDOB();
			tituloEmBaixaVO.setVLRMOEDA(cotacaoDtNeg);
			tituloEmBaixaVO.setVLRMOEDABAIXA(cotacaoDtBaixa);
			// Sempre que for feito baixas na mesma moeda, deve ser considerada a taxa cambial
			if (baixaAgruMoeda && tituloEmBaixaVO.getVLRDESDOBCALC() != null) {
				tituloEmBaixaVO.setVLRDESDOBCALC(tituloEmBaixaVO.getVLRDESDOBCALC());
				tituloEmBaixaVO.setVLRVARCAMBIAL(tituloEmBaixaVO.getVLRDESDOBCALC().subtract(vlrDesdobOriginal));
			} else {
				tituloEmBaixaVO.setVLRDESDOB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRDESDOB(), cotacaoDtNeg, cotacaoDtBaixa));
				tituloEmBaixaVO.setVLRVARCAMBIAL(tituloEmBaixaVO.getVLRDESDOB().subtract(vlrDesdobOriginal));
			}
			tituloEmBaixaVO.setVLRJURO(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRJURO(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRMULTA(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRMULTA(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setDESPCART(aplicaCotacaoMoeda(tituloEmBaixaVO.getDESPCART(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRVENDOR(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRVENDOR(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRDESC(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRDESC(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRIRF(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRIRF(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRISS(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRISS(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRINSS(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRINSS(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setCARTAODESC(aplicaCotacaoMoeda(tituloEmBaixaVO.getCARTAODESC(), cotacaoDtNeg, cotacaoDtBaixa));
			// Aplica o calculo cambial para multa e juro calculados e limitados
			tituloEmBaixaVO.setVLRMULTALIB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRMULTALIB(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRJUROLIB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRJUROLIB(), cotacaoDtNeg, cotacaoDtBaixa));
			// Puts back the pre-conversion value, so after this method the difference lives only
			// in VLRVARCAMBIAL.
			tituloEmBaixaVO.setVLRDESDOB(vlrDesdobOriginal);
		}
	}
}
