/*
 * Builds the NFS-e XML for this provider by extending GeradorXMLNfseAbrasf202 and overriding its
 * hooks. It chooses the resource loader and the GerarNfseEnvio template, removes CodigoPais, sets
 * the Id on the declaration element, and turns on the replacement behaviour. preencherValores adds
 * nothing and simply calls the parent.
 */
package br.com.meldaria.modelcore.comercial.nfse.avmb;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf202;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.XMLUtils;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNFSeAvmb extends GeradorXMLNfseAbrasf202
{
	public GeradorXMLNFSeAvmb(DynamicVO cabVO)
	{
		super(cabVO);
	}
			
	@Override
	protected Class getClassResourceLoarder()
	{		
		return NFSeAvmbResourceLoarder.class;
	}
		
	@Override
	protected Document getTemplateRPS() throws Exception
	{		
		return getTemplate("NFSe-template-GerarNfseEnvio.xml");
	}
		
	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception 
	{
		super.preencherValores(servicoElem, resumoServicos);
	}
	
	@Override
	protected boolean removeCodigoPais() {
		return true;
	}

	@Override
	protected void resolverCodigoPais(Element servicoElem) throws Exception{
		// Removes the CodigoPais child of the service element, matching the name whatever its
		// namespace.
		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoPais");
	}
			
	@Override
	protected void setIdAttributeId(Element rpsElem)
	{		
		// ".//" searches at any depth below rpsElem; with indiceRps 3 the Id becomes "rps3".
		XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfDeclaracaoPrestacaoServico").setAttribute("Id","rps" + String.valueOf(indiceRps));
	}
		
	@Override
	protected String codigoCancelamentoSubstituicaoNfse()
	{
		// Code sent when a note is cancelled because it is being replaced.
		return "1";
	}

	@Override
	protected boolean usarTemplateRpsSubstituido()
	{
		return true;
	}
	
	@Override
	public boolean temServicoEspecificoSubstituicaoNfse()
	{
		return true;
	}
}
