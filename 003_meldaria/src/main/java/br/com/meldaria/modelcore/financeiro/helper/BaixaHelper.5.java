package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class BaixaHelper implements Serializable {

    private BigDecimal nuBanco;
    private BigDecimal numFre;
    private BigDecimal usuarioLogado;
    private DadosBaixa dadosBaixa;
    private FinanceiroVO tituloEmBaixaVO;
    private PersistentLocalEntity tituloEmBaixa;
    private boolean ehBaixaConvencional = true;
    private boolean incluiAcertoFrete = true;
    private double valorLiquidoBaixa;
    private double valorPendencia;
    private double valorTroco;
    private double valorCredito;
    private boolean baixandoPelaBaixaAutomatica;
    private BigDecimal numeroPendencia;
    private EntityFacade dwfFacade;
    private boolean incluirMovimentoBancario;
    private boolean paramPropJuroMultaEmbBaixaParcial;

    private static class DespesaPendenteParam {
        private BigDecimal nuAcerto;
        private BigDecimal vlrDesdob;
        private String nossoNum;
        boolean ehVariosTipTitulos;
    }

    private static class CreditoBaixadoParam {
        private BigDecimal nuAcerto;
        private BigDecimal nuBco;
        private FinanceiroVO finVOVariosTitulos;
        private BigDecimal vlrDesdob;
        private boolean ehVariosTipTitulos;
        private BigDecimal vlrCheque;
        private Timestamp dhBaixa;
        private String nossoNum;
    }

    /**
     * Clones the event-24 limit release of the title being settled onto the new title, only when
     * the settlement operation type's latest version (highest DHALTER) is active, of movement type
     * 'G' and has VLRMINAP above zero. Only the first release found is copied, and both its
     * current and released values become the new title's VLRBAIXA.
     */
    private void copiaLiberacoesEvento24(FinanceiroVO novoTituloVO) throws Exception {

        StringBuffer where = new StringBuffer();
        where.append(" this.CODTIPOPER = ? ");
        where.append(" AND this.TIPMOV = 'G' ");
        where.append(" AND this.ATIVO = 'S' ");
        where.append(" AND this.VLRMINAP > 0 ");
        where.append(" AND this.DHALTER = (SELECT MAX(T2.DHALTER)");
        where.append("                     FROM TGFTOP T2");
        where.append("                     WHERE T2.CODTIPOPER = this.CODTIPOPER)");

        Collection tipoOperacao = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", where.toString(), novoTituloVO.getCODTIPOPERBAIXA()));
        if (!tipoOperacao.isEmpty()) {
            Collection liberacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ?", new Object[]{tituloEmBaixaVO.getNUFIN(), "TGFFIN", BigDecimal.valueOf(24L)}));
            if (liberacoes != null && !liberacoes.isEmpty()) {
                DynamicVO liberacaoVO = (DynamicVO) liberacoes.iterator().next();
                DynamicVO newLiberacaoVO = liberacaoVO.buildClone();
                newLiberacaoVO.setProperty("NUCHAVE", novoTituloVO.getNUFIN());
                newLiberacaoVO.setProperty("VLRATUAL", novoTituloVO.getVLRBAIXA());
                newLiberacaoVO.setProperty("VLRLIBERADO", novoTituloVO.getVLRBAIXA());
                dwfFacade.createEntity("LiberacaoLimite", (EntityVO) newLiberacaoVO);
            }

        }
    }

    private void baixaConvencional() throws Exception {

        // Listener 0 runs before any field of the title is changed, and listener 1 runs after it
        // has been persisted.
        this.executeListener(0, tituloEmBaixaVO);

        BigDecimal valorBaixa = BigDecimalUtil.getRounded(valorLiquidoBaixa, 2);

        // A negative settlement value is accepted only when HISTORICO is exactly "TROCO". A null
        // HISTORICO counts as a mismatch.
        if (valorBaixa.doubleValue() < 0 && (tituloEmBaixaVO.asString("HISTORICO") == null || !"TROCO".equals(tituloEmBaixaVO.asString("HISTORICO")))) {
            throw new MGEModelException("Valor da Baixa não pode ser menor que zero!");
        }

        DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();

        MovimentoBancarioVO movBancoVO;
        if (ehBaixaConvencional) {
            if (dadosBaixa.isIncluirMovimentoBancario()) {

                // When titles are not grouped, any NUBCO from dadosBaixa is reused. When they are
                // grouped, a new bank movement is created and its NUBCO is stored on the title.
                if (!dadosBaixa.isGerarMBCTitRecAgrupados()) {
                    if (dadosBaixa.getNuBco() != null) {
                        tituloEmBaixaVO.setNUBCO(dadosBaixa.getNuBco());
                    }
                } else {

                    // An automatic settlement with its own bank movement date posts the movement
                    // on that date. Every other case uses the settlement date.
                    if (dadosBaixa.getDtMovBancario() != null && dadosBaixa.isBaixaAutomatica()) {

                        movBancoVO = incluirMovimentoBancario(tituloEmBaixaVO, valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDtMovBancario(), dadosBaixa.getDataBaixa());


                    } else {

                        movBancoVO = incluirMovimentoBancario(tituloEmBaixaVO, valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDataBaixa(), dadosBaixa.getDataBaixa());

                    }
                    tituloEmBaixaVO.setNUBCO(movBancoVO.getNUBCO());
                }
            }
        } else {
            // A non-conventional settlement takes this.nuBanco. It registers the freight
            // settlement here only when the automatic settlement is not running.
            tituloEmBaixaVO.setNUBCO(this.nuBanco);
            if (!this.baixandoPelaBaixaAutomatica) {
                registraAcertoFrete(tituloEmBaixaVO, this.numFre);
            }
        }

        tituloEmBaixaVO.setVLRBAIXA(valorBaixa);

        // An automatic, non-conventional settlement uses the absolute grouped total rounded to 2
        // places, for example -150.456 becomes 150.46. A null total counts as zero.
        double vlrBaixa = dadosBaixa.isBaixaAutomatica() && !ehBaixaConvencional ?
                BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(dadosBaixa.getTotalBaixaAgrupada()).abs().doubleValue(), 2)
                        .doubleValue() : valorLiquidoBaixa;

        // The change is added to the cheque value, so a settlement of 100 with 20 in change
        // records 120.
        if (valorTroco > 0) {
            tituloEmBaixaVO.setVLRCHEQUE(BigDecimal.valueOf(vlrBaixa + valorTroco));
        } else {
            tituloEmBaixaVO.setVLRCHEQUE(BigDecimal.valueOf(vlrBaixa));
        }

        tituloEmBaixaVO.setDHBAIXA(dadosBaixa.getDataBaixa());

        Collection<CalculoValorPresente.FinanceiroBaixa> financeirosBaixa = new ArrayList<>();


        if (valorPendencia > 0) {

            JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);

            BigDecimal numeroAcertoFrete = BigDecimal.ZERO;

            // Built while VLRDESDOB still holds its value from before this settlement, because the
            // next line overwrites it.
            AjusteJuroMultaEmbut ajusteJuroMultaEmbut = new AjusteJuroMultaEmbut(tituloEmBaixaVO);

            tituloEmBaixaVO.setVLRDESDOB(calculaValorDesdobramento(tituloEmBaixaVO, valorLiquidoBaixa, dadosBaixa.getImpostos().getOutrosImpostos()));

            DynamicVO pendenciaVO = null;

            if (incluiAcertoFrete) {
                Collection acertos = getAcertosPorNuFin(dwfFacade, tituloEmBaixaVO.asBigDecimal("NUFIN"));
                // The acerto number is taken before the pending title is created so both share it.
                // The original title is registered only if it had no acerto yet.
                numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
                pendenciaVO = incluirPendencia(tituloEmBaixaVO, numeroAcertoFrete);
                //Efetua o acerto no título original se não houve acerto.
                if (CollectionUtils.isEmpty(acertos)) {
                    registraAcertoFrete(tituloEmBaixaVO, (numeroAcertoFrete));
                }
            } else {
                pendenciaVO = incluirPendencia(tituloEmBaixaVO);
            }

            if (ajusteJuroMultaEmbut.isAjustar()) {
                // Either split interest and fine proportionally over both titles, or settle them
                // first on this title. Only pendenciaVO is saved here; the title is saved further
                // down with setValueObject.
                if (paramPropJuroMultaEmbBaixaParcial) {
                    ajusteJuroMultaEmbut.ajustarProporcional(pendenciaVO);
                    ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
                } else {
                    ajusteJuroMultaEmbut.ajustarPriorizandoJuroMulta(tituloEmBaixaVO, pendenciaVO);
                }
                atualizarFinanceiro(pendenciaVO);
            }

            financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(numeroPendencia, valorPendencia, false));


        } else if (this.valorCredito != 0.0) {
            // The credit is taken off the value already set above, so a settlement of 500 with 80
            // of credit records 420.
            tituloEmBaixaVO.setVLRBAIXA(tituloEmBaixaVO.getVLRBAIXA().subtract(BigDecimal.valueOf(this.valorCredito)));
            carregarPreferenciasCredCompensar();
            // One acerto number, of type "X", links the original title, the settled credit and the
            // pending expense.
            BigDecimal numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade);
            registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete, "X");
            FinanceiroVO financeiroVO;

            CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
            creditoBaixadoParam.nuAcerto = numeroAcertoFrete;
            creditoBaixadoParam.finVOVariosTitulos = null;
            creditoBaixadoParam.vlrDesdob = BigDecimal.valueOf(this.valorCredito);
            creditoBaixadoParam.vlrCheque = tituloEmBaixaVO.getVLRCHEQUE();
            creditoBaixadoParam.ehVariosTipTitulos = false;
            creditoBaixadoParam.nuBco = tituloEmBaixaVO.getNUBCO();
            creditoBaixadoParam.dhBaixa = dadosBaixa.getDataBaixa();
            creditoBaixadoParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();

            DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
            despesaPendenteParam.nuAcerto = numeroAcertoFrete;
            despesaPendenteParam.vlrDesdob = BigDecimal.valueOf(this.valorCredito);
            despesaPendenteParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();
            despesaPendenteParam.ehVariosTipTitulos = false;

            financeiroVO = gerarCreditoBaixado(creditoBaixadoParam);
            registraAcertoFrete(financeiroVO, numeroAcertoFrete, "X");

            financeiroVO = gerarDespesaPendente(despesaPendenteParam);
            registraAcertoFrete(financeiroVO, numeroAcertoFrete, "X");

        }
        incluirOutrosImpostosMensais(tituloEmBaixaVO);

        calculaInssIrpf(tituloEmBaixaVO);

        // Persists only after taxes and INSS/IRPF have been applied to the VO, so all of those
        // values are saved.
        tituloEmBaixa.setValueObject(tituloEmBaixaVO);

        // The base is the remaining VLRDESDOB plus the pending value. When there is no pending
        // title, financeirosBaixa is empty.
        CalculoValorPresente.divideTCBINT(dadosBaixa.getDataBaixa(), tituloEmBaixaVO, financeirosBaixa, tituloEmBaixaVO.asDouble("VLRDESDOB") + this.valorPendencia);

        if (dadosBaixa.isTemFiltroAntecipacaoBx()) {
            this.incluirReceitaDaAntecipacao();
        }

        this.executeListener(1, tituloEmBaixaVO);

    }

    private void calculaInssIrpf(FinanceiroVO tituloVO) throws Exception {
        CalculoInssIrpf calculoImposto = new CalculoInssIrpf();
        calculoImposto.calculaInssIrpf(tituloVO);
    }

    /**
     * Creates an already settled receivable for vlrDesdob, linked to the acerto through NUMDUPL.
     * Listener 4 sees the unsaved VO and listener 5 sees the persisted one.
     */
    private FinanceiroVO gerarCreditoBaixado(CreditoBaixadoParam param) throws Exception {

        BigDecimal nuAcerto = param.nuAcerto;
        BigDecimal nuBco = param.nuBco;
        FinanceiroVO finVOVariosTitulos = param.finVOVariosTitulos;
        BigDecimal vlrDesdob = param.vlrDesdob;
        boolean ehVariosTipTitulos = param.ehVariosTipTitulos;
        String nossoNum = null;
        // The original nosso número from dadosBaixa is used as a fallback only in multi-title
        // mode.
        if (ehVariosTipTitulos) {
            if (param.nossoNum != null) {
                nossoNum = param.nossoNum;
            } else {
                nossoNum = dadosBaixa.getNossoNumOrig();
            }
        } else
            nossoNum = param.nossoNum;


        FinanceiroVO financeiroVO = criaFinanceiro();

        executeListener(4, financeiroVO);

        // A new bank movement is created only in multi-title mode with a null or zero nuBco. In
        // that case finVOVariosTitulos must not be null.
        if (ehVariosTipTitulos && BigDecimalUtil.getValueOrZero(nuBco).intValue() == 0) {

            MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO) dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);
            movBancoVO.setHISTORICO(finVOVariosTitulos.getHISTORICO());
            movBancoVO.setORIGMOV("F");
            movBancoVO.setRECDESP(BigDecimal.ONE);
            movBancoVO.setDTALTER(TimeUtils.getNow());
            movBancoVO.setCODTIPOPER(financeiroVO.getCODTIPOPER());
            movBancoVO.setDHTIPOPER(financeiroVO.getDHTIPOPER());
            BigDecimal codCtaBcoInt = dadosBaixa.getDadosBancarios().getCodConta();
            movBancoVO.setCODCTABCOINT(codCtaBcoInt);
            movBancoVO.setCODLANC(dadosBaixa.getDadosBancarios().getCodLancamento());
            movBancoVO.setDTLANC(TimeUtils.clearTime(dadosBaixa.getDataBaixa()));
            movBancoVO.setPREDATA(finVOVariosTitulos.getDHBAIXA());
            movBancoVO.setCONCILIADO("N");

            DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBcoInt});
            // A foreign-currency account stores the amount converted by the settlement rate, for
            // example 500 / 5.0 = 100.00. VLRMOEDABAIXA must be non-zero there, or the divide
            // throws an ArithmeticException.
            if (BigDecimalUtil.getValueOrZero(contaVO.asBigDecimal("CODMOEDA")).intValue() != 0) {

                movBancoVO.setVLRLANC(BigDecimalUtil.getRounded(vlrDesdob.divide(finVOVariosTitulos.getVLRMOEDABAIXA(), MathContext.DECIMAL128), 2));
                movBancoVO.setVLRMOEDA(finVOVariosTitulos.getVLRMOEDABAIXA());
            } else {

                movBancoVO.setVLRLANC(vlrDesdob);
                movBancoVO.setVLRMOEDA(BigDecimal.ZERO);
            }

            movBancoVO = (MovimentoBancarioVO) ((DynamicVO) this.dwfFacade.createEntity("MovimentoBancario", movBancoVO).getValueObject()).wrapInterface(MovimentoBancarioVO.class);
            financeiroVO.setProperty("NUBCO", movBancoVO.getNUBCO());

        } else {
            financeiroVO.setProperty("NUBCO", nuBco);
        }

        financeiroVO.setNUMDUPL(nuAcerto);
        financeiroVO.setRECDESP(BigDecimal.ONE);
        financeiroVO.setDHBAIXA(param.dhBaixa);
        // A null operation type or company is stored as zero.
        financeiroVO.setCODTIPOPERBAIXA(BigDecimalUtil.getValueOrZero(dadosBaixa.getDadosAdicionais().getCodTipoOperacao()));
        financeiroVO.setCODEMPBAIXA(BigDecimalUtil.getValueOrZero(financeiroVO.getCODEMP()));
        financeiroVO.setCODUSUBAIXA(usuarioLogado);
        financeiroVO.setVLRBAIXA(vlrDesdob);
        financeiroVO.setVLRCHEQUE(param.vlrCheque);
        financeiroVO.setVLRDESDOB(vlrDesdob);
        financeiroVO.setVLRPROV(vlrDesdob);
        financeiroVO.setCODBCO(tituloEmBaixaVO.getCODBCO());
        financeiroVO.setCODCTABCOINT(tituloEmBaixaVO.getCODCTABCOINT());
        financeiroVO.setNOSSONUM(nossoNum);
        financeiroVO.setORDEMCARGA(tituloEmBaixaVO.getORDEMCARGA());

        PersistentLocalEntity persistentCredito = this.dwfFacade.createEntity("Financeiro", financeiroVO);

        CaixaHelper.validarContaBancaria(financeiroVO.getCODCTABCOINT(), usuarioLogado);

        CaixaHelper.gravarMovimentoCaixa(financeiroVO.getNUFIN(), financeiroVO.getRECDESP(), financeiroVO.getNUBCO(), "F", financeiroVO.getVLRBAIXA(), usuarioLogado);

        DynamicVO creditoVO = (DynamicVO) persistentCredito.getValueObject();
        executeListener(5, creditoVO);
        return (FinanceiroVO) creditoVO.wrapInterface(FinanceiroVO.class);

    }

}
