/*
 * Handles the M110 register table TGFEFDCM110, which sits between M100 and M115. An insert fills
 * the record through EFDContribuicoesUtil and sets ORDEM when it is empty. A delete runs the file
 * check, then removes the M115 rows tied to this record through a three-entry parameter map.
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

public class EFDContribuicoesRegM110Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM110VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM110VO, "M110",
				event.getJdbcWrapper());

		if (efdContribuicoesRegM110VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM110VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM110VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM110VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM110VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM110VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM110VO);

		// The first two links repeat M100's REGNIV1 and ALIQ_PIS pair, so a child must also share
		// this record's parent values.
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;

		EFDContribuicoesUtil.ParamsBean paramAliqPis = new EFDContribuicoesUtil.ParamsBean();
		paramAliqPis.fieldNameOrigem = "ALIQ_PIS";
		paramAliqPis.fieldNameDestino = "ALIQ_PIS";
		paramAliqPis.typeFieldName = 1;

		// This is the only link whose names differ: this record's SEQUENCIA is matched against the
		// child's SEQM110, the same column that M115's getNextOrdem filters by.
		EFDContribuicoesUtil.ParamsBean paramSequencia = new EFDContribuicoesUtil.ParamsBean();
		paramSequencia.fieldNameOrigem = "SEQUENCIA";
		paramSequencia.fieldNameDestino = "SEQM110";
		paramSequencia.typeFieldName = 1;

		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramAliqPis);
		mapParametros.put(3, paramSequencia);

		// Called after validarArquivoConfirmado, so a failed check leaves the M115 rows in place.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM110VO, "M115",
				mapParametros);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM110VO) throws Exception {
		// ALIQ_PIS is part of the filter, so numbering is kept separately for each rate under one
		// CODEMP, DTREF and REGNIV1; the first row for a new rate gets 1.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM110",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND ALIQ_PIS = ?",
				new Object[] { efdContribuicoesRegM110VO.asBigDecimal("CODEMP"),
						efdContribuicoesRegM110VO.asTimestamp("DTREF"), efdContribuicoesRegM110VO.asString("REGNIV1"),
						efdContribuicoesRegM110VO.asBigDecimal("ALIQ_PIS") });
	}
}
