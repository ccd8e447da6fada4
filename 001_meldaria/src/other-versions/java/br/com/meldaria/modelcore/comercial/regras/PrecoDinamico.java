/*
 * Before an item is inserted or updated, recalculates its price with dynamic pricing when the note
 * header qualifies. The product's base unit price is fetched first through CentralItemNota, with
 * price lookup only. That price and the item's quantity go to CalculoPrecoDinamico. Every field
 * the result returns is written back onto the item, but only when the item has that property.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

public class PrecoDinamico extends RegraAdapter
{
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception
	{
		calcularPrecoDinamico(ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception
	{
		calcularPrecoDinamico(ctx);
	}

	private void calcularPrecoDinamico(ContextoRegra ctx) throws Exception
	{
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
	
		// Items on headers that do not qualify keep their values untouched.
		if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO))
		{
			CentralItemNota.ParamsInicializacaoProduto params = new CentralItemNota.ParamsInicializacaoProduto();

			params.codProd = itemVO.asBigDecimalOrZero("CODPROD");
			params.codVol = itemVO.asString("CODVOL");
			params.codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
			params.controle = itemVO.asString("CONTROLE");
			params.nuNota = itemVO.asBigDecimalOrZero("NUNOTA");
			// Asks the product setup for the price only, without the rest of the product
			// initialization.
			params.buscarApenasPreco = true;
			params.tipoSeparacao = itemVO.asString("TIPOSEPARACAO");

			CentralItemNota centralItemNota = new CentralItemNota();

			ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(params);
			
			CalculoPrecoDinamico.CalculoPrecoDinamicoParam calcPrecoParam = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
			calcPrecoParam.setCabVO(cabVO);
			calcPrecoParam.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
			// The calculation is priced for one unit, so the total and unit value both receive the
			// base unit price, while the real quantity goes in as the dynamic quantity.
			calcPrecoParam.setQtdNeg(BigDecimal.ONE);
			calcPrecoParam.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
			calcPrecoParam.setVlrTot(pui.getVlrUnit());
			calcPrecoParam.setVlrUnit(pui.getVlrUnit());
			calcPrecoParam.setSequencia(itemVO.asBigDecimalOrZero("SEQUENCIA"));
			calcPrecoParam.setControle(itemVO.asString("CONTROLE"));
			calcPrecoParam.setCodVol(itemVO.asString("CODVOL"));		
					
			CalculoPrecoDinamico calcPrecoDinamico = new CalculoPrecoDinamico();		
			CalculoPrecoDinamico.CalculoPrecoDinamicoResult calPrecoResult = calcPrecoDinamico.calcularPreco(calcPrecoParam);

			Iterator<Map.Entry<String,Object>> it = calPrecoResult.getCamposPorValor().entrySet().iterator();
	
			while (it.hasNext()) {
				Map.Entry<String,Object> entry = it.next();
				String fieldName = entry.getKey();
				Object fieldValue = entry.getValue();
				// Result fields that the item does not have are dropped without error.
				if (itemVO.containsProperty(fieldName)) {
					itemVO.setProperty(fieldName, fieldValue);
				}
			}	
		}
	}

}
