/*
 * Hooks the insert, update and delete events of TGFEFDCD509 rows and hands each event's value
 * object to EFDContribuicoesUtil under register code "D509". On insert the shared fill helper runs
 * first, and only after it does the listener number the row with ORDEM. That numbering is counted
 * within company, reference date, REGNIV1, establishment and NUNOTA. Updates and deletes only
 * delegate to the helper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD509Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD509VO = (DynamicVO) event.getVo();

		// Preenche os campos EFDContribuicoesRegD509VO
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(
				efdContribuicoesRegD509VO,
				"D509", event.getJdbcWrapper());

		// Incrementa ORDEM se necessário
		if (efdContribuicoesRegD509VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD509VO.setProperty("ORDEM",
					getNextOrdem(efdContribuicoesRegD509VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD509VO = (DynamicVO) event.getVo();

		// Resolve a edição do registro no EFD Contribuições
		EFDContribuicoesUtil
				.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD509VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD509VO = (DynamicVO) event.getVo();

		// Valida se o registro pertence a um arquivo confirmado
		EFDContribuicoesUtil
				.validarArquivoConfirmado(efdContribuicoesRegD509VO);
	}

	// Método para preencher o campo ORDEM - NextOrdem
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD509VO)
			throws Exception {
		// Yields one more than the highest ORDEM in the group, or 1 when the group is empty,
		// because the missing maximum becomes 0. For example, stored orders 1, 2 and 5 give 6.
		return NativeSql
				.getBigDecimal(
						"NULLVALUE(MAX(ORDEM), 0) + 1",
						"TGFEFDCD509",
						"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND NUNOTA = ?",
						new Object[] {
								efdContribuicoesRegD509VO.asBigDecimal("CODEMP"),
								efdContribuicoesRegD509VO.asTimestamp("DTREF"),
								efdContribuicoesRegD509VO.asString("REGNIV1"),
								efdContribuicoesRegD509VO.asBigDecimal("CODEMPESTAB"),
								efdContribuicoesRegD509VO.asBigDecimal("NUNOTA") });
	}
}
