/*
 * Listener for the 1200 register. Before insert it passes the record and the code "1200" to
 * PortariaCat42Util. Before update it hands the record to the same utility's edit handler, and it
 * adds no checks of its own.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.PortariaCat42Util;

public class PortariaCat42R1200Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO cat42R1200VO = (DynamicVO) event.getVo();
        // The code literal is the single difference from the other register listeners in this
        // package.
        PortariaCat42Util.preencherRegistroPortariaCat42(cat42R1200VO, "1200");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO cat42R1200VO = (DynamicVO) event.getVo();
        PortariaCat42Util.resolverEdicaoRegistroPortariaCat42(cat42R1200VO);
    }
}
