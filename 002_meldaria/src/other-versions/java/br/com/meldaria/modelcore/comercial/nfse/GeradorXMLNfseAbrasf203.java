/*
 * Extends the 2.01 generator with two optional tags, NifTomador under the taker and ValTotTributos
 * under Valores. Each tag is filled after the inherited section is complete and is removed unless
 * a subclass enables its hook.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public abstract class GeradorXMLNfseAbrasf203 extends GeradorXMLNfseAbrasf201 {

    public GeradorXMLNfseAbrasf203(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
        // The inherited taker fill runs first; NifTomador under the Tomador node is adjusted
        // afterwards.
        super.preencherTomador(rpsElem, tomador);

        Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Tomador");

        if (enviarTagNifTomador()) {
            // With the hook enabled, a foreign taker gets an empty NifTomador; a domestic taker,
            // or a disabled hook, removes the tag.
            if (ehTomadorEstrangeiro()) {
                setElementText(tomadorElem, "NifTomador", "");
            } else {
                XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "NifTomador");
            }
        } else {
            XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "NifTomador");
        }
    }

    /**
     * The default false removes NifTomador for every taker.
     */
    protected boolean enviarTagNifTomador() {
        return false;
    }

    @Override
    protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        // The inherited fill has already populated Valores; only ValTotTributos is handled here.
        super.preencherValores(servicoElem, resumoServicos);

        Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");

        if (enviarTagValTotTributos()) {
            setElementText(valoresElem, ".//ValTotTributos", getDecimalFormatValor().format(getValorTotalTributos(resumoServicos)));
        } else {
            XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValTotTributos");
        }
    }

    /**
     * Sums COFINS, PIS, INSS, ISS, IRF and CSLL. For example, 10 + 5 + 0 + 20 + 0 + 3 gives 38.
     * Deductions and discounts are not subtracted.
     */
    protected double getValorTotalTributos(ResumoServicos resumoServicos) throws Exception {
        double total =
                resumoServicos.getValorCOFINS() +
                        resumoServicos.getValorPIS() +
                        resumoServicos.getValorINSS() +
                        resumoServicos.getValorISS() +
                        resumoServicos.getValorIRF() +
                        resumoServicos.getValorCSLL();
        return total;
    }

    /**
     * The default false removes ValTotTributos from Valores.
     */
    protected boolean enviarTagValTotTributos() {
        return false;
    }

}
