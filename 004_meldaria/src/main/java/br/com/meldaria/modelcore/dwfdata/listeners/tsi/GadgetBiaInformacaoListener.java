/*
 * Keeps the BIA dashboard engine in step with changes to gadget information rows. Every change
 * refreshes the index, and updates and deletes also refresh knowledge and hand the row to the
 * async save or delete helper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.bia.v3.BiaHelper;
import br.com.meldaria.modelcore.labs.bia.engines.dashboard.BiaDashboardEngine;

public class GadgetBiaInformacaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		
		// An insert refreshes only the index, with no knowledge refresh and no async save.
		BiaDashboardEngine.refreshIndex();
		
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		
		BiaDashboardEngine.refreshIndex();
		BiaDashboardEngine.refreshKnowledge();

		DynamicVO vo = (DynamicVO) event.getVo();
		BiaHelper.saveInformationWithAsyncTask(vo);
		
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		
		BiaDashboardEngine.refreshIndex();
		BiaDashboardEngine.refreshKnowledge();

		DynamicVO vo = (DynamicVO) event.getVo();
		BiaHelper.deleteInformationWithAsyncTask(vo);
		
	}

}
