/*
 * Before a header is inserted or updated, checks its VLRNOTA against the VENDAMIN of its
 * negotiation type, then either blocks the save or raises an approval request. Session flags and
 * STATUSNOTA decide first whether the check applies at all. When the parameter
 * com.usa.liberacao.limite is on, the shortfall becomes a LiberacaoSolicitada for event 13, which
 * goes to LiberacaoAlcadaHelper and, if still pending, to the rule bus. When the check reaches its
 * end without building a request, any stored event-13 request for this NUNOTA is deleted.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ValorMinimoNegociacao extends RegraAdapter {

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validarValorMinimoNegociacao(ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validarValorMinimoNegociacao(ctx);
    }


    private void validarValorMinimoNegociacao(ContextoRegra ctx) throws Exception {
        /*
         * Se a nota está sendo confirmada e é uma nota de complemento,
         * esta validação não se aplica.
         */
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
        // Confirming a complement note skips everything, including the removal of earlier requests
        // at the end.
        if (confirmando && ehNotaComplemento) {
            return;
        }

        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

        // Outside confirmation, the check applies only to notes with STATUSNOTA 'L'. An edit to a
        // note in any other status returns here.
        if (!confirmando && !"L".equals(cabVO.asString("STATUSNOTA"))) {
            return;
        }

        if (confirmando) {
            /*
             * Se a nota está sendo confirmada e for cupom fiscal, esta validação não se aplica.
             */
            int topImpressoraFiscal = (BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"))).intValue();
            if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal) {
                return;
            }
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        dao.populateDeattachedValueObject(cabVO, null, true);

        DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
        if (tipoNegociacaoVO == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02052", new IllegalArgumentException("O tipo de negociação não foi informado."));
        }

        double vendaMinima = tipoNegociacaoVO.asDouble("VENDAMIN");
        double total = 0;
        double limite = 0;
        boolean apagarLiberacao = true;

        // A VENDAMIN of 0 disables the check. With VENDAMIN 500, a VLRNOTA of 450 goes on only if
        // TIPMOV is one of V, P or L. A VLRNOTA of 500 or more skips straight to deleting any old
        // request.
        if (vendaMinima != 0 && cabVO.asDouble("VLRNOTA") < vendaMinima) { // venda inferior ao valor mínimo
            if ("V,P,L".indexOf(cabVO.asString("TIPMOV")) != -1) {
                // The bonus value for this NUNOTA is subtracted before comparing again, e.g. 450
                // minus 30 gives 420.
                total = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrBonificacao(cabVO.asBigDecimal("NUNOTA"));

                if (total < vendaMinima) { // Descontada a bonificação, o total continua abaixo do mínimo
                    boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
                    if (!usaLiberacaoLimite) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02053", new IllegalStateException("Valor da nota inferior ao limite mínimo do tipo de negociação."));
                    } else {
                        // Clearing this flag stops the final step from deleting the request being
                        // raised here.
                        apagarLiberacao = false;
                        // The limit is sent negated: a VENDAMIN of 500 becomes -500, passed
                        // alongside the reduced total, e.g. 420.
                        limite = vendaMinima * -1;

                        BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();

                        // The column's existence is checked before the field is read. Without an
                        // AD_REQUISIT column, or with it empty, the logged-in user stays the
                        // requester.
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") &&
                                !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                        }

                        LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 13,
                                BigDecimalUtil.ZERO_VALUE, "", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE,
                                BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);

                        solicitacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        solicitacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

                        LiberacaoAlcadaHelper.processarLiberacao(solicitacao);
                        // Only a request left pending is attached to the rule bus, together with a
                        // warning. A request that is not pending adds nothing.
                        if (solicitacao.isPendente()) {
                            ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
                            ctx.getBarramentoRegra().addMensagem("Valor da nota inferior ao limite mínimo do tipo de negociação. Há liberação pendente.");
                        }
                    }
                }
            }
        }

        if (apagarLiberacao) {
            // The event 13, table and NUNOTA match the request built above, so an earlier
            // shortfall request is removed once the note no longer falls short.
            LiberacaoAlcadaHelper.apagaSolicitacoEvento(13, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
        }
    }
}
