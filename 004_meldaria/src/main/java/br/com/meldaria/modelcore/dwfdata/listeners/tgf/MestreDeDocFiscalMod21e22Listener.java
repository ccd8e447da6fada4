/*
 * Marks every inserted or updated master row as manually entered by setting DIGITADO to 'S' before
 * it is saved.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class MestreDeDocFiscalMod21e22Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        trataDigitado(event);
    }

    private void trataDigitado(PersistenceEvent event) {
        DynamicVO vo = (DynamicVO) event.getVo();
        vo.setProperty("DIGITADO", "S");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        trataDigitado(event);
    }
}
