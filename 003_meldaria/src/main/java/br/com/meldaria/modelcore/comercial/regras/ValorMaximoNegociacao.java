/*
 * Before a note header is inserted or updated, checks its total against the maximum value of its
 * negotiation type. VENDAMAX applies to movement types V, P or L, and COMPRAMAX applies to O or C.
 * When the total, less bonification, is over that maximum, the save is rejected unless the
 * limit-release parameter is on. In that case a release request for event 14 is built and
 * processed by LiberacaoAlcadaHelper, and if it is still pending it is queued on the rule bus with
 * a message. Every other path that reaches the end deletes the note's existing event-14 request,
 * so a request survives only while the note stays over the limit.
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

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ValorMaximoNegociacao extends RegraAdapter {

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validarValorMaximoNegociacao(ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validarValorMaximoNegociacao(ctx);
    }

    private void validarValorMaximoNegociacao(ContextoRegra ctx) throws Exception {
        // Both flags are JapeSession properties set outside this rule and default to false when
        // absent.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

        // Complement notes skip the check entirely while being confirmed, and no pending request
        // is deleted for them.
        if (confirmando && ehNotaComplemento) {
            return;
        }

        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

        if (confirmando) {
            int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();

            // The zero-TOP test keeps a header with TOP 0 from matching when the parameter is
            // unset, because getValueOrZero turns a null parameter into 0.
            if ((cabVO.asInt("CODTIPOPER") != 0) && (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)) {
                return;
            }
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

        // Fills the detached header VO through the CabecalhoNota DAO before its TipoNegociacao
        // reference is read.
        dao.populateDeattachedValueObject(cabVO, null, true);

        DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");

        if (tipoNegociacaoVO == null) {
            throw new IllegalArgumentException("O tipo de negociação não foi informado.");
        }

        double valorMaximo = 0;
        double total = 0;
        double limite = 0;
        boolean apagarSolicitacao = true;

        // Example: TIPMOV "P" is found at index 2 of "V-P-L", so VENDAMAX applies. A movement type
        // in neither list leaves the maximum at 0, which skips the check.
        if ("V-P-L".indexOf(cabVO.asString("TIPMOV")) > -1) {
            valorMaximo = tipoNegociacaoVO.asDouble("VENDAMAX");
        } else if ("O-C".indexOf(cabVO.asString("TIPMOV")) > -1) {
            valorMaximo = tipoNegociacaoVO.asDouble("COMPRAMAX");
        }

        // A maximum of 0 means no limit, and control falls through to deleting any earlier
        // request.
        if (valorMaximo != 0) {
            // Example: VLRNOTA 1200 with 200 of bonification gives a total of 1000, which is over
            // a VENDAMAX of 900.
            total = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrBonificacao(cabVO.asBigDecimal("NUNOTA"));

            if (total > valorMaximo) {
                boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
                if (!usaLiberacaoLimite) {
                    throw new IllegalStateException("Valor da nota superior ao limite mínimo do tipo de negociação.");
                } else {
                    apagarSolicitacao = false;
                    LiberacaoSolicitada solicitacao;
                    limite = valorMaximo;
                    // The requester is the logged-in user unless TGFCAB has an AD_REQUISIT column
                    // holding a non-empty value, which then takes precedence.
                    BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();

                    if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")) {
                        if (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                        }
                    }

                    // The request carries the note number, table TGFCAB, event 14, the limit and
                    // the computed total, both converted to BigDecimal, plus the chosen requester.
                    solicitacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 14, BigDecimalUtil.ZERO_VALUE, "", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);
                    solicitacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                    solicitacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                    LiberacaoAlcadaHelper.processarLiberacao(solicitacao);

                    // A request that the helper does not leave pending is not queued, and the save
                    // goes ahead with no message.
                    if (solicitacao.isPendente()) {
                        ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
                        ctx.getBarramentoRegra().addMensagem("Valor da nota superior ao limite mínimo do tipo de negociação. Há liberação pendente.");
                    }
                }
            }
        }

        if (apagarSolicitacao) {
            LiberacaoAlcadaHelper.apagaSolicitacoEvento(14, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
        }
    }

}
