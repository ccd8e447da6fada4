/*
 * Listens to persistence events of register P010 rows. Insert and update go through the shared
 * helper with code "P010". Delete first runs the confirmed-file check, then removes the P100
 * children that match this row on REGNIV1 and CODEMPESTAB.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil.ParamsBean;

import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesRegP010Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP010VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegP010VO, "P010",
				event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP010VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegP010VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP010VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegP010VO);
		// Each ParamsBean maps a field on this row (origem) to the same-named field on the child
		// (destino). REGNIV1 is read as a string elsewhere in these listeners and gets
		// typeFieldName 0. CODEMPESTAB is read as a BigDecimal and gets 1.
		ParamsBean paramRegNiv1 = new ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;

		ParamsBean paramCodEmpEstab = new ParamsBean();
		paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
		paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
		paramCodEmpEstab.typeFieldName = 1;

		// The map keys 1 and 2 give each matching field a numbered position.
		Map<Integer, ParamsBean> mapParametros = new HashMap<Integer, ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegP010VO, "P100",
				mapParametros);
	}

}
