/*
 * Before a sale item is inserted or updated, recomputes its price through CalculoPrecoDinamico,
 * but only when that calculation is switched on. Both hooks delegate to one private method. It
 * fetches the product's unit price through CentralItemNota and passes that price, with the item's
 * quantity, to the calculator. It then writes each returned field that exists on the item into the
 * pending new value object, so the changes are saved with the item.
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

/*
 * Classe que configura a regra de preço quando alguma alteração do item.
 *
 */
public class PrecoDinamico extends RegraAdapter {

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
	calcularPrecoDinamico(ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
	calcularPrecoDinamico(ctx);
    }

    private void calcularPrecoDinamico(ContextoRegra ctx) throws Exception {
	// getNewVO holds the values about to be persisted, so properties set on it below change the
	// stored item; the header is reached through the CabecalhoNota relation.
	DynamicVO itemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
	DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");

	// Preço dinamico deve ser calculado apenas para venda
	if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && CalculoPrecoDinamico.isCalcularPrecoDinamico()) {

	    //Setar parâmetros CentralItemNota
	    CentralItemNota.ParamsInicializacaoProduto params = new CentralItemNota.ParamsInicializacaoProduto();
	    params.codProd = itemVO.asBigDecimalOrZero("CODPROD");
	    params.codVol = itemVO.asString("CODVOL");
	    params.codLocal = itemVO.asBigDecimalOrZero("CODLOCALORIG");
	    params.controle = itemVO.asString("CONTROLE");
	    params.nuNota = itemVO.asBigDecimalOrZero("NUNOTA");
	    // The buscarApenasPreco flag goes to inicializaProduto, whose PrecoUnitarioInfo supplies
	    // the unit value used twice below.
	    params.buscarApenasPreco = true;

	    //Busca o preço unitário do produto
	    CentralItemNota centralItemNota = new CentralItemNota();
	    ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(params);

	    CalculoPrecoDinamico.CalculoPrecoDinamicoParam calcPrecoParam = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
	    calcPrecoParam.setCabVO(cabVO);
	    calcPrecoParam.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
	    // The calculator gets a quantity of one, so total and unit value are the same price, and
	    // the real quantity goes in as qtdDinamica. For QTDNEG 10 and a unit value of 5, qtdNeg is
	    // 1, vlrTot and vlrUnit are 5, and qtdDinamica is 10.
	    calcPrecoParam.setQtdNeg(BigDecimal.ONE);
	    calcPrecoParam.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
	    calcPrecoParam.setVlrTot(pui.getVlrUnit());
	    calcPrecoParam.setVlrUnit(pui.getVlrUnit());
	    calcPrecoParam.setSequencia(itemVO.asBigDecimalOrZero("SEQUENCIA"));
	    calcPrecoParam.setControle(itemVO.asString("CONTROLE"));
	    calcPrecoParam.setCodVol(itemVO.asString("CODVOL"));

	    CalculoPrecoDinamico calcPrecoDinamico = new CalculoPrecoDinamico();
	    CalculoPrecoDinamico.CalculoPrecoDinamicoResult calPrecoResult = calcPrecoDinamico.calcularPreco(calcPrecoParam);

	    Iterator<Map.Entry<String, Object>> it = calPrecoResult.getCamposPorValor().entrySet().iterator();

	    while (it.hasNext()) {
		Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
		String fieldName = entry.getKey();
		Object fieldValue = entry.getValue();
		// Returned keys with no matching property on the item are skipped, so the result map may
		// carry more fields than the item has.
		if (itemVO.containsProperty(fieldName)) {
		    itemVO.setProperty(fieldName, fieldValue);
		}
	    }
	}

    }
}
