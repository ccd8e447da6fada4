/*
 * Runs the shared parent-table deletion check on each record before it is deleted; the check can
 * abort the delete by throwing an exception.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class RetencaoRecebimentoListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = 1L;

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO retencaoRecebimentoVO = (DynamicVO) event.getVo();
        ValidadorDelecaoEvento.validarDelecaoTabelaPai(retencaoRecebimentoVO);
    }
}
