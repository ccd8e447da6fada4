/*
 * Blocks editing or deleting a personnel requisition whose SITREQUISICAO is above 1, raising
 * CORE_E02089. An update that modifies SITREQUISICAO or QTDVAGASATEND skips the check, so those
 * fields can still be changed at any situation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class RequisicaoPessoalListener  extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		
		if(!modifingFields.isModifingAny("SITREQUISICAO,QTDVAGASATEND")) {
			validateAlteracao((DynamicVO) event.getVo());
		}
		
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		validateAlteracao((DynamicVO) event.getVo());
	}
	
	private void validateAlteracao(DynamicVO vo) throws Exception {
		// Values 0 and 1 pass. For example, 2 or the 7 set by the selection listener is rejected.
		if (vo.asInt("SITREQUISICAO") > 1) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02089", 
				new MGEModelException("Só é permitido a edição/exclusão da requisição nas situações Cadastrando e Aguardando avaliação."));
		}
	}

}
