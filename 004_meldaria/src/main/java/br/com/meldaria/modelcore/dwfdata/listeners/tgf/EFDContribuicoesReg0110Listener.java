/*
 * Hooks insert, update and delete of the bound entity, passing the row's DynamicVO to
 * EFDContribuicoesUtil with the code "0110". A delete first runs validarArquivoConfirmado. It then
 * calls removerRegistroFilho for child code "0111" with a map of two ParamsBean field pairings,
 * built anew on each call.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil.ParamsBean;

import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesReg0110Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0110VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0110VO, "0110",
				event.getJdbcWrapper());

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0110VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0110VO);

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0110VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0110VO);

		// REGNIV1 is paired with the same name on both sides, while this row's REGISTRO is paired
		// with REGNIV2 on the destination side; both pairings use typeFieldName 0.
		ParamsBean paramRegNiv1 = new ParamsBean();

		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;

		ParamsBean paramRegistro = new ParamsBean();

		paramRegistro.fieldNameOrigem = "REGISTRO";
		paramRegistro.fieldNameDestino = "REGNIV2";
		paramRegistro.typeFieldName = 0;

		Map<Integer, ParamsBean> mapParametros = new HashMap<>();

		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramRegistro);

		// This runs only after validarArquivoConfirmado returns, because an exception from that
		// call leaves the method first.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0110VO, "0111",
				mapParametros);

	}

}
