/*
 * Runs before each insert, update and delete of a D205 row in TGFEFDCD205. Insert fills the row
 * through the shared routine under record code D205 and numbers ORDEM when it is missing. Update
 * passes through the shared edit routine, and delete only makes the shared confirmation check
 * before the row goes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD205Listener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD205VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD205VO, "D205", 
				event.getJdbcWrapper());
		
		// A null ORDEM is the only case that triggers numbering, so a caller-supplied order
		// survives the insert.
		if(efdContribuicoesRegD205VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD205VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD205VO));
		}

	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD205VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD205VO);

	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD205VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD205VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD205VO) throws Exception {
		// Numbering is scoped by CHAVE as well as CODEMP, DTREF, REGNIV1 and CODEMPESTAB, the same
		// fields D200 uses to find its children. For example, existing orders 1 and 4 yield 5, and
		// gaps are not refilled.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCD205", 
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?", new Object[] {
					efdContribuicoesRegD205VO.asBigDecimal("CODEMP"),
					efdContribuicoesRegD205VO.asTimestamp("DTREF"),
					efdContribuicoesRegD205VO.asString("REGNIV1"),
					efdContribuicoesRegD205VO.asBigDecimal("CODEMPESTAB"),
					efdContribuicoesRegD205VO.asString("CHAVE")
				});
	}

}
