/*
 * Routes insert, update and delete of code "0100" records to EFDFiscalUtil. Insert passes the code
 * and the event's JDBC wrapper, update passes the value object alone, and delete only runs the
 * confirmed-file check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistro0100Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0100VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0100VO, "0100", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0100VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0100VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0100VO = (DynamicVO) event.getVo();
		// No child codes are handled for "0100" itself; it appears instead in the list of codes
		// the "0001" listener hands to removerRegistroFilho.
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0100VO);
	}

}
