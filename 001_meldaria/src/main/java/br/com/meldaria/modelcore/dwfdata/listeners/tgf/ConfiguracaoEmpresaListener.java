/*
 * Validates a company configuration's service-list code and its simplified-tax type. On insert,
 * both are always checked. On update, each is checked only when its own field is being modified.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.SimplesNacionalUtils;
import br.com.meldaria.modelcore.util.ServicoUtils;

public class ConfiguracaoEmpresaListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO configEmpresaVO = (DynamicVO) event.getVo();

		ModifingFields modFields = event.getModifingFields();

		// Unchanged fields are not revalidated, so an update that touches neither value performs
		// no checks.
		if (modFields.isModifing("CODLST")) {
			ServicoUtils.validarTipoServicoAnalitico(configEmpresaVO.asBigDecimal("CODLST"));
		}

		if (modFields.isModifing("TIPOSN")) {
			// TIPOSN goes through asBigDecimalOrZero, so a null type is validated as zero. CODLST,
			// by contrast, is passed as read.
			SimplesNacionalUtils.validarTipoPartilhaAnexo(configEmpresaVO.asBigDecimalOrZero("TIPOSN"));
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO configEmpresaVO = (DynamicVO) event.getVo();

		ServicoUtils.validarTipoServicoAnalitico(configEmpresaVO.asBigDecimal("CODLST"));

		SimplesNacionalUtils.validarTipoPartilhaAnexo(configEmpresaVO.asBigDecimalOrZero("TIPOSN"));
	}
}
