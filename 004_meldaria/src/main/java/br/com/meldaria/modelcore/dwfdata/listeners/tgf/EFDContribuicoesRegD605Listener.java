/*
 * Routes insert, update and delete events for TGFEFDCD605 rows, register "D605", to
 * EFDContribuicoesUtil. After the fill helper runs on insert, an empty ORDEM is set to the next
 * number within company, reference date, REGNIV1, establishment and CHAVE. Update and delete only
 * call the helper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD605Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD605VO = (DynamicVO) event.getVo();

		// Preenche os campos EFDContribuicoesRegD605VO
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(
				efdContribuicoesRegD605VO,
				"D605", event.getJdbcWrapper());

		// Incrementa ORDEM se necessário
		if (efdContribuicoesRegD605VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD605VO.setProperty("ORDEM",
					getNextOrdem(efdContribuicoesRegD605VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD605VO = (DynamicVO) event.getVo();

		// Resolve a edição do registro no EFD Contribuições
		EFDContribuicoesUtil
				.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD605VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD605VO = (DynamicVO) event.getVo();

		// Valida se o registro pertence a um arquivo confirmado
		EFDContribuicoesUtil
				.validarArquivoConfirmado(efdContribuicoesRegD605VO);
	}

	// Método para preencher o campo ORDEM - NextOrdem
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD605VO)
			throws Exception {
		// CHAVE is part of the grouping, so rows under different keys each count from 1. An empty
		// group yields 0 + 1 = 1, and a group whose highest order is 4 yields 5.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1",
				"TGFEFDCD605",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?",
				new Object[] {
						efdContribuicoesRegD605VO.asBigDecimal("CODEMP"),
						efdContribuicoesRegD605VO.asTimestamp("DTREF"),
						efdContribuicoesRegD605VO.asString("REGNIV1"),
						efdContribuicoesRegD605VO.asBigDecimal("CODEMPESTAB"),
						efdContribuicoesRegD605VO.asString("CHAVE") });
	}
}
