/*
 * Fills defaults on a new adjustment note before it is inserted: a missing adjustment date is
 * copied from the parent adjustment's reference date, and missing partner and product codes become
 * zero.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class NotasAjusteApuracaoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO notaAjusteVO = (DynamicVO) event.getVo();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // The parent adjustment is looked up by NUAJA on every insert, even when DTAJUSTE is
        // already set.
        DynamicVO ajusteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("AjusteApuracao", notaAjusteVO.asBigDecimal("NUAJA"));
        if (notaAjusteVO.asTimestamp("DTAJUSTE") == null) {
            notaAjusteVO.setProperty("DTAJUSTE", ajusteVO.asTimestamp("DTREF"));
        }
        // Zero replaces null, so partner and product codes are always stored with a value.
        if (notaAjusteVO.asBigDecimal("CODPARC") == null) {
            notaAjusteVO.setProperty("CODPARC", BigDecimal.ZERO);
        }
        if (notaAjusteVO.asBigDecimal("CODPROD") == null) {
            notaAjusteVO.setProperty("CODPROD", BigDecimal.ZERO);
        }
    }
}
