package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;

public class BaixaHelper implements Serializable {

    private FinanceiroVO tituloEmBaixaVO;
    private DadosBaixa dadosBaixa;
    private boolean manterJurosMulta = false;

    private void manterJurosMulta(DadosBaixa.ValoresBaixa valoresBaixa) throws Exception {
        // Both types are checked before any value is written, so a failure leaves valoresBaixa
        // untouched; null amounts become 0.
        validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPJURO(), "TIPJURO");
        validarCampoObrigatorioBaixa(tituloEmBaixaVO.getTIPMULTA(), "TIPMULTA");

        valoresBaixa.setVlrJuros(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRJURO()).doubleValue());
        valoresBaixa.setVlrMulta(BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getVLRMULTA()).doubleValue());
        valoresBaixa.setTipoJuros(TipoJurosMulta.build(tituloEmBaixaVO.getTIPJURO()));
        valoresBaixa.setTipoMulta(TipoJurosMulta.build(tituloEmBaixaVO.getTIPMULTA()));
    }

    public static double getTaxaDiariaJuros(DynamicVO parceiroVO) throws Exception {
        double taxaDiariaJuros = 0;
        // A partner rate of zero still overrides the parameter; only a null rate falls back, and
        // an unset parameter gives 0.
        if (parceiroVO.asBigDecimal("PERCJURO") != null) {
            taxaDiariaJuros = parceiroVO.asDouble("PERCJURO");
        } else {
            taxaDiariaJuros = BigDecimalUtil.getValueOrZero(
                    (BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).doubleValue();
        }
        return taxaDiariaJuros;
    }

    public static double getTaxaMulta(DynamicVO parceiroVO) throws Exception {
        double taxaMulta = 0;
        if (parceiroVO.asBigDecimal("PERCMULTA") != null) {
            taxaMulta = parceiroVO.asDouble("PERCMULTA");
        } else {
            taxaMulta = BigDecimalUtil.getValueOrZero(
                    (BigDecimal) MGEFinParameter.getParameter("percentual.multa")).doubleValue();
        }
        return taxaMulta;
    }

    private void aplicaInformacoesTipoTitulo(FinanceiroVO voDest, FinanceiroVO voSource) throws Exception {
        if (voSource.getCODTIPTIT() != null) {
            final BigDecimal subTipVenda = NativeSql.getBigDecimal("SUBTIPOVENDA", "TGFTIT", "CODTIPTIT = ?", voSource.getCODTIPTIT());
            // When the title type has no SUBTIPOVENDA, the destination keeps its current value.
            if (subTipVenda != null) {
                voDest.setProperty("SUBTIPOVENDA", subTipVenda);
            }
        }

        voDest.setCODTIPTIT(voSource.getCODTIPTIT());

        voDest.setVLRBAIXA(voSource.getVLRBAIXA());
        if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
            // Enabled before the setProperty calls so the CMC7 cheque fields can be stored on the
            // VO.
            voDest.setAceptTransientProperties(true);
            voDest.setProperty("CHEQUERASTREADO_CMC7", voSource.getProperty("CHEQUERASTREADO_CMC7"));
            // DTCHEQUE_CMC7 is copied only when present, while CHEQUERASTREADO_CMC7 is always
            // copied, even when null.
            if (voSource.containsProperty("DTCHEQUE_CMC7")) {
                voDest.setProperty("DTCHEQUE_CMC7", voSource.getProperty("DTCHEQUE_CMC7"));
            }
        }

        if (voSource.getHISTORICO() != null) {
            // o histórico chega codificado em Base64
            String historico = new String(new String(Base64Impl.decode(voSource.getHISTORICO()), "UTF-8").getBytes("ISO-8859-1"), "ISO-8859-1");
            voDest.setHISTORICO(historico);
        }

        voDest.setCODBARRA(voSource.getCODBARRA());
        // The title's own NOSSONUM wins; otherwise the bank document number is used, which
        // requires dadosBaixa and its bank data to be set.
        if (voSource.getNOSSONUM() != null) {
            voDest.setNOSSONUM(voSource.getNOSSONUM());
        } else if (dadosBaixa.getDadosBancarios().getNumDocumento() != null) {
            voDest.setNOSSONUM(dadosBaixa.getDadosBancarios().getNumDocumento().toString());
        }

        // Must run after NOSSONUM is filled, so the card-receipt rule can clear a value from
        // either source.
        if (!RecebimentoComCartaoHelper.podePreencherNossoNum(voDest)) {
            voDest.setNOSSONUM(null);
        }

        voDest.setCODBCO(voSource.getCODBCO());
    }

    private void aplicaInformacoesDeCmc7(FinanceiroVO voDest, FinanceiroVO voSource) throws Exception {
        voDest.setCODBCO_CMC7(voSource.getCODBCO_CMC7());
        voDest.setAGENCIA_CMC7(voSource.getAGENCIA_CMC7());
        voDest.setCONTA_CMC7(StringUtils.stringZero(FinanceiroUtils.getStrConta(voSource.getCONTA_CMC7(),  FinanceiroUtils.getPosCtaCmc7(voSource.getCODBCO_CMC7())), 10));
        voDest.setCGC_CPF_CMC7(voSource.getCGC_CPF_CMC7());
        voDest.setNOMEEMITENTE_CMC7(voSource.getNOMEEMITENTE_CMC7());
    }

    private void limparInformacoesDeCmc7(FinanceiroVO vo) {
        vo.setCODBCO_CMC7(null);
        vo.setAGENCIA_CMC7(null);
        vo.setCONTA_CMC7(null);
        vo.setCGC_CPF_CMC7(null);
        vo.setNOMEEMITENTE_CMC7(null);
    }
}
