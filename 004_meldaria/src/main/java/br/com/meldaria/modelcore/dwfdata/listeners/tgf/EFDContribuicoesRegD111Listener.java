/*
 * Hooks the D111 register's persistence events: inserts pass through the shared fill routine with
 * code "D111" and receive the next ORDEM if none is set, updates go to the shared edit resolver,
 * and deletes must first pass validarArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD111Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD111VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD111VO, "D111", event.getJdbcWrapper());
		
		// ORDEM is only filled in when absent, and only after the fill routine has run, so the
		// lookup uses the row's key values as they stand at that point.
		if (efdContribuicoesRegD111VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD111VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD111VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD111VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD111VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD111VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD111VO);
	}

	/**
	 * Counts ORDEM separately within each CODEMP, DTREF, REGNIV1, CODEMPESTAB and CHAVE group of
	 * TGFEFDCD111, returning the group's maximum plus one. An empty group gives NULLVALUE(null, 0)
	 * + 1 = 1, and a maximum of 7 gives 8.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD111VO) throws Exception {
		return NativeSql.getBigDecimal(
				"NULLVALUE(MAX(ORDEM), 0) + 1",
				"TGFEFDCD111",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?", 
				new Object[] {
						efdContribuicoesRegD111VO.asBigDecimal("CODEMP"), 
						efdContribuicoesRegD111VO.asTimestamp("DTREF"),
						efdContribuicoesRegD111VO.asString("REGNIV1"),
						efdContribuicoesRegD111VO.asBigDecimal("CODEMPESTAB"),
						efdContribuicoesRegD111VO.asString("CHAVE")
				});
	}
}
