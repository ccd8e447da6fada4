/*
 * Declares one factory that builds a WmsHelper.ProdutoEstoqueAjuste from a String-keyed map of
 * values.
 */
package br.com.meldaria.modelcore.helper.wms;

import br.com.meldaria.modelcore.helper.WmsHelper;

import java.util.Map;

public abstract interface IProdutoEstoqueAjusteStatic {
	public abstract WmsHelper.ProdutoEstoqueAjuste montaPorInfoEndereco(Map<String, Object> infoEndereco);
}
