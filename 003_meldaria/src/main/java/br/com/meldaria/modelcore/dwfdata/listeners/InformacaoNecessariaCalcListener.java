/*
 * Rejects inserting an InformacaoNecessariaCalc record when another record with the same CODCRED
 * and ORDEM already exists. It checks by querying the DWF facade before the insert runs.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class InformacaoNecessariaCalcListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO vo = (DynamicVO) event.getVo();

        Collection grupoInformacaoAnaliseCredito = entityFacade.findByDynamicFinder(new FinderWrapper("InformacaoNecessariaCalc", "this.CODCRED = ? AND this.ORDEM = ?", new Object[]{vo.asBigDecimal("CODCRED"), vo.asBigDecimal("ORDEM")}));

        // Even one match aborts the insert, so ORDEM stays unique within each CODCRED.
        if (grupoInformacaoAnaliseCredito.size() > 0){
            throw new PersistenceException("Já existe informação com esta ordem.");
        }
    }
}
