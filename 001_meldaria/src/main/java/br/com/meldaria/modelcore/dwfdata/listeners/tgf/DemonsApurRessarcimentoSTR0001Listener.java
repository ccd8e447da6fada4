/*
 * Hands each persistence event on a statement's 0001 record to DemonsApurRessarcimentoSTUtil:
 * insert fills the record with code "0001" and the event's JDBC wrapper, update goes to the edit
 * resolver and delete to the confirmed-file check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.DemonsApurRessarcimentoSTUtil;

public class DemonsApurRessarcimentoSTR0001Listener extends PersistenceEventAdapter {

	/**
	 * Unlike the 0000 listener, nothing is copied from the statement header after the utility
	 * fills the record.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO demonsApurRessarcimentoSTR0001VO = (DynamicVO) event.getVo();

		DemonsApurRessarcimentoSTUtil.preencherRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR0001VO, "0001", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO demonsApurRessarcimentoSTR0001VO = (DynamicVO) event.getVo();

		DemonsApurRessarcimentoSTUtil.resolverEdicaoRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTR0001VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO demonsApurRessarcimentoSTR0001VO = (DynamicVO) event.getVo();

		DemonsApurRessarcimentoSTUtil.validarArquivoConfirmado(demonsApurRessarcimentoSTR0001VO);
	}
	
}
