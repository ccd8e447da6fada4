/*
 * Fixes up table records as they pass through persistence. After a record is loaded, its
 * description is replaced by the one I18nManager returns for the table name on the event's JDBC
 * wrapper. After any delete, insert or update, a "MODIFIED" event goes through the shared
 * EventBroadcaster singleton.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.data.vo.TabelaVO;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.util.I18nManager;

public class TabelaListener extends PersistenceEventAdapter {
	public void afterLoadValueObject(PersistenceEvent ev) throws java.lang.Exception {
		TabelaVO vo = (TabelaVO) ev.getVo();
		JdbcWrapper jdbc = ev.getJdbcWrapper();
		// The session is opened before the lookup because getDescricaoTabela receives this same
		// wrapper; the record's current description is passed along with the table name.
		jdbc.openSession();
		String desc = I18nManager.getInstance().getDescricaoTabela(jdbc, vo.getNome(), vo.getDescricao());

		vo.setDescricao(desc);
	}
  
  
  /**
   * The event argument is not used: every change fires the same "MODIFIED" event with a null
   * payload, so receivers cannot tell which record or operation caused it.
   */
  private void fireBroadcastEvent(PersistenceEvent ev) {
    EventBroadcaster eventBroadcaster = EventBroadcaster.getSingleton();
    eventBroadcaster.fireEvent("MODIFIED", null);
  }
  
  public void afterDelete(PersistenceEvent event) throws Exception {
    fireBroadcastEvent(event);
  }

  public void afterInsert(PersistenceEvent event) throws Exception {
    fireBroadcastEvent(event);
  }

  public void afterUpdate(PersistenceEvent event) throws Exception {
    fireBroadcastEvent(event);
  }
}
