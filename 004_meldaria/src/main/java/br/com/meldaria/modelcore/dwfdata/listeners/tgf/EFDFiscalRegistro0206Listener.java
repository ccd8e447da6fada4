/*
 * Routes insert, update and delete of code "0206" records to EFDFiscalUtil. Only insert receives
 * the code and the event's JDBC wrapper, and delete goes no further than the confirmed-file check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistro0206Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0206VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0206VO, "0206", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0206VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0206VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0206VO = (DynamicVO) event.getVo();
		// The "0200" listener names code "0206" in its removerRegistroFilho calls, using the same
		// field-pair map as for "0205", "0210" and "0220".
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0206VO);
	}

}
