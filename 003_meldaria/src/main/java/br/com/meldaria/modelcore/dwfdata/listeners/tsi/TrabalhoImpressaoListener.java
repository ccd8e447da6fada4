/*
 * Fills the DHINC timestamp of a print job row with the current time at insert when the caller
 * left it null. A value the caller supplied is kept unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;
import java.util.Date;

public class TrabalhoImpressaoListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 2183554557615861568L;

	public TrabalhoImpressaoListener() {
		
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO jobVO = (DynamicVO) event.getVo();
		
		Object dhinc = jobVO.getProperty("DHINC");
		
		if (dhinc == null) {
			Date now = new Date();
			Timestamp value = new Timestamp(now.getTime());
			jobVO.setProperty("DHINC", value);
		}
	}
}
