/*
 * Keeps the initial and final cost-center codes of a record in order before it is saved. This runs
 * on every insert, and on updates only when either code changes. An empty final code is filled
 * from the initial one, and an initial code above the final one aborts the save with a registered
 * error.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class EquipamentoProtecaoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		validarCentroResutado(newVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		final ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifingAny("CODCENCUSFINAL,CODCENCUSINICIAL")) {
			validarCentroResutado(newVO);
		}
		modifingFields.setReavaliate(true);
	}
	
	private void validarCentroResutado(DynamicVO newVO) throws Exception {
		// A zero final code with a nonzero initial code copies the initial value, so 100 and 0
		// become 100 and 100, which then passes the check below.
		if (newVO.asLong("CODCENCUSFINAL") == 0 && newVO.asLong("CODCENCUSINICIAL") != 0) {
			newVO.setProperty("CODCENCUSFINAL", newVO.asBigDecimal("CODCENCUSINICIAL"));
		}

		if (newVO.asLong("CODCENCUSINICIAL") > newVO.asLong("CODCENCUSFINAL")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01201",
					new Exception("Centro de Resultado Inicial não pode ser maior que Centro de Resultado Final."));
		}
	}
}
