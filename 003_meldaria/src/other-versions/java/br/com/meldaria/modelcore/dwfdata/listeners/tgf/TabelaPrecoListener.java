/*
 * Before insert, sets NUTAB to zero only when the JDBC wrapper reports dialect code 1; under any
 * other dialect NUTAB keeps the value supplied.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class TabelaPrecoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        if(event.getJdbcWrapper().getDialect() == 1) {
            vo.setProperty("NUTAB", BigDecimal.ZERO);
        }
    }

}
