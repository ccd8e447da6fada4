/*
 * Guards the SUSPENDERSLA and FECHARSLA flags of a status record. An insert with both flags equal
 * to "S" is rejected. Any update that touches either flag is also rejected, so both flags can only
 * be set when the record is created.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class ClassificacaoOSListener extends PersistenceEventAdapter {
	
	public void beforeInsert(PersistenceEvent event) throws Exception{
		DynamicVO voStatusOS = (DynamicVO)event.getVo();
		
		// Using "S".equals means a null flag simply counts as not set.
		if("S".equals(voStatusOS.getProperty("SUSPENDERSLA")) && "S".equals(voStatusOS.getProperty("FECHARSLA"))){
			throw new IllegalArgumentException("Não é permitido status que suspende e fecha o SLA ao mesmo tempo");
		}
	}
	
	public void beforeUpdate(PersistenceEvent event) throws Exception{
		ModifingFields modifingFields = event.getModifingFields();
		
		if(modifingFields.isModifingAny("SUSPENDERSLA,FECHARSLA")){
			throw new IllegalArgumentException("Os valores para os campos Supender SLA e Fechar SLA só podem ser atribuidos na inclusão!");
		}
	}

}
