/*
 * Reuses the Abrasf 2.01 generator unchanged apart from its resource scope and the municipality
 * code sent on cancellation, which is the company city's fiscal code as a plain decimal string.
 */
package br.com.meldaria.modelcore.comercial.nfse.govdigital;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;

public class GeradorXMLNfseGovDigital extends GeradorXMLNfseAbrasf201{
	
	public GeradorXMLNfseGovDigital(DynamicVO cabVO){
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeGovDigitalResourceLoarder.class;
	}
	
	@Override
	protected String getCodigoMunicipioParaCancelamento() {
		return String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS"));
	}
}
