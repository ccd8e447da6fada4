/*
 * Makes GeradorXMLNfseAbrasf200 render dates as yyyy-MM-dd, which Competencia uses; a new
 * formatter is built on each call.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.vo.DynamicVO;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class GeradorXMLNfseAbrasf201 extends GeradorXMLNfseAbrasf200 {

    public GeradorXMLNfseAbrasf201(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
