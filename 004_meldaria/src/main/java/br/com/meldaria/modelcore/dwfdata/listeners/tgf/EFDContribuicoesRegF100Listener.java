/*
 * Handles register "F100" rows in TGFEFDCF100 through EFDContribuicoesUtil. Insert runs the fill
 * helper and then, if ORDEM is empty, numbers the row within company, reference date, REGNIV1 and
 * establishment. Update delegates to the edit helper. Delete checks the confirmed-file rule and
 * then removes the F111 rows tied to this row by REGNIV1, establishment and SEQUENCIA.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesRegF100Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegF100VO = (DynamicVO) event.getVo();

		// Preenche os campos EFDContribuicoesRegF100VO
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(
				efdContribuicoesRegF100VO,
				"F100", event.getJdbcWrapper());

		// Incrementa ORDEM se necessário
		if (efdContribuicoesRegF100VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegF100VO.setProperty("ORDEM",
					getNextOrdem(efdContribuicoesRegF100VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegF100VO = (DynamicVO) event.getVo();

		// Resolve a edição do registro no EFD Contribuições
		EFDContribuicoesUtil
				.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF100VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegF100VO = (DynamicVO) event.getVo();

		// Valida se o registro pertence a um arquivo confirmado
		EFDContribuicoesUtil
				.validarArquivoConfirmado(efdContribuicoesRegF100VO);

		// Exclui os registros filhos F111
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;

		EFDContribuicoesUtil.ParamsBean paramCodEmpEstab = new EFDContribuicoesUtil.ParamsBean();
		paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
		paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
		paramCodEmpEstab.typeFieldName = 1;

		// SEQUENCIA narrows the children to those of this one F100 row, whereas the parent F010
		// matched its children on REGNIV1 and establishment alone. It gets type code 1, the same
		// as CODEMPESTAB.
		EFDContribuicoesUtil.ParamsBean paramSequencia = new EFDContribuicoesUtil.ParamsBean();
		paramSequencia.fieldNameOrigem = "SEQUENCIA";
		paramSequencia.fieldNameDestino = "SEQUENCIA";
		paramSequencia.typeFieldName = 1;

		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);
		mapParametros.put(3, paramSequencia);

		// Efetua a remoção
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF100VO, "F111",
				mapParametros);
	}

	// Método para preencher o campo ORDEM - NextOrdem
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF100VO)
			throws Exception {
		// Gives the highest ORDEM in the group plus one, or 1 for an empty group, since the
		// missing maximum becomes 0. SEQUENCIA plays no part here, so stored orders 2 and 7 give
		// 8.
		return NativeSql
				.getBigDecimal(
						"NULLVALUE(MAX(ORDEM), 0) + 1",
						"TGFEFDCF100",
						"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?",
						new Object[] {
								efdContribuicoesRegF100VO.asBigDecimal("CODEMP"),
								efdContribuicoesRegF100VO.asTimestamp("DTREF"),
								efdContribuicoesRegF100VO.asString("REGNIV1"),
								efdContribuicoesRegF100VO.asBigDecimal("CODEMPESTAB") });
	}
}
