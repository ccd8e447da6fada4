/*
 * Runs EFDContribuicoesUtil steps on TGFEFDCM500 rows before insert, update and delete. Inserts
 * pass register code M500 and number a missing ORDEM within company, reference date and REGNIV1.
 * Deletes validate first and then call removerRegistroFilho for register M510, keyed by REGNIV1
 * and ALIQ_COFINS.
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
 * Listener: TGFEFDCM500, evento: ao inserir / atualizar / excluir
 * */
public class EFDContribuicoesRegM500Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM500VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM500VO, "M500", event.getJdbcWrapper());
		// Only a null ORDEM is filled, and only after the fill call has run.
		if (efdContribuicoesRegM500VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM500VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM500VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM500VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM500VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM500VO = (DynamicVO) event.getVo();
		// Validation comes before child removal, so an exception here leaves M510 rows untouched.
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM500VO);
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;
		EFDContribuicoesUtil.ParamsBean paramAliqCofins = new EFDContribuicoesUtil.ParamsBean();
		paramAliqCofins.fieldNameOrigem = "ALIQ_COFINS";
		paramAliqCofins.fieldNameDestino = "ALIQ_COFINS";
		// ALIQ_COFINS gets type 1, while REGNIV1 gets 0. The M510 listener reads ALIQ_COFINS with
		// asBigDecimal and REGNIV1 with asString.
		paramAliqCofins.typeFieldName = 1;
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramAliqCofins);
		// This is the same key pair that TGFEFDCM510 uses, together with CODEMP and DTREF, to
		// group its ORDEM.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM500VO, "M510", mapParametros);
	}

	/**
	 * Orders 1 to 4 in the CODEMP, DTREF and REGNIV1 group give 5; an empty group gives 0 + 1 = 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM500VO) throws Exception {
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM500", "CODEMP = ? AND DTREF = ? AND REGNIV1 = ?", new Object[] {
				efdContribuicoesRegM500VO.asBigDecimal("CODEMP"), efdContribuicoesRegM500VO.asTimestamp("DTREF"), efdContribuicoesRegM500VO.asString("REGNIV1") });
	}
}
