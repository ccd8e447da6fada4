/*
 * Fills DESCRINSTANCIA with the localized description from I18nManager whenever an instance row is
 * loaded. After any insert, update or delete, it broadcasts a MODIFIED event with no payload
 * through the EventBroadcaster singleton.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.util.I18nManager;

public class InstanciaDynamicListener extends PersistenceEventAdapter {

    public void afterLoadValueObject(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        JdbcWrapper jdbc = event.getJdbcWrapper();
        boolean closeSession = false;
        // A session is opened only when the wrapper has no connection. closeSession records this,
        // so the finally block closes only a session opened here and leaves a caller's session
        // open, even if the lookup throws.
        if (jdbc.getConnection() == null) {
            jdbc.openSession();
            closeSession = true;
        }

        try {
            vo.setProperty("DESCRINSTANCIA", I18nManager.getInstance().getDescricaoInstancia(jdbc,
                    vo.asBigDecimal("NUINSTANCIA"), vo.asString("NOMEINSTANCIA"), vo.asString("DESCRINSTANCIA")));
        } finally {
            if (closeSession) {
                JdbcWrapper.closeSession(jdbc);
            }
        }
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
