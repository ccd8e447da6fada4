/*
 * Keeps instance descriptions and listeners in step with changes to instance records. After a load
 * it replaces DESCRINSTANCIA with the text I18nManager resolves, and before an update it drops
 * that cached description. After insert, update and delete it broadcasts a "MODIFIED" event, and
 * before insert and update it runs the personalization permission check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.util.I18nManager;

public class InstanciaDynamicListener extends PersistenceEventAdapter {

	@Override
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		JdbcWrapper jdbc = event.getJdbcWrapper(); // Pega o jdbcWrapper do próprio evento, que pode ter uma sessão aberta...caso contrário ele tem que abrir
		boolean closeSession = false;

		// Opens a session only when the event's wrapper has no connection, and the flag ensures
		// only that session is closed afterwards.
		if (jdbc.getConnection() == null) {
			jdbc.openSession();
			closeSession = true;
		}

		try {
			// The key, name and current description are passed in, and the returned text
			// overwrites DESCRINSTANCIA on the loaded VO.
			vo.setProperty("DESCRINSTANCIA", I18nManager.getInstance().getDescricaoInstancia(
					jdbc, vo.asBigDecimal("NUINSTANCIA"), vo.asString("NOMEINSTANCIA"), vo.asString("DESCRINSTANCIA")
			));
		} finally {
			if (closeSession) {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();

		/***********************************************************************************************************************************/
		/*** Invalida o valor do cache da descrição da instância da personalização.                                                         */
		/***********************************************************************************************************************************/
		DynamicVO vo = (DynamicVO) event.getVo();
		// Invalidated by NUINSTANCIA before the row changes, so a later load resolves the
		// description again.
		I18nManager.getInstance().invalidateDescricaoInstancia(vo.asBigDecimal("NUINSTANCIA"));
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	private void fireBroadcastEvent(PersistenceEvent event) {
		/***************************************************************************************************************************/
		/*** Dispara um evento para a central de eventos                                                                            */
		/***************************************************************************************************************************/
		EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
	}

}
