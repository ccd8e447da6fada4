/*
 * Blocks insert, update and delete on headers, financial rows and items that belong to a confirmed
 * electronic fiscal coupon (CF-e/SAT). Each hook passes its own editing/deleting flags to one
 * check. That check finds the note header from whichever entity is being saved, throws a
 * registered error for a confirmed coupon, and otherwise defers to
 * ComercialUtils.podeModificarNota.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class AlteracaoNotaConfirmada extends RegraAdapter
{
    /**
     * The flags map the hooks: delete sets excluindo, update sets editando, insert sets neither.
     */
    public void beforeDelete(final ContextoRegra ctx) throws Exception
    {
        this.validaAlteracao( ctx, false, true );
    }

    public void beforeInsert(final ContextoRegra ctx) throws Exception
    {
        this.validaAlteracao( ctx, false, false );
    }

    public void beforeUpdate(final ContextoRegra ctx) throws Exception
    {
        this.validaAlteracao( ctx, true, false );
    }

    private void validaAlteracao(final ContextoRegra ctx, boolean editando, boolean excluindo) throws Exception
    {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // The entity name selects how the header is found; entities other than CabecalhoNota,
        // Financeiro and ItemNota pass without any check.
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

        DynamicVO cabVO = null;

        if ( "CabecalhoNota".equals( entityName ) ) {
            cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

        } else if ( "Financeiro".equals( entityName ) ) {
            DynamicVO finVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
            // Financial rows and items reach their header through NUNOTA.
            cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", new Object[] {
                    finVO.asBigDecimal( "NUNOTA" )
            } );

        } else if ( "ItemNota".equals( entityName ) ) {
            DynamicVO iteVO =  (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
            cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", new Object[] {
                    iteVO.asBigDecimal( "NUNOTA" )
            } );

        } else {
            return;
        }

        boolean ehCFSATConfirmado = ComercialUtils.validarNotaCFSATConfirmada(cabVO);
        // The error depends on the operation: delete gives CORE_E01800, update gives CORE_E01799,
        // and insert falls through to CORE_E01798.
        if (ehCFSATConfirmado) {
            if (excluindo) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR, "CORE_E01800",
                        new Exception("Não é permitido excluir Cupom Fiscal Eletrônico. Utilize o Fast Service para cancelar.")
                );
            } else if (editando) {
                throw (Exception) SKError.registry(
                        TSLevel.ERROR, "CORE_E01799",
                        new Exception("Alteração proibida. Cupom Fiscal Eletrônico está confirmado. Não pode ser modificado.")
                );
            }

            throw (Exception) SKError.registry(
                    TSLevel.ERROR, "CORE_E01798",
                    new Exception("Inclusão proibida. Cupom Fiscal Eletrônico está confirmado. Não pode ser modificado.")
            );
        }

        // Notes that are not confirmed coupons still go through the general modification check,
        // with the editing flag passed on.
        ComercialUtils.podeModificarNota( cabVO, entityName, editando, false );
    }
}
