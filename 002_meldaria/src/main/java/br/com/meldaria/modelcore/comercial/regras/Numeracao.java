/*
 * Before a note header is updated, fills the new header VO's related entities through the
 * CabecalhoNota DAO and then reads its TipoOperacao relation, discarding the result. Nothing is
 * validated or changed otherwise.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class Numeracao extends RegraAdapter {
    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        dao.populateDeattachedValueObject(cabVO, null, true);
        cabVO.asDymamicVO("TipoOperacao");
    }
}
