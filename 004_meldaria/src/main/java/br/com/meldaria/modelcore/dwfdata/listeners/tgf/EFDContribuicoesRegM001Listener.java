/*
 * Handles the M001 register. Inserts and updates go through the shared EFDContribuicoesUtil
 * routines with register code M001, and no ORDEM is assigned. A delete first runs the util's
 * confirmation check, then asks the util to remove the child registers M100, M200, M400, M500,
 * M600 and M800, in that order, with the same JDBC wrapper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesRegM001Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM001VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM001VO, "M001",
				event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM001VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM001VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM001VO = (DynamicVO) event.getVo();

		// Comes before the removals, so if this check throws, none of the child registers are
		// touched.
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM001VO);

		// Each call passes only the child code and no parameter map, unlike the deletes in M100
		// and M110.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM001VO, "M100");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM001VO, "M200");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM001VO, "M400");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM001VO, "M500");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM001VO, "M600");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM001VO, "M800");
	}
}
