/*
 * Handles the M100 register table TGFEFDCM100 around insert, update and delete. An insert fills
 * the record through EFDContribuicoesUtil and numbers it with ORDEM when that field is unset. A
 * delete checks the file state, then removes M110 child rows, using a parameter map to say which
 * fields link parent to child.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesRegM100Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM100VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM100VO, "M100",
				event.getJdbcWrapper());

		if (efdContribuicoesRegM100VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM100VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM100VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM100VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM100VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM100VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM100VO);

		// Each ParamsBean pairs a field on this record (origem) with a field on the child
		// (destino). REGNIV1 gets typeFieldName 0 and ALIQ_PIS gets 1, and getNextOrdem reads them
		// with asString and asBigDecimal respectively.
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;

		EFDContribuicoesUtil.ParamsBean paramAliqPis = new EFDContribuicoesUtil.ParamsBean();
		paramAliqPis.fieldNameOrigem = "ALIQ_PIS";
		paramAliqPis.fieldNameDestino = "ALIQ_PIS";
		paramAliqPis.typeFieldName = 1;

		// Keys are numbered from 1; M110 builds the same two entries and adds a third.
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramAliqPis);

		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM100VO, "M110",
				mapParametros);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM100VO) throws Exception {
		// ORDEM counts per CODEMP, DTREF and REGNIV1 only, with no CODEMPESTAB filter: three
		// existing rows numbered 1 to 3 lead to 4.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM100",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ?",
				new Object[] { efdContribuicoesRegM100VO.asBigDecimal("CODEMP"),
						efdContribuicoesRegM100VO.asTimestamp("DTREF"),
						efdContribuicoesRegM100VO.asString("REGNIV1") });
	}
}
