/*
 * Checks a sale note's contribution margin against the minimum percent set on its negotiation type
 * before the header is updated, and raises a limit release request when the margin falls short.
 * After the update, it can rebuild the financial entries when DIFAL-related tax totals change.
 * beforeUpdate skips three cases: complement notes being confirmed, notes that already carry a
 * requested release, and the fiscal-printer operation type during confirmation. It then loads the
 * header's relations and computes both values through MargemContribuicaoHelper over a JDBC session
 * it opens and closes. Finally it either registers or deletes the release for event 48 on TGFCAB.
 * afterUpdate uses the private comparison helpers to decide whether CentralFinanceiro must redo
 * the note's financial entries.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class MargemContribuicaoMinima extends RegraAdapter {

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        // Both session flags default to false when unset; a complement note that is being
        // confirmed is exempt from the margin check.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

        if (confirmando && ehNotaComplemento) return;

        //Caso já exista liberação de limite não roda essa regra
        if (!ctx.getBarramentoRegra().getLiberacoesSolicitadas().isEmpty()) return;

        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

        // Only during confirmation is an operation type equal to the fiscal coupon printing
        // parameter exempt. An unset parameter reads as zero, and the non-zero test keeps a note
        // without CODTIPOPER from matching it.
        if (confirmando) {
            int topImpressoraFiscal = BigDecimalUtil
                    .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"))
                    .intValue();

            if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) {
                return;
            }
        }

        // The parameter is unboxed directly, so it must resolve to a Boolean. When it is false the
        // rule does nothing, and any existing request is left untouched.
        boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");

        if (usaLiberacaoLimite) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
            // Fills cabVO's related entities in place so that the TipoNegociacao relation read
            // next is available.
            dao.populateDeattachedValueObject(cabVO, null, true);
            DynamicVO tipVendaVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");
            JdbcWrapper jdbcWrapper = null;

            // The check applies only when TIPMOV is found in the V-P-L string, a negotiation type
            // is set and that type has a non-zero MARGEMMIN. Otherwise the else branch deletes any
            // earlier request for this note.
            if ((("V-P-L".indexOf(cabVO.asString("TIPMOV")) != -1) && (cabVO.asInt("CODTIPVENDA") != 0) && (tipVendaVO.asInt("MARGEMMIN") != 0))) {

                try {
                    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                    jdbcWrapper.openSession();
                    BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
                    MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbcWrapper);
                    boolean antecipaCalComissaoNaMargemMin = (Boolean) MGECoreParameter.getParameter("com.antecipa.calc.comissao.na.margem.minima");

                    // When the parameter is on, the helper is given the header before the sale
                    // value and the margin are read.
                    if (antecipaCalComissaoNaMargemMin) {
                        margemHelper.setNotaParaCalculoComissao(cabVO);
                    }

                    BigDecimal totalNota = BigDecimal.valueOf(margemHelper.getVlrVenda(nuNota));
                    // Minimum margin equals sale total times MARGEMMIN over 100, rounded to two
                    // places. For example, a total of 1000 with MARGEMMIN 15 gives 150.00.
                    BigDecimal margemMinima = BigDecimalUtil.getRounded(totalNota.multiply(tipVendaVO.asBigDecimalOrZero("MARGEMMIN")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
                    BigDecimal margem = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(margemHelper.getMargemNota(nuNota)), 2);

                    // Compared as doubles after both values are rounded to two places. With a
                    // minimum of 150.00 and a margin of 120, the request carries -150.00 as the
                    // negated minimum, plus the total and actual margin as they are.
                    if (margem.doubleValue() < margemMinima.doubleValue()) {
                        margemMinima = margemMinima.negate();
                        // The requester defaults to the logged user. It is replaced by the
                        // header's AD_REQUISIT only when that column exists in TGFCAB and holds a
                        // value.
                        BigDecimal codRequisit = (BigDecimal) ctx.getBarramentoRegra().getAuthInfo().getUserID();

                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                        }

                        // Event 48 on table TGFCAB, keyed by NUNOTA. The deletion calls use the
                        // same triple, so changing it here needs matching changes there.
                        final LiberacaoSolicitada liberacao = new LiberacaoSolicitada(
                                nuNota,
                                "TGFCAB",
                                48,
                                BigDecimalUtil.ZERO_VALUE,
                                null,
                                margemMinima,
                                totalNota,
                                margem,
                                BigDecimalUtil.ZERO_VALUE,
                                codRequisit);

                        liberacao.setCodCenCus((BigDecimal) cabVO.asBigDecimal("CODCENCUS"));
                        liberacao.setCodTipOper((BigDecimal) cabVO.asBigDecimal("CODTIPOPER"));

                        // Confere se já existe liberação para esta solicitação; dentro da tolerância não reprocessa.
                        LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(liberacao.getChave(), liberacao.getTabela(), liberacao.getEvento(), liberacao.getSequencia());

                        if (liberacaoVO != null) {
                            // The stored current value minus this request's current value is
                            // compared with 0.01. If the stored value is 120.00 and the new one is
                            // 120.005, the difference is negative, so nothing is reprocessed.
                            if (liberacaoVO.getVLRATUAL().subtract(liberacao.getVlrAtual()).compareTo(new BigDecimal(0.01)) <= 0) {
                                return;
                            }
                        }

                        // Only a request the helper leaves pending is put on the rule bus. A
                        // non-empty list makes this rule return early at the top of beforeUpdate.
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);

                        if (liberacao.isPendente()) {
                            ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
                            ctx.getBarramentoRegra().addMensagem("Liberação de limite de Margem de Contribuição Mínima pendente.");
                        }
                    } else {
                        // The margin meets the minimum, so any earlier event 48 request for this
                        // note is removed.
                        LiberacaoAlcadaHelper.apagaSolicitacoEvento(48, nuNota, "TGFCAB");
                    }
                } finally {
                    // Runs on every exit from the try, including the early return when a matching
                    // release is found.
                    JdbcWrapper.closeSession(jdbcWrapper);
                }
            } else {
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(48, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
        }
    }

    /**
     * Rebuilds the note's financial entries only when three things hold: the DIFAL parameter is
     * on, the operation type has a non-zero ATUALFIN, and at least one watched total changed
     * between the old and new state.
     */
    @Override
    public void afterUpdate(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        DynamicVO cabVOOld = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
        DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
        boolean topAtualizaFinanceiro = (topVO.asInt("ATUALFIN") != 0);
        boolean recalculaFinanceiroComDifal = MGECoreParameter.getParameterAsBoolean("com.recalcular.financeiro.com.difal");

        if (recalculaFinanceiroComDifal && topAtualizaFinanceiro && temValoresParaRefazerFinanceiro(cabVO, cabVOOld)) {
            CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
            centralFinanceiro.inicializaNota(cabVO.asBigDecimal("NUNOTA"));
            centralFinanceiro.refazerFinanceiro();
        }
    }

    /**
     * Short-circuits, so once one field is found changed the remaining checarValores calls are
     * skipped. It watches both DIFAL ICMS values, the FCP value and the extra-note ST total.
     */
    private boolean temValoresParaRefazerFinanceiro(DynamicVO newVO, DynamicVO oldVO) throws Exception {
        boolean temValoresParaRefazerFinanceiro = false;

        temValoresParaRefazerFinanceiro = temValoresParaRefazerFinanceiro || checarValores(newVO, oldVO, "VLRICMSDIFALREM");
        temValoresParaRefazerFinanceiro = temValoresParaRefazerFinanceiro || checarValores(newVO, oldVO, "VLRICMSDIFALDEST");
        temValoresParaRefazerFinanceiro = temValoresParaRefazerFinanceiro || checarValores(newVO, oldVO, "VLRICMSFCP");
        temValoresParaRefazerFinanceiro = temValoresParaRefazerFinanceiro || checarValores(newVO, oldVO, "VLRSTEXTRANOTATOT");

        return temValoresParaRefazerFinanceiro;
    }

    /**
     * A null VO or a null field counts as zero. Values are compared by numeric value, so 10.0
     * against 10.00 is no change, while 0 against 5.00 is a change.
     */
    private boolean checarValores(DynamicVO newVO, DynamicVO oldVO, String nomeCampo) {
        BigDecimal oldValue = (oldVO != null ? oldVO.asBigDecimalOrZero(nomeCampo) : BigDecimal.ZERO);
        BigDecimal newValue = (newVO != null ? newVO.asBigDecimalOrZero(nomeCampo) : BigDecimal.ZERO);
        return (oldValue.compareTo(BigDecimal.ZERO) == 0 && newValue.compareTo(BigDecimal.ZERO) == 0)
                ? false
                : (oldValue.compareTo(newValue) != 0);
    }
}
