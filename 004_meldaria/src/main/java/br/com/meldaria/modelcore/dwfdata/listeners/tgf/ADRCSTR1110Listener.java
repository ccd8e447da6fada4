/*
 * Sets DIGITADO to "S" on every updated record, whatever fields changed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class ADRCSTR1110Listener extends PersistenceEventAdapter {
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO reg1110 = (DynamicVO) event.getVo();

        // Written on the event's own VO, so no separate query runs.
        reg1110.setProperty("DIGITADO", "S");

    }
}
