/*
 * Attaches persistence hooks to rows of record "1010". On insert, the row goes to the
 * EFDContribuicoesUtil filler with that code and the event's JDBC wrapper. On update, it goes
 * through the helper's edit resolution, and on delete through its confirmed-file validation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg1010Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1010VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg1010VO, "1010", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1010VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg1010VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1010VO = (DynamicVO) event.getVo();
		// Rows of this record are also removed from the 1001 listener's delete path, which passes
		// the code "1010".
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg1010VO);
	}
}
