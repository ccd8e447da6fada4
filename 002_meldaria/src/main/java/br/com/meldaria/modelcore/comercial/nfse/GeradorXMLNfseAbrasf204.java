/*
 * Runs the full inherited RPS fill, then sets or removes InformacoesComplementares from the note
 * header's observation. The taker section is rebuilt under the TomadorServico node without calling
 * the inherited filler, and it ends with the NifTomador rule.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import org.jdom.Document;
import org.jdom.Element;

public abstract class GeradorXMLNfseAbrasf204 extends GeradorXMLNfseAbrasf203 {

    public GeradorXMLNfseAbrasf204(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        // The superclass fill must run first; afterwards the same nodes are looked up again,
        // because the superclass does not return them.
        super.preencheDadosRPS(jdbc, xmlDoc);

        Element rootElem = xmlDoc.getRootElement();
        Element rpsElem = getRpsElement(rootElem);
        Element infDeclaracaoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "InfDeclaracaoPrestacaoServico");

        // The observation is written only when it is non-empty; an empty or missing observation
        // removes the tag.
        if (StringUtils.isNotEmpty(getObservacaoCabecalhoNota())) {
            setElementSeNuloRemove(infDeclaracaoElem, "InformacoesComplementares", getObservacaoCabecalhoNota());
        } else {
            XMLUtils.removeChildIgnoringNameSpace(infDeclaracaoElem, "InformacoesComplementares");
        }

    }


    @Override
    protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
        Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "TomadorServico");

        preencherIdentificacaoTomador(tomadorElem, tomador);

        setElementText(tomadorElem, "RazaoSocial", tomador.getRazaoSocial());

        preencherEnderedoTomador(tomadorElem, tomador);

        preencherContatoTomador(tomadorElem, tomador);

        // NifTomador survives only when the hook is enabled and the taker is foreign, and then it
        // is written with empty text; every other case removes it.
        if (enviarTagNifTomador()) {
            if (ehTomadorEstrangeiro()) {
                setElementText(tomadorElem, "NifTomador", "");
            } else {
                XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "NifTomador");
            }
        } else {
            XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "NifTomador");
        }
    }

}
