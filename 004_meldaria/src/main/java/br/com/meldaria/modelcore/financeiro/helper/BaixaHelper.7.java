package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class BaixaHelper implements Serializable {
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static String ESTOQUE = "E";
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
    private boolean recalculaOutrosImpostosPorDentro = false;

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

    private BigDecimal getValorBaseImposto(FinanceiroVO vo) {
        // When the pending total is zero, the title's share of the whole settlement spreads the
        // composing values. For example, a VLRBAIXA of 300 in a total of 1000 gives an index of
        // 0.3, and composing values of -50 give a base of 300 + (-15) = 285. Otherwise the base is
        // VLRBAIXA alone.
        if(dadosBaixa.getDadosPendencia().getVlrTotal() == 0.0d) {
            BigDecimal vlrBaixa = BigDecimal.valueOf( dadosBaixa.getValoresBaixa().getVlrTotal() );
            BigDecimal indice = vo.getVLRBAIXA().divide(vlrBaixa, mathCtx);
            return vo.getVLRBAIXA().add(getValoresCompoemBaixa().multiply(indice));
        }
        return vo.getVLRBAIXA();
    }

    private BigDecimal getValoresCompoemBaixa() {
        // Discount and administration fee add, while fines, negotiated fines, notary fees and
        // interest subtract. For example, discount 10, fine 5, interest 3 and fee 2 give 10 - 5 -
        // 3 + 2 = 4. The sum is taken in double and converted afterwards.
        double valoresCompoemBaixa = dadosBaixa.getValoresBaixa().getVlrDesconto() - dadosBaixa.getValoresBaixa().getVlrMulta()
                - dadosBaixa.getValoresBaixa().getVlrMultaNeg() - dadosBaixa.getValoresBaixa().getVlrDespesasCartorio()
                - dadosBaixa.getValoresBaixa().getVlrJuros() - dadosBaixa.getValoresBaixa().getVlrJurosNeg()
                + dadosBaixa.getValoresBaixa().getTaxaAdm();

        return BigDecimal.valueOf(valoresCompoemBaixa);
    }

    /**
     * True only for a title of origin "E" that has at least one TGFIMF row and none of them
     * entered by hand (DIGITADO = 'S').
     */
    private boolean recalculaOutrosImpostosPorDentro() throws Exception {
        //verifica se existe impostos ao criar pendencia na baixa parcial, observando as condicoes
        boolean temImposto = ((BigDecimal)NativeSql.getColumnValue("COUNT(1)", "TGFIMF", "NUFIN = ?", new Object[]{tituloEmBaixaVO.getNUFIN()})).intValue() > 0;
        if (ESTOQUE.equals(tituloEmBaixaVO.getORIGEM()) && temImposto) {
            boolean temImpostoDigitado = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFIMF", "DIGITADO = 'S' AND NUFIN = ?", new Object[]{tituloEmBaixaVO.getNUFIN()})).intValue() > 0;//verificar se tem impostos digitados manualmente
            if (!temImpostoDigitado){
                return true;
            }
        }

        return false;
    }

    /**
     * Copies a limit release onto the new title only when the settlement operation type exists in
     * its latest DHALTER version, active, with TIPMOV 'G' and VLRMINAP above zero.
     */
    private void copiaLiberacoesEvento24(FinanceiroVO novoTituloVO) throws Exception {
        //Avalia se TOP de baixa exige liberação de cliente
        StringBuffer where = new StringBuffer();
        where.append(" this.CODTIPOPER = ? ");
        where.append(" AND this.TIPMOV = 'G' ");
        where.append(" AND this.ATIVO = 'S' ");
        where.append(" AND this.VLRMINAP > 0 ");
        where.append(" AND this.DHALTER = (SELECT MAX(T2.DHALTER)");
        where.append("                     FROM TGFTOP T2");
        where.append("                     WHERE T2.CODTIPOPER = this.CODTIPOPER)");

        Collection<DynamicVO> tipoOperacao = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", where.toString(), novoTituloVO.getCODTIPOPERBAIXA()));

        if (!tipoOperacao.isEmpty()) {

            //Avalia se foi liberado o limite de crédito para o título para copiar para a baixa (nova devolução)
            Collection<DynamicVO> liberacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ?", new Object[]{tituloEmBaixaVO.getNUFIN(), "TGFFIN", BigDecimal.valueOf(24)}));

            if (liberacoes != null && !liberacoes.isEmpty()) {

                //Utiliza a primeira encontrada para gerar uma nova para o título de baixa (nova devolução)
                DynamicVO liberacaoVO = (DynamicVO) liberacoes.iterator().next();
                // The clone keeps every other field of the first release found; only the key and
                // both values are replaced with the new title's data.
                DynamicVO newLiberacaoVO = liberacaoVO.buildClone();
                newLiberacaoVO.setProperty("NUCHAVE", novoTituloVO.getNUFIN());
                newLiberacaoVO.setProperty("VLRATUAL", novoTituloVO.getVLRBAIXA());
                newLiberacaoVO.setProperty("VLRLIBERADO", novoTituloVO.getVLRBAIXA());

                //Libera limite de crédito para o novo título criado
                dwfFacade.createEntity("LiberacaoLimite", (EntityVO) newLiberacaoVO);
            }
        }
    }

    private void baixaConvencional(Boolean antecipacao) throws Exception {
        executeListener(0, tituloEmBaixaVO);

        // Rounded to two places before the sign check. A negative value is accepted only when
        // HISTORICO is exactly "TROCO".
        BigDecimal valorBaixa = BigDecimalUtil.getRounded(valorLiquidoBaixa, 2);
        if (valorBaixa.doubleValue() < 0 && (tituloEmBaixaVO.asString("HISTORICO") == null || !"TROCO".equals(tituloEmBaixaVO.asString("HISTORICO")))) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01715", new MGEModelException("Valor da Baixa não pode ser menor que zero!"));
        }

        DadosBaixa.DadosBancarios dadosBancarios = this.dadosBaixa.getDadosBancarios();
        // A conventional settlement links a bank movement only when one is requested. Grouped
        // receivables get their own movement for valorBaixa, dated on the bank movement date for
        // an automatic settlement that has one, else on the settlement date. A non-conventional
        // settlement uses nuBanco and registers the freight settlement unless it runs from the
        // automatic settlement.
        if (ehBaixaConvencional) {
            if (dadosBaixa.isIncluirMovimentoBancario()) {
                if (!dadosBaixa.isGerarMBCTitRecAgrupados()) {
                    if (dadosBaixa.getNuBco() != null) {
                        tituloEmBaixaVO.setNUBCO(dadosBaixa.getNuBco());
                    }
                } else {
                    MovimentoBancarioVO movBancoVO;
                    if (dadosBaixa.getDtMovBancario() != null && dadosBaixa.isBaixaAutomatica()) {
                        movBancoVO = this.incluirMovimentoBancario(tituloEmBaixaVO, valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDtMovBancario(), dadosBaixa.getDataBaixa());
                    } else {
                        movBancoVO = this.incluirMovimentoBancario(tituloEmBaixaVO, valorBaixa, dadosBancarios.getNumDocumento(), dadosBaixa.getDataBaixa(), dadosBaixa.getDataBaixa());
                    }

                    tituloEmBaixaVO.setNUBCO(movBancoVO.getNUBCO());
                }
            }
        } else {
            tituloEmBaixaVO.setNUBCO(nuBanco);
            if (!baixandoPelaBaixaAutomatica) {
                registraAcertoFrete(tituloEmBaixaVO, numFre);
            }
        }
        tituloEmBaixaVO.setVLRBAIXA(valorBaixa);

        // An automatic non-conventional settlement takes the absolute grouped total, rounded to
        // two places, so -150.456 becomes 150.46. Otherwise the liquid value is used.
        double vlrBaixa = (dadosBaixa.isBaixaAutomatica() && !ehBaixaConvencional) ?
                BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(dadosBaixa.getTotalBaixaAgrupada()).abs().doubleValue(), 2).doubleValue()
                : valorLiquidoBaixa;

        // With change, VLRCHEQUE includes it, so 100 paid with 20 change stores 120. The card and
        // cheque title types are validated first.
        if (valorTroco > 0) {
            validarTipoTituloCartao(tituloEmBaixaVO);
            validarTipoTituloCheque(tituloEmBaixaVO);
            tituloEmBaixaVO.setVLRCHEQUE(BigDecimal.valueOf(vlrBaixa + valorTroco));
        } else {
            tituloEmBaixaVO.setVLRCHEQUE(BigDecimal.valueOf(vlrBaixa));
        }
        tituloEmBaixaVO.setDHBAIXA(dadosBaixa.getDataBaixa());

        Collection<CalculoValorPresente.FinanceiroBaixa> financeirosBaixa = new ArrayList<>();
        // A positive pending value means a partial settlement that creates a pending title. The
        // session flag lets code running later in the same session see this.
        if (valorPendencia > 0) {

            JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);
            BigDecimal numeroAcertoFrete = BigDecimal.ZERO;

            AjusteJuroMultaEmbut ajusteJuroMultaEmbut = new AjusteJuroMultaEmbut(tituloEmBaixaVO);

            // For origin "E" without hand-entered taxes, VLRDESDOB goes back to the settlement's
            // original split value before other taxes are recalculated. Each VALOR is multiplied
            // by its TIPIMP before summing, so a VALOR of 10 with TIPIMP -1 subtracts 10.
            boolean temImpostoDigitado = NativeSql.getBigDecimal("COUNT(1)", "TGFIMF", "DIGITADO = 'S' AND NUFIN = ?", tituloEmBaixaVO.asBigDecimal("NUFIN")).intValue() > 0;
            if("E".equals(tituloEmBaixaVO.getORIGEM()) && !temImpostoDigitado) {
                tituloEmBaixaVO.setVLRDESDOB(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrDesdob()));
                final OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(tituloEmBaixaVO, dadosBaixa.getValoresBaixa().getVlrOriginal());
                impHelpper.removerImpostoValorMinimo();
                Collection outrosImpostos = impHelpper.calcularOutrosImpostos();
                BigDecimal vlrOutrosImpostos = BigDecimal.ZERO;
                for (Object impostoFinanceiro : outrosImpostos) {
                    DynamicVO impostoFinanceiroVO = (DynamicVO) impostoFinanceiro;
                    vlrOutrosImpostos = vlrOutrosImpostos.add(impostoFinanceiroVO.asBigDecimalOrZero("VALOR").multiply(impostoFinanceiroVO.asBigDecimalOrZero("TIPIMP")));
                }
                tituloEmBaixaVO.setProperty("ImpostoFinanceiro", outrosImpostos);
                dadosBaixa.getImpostos().setOutrosImpostos(vlrOutrosImpostos.doubleValue());
            }

            // Recalculated after the tax step so the split value uses the other-taxes total just
            // stored.
            tituloEmBaixaVO.setVLRDESDOB(
                calculaValorDesdobramento(
                    tituloEmBaixaVO,
                    valorLiquidoBaixa,
                    this.dadosBaixa.getImpostos().getOutrosImpostos()
                )
            );

            DynamicVO pendenciaVO = null;
            // Existing settlements for this NUFIN decide the next number. The title is registered
            // only when none exist, so the pending title does not duplicate a settlement number.
            if (incluiAcertoFrete) {

                //Quando quando for acerto de frete, vamos validar se já existe algum título com mesmo número de acerto de frete para não permitir duplicidade de pendências.
                Collection acertos = getAcertosPorNuFin(dwfFacade, tituloEmBaixaVO.asBigDecimal("NUFIN"));
                numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
                pendenciaVO = incluirPendencia(tituloEmBaixaVO, numeroAcertoFrete);

                if (CollectionUtils.isEmpty(acertos)) {
                    registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete);
                }
            } else {
                pendenciaVO = incluirPendencia(tituloEmBaixaVO);
            }

            // Runs after the pending title exists because both titles are adjusted. Only the
            // pending title is saved here; the settled title is saved further down.
            if (ajusteJuroMultaEmbut.isAjustar()) {
                if (paramPropJuroMultaEmbBaixaParcial) {
                    ajusteJuroMultaEmbut.ajustarProporcional(pendenciaVO);
                    ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
                } else {
                    ajusteJuroMultaEmbut.ajustarPriorizandoJuroMulta(tituloEmBaixaVO, pendenciaVO);
                }

                atualizarFinanceiro(pendenciaVO);
            }

            financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(numeroPendencia, valorPendencia, false));
        } else if (valorCredito != 0) {

            tituloEmBaixaVO.setVLRBAIXA(tituloEmBaixaVO.getVLRBAIXA().subtract(BigDecimal.valueOf(valorCredito)));
            carregarPreferenciasCredCompensar();
            BigDecimal numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade);
            registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete, "X");

            CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
            creditoBaixadoParam.nuAcerto = numeroAcertoFrete;
            creditoBaixadoParam.finVOVariosTitulos = null;
            creditoBaixadoParam.vlrDesdob = BigDecimal.valueOf(valorCredito);
            creditoBaixadoParam.vlrCheque = tituloEmBaixaVO.getVLRCHEQUE();
            creditoBaixadoParam.ehVariosTipTitulos = false;
            creditoBaixadoParam.nuBco = tituloEmBaixaVO.getNUBCO();
            creditoBaixadoParam.dhBaixa = dadosBaixa.getDataBaixa();
            creditoBaixadoParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();

            DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();

            despesaPendenteParam.nuAcerto = numeroAcertoFrete;
            despesaPendenteParam.vlrDesdob = BigDecimal.valueOf(valorCredito);
            despesaPendenteParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();
            despesaPendenteParam.ehVariosTipTitulos = false;

            FinanceiroVO creditoVO =  gerarCreditoBaixado(creditoBaixadoParam);
            registraAcertoFrete(creditoVO, numeroAcertoFrete, "X");
            FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
            registraAcertoFrete(despesaPendenteVO, numeroAcertoFrete, "X");
        }

        incluirOutrosImpostosMensais(tituloEmBaixaVO);
        incluirOutrosImpostosDiarios(tituloEmBaixaVO);
        calculaInssIrpf(tituloEmBaixaVO);

        // Settlement by anticipation drops the exchange variation, restores the original split
        // value and clears VLRCHEQUE.
        if (antecipacao != null && antecipacao.booleanValue()) {
            if(tituloEmBaixaVO.getVLRVARCAMBIAL() != null){
                tituloEmBaixaVO.setVLRVARCAMBIAL(null);
                tituloEmBaixaVO.setVLRDESDOB(BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrDesdob()));
            }
            tituloEmBaixaVO.setVLRCHEQUE(null);
        }
        // The title is written only here, after every change above, and before the present-value
        // split and the closing listener.
        tituloEmBaixa.setValueObject(tituloEmBaixaVO);

        // The base is the settled split value plus the pending value, so 420 settled with 80
        // pending splits 500.
        CalculoValorPresente.divideTCBINT(
                dadosBaixa.getDataBaixa(),
                tituloEmBaixaVO,
                financeirosBaixa,
                tituloEmBaixaVO.asDouble("VLRDESDOB") + valorPendencia
        );

        if (dadosBaixa.isTemFiltroAntecipacaoBx()) {
            incluirReceitaDaAntecipacao();
        }

        executeListener(1, tituloEmBaixaVO);
    }

    private void calculaInssIrpf(FinanceiroVO tituloVO) throws Exception {
        CalculoInssIrpf calculoImposto = new CalculoInssIrpf();
        calculoImposto.calculaInssIrpf(tituloVO);
    }

    /**
     * The original nosso número is used as a fallback only for several title types; otherwise the
     * value passed in is kept, even null.
     */
    private FinanceiroVO gerarCreditoBaixado(CreditoBaixadoParam param) throws Exception {
        BigDecimal nuAcerto = param.nuAcerto;
        BigDecimal nuBco = param.nuBco;
        FinanceiroVO finVOVariosTitulos = param.finVOVariosTitulos;
        BigDecimal vlrDesdob = param.vlrDesdob;
        boolean ehVariosTipTitulos = param.ehVariosTipTitulos;
        String nossoNum = null;
        if (ehVariosTipTitulos) {
            if (param.nossoNum != null) {
                nossoNum = param.nossoNum;
            } else {
                nossoNum = this.dadosBaixa.getNossoNumOrig();
            }
        } else {
            nossoNum = param.nossoNum;
        }
        FinanceiroVO financeiroVO = criaFinanceiro();
        executeListener(4, financeiroVO);

        // A bank movement is created only for several title types when no bank number was given.
        // Its date, account and launch code come from the settlement data.
        if (ehVariosTipTitulos && BigDecimalUtil.getValueOrZero(nuBco).intValue() == 0) {
            MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO)dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);
            movBancoVO.setHISTORICO(finVOVariosTitulos.getHISTORICO());
            movBancoVO.setORIGMOV("F");
            movBancoVO.setRECDESP(BigDecimal.ONE);
            movBancoVO.setDTALTER(TimeUtils.getNow());
            movBancoVO.setCODTIPOPER(financeiroVO.getCODTIPOPER());
            movBancoVO.setDHTIPOPER(financeiroVO.getDHTIPOPER());
            BigDecimal codCtaBcoInt  = this.dadosBaixa.getDadosBancarios().getCodConta();
            movBancoVO.setCODCTABCOINT(codCtaBcoInt);
            movBancoVO.setCODLANC(this.dadosBaixa.getDadosBancarios().getCodLancamento());
            movBancoVO.setDTLANC(TimeUtils.clearTime(this.dadosBaixa.getDataBaixa()));
            movBancoVO.setPREDATA(finVOVariosTitulos.getDHBAIXA());
            movBancoVO.setCONCILIADO("N");
            DynamicVO contaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codCtaBcoInt });
            // For a foreign-currency account, the launch value is converted by the settlement
            // rate, so 1000 / 5.25 gives 190.48.
            if (BigDecimalUtil.getValueOrZero(contaVO.asBigDecimal("CODMOEDA")).intValue() != 0) {
                movBancoVO.setVLRLANC(BigDecimalUtil.getRounded(vlrDesdob.divide(finVOVariosTitulos.getVLRMOEDABAIXA(), mathCtx), 2));
                movBancoVO.setVLRMOEDA(finVOVariosTitulos.getVLRMOEDABAIXA());
            } else {
                movBancoVO.setVLRLANC(vlrDesdob);
                movBancoVO.setVLRMOEDA(BigDecimal.ZERO);
            }
            movBancoVO = (MovimentoBancarioVO)((DynamicVO) dwfFacade.createEntity("MovimentoBancario", movBancoVO).getValueObject()).wrapInterface(MovimentoBancarioVO.class);
            financeiroVO.setProperty("NUBCO", movBancoVO.getNUBCO());
        } else {
            financeiroVO.setProperty("NUBCO", nuBco);
        }

        // NUMDUPL carries the settlement number that ties this title to the others created in the
        // same settlement.
        financeiroVO.setNUMDUPL(nuAcerto);
        financeiroVO.setRECDESP(BigDecimal.ONE);

        financeiroVO.setDHBAIXA(param.dhBaixa);
        financeiroVO.setCODTIPOPERBAIXA(BigDecimalUtil.getValueOrZero(this.dadosBaixa.getDadosAdicionais().getCodTipoOperacao()));
        financeiroVO.setCODEMPBAIXA(BigDecimalUtil.getValueOrZero(financeiroVO.getCODEMP()));
        financeiroVO.setCODUSUBAIXA(this.usuarioLogado);

        financeiroVO.setVLRBAIXA(vlrDesdob);
        financeiroVO.setVLRCHEQUE(param.vlrCheque);
        financeiroVO.setVLRDESDOB(vlrDesdob);
        financeiroVO.setVLRPROV(vlrDesdob);
        financeiroVO.setCODBCO(tituloEmBaixaVO.getCODBCO());
        financeiroVO.setCODCTABCOINT(tituloEmBaixaVO.getCODCTABCOINT());
        financeiroVO.setNOSSONUM(nossoNum);
        //Seta a ordem de carga no titulo gerado na baixa pois o mesmo referencia o mesmo que gerou a baixa.
        financeiroVO.setORDEMCARGA(tituloEmBaixaVO.getORDEMCARGA());

        // The cash movement is validated and recorded only after the entity is created; the
        // returned title is read back from the persisted entity.
        PersistentLocalEntity persistentCredito = dwfFacade.createEntity("Financeiro" , (EntityVO) financeiroVO);

        CaixaHelper.validarContaBancaria(financeiroVO.getCODCTABCOINT(), usuarioLogado);
        CaixaHelper.gravarMovimentoCaixa(financeiroVO.getNUFIN(), financeiroVO.getRECDESP(), financeiroVO.getNUBCO(), "F", financeiroVO.getVLRBAIXA(), usuarioLogado);

        DynamicVO creditoVO = (DynamicVO)persistentCredito.getValueObject();
        executeListener(5, creditoVO);
        return (FinanceiroVO)creditoVO.wrapInterface(FinanceiroVO.class);

    }

}
