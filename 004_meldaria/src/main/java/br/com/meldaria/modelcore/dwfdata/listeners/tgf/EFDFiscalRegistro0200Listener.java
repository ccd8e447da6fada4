/*
 * Routes persistence events for code "0200" records to EFDFiscalUtil. On delete, after the
 * confirmed-file check, it handles child codes "0205", "0206", "0210" and "0220" through the map
 * overload, pairing REGNIV1 and CODPROD between parent and child.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil.ParamsBean;

import java.util.HashMap;
import java.util.Map;

public class EFDFiscalRegistro0200Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0200VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0200VO, "0200", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0200VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0200VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0200VO = (DynamicVO) event.getVo();
		// Sits ahead of the removals so that, if it throws, none of the four child codes is
		// touched.
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0200VO);

		ParamsBean param1 = new ParamsBean();
		param1.fieldNameOrigem = "REGNIV1"; //Campo do VO x
		param1.fieldNameDestino = "REGNIV1"; //Campo do VO y
		param1.typeFieldName = 0;

		ParamsBean param2 = new ParamsBean();
		// Same layout as in the "0150" listener, with CODPROD in place of CODPARC as the second
		// pair, which uses typeFieldName 1.
		param2.fieldNameOrigem = "CODPROD";
		param2.fieldNameDestino = "CODPROD";
		param2.typeFieldName = 1;

		Map<Integer, ParamsBean> mapParametros = new HashMap<Integer, ParamsBean>();
		mapParametros.put(1, param1);
		mapParametros.put(2, param2);

		// One map serves all four calls, so a change to either ParamsBean here alters the fields
		// used for every child code.
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0200VO, "0205", mapParametros);
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0200VO, "0206", mapParametros);
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0200VO, "0210", mapParametros);
		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0200VO, "0220", mapParametros);
	}

}
