/*
 * Hooks the D105 register's persistence events: an insert runs the shared fill routine with code
 * "D105" and numbers ORDEM if it is missing, an update runs the shared edit resolver, and a delete
 * is checked by validarArquivoConfirmado.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD105Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD105VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD105VO, "D105", event.getJdbcWrapper());
		
		// An explicit ORDEM is left alone. The lookup runs only for a null value, once the fill
		// step has finished with the row.
		if (efdContribuicoesRegD105VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD105VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD105VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD105VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD105VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD105VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD105VO);
	}

	/**
	 * Takes MAX(ORDEM) + 1 over TGFEFDCD105 rows matching this row's CODEMP, DTREF, REGNIV1,
	 * CODEMPESTAB and CHAVE. With rows numbered 1 to 3 it yields 4, and with none NULLVALUE maps
	 * the null MAX to 0, so it yields 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD105VO) throws Exception {
		return NativeSql.getBigDecimal(
				"NULLVALUE(MAX(ORDEM), 0) + 1",
				"TGFEFDCD105",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?", 
				new Object[] {
						efdContribuicoesRegD105VO.asBigDecimal("CODEMP"), 
						efdContribuicoesRegD105VO.asTimestamp("DTREF"),
						efdContribuicoesRegD105VO.asString("REGNIV1"),
						efdContribuicoesRegD105VO.asBigDecimal("CODEMPESTAB"),
						efdContribuicoesRegD105VO.asString("CHAVE")
				});
	}
}
