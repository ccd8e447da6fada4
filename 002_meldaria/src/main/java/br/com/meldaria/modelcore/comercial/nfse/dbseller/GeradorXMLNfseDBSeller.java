/*
 * Builds RPS XML for the DBSeller layout by overriding hooks that the ABRASF 1.00 base generator
 * calls while it fills a template element tree. The hooks for regime especial, replaced RPS and
 * intermediary do nothing here. The tomador identification and address are written with
 * DBSeller-specific tags such as IndicacaoCPFCNPJ. ValorCredito is removed only after the base
 * class has filled the values, and the InfRps id comes from the base field indiceRps.
 */
package br.com.meldaria.modelcore.comercial.nfse.dbseller;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import org.jdom.Element;

public class GeradorXMLNfseDBSeller extends GeradorXmlNfseAbrasf100 {

	public GeradorXMLNfseDBSeller(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeDBSellerResourceLoarder.class;
	}

	@Override
	protected void resolverRegimeEspecial(Element rpsElem) throws Exception {
	}

	@Override
	protected void resolverRpsSubstituido(Element rpsElem) throws Exception {
	}

	@Override
	protected void preencherIdentificacaoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
		// The node is looked up before the check because the else branch fills its children in
		// place.
		Element identificacaoTomadorElem = SimpleXPath.selectSingleNode(tomadorElem, "IdentificacaoTomador");

		// IdentificacaoTomador is dropped entirely only when both the CPF/CNPJ and the inscrição
		// municipal are null.
		if(tomador.getCpfCnpj() == null && tomador.getInscricaoMunicipal() == null) {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "IdentificacaoTomador");
		}else {
			preencherCpfCnpj(SimpleXPath.selectSingleNode(identificacaoTomadorElem, "CpfCnpj"), tomador.getCpfCnpj());
			// A 14-character document (CNPJ length) gives "2" and anything else gives "1", so an
			// 11-digit CPF yields "1".
			setElementText(identificacaoTomadorElem, "IndicacaoCPFCNPJ", tomador.getCpfCnpj().length() == 14 ? "2" : "1");
			// An absent inscrição municipal removes the tag instead of leaving it empty.
			setElementSeNuloRemove(identificacaoTomadorElem, "InscricaoMunicipal", tomador.getInscricaoMunicipal());
		}

	}
	
	@Override
	protected void preencherEnderedoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
		Element enderecoElem = SimpleXPath.selectSingleNode(tomadorElem, "Endereco");		
		Endereco endereco = tomador.getEndereco();
		
		setElementText(enderecoElem, "Endereco", endereco.getLogradouro());
		setElementText(enderecoElem, "Numero", endereco.getNumero());
		setElementSeNuloRemove(enderecoElem, "Complemento", endereco.getComplemento());
		setElementText(enderecoElem, "Bairro", endereco.getBairro());
		setElementText(enderecoElem, "CodigoMunicipio", endereco.getCodigoMunicipio());
		setElementText(enderecoElem, "Uf", endereco.getUf());
		// The country code comes from getCodigoPais(), not from the tomador's Endereco object.
		setElementText(enderecoElem, "CodigoPais", getCodigoPais());
		// Foreign tomadores get no Cep element at all, while domestic ones get the address CEP.
		if (ehTomadorEstrangeiro()) {
			XMLUtils.removeChildIgnoringNameSpace(enderecoElem, "Cep");
		} else 
			setElementText(enderecoElem, "Cep", endereco.getCep());
	}


	@Override
	protected void preencherIntermediarioServico(Element rpsElem) {
	}

	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// The base class fills Valores first, so ValorCredito exists when it is removed just
		// below.
		super.preencherValores(servicoElem, resumoServicos);
		
		Element valoresElem = SimpleXPath.selectSingleNode(servicoElem, "Valores");

		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorCredito");
	}

	@Override
	protected void setIdAttributeId(Element rpsElem) {
		Element infRpsElem = SimpleXPath.selectSingleNode(rpsElem, ".//InfRps");
		// Searches descendants for InfRps, so when indiceRps is 3 the attribute becomes
		// id="rps:3".
		infRpsElem.setAttribute("id", "rps:"+String.valueOf(indiceRps));
	}

}
