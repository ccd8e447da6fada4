/*
 * Supplies translated table descriptions when table records load. After every insert, update or
 * delete, it fires a MODIFIED broadcast with a null payload through EventBroadcaster.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.data.vo.TabelaVO;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.util.I18nManager;

public class TabelaListener extends PersistenceEventAdapter {
    public void afterLoadValueObject(PersistenceEvent event) throws Exception {
        TabelaVO vo = (TabelaVO) event.getVo();

        JdbcWrapper jdbc = event.getJdbcWrapper();
        // Opens a session on the event's JDBC wrapper for I18nManager to use, and leaves it open.
        jdbc.openSession();

        // Looks up the translation by table name, passing the stored description too. The returned
        // text replaces the description on the VO.
        vo.setDescricao(I18nManager.getInstance().getDescricaoTabela(jdbc, vo.getNome(), vo.getDescricao()));
    }

    private void fireBroadcastEvent(PersistenceEvent event) {
        EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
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
