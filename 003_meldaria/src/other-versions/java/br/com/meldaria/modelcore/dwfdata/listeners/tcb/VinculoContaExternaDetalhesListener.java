/*
 * Stops an external-account detail row from holding both a manual external account (CTACTBEXT) and
 * an imported one (CTACTBEXTIMP). Inserts are always checked. Updates are checked only when one of
 * the two fields changes, so an untouched row that already breaks the rule is still saved.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

public class VinculoContaExternaDetalhesListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vinculoCtaExternaDetalhesVO = (DynamicVO)event.getVo();
		validaContasExternas(vinculoCtaExternaDetalhesVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vinculoCtaExternaDetalhesVO = (DynamicVO)event.getVo();
		ModifingFields modFields = event.getModifingFields(); 
		// Both fields go in one comma-separated string, so changing either one triggers the check.
		if (modFields.isModifingAny("CTACTBEXT,CTACTBEXTIMP")) {
			validaContasExternas(vinculoCtaExternaDetalhesVO);
		}
	}

	private void validaContasExternas(DynamicVO vinculoCtaExternaDetalhesVO) throws Exception {
		// At most one of the two may be filled in; two empty values pass.
		if (StringUtils.isNotEmpty(vinculoCtaExternaDetalhesVO.asString("CTACTBEXT")) && StringUtils.isNotEmpty(vinculoCtaExternaDetalhesVO.asString("CTACTBEXTIMP"))) {
			throw new Exception("Não é possível configurar os dois campos ao mesmo tempo: 'Conta contábil externa manual' e 'Conta contábil externa importada'. "
				+ "Escolha um e tente novamente.");
		}
	}
}
