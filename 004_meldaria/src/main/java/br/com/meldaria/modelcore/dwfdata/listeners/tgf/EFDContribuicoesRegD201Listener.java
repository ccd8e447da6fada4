/*
 * Runs before each insert, update and delete of a D201 row in TGFEFDCD201. Insert passes the row
 * to the shared fill routine under record code D201 and numbers ORDEM if it is null. Update goes
 * only through the shared edit routine, and delete only makes the shared confirmation check.
 * Unlike D200, it has no guard against key changes and no child cleanup.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD201Listener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD201VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD201VO, "D201", 
				event.getJdbcWrapper());
		
		// An ORDEM the caller supplied is left as it is.
		if(efdContribuicoesRegD201VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD201VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD201VO));
		}
		
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD201VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD201VO);

	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD201VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD201VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD201VO) throws Exception {
		// The next ORDEM is MAX plus one within rows sharing CODEMP, DTREF, REGNIV1, CODEMPESTAB
		// and CHAVE, so each D200 parent's children are numbered on their own. With two existing
		// children the result is 3, and with none it is 1.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCD201", 
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?", new Object[] {
					efdContribuicoesRegD201VO.asBigDecimal("CODEMP"),
					efdContribuicoesRegD201VO.asTimestamp("DTREF"),
					efdContribuicoesRegD201VO.asString("REGNIV1"),
					efdContribuicoesRegD201VO.asBigDecimal("CODEMPESTAB"),
					efdContribuicoesRegD201VO.asString("CHAVE")
				});
	}
	
}
