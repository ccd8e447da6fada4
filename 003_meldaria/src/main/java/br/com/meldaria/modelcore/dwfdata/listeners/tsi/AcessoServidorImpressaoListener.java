/*
 * Sets NUPRINTER to zero on every new print-server access row before it is inserted, replacing any
 * value the caller supplied.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class AcessoServidorImpressaoListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = -8928826471233451579L;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO acessoServidorImpressaoVO = (DynamicVO) event.getVo();
       
        acessoServidorImpressaoVO.setProperty("NUPRINTER", BigDecimal.ZERO);
    }
}
