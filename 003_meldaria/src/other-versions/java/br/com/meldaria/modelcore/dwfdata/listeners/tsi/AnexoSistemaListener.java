/*
 * Stamps each new system-attachment row with the logged-in user's code from the session in CODUSU
 * and the current time in DHCAD; only inserts are handled here.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class AnexoSistemaListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
	
	DynamicVO anexoVO = (DynamicVO) event.getVo();
	anexoVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext
								.getRequiredProperty("usuario_logado"));
	
	anexoVO.setProperty("DHCAD", new Timestamp(System.currentTimeMillis()) );
	
    }


}
