/*
 * Runs before each insert, update and delete of a record keyed by IDBTNACAO. Each event passes
 * that id, as a string, to an ASDXFev instance obtained for TYPE.action over the event's script
 * domain, and then logs the event under the tag [CB-BTA]. Inserts call is. Deletes, and updates
 * that touch CODMODULO or CONFIG, call not through revogateAuthorization, with removeID false on
 * update and true on delete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ACHelper;

import java.math.BigDecimal;

import org.cranberry.project.ASDXFev;

public class BotaoAcaoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        ASDXFev auth = getASDXFev(event.getJdbcWrapper());
        // The log line runs only after this call returns, so an exception here stops the insert
        // without logging it.
        auth.is(vo.asBigDecimal("IDBTNACAO").toString());

        log(vo, "beforeInsert");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // Changes to any other fields skip both the ASDXFev call and the log.
        if (event.getModifingFields().isModifingAny("CODMODULO,CONFIG")) {
            revogateAuthorization(vo, event, false);

            log(vo, "beforeUpdate");
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        revogateAuthorization(vo, event, true);

        log(vo, "beforeDelete");
    }

    private void revogateAuthorization(DynamicVO vo, PersistenceEvent event, boolean removeID) throws Exception {
        BigDecimal idBtnAcao = vo.asBigDecimal("IDBTNACAO");
        ASDXFev auth = getASDXFev(event.getJdbcWrapper());
        auth.not(idBtnAcao.toString(), removeID);
    }

    /**
     * Built from the event's own JdbcWrapper, so the lookup uses the script domain of the
     * connection behind the current event.
     */
    private ASDXFev getASDXFev(JdbcWrapper jdbc) {
        return ASDXFev.get(ASDXFev.TYPE.action, jdbc.buildScriptDomain());
    }

    private void log(DynamicVO vo, String metodo) {
        BigDecimal id = vo.asBigDecimal("IDBTNACAO");
        ACHelper.log("[CB-BTA]", metodo, id);
    }
}
