/*
 * Before insert and update, validaTipo rejects a record whose TIPO is empty or null unless its
 * SEQUENCIA is -1.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

public class ItemRemessaListener extends PersistenceEventAdapter {
	
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaTipo(event);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validaTipo(event);
	}; 
	
	
	public void validaTipo(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		String tipo = StringUtils.getEmptyAsNull(vo.asString("TIPO"));
		// Blank strings count as null through getEmptyAsNull, so a blank TIPO with SEQUENCIA 3
		// fails, while any non-empty TIPO passes whatever its sequence.
		if (tipo == null && vo.asInt("SEQUENCIA") != -1 ) {
			throw new PersistenceError("Campo do tipo 'Filtro' deve ter sequência -1");
		}
	}
}
