/*
 * Rejects civil-contract negotiation records whose start date DATAINI falls before the DTCONTRATO
 * of their contract. The contract is loaded by CODCC on every insert and update. On update, the
 * check runs only when DATAINI is among the modified fields.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcc;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class NegociacaoCivilListener extends PersistenceEventAdapter
{
	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO voContrato = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContratoCivil", vo.asBigDecimal("CODCC"));
		// The strict less-than allows a start date equal to the contract date. Only a start that
		// is even one millisecond earlier is rejected.
		if (vo.asTimestamp("DATAINI").getTime() < voContrato.asTimestamp("DTCONTRATO").getTime())
		{
			throw new Exception("O campo 'Data Inicio:' deverá que ser maior que a data do Contrato");
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		ModifingFields modifinfFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The contract is loaded on every update, even when DATAINI is unchanged and the result
		// goes unused.
		DynamicVO voContrato = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContratoCivil", vo.asBigDecimal("CODCC"));
		
		// The modification test comes first, so an update that does not change DATAINI is never
		// rejected, even if the stored date is earlier.
		if(modifinfFields.isModifing("DATAINI") && vo.asTimestamp("DATAINI").getTime() < voContrato.asTimestamp("DTCONTRATO").getTime()){
			throw new Exception("O campo 'Data Inicio:' deverá que ser maior que a data do Contrato");
		}
	}

	
}
