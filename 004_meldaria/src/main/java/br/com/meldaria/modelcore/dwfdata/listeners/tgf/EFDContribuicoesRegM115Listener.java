/*
 * Handles the M115 register table TGFEFDCM115, the bottom level of the M100, M110, M115 chain. An
 * insert fills the record through EFDContribuicoesUtil and numbers ORDEM when it is unset. Update
 * and delete only go through the util, and a delete removes no children.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegM115Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM115VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM115VO, "M115",
				event.getJdbcWrapper());

		// Checked after the util call, so an ORDEM that is already present is never overwritten.
		if (efdContribuicoesRegM115VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM115VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM115VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM115VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM115VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM115VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM115VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM115VO) throws Exception {
		// This filter is the widest in the chain: CODEMP, DTREF, REGNIV1, ALIQ_PIS and SEQM110.
		// Numbering is therefore separate for each SEQM110 value; if those rows reach 2, the next
		// is 3.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM115",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND ALIQ_PIS = ? AND SEQM110 = ?",
				new Object[] { efdContribuicoesRegM115VO.asBigDecimal("CODEMP"),
						efdContribuicoesRegM115VO.asTimestamp("DTREF"),
						efdContribuicoesRegM115VO.asString("REGNIV1"),
						efdContribuicoesRegM115VO.asBigDecimal("ALIQ_PIS"),
						efdContribuicoesRegM115VO.asBigDecimal("SEQM110") });
	}
}
