/*
 * When NUFOP is among the modified fields of an update, loads the note into a tax helper and
 * recalculates ICMS between the old and new header.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;

public class AlteracaoFinalidadeOperacao extends RegraAdapter {

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if (ctx.getPrePersistEntityState().getModifingFields().containsKey("NUFOP")) {
			validarAlteracoes(ctx, false);
		}
	}

	private void validarAlteracoes(ContextoRegra ctx, boolean inserindo) throws Exception {
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO oldCabVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();

		ImpostosHelpper impostosHelper = new ImpostosHelpper();
		impostosHelper.carregarNota(cabVO);

		boolean isCupomFiscal = ComercialUtils.isNotaAcompanhamentoCF(cabVO.asBigDecimal("NUNOTA"));

		// A note whose status is not "L" and whose TOP has CALCICMS "G" is left without
		// recalculation.
		if (!("L".equals(cabVO.asString("STATUSNOTA"))) && ("G".equals(topVO.asString("CALCICMS"))))
			return;
		
		// Recalculation is forced only when the note is not a cupom fiscal companion note and
		// CALCICMS is not "B".
		if ((!isCupomFiscal) && (!"B".equals(topVO.asString("CALCICMS")))) {
			impostosHelper.setForcarRecalculo(true);
		}

		impostosHelper.recalculoICMS(cabVO, oldCabVO);
	}
}
