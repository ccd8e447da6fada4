/*
 * Hooks into the persistence events of register M810 rows. Before insert it passes the row and the
 * code "M810" to the shared EFD Contribuições helper, then numbers ORDEM within the row's group.
 * Before update it hands the row to the helper's edit check, and before delete to the
 * confirmed-file check. No state is kept between calls.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegM810Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM810VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM810VO, "M810",
				event.getJdbcWrapper());
		// ORDEM is computed only when absent, so a value the caller supplies is kept. This step
		// runs after the helper call, so the grouping fields it reads are the ones on the row at
		// that point.
		if (efdContribuicoesRegM810VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM810VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM810VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM810VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM810VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM810VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM810VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM810VO) throws Exception {
		// Numbers rows within the group sharing CODEMP, DTREF, REGNIV1 and CST_COFINS. With no
		// rows in the group, MAX is null and the result is 1. If the highest ORDEM is 3, the
		// result is 4.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM810",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CST_COFINS = ?", new Object[] {
						efdContribuicoesRegM810VO.asBigDecimal("CODEMP"), efdContribuicoesRegM810VO.asTimestamp("DTREF"),
						efdContribuicoesRegM810VO.asString("REGNIV1"), efdContribuicoesRegM810VO.asString("CST_COFINS") });
	}

}
