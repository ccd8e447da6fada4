/*
 * Guards driver records tied to a transport document. Insert, update and delete each load the
 * header note by the driver's NUNOTA and let ComercialUtils judge from that header whether the
 * change is allowed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class MotoristaCTeListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// While the session marks the note as being cancelled (property "S", default "N"), deletes
		// skip the status check.
		if (!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))) {
			validarAlteracao(event);
		}
	}

	private void validarAlteracao(PersistenceEvent event) throws Exception {
		DynamicVO motVO = (DynamicVO) event.getVo();
		// The header key is passed as a one-element array built from the driver's NUNOTA.
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { motVO.asBigDecimal("NUNOTA") });
		ComercialUtils.validarStatusAlteracaoCTe(cabVO);
	}
}
