/*
 * Checks a record keyed by NUNOTA before it is saved or deleted, using the CabecalhoNota header it
 * points to. Before insert and update, ComercialUtils.validarStatusAlteracaoCTe runs on the
 * header, then ComercialUtils.validarRespSeguro runs on the header's TipoOperacao together with
 * the record. Before delete, only the header check runs, and it is skipped while the session marks
 * the note as being cancelled. Any exception from these checks propagates out of the event method.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class SeguroTransporteListener extends PersistenceEventAdapter {
	
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
		validarRespSeguro(event);
	}
	
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
		validarRespSeguro(event);
	}
	
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The property defaults to "N" when absent, so the check is skipped only when the session
		// has it set to exactly "S".
		if (!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))) {
			validarAlteracao(event);
		}
	}
	
	
	private void validarAlteracao(PersistenceEvent event) throws Exception {
		DynamicVO segVO = (DynamicVO) event.getVo();
		// The header is found by primary key from the record's own NUNOTA value.
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { segVO.asBigDecimal("NUNOTA") });
		ComercialUtils.validarStatusAlteracaoCTe(cabVO);
	}
	
	
	private void validarRespSeguro(PersistenceEvent event) throws Exception {
		DynamicVO segVO = (DynamicVO) event.getVo();
		// The header is fetched again here rather than shared with validarAlteracao, so each
		// insert or update does two header lookups.
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { segVO.asBigDecimal("NUNOTA") });
		// asDymamicVO follows the TipoOperacao relation of the header, and the resulting VO is
		// what validarRespSeguro checks against the record.
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		ComercialUtils.validarRespSeguro(topVO, segVO);
	}
}
