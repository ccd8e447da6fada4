/*
 * Restricts this entity to INSS rate tables by forcing TIPTABELA to 'I' on insert and rejecting
 * updates that change it to another value.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class TabelaINSSListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO tabelaInssVO = (DynamicVO) event.getVo();
        tabelaInssVO.setProperty("TIPTABELA", "I");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // An update that leaves TIPTABELA untouched passes whatever its stored value is; a change
        // to any value other than 'I', null included, throws.
        DynamicVO tabelaInssVO = (DynamicVO) event.getVo();
        
        // o campo TIPTABELA so pode ser alterado para 'I'
        if (event.getModifingFields().isModifing("TIPTABELA") && !"I".equals(tabelaInssVO.getProperty("TIPTABELA"))) {
            throw new IllegalArgumentException("Apenas Alíquotas INSS são permitidos nesta entidade!");
        }
    }

}
