/*
 * This rule recalculates an item's discount or surcharge on insert and on update. It passes the
 * item's header and product to a new ContaCorrenteFlexHelper, which does the computation on the
 * item VO, together with the previous value of the adjustment.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;

public class ContaCorrenteFlex extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		calculaDescontoAcrescimo(ctx, true);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		calculaDescontoAcrescimo(ctx, false);
	}
	
	private void calculaDescontoAcrescimo(ContextoRegra ctx, boolean isInsert) throws Exception {
		DynamicVO itemVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
		ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
		contaFlex.setCabecalhoNota(itemVO.asDymamicVO("CabecalhoNota"));
		contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
		double vlrAcresDescAnt = 0.0D;
		
		// On insert the previous value is always 0. On update, the current VLRACRESCDESC is passed
		// as the previous value only when the header is confirmed ("L") or the value is negative;
		// otherwise 0 is passed.
		if (!isInsert) {
			if (("L".equals(itemVO.asString("CabecalhoNota.STATUSNOTA"))) || (itemVO.asDouble("VLRACRESCDESC") < 0.0D)) {
				vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");
			}
		}

		contaFlex.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);
	}
}
