/*
 * Restricts edits and deletes of personnel requisitions to SITREQUISICAO values of 1 or less,
 * rejecting higher values with MGEModelException. Updates that touch SITREQUISICAO or
 * QTDVAGASATEND skip the check, which lets the candidate count and the process close write to
 * advanced requisitions.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.trs;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;

public class RequisicaoPessoalListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		// isModifingAny takes the field names as one comma-separated string, and the check is
		// skipped if either field is changing.
		if (!modifingFields.isModifingAny("SITREQUISICAO,QTDVAGASATEND")) {
			this.validateAlteracao((DynamicVO) event.getVo());
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		this.validateAlteracao((DynamicVO) event.getVo());
	}

	private void validateAlteracao(DynamicVO vo) throws Exception {
		// For example, a requisition closed with SITREQUISICAO 7 can no longer be edited, other
		// than through the exempt fields, or deleted.
		if (vo.asInt("SITREQUISICAO") > 1) {
			throw new MGEModelException("Só é permitido a edição/exclusão da requisição nas situações Cadastrando e Aguardando avaliação.");
		}
	}
}
