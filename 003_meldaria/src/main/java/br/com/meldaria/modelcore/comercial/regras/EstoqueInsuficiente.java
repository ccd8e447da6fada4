/*
 * Before a note header is updated, asks EstoqueHelpper for the stock releases tied to the header's
 * NUNOTA. Each release still pending is passed to the rule bus, and one insufficient-stock message
 * is added if any release was pending.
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

        // Indica a necessidade de se mostrar a mensagem caso exista alguma liberação
        // de estoque pendente.
        boolean adicionarMensagem = false;
        // An empty collection skips the loop, and releases that are no longer pending are ignored,
        // so in both cases no message is added.
        if (!liberacoes.isEmpty()) {
            // verifica se alguma das liberações ainda estão pendentes para aparecer a
            // mensagem
            Iterator<LiberacaoSolicitada> ite = liberacoes.iterator();
            while (ite.hasNext()) {
                LiberacaoSolicitada liberacao = ite.next();
                if (liberacao.isPendente()) {
                    ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
                    adicionarMensagem = true;
                }
            }
            // The message is added once after the loop rather than per release, so several pending
            // releases still produce a single message.
            if (adicionarMensagem) {
                ctx.getBarramentoRegra().addMensagem("Estoque insuficiente. Aguardando liberação.");
            }
        }
    }

}
