/*
 * Hooks insert, update and delete of the bound entity and forwards the row's DynamicVO to
 * EFDContribuicoesUtil, using the code "0206" and the event's JDBC wrapper on insert.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg0206Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0206VO = (DynamicVO) event.getVo();

		// "0206" is one of the three child codes the 0200 listener passes to removerRegistroFilho
		// with its three-pairing map.
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0206VO, "0206",
				event.getJdbcWrapper());

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0206VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0206VO);

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0206VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0206VO);

	}

}
