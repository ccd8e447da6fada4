/*
 * Routes insert, update and delete of code "0210" records to EFDFiscalUtil. Insert passes the code
 * and the event's JDBC wrapper, update passes the value object alone, and delete only runs the
 * confirmed-file check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistro0210Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0210VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0210VO, "0210", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0210VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0210VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0210VO = (DynamicVO) event.getVo();
		// Code "0210" is reached from the "0200" listener's delete, which passes it to
		// removerRegistroFilho with the REGNIV1 and CODPROD pairs.
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0210VO);
	}

}
