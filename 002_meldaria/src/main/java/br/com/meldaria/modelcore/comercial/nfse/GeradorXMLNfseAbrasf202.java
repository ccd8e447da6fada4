/*
 * Adds nothing to the 2.01 generator; the 2.02 behaviour comes from the isAbrasf202 branches in
 * GeradorXMLNfseAbrasf200.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.vo.DynamicVO;

public abstract class GeradorXMLNfseAbrasf202 extends GeradorXMLNfseAbrasf201 {

    public GeradorXMLNfseAbrasf202(DynamicVO cabVO) {
        super(cabVO);
    }

}
