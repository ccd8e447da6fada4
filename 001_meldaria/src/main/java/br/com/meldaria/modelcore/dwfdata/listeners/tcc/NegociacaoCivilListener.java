/*
 * Checks civil negotiation records against their parent contract. Before an insert, and before an
 * update that changes DATAINI, it loads the ContratoCivil entity by CODCC and rejects a DATAINI
 * earlier than the contract's DTCONTRATO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcc;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class NegociacaoCivilListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO voContrato = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContratoCivil", vo.asBigDecimal("CODCC"));
		// The dates are compared as epoch milliseconds, so a start date equal to the contract date
		// passes. Only a strictly earlier date is rejected, with CORE_E04103.
		if (vo.asTimestamp("DATAINI").getTime() < voContrato.asTimestamp("DTCONTRATO").getTime())
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04103",
					new Exception("O campo 'Data Inicio:' deverá que ser maior que a data do Contrato"));

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		ModifingFields modifinfFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The contract is fetched on every update. The isModifing test short-circuits the
		// comparison, so dates are compared only when DATAINI changes, and a failure raises
		// CORE_E04104.
		DynamicVO voContrato = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContratoCivil", vo.asBigDecimal("CODCC"));

		if (modifinfFields.isModifing("DATAINI") && vo.asTimestamp("DATAINI").getTime() < voContrato.asTimestamp("DTCONTRATO").getTime()) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04104",
					new Exception("O campo 'Data Inicio:' deverá que ser maior que a data do Contrato"));

		}

	}

}
