/*
 * Runs WmsHelper.ajustaDatasIniciFim on the record before every insert and every update, so the
 * same handling applies whether the row is created or changed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.WmsHelper;

public class EnderecoGrupoProdutoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        WmsHelper.ajustaDatasIniciFim(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        WmsHelper.ajustaDatasIniciFim(vo);
    }

}
