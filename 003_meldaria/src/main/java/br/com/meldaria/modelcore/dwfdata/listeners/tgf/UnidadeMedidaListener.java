/*
 * Guards inserts, updates and deletes of these rows by loading the owning CabecalhoNota by NUNOTA
 * and passing it to ComercialUtils.validarStatusAlteracaoCTe, which may reject the change. Deletes
 * skip the guard while the session flags a note cancellation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class UnidadeMedidaListener extends PersistenceEventAdapter {

	@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
    	validarAlteracao(event);
    }

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The session property defaults to "N", so the check runs unless a session has explicitly
		// set "S". That setting lets the cancellation of a note remove these rows.
		if (!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))) {
			validarAlteracao(event);
		}
	}

	private void validarAlteracao(PersistenceEvent event) throws Exception {
    	DynamicVO unmVO = (DynamicVO) event.getVo();
    	DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { unmVO.asBigDecimal("NUNOTA") });

		ComercialUtils.validarStatusAlteracaoCTe(cabVO);
    }
}
