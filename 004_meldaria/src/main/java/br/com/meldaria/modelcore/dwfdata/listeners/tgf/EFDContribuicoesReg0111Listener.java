/*
 * Hooks insert, update and delete of the bound entity and passes the row's DynamicVO to
 * EFDContribuicoesUtil, tagging inserts with the code "0111" and the event's JDBC wrapper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg0111Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0111VO = (DynamicVO) event.getVo();

		// "0111" is the same child code that the 0110 listener hands to removerRegistroFilho when
		// its own row is deleted.
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0111VO, "0111",
				event.getJdbcWrapper());

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0111VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0111VO);

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0111VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0111VO);

	}

}
