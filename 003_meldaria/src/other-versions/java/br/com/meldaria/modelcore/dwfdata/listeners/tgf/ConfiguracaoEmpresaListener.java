/*
 * Every insert validates CODLST through ServicoUtils, while an update validates it only when
 * CODLST is among the modified fields.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ServicoUtils;

/**
 * Valida o tipo de servico (CODLST) de uma configuracao de empresa.
 */
public class ConfiguracaoEmpresaListener extends PersistenceEventAdapter {
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO configuracaoEmpresaVO = (DynamicVO) event.getVo();
		// Edits to other fields keep the stored CODLST without validating it again.
		if (event.getModifingFields().isModifing("CODLST")) {
			ServicoUtils.validarTipoServicoAnalitico(configuracaoEmpresaVO.asBigDecimal("CODLST"));
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO configuracaoEmpresaVO = (DynamicVO) event.getVo();
		ServicoUtils.validarTipoServicoAnalitico(configuracaoEmpresaVO.asBigDecimal("CODLST"));
	}
}
