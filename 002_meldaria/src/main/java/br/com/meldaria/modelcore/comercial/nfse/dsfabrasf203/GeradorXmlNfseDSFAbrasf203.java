/*
 * Specialises ABRASF 2.03 generation for DSF. The service hooks call the base first and then
 * adjust its output: they add the CNAE, clean the discriminação, strip dots from the list item,
 * and drop Unidade and CodigoPais. Aliquota is rewritten when it is kept, and CodigoNbs stays only
 * when enabled and present. The prestador is reduced to document and inscrição, and the tomador
 * gets a country code only for one city code. Cancellation and substitution requests take the
 * company data from empresaVO. NfseUtils.ehCnpj chooses the Cnpj or Cpf child, and the other child
 * is removed.
 */
package br.com.meldaria.modelcore.comercial.nfse.dsfabrasf203;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf203;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.NfseUtils;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import java.math.BigDecimal;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseDSFAbrasf203 extends GeradorXMLNfseAbrasf203 {

	/**
	 * Only ehCnpj is used from this helper, to choose between the Cnpj and Cpf tags.
	 */
	private NfseUtils nfseUtils = new NfseUtils();
	
	public GeradorXmlNfseDSFAbrasf203(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// The base fills ItemListaServico first, and the value is overwritten later in this
		// method.
		super.preencherItemListaServico(servicoElem, resumoServicos);

		setElementText(servicoElem, "CodigoCnae", resumoServicos.getCnae());
		
		// An empty description reaches removeCaracteresEspeciais as null.
		setElementText(servicoElem, "Discriminacao", NFeUtils.removeCaracteresEspeciais(StringUtils.getEmptyAsNull(resumoServicos.getDescricaoServicos())) );

		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "Unidade");
		
		// Dots are stripped from the list item, so "1.05" becomes "105".
		setElementText(servicoElem,"ItemListaServico", resumoServicos.getItemLista().replace(".", ""));
	}

	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos)throws Exception {

		super.preencherValores(servicoElem, resumoServicos);
		
		Element valoresElem = SimpleXPath.selectSingleNode(servicoElem, "Valores");

		// Aliquota is formatted with getDecimalFormatValor and written only when the ISS tags are
		// kept.
		if (!ehRemoveAliquotaEValorISS(resumoServicos))
			setElementText(valoresElem, "Aliquota", getDecimalFormatValor().format(resumoServicos.getAliquotaISS()));
	}

	@Override
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {

		super.preencherServico(rpsElem, resumoServicos);

		Element servicoElem = SimpleXPath.selectSingleNode(rpsElem, "Servico");
		
		// CodigoNbs needs both the temCodigoNbs flag and a non-empty code; otherwise the tag is
		// removed.
		if (temCodigoNbs() && StringUtils.isNotEmpty(resumoServicos.getcodNbs())) {
			setElementText(servicoElem, "CodigoNbs", resumoServicos.getcodNbs());
        } else {
        	XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoNbs");
        }

		// CodigoPais is removed from Servico every time, after the base class has run.
		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoPais");
	}

	@Override
	protected void preencherPrestador(Element rpsElem, Pessoa prestador) throws Exception {

		// The base implementation is not called, so only CpfCnpj and InscricaoMunicipal are
		// filled.
		Element prestadorElem = SimpleXPath.selectSingleNode(rpsElem,"Prestador");
	
		preencherCpfCnpj(SimpleXPath.selectSingleNode(prestadorElem, "CpfCnpj"),prestador.getCpfCnpj());
		setElementText(prestadorElem, "InscricaoMunicipal", prestador.getInscricaoMunicipal());
		
	}

	@Override
	protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
		super.preencherTomador(rpsElem, tomador);
		
		Element tomadorElem = SimpleXPath.selectSingleNode(rpsElem, "Tomador");

		// When the tomador's city CODMUNFIS is 9999999, the country's CODPAISFIS goes into
		// Endereco/CodigoPais, and nothing is written if the city has no Pais. Any other code
		// removes CodigoPais.
		if (tomadorVO.asInt("Cidade.CODMUNFIS") == 9999999) {
			DynamicVO paisVO = tomadorVO.asDymamicVO("Cidade.UnidadeFederativa.Pais");
			if (paisVO != null)
				setElementText(tomadorElem,".//Endereco/CodigoPais",paisVO.asBigDecimal("CODPAISFIS").toString());
		} else {
			XMLUtils.removeChildIgnoringNameSpace(SimpleXPath.selectSingleNode(rpsElem, ".//Tomador/Endereco/"), "CodigoPais");
		}

		// A null inscrição estadual is written as an empty string, so the element stays.
		setElementText(tomadorElem, "InscricaoEstadual", StringUtils.getNullAsEmpty(tomador.getInscricaoEstadual()));
	}

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {

		// The NFS-e number comes from cabVO, while the issuer data below comes from empresaVO.
		setElementText(xmlDoc.getRootElement(), ".//IdentificacaoNfse/Numero",cabVO.asString("NUMNFSE"));
		Element cpfCnpjElem = SimpleXPath.selectSingleNode(xmlDoc.getRootElement(),".//CpfCnpj");
		// A CNPJ CGC fills Cnpj and removes Cpf; otherwise the reverse happens.
		if (nfseUtils.ehCnpj(empresaVO.asString("CGC"))) {
			setElementText(cpfCnpjElem, ".//Cnpj", empresaVO.asString("CGC"));
			XMLUtils.removeChildIgnoringNameSpace(cpfCnpjElem, "Cpf");
		} else {
			setElementText(xmlDoc.getRootElement(), ".//CpfCnpj/Cpf", empresaVO.asString("CGC"));
			XMLUtils.removeChildIgnoringNameSpace(cpfCnpjElem, "Cnpj");
		}
		setElementText(xmlDoc.getRootElement(), ".//InscricaoMunicipal",empresaVO.asString("INSCMUN"));
		setElementText(xmlDoc.getRootElement(), ".//CodigoMunicipio",getCodigoMunicipioParaCancelamento());
		// The motivo argument is written verbatim as the cancellation code.
		setElementText(xmlDoc.getRootElement(), ".//CodigoCancelamento",motivo);
	}
	
	@Override
	protected void preencheSubstituicao(JdbcWrapper jdbc, Document xmlDoc)
			throws Exception {
		
		Element rootElem = xmlDoc.getRootElement();
		Element SubElem = getSubstituicaoElement(rootElem);
		Element infSubstituicaoElem = SimpleXPath.selectSingleNode(SubElem, "Pedido/InfPedidoCancelamento");
		
		// This writes "2" to CodigoCancelamento; the next step then writes
		// codigoCancelamentoSubstituicaoNfse() into InfPedidoCancelamento, so the order decides
		// which code remains there.
		preencherIdentificacaoSubstituicao(SubElem);
		
		setElementText(infSubstituicaoElem, ".//CodigoCancelamento", codigoCancelamentoSubstituicaoNfse());

		// The RPS data is filled last, after the cancellation part of the request.
		preencheDadosRPS(jdbc, xmlDoc);
	}
	
	@Override
	protected void preencherIdentificacaoSubstituicao(Element subElem)
			throws Exception {

		// NUNOTASUB on the header points to the note being replaced, and its RPS supplies the
		// NFS-e number.
		BigDecimal nunotasub = cabVO.asBigDecimal("NUNOTASUB");
		GeradorXmlNfse.IdentificacaoRPS rpsSubstituido = getRpsSubstituido(nunotasub);
		
		Element cpfCnpjElem = SimpleXPath.selectSingleNode(subElem, ".//CpfCnpj");
		setElementText(subElem, ".//IdentificacaoNfse/Numero", rpsSubstituido.getNumeroNFSe());
		setElementText(subElem, ".//IdentificacaoNfse/CpfCnpj/Cnpj", empresaVO.asString("CGC"));
		// Uses the same CNPJ/CPF choice as cancellation, removing whichever child does not apply.
		if (nfseUtils.ehCnpj(empresaVO.asString("CGC"))) {
			setElementText(cpfCnpjElem, ".//Cnpj", empresaVO.asString("CGC"));
			XMLUtils.removeChildIgnoringNameSpace(cpfCnpjElem, "Cpf");
		} else {
			setElementText(cpfCnpjElem, ".//Cpf", empresaVO.asString("CGC"));
			XMLUtils.removeChildIgnoringNameSpace(cpfCnpjElem, "Cnpj");
		}
		setElementText(subElem, ".//IdentificacaoNfse/InscricaoMunicipal",empresaVO.asString("INSCMUN"));
		setElementText(subElem, ".//CodigoMunicipio", getCodigoMunicipioParaCancelamento());
		setElementText(subElem, ".//CodigoCancelamento", "2");
	}

	/**
	 * Returns null when nunotasub is null. Otherwise it loads that CabecalhoNota, parses its
	 * stored XMLNFSE, and copies the number, series, NFS-e number and DTNEG. A null NUMNOTA gives
	 * a null number. The type is "3" for a cupom fiscal and "1" otherwise, and the chave de acesso
	 * element is taken from InfNfse/ChaveAcesso.
	 */
	protected IdentificacaoRPSElotech getRpsSubstituidoElotech(BigDecimal nunotasub) throws Exception {
		if(nunotasub != null) {

			DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunotasub});
			DynamicVO NFSeVO = notaVO.asDymamicVO("ArquivoNFSe");
			Element xmlNFSeElement = XMLUtils.stringToElement(NFSeVO.asString("XMLNFSE"));

			IdentificacaoRPSElotech identificacaoRPS = new IdentificacaoRPSElotech();
			
			identificacaoRPS.setNumero(notaVO.asBigDecimal("NUMNOTA") != null ? notaVO.asBigDecimal("NUMNOTA").toString() : null);
			identificacaoRPS.setSerie(notaVO.asString("SERIENOTA"));
			identificacaoRPS.setTipo(ehCupomFiscal() ? "3" : "1");
			identificacaoRPS.setNumeroNFSe(notaVO.asString("NUMNFSE"));
			identificacaoRPS.setDtEmissao(notaVO.asTimestamp("DTNEG"));
			identificacaoRPS.chaveAcesso = SimpleXPath.selectSingleNode(xmlNFSeElement, "InfNfse/ChaveAcesso");
			
			return identificacaoRPS;
		}
		return null;
	}
	
	/**
	 * Inner (non-static) subclass that adds the chave de acesso element taken from the replaced
	 * note's stored XML.
	 */
	protected class IdentificacaoRPSElotech extends IdentificacaoRPS {
		
		protected Element chaveAcesso;
		
		protected IdentificacaoRPSElotech() {
			super();
		}
		
		public Element getChaveAcesso() {
			return chaveAcesso;
		}
	}
		
	/**
	 * Does nothing, so this layout sets no id attribute on InfRps.
	 */
	@Override
	protected void setIdAttributeId(Element rpsElem) {
	}

	/**
	 * Leaves out the OptanteSimplesNacional tag.
	 */
	@Override
	protected boolean temTagOptanteSimplesNacional() {
		return false;
	}

	/**
	 * Keeps CodigoCnae, which preencherItemListaServico fills.
	 */
	@Override
	protected boolean removeTagCodigoCnae() {
		return false;
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeDSFAbrasf203ResourceLoader.class;
	}
	
	@Override
	protected boolean validaNaturezaOperacaoExigibilidade() {
		return false;
	}
}
