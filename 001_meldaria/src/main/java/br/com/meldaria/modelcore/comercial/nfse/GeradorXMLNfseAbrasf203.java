/*
 * Adds two layout 2.03 tags on top of the ABRASF 2.01 generator. After the parent has filled
 * Tomador and Valores, NifTomador and ValTotTributos are either written or removed, each by its
 * own switch. Both switches default to false, so unless a subclass overrides them both tags are
 * removed from the document.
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
		super.preencherTomador(rpsElem, tomador);
		
		// Tomador is looked up only after the parent has filled it. With the switch on, only a
		// foreign customer keeps NifTomador (sent empty); any other customer loses the tag.
		Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Tomador");
		if (enviarTagNifTomador()) {
			if(ehTomadorEstrangeiro()){
				//Tomador estrangeiro: envia a tag vazia
				setElementText(tomadorElem, "NifTomador", "");
				
			} else {
				XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "NifTomador");
			}
		} else {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "NifTomador");
		}
	}
	
	protected boolean enviarTagNifTomador() {
		return false;
	}
	
	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherValores(servicoElem, resumoServicos);
		Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");
		
		if(enviarTagValTotTributos()) {
			setElementText(valoresElem, ".//ValTotTributos", getDecimalFormatValor().format(getValorTotalTributos(resumoServicos)));
		} else {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValTotTributos");
		}
	}
	
	/**
	 * Adds the six tax amounts of the summary, e.g. 30 + 6.5 + 0 + 50 + 15 + 10 = 111.5, which
	 * preencherValores then formats with getDecimalFormatValor.
	 */
	protected double getValorTotalTributos(ResumoServicos resumoServicos) throws Exception {
		// COFINS; PIS; INSS; ISS; IRRF; CSLL.
		double total = 0.0;
		total += resumoServicos.getValorCOFINS();
		total += resumoServicos.getValorPIS();
		total += resumoServicos.getValorINSS();
		total += resumoServicos.getValorISS();
		total += resumoServicos.getValorIRF();
		total += resumoServicos.getValorCSLL();
		
		return total;
	}
	
	protected boolean enviarTagValTotTributos() {
		return false;
	}
}
