package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class BaixaHelper implements Serializable {

    /**
     * 64 digits with HALF_UP lets divisions with non-terminating results succeed; the quotient is
     * rounded to 2 places only afterwards.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    private BigDecimal usuarioLogado;

    private Collection<ImpressaoSolicitada> impressoesSolicitadas;

    private Collection<BigDecimal> lstTitulosEmBaixa;

    private Collection resumoOutrosImpostosMensais;

    private Collection resumoOutrosImpostosDiarios;

    private Collection resumoOutrosImpostos;

    private DadosBaixa dadosBaixa;

    private FinanceiroVO tituloEmBaixaVO;

    private EntityFacade dwfFacade;

    private boolean incluirMovimentoBancario;

    private DadosOriginais dadosOriginais;

    private Timestamp dtBaixa;

    private boolean reterImpostosRetroativos = true;

    private boolean retencaoRetroativa;

    private boolean paramUtilizarPredataParaDataLancamento;

    private boolean paramUsaRecebimentoComCartao;

    private boolean imprimirComprovanteCartao = true;

    public double getTotalOutrosImpostos(DadosBaixa dadosBaixa, double proporcaoBaixa, String impCalcDiaMes) throws Exception {
        // Any value other than "M", null included, selects the daily summaries.
        Boolean ehCalcMes = "M".equals(impCalcDiaMes);

        DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa!=null?dadosBaixa.getValoresBaixa():null;

        FinanceiroVO finBase = dadosOriginais.tituloBase != null ? (FinanceiroVO) dadosOriginais.tituloBase.buildClone() : tituloEmBaixaVO;

        // Values come from the settlement data when it is given, otherwise from the base title's
        // clone or the title in settlement.
        double cartaoDesc = valoresBaixa!=null?valoresBaixa.getTaxaAdm():finBase.asDouble("CARTAODESC");
        double vlrDesconto =valoresBaixa!=null?valoresBaixa.getVlrDesconto():finBase.getVLRDESC().doubleValue();
        double vlrDesdob = valoresBaixa!=null?valoresBaixa.getVlrDesdob():finBase.getVLRDESDOB().doubleValue();

        // The card fee and the discount are scaled by the settled proportion; vlrDesdob is used in
        // full.
        cartaoDesc = BigDecimalUtil.getRoundedDouble(cartaoDesc * proporcaoBaixa, 2);

        vlrDesconto = BigDecimalUtil.getRoundedDouble(vlrDesconto * proporcaoBaixa, 2);

        boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

        // The card fee lowers the base only when the parameter is on and the tax is computed
        // monthly.
        double parcelaCartaoDesc = subTxAdmBaseOutrosImp && ehCalcMes ? cartaoDesc : 0d;

        double baseTituloEmBaixa = vlrDesdob - (parcelaCartaoDesc + vlrDesconto);

        double totalOutrosImp = 0d;
        // Also stores the chosen summary in the field, so later reads see the last mode used.
        resumoOutrosImpostos = ehCalcMes ? resumoOutrosImpostosMensais : resumoOutrosImpostosDiarios;

        if (resumoOutrosImpostos != null) {
            for (Iterator ite = resumoOutrosImpostos.iterator(); ite.hasNext(); ) {
                OutrosImpostosInfo impInfo = (OutrosImpostosInfo) ite.next();
                // For a title tied to a note, a tax that already has an ImpostoNota row with
                // TIPIMP -1 for that note is skipped.
                if (BigDecimalUtil.getValueOrZero(tituloEmBaixaVO.getNUNOTA()).intValue() > 0) {
                    Collection<?> outrosImpotos = dwfFacade.findByDynamicFinderAsVO(
                            new FinderWrapper("ImpostoNota", "this.NUNOTA = ? AND this.CODIMP = ? AND this.TIPIMP = -1",
                                    new Object[]{tituloEmBaixaVO.getNUNOTA(), impInfo.getCodImposto()}));
                    if (!outrosImpotos.isEmpty()) {
                        continue;
                    }
                }

                double baseDevida = 0d;
                double totalRetido = 0d;
                OutrosImpostosInfo impInfoBaixaAuto = getInfoOutrosImpostosBaixaAuto(tituloEmBaixaVO.getCODPARC(), tituloEmBaixaVO.getCODEMP(),
                        impInfo.getCodImposto());

                if (impInfoBaixaAuto != null) {
                    if (ehReceita()) {
                        baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaReceitas();
                        totalRetido = impInfoBaixaAuto.getTotalRetidoReceitas();
                    } else {
                        baseDevida = impInfoBaixaAuto.getBaseDevidaFuturaDespesas();
                        totalRetido = impInfoBaixaAuto.getTotalRetidoDespesas();
                    }
                } else {
                    if (ehReceita()) {
                        baseDevida = impInfo.getBaseDevidaAtualReceitas();
                        totalRetido = impInfo.getTotalRetidoReceitas();
                    } else {
                        baseDevida = impInfo.getBaseDevidaAtualDespesas();
                        totalRetido = impInfo.getTotalRetidoDespesas();
                    }

                    // Adds this title's base to the accumulated current base, so the minimum check
                    // below includes the title being settled. The automatic-settlement branch uses
                    // its future base as it stands.
                    baseDevida += baseTituloEmBaixa;
                }

                // Below the minimum nothing is retained for this tax.
                if (baseDevida >= impInfo.getValorMinimo()) {
                    verificarRetencaoRetroativa();
                    if (!reterImpostosRetroativos)
                        continue;
                    // The rate is stored as a percentage: 4.65 becomes 0.0465.
                    double aliquota = impInfo.getAliquota() / 100.0;

                    // The rate applies to the due base minus what was already retained. A base of
                    // 5000.00 with nothing retained at 4.65% gives 232.50.
                    double vlrBase = baseDevida - totalRetido;
                    double valorRetencao = BigDecimalUtil.getRounded(vlrBase * aliquota, 2).doubleValue();

                    // Quando o titulo não for negociado por completo a retenção deve ser uma porcentagem da retenção
                    valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao * proporcaoBaixa, 2);

                    if (impInfoBaixaAuto != null) {
                        // In automatic settlement the retention covers the whole group, so this
                        // title keeps only its share of the total base. A retention of 30.00 with
                        // a title base of 200.00 out of 600.00 gives 10.00.
                        valorRetencao = BigDecimalUtil.getRoundedDouble(valorRetencao * (baseTituloEmBaixa / impInfoBaixaAuto.getBaseDevidaTotalBaixa()), 2);
                    }
                    totalOutrosImp += valorRetencao;
                }
            }
        }

        //ajuste quando a base de cáculo dos outros impostos for menor que o próprio imposto calculado para evitar que o título fique com valor pendente zerado
        double retencaoPossivel = baseTituloEmBaixa;
        // Caps the retention one cent below this title's base so the pending value never reaches
        // zero. With a base of 100.00 and a computed 120.00, the total becomes 99.99 and the
        // retention is flagged as partial.
        if (totalOutrosImp > 0 && (totalOutrosImp > (retencaoPossivel - 0.01))) {
            totalOutrosImp = retencaoPossivel - 0.01;
            if (dadosBaixa != null) {
                dadosBaixa.getImpostos().setRetencaoParcial(true);
            }
        }
        // Returned negative because the caller adds it as a deduction: 99.99 retained comes back
        // as -99.99.
        return -totalOutrosImp;
    }

    private void verificarRetencaoRetroativa() {
        //A retenção é retroativa quando a baixa ocorre em mês anterior ao atual.
        retencaoRetroativa = TimeUtils.getMonthStart(this.dtBaixa != null ? this.dtBaixa.getTime() : TimeUtils.getNow().getTime()) <
                TimeUtils.getMonthStart(TimeUtils.getToday());
    }


    /**
     * Obtém o valor a ser utilizado na baixa do título, levando em consideração as liberações do título.
     * @param valor Valor original.
     * @param nufin Número único do título.
     * @param evento Evento a ser verificado.
     *
     * @return Valor a ser utilizado na baixa do título, levando em consideração as liberações do título.
     */
    public static double getValorLiberado(BigDecimal valor, BigDecimal nufin, int evento, EntityFacade dwfFacade) throws Exception{
        BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(valor);

        Collection liberacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite",
                "this.NUCHAVE = ? AND this.TABELA = ? AND this.EVENTO = ?", new Object[]{nufin, "TGFFIN", BigDecimal.valueOf(evento)}));
        // Only the first liberation found is considered. A rejected one zeroes the value. An
        // approved one, known by a liberated value or a date, caps the value at VLRLIBERADO:
        // 100.00 with 80.00 liberated gives 80.00.
        if (!liberacoes.isEmpty()) {
            DynamicVO liberacaoVO = (DynamicVO) liberacoes.iterator().next();
            if ("S".equals(liberacaoVO.asString("REPROVADO"))) {
                valorLiberado = BigDecimal.ZERO;
            } else if (liberacaoVO.asBigDecimalOrZero("VLRLIBERADO").doubleValue() > 0d || liberacaoVO.asTimestamp("DHLIB") != null) {
                boolean forcarVlrLiberado = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.baixa.usa.vlrliberado.quando.vlrdesc.zero");
                // A zero value takes the liberated value only when the parameter forces it.
                if (valorLiberado.compareTo(liberacaoVO.asBigDecimalOrZero("VLRLIBERADO")) > 0 || (BigDecimal.ZERO.compareTo(valorLiberado) == 0 && forcarVlrLiberado)) {
                    valorLiberado = liberacaoVO.asBigDecimalOrZero("VLRLIBERADO");
                }
            }
        }
        // Without any liberation the original value is returned rounded to 2 places; a null value
        // gives 0.
        return BigDecimalUtil.getRoundedDouble(valorLiberado.doubleValue(), 2);
    }

    /**
     * Obtém o valor a ser utilizado na baixa do título, levando em consideração as liberações do título.
     *
     * @param queTSILIB Query para a entidade de Liberações, com os parâmetros nomeados NUCHAVE, EVENTO e TABELA.
     * @param valor Valor original.
     * @param nuFin Número único do título.
     * @param evento Evento a ser verificado.
     *
     * @return Valor a ser utilizado na baixa do título, levando em consideração as liberações do título.
     */
    public static double getValorLiberado(NativeSql queTSILIB, BigDecimal valor, BigDecimal nuFin, int evento) throws Exception{
        BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(valor);

        // Clears earlier bindings so the query can be reused across titles.
        queTSILIB.cleanParameters();
        queTSILIB.setNamedParameter("NUCHAVE", nuFin);
        queTSILIB.setNamedParameter("EVENTO", evento);
        queTSILIB.setNamedParameter("TABELA", "TGFFIN");
        ResultSet rsQueTSILIB = null;
        try {
            rsQueTSILIB = queTSILIB.executeQuery();
            if (rsQueTSILIB.next()) {
                if ("S".equals(rsQueTSILIB.getString("REPROVADO"))) {
                    valorLiberado = BigDecimal.ZERO;
                } else if (BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO")).doubleValue() > 0d ||
                        rsQueTSILIB.getTimestamp("DHLIB") != null) {
                    boolean forcarVlrLiberado = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.baixa.usa.vlrliberado.quando.vlrdesc.zero");
                    if (valorLiberado.compareTo(BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO"))) > 0 ||
                            (BigDecimal.ZERO.compareTo(valorLiberado) == 0 && forcarVlrLiberado)) {
                        valorLiberado = BigDecimalUtil.getValueOrZero(rsQueTSILIB.getBigDecimal("VLRLIBERADO"));
                    }
                }
            }
        } finally {
            // The result set is closed even on failure; the query itself stays open for the
            // caller.
            JdbcUtils.closeResultSet(rsQueTSILIB);
        }
        return BigDecimalUtil.getRoundedDouble(valorLiberado.doubleValue(), 2);
    }


    private void imprimirRecibo() throws Exception {
        // Automatic settlements never print a receipt.
        if (!this.dadosBaixa.isBaixaAutomatica() && this.dadosBaixa.isImprimeRecibo()) {
            try {
                DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
                        new Object[]{this.tituloEmBaixaVO.asBigDecimal("CODCTABCOINT")});

                if ("S".equals(contaBancariaVO.asString("EMITEBOLETA"))) {
                    ImpressaoFinanceiroHelper impFin = new ImpressaoFinanceiroHelper();
                    // A single title prints a receipt; more than one prints a duplicate for all of
                    // them.
                    if (this.lstTitulosEmBaixa.size() == 1) {
                        impFin.imprimirRecibo(this.lstTitulosEmBaixa.iterator().next()); //imprime recibo quando baixa apenas um título
                    } else {
                        impFin.imprimirDuplicata(this.lstTitulosEmBaixa); // imprime duplicata quando baixa mais de um título
                    }
                    if (impFin.hasImpressoesPendentes()) {
                        impressoesSolicitadas = impFin.getImpressoesSolicitadas();
                    }
                }
            } catch (Exception e) {
                // A failure with no bank account on the title is reported with a specific message;
                // other failures propagate unchanged.
                if (this.tituloEmBaixaVO.asBigDecimal("CODCTABCOINT") == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06572", new Exception("Não é possível realizar a impressão do recibo sem uma conta bancária associada ao título em baixa."));
                }
                throw e;
            }
        }
    }

    private void imprimirComprovantesCartao() throws Exception{
        // Runs only with card receipts enabled, printing allowed and at least one title; only the
        // first title's TEF voucher is printed.
        if (paramUsaRecebimentoComCartao && imprimirComprovanteCartao && lstTitulosEmBaixa != null && !lstTitulosEmBaixa.isEmpty()){
            //Imprime o comprovante do TEF do primeiro título em baixa.
            Collection<String> collComprovantes = new ArrayList<String>();
            BigDecimal nuFin =  lstTitulosEmBaixa.iterator().next();
            try {
                collComprovantes.add(NativeSql.getString("COMPROVANTE","TGFTEF","NUFIN = " + nuFin));
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            }
            if(!collComprovantes.isEmpty()){
                RecebimentoComCartaoHelper.imprimirComprovante(AuthenticationInfo.getCurrent(),collComprovantes,nuFin);
            }
        }
    }

    public MovimentoBancarioVO incluirMovimentoBancario(DadosBaixa dadosBaixa, BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento,
                                                        Timestamp dtLcto, BigDecimal codTipoPer, Timestamp dtPredata) throws Exception {
        // Kept in the field because the overloads below read the account, launch code and
        // operation type from it.
        this.dadosBaixa = dadosBaixa;

        return incluirMovimentoBancario(new BigDecimal(dadosBaixa.getRecdesp()), valorLcto,
                dadosBaixa.getDadosBancarios().getCodLancamento(), dtLcto, codTipoPer, dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(FinanceiroVO tituloVO, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto,
                                                         Timestamp dtPredata) throws Exception {
        return incluirMovimentoBancario(tituloVO.getRECDESP(), valorLcto, numeroDocumento, dtLcto, dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto,
                                                         Timestamp dtPredata) throws Exception {
        // Takes the operation type from the settlement's additional data.
        return incluirMovimentoBancario(recDesp, valorLcto, numeroDocumento, dtLcto, dadosBaixa.getDadosAdicionais().getCodTipoOperacao(), dtPredata);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto,
                                                         BigDecimal codTipoPer, Timestamp dtPredata) throws Exception {
        return incluirMovimentoBancario(recDesp, valorLcto, numeroDocumento, dtLcto, codTipoPer, dtPredata, false);
    }

    private MovimentoBancarioVO incluirMovimentoBancario(BigDecimal recDesp, BigDecimal valorLcto, BigDecimal numeroDocumento, Timestamp dtLcto,
                                                         BigDecimal codTipoPer, Timestamp dtPredata, boolean ehVariosTipTitulos) throws Exception {
        // Null counts as zero, so a missing operation type is rejected before anything is built.
        if (BigDecimalUtil.getValueOrZero(codTipoPer).intValue() == 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01720", new Exception("O código do tipo de operação não pode ser zero."));
        } else {
            MovimentoBancarioVO movBancoVO = (MovimentoBancarioVO) dwfFacade.getDefaultValueObjectInstance("MovimentoBancario", MovimentoBancarioVO.class);
            movBancoVO.setCODCTABCOINT(dadosBaixa.getDadosBancarios().getCodConta());
            movBancoVO.setCODLANC(dadosBaixa.getDadosBancarios().getCodLancamento());
            movBancoVO.setCODTIPOPER(codTipoPer);
            movBancoVO.setCODUSU(usuarioLogado);
            if (dadosBaixa.getDadosBancarios().getConciliado() != null) {
                movBancoVO.setCONCILIADO(dadosBaixa.getDadosBancarios().getConciliado());
            }

            // Runs after the conciliated flag is copied, so a conciliation date always forces
            // CONCILIADO to "S".
            if (dadosBaixa.getDadosBancarios().getDataConciliacao() != null) {
                movBancoVO.setDHCONCILIACAO(dadosBaixa.getDadosBancarios().getDataConciliacao());
                movBancoVO.setCONCILIADO("S");
            }

            String historico = dadosBaixa.getDadosBancarios().getHistorico();

            // The history text is cut to the HISTORICO column size read from entity metadata, so
            // longer text still fits the column.
            int historicoSize = dwfFacade.getDAOInstance("MovimentoBancario").getEntityPropertyDescriptorByPath("HISTORICO").getColumnMetadata().getColumnSize();
            if (historico != null && historico.length() > historicoSize) {
                historico = historico.substring(0, historicoSize);
            }
            movBancoVO.setHISTORICO(historico);

            movBancoVO.setORIGMOV("F");
            movBancoVO.setRECDESP(recDesp);

            // The post-dated date replaces the launch date only when the parameter is on; PREDATA
            // itself is recorded whenever given, with its time cleared.
            if (dtPredata != null && this.paramUtilizarPredataParaDataLancamento) {
                movBancoVO.setDTLANC(dtPredata);
            } else {
                movBancoVO.setDTLANC(dtLcto);
            }

            if (dtPredata != null) {
                movBancoVO.setPREDATA(TimeUtils.clearTime(dtPredata));
            }

            movBancoVO.setNUMDOC(numeroDocumento);
            boolean temMoeda = false;
            // A null or zero account skips the account lookup and the amount is stored without
            // conversion.
            if (BigDecimalUtil.getValueOrZero(movBancoVO.getCODCTABCOINT()).compareTo(BigDecimal.ZERO) != 0) {
                DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{movBancoVO.getCODCTABCOINT()});
                temMoeda = temMoeda(contaBancariaVO.asBigDecimalOrZero("CODMOEDA").intValue());
            }

            if (temMoeda) {
                // For an account with a currency, the amount is converted by dividing by the
                // settlement exchange value. 500.00 / 5.0 gives 100.00.
                movBancoVO.setVLRLANC(BigDecimalUtil.getRounded(valorLcto.divide(tituloEmBaixaVO.getVLRMOEDABAIXA(), mathCtx), 2));
                movBancoVO.setVLRMOEDA(tituloEmBaixaVO.getVLRMOEDABAIXA());
            } else {
                movBancoVO.setVLRLANC(valorLcto);
                movBancoVO.setVLRMOEDA(BigDecimal.ZERO);
            }

            PersistentLocalEntity movBanco = dwfFacade.createEntity("MovimentoBancario", movBancoVO);
            return (MovimentoBancarioVO) ((DynamicVO) movBanco.getValueObject()).wrapInterface(MovimentoBancarioVO.class);
        }
    }

}
