/*
 * Handles register "F010" rows through EFDContribuicoesUtil and, on delete, carries the deletion
 * down to ten child registers, F100 through F600. Insert only runs the fill helper, with no ORDEM
 * numbering, and update only runs the edit helper. Delete checks the confirmed-file rule first,
 * then removes each child register in turn, matching children on REGNIV1 and establishment.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesRegF010Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegF010VO = (DynamicVO) event.getVo();

		// Preenche os campos EFDContribuicoesRegF010VO
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(
				efdContribuicoesRegF010VO,
				"F010", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegF010VO = (DynamicVO) event.getVo();

		// Resolve a edição do registro no EFD Contribuições
		EFDContribuicoesUtil
				.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF010VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegF010VO = (DynamicVO) event.getVo();

		// Valida se o registro pertence a um arquivo confirmado
		EFDContribuicoesUtil
				.validarArquivoConfirmado(efdContribuicoesRegF010VO);

		// Exclui os registros filhos do F010
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;

		EFDContribuicoesUtil.ParamsBean paramCodEmpEstab = new EFDContribuicoesUtil.ParamsBean();
		paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
		paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
		paramCodEmpEstab.typeFieldName = 1;

		// Only these two match fields are given, so children are matched on REGNIV1 and
		// establishment alone. F100, by contrast, adds SEQUENCIA when it removes its own child
		// F111.
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);

		// Efetua a remoção
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF010VO, "F100",
				mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF010VO, "F120",
				mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF010VO, "F130",
				mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF010VO, "F200",
				mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF010VO, "F500",
				mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF010VO, "F510",
				mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF010VO, "F525",
				mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF010VO, "F550",
				mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF010VO, "F560",
				mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF010VO, "F600",
				mapParametros);
	}
}
