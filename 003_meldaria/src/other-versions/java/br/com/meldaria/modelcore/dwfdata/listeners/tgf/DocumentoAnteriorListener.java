/*
 * Before any insert or update of a previous-document record, loads its invoice header by NUNOTA
 * and passes it to ComercialUtils.validarStatusAlteracaoCTe. That call can stop the change by
 * throwing. Delete runs the same check unless the session marks the invoice as being cancelled.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class DocumentoAnteriorListener extends PersistenceEventAdapter {
	/**
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#beforeInsert(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}

	/**
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#beforeUpdate(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}

	/**
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#beforeDelete(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The property defaults to "N" when absent. Any value other than "S" runs the validation,
		// so only an explicit "S" skips it.
		if (!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))) {
			validarAlteracao(event);
		}
	}

	private void validarAlteracao(PersistenceEvent event) throws Exception {
		DynamicVO docAnteriorVO = (DynamicVO) event.getVo();

		// The header is looked up by primary key using the record's NUNOTA.
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { docAnteriorVO.asBigDecimal("NUNOTA") });

		ComercialUtils.validarStatusAlteracaoCTe(cabVO);
	}
}
