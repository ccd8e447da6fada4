/*
 * Guards the SUSPENDERSLA and FECHARSLA flags of a status record. An insert with both set to S is
 * rejected, and an update that changes either flag is rejected.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class ClassificacaoOSListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO voStatusOS = (DynamicVO) event.getVo();
		// Only the literal S counts as set, so null or any other value passes.
		if ("S".equals(voStatusOS.getProperty("SUSPENDERSLA")) && "S".equals(voStatusOS.getProperty("FECHARSLA"))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01005",
					new IllegalArgumentException("Não é permitido status que suspende e fecha o SLA ao mesmo tempo"));
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Any change to either field fails, even one that would be valid on insert, so both flags
		// stay fixed after creation.
		if (event.getModifingFields().isModifingAny("SUSPENDERSLA,FECHARSLA")) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,  "CORE_E01006",
					new IllegalArgumentException("Os valores para os campos Supender SLA e Fechar SLA só podem ser atribuidos na inclusão!"));
		}
	}
}
