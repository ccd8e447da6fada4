/*
 * During a header update that happens while a note is being confirmed, and only for notes that
 * Metas marks for goal validation, reads the approval status of the note's type "E" budget
 * release. Rejected, in-progress and pending statuses abort the update with the approver's name,
 * and an approved status lets it through. With no recorded status, goals are validated again,
 * either over the whole note or over each Financeiro record linked to it. The release requests and
 * messages gathered by Metas are then passed to the rule bus.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class ValidacoesMetas extends RegraAdapter {

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

        if (confirmando && Metas.isValidarMetas(cabVO)) {
            Metas.StatusAprovacao statusAprov = Metas.getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E");
            String status = statusAprov.statusAprovacao;
            String nomeLiberador = statusAprov.nomeLiberador;

            // Any status other than R, E, P or A, including no status at all, falls through to
            // revalidation.
            if ("R".equals(status))
                throw new Exception(String.format("Solicitação de Liberação de Orçamento foi reprovada por %s.", nomeLiberador));

            if ("E".equals(status))
                throw new Exception(String.format("Solicitação de Liberação de Orçamento está em andamento, nota não pode ser alterada.\nAguardando: %s", nomeLiberador));

            if ("P".equals(status))
                throw new Exception(String.format("Solicitação de Liberação de Orçamento está pendente.\nAguardando: %s", nomeLiberador));

            if ("A".equals(status))
                return;

            if (Metas.temNivAprov()) {
                // Sem aprovação registrada: as transferências existentes são apagadas antes de revalidar.
                Metas.deletarTransferencias(cabVO.asBigDecimal("NUNOTA"), "E");
            }

            Metas metas = new Metas();

            // Loads every Financeiro record whose NUNOTA equals this note's number.
            Collection<DynamicVO> financeirosNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

            // Whole-note validation runs when approval levels are in use or the note has no
            // financial records yet. Otherwise each financial record is validated separately
            // against the same Metas instance, so its results build up across iterations.
            if (Metas.temNivAprov() || financeirosNota.isEmpty()) {
                metas.inicializaNota(cabVO);
                metas.validaMetasNota(cabVO);
            } else {
                for (DynamicVO finVO : financeirosNota) {
                    metas.validarMetasFinanceiro(finVO.asBigDecimal("NUNOTA"), finVO);
                }
            }

            // Requests and messages are added even when Metas collected none.
            ctx.getBarramentoRegra().addLiberacaoSolicitada(metas.getLiberacoesSolicitadas());
            ctx.getBarramentoRegra().addMensagem(metas.getMensagens());
        }
    }

}
