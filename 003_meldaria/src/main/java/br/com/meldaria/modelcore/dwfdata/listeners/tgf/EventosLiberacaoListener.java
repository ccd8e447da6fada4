/*
 * Rejects event release records whose NUEVENTO is below 1000, checking after each insert; updates
 * are not checked.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class EventosLiberacaoListener extends PersistenceEventAdapter {

	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validacoes(vo);
		
		
	}
	
	private void validacoes(DynamicVO vo) throws PersistenceException{
		//Validando NUEVENTO
		if(vo.asInt("NUEVENTO")<1000){
			throw new PersistenceException("O valor informado para o Evento deve ser maior ou igual a 1000");
		}
		
	}

}
