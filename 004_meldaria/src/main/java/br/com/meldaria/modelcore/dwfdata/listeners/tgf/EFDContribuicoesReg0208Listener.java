/*
 * Hooks insert, update and delete of the bound entity and forwards the row's DynamicVO to
 * EFDContribuicoesUtil, using the code "0208" and the event's JDBC wrapper on insert.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg0208Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0208VO = (DynamicVO) event.getVo();

		// "0208" is the last child code the 0200 listener hands to removerRegistroFilho when its
		// own row is deleted.
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0208VO, "0208",
				event.getJdbcWrapper());

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0208VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0208VO);

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0208VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0208VO);

	}

}
