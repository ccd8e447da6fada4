package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AcertoFreteVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.RateioRecDespVO;
import br.com.meldaria.modelcore.financeiro.exceptions.ValorBaixaMaiorException;
import br.com.meldaria.modelcore.financeiro.exceptions.ValorBaixaMenorException;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class BaixaHelper implements Serializable {
    private BigDecimal usuarioLogado;
    private Collection lstVariosTipTitulos;
    private Collection rateioTituloEmBaixa;
    private DadosBaixa dadosBaixa;
    private FinanceiroVO tituloEmBaixaVO;
    private MontantesBaixa montantesBaixa;
    private double baseDevidaOutrosImpostosMensais;
    private double totalOutrosImpostos;
    private double valorCalculadoBaixa;
    private double valorInformadoBaixa;
    private double valorLiquidoBaixa;
    private double valorPendencia;
    private double valorTroco;
    private double valorCredito;
    private EntityFacade dwfFacade;

    /**
     * Working copy of the amounts apportioned to each settled title.
     */
    private class MontantesBaixa implements Serializable {
        TipoJurosMulta tipoJuro;
        TipoJurosMulta tipoMulta;
        boolean inssRetido;
        boolean irrfRetido;
        boolean issRetido;
        double outrosImpostos;
        double outrosImpostosMensais;
        double vlrDesconto;
        double vlrDespCartorio;
        double vlrInss;
        double vlrIrrf;
        double vlrIss;
        double vlrJuros;
        double vlrJurosLib;
        double vlrJurosNeg;
        double vlrMulta;
        double vlrMultaLib;
        double vlrMultaNeg;
        double vlrTaxAdm;
        double vlrVendor;
        double vlrVarCambial;
    }

    /**
     * Snapshot of taxes and settlement values. Later steps adjust and apportion it without
     * touching DadosBaixa directly.
     */
    private void iniciaMontantesBaixa() {
        this.montantesBaixa = new MontantesBaixa();
        DadosBaixa.Impostos imp = this.dadosBaixa.getImpostos();
        DadosBaixa.ValoresBaixa valoresBaixa = this.dadosBaixa.getValoresBaixa();
        this.montantesBaixa.inssRetido = imp.isInssRetido();
        this.montantesBaixa.issRetido = imp.isIssRetido();
        this.montantesBaixa.irrfRetido = imp.isIrrfRetido();
        this.montantesBaixa.outrosImpostos = imp.getOutrosImpostos();
        this.montantesBaixa.outrosImpostosMensais = imp.getOutrosImpostosMensais();
        this.montantesBaixa.vlrInss = imp.getVlrInss();
        this.montantesBaixa.vlrIss = imp.getVlrIss();
        this.montantesBaixa.vlrIrrf = imp.getVlrIrrf();
        this.montantesBaixa.vlrVendor = imp.getVlrVendor();
        this.montantesBaixa.tipoJuro = valoresBaixa.getTipoJuros();
        this.montantesBaixa.tipoMulta = valoresBaixa.getTipoMulta();
        this.montantesBaixa.vlrJuros = valoresBaixa.getVlrJuros();
        this.montantesBaixa.vlrMulta = valoresBaixa.getVlrMulta();
        this.montantesBaixa.vlrTaxAdm = valoresBaixa.getTaxaAdm();
        this.montantesBaixa.vlrDesconto = valoresBaixa.getVlrDesconto();
        this.montantesBaixa.vlrDespCartorio = valoresBaixa.getVlrDespesasCartorio();
        this.montantesBaixa.vlrJurosNeg = valoresBaixa.getVlrJurosNeg();
        this.montantesBaixa.vlrMultaNeg = valoresBaixa.getVlrMultaNeg();
        this.montantesBaixa.vlrJurosLib = valoresBaixa.getVlrJurosLib();
        this.montantesBaixa.vlrMultaLib = valoresBaixa.getVlrMultaLib();
        this.montantesBaixa.vlrVarCambial = valoresBaixa.getVlrVarCambial();
    }

    /**
     * Fills the pending data with each amount scaled by the settlement proportion and returns,
     * without throwing, the error that carries the difference.
     */
    private ValorBaixaMenorException montarErroValorMenor() {
        DadosBaixa.DadosPendencia dadosPendencia = this.dadosBaixa.getDadosPendencia();
        DadosBaixa.ValoresBaixa valoresBaixa = this.dadosBaixa.getValoresBaixa();
        DadosBaixa.Impostos imp = this.dadosBaixa.getImpostos();
        // Notary costs always count toward the minimum; interest and fine count only when
        // included.
        double vlrBaixaMinimo = valoresBaixa.getVlrDespesasCartorio();
        double proporcaoBaixa = 1.0D;
        boolean multaInclusa = valoresBaixa.getTipoMulta().equals(TipoJurosMulta.INCLUSO);
        boolean juroIncluso = valoresBaixa.getTipoJuros().equals(TipoJurosMulta.INCLUSO);
        if (juroIncluso) {
            vlrBaixaMinimo += valoresBaixa.getVlrJuros();
        }
        if (multaInclusa) {
            vlrBaixaMinimo += valoresBaixa.getVlrMulta();
        }
        vlrBaixaMinimo += Math.abs(this.dadosBaixa.getImpostos().getOutrosImpostos());
        // The proportion is scaled only when the informed amount fails to cover the minimum:
        // notary costs, included interest and fine, and the absolute other taxes. Otherwise it
        // stays 1.0 and the full shares go to the pending data. Example: calculated 1000, minimum
        // 80, informed 50 gives a proportion of 0.05.
        if (vlrBaixaMinimo > this.valorInformadoBaixa) {
            proporcaoBaixa = this.valorInformadoBaixa / this.valorCalculadoBaixa;
        }
        dadosPendencia.setVlrInss(imp.isInssRetido() ? BigDecimalUtil.getRounded(imp.getVlrInss() * proporcaoBaixa, 2).doubleValue() : 0.0D);
        dadosPendencia.setVlrIss(imp.isIssRetido() ? BigDecimalUtil.getRounded(imp.getVlrIss() * proporcaoBaixa, 2).doubleValue() : 0.0D);
        dadosPendencia.setVlrIrf(imp.isIrrfRetido() ? BigDecimalUtil.getRounded(imp.getVlrIrrf() * proporcaoBaixa, 2).doubleValue() : 0.0D);
        dadosPendencia.setVlrVendor(BigDecimalUtil.getRounded(imp.getVlrVendor() * proporcaoBaixa, 2).doubleValue());
        dadosPendencia.setVlrJuroIncluso(juroIncluso ? BigDecimalUtil.getRounded(valoresBaixa.getVlrJuros() * proporcaoBaixa, 2).doubleValue() : 0.0D);
        dadosPendencia.setVlrMultaInclusa(multaInclusa ? BigDecimalUtil.getRounded(valoresBaixa.getVlrMulta() * proporcaoBaixa, 2).doubleValue() : 0.0D);
        dadosPendencia.setVlrDespesaCartorio(BigDecimalUtil.getRounded(valoresBaixa.getVlrDespesasCartorio() * proporcaoBaixa, 2).doubleValue());
        dadosPendencia.setVlrDesconto(BigDecimalUtil.getRounded(valoresBaixa.getVlrDesconto() * proporcaoBaixa, 2).doubleValue());
        dadosPendencia.setVlrTaxaAdm(BigDecimalUtil.getRounded(valoresBaixa.getTaxaAdm() * proporcaoBaixa, 2).doubleValue());
        // Other taxes, monthly ones included, are copied without applying the proportion.
        dadosPendencia.setVlrOutrosImpostos(imp.getOutrosImpostos());
        dadosPendencia.setVlrOutrosImpostosMensais(imp.getOutrosImpostosMensais());
        // Pending total is the informed amount plus the deductions (retained taxes, discount, card
        // fee) minus the additions (included interest and fine, notary, vendor, other taxes). The
        // other taxes come from totalOutrosImpostos, not from the unscaled value just stored.
        double valorTotal = this.valorInformadoBaixa + dadosPendencia.getVlrInss() + dadosPendencia.getVlrIrf() + dadosPendencia.getVlrIss() + dadosPendencia.getVlrDesconto() + dadosPendencia.getVlrTaxaAdm();
        valorTotal -= dadosPendencia.getVlrJuroIncluso() + dadosPendencia.getVlrMultaInclusa() + dadosPendencia.getVlrDespesaCartorio() + dadosPendencia.getVlrVendor() + this.totalOutrosImpostos;
        dadosPendencia.setVlrTotal(valorTotal);
        dadosPendencia.setProporcaoBaixa(proporcaoBaixa);
        ValorBaixaMenorException erro = new ValorBaixaMenorException("Valor da baixa menor que o calculado!");
        erro.setValorDiferenca(this.valorCalculadoBaixa - this.valorInformadoBaixa);
        erro.setDadosBaixa(this.dadosBaixa);
        return erro;
    }

    /**
     * Returns null instead of failing when the text is not numeric.
     */
    private BigDecimal nossoNumero2NumeroDocumento(String nossoNumero) {
        try {
            return BigDecimalUtil.valueOf(nossoNumero);
        } catch (Exception e) {
            return null;
        }
    }

    private void preparaValorLiquido() throws Exception {
        // When the informed amount is below the calculated one, the decision code picks the
        // outcome. 0 throws so the caller can ask the user, 4 keeps a pending balance, and 5
        // absorbs the shortfall as extra discount. Any other code is rejected.
        if (this.valorInformadoBaixa < this.valorCalculadoBaixa) {
            // This check runs before the decision is read, so titles with monthly other taxes can
            // never be settled short, whatever the decision.
            if (this.dadosBaixa.getImpostos().getOutrosImpostosMensais() != 0.0D) {
                throw new MGEModelException("Titulos com Outros Impostos de base mensal não podem ser baixados com valor a menor!");
            }
            switch (this.dadosBaixa.getDescisaoBaixa().getDescisao()) {
                case 0:
                    throw montarErroValorMenor();
                case 4:
                    this.valorPendencia = BigDecimalUtil.getRoundedDouble(this.dadosBaixa.getDadosPendencia().getVlrTotal(), 2);
                    break;
                case 5:
                    this.dadosBaixa.getValoresBaixa().setVlrDesconto(BigDecimalUtil.getRoundedDouble(this.dadosBaixa.getValoresBaixa().getVlrDesconto() + BigDecimalUtil.subtractDouble(this.valorCalculadoBaixa, this.valorInformadoBaixa), 2));
                    // iniciaMontantesBaixa has already copied the discount, so the snapshot is
                    // refreshed here. ratearOutrosValores reads only the snapshot.
                    this.montantesBaixa.vlrDesconto = this.dadosBaixa.getValoresBaixa().getVlrDesconto();
                    break;
                default:
                    throw new MGEModelException("Decisão em relação ao valor a menor desconhecida: " + this.dadosBaixa.getDescisaoBaixa().getDescisao());
            }
        } else if (this.valorInformadoBaixa > this.valorCalculadoBaixa) {
            ValorBaixaMaiorException erro;
            switch (this.dadosBaixa.getDescisaoBaixa().getDescisao()) {
                case 0:
                    erro = new ValorBaixaMaiorException("Valor da baixa maior que o calculado!");
                    erro.setValorDiferenca(BigDecimalUtil.subtractDouble(this.valorInformadoBaixa, this.valorCalculadoBaixa));
                    throw erro;
                case 1:
                    this.dadosBaixa.getValoresBaixa().setVlrJuros(BigDecimalUtil.getRoundedDouble(this.dadosBaixa.getValoresBaixa().getVlrJuros() + BigDecimalUtil.subtractDouble(this.valorInformadoBaixa, this.valorCalculadoBaixa), 2));
                    // Same refresh as for the discount, so the raised interest reaches each title.
                    this.montantesBaixa.vlrJuros = this.dadosBaixa.getValoresBaixa().getVlrJuros();
                    break;
                case 2:
                    this.valorTroco = BigDecimalUtil.subtractDouble(this.valorInformadoBaixa, this.valorCalculadoBaixa);
                    break;
                case 3:
                    this.valorCredito = BigDecimalUtil.subtractDouble(this.valorInformadoBaixa, this.valorCalculadoBaixa);
                    break;
                default:
                    throw new MGEModelException("Decisão em relação ao valor a maior desconhecida: " + this.dadosBaixa.getDescisaoBaixa().getDescisao());
            }
        }
        // Only decision 2 sets change. Example: informed 120, calculated 100, decision 2 gives
        // change 20 and net 100. With decision 3 the net stays 120 and the 20 becomes credit.
        this.valorLiquidoBaixa = BigDecimalUtil.subtractDouble(this.valorInformadoBaixa, this.valorTroco);
    }

    /**
     * Order matters. Other taxes are set before calculaValorBaixa reads them, the snapshot is
     * taken after the informed total is known, and preparaValorLiquido may then change both the
     * snapshot and the data.
     */
    private void prepararBaixa() throws Exception {
        validaBaixa();
        validarMoeda();
        Collection variosTiposTitulos = this.dadosBaixa.getVariosTiposTitulos();
        if (!variosTiposTitulos.isEmpty()) {
            this.lstVariosTipTitulos = variosTiposTitulos;
        }
        // Must run before calculaValorBaixa, which receives the same total.
        this.dadosBaixa.getImpostos().setOutrosImpostos(this.totalOutrosImpostos);
        if (ehDespesa()) {
            // The stored base is compared rounded to 2 places. A mismatch means the monthly base
            // changed after the settlement started, and the settlement is aborted.
            if (BigDecimalUtil.getRounded(this.baseDevidaOutrosImpostosMensais, 2).doubleValue() != this.dadosBaixa.getImpostos().getBaseDevidaOutrosImpostosMensais()) {
                throw new MGEModelException("A base de Outros Impostos Mensais foi alterada após o início desta baixa. Favor refazer a baixa!");
            }
            this.dadosBaixa.getImpostos().setOutrosImpostosMensais(getTotalOutrosImpostosMensais(this.dadosBaixa));
        }
        this.valorCalculadoBaixa = calculaValorBaixa(this.dadosBaixa, this.tituloEmBaixaVO
                .getVLRDESDOB().doubleValue(), this.totalOutrosImpostos, this.tituloEmBaixaVO
                .getCODMOEDA().intValue());
        if (!this.lstVariosTipTitulos.isEmpty()) {
            Iterator ite = this.lstVariosTipTitulos.iterator();
            while (ite.hasNext()) {
                FinanceiroVO vo = (FinanceiroVO) ite.next();
                double vlrBaixa = BigDecimalUtil.getValueOrZero(vo.getVLRBAIXA()).doubleValue();
                // Each title's VLRBAIXA (null counts as zero) is added to the running total,
                // rounding to 2 places at every step. The total is not reset here first.
                this.valorInformadoBaixa = Double.valueOf(BigDecimalUtil.getRounded(this.valorInformadoBaixa + vlrBaixa, 2).toString()).doubleValue();
            }
        } else {
            this.valorInformadoBaixa = Double.valueOf(BigDecimalUtil.getRounded(this.dadosBaixa.getValoresBaixa().getVlrTotal(), 2).toString()).doubleValue();
        }
        // Must follow the value calculation and precede preparaValorLiquido, which writes into
        // this snapshot.
        iniciaMontantesBaixa();
        preparaValorLiquido();
        processaRateio();
    }

    private void processaRateio() throws Exception {
        // With no apportionment on the title, rateioTituloEmBaixa is left as it was.
        if (this.tituloEmBaixaVO.getRateioRecDesp().isEmpty()) {
            return;
        }
        this.rateioTituloEmBaixa = new ArrayList();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Iterator ite = this.tituloEmBaixaVO.asCollection("RateioRecDesp").iterator();
        while (ite.hasNext()) {
            // Only cost center, nature, project, partner, site and percentage are copied. Each
            // copy starts from the entity defaults and is marked with origin "F".
            RateioRecDespVO rateioOrigemVO = (RateioRecDespVO) ((DynamicVO) ite.next()).wrapInterface(RateioRecDespVO.class);
            RateioRecDespVO rateioDestinoVO = (RateioRecDespVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp", RateioRecDespVO.class);
            rateioDestinoVO.setCODCENCUS(rateioOrigemVO.getCODCENCUS());
            rateioDestinoVO.setCODNAT(rateioOrigemVO.getCODNAT());
            rateioDestinoVO.setCODPROJ(rateioOrigemVO.getCODPROJ());
            rateioDestinoVO.setORIGEM("F");
            rateioDestinoVO.setCODPARC(rateioOrigemVO.getCODPARC());
            rateioDestinoVO.setCODSITE(rateioOrigemVO.getCODSITE());
            rateioDestinoVO.setPERCRATEIO(rateioOrigemVO.getPERCRATEIO());
            this.rateioTituloEmBaixa.add(rateioDestinoVO);
        }
    }

    private void ratearOutrosValores(FinanceiroVO tituloVO) throws Exception {
        ratearOutrosValores(tituloVO, getProporcaoBaixa(tituloVO));
    }

    /**
     * Every amount in the snapshot is multiplied by the title's share and rounded to 2 places. The
     * retention flags become "S"/"N".
     */
    private void ratearOutrosValores(FinanceiroVO tituloVO, double proporcaoBaixa) throws Exception {
        tituloVO.setVLRJURO(BigDecimalUtil.getRounded(this.montantesBaixa.vlrJuros * proporcaoBaixa, 2));
        tituloVO.setVLRDESC(BigDecimalUtil.getRounded(this.montantesBaixa.vlrDesconto * proporcaoBaixa, 2));
        tituloVO.setVLRMULTA(BigDecimalUtil.getRounded(this.montantesBaixa.vlrMulta * proporcaoBaixa, 2));
        tituloVO.setCARTAODESC(BigDecimalUtil.getRounded(this.montantesBaixa.vlrTaxAdm * proporcaoBaixa, 2));
        tituloVO.setDESPCART(BigDecimalUtil.getRounded(this.montantesBaixa.vlrDespCartorio * proporcaoBaixa, 2));
        tituloVO.setVLRIRF(BigDecimalUtil.getRounded(this.montantesBaixa.vlrIrrf * proporcaoBaixa, 2));
        tituloVO.setVLRISS(BigDecimalUtil.getRounded(this.montantesBaixa.vlrIss * proporcaoBaixa, 2));
        tituloVO.setVLRINSS(BigDecimalUtil.getRounded(this.montantesBaixa.vlrInss * proporcaoBaixa, 2));
        tituloVO.setVLRVENDOR(BigDecimalUtil.getRounded(this.montantesBaixa.vlrVendor * proporcaoBaixa, 2));
        tituloVO.setVLRJURONEGOC(BigDecimalUtil.getRounded(this.montantesBaixa.vlrJurosNeg * proporcaoBaixa, 2));
        tituloVO.setVLRMULTANEGOC(BigDecimalUtil.getRounded(this.montantesBaixa.vlrMultaNeg * proporcaoBaixa, 2));
        tituloVO.setVLRJUROLIB(BigDecimalUtil.getRounded(this.montantesBaixa.vlrJurosLib * proporcaoBaixa, 2));
        tituloVO.setVLRMULTALIB(BigDecimalUtil.getRounded(this.montantesBaixa.vlrMultaLib * proporcaoBaixa, 2));
        tituloVO.setVLRVARCAMBIAL(BigDecimalUtil.getRounded(this.montantesBaixa.vlrVarCambial * proporcaoBaixa, 2));
        // The title value is scaled in place, so calling this twice on the same VO applies the
        // proportion twice.
        tituloVO.setVLRDESDOB(BigDecimalUtil.getRounded(tituloVO.getVLRDESDOB().doubleValue() * proporcaoBaixa, 2));
        tituloVO.setINSSRETIDO(this.montantesBaixa.inssRetido ? "S" : "N");
        tituloVO.setISSRETIDO(this.montantesBaixa.issRetido ? "S" : "N");
        tituloVO.setIRFRETIDO(this.montantesBaixa.irrfRetido ? "S" : "N");
        tituloVO.setTIPJURO(this.montantesBaixa.tipoJuro.getTipo());
        tituloVO.setTIPMULTA(this.montantesBaixa.tipoMulta.getTipo());
    }

    private void registraAcertoFrete(FinanceiroVO tituloVO, BigDecimal nuAcerto) throws Exception {
        // Uses settlement type "P" when no type is given.
        registraAcertoFrete(tituloVO, nuAcerto, "P");
    }

    private void registraAcertoFrete(FinanceiroVO tituloVO, BigDecimal nuAcerto, String tipAcerto) throws Exception {
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        AcertoFreteVO acertoFreteVO = (AcertoFreteVO) this.dwfFacade.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);
        acertoFreteVO.setNUACERTO(nuAcerto);
        acertoFreteVO.setNUFIN(tituloVO.getNUFIN());
        acertoFreteVO.setCODUSU(this.usuarioLogado);
        acertoFreteVO.setDHALTER(agora);
        acertoFreteVO.setTIPACERTO(tipAcerto);
        this.dwfFacade.createEntity("AcertoFrete", acertoFreteVO);
    }

    /**
     * Registers type "N", linking the new title to the original one under the given settlement
     * number.
     */
    private void registraAcertoFreteAntBx(BigDecimal numFreAnt, BigDecimal nuFin, BigDecimal nuFinOrig) throws Exception {
        Timestamp agora = new Timestamp(System.currentTimeMillis());
        AcertoFreteVO acertoFreteVO = (AcertoFreteVO) this.dwfFacade.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);
        acertoFreteVO.setNUACERTO(numFreAnt);
        acertoFreteVO.setNUFIN(nuFin);
        acertoFreteVO.setNUFINORIG(nuFinOrig);
        acertoFreteVO.setCODUSU(this.usuarioLogado);
        acertoFreteVO.setDHALTER(agora);
        acertoFreteVO.setTIPACERTO("N");
        this.dwfFacade.createEntity("AcertoFrete", acertoFreteVO);
    }

    private int selecionaTipoEventoDesconto() throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = this.dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.appendSql(" SELECT FIN.NUFIN");
            nativeSql.appendSql(" FROM TGFFIN FIN, TGFDFP DFP");
            nativeSql.appendSql(" WHERE FIN.NUFIN = :NUFIN");
            nativeSql.appendSql(" AND DFP.CODPARC = FIN.CODPARC");
            nativeSql.appendSql(" AND DFP.DTINICIO <= FIN.DTNEG");
            nativeSql.appendSql(" AND DFP.DTFIM >= FIN.DTNEG");
            nativeSql.appendSql(" AND FIN.RECDESP = 1");
            nativeSql.setNamedParameter("NUFIN", this.tituloEmBaixaVO.asBigDecimal("NUFIN"));
            ResultSet rs = nativeSql.executeQuery();
            // Returns 32 when a TGFDFP row for the title's partner covers its negotiation date and
            // the title has RECDESP = 1, and 29 otherwise. The session is closed even if the query
            // fails.
            return rs.next() ? 32 : 29;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
