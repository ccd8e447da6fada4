/*
 * Hooks insert, update and delete of the bound entity and hands the row's DynamicVO to
 * EFDContribuicoesUtil: inserts go to preencherRegistroEFDContribuicoes with the fixed code "0100"
 * and the event's JDBC wrapper, updates to resolverEdicaoRegistroEFDContribuicoes, and deletes to
 * validarArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg0100Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0100VO = (DynamicVO) event.getVo();

		// The code "0100" is a literal matching this class; each sibling listener passes its own
		// code here, so a copied listener must change it.
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0100VO, "0100",
				event.getJdbcWrapper());

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0100VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0100VO);

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0100VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0100VO);

	}

}
