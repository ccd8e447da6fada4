/*
 * Validates remittance items on insert and update: an item with a blank TIPO is treated as a
 * filter field and must have SEQUENCIA -1.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class ItemRemessaListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaTipo(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validaTipo(event);
	}
	
	public void validaTipo(PersistenceEvent event) throws Exception{
		DynamicVO vo = (DynamicVO) event.getVo();
		// An empty TIPO is turned into null so that blank and missing are the same case. For
		// example, TIPO "" with SEQUENCIA 2 is rejected, while any non-empty TIPO skips the check.
		String tipo = StringUtils.getEmptyAsNull(vo.asString("TIPO"));
		if(tipo == null && vo.asInt("SEQUENCIA") != -1)
			throw SKError.registry(TSLevel.ERROR, "CORE_E04527", new PersistenceError("Campo do tipo 'Filtro' deve ter sequência -1"));
	}
}
