/*
 * Validates and recalculates header discounts before a note header is updated. For non-complement
 * operations on notes with status "L", it runs the discount validation only when the
 * "com.validar.nota.confirmada" parameter is on, and forwards messages and release requests to the
 * rule bus. Independently, for notes that carry Notex data, it reapplies the Notex base-price
 * discount from the old and new header states and then recomputes the flex discount and surcharge.
 * Both paths share one CentralCabecalhoNota instance.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.NotexUtils;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class DescontoCabecalho extends RegraAdapter {

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validarDesconto(ctx);
    }

    private void validarDesconto(ContextoRegra ctx) throws Exception {

        final PrePersistEntityState prePersistEntityState = ctx.getPrePersistEntityState();
        final DynamicVO cabVO = prePersistEntityState.getNewVO();
        final DynamicVO cabOldVO = prePersistEntityState.getOldVO();
        final CentralCabecalhoNota ccn = new CentralCabecalhoNota();

        if (!"S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"))) {

            boolean paramValidarNotaConfirmada = (Boolean) MGECoreParameter.getParameter("com.validar.nota.confirmada");

            // The status check runs first, so the parameter value only matters for notes in status
            // "L".
            if ("L".equals(cabVO.asString("STATUSNOTA")) && paramValidarNotaConfirmada) {
                ccn.inicializaNota(cabVO);
                ccn.validarDesconto(true);
                // Messages and release requests are only collected here; whether they block the
                // update is left to the rule bus.
                ctx.getBarramentoRegra().addMensagem(ccn.getMensagens());
                ctx.getBarramentoRegra().addLiberacaoSolicitada(ccn.getLiberacoesSolicitadas());
            }

        }

        // This step runs even for complement operations, because it sits outside the complement
        // check.
        if (NotexUtils.temNotex(cabVO)) {
            NotexUtils.aplicaDescNotexPrecoBase(cabVO, cabOldVO);
            // Recomputed after the Notex discount is applied, so the flex values reflect the new
            // base price.
            ccn.calculaDescontoAcrescimoFlex(cabVO, true);
        }

    }

}
