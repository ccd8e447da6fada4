package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

/**
 * Blocks confirming a note while a budget-release request is rejected, in progress or pending;
 * with no approved request it reruns the goal validations.
 */
public class ValidacoesMetas extends RegraAdapter {

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

        // The rule acts only while the note is being confirmed; without the session property it
        // does nothing.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        if (confirmando && Metas.isValidarMetas(cabVO)) {

            Metas.StatusAprovacao statusAprov = Metas.getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E");
            String status = statusAprov.statusAprovacao;
            String nomeLiberador = statusAprov.nomeLiberador;

            if ("R".equals(status)) { // Se alguma solicitação de liberação foi reprovada, impede a confirmação da nota.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05413", new Exception(String.format("Solicitação de Liberação de Orçamento foi reprovada por %s.", nomeLiberador)));
            }

            if ("E".equals(status)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05412", new Exception(String.format("Solicitação de Liberação de Orçamento está em andamento, nota não pode ser alterada.\nAguardando: %s", nomeLiberador)));
            }

            if ("P".equals(status)) { // Se a solicitação de liberação está pendente, impede a confirmação da nota.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05411", new Exception(String.format("Solicitação de Liberação de Orçamento está pendente.\nAguardando: %s", nomeLiberador)));
            }

            // An approved ("A") request lets confirmation pass without validating the goals again.
            if (!"A".equals(status)) { // Se não houver nenhuma solicitação de liberação aprovada/pendente/reprovada...

                // Runs before validation, so validation starts without the note's earlier
                // transfers.
                if (Metas.temNivAprov()) // Se cliente tem niveis de aprovação, limpa as transferncias prévias da nota:
                    Metas.deletarTransferencias(cabVO.asBigDecimal("NUNOTA"), "E");

                Metas metas = new Metas();

                // An empty result here selects whole-note validation below.
                Collection<DynamicVO> financeirosNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?",
                        new Object[]{cabVO.asBigDecimal("NUNOTA")}));

                // Possui niveis de aprovação ou a nota não tem financeiro gerado ainda, valida a nota como um todo.
                if (Metas.temNivAprov() || financeirosNota.isEmpty()) {

                    metas.inicializaNota(cabVO);
                    metas.validaMetasNota(cabVO);

                } else { // Não possui niveis de aprovação e já possui financeiros gerados, valida cada financeiro.
                    for (DynamicVO finVO : financeirosNota)
                        metas.validarMetasFinanceiro(finVO.asBigDecimal("NUNOTA"), finVO);
                }

                // Requested releases and messages go to the rule bus instead of raising an error
                // here.
                ctx.getBarramentoRegra().addLiberacaoSolicitada(metas.getLiberacoesSolicitadas());
                ctx.getBarramentoRegra().addMensagem(metas.getMensagens());
            }
        }
    }

}
