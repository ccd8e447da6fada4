/*
 * Hands register 0000 rows to EFDContribuicoesUtil. An insert is filled through
 * preencherRegistroEFDContribuicoes with the code "0000" and the event's JDBC wrapper. An update
 * goes through resolverEdicaoRegistroEFDContribuicoes, and a delete through
 * validarArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg0000Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO efdContribuicoesReg0000VO = (DynamicVO) event.getVo();
		// On insert, the literal "0000" is what sets this listener apart from the 0035 one, which
		// passes its own code.
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0000VO, "0000",
				event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO efdContribuicoesReg0000VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0000VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		final DynamicVO efdContribuicoesReg0000VO = (DynamicVO) event.getVo();
		// Delete only validates here and removes no child registers.
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0000VO);
	}

}
