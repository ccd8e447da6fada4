/*
 * Declares three factories that each build a WmsHelper.EstoqueEnderecoPK from a DynamicVO, two
 * from a tarefaVO record and one from an estoque record.
 */
package br.com.meldaria.modelcore.helper.wms;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.WmsHelper;

public abstract interface IEstoqueEnderecoPKStatic {
	public abstract WmsHelper.EstoqueEnderecoPK montaPorEndDestino(DynamicVO tarefaVO);

	public abstract WmsHelper.EstoqueEnderecoPK montaPorEndOrigem(DynamicVO tarefaVO);

	public abstract WmsHelper.EstoqueEnderecoPK montaPorEstoque(DynamicVO estoque);
}
