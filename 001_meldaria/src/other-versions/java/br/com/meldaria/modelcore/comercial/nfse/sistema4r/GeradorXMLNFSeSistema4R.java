/*
 * Adapts the ABRASF 2.01 NFS-e XML generator by supplying its own resource loader class and
 * GerarNfseEnvio template. It sets Id attributes from the header record and tells the base
 * generator to drop the country code.
 */
package br.com.meldaria.modelcore.comercial.nfse.sistema4r;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;

import com.meldaria.util.XMLUtils;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNFSeSistema4R extends GeradorXMLNfseAbrasf201 {

    public GeradorXMLNFSeSistema4R(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSeSistema4RResourceLoarder.class;
    }

    @Override
    protected Document getTemplateRPS() throws Exception {
        return getTemplate("NFSe-template-GerarNfseEnvio.xml");
    }

    @Override
    protected void setIdAttributeId(Element rpsElem) {
        Element infDeclaracaoPrestacaoServico = XMLUtils.SimpleXPath.selectSingleNode(rpsElem,
                ".//InfDeclaracaoPrestacaoServico");
        // The declaration Id is the NUNOTA value, or "0" when the field is absent.
        infDeclaracaoPrestacaoServico.setAttribute("Id", this.cabVO.asBigDecimalOrZero("NUNOTA").toString());

        Element rpsElement = XMLUtils.SimpleXPath.selectSingleNode(infDeclaracaoPrestacaoServico, ".//Rps");
        // The RPS Id joins NUNOTA and NUMNOTA with no separator, so NUNOTA 120 and NUMNOTA 45 give
        // "12045".
        rpsElement.setAttribute("Id", this.cabVO.asBigDecimalOrZero("NUNOTA").toString() + this.cabVO.asBigDecimalOrZero("NUMNOTA").toString());
    }

    @Override
    protected boolean removeCodigoPais() {
        // Returning true leaves the country code element to be removed.
        return true;
    }

    @Override
    protected void resolverCodigoPais(Element servicoElem) throws Exception {
        // Sem resolução: o código do país é removido (ver removeCodigoPais)
    }

}
