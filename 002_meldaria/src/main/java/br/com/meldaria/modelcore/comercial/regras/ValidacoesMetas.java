/*
 * Blocks changes to a sales note, or to one of its items, while an approval request for sales
 * targets is rejected, pending or in progress, and runs the target checks when the note is being
 * confirmed. Item updates are resolved to their header, so both paths work on the header VO.
 * Whether the note is being confirmed comes from a session property, and the approval status comes
 * from Metas. When confirmation goes ahead without approval, the target checks run either per
 * financial record or on the note as a whole. Their requested releases and messages are then
 * handed to the rule bus in the context.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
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

public class ValidacoesMetas extends RegraAdapter {

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        // The entity name picks where the header comes from: a header update uses its own new VO,
        // and an item update loads its header by the item's NUNOTA.
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        DynamicVO cabVO = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        if ("CabecalhoNota".equals(entityName)) {
            cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        } else if ("ItemNota".equals(entityName)) {
            DynamicVO iteVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
            cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", iteVO.asBigDecimal("NUNOTA"));
        }

        // The flag is read from the session and defaults to false, so every confirmation-only
        // branch below is skipped unless the confirming flow has set it.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

        if (Metas.isValidarMetas(cabVO)) {

            // The status and the releaser's name come from one lookup for this note's NUNOTA, and
            // the name fills the error messages below.
            Metas.StatusAprovacao statusAprov = Metas.getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E");
            String status = statusAprov.statusAprovacao;
            String nomeLiberador = statusAprov.nomeLiberador;

            if (confirmando && "R".equals(status)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, (Object) "CORE_E05413", new Exception(String.format("Solicitação de Liberação de Orçamento foi reprovada por %s.", nomeLiberador)));
            }
            if (confirmando && "E".equals(status)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, (Object) "CORE_E05412", new Exception(String.format("Solicitação de Liberação de Orçamento está em andamento, nota não pode ser alterada.\n" + "Aguardando: %s", nomeLiberador)));
            }
            if (confirmando && "P".equals(status)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, (Object) "CORE_E05411", new Exception(String.format("Solicitação de Liberação de Orçamento está pendente.\n" + "Aguardando: %s", nomeLiberador)));
            }

                // Reached only when the status is none of R, E or P, so a null or unknown status
                // while confirming also leads to a new validation.
                if (confirmando && !"A".equals(status)) {

                    // This if has no braces, so only the transfer deletion depends on approval
                    // levels, and the validation below always runs.
                    if (Metas.temNivAprov())

                        Metas.deletarTransferencias(cabVO.asBigDecimal("NUNOTA"), "E");


                    Metas metas = new Metas();

                    // The note's financial records are loaded here because, when there are no
                    // approval levels, they decide whether validation is done per record.
                    Collection<DynamicVO> financeirosNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));

                    //Nota sem niveis de aprovacao
                    if (!Metas.temNivAprov() && !financeirosNota.isEmpty()) {
                        for (DynamicVO finVO : financeirosNota)
                            metas.validarMetasFinanceiro(finVO.asBigDecimal("NUNOTA"), finVO);
                    } else {
                    // Nota sem financeiro ou com niveis de aprovacao: valida apenas as metas da nota.
                        metas.inicializaNota(cabVO);
                        metas.validaMetasNota(cabVO);
                    }

                    // Results go to the rule bus rather than being thrown, so the caller decides
                    // how to handle requested releases and messages.
                    ctx.getBarramentoRegra().addLiberacaoSolicitada(metas.getLiberacoesSolicitadas());
                    ctx.getBarramentoRegra().addMensagem(metas.getMensagens());


                } else if (!confirmando && "A".equals(status) && Metas.temNivAprov()) {
                    Metas.validarStatusAprovacaoItem(cabVO);
                }

        }

    }
}
