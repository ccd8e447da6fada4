/*
 * Runs before each insert, update and delete of a D209 row in TGFEFDCD209. Insert hands the row to
 * the shared fill routine under record code D209 and then assigns ORDEM if the caller left it
 * empty. Update runs only the shared edit routine, and delete only the shared confirmation check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD209Listener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD209VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD209VO, "D209", 
				event.getJdbcWrapper());
		
		// ORDEM is computed after the fill call, so any value that call sets on the filter fields
		// is already in the VO.
		if(efdContribuicoesRegD209VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD209VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD209VO));
		}
		
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD209VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD209VO);

	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD209VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD209VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD209VO) throws Exception {
		// Takes MAX(ORDEM) plus one over rows with the same CODEMP, DTREF, REGNIV1, CODEMPESTAB
		// and CHAVE. An empty group gives 0 + 1 = 1, so each D200 parent's D209 children start at
		// 1.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCD209", 
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?", new Object[] {
					efdContribuicoesRegD209VO.asBigDecimal("CODEMP"),
					efdContribuicoesRegD209VO.asTimestamp("DTREF"),
					efdContribuicoesRegD209VO.asString("REGNIV1"),
					efdContribuicoesRegD209VO.asBigDecimal("CODEMPESTAB"),
					efdContribuicoesRegD209VO.asString("CHAVE")
				});
	}
	
}
