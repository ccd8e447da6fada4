/*
 * Restricts this entity to IRPF rate tables by forcing TIPTABELA to 'R' on insert and rejecting
 * updates that change it to another value.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class TabelaIRPFListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO tabelaIRPFVO = (DynamicVO) event.getVo();
        tabelaIRPFVO.setProperty("TIPTABELA", "R");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // An update that leaves TIPTABELA untouched passes whatever its stored value is; a change
        // to any value other than 'R', null included, throws.
        DynamicVO tabelaInssVO = (DynamicVO) event.getVo();
        
        // o campo TIPTABELA so pode ser alterado para 'R'
        if (event.getModifingFields().isModifing("TIPTABELA") && !"R".equals(tabelaInssVO.getProperty("TIPTABELA"))) {
            throw new IllegalArgumentException("Apenas Alíquotas IRPF são permitidos nesta entidade!");
        }
    }

}
