/*
 * Guards and decorates the metadata rows that describe tables. On load, DESCRTAB is replaced by
 * the I18nManager description for NOMETAB, with the stored text passed in too. Updates are allowed
 * only on rows flagged ADICIONAL "S", and never on NOMETAB, TIPONUMERACAO or ADICIONAL. Every
 * insert, update or delete broadcasts a "MODIFIED" event.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.util.I18nManager;

public class TabelaDynamicListener extends PersistenceEventAdapter {
    public TabelaDynamicListener() {
    }

    public void afterLoadValueObject(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        JdbcWrapper jdbc = event.getJdbcWrapper();
        boolean closeSession = false;
        // A load can arrive without an open connection. The session is opened here only in that
        // case, and the flag makes the finally block close only a session this method opened.
        if (jdbc.getConnection() == null) {
            jdbc.openSession();
            closeSession = true;
        }

        try {
            vo.setProperty("DESCRTAB", I18nManager.getInstance().getDescricaoTabela(jdbc, vo.asString("NOMETAB"), vo.asString("DESCRTAB")));
        } finally {
            if (closeSession) {
                JdbcWrapper.closeSession(jdbc);
            }

        }

    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        if (!"S".equals(vo.getProperty("ADICIONAL"))) {
            throw new MGEModelException("Somente os tabelas personalizadas podem ser alteradas.");
        } else if (event.getModifingFields().isModifingAny("NOMETAB,TIPONUMERACAO,ADICIONAL")) {
            throw new MGEModelException("Erro interno: Somente os campos 'DESCRTAB' e 'NUCAMPONUMERACAO' são alteráveis para a entidade 'Tabela'.");
        }
    }

    /**
     * The event argument is not used, so listeners receive only the "MODIFIED" name with a null
     * payload.
     */
    private void fireBroadcastEvent(PersistenceEvent event) {
        EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
    }

    public void afterDelete(PersistenceEvent event) throws Exception {
        this.fireBroadcastEvent(event);
    }

    public void afterInsert(PersistenceEvent event) throws Exception {
        this.fireBroadcastEvent(event);
    }

    public void afterUpdate(PersistenceEvent event) throws Exception {
        this.fireBroadcastEvent(event);
    }
}
