/*
 * After a serial history row is inserted, copies its STATUS, product, note and note item onto the
 * StatusSerie row keyed by the same SERIE, updating that row when the lookup returns it and
 * creating it otherwise. Null numeric values are stored as zero.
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
	
	public void afterInsert(PersistenceEvent event) throws Exception {
		atualizaStatusSerie(event);
	}

	private void atualizaStatusSerie(PersistenceEvent event) throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		DynamicVO histVO = (DynamicVO) event.getVo();
		String serie = histVO.asString("SERIE");
		DynamicVO statusVO = null;
		PersistentLocalEntity statusEntity = null;
		// Any exception during the lookup, not only a missing row, leads to the catch block.
		try {
			statusEntity = dwf.findEntityByPrimaryKey("StatusSerie", serie);
			statusVO = (DynamicVO) statusEntity.getValueObject();
		} catch (Exception e) {
			// A fresh default StatusSerie value object carries the serial so the create below has
			// its key.
			statusVO = (DynamicVO) dwf.getDefaultValueObjectInstance("StatusSerie");
			statusVO.setProperty("SERIE", serie);
		}
		statusVO.setProperty("STATUS",histVO.asString("STATUS"));
		statusVO.setProperty("CODPROD",histVO.asBigDecimalOrZero("CODPROD"));
		statusVO.setProperty("NUNOTA",histVO.asBigDecimalOrZero("NUNOTA"));
		statusVO.setProperty("SEQNOTA",histVO.asBigDecimalOrZero("SEQNOTA"));
		// statusEntity is set only when the lookup returned an entity; that entity then receives
		// the values, otherwise a new StatusSerie is created.
		if (statusEntity == null)
			dwf.createEntity("StatusSerie", (EntityVO) statusVO);
		else
			statusEntity.setValueObject((EntityVO) statusVO);
	}

}
