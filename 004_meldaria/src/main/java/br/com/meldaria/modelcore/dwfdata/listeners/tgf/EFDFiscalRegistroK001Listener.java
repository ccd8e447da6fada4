/*
 * Routes rows tagged "K001" through EFDFiscalUtil on each write event. Insert fills the row using
 * the code "K001" and the JDBC wrapper, update resolves the edit, and delete runs the
 * confirmed-file check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistroK001Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroK001VO = (DynamicVO) event.getVo();

		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistroK001VO,
				"K001", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistroK001VO = (DynamicVO) event.getVo();

		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistroK001VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		//Validacoes para excluir
		DynamicVO efdFiscalRegistroK001VO = (DynamicVO) event.getVo();
		
		// The check is the only step before deletion, and any exception it throws propagates out
		// of this hook uncaught.
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistroK001VO);
	}

}
