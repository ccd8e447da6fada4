/*
 * Requires a non-empty DESCRICAO on the records this listener handles, checking it the same way
 * before each insert and each update and throwing PersistenceException otherwise.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

/**
 * Listener que exige a descrição preenchida.
 */
public class CausaEfeitoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO causaVO = (DynamicVO) event.getVo();
		if (StringUtils.isEmpty(causaVO.asString("DESCRICAO"))) {
			throw new PersistenceException("Descrição não pode ser vazio");
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO causaVO = (DynamicVO) event.getVo();
		// Repeating the check on update also rejects an edit that clears DESCRICAO.
		if (StringUtils.isEmpty(causaVO.asString("DESCRICAO"))) {
			throw new PersistenceException("Descrição não pode ser vazio");
		}
	}

}
