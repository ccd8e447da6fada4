/*
 * Declares an ABRASF 2.01 generator with its own resource loader class, but gerarRPS refuses to
 * build any RPS. It always registers and throws error CORE_E01953, which reports that the service
 * is implemented but not homologated.
 */
package br.com.meldaria.modelcore.comercial.nfse.system;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import org.jdom.Document;

public class GeradorXMLNfseSystem extends GeradorXMLNfseAbrasf201 {

    public GeradorXMLNfseSystem(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeSystemResourceLoarder.class;
    }

    @Override
    public Document gerarRPS(int indiceRps) throws Exception {
        // indiceRps is not read; the error is registered through SKError before it is thrown.
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01953", new Exception("NFSe para prefeitura de Cancela-RS foi implementada, porém não foi homologada. Procure o setor de software."));
    }

}
