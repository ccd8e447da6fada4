/*
 * Adapts GeradorXMLNfseAbrasf202 to one provider: the service-list item is used as the municipal
 * tax code with its dots removed, and ResponsavelRetencao is set to 1 when ISS is withheld and
 * removed otherwise. preencherServico runs the base filling first, then, only for service takers
 * in the BAGE municipality, rewrites the municipality codes for environment 2 and drops
 * ResponsavelRetencao when ISS is withheld.
 */
package br.com.meldaria.modelcore.comercial.nfse.webiss2new;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf202;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class GeradorXmlNfseWebIss2New extends GeradorXMLNfseAbrasf202
{

	@SuppressWarnings("rawtypes")
	public GeradorXmlNfseWebIss2New( DynamicVO cabVO ) {
		super( cabVO );
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Class getClassResourceLoarder() { return NFSeWebIss2NewResourceLoarder.class; }
	
	@Override
	protected boolean itemListaComoCodigoTributacaoMunicipio( ) {
		return true;
	}
	
	@Override
	protected boolean removerPontoListaServico( ) {
		return true;
	}
	
	@Override
	protected boolean removeAliquotaEValorISS( ResumoServicos resumoServicos )  throws Exception{
		// The ISS rate and value are kept only for a Simples Nacional company with ISS withheld
		// (false || false = false); any other combination removes them.
		return !ehEmpresaSimplesNacional() || !resumoServicos.isIssRetido();
	}
	
	@Override
	protected void resolverResponsavelRetencao(Element servicoElem,  ResumoServicos resumoServicos) throws Exception
	{
		if( resumoServicos.isIssRetido() )
			setElementText( servicoElem, "ResponsavelRetencao", "1" );
		else
			XMLUtils.removeChildIgnoringNameSpace( servicoElem, "ResponsavelRetencao" );
	}
	
	@Override
	protected void preencherServico( Element rpsElem, ResumoServicos resumoServicos ) throws Exception
	{
		// The base call must come first, because the edits below act on elements it has written
		// into rpsElem.
		super.preencherServico( rpsElem, resumoServicos );
		
		String codMunicipio = getDadosTomador().getEndereco().getCodigoMunicipio();
		boolean temISSRetido = resumoServicos.isIssRetido();
		
		// The taker's code is compared as a string with the enum value, so a null taker
		// municipality code throws here.
		if( codMunicipio.equals( String.valueOf( MunicipioIBGE.BAGE.getValue() ) ) ) {
			// ambiente de homologacao
			if (getTipoAmbiente() == 2) {
				setElementText( rpsElem, ".//CodigoMunicipio", "9999999" );
				setElementText( rpsElem, ".//MunicipioIncidencia", "9999999" );
			}
			
			// For BAGE takers with withheld ISS the tag is removed after the base filling, so the
			// 1 set by resolverResponsavelRetencao does not survive for them.
			if( temISSRetido )
				removeTagRespRetencaoISSRetido( rpsElem );
		}
		
	}

	private void removeTagRespRetencaoISSRetido( Element rpsElem )
	{
		// Servico is looked up relative to rpsElem, and the tag is removed from that element.
		Element servicoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode( rpsElem, "Servico" );
		XMLUtils.removeChildIgnoringNameSpace( servicoElem, "ResponsavelRetencao" );
	}
	
}
