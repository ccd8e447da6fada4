/*
 * Before each insert and update, stamps the row with the logged-in user's code in CODUSU and the
 * current time in DTALTER; both events share registerModification.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public class JuroMensalListener extends PersistenceEventAdapter {

    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        this.registerModification(vo);
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        this.registerModification(vo);
    }

    private void registerModification(DynamicVO vo) throws Exception {
        // The user comes from the session context, not from the VO, so any CODUSU the caller put
        // in the VO is overwritten.
        vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
        Timestamp now = new Timestamp(System.currentTimeMillis());
        vo.setProperty("DTALTER", now);
    }

}
