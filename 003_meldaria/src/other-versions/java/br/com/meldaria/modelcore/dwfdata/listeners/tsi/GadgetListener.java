/*
 * Guards and stamps records before insert, update and delete. Under the JivaW profile, a CONFIG
 * that DashboardDecriptUtils judges signed cannot be copied or changed, and unsigned records go
 * through DashboardUtil's license check. Every event then records the logged-in user in CODUSU and
 * the current time in DHALTER through resgistryModification.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.DashboardUtil;

import java.sql.Timestamp;

public class GadgetListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception 	{
		DynamicVO vo = (DynamicVO) event.getVo(); 
		
		// The copy check applies only when the session flag is.copying.record is true; a plain
		// insert goes straight to the license check.
		if(ApplicationProfileManager.getInstance().isJivaW() && JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			String config = new String(vo.asClob("CONFIG"));
			if(DashboardDecriptUtils.dashboardAssinadoJW(config)) {
				throw new Exception("Proibido duplicar este componente pois possui assinatura especial da Jiva");
			}
		}
		DashboardUtil.getInstance().validarLicencaDashboardJiva(vo);
		vo.setProperty("CODUSUINC", JapeSessionContext.getRequiredProperty("usuario_logado"));
		// Inserted records always start with GDGASSINADO "N", whatever value was supplied.
		vo.setProperty("GDGASSINADO", "N");
		resgistryModification(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// Outside JivaW, updates skip every check and are only stamped.
		if(ApplicationProfileManager.getInstance().isJivaW()) {
			ModifingFields modFields = event.getModifingFields();
			DynamicVO oldVO = (DynamicVO) event.getOldVO();
			// The signature is read from the old CONFIG, so the check does not depend on the new
			// value; a null CONFIG is read as empty.
			String config = oldVO.asClob("CONFIG") != null ? new String(oldVO.asClob("CONFIG")):"";
			if(DashboardDecriptUtils.dashboardAssinadoJW(config)) {
				// Signed records may still change other fields; only a CONFIG change is refused,
				// and signed records skip the license check.
				if(modFields.isModifing("CONFIG")) {
					throw new Exception("Proibido modificar este componente pois possui assinatura especial da Jiva");
				}
			} else {
				DashboardUtil.getInstance().validarLicencaDashboardJiva(vo);
			}
		}
		resgistryModification(vo);
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo(); 
		DashboardUtil.getInstance().validarLicencaDashboardJiva(vo, true);
		resgistryModification(vo);
	}

	private void resgistryModification(DynamicVO vo) throws PersistenceException {
		vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		vo.setProperty("DHALTER", new Timestamp (System.currentTimeMillis()));
	}
}
