/*
 * Attaches persistence hooks to rows of record "0450". On insert, EFDContribuicoesUtil fills the
 * row using that record code and the event's JDBC wrapper. On update, the row goes through the
 * helper's edit resolution, and on delete it goes through the helper's confirmed-file validation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg0450Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0450VO = (DynamicVO) event.getVo();
		// No key-field array is passed here, unlike the 0500, 1100 and 1500 listeners, so this
		// form of the call takes only the VO, the record code and the JDBC wrapper.
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0450VO, "0450", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0450VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0450VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0450VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0450VO);
	}
}
