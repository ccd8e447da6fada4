/*
 * After each insert of a series history row, this copies its STATUS, CODPROD, NUNOTA and SEQNOTA
 * into the StatusSerie row keyed by the same SERIE. It creates that row on first use and updates
 * it afterwards.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class HistoricoSerieListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		atualizaStatusSerie(event);
	}
	
	private void atualizaStatusSerie(PersistenceEvent event) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO histVO = (DynamicVO) event.getVo();
		String serie = histVO.asString("SERIE");
		
		DynamicVO statusVO = null;
		PersistentLocalEntity statusEntity = null;
		
		// Any exception from the lookup, not only a missing row, leads to a fresh default
		// StatusSerie VO. statusEntity then stays null, which later selects create over update.
		try {
			statusEntity = dwf.findEntityByPrimaryKey("StatusSerie", serie);
			statusVO = (DynamicVO) statusEntity.getValueObject();
		}catch (Exception e) {
			//Se não achou o status é pq ele ainda nã foi inserido, então por tanto insere.
			statusVO = (DynamicVO) dwf.getDefaultValueObjectInstance("StatusSerie");
			statusVO.setProperty("SERIE", serie);
		}
		
		statusVO.setProperty("STATUS", histVO.asString("STATUS"));
		// Numeric fields that are absent are stored as zero rather than null.
		statusVO.setProperty("CODPROD", histVO.asBigDecimalOrZero("CODPROD"));
		statusVO.setProperty("NUNOTA", histVO.asBigDecimalOrZero("NUNOTA"));
		statusVO.setProperty("SEQNOTA", histVO.asBigDecimalOrZero("SEQNOTA"));
		
		if(statusEntity == null) {
			dwf.createEntity("StatusSerie", (EntityVO) statusVO);
		}else {
			// Setting the VO back on the existing entity is what persists the changes.
			statusEntity.setValueObject((EntityVO) statusVO);
		}
	}

}
