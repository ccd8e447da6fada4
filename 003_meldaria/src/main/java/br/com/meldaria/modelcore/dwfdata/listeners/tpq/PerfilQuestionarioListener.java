/*
 * Sets DHALTER to the current time whenever a row is inserted or updated.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public class PerfilQuestionarioListener extends PersistenceEventAdapter 
{
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception 
	{
		
		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		
	}
	
	/**
	 * Besides the timestamp, an update calls setReavaliate(true) on the event's ModifingFields;
	 * the insert path does not.
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception 
	{
		
		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		
		ModifingFields mf = event.getModifingFields();		
		mf.setReavaliate(true);
		
	}
	
}
