/*
 * Fills defaults on a record just before it is inserted. A null STATUS becomes "A" and a null
 * DTINCLUSAO becomes the current time from TimeUtils.getNow().
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

public class OrdemDespachoListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO ordemDespachoVO = (DynamicVO) event.getVo();
        // Only missing values are replaced, so a STATUS or DTINCLUSAO supplied by the caller is
        // kept as is.
        if (ordemDespachoVO.asString("STATUS") == null) {
            ordemDespachoVO.setProperty("STATUS", "A");
        }

        if (ordemDespachoVO.asTimestamp("DTINCLUSAO") == null) {
            ordemDespachoVO.setProperty("DTINCLUSAO", TimeUtils.getNow());
        }
    }
}
