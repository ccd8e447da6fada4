/*
 * Runs EFDContribuicoesUtil steps on TGFEFDCM800 rows before insert, update and delete. Inserts
 * pass register code M800 and number a missing ORDEM within company, reference date and REGNIV1.
 * Deletes validate first and then call removerRegistroFilho for register M810, keyed by REGNIV1
 * and CST_COFINS.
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

/**
 * Listener: TGFEFDCM800, evento: ao inserir / atualizar / excluir
 * */
public class EFDContribuicoesRegM800Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM800VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM800VO, "M800", event.getJdbcWrapper());
		// A caller-supplied ORDEM is kept; only a null one is computed.
		if (efdContribuicoesRegM800VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM800VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM800VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM800VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM800VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM800VO = (DynamicVO) event.getVo();
		// Validation runs before child removal, so if it throws, M810 rows are left as they were.
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM800VO);
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;
		EFDContribuicoesUtil.ParamsBean paramCstCofins = new EFDContribuicoesUtil.ParamsBean();
		paramCstCofins.fieldNameOrigem = "CST_COFINS";
		paramCstCofins.fieldNameDestino = "CST_COFINS";
		// Type 0, as for REGNIV1, and the same type CST_PIS gets in the M400 listener.
		paramCstCofins.typeFieldName = 0;
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCstCofins);
		// Origin and destination names are equal in both pairs, unlike the SEQUENCIA to SEQM510
		// pair used by M510.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM800VO, "M810", mapParametros);
	}

	/**
	 * Orders 1, 2 and 3 in the CODEMP, DTREF and REGNIV1 group give 4; an empty group gives 0 + 1
	 * = 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM800VO) throws Exception {
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM800", "CODEMP = ? AND DTREF = ? AND REGNIV1 = ?", new Object[] {
				efdContribuicoesRegM800VO.asBigDecimal("CODEMP"), efdContribuicoesRegM800VO.asTimestamp("DTREF"), efdContribuicoesRegM800VO.asString("REGNIV1") });
	}
}
