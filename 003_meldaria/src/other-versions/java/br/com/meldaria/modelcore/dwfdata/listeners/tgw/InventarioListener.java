/*
 * Validates inventory headers on insert and update and stamps the responsible user. A missing
 * CODEMP is always rejected for TIPO "I", and for other types only when the
 * wms.obriga.emp.inventario parameter is true. After that check, CODUSURESP is overwritten with
 * the session's logged-in user, so whoever saves last becomes responsible.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class InventarioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
	}

	private void validarAlteracao(PersistenceEvent event) throws Exception {

		DynamicVO inventarioVO = (DynamicVO) event.getVo();

		if (inventarioVO.asBigDecimal("CODEMP") == null) {

			if ("I".equals(inventarioVO.asString("TIPO"))) {
				throw new Exception("Deve-se informar a empresa para inventários de implantação.");
			} else if (MGECoreParameter.getParameterAsBoolean("wms.obriga.emp.inventario")) {

				throw new Exception("Deve-se informar o campo empresa, pois o mesmo é obrigatório.");

			}

		}

		BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

		inventarioVO.setProperty("CODUSURESP", codUsu);
	}

}
