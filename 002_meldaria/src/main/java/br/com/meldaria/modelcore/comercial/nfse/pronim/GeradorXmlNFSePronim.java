/*
 * Adapts the Abrasf 1.00 NFSe XML generator to the Pronim layout. The base class builds the RPS
 * and calls these overrides to choose the schema loader, set the InfRps id and drop tags this
 * layout leaves out.
 */
package br.com.meldaria.modelcore.comercial.nfse.pronim;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

/**
 * Gerador de XML para NFSe no padrão Pronim.
 *
 */
public class GeradorXmlNFSePronim extends GeradorXmlNfseAbrasf100 {

    public GeradorXmlNFSePronim(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        return NFSePronimResourceLoarder.class;
    }

    @Override
    protected boolean temTagCodigoPais() {
        return false;
    }

    @Override
    protected void setIdAttributeId(Element rpsElem) {
        Element infRpsElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfRps");
        // The attribute name is lowercase "id", and its value is "rps:" plus the index, so index 3
        // gives "rps:3".
        infRpsElem.setAttribute("id", "rps:" + indiceRps);
    }

    @Override
    protected String construcaoCivilTagName() {
        return "ContrucaoCivil";
    }

    @Override
    protected boolean removeValorIssRetido(ResumoServicos resumoServicos) {
        // ValorIssRetido stays only when the service summary reports retained ISS.
        return !resumoServicos.isIssRetido();
    }

    @Override
    protected boolean removeDescontoCondicionado() {
       return true;
    }
}
