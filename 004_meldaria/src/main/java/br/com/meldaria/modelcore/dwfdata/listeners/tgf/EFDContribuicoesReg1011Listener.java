/*
 * Attaches persistence hooks to rows of record "1011". On insert, the row goes to the
 * EFDContribuicoesUtil filler with that code and the event's JDBC wrapper. On update, it goes
 * through the helper's edit resolution, and on delete through its confirmed-file validation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg1011Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1011VO = (DynamicVO) event.getVo();
		// The call passes no key-field array, so only the VO, the code "1011" and the JDBC wrapper
		// reach the helper.
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg1011VO, "1011", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1011VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg1011VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1011VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg1011VO);
	}
}
