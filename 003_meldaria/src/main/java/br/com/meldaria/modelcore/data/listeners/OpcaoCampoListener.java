/*
 * Replaces each loaded option's text with its translation from I18nManager. After every insert,
 * update or delete of an option, it fires a MODIFIED broadcast with a null payload.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.util.I18nManager;

public class OpcaoCampoListener extends PersistenceEventAdapter {
    public void afterLoadValueObject(PersistenceEvent event) throws Exception {
        OpcaoCampoVO vo = (OpcaoCampoVO) event.getVo();

        JdbcWrapper jdbc = event.getJdbcWrapper();
        // The session is opened on the event's JDBC wrapper before I18nManager uses it, and it is
        // not closed here.
        jdbc.openSession();

        // The field number and option value select the translation. The text already loaded is
        // passed as well, and the result overwrites it.
        vo.setOpcao(I18nManager.getInstance().getDescricaoOpcao(jdbc, vo.getNumeroCampo(), vo.getValor(), vo.getOpcao()));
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

    private void fireBroadcastEvent(PersistenceEvent event) {
        EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
    }
}
