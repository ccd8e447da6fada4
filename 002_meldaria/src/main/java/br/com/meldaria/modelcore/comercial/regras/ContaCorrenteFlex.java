/*
 * Connects item insert, update and delete to ContaCorrenteFlexHelper. Before an insert or update,
 * the helper runs calculaVlrAcresDesconto on the item. Before a delete, the helper runs
 * validaExclusaoAcres on items that carry a positive VLRACRESCDESC. Each call builds a fresh
 * helper and gives it the item's CabecalhoNota and CODPROD.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;

public class ContaCorrenteFlex extends RegraAdapter {

    public void beforeInsert(ContextoRegra ctx) throws Exception {
        calculaDescontoAcrescimo(ctx, true);
    }

    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        calculaDescontoAcrescimo(ctx, false);
    }

    public void beforeDelete(ContextoRegra ctx) throws Exception {
        validaExclusaoAcres(ctx);
    }

	private void calculaDescontoAcrescimo(ContextoRegra ctx, boolean isInsert) throws Exception {
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
		contaFlex.setCabecalhoNota(itemVO.asDymamicVO("CabecalhoNota"));
		contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
		double vlrAcresDescAnt = 0;
		// On insert there is no old VO, so the previous amount stays 0. On update it is read from
		// the new VO's VLRACRESCDESC, not from the old VO.
		if (ctx.getPrePersistEntityState().getOldVO() != null) {
			vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");
		}
		contaFlex.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);
	}

	private void validaExclusaoAcres(ContextoRegra ctx) throws Exception {
		DynamicVO itemVO = ctx.getPrePersistEntityState().getOldVO();
		// Reads the old VO, the state being deleted. Only a positive VLRACRESCDESC goes to the
		// helper's check; items with zero or a negative amount are deleted without it.
		if (itemVO.asDouble("VLRACRESCDESC") > 0) {
			ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
			contaFlex.setCabecalhoNota(itemVO.asDymamicVO("CabecalhoNota"));
			contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
			contaFlex.validaExclusaoAcres(itemVO);
		}
	}

}
