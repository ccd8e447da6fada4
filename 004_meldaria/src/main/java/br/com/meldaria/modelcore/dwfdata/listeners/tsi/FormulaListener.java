/*
 * Before a formula is deleted, clears its CODFORM from TarifasCIP rows. The CODFILTRO column is
 * searched first, and CODFILTROREQ only when no row uses the formula there. So a formula used in
 * both columns has only its CODFILTRO references cleared on this delete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class FormulaListener extends PersistenceEventAdapter
{

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		boolean filtroReq = false;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<PersistentLocalEntity> tarifaLst = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("TarifasCIP", "this.CODFILTRO = ?", new Object[] {vo.asBigDecimal("CODFORM")}));
		
		// The filtroReq flag records which column matched, so the loop below nulls that same
		// column.
		if(tarifaLst == null || tarifaLst.isEmpty()) {
			tarifaLst = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("TarifasCIP", "this.CODFILTROREQ = ?", new Object[] {vo.asBigDecimal("CODFORM")}));
			filtroReq = true;
		}
		
		for(PersistentLocalEntity tarifaEntity : tarifaLst)
		{
			DynamicVO tarifaVO = (DynamicVO) tarifaEntity.getValueObject();
			
			if(filtroReq) {
				tarifaVO.setProperty("CODFILTROREQ", null);
			}
			else {
				tarifaVO.setProperty("CODFILTRO", null);
			}
			
			// The edited VO is written back to the entity so that the nulled reference is saved.
			tarifaEntity.setValueObject((EntityVO)tarifaVO);
		}
		
		
		
	}
	
}
