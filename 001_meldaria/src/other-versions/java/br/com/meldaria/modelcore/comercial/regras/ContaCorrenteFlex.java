/*
 * Recalculates an item's flex-account surcharge/discount before each insert and update. It
 * delegates to ContaCorrenteFlexHelper, set up with the item's header and product, and passes it
 * the previous surcharge/discount value.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CalculoFlexDinamico;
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
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		
		ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
		contaFlex.setCabecalhoNota(itemVO.asDymamicVO("CabecalhoNota"));
		contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
	
		double vlrAcresDescAnt = 0.0;		
		// On an insert the previous value is always 0. On an update, the stored VLRACRESCDESC is
		// passed only when the header is confirmed, the value is negative, or dynamic flex is
		// active. For example, an update with VLRACRESCDESC -5 passes -5.
		if (!isInsert && ("L".equals(itemVO.asString("CabecalhoNota.STATUSNOTA")) 
				|| itemVO.asDouble("VLRACRESCDESC") < 0 
				|| CalculoFlexDinamico.isCalcularFlexDinamico())) {
			vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");
		}
		
		contaFlex.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);
	}
	
}
