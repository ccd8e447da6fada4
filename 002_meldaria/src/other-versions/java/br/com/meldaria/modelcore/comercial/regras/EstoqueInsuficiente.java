/*
 * Checks the note's stock on update through EstoqueHelpper. Each returned release request that is
 * still pending is registered on the rule bus, so the note waits for approval.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

import java.util.Collection;
import java.util.Iterator;

public class EstoqueInsuficiente extends RegraAdapter {

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {

        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        EstoqueHelpper estoque = new EstoqueHelpper();
        Collection<LiberacaoSolicitada> liberacoes = estoque.verificarEstoque(cabVO.asBigDecimal("NUNOTA"));
        if (!(liberacoes.isEmpty())) {
            // The message is added once, and only if at least one pending request was registered.
            // An empty result, or one with no pending requests, adds nothing.
            boolean adicionarMensagem = false;
            Iterator<LiberacaoSolicitada> ite = liberacoes.iterator();
            while (ite.hasNext()) {
                LiberacaoSolicitada liberacao = ite.next();
                if (liberacao.isPendente()) {
                    ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
                    adicionarMensagem = true;
                }
            }
            if (adicionarMensagem)
                ctx.getBarramentoRegra().addMensagem("Estoque insuficiente. Aguardando liberação.");
        }

    }

}
