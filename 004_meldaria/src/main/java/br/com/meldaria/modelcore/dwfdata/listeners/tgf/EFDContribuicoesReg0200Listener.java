/*
 * Hooks insert, update and delete of the bound entity, passing the row's DynamicVO to
 * EFDContribuicoesUtil with the code "0200". A delete runs validarArquivoConfirmado and then calls
 * removerRegistroFilho for child codes 0205, 0206 and 0208. Those calls share one map of three
 * pairings, REGNIV1, CODEMPESTAB and CODPROD, each with the same name on both sides.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil.ParamsBean;

import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesReg0200Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0200VO = (DynamicVO) event.getVo();

		// "0200" is itself one of the children the 0140 listener passes to removerRegistroFilho,
		// so this register is both a parent and a child.
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0200VO, "0200",
				event.getJdbcWrapper());

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0200VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0200VO);

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0200VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0200VO);

		// Parametros Relacionamento 1

		ParamsBean paramRegNiv1 = new ParamsBean();

		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;

		ParamsBean paramCodEmpEstab = new ParamsBean();

		paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
		paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
		paramCodEmpEstab.typeFieldName = 1;

		// CODPROD is the third pairing and is not in the 0140 listener's map; like CODEMPESTAB it
		// has typeFieldName 1, while REGNIV1 has 0.
		ParamsBean paramCodProd = new ParamsBean();

		paramCodProd.fieldNameOrigem = "CODPROD";
		paramCodProd.fieldNameDestino = "CODPROD";
		paramCodProd.typeFieldName = 1;

		// Keys 1 to 3 number the pairings, and the same map goes unchanged to all three calls
		// below.
		Map<Integer, ParamsBean> mapParametros = new HashMap<>();

		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);
		mapParametros.put(3, paramCodProd);

		// The calls run in the order 0205, 0206, 0208, and an exception from one skips the calls
		// after it.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0200VO, "0205",
				mapParametros);

		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0200VO, "0206",
				mapParametros);

		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0200VO, "0208",
				mapParametros);

	}

}
