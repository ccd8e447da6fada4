/*
 * Stamps each inserted or updated record with the session user's ID in CODUSU and the current time
 * in DHALTER just before the write, so both fields reflect the latest insert or update.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.sql.Timestamp;

public class IndicadorListener extends PersistenceEventAdapter {

	@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {		
		registraAlteracoesUsuario(event);	
    }
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
    	registraAlteracoesUsuario(event);	
    }
    
    /**
     * Changes the event's value object in place and issues no separate save; the user ID comes
     * from the current authentication context.
     */
    private void registraAlteracoesUsuario(PersistenceEvent event) {
    	DynamicVO indVO = (DynamicVO)event.getVo();
    	indVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
    	indVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
    }
    
}
