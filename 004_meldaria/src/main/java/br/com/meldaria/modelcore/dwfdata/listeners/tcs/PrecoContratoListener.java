/*
 * Requires VALOR on contract price rows whose contract has TIPOARM "A". Both insert and update go
 * through the same check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class PrecoContratoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
	
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The contract is found by the row's NUMCONTRATO. The check below reads it directly, so
		// the contract must exist.
		DynamicVO contratoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] {vo.asBigDecimal("NUMCONTRATO")});
   	    Object valor = vo.getProperty("VALOR");
   	 
   	    // Only a null VALOR fails, so zero is accepted. Contracts with any other TIPOARM, or none,
   	    // skip the rule.
   	    if ("A".equals(contratoVO.asString("TIPOARM")) && (valor == null)){
   	    	throw SKError.registry(TSLevel.ERROR, "CORE_E06629", new Exception(I18nServerSideBundle.getString("msgInformarValor", PrecoContratoListener.class)));
   	    }
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		// Update applies the insert rule to the row's current values. An update that leaves VALOR
		// untouched is still rejected when VALOR is null and TIPOARM is "A".
		beforeInsert(event);
	}
}
