/*
 * Identifies one product for which the response carried no tax data, by its internal code and the
 * product code that was sent. ImendesResponse collects these in its SemRetorno list, separately
 * from the groups.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.response;

import br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.ImendesMetadata;

/**Retorna dados de produtos sem tributações
 */
public class SemRetornoImendes {
	
	@ImendesMetadata(name = "codInterno", descr = "Código interno do produto", size = 20)
	private String codInterno;
	
	@ImendesMetadata(name = "codProduto", descr = "Código do produto enviado", size = 20)
	private String codProduto;
	
	public SemRetornoImendes() {
		super();
	}

	public String getCodInterno() {
		return codInterno;
	}

	public void setCodInterno(String codInterno) {
		this.codInterno = codInterno;
	}

	public String getCodProduto() {
		return codProduto;
	}

	public void setCodProduto(String codProduto) {
		this.codProduto = codProduto;
	}

}
