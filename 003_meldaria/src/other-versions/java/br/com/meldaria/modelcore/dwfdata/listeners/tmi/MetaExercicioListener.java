/*
 * Keeps goal-per-exercise records consistent: on insert, the helper generates the goal's planned
 * values for that exercise, and after a delete, the RealizadoMeta rows with the same NUMET and
 * CODEXE are removed.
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
	
    public void afterDelete(PersistenceEvent event) throws Exception {
    	DynamicVO mxeVO = (DynamicVO) event.getVo();
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	// Runs after the delete and reads NUMET and CODEXE from the deleted record's VO in the
    	// event, matching realized values on both keys.
    	dwfEntityFacade.removeByCriteria(new FinderWrapper("RealizadoMeta", "this.NUMET = ? and this.CODEXE = ?", 
    			new Object[] { mxeVO.asBigDecimal("NUMET"), mxeVO.asBigDecimal("CODEXE") }));
    }
    
}
