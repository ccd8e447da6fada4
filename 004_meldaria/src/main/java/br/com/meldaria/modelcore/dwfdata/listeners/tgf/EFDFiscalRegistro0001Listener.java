/*
 * Hooks persistence events for code "0001" records and passes each event's DynamicVO to
 * EFDFiscalUtil. Insert also passes the code and the event's JDBC wrapper, and update passes the
 * value object alone. Delete runs the confirmed-file check and then calls removerRegistroFilho for
 * thirteen child codes, each with the same wrapper and parent value object.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;

public class EFDFiscalRegistro0001Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// The cast assumes the event holds a DynamicVO; any other type throws ClassCastException
		// before the helper is reached.
		DynamicVO efdFiscalRegistro0001VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0001VO, "0001", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0001VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0001VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0001VO = (DynamicVO) event.getVo();
		// Comes before every removal, so if it throws, no child code is processed.
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0001VO);

		// This three-argument overload gets no field-pair map, unlike the calls in the "0150" and
		// "0200" listeners.
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0002");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0005");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0015");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0100");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0150");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0190");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0200");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0300");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0400");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0450");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0460");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0500");
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0001VO, "0600");
	}

}
