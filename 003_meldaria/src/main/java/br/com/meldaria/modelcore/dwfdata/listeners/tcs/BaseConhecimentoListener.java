/*
 * Stamps audit columns on records before they are saved: on insert both the creation pair (DTCAD,
 * CODUSU) and the last-change pair (DTATUAL, CODUSUATUAL) are set, and on update only the
 * last-change pair. The date comes from TimeUtils.getToday and the user from the session's
 * authentication info.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class BaseConhecimentoListener extends PersistenceEventAdapter {
	@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeFactory.getDWFFacade();

		vo.setProperty("DTCAD", new Timestamp(TimeUtils.getToday()));
		vo.setProperty("CODUSU",  getUsuarioLogado());
		// Insert sets the last-change pair too, so a new row starts with matching creation and
		// update values.
		vo.setProperty("DTATUAL", new Timestamp(TimeUtils.getToday()));
		vo.setProperty("CODUSUATUAL",  getUsuarioLogado());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
    	DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeFactory.getDWFFacade();

		vo.setProperty("DTATUAL", new Timestamp(TimeUtils.getToday()));
		vo.setProperty("CODUSUATUAL",  getUsuarioLogado());
    }
    
    private BigDecimal getUsuarioLogado() throws Exception {
		// Reads the session's authInfo property on every call, so each audit column gets the user
		// looked up at that moment.
		AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
		return authInfo.getUserID();
    }

}
