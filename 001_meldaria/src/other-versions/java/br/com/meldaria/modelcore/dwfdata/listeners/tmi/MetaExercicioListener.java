/*
 * Ties goal-per-exercise records to their related data. Before insert, the new VO is handed to
 * MetasGestaoIndicadoresHelper.geraPrevistosMetaNoExercicio, and after delete, the goal's
 * RealizadoMeta rows are removed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.MetasGestaoIndicadoresHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class MetaExercicioListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO mxeVO = (DynamicVO) event.getVo();
        
        MetasGestaoIndicadoresHelper.geraPrevistosMetaNoExercicio(mxeVO);
    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        DynamicVO mxeVO = (DynamicVO) event.getVo();
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Rows are matched on both NUMET and CODEXE, so RealizadoMeta rows of the same goal in
        // other exercises are kept.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("RealizadoMeta", "this.NUMET = ? and this.CODEXE = ?", new Object[] {mxeVO.asBigDecimal("NUMET"), mxeVO.asBigDecimal("CODEXE")}));
    }
}
