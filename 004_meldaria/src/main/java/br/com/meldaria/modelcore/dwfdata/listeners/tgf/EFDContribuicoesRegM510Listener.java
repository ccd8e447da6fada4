/*
 * Runs EFDContribuicoesUtil steps on TGFEFDCM510 rows before insert, update and delete. Inserts
 * pass register code M510 and number a missing ORDEM within company, reference date, REGNIV1 and
 * ALIQ_COFINS. Deletes validate first and then call removerRegistroFilho for register M515 with
 * three field pairs. One of those pairs maps this row's SEQUENCIA to the child's SEQM510.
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
 * Listener: TGFEFDCM510, evento: ao inserir / atualizar / excluir
 * */
public class EFDContribuicoesRegM510Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM510VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM510VO, "M510", event.getJdbcWrapper());
		// A caller-set ORDEM is kept.
		if (efdContribuicoesRegM510VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM510VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM510VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM510VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM510VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM510VO = (DynamicVO) event.getVo();
		// Runs before child removal; if it throws, no M515 row is touched.
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM510VO);
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;
		EFDContribuicoesUtil.ParamsBean paramAliqCofins = new EFDContribuicoesUtil.ParamsBean();
		paramAliqCofins.fieldNameOrigem = "ALIQ_COFINS";
		paramAliqCofins.fieldNameDestino = "ALIQ_COFINS";
		paramAliqCofins.typeFieldName = 1;
		EFDContribuicoesUtil.ParamsBean paramSequencia = new EFDContribuicoesUtil.ParamsBean();
		paramSequencia.fieldNameOrigem = "SEQUENCIA";
		// This is the only pair whose origin and destination names differ: this row's SEQUENCIA is
		// paired with SEQM510, a column that TGFEFDCM515 also uses to group its ORDEM.
		paramSequencia.fieldNameDestino = "SEQM510";
		paramSequencia.typeFieldName = 1;
		// The three pairs (REGNIV1, ALIQ_COFINS, and SEQUENCIA to SEQM510) line up with the keys
		// M515 numbers its ORDEM by, besides CODEMP and DTREF.
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramAliqCofins);
		mapParametros.put(3, paramSequencia);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM510VO, "M515", mapParametros);
	}

	/**
	 * ALIQ_COFINS is bound as a BigDecimal. Rows with the same REGNIV1 but a different rate keep
	 * their own count, so each rate starts at 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM510VO) throws Exception {
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM510", "CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND ALIQ_COFINS = ?", new Object[] {
				efdContribuicoesRegM510VO.asBigDecimal("CODEMP"), efdContribuicoesRegM510VO.asTimestamp("DTREF"), efdContribuicoesRegM510VO.asString("REGNIV1"),
				efdContribuicoesRegM510VO.asBigDecimal("ALIQ_COFINS") });
	}
}
