/*
 * Hooks insert, update and delete of the bound entity, passing the row's DynamicVO to
 * EFDContribuicoesUtil with the code "0140". A delete runs validarArquivoConfirmado and then calls
 * removerRegistroFilho once for each of six child codes. All six calls reuse one map that pairs
 * REGNIV1 and CODEMPESTAB with the same field names on the destination side.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil.ParamsBean;

import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesReg0140Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0140VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0140VO, "0140",
				event.getJdbcWrapper());

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0140VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0140VO);

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0140VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0140VO);

		// Parametros Relacionamento 1

		ParamsBean paramRegNiv1 = new ParamsBean();

		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;

		ParamsBean paramCodEmpEstab = new ParamsBean();

		// CODEMPESTAB uses typeFieldName 1 where REGNIV1 uses 0, so the two pairings go out with
		// different type values.
		paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
		paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
		paramCodEmpEstab.typeFieldName = 1;

		// The map is built once and shared by all six calls below; nothing in this method changes
		// it between calls, so every child code gets the same two pairings.
		Map<Integer, ParamsBean> mapParametros = new HashMap<>();

		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);

		// The calls run in the order 0145, 0150, 0190, 0200, 0400, 0450, and an exception from any
		// one of them skips the rest.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0140VO, "0145",
				mapParametros);

		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0140VO, "0150",
				mapParametros);

		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0140VO, "0190",
				mapParametros);

		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0140VO, "0200",
				mapParametros);

		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0140VO, "0400",
				mapParametros);

		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0140VO, "0450",
				mapParametros);

	}

}
