/*
 * Hooks the A170 register's persistence events: an insert passes the row, the code "A170" and the
 * JDBC wrapper to the shared fill routine, an update goes to the shared edit resolver, and a
 * delete is checked by validarArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesRegA170Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegA170VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegA170VO, "A170", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegA170VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegA170VO);
	}

	/**
	 * No exception is caught here, so whatever validarArquivoConfirmado throws leaves this hook
	 * unchanged and reaches its caller.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegA170VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegA170VO);
	}
}
