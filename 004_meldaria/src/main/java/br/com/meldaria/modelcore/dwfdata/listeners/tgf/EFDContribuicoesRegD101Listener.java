/*
 * Hooks the D101 register's persistence events: inserts go through the shared fill routine with
 * code "D101" and get a numbered ORDEM when none was supplied, updates go to the shared edit
 * resolver, and deletes are checked by validarArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD101Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD101VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD101VO, "D101", event.getJdbcWrapper());
		
		// ORDEM is computed only when null and after the fill call, so the query reads the row's
		// key fields as they stand at that point.
		if (efdContribuicoesRegD101VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD101VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD101VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD101VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD101VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD101VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD101VO);
	}

	/**
	 * Returns the highest ORDEM plus one among TGFEFDCD101 rows sharing CODEMP, DTREF, REGNIV1,
	 * CODEMPESTAB and CHAVE, so numbering is separate for each CHAVE. A first row gets 0 + 1 = 1,
	 * and the next gets 2.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD101VO) throws Exception {
		return NativeSql.getBigDecimal(
				"NULLVALUE(MAX(ORDEM), 0) + 1",
				"TGFEFDCD101",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?", 
				new Object[] {
						efdContribuicoesRegD101VO.asBigDecimal("CODEMP"), 
						efdContribuicoesRegD101VO.asTimestamp("DTREF"),
						efdContribuicoesRegD101VO.asString("REGNIV1"),
						efdContribuicoesRegD101VO.asBigDecimal("CODEMPESTAB"),
						efdContribuicoesRegD101VO.asString("CHAVE")
				});
	}
}
