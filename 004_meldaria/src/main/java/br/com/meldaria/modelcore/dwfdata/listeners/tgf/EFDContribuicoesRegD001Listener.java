/*
 * Hooks the D001 register's persistence events: inserts and updates go to the shared fill and edit
 * routines with code "D001", and deletes run validarArquivoConfirmado and then call
 * removerRegistroFilho for the dependent D010 rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesRegD001Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD001VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD001VO, "D001", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD001VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD001VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD001VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD001VO);
		
		//Bloco D 
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegD001VO, "D010");
	}
}
