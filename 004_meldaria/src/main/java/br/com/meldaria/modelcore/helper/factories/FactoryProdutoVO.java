/*
 * Builds a product record as a DynamicVOPojo keyed by codProd and optionally sets REGRAWMS to the
 * FIFO or ORDEM option of RegraWMS. Every method changes and returns the one instance that cria()
 * hands out.
 */
package br.com.meldaria.modelcore.helper.factories;

import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.util.enuns.RegraWMS;

import java.math.BigDecimal;

public class FactoryProdutoVO {

	private DynamicVOPojo prodVO = new DynamicVOPojo();

	public FactoryProdutoVO(BigDecimal codProd) {
		prodVO = comCodProd(codProd);
	}
	
	public DynamicVOPojo comCodProd(BigDecimal codProd) {
		prodVO.setPrimaryKey(codProd);
		return prodVO;
	}

	public DynamicVOPojo comRegraWmsFIFO() {
		prodVO.setProperty("REGRAWMS", RegraWMS.FIFO.getOption());
		return prodVO;
	}
	
	public DynamicVOPojo comRegraWmsOrdem() {
		prodVO.setProperty("REGRAWMS", RegraWMS.ORDEM.getOption());
		return prodVO;
	}
	
	public DynamicVOPojo cria() {
		return prodVO;
	}
}
