/*
 * Stamps questionnaire-information rows on both insert and update through one shared helper.
 * DHALTER gets the current time, and CODUSU gets the user held in the JAPE session property
 * "usuario_logado".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public class InformacaoQuestionarioListener extends PersistenceEventAdapter
{



	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{

		DynamicVO vo = (DynamicVO) event.getVo();
		setProperties(vo);

	}


	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{

		DynamicVO vo = (DynamicVO) event.getVo();
		setProperties(vo);

	}

	private void setProperties(DynamicVO vo)
	{

		vo.setProperty("DHALTER",new Timestamp(System.currentTimeMillis()));
		vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));

	}
	
	
}
