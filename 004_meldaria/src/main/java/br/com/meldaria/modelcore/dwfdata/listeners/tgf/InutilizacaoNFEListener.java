/*
 * Copies the protocol timestamp DHPROTOC into DTMOV for number-voiding records when the parameter
 * mge.igualar.dtmov.dhprot.inut.nota is true. On insert this happens whenever DHPROTOC is set; on
 * update, only when DHPROTOC is among the modified fields and is not null.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class InutilizacaoNFEListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO inutilizacaoNfeNew = (DynamicVO) event.getVo();
		
		// Clearing DHPROTOC to null leaves DTMOV as it was.
		if(event.getModifingFields().isModifing("DHPROTOC") && inutilizacaoNfeNew.asTimestamp("DHPROTOC") != null) {
			if(MGECoreParameter.getParameterAsBoolean("mge.igualar.dtmov.dhprot.inut.nota")) inutilizacaoNfeNew.setProperty("DTMOV", inutilizacaoNfeNew.asTimestamp("DHPROTOC"));
		}
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO inutilizacaoNfeNew = (DynamicVO) event.getVo();
		
		if(inutilizacaoNfeNew.asTimestamp("DHPROTOC") != null) {
			if(MGECoreParameter.getParameterAsBoolean("mge.igualar.dtmov.dhprot.inut.nota")) inutilizacaoNfeNew.setProperty("DTMOV", inutilizacaoNfeNew.asTimestamp("DHPROTOC"));
		}
	}

}
