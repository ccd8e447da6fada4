/*
 * Runs before each insert, update and delete of a D505 row in TGFEFDCD505. Insert fills the row
 * through the shared routine under record code D505 and numbers ORDEM when it is empty. Update
 * runs the shared edit routine, and delete runs only the shared confirmation check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD505Listener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD505VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD505VO, "D505", 
				event.getJdbcWrapper());
		
		// ORDEM is computed after the fill call, so values that call places on the filter fields
		// are used by the query.
		if(efdContribuicoesRegD505VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD505VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD505VO));
		}

	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD505VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD505VO);

	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD505VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD505VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD505VO) throws Exception {
		// Returns MAX(ORDEM) plus one among rows with the same CODEMP, DTREF, REGNIV1, CODEMPESTAB
		// and NUNOTA. NULLVALUE maps an empty group to 0, so the first D505 row of a note gets 1.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCD505", 
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND NUNOTA = ?", new Object[] {
					efdContribuicoesRegD505VO.asBigDecimal("CODEMP"),
					efdContribuicoesRegD505VO.asTimestamp("DTREF"),
					efdContribuicoesRegD505VO.asString("REGNIV1"),
					efdContribuicoesRegD505VO.asBigDecimal("CODEMPESTAB"),
					efdContribuicoesRegD505VO.asBigDecimal("NUNOTA")
				});
	}

}
