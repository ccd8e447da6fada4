/*
 * Reuses the inherited ABRASF 2.01 XML generation unchanged except for the resource loader class.
 * It passes the header VO straight to the parent constructor.
 */
package br.com.meldaria.modelcore.comercial.nfse.prodata;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;

public class GeradorXmlNfseProdata extends GeradorXMLNfseAbrasf201 {

	public GeradorXmlNfseProdata(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeProdataResourceLoarder.class;
	}
}
