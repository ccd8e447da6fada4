/*
 * Adapts the GeradorXmlNfseAbrasf100 generator for Tiplan by supplying its resource-loader marker
 * class, dropping the country-code tag and asking for dots to be stripped from the service-list
 * item.
 */
package br.com.meldaria.modelcore.comercial.nfse.tiplan;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;

public class GeradorXMLNfseTiplan extends GeradorXmlNfseAbrasf100 {

	public GeradorXMLNfseTiplan(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override protected Class getClassResourceLoarder()
	{
		return NFSeTiplanResourceLoarder.class;
	}
    @Override protected boolean temTagCodigoPais() {
        return false;
    }

    @Override protected boolean removerPontoListaServico() {
    	return true;
    }
}
