/*
 * Attaches persistence hooks to rows of record "1300". Inserts go through the shared
 * EFDContribuicoesUtil filler and then receive the next ORDEM within their CODEMP, DTREF and
 * REGNIV1 group. Updates pass through edit resolution, and deletes pass through the confirmed-file
 * validation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesReg1300Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1300VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg1300VO, "1300", event.getJdbcWrapper());

		// The filler runs first, so getNextOrdem reads the group columns as they stand after it.
		// An ORDEM already set on the row is left untouched.
		if (efdContribuicoesReg1300VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesReg1300VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesReg1300VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1300VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg1300VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1300VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg1300VO);
	}

	/**
	 * Returns MAX(ORDEM) + 1 over TGFEFDC1300 rows that share CODEMP, DTREF and REGNIV1. NULLVALUE
	 * makes an empty group yield 1. With existing values 3 and 4, the result is 5.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesReg1300VO) throws Exception {
		return NativeSql.getBigDecimal(
			"NULLVALUE(MAX(ORDEM), 0) + 1",
			"TGFEFDC1300",
			"CODEMP = ? AND DTREF = ? AND REGNIV1 = ?",
			new Object[]{
				efdContribuicoesReg1300VO.asBigDecimal("CODEMP"),
				efdContribuicoesReg1300VO.asTimestamp("DTREF"),
				efdContribuicoesReg1300VO.asString("REGNIV1")
			}
		);
	}
}
