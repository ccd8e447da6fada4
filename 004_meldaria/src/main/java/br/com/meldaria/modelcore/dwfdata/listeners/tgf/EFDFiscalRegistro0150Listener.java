/*
 * Routes persistence events for code "0150" records to EFDFiscalUtil in the same way as the other
 * listeners. On delete, after the confirmed-file check, it handles child code "0175" through the
 * overload that takes a map of field pairs.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil;
import br.com.meldaria.modelcore.comercial.EFDFiscalUtil.ParamsBean;

import java.util.HashMap;
import java.util.Map;

public class EFDFiscalRegistro0150Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0150VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.preencherRegistroEFDFiscal(efdFiscalRegistro0150VO, "0150", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0150VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.resolverEdicaoRegistroEFDFiscal(efdFiscalRegistro0150VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdFiscalRegistro0150VO = (DynamicVO) event.getVo();
		EFDFiscalUtil.validarArquivoConfirmado(efdFiscalRegistro0150VO);

		// The first pair names REGNIV1 on both records with typeFieldName 0, while the CODPARC
		// pair below uses 1.
		ParamsBean param1 = new ParamsBean();
		param1.fieldNameOrigem = "REGNIV1"; //Campo do VO x
		param1.fieldNameDestino = "REGNIV1"; //Campo do VO y
		param1.typeFieldName = 0;

		ParamsBean param2 = new ParamsBean();
		param2.fieldNameOrigem = "CODPARC";
		param2.fieldNameDestino = "CODPARC";
		param2.typeFieldName = 1;

		// Keys 1 and 2 are set by hand; a new pair needs its own key, since reusing one replaces
		// the earlier ParamsBean in the HashMap.
		Map<Integer, ParamsBean> mapParametros = new HashMap<Integer, ParamsBean>();
		mapParametros.put(1, param1);
		mapParametros.put(2, param2);

		EFDFiscalUtil.removerRegistroFilho(event.getJdbcWrapper(), efdFiscalRegistro0150VO, "0175", mapParametros);
	}

}
