package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosMensaisInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class BaixaHelper implements Serializable
{
    /**
     * Division by the currency rate uses 64 digits with HALF_UP, so quotients that never terminate
     * do not throw.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    private BigDecimal usuarioLogado;
    private Collection<ImpressaoSolicitada> impressoesSolicitadas;
    private Collection<BigDecimal> lstTitulosEmBaixa;

    private Collection resumoOutrosImpostosMensais;

    private DadosBaixa dadosBaixa;
    private FinanceiroVO tituloEmBaixaVO;
    private EntityFacade dwfFacade;
    private boolean incluirMovimentoBancario;
    private BaixaHelper.DadosOriginais dadosOriginais;

    private Timestamp dtBaixa;


    private boolean reterImpostosRetroativos = true;
    private boolean retencaoRetroativa;

    private boolean paramUtilizarPredataParaDataLancamento;
    private boolean paramUsaRecebimentoComCartao;


    private double getTotalOutrosImpostosMensais(DadosBaixa dadosBaixa, double proporcaoBaixa) throws Exception
    {
        DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa != null ? dadosBaixa.getValoresBaixa() : null;
        // Values are read from a clone of the base title when one exists, otherwise from the title
        // in settlement.
        FinanceiroVO finBase = dadosOriginais.tituloBase != null ? (FinanceiroVO)dadosOriginais.tituloBase.buildClone() : tituloEmBaixaVO;

        // Settlement values win over the stored title fields. Only the administrator fee and the
        // discount are prorated; the split value is used in full.
        double cartaoDesc =    valoresBaixa != null ? valoresBaixa.getTaxaAdm()      : finBase.asDouble("CARTAODESC");
        double vlrDesconto =   valoresBaixa != null ? valoresBaixa.getVlrDesconto()  : finBase.getVLRDESC().doubleValue();
        double vlrDesdob =     valoresBaixa != null ? valoresBaixa.getVlrDesdob()    : finBase.getVLRDESDOB().doubleValue();

        cartaoDesc = BigDecimalUtil.getRoundedDouble(cartaoDesc * proporcaoBaixa, 2);
        vlrDesconto = BigDecimalUtil.getRoundedDouble(vlrDesconto * proporcaoBaixa, 2);

        // This parameter decides whether the card administrator fee is also removed from the base.
        boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

        double parcelaCartaoDesc = subTxAdmBaseOutrosImp ? cartaoDesc : 0.00;
        // For example, a split value of 1000.00, a prorated discount of 20.00 and a fee of 30.00
        // with the parameter on give a base of 950.00.
        double baseTituloEmBaixa = vlrDesdob - (parcelaCartaoDesc + vlrDesconto);

        double totalOutrosImpMensais = 0.00;

        Iterator ite = resumoOutrosImpostosMensais.iterator();
        while(ite.hasNext())
        {
            OutrosImpostosMensaisInfo impInfo = (OutrosImpostosMensaisInfo)ite.next();

            //Verifica se o imposto já foi retido na nota do título
            if (BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getNUNOTA()).intValue() > 0)
            {
                Collection<?> outrosImpotos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.TIPIMP = -1", new Object[]{tituloEmBaixaVO.getNUNOTA(), impInfo.getCodImposto()}));
                if (!outrosImpotos.isEmpty()) continue;
            }


            double baseDevida = 0.0;
            double totalRetido = 0.0;

            OutrosImpostosMensaisInfo impInfoBaixaAuto = getInfoOutrosImpostosBaixaAuto(tituloEmBaixaVO.getCODPARC(), tituloEmBaixaVO.getCODEMP(), impInfo.getCodImposto());

            if (impInfoBaixaAuto != null)
            {
                if (ehReceita())
                {
                    baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaReceitas();
                    totalRetido = impInfoBaixaAuto.getTotalRetidoReceitas();
                }
                else
                {
                    baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaDespesas();
                    totalRetido = impInfoBaixaAuto.getTotalRetidoDespesas();
                }
            }
            else
            {
                if (ehReceita())
                {
                    baseDevida = impInfo.getBaseDevidaAtualReceitas();
                    totalRetido = impInfo.getTotalRetidoReceitas();
                }
                else
                {
                    baseDevida = impInfo.getBaseDevidaAtualDespesas();
                    totalRetido = impInfo.getTotalRetidoDespesas();
                }

                // Only the current-figures path adds this title's base; automatic settlement
                // figures are used as they stand.
                baseDevida += baseTituloEmBaixa;
            }

            // Below the tax's minimum value, nothing is retained for it in this call.
            if (baseDevida >= impInfo.getValorMinimo())
            {
                verificarRetencaoRetroativa();
                if (!reterImpostosRetroativos) continue;

                double aliquota = (impInfo.getAliquota() / 100);

                // Tax applies only to the base not yet retained. For example, a base of 12000.00
                // with 300.00 already retained at a 4.65% rate gives 11700 × 0.0465 = 544.05,
                // which is then scaled by proporcaoBaixa.
                double vlrBase = (baseDevida - totalRetido);
                double valorRetencao = BigDecimalUtil.getRounded(vlrBase * aliquota, 2).doubleValue();
                valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao * proporcaoBaixa, 2);

                // With automatic settlement figures, the retention is split by this title's share
                // of the total base. For example, a retention of 30.00 with a title base of
                // 1000.00 out of 3000.00 gives 10.00.
                if (impInfoBaixaAuto != null) valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao * (baseTituloEmBaixa / impInfoBaixaAuto.getBaseDevidaTotalBaixa()), 2);

                totalOutrosImpMensais += valorRetencao;
            }
        }


        //A retenção não pode consumir todo o valor do título
        double retencaoPossivel = baseTituloEmBaixa;
        // Retention is capped one cent below the title's base so the settlement never reaches
        // zero. For example, a base of 100.00 with a computed retention of 120.00 gives 99.99, and
        // the retention is flagged as partial.
        if (totalOutrosImpMensais > 0 && totalOutrosImpMensais > (retencaoPossivel - (0.01)))
        {
            totalOutrosImpMensais = (retencaoPossivel - (0.01));

            dadosBaixa.getImpostos().setRetencaoParcial(true);
        }

        // The total is returned negative so it acts as a deduction.
        return -totalOutrosImpMensais;
    }

    private void verificarRetencaoRetroativa()
    {
        // True when the settlement date, or now when it is unset, falls in a month before the
        // current one.
        retencaoRetroativa = TimeUtils.getMonthStart(dtBaixa != null ? dtBaixa.getTime() : TimeUtils.getNow().getTime()) < TimeUtils.getMonthStart(TimeUtils.getToday());
    }

    /**
     * Returns the amount allowed by a limit release for the title and event. A rejected release
     * gives zero. An approved release (value above zero or a release time set) lowers a higher
     * amount to the released value, or replaces a zero amount when the parameter is on. Only the
     * first release found counts. A null amount counts as zero, and the result is rounded to 2
     * places.
     */
    public static double getValorLiberado(BigDecimal valor, BigDecimal nufin, int evento, EntityFacade dwfFacade) throws Exception
    {
        BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(valor);

        Collection liberacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ?", new Object[]{nufin, "TGFFIN", BigDecimal.valueOf(evento)}));

        if (!liberacoes.isEmpty())
        {
            DynamicVO liberacaoVO = (DynamicVO)liberacoes.iterator().next();

            if ("S".equals(liberacaoVO.asString("REPROVADO"))) valorLiberado = BigDecimal.ZERO;
            else
            {
                if ((liberacaoVO.asBigDecimalOrZero("VLRLIBERADO").doubleValue() > 0.0) || (liberacaoVO.asTimestamp("DHLIB") != null))
                {
                    boolean forcarVlrLiberado = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.baixa.usa.vlrliberado.quando.vlrdesc.zero");

                    // For example, an amount of 500.00 with 400.00 released gives 400.00, while an
                    // amount of 300.00 stays 300.00.
                    if ((valorLiberado.compareTo(liberacaoVO.asBigDecimalOrZero("VLRLIBERADO")) > 0) || (BigDecimal.ZERO.compareTo(valorLiberado) == 0 && forcarVlrLiberado)) valorLiberado = liberacaoVO.asBigDecimalOrZero("VLRLIBERADO");
                }
            }
        }

        return BigDecimalUtil.getRoundedDouble(valorLiberado.doubleValue(), 2);
    }

    /**
     * Same rule read through the given query. Parameters are cleared first so values from an
     * earlier use do not carry over, and the result set is always closed.
     */
    public static double getValorLiberado(NativeSql queTSILIB, BigDecimal valor, BigDecimal nuFin, int evento) throws Exception
    {
        BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(valor);

        queTSILIB.cleanParameters();
        queTSILIB.setNamedParameter("NUCHAVE", nuFin);
        queTSILIB.setNamedParameter("EVENTO", evento);
        queTSILIB.setNamedParameter("TABELA", "TGFFIN");

        ResultSet rsQueTSILIB = null;

        try
        {
            rsQueTSILIB = queTSILIB.executeQuery();
            if (rsQueTSILIB.next())
            {
                if ("S".equals(rsQueTSILIB.getString("REPROVADO"))) valorLiberado = BigDecimal.ZERO;
                else
                {
                    if ((BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO")).doubleValue() > 0.0) || (rsQueTSILIB.getTimestamp("DHLIB") != null))
                    {
                        boolean forcarVlrLiberado = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.baixa.usa.vlrliberado.quando.vlrdesc.zero");
                        if ((valorLiberado.compareTo(BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO"))) > 0) || (BigDecimal.ZERO.compareTo(valorLiberado) == 0 && forcarVlrLiberado)) valorLiberado = BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO"));
                    }
                }
            }
        }
        finally
        {
            JdbcUtils.closeResultSet(rsQueTSILIB);
        }

        return BigDecimalUtil.getRoundedDouble(valorLiberado.doubleValue(), 2);
    }

    private void imprimirRecibo() throws Exception
    {
        // Receipts are printed only for manual settlements that request one, and only when the
        // internal bank account issues slips.
        if (!dadosBaixa.isBaixaAutomatica() && (dadosBaixa.isImprimeRecibo()))
        {
            DynamicVO contaBancariaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{tituloEmBaixaVO.asBigDecimal("CODCTABCOINT")});

            if ("S".equals(contaBancariaVO.asString("EMITEBOLETA")))
            {
                ImpressaoFinanceiroHelper impFin = new ImpressaoFinanceiroHelper();

                // A single title prints a receipt; several titles print duplicates for the whole
                // list.
                if (lstTitulosEmBaixa.size() == 1)
                {
                    impFin.imprimirRecibo((BigDecimal)lstTitulosEmBaixa.iterator().next());
                }
                else impFin.imprimirDuplicata(lstTitulosEmBaixa);

                if (impFin.hasImpressoesPendentes()) impressoesSolicitadas = impFin.getImpressoesSolicitadas();
            }
        }
    }

    private void imprimirComprovantesCartao() throws Exception
    {
        // Card receipts are printed for TEF records tied to any title in this settlement.
        if ((paramUsaRecebimentoComCartao) && (lstTitulosEmBaixa != null) && (!lstTitulosEmBaixa.isEmpty()))
        {
            Collection<DynamicVO> tefsVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TEF", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[]{lstTitulosEmBaixa}));

            if (!tefsVO.isEmpty()) RecebimentoComCartaoHelper.imprimirComprovante(dwfFacade, AuthenticationInfo.getCurrent(), tefsVO);
        }
    }

    public MovimentoBancarioVO incluirMovimentoBancario(DadosBaixa dadosBaixa, BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto, BigDecimal codTipoPer, Timestamp dtPredata) throws Exception
    {
        // dadosBaixa is kept on the helper because the chained overloads read the bank data from
        // it.
        this.dadosBaixa = dadosBaixa;
        return incluirMovimentoBancario(new BigDecimal(dadosBaixa.getRecdesp()), valorLcto, dadosBaixa.getDadosBancarios().getCodLancamento(), dtLcto, codTipoPer, dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(FinanceiroVO tituloVO, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto, Timestamp dtPredata) throws Exception
    {
        return incluirMovimentoBancario(tituloVO.getRECDESP(), valorLcto, numeroDocumento, dtLcto, dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto, Timestamp dtPredata) throws Exception
    {
        // The operation type comes from the settlement's additional data.
        return incluirMovimentoBancario(recDesp, valorLcto, numeroDocumento, dtLcto, dadosBaixa.getDadosAdicionais().getCodTipoOperacao(), dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto, BigDecimal codTipoPer, Timestamp dtPredata) throws Exception
    {
        return incluirMovimentoBancario(recDesp, valorLcto, numeroDocumento, dtLcto, codTipoPer, dtPredata, false);
    }

    /**
     * Zero or null operation types are rejected before anything is created.
     */
    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto, BigDecimal codTipoPer, Timestamp dtPredata, boolean ehVariosTipTitulos) throws Exception
    {
        if (BigDecimalUtil.getValueOrZero(codTipoPer).intValue() == 0) throw new Exception("O código do tipo de operação não pode ser zero.");

        MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO)dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);

        movBancoVO.setCODCTABCOINT(dadosBaixa.getDadosBancarios().getCodConta());
        movBancoVO.setCODLANC(dadosBaixa.getDadosBancarios().getCodLancamento());
        movBancoVO.setCODTIPOPER(codTipoPer);
        movBancoVO.setCODUSU(usuarioLogado);

        // A conciliation date forces CONCILIADO to "S", overriding any flag set just above.
        if (dadosBaixa.getDadosBancarios().getConciliado() != null) { movBancoVO.setCONCILIADO(dadosBaixa.getDadosBancarios().getConciliado()); }
        if (dadosBaixa.getDadosBancarios().getDataConciliacao() != null)
        {
            movBancoVO.setDHCONCILIACAO(dadosBaixa.getDadosBancarios().getDataConciliacao());
            movBancoVO.setCONCILIADO("S");
        }

        String historico = dadosBaixa.getDadosBancarios().getHistorico();
        // History is cut to the column size so the insert never exceeds it.
        int historicoSize = dwfFacade.getDAOInstance("MovimentoBancario").getEntityPropertyDescriptorByPath("HISTORICO").getColumnMetadata().getColumnSize();
        if (historico != null && historico.length() > historicoSize) historico = historico.substring(0, historicoSize);

        movBancoVO.setHISTORICO(historico);
        movBancoVO.setORIGMOV("F");
        movBancoVO.setRECDESP(recDesp);

        // The predate replaces the launch date only when the parameter is on, but it is always
        // stored in PREDATA without time.
        if ((dtPredata != null) && (paramUtilizarPredataParaDataLancamento)) movBancoVO.setDTLANC(dtPredata);
        else movBancoVO.setDTLANC(dtLcto);

        if (dtPredata != null) movBancoVO.setPREDATA(TimeUtils.clearTime(dtPredata));

        movBancoVO.setNUMDOC(numeroDocumento);

        boolean temMoeda = false;

        // The account is only looked up for a non-zero code; otherwise it counts as having no
        // currency.
        if (BigDecimalUtil.getValueOrZero(movBancoVO.getCODCTABCOINT()).compareTo(BigDecimal.ZERO) != 0)
        {
            DynamicVO contaBancariaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{movBancoVO.getCODCTABCOINT()});
            temMoeda = temMoeda(contaBancariaVO.asBigDecimalOrZero("CODMOEDA").intValue());
        }

        // For accounts with a currency, the value is converted by the title's settlement rate, for
        // example 1000.00 / 5.00 = 200.00 rounded to 2 places. Other accounts keep the value and
        // store a zero rate.
        if (temMoeda)
        {
            movBancoVO.setVLRLANC(BigDecimalUtil.getRounded(valorLcto.divide(tituloEmBaixaVO.getVLRMOEDABAIXA(), mathCtx), 2));
            movBancoVO.setVLRMOEDA(tituloEmBaixaVO.getVLRMOEDABAIXA());
        }
        else
        {
            movBancoVO.setVLRLANC(valorLcto);
            movBancoVO.setVLRMOEDA(BigDecimal.ZERO);
        }

        PersistentLocalEntity movBanco = dwfFacade.createEntity("MovimentoBancario", movBancoVO);
        return (MovimentoBancarioVO)((DynamicVO)movBanco.getValueObject()).wrapInterface(MovimentoBancarioVO.class);
    }
}
