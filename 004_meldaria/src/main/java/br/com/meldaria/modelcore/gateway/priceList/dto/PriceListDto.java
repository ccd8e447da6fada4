/*
 * Holds one product and its per-context price maps; the price list starts empty and is only
 * appended to, since addPrecosPorContexto adds every entry of its argument and nothing replaces
 * the list.
 */
package br.com.meldaria.modelcore.gateway.priceList.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PriceListDto {
    ProdutoDto produto;
    private List<Map<String, Object>> precosPorContexto = new ArrayList();

    public PriceListDto() {
    }

    public ProdutoDto getProduto() {
        return this.produto;
    }

    public void setProduto(ProdutoDto produto) {
        this.produto = produto;
    }

    public List<Map<String, Object>> getPrecosPorContexto() {
        return this.precosPorContexto;
    }

    public void addPrecosPorContexto(List<Map<String, Object>> precosPorContexto) {
        this.precosPorContexto.addAll(precosPorContexto);
    }
}
