/*
 * Adjusts the generic ABRASF 2.02 NFS-e XML generator for this layout by overriding hooks of
 * GeradorXMLNfseAbrasf202. The overrides choose the resource-loader class used for getResource,
 * use the item list as the municipal tax code, strip dots from the service list, and decide
 * whether aliquot and ISS value are removed. They also set or remove ResponsavelRetencao according
 * to ISS retention and, after the base class fills the service block, rewrite municipality tags
 * for two tomador municipalities.
 */
package br.com.meldaria.modelcore.comercial.nfse.webiss2new;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf202;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.XMLUtils;

import java.util.Arrays;

import org.jdom.Element;

public class GeradorXmlNfseWebIss2New extends GeradorXMLNfseAbrasf202 {

	public GeradorXmlNfseWebIss2New(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeWebIss2NewResourceLoarder.class;
	}

	@Override
	protected boolean itemListaComoCodigoTributacaoMunicipio() {
		return true;
	}

	@Override
	protected boolean removerPontoListaServico() {
		return true;
	}

	/**
	 * Returns false only for a Simples Nacional issuer with retained ISS, so only that case keeps
	 * aliquot and ISS value; a Simples Nacional issuer without retention, or any other issuer,
	 * gets true.
	 */
	@Override
	protected boolean removeAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
		return !ehEmpresaSimplesNacional() || !resumoServicos.isIssRetido();
	}
	
	/**
	 * The tag is removed rather than left empty when ISS is not retained.
	 */
	@Override
	protected void resolverResponsavelRetencao(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		if(resumoServicos.isIssRetido()) {
			setElementText(servicoElem, "ResponsavelRetencao",  "1");
		} else {
			XMLUtils.removeChildIgnoringNameSpace(servicoElem, "ResponsavelRetencao");
		}
	}
	
	@Override
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherServico(rpsElem, resumoServicos);
		
		// Compared as a string against the IBGE enum values; a null municipality code makes equals
		// throw.
		String codMunicipio = getDadosTomador().getEndereco().getCodigoMunicipio();
		boolean temISSRetido = resumoServicos.isIssRetido();
		
		if(codMunicipio.equals(String.valueOf(MunicipioIBGE.BAGE.getValue()))
			|| codMunicipio.equals(String.valueOf(MunicipioIBGE.PALMAS_TO.getValue()))){
			// Runs after super.preencherServico has filled the tags, so when getTipoAmbiente()
			// returns 2 the base values are overwritten with a fixed code.
			if(getTipoAmbiente() == 2){
				setElementText(rpsElem, ".//CodigoMunicipio", "9999999");
				setElementText(rpsElem, ".//MunicipioIncidencia", "9999999");
			}
			
			if(temISSRetido){
				if(!Arrays.asList(String.valueOf(MunicipioIBGE.BAGE.getValue()),
						String.valueOf(MunicipioIBGE.PALMAS_TO.getValue())).contains(codMunicipio))
				{
					removeTagRespRetencaoISSRetido(rpsElem);
				}
			}
		}
	}

	/**
	 * Finds the Servico child of the RPS element and drops its ResponsavelRetencao, ignoring
	 * namespace.
	 */
	private void removeTagRespRetencaoISSRetido(Element rpsElem) {
		Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "ResponsavelRetencao");
	}
}
