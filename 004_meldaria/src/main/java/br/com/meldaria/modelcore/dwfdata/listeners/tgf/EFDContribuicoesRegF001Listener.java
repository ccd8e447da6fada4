/*
 * Hooks register "F001" rows into EFDContribuicoesUtil. Insert runs the fill helper, update runs
 * the edit helper, and delete checks the confirmed-file rule and then removes the F010 rows.
 * Unlike the D-register and F100 listeners, it never assigns ORDEM.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesRegF001Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegF001VO = (DynamicVO) event.getVo();

		// Preenche os campos EFDContribuicoesRegF001VO
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(
				efdContribuicoesRegF001VO,
				"F001", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegF001VO = (DynamicVO) event.getVo();

		// Resolve a edição do registro no EFD Contribuições
		EFDContribuicoesUtil
				.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF001VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegF001VO = (DynamicVO) event.getVo();

		// Valida se o registro pertence a um arquivo confirmado
		EFDContribuicoesUtil
				.validarArquivoConfirmado(efdContribuicoesRegF001VO);

		// Exclui os registros F010
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegF001VO, "F010");
	}
}
