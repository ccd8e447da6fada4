/*
 * Delegates register 0035 rows to EFDContribuicoesUtil. An insert is filled with the code "0035"
 * and the event's JDBC wrapper, and an update is resolved through
 * resolverEdicaoRegistroEFDContribuicoes. A delete only runs validarArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg0035Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO efdContribuicoesReg0035VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0035VO, "0035",
				event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO efdContribuicoesReg0035VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0035VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		final DynamicVO efdContribuicoesReg0035VO = (DynamicVO) event.getVo();
		// Unlike register 0001, this delete removes no children. Register 0001's own delete calls
		// removerRegistroFilho with "0035".
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0035VO);
	}
}
