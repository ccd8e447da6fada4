/*
 * Validates note numbering before both insert and update of a note header. The shared private
 * method fills the header's relations through the CabecalhoNota DAO, hands the header to
 * NumeracaoNotaHelper and copies the helper's messages onto the rule bus.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;

public class Numero extends RegraAdapter {
    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validarNumeracao(ctx);
    }

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validarNumeracao(ctx);
    }

    private void validarNumeracao(ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        // Relations are filled before the helper runs. A new helper is made on each call, so
        // messages from one call never carry into the next.
        dao.populateDeattachedValueObject(cabVO, null, true);
        NumeracaoNotaHelper helper = new NumeracaoNotaHelper();
        helper.validarNumeracao(cabVO);
        ctx.getBarramentoRegra().addMensagem(helper.getMensagens());
    }
}
