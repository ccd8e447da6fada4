/*
 * Hands the record about to be deleted to the shared parent-table deletion check, so that check
 * decides whether the delete goes ahead.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class RecRecebidosAssoDespListener extends PersistenceEventAdapter {
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO recRecebidosAssoDespVO = (DynamicVO) event.getVo();
        ValidadorDelecaoEvento.validarDelecaoTabelaPai(recRecebidosAssoDespVO);
    }
}
