/*
 * Blocks inserting or updating a note item when its header is a CT-e, the item has USOPROD S and
 * its product's CODCOMP is 0. The item value object is completed through the ItemNota DAO, then
 * the header is loaded by the item's NUNOTA so ehCTE can decide whether the check applies.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class VerificacoesCTeItem extends RegraAdapter {

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validacoes(ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validacoes(ctx);
    }

    private void validacoes(ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("ItemNota");

        DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
        dao.populateDeattachedValueObject(iteVO, null, true, false, false);
        // The header is fetched by primary key because the item only carries its NUNOTA.
        DynamicVO cteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{iteVO.asBigDecimal("NUNOTA")});

        if (ComercialUtils.ehCTE(cteVO)) {
            // serviço sem componentes será bloqueado caso tipo de serviço seja usado na nota (USOPROD = S)
            if ("S".equals(iteVO.asString("USOPROD")) && iteVO.asInt("Produto.CODCOMP") == 0) {
                // The message names the item's CODPROD so the user knows which service to fix.
                throw new Exception(new StringBuilder("O Serviço (").append(iteVO.asBigDecimal("CODPROD"))
                        .append(") lançado não possui componente cadastrado. Favor definir algum componente para este serviço.").toString());
            }

        }
    }

}
