/*
 * Handles insert, update and delete events for TGFEFDCD601 rows, register "D601", through
 * EFDContribuicoesUtil. Insert runs the fill helper and then, if ORDEM is empty, numbers the row
 * within company, reference date, REGNIV1, establishment and CHAVE. Update and delete only
 * delegate to the helper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;

public class EFDContribuicoesRegD601Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD601VO = (DynamicVO) event.getVo();

		// Preenche os campos EFDContribuicoesRegD601VO
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(
				efdContribuicoesRegD601VO,
				"D601", event.getJdbcWrapper());

		// Incrementa ORDEM se necessário
		if (efdContribuicoesRegD601VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD601VO.setProperty("ORDEM",
					getNextOrdem(efdContribuicoesRegD601VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD601VO = (DynamicVO) event.getVo();

		// Resolve a edição do registro no EFD Contribuições
		EFDContribuicoesUtil
				.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD601VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD601VO = (DynamicVO) event.getVo();

		// Valida se o registro pertence a um arquivo confirmado
		EFDContribuicoesUtil
				.validarArquivoConfirmado(efdContribuicoesRegD601VO);
	}

	// Método para preencher o campo ORDEM - NextOrdem
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD601VO)
			throws Exception {
		// Returns the group's highest ORDEM plus one, or 1 when no row matches, since the missing
		// maximum becomes 0. For example, stored orders 1 and 3 give 4.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1",
				"TGFEFDCD601",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ? AND CHAVE = ?",
				new Object[] {
						efdContribuicoesRegD601VO.asBigDecimal("CODEMP"),
						efdContribuicoesRegD601VO.asTimestamp("DTREF"),
						efdContribuicoesRegD601VO.asString("REGNIV1"),
						efdContribuicoesRegD601VO.asBigDecimal("CODEMPESTAB"),
						efdContribuicoesRegD601VO.asString("CHAVE") });
	}
}
