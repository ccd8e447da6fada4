/*
 * Runs before each insert, update and delete of a D501 row in TGFEFDCD501. Insert fills the row
 * through the shared routine under record code D501 and numbers ORDEM if the caller gave none.
 * Update goes through the shared edit routine, and delete makes only the shared confirmation
 * check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD501Listener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD501VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD501VO, "D501", 
				event.getJdbcWrapper());
		
		// Numbering happens only for a null ORDEM, so a caller-supplied order is kept.
		if(efdContribuicoesRegD501VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD501VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD501VO));
		}
		
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD501VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD501VO);

	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD501VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD501VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD501VO) throws Exception {
		// Scopes the next ORDEM by NUNOTA, read as a BigDecimal, plus CODEMP, DTREF, REGNIV1 and
		// CODEMPESTAB, the fields the D500 delete uses to find children. Each note's rows count
		// from 1, and three existing rows give 4.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCD501", 
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND NUNOTA = ?", new Object[] {
					efdContribuicoesRegD501VO.asBigDecimal("CODEMP"),
					efdContribuicoesRegD501VO.asTimestamp("DTREF"),
					efdContribuicoesRegD501VO.asString("REGNIV1"),
					efdContribuicoesRegD501VO.asBigDecimal("CODEMPESTAB"),
					efdContribuicoesRegD501VO.asBigDecimal("NUNOTA")
				});
	}

}
