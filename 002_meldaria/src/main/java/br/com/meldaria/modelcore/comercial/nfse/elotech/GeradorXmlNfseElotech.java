/*
 * Builds NFS-e request XML for the Elotech layout by extending the ABRASF 2.03 generator. Each
 * override lets the base class fill its template first, then edits that tree in place, setting
 * Elotech-specific tags and removing tags this layout leaves out. RPS generation adds the
 * ValoresNfse block after the base fill. Substitution fills the requester and the replaced note's
 * identification, then runs the RPS fill on the same document. Cancellation and substitution read
 * the earlier note's stored NFS-e XML back to take its ChaveAcesso, and the small hooks at the end
 * give fixed answers to base-class checks.
 */
package br.com.meldaria.modelcore.comercial.nfse.elotech;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf203;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseElotech extends GeradorXMLNfseAbrasf203 {
	
	/**
	 * Keeps the note header in the base class; cabVO lookups such as NUNOTASUB and ArquivoNFSe
	 * read from it later.
	 */
	public GeradorXmlNfseElotech(DynamicVO cabVO) {
		super(cabVO);	
	}

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		// The base fill must run first, since the lookups below expect its InfNfse/ValoresNfse
		// nodes inside the RPS element.
		super.preencheDadosRPS(jdbc, xmlDoc);
		
		Element rootElem = xmlDoc.getRootElement();
		
		Element rpsElem = getRpsElement(rootElem);
		Element infNfse = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "InfNfse");
		Element valoresNfse = XMLUtils.SimpleXPath.selectSingleNode(infNfse, "ValoresNfse");
		
		// Values come from the service summary held by the base class, so ValoresNfse matches the
		// totals used for the Servico block.
		preencherValoresNfse(getResumoDeServicos(), valoresNfse);
		
	}

	@Override
	protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// The base fill runs first so ListaItensServico/ItemServico exist; only the first
		// ItemServico is edited, carrying the whole summary as a single item.
		super.preencherItemListaServico(servicoElem, resumoServicos);
		
		Element listaItensServicoElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "ListaItensServico");
		Element itemServicoElem = XMLUtils.SimpleXPath.selectSingleNode(listaItensServicoElem, "ItemServico");
		
		//   1 - CNAE;
		setElementText(itemServicoElem, "CodigoCnae", resumoServicos.getCnae());
		//   2 -  Descrição;
		setElementText(itemServicoElem, "Descricao", resumoServicos.getDescricaoServicos());
		//   3 - Unidade;
		XMLUtils.removeChildIgnoringNameSpace(itemServicoElem, "Unidade");
		//   4 -Tributável: 1-Sim, 2- Não;       
		String tributavel = resumoServicos.getCodTribIss() == 7 ? "2" : "1";  
		
		// Dots are stripped from the service list item, so "14.01" is written as "1401".
		setElementText(itemServicoElem, ".//ItemListaServico", resumoServicos.getItemLista().replace(".", ""));
		setElementText(itemServicoElem, "Tributavel"          , tributavel                                    );
		// Quantity is fixed at 1, so ValorUnitario carries the full service value and ValorLiquido
		// the net total of that one item.
		setElementText(itemServicoElem, "Quantidade"          , "1"                                           );
		setElementText(itemServicoElem, "ValorUnitario"       , getDecimalFormatValor().format(resumoServicos.getValorServicos())   );
		setElementText(itemServicoElem, "ValorDesconto"       , getDecimalFormatValor().format(resumoServicos.getTotalDescontoItens()));
		setElementText(itemServicoElem, "ValorLiquido"        , getDecimalFormatValor().format(resumoServicos.getValorTotalLiq())   );
		
		XMLUtils.removeChildIgnoringNameSpace(itemServicoElem, "DadosDeducao");
	}
	
	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherValores(servicoElem, resumoServicos);
		String codMunicipioPrestacao = getCodigoMunicipioPrestador();
		Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");
		
		// The prestador municipality code is parsed as an int, so a non-numeric code throws
		// NumberFormatException here.
		boolean ehPontaGrossa = Integer.parseInt(codMunicipioPrestacao) == MunicipioIBGE.PONTA_GROSSA.getValue(); 
		if (ehPontaGrossa) {
		   // For Ponta Grossa only, ValorServicos is rewritten net of both discounts: 1000.00 of
		   // service with 50.00 conditional and 30.00 unconditional discount gives 920.00.
		   setElementText(
			  valoresElem, 
			  ".//ValorServicos", 
			  getDecimalFormatValor().format(
			     resumoServicos.getValorServicos() - resumoServicos.getValorDescontoCondicionado() - resumoServicos.getValorDescontoIncodicionado()
			   )
			);
		}
	
	
		// Aliquota is rewritten with the value format only when ehRemoveAliquotaEValorISS returns
		// false; otherwise the tag is left untouched here.
		if (!ehRemoveAliquotaEValorISS(resumoServicos)) {
			setElementText(valoresElem, "Aliquota", getDecimalFormatValor().format(resumoServicos.getAliquotaISS()));
		}
		
		// The Valores block loses ValorIss and every per-tax rate and retention tag, whatever the
		// base fill wrote into them.
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "AliquotaPis");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "RetidoPis");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "AliquotaCofins");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "RetidoCofins");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "AliquotaInss");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "RetidoInss");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "AliquotaIr");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "RetidoIr");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "AliquotaCsll");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "RetidoCsll");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "AliquotaCpp");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "RetidoCpp");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorCpp");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "RetidoOutrasRetencoes");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "AliquotaTotTributos");
		
	}

	@Override
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherServico(rpsElem, resumoServicos);

		Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
		// CodigoNbs is kept only when the layout supports it and the summary has a non-empty code;
		// in every other case the tag is removed.
		if (temCodigoNbs() && StringUtils.isNotEmpty(resumoServicos.getcodNbs())) {
			setElementText(servicoElem, "CodigoNbs", resumoServicos.getcodNbs());
		} else {			
			XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoNbs");
		}
		
		// CodigoPais is always removed from Servico; a country code appears only in the tomador
		// address.
		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoPais");
	}

	@Override
	protected void preencherPrestador(Element rpsElem, Pessoa prestador) throws Exception {
		// Does not call the base method, so only CpfCnpj and InscricaoMunicipal are filled in
		// Prestador.
		Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Prestador");
		
		preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(prestadorElem, "CpfCnpj"), prestador.getCpfCnpj());
		setElementText(prestadorElem, "InscricaoMunicipal", prestador.getInscricaoMunicipal());
	}
	
	@Override
	protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
		super.preencherTomador(rpsElem, tomador);
		
		Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Tomador");
		
		// When the city's fiscal code is 9999999, the country code comes from the city's state's
		// country; if no country record exists, the tag is left untouched.
		if (tomadorVO.asInt("Cidade.CODMUNFIS") == 9999999) {
			DynamicVO paisVO = (DynamicVO) tomadorVO.asDymamicVO("Cidade.UnidadeFederativa.Pais");
			if(paisVO != null) {
				setElementText(tomadorElem, ".//Endereco/CodigoPais", paisVO.asBigDecimal("CODPAISFIS").toString());
			}
		} else {
			// For any other code the tomador address carries no CodigoPais.
			XMLUtils.removeChildIgnoringNameSpace(XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//Tomador/Endereco/"), "CodigoPais");
		}
		
		// A null inscrição estadual becomes an empty string, so the tag is always filled.
		setElementText(tomadorElem, "InscricaoEstadual", StringUtils.getNullAsEmpty(tomador.getInscricaoEstadual()));
	}

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
		// The base fill provides the cancellation tree; this method then fills the requester and
		// the order details on it.
		super.preencheDadosCancelamento(jdbc, xmlDoc, motivo);
		Element cancelarElement = xmlDoc.getRootElement();

		Element identificacaoRequerenteElem = XMLUtils.SimpleXPath.selectSingleNode(cancelarElement, "IdentificacaoRequerente");
		setElementText(identificacaoRequerenteElem, "InscricaoMunicipal", empresaVO.asString("INSCMUN"));
		setElementText(identificacaoRequerenteElem, "Senha", decodeBase64SenhaNFSe(empresaVO.asString("EmpresaFinanceiro.SENHANFSE")));
		// Homologa is "1" when the company's NFSE setting is "2", else "0"; substitution uses the
		// same rule.
		setElementText(identificacaoRequerenteElem, "Homologa", "2".equals(empresaVO.asString("EmpresaFinanceiro.NFSE")) ? "1" : "0");

		String cpfCnpj = empresaVO.asString("CGC");
		Element elemCpfCnpj = XMLUtils.SimpleXPath.selectSingleNode(identificacaoRequerenteElem, "CpfCnpj");
		// Documents longer than 11 characters count as CNPJ: a 14-digit CGC fills Cnpj and drops
		// Cpf, while an 11-digit one fills Cpf and drops Cnpj.
		if (cpfCnpj.length() > 11){
			setElementText(elemCpfCnpj, "Cnpj", cpfCnpj);
			XMLUtils.removeChildIgnoringNameSpace(elemCpfCnpj, "Cpf");
		} else {
			setElementText(elemCpfCnpj, "Cpf", cpfCnpj);
			XMLUtils.removeChildIgnoringNameSpace(elemCpfCnpj, "Cnpj");
		}
		
		Element pedidoElement = XMLUtils.SimpleXPath.selectSingleNode(cancelarElement, ".//InfPedidoCancelamento");
		// The access key is read from the NFS-e XML stored with this note, so cancellation needs
		// that XML to be present.
		DynamicVO NFSeVO = (DynamicVO) cabVO.asDymamicVO("ArquivoNFSe");
		Element xmlNFSeElement = XMLUtils.stringToElement(NFSeVO.asString("XMLNFSE"));
		Element chaveAcesso = XMLUtils.SimpleXPath.selectSingleNode(xmlNFSeElement, "InfNfse/ChaveAcesso");
		setElementText(pedidoElement, "ChaveAcesso", chaveAcesso.getValue());

		Element codigoCancelamentoElement = XMLUtils.SimpleXPath.selectSingleNode(pedidoElement, "CodigoCancelamento");
		codigoCancelamentoElement.setText("1");

		// The IdentificacaoNfse document is the tomador's CGC_CPF, split by the same length rule
		// as the requester's.
		cpfCnpj = tomadorVO.asString("CGC_CPF");
		Element elemCpfCnpjTomador = XMLUtils.SimpleXPath.selectSingleNode(pedidoElement, "IdentificacaoNfse/CpfCnpj");
		if (cpfCnpj.length() > 11){
			setElementText(elemCpfCnpjTomador, "Cnpj", cpfCnpj);
			XMLUtils.removeChildIgnoringNameSpace(elemCpfCnpjTomador, "Cpf");
		} else {
			setElementText(elemCpfCnpjTomador, "Cpf", cpfCnpj);
			XMLUtils.removeChildIgnoringNameSpace(elemCpfCnpjTomador, "Cnpj");
		}
	}
	
	@Override 
	protected void preencheSubstituicao(JdbcWrapper jdbc, Document xmlDoc) throws Exception{
		
		// Does not call the base method; it fills the requester, then the replaced note's
		// identification, then the new RPS.
		Element rootElem = xmlDoc.getRootElement();
		
		Element identificacaoRequerenteElem = 
				XMLUtils.SimpleXPath.selectSingleNode(
						rootElem, "IdentificacaoRequerente");

		preencherCpfCnpj(
				XMLUtils.SimpleXPath.selectSingleNode(
						identificacaoRequerenteElem, 
						"CpfCnpj"), 
				empresaVO.asString("CGC"));
		setElementText(identificacaoRequerenteElem, "InscricaoMunicipal", empresaVO.asString("INSCMUN"));
		setElementText(identificacaoRequerenteElem, "Senha", decodeBase64SenhaNFSe(empresaVO.asString("EmpresaFinanceiro.SENHANFSE")));
		setElementText(identificacaoRequerenteElem, "Homologa", "2".equals(empresaVO.asString("EmpresaFinanceiro.NFSE")) ? "1" : "0");
		
		
		// The replaced note is identified inside Pedido/InfPedidoCancelamento of the substitution
		// element.
		Element SubElem = getSubstituicaoElement(rootElem);
		Element infSubstituicaoElem = XMLUtils.SimpleXPath.selectSingleNode(SubElem, "Pedido/InfPedidoCancelamento");
		
		preencherIdentificacaoSubstituicao(infSubstituicaoElem);
		
		setElementText(infSubstituicaoElem, ".//CodigoCancelamento", codigoCancelamentoSubstituicaoNfse());
		
		
		// Runs last, so the new RPS and its ValoresNfse are filled into the same document after
		// the cancellation part.
		preencheDadosRPS(jdbc, xmlDoc);
	}
	
	@Override
	protected void preencherIdentificacaoSubstituicao(Element subElem) throws Exception{
		// NUNOTASUB on the current header points to the note being replaced.
		BigDecimal nunotasub = cabVO.asBigDecimal("NUNOTASUB");
		IdentificacaoRPSElotech rpsSubstituido = getRpsSubstituidoElotech(nunotasub);
		
		Element identificacaoNfseElem = XMLUtils.SimpleXPath.selectSingleNode(subElem, "IdentificacaoNfse");
		setElementText(identificacaoNfseElem, "Numero", rpsSubstituido.getNumeroNFSe()); 
			
		preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(identificacaoNfseElem, "CpfCnpj"), empresaVO.asString("CGC"));
		setElementText(identificacaoNfseElem, "InscricaoMunicipal", empresaVO.asString("INSCMUN"));
		// The municipality is chosen in this order: the fixed code in homologation, then the
		// prestador's code when getCodMunicipioEmpresa is true, otherwise the cancellation code.
		if("2".equals(empresaVO.asString("EmpresaFinanceiro.NFSE"))) {
			// homologação: município fixo
			setElementText(identificacaoNfseElem, "CodigoMunicipio", "5002704");
		} else if(getCodMunicipioEmpresa()) {			
			setElementText(identificacaoNfseElem, "CodigoMunicipio", getCodigoMunicipioPrestador());
		} else {
			setElementText(identificacaoNfseElem, "CodigoMunicipio", getCodigoMunicipioParaCancelamento());
			
		}
		
		// ChaveAcesso goes directly under the passed element, beside IdentificacaoNfse rather than
		// inside it.
		setElementText(subElem, "ChaveAcesso", rpsSubstituido.getChaveAcesso().getValue());
	}
	
	
	/**
	 * Loads the replaced note by primary key and parses its stored NFS-e XML. It collects the
	 * number, series, type, NFS-e number, date and access key, and returns null when nunotasub is
	 * null.
	 */
	protected IdentificacaoRPSElotech getRpsSubstituidoElotech(BigDecimal nunotasub) throws Exception {
		if(nunotasub != null) {
			DynamicVO notaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nunotasub});
			DynamicVO NFSeVO = (DynamicVO) notaVO.asDymamicVO("ArquivoNFSe");
			Element xmlNFSeElement = XMLUtils.stringToElement(NFSeVO.asString("XMLNFSE"));
			
			IdentificacaoRPSElotech identificacaoRPS = new IdentificacaoRPSElotech();
					
			
			identificacaoRPS.setNumero(notaVO.asBigDecimal("NUMNOTA") != null 
					 ? notaVO.asBigDecimal("NUMNOTA").toString() 
					 : null
					);
			identificacaoRPS.setSerie(notaVO.asString("SERIENOTA"));
			// Tipo is "3" for a fiscal coupon and "1" otherwise.
			identificacaoRPS.setTipo(ehCupomFiscal() ? 
					 "3"
					 : "1");

			identificacaoRPS.setNumeroNFSe(notaVO.asString("NUMNFSE"));
			identificacaoRPS.setDtEmissao(notaVO.asTimestamp("DTNEG"));
			// The field is assigned directly because the nested class exposes only a getter for
			// it.
			identificacaoRPS.chaveAcesso = XMLUtils.SimpleXPath.selectSingleNode(xmlNFSeElement, "InfNfse/ChaveAcesso");

			return identificacaoRPS;
		}
		
		return null;
	}
	
	
	/**
	 * Base example: 1000.00 of services minus 100.00 of deductions minus a 50.00 unconditional
	 * discount gives 850.00.
	 */
	protected void preencherValoresNfse(ResumoServicos resumo, Element valoresNfse) throws Exception {	
		double base = resumo.getValorServicos() - resumo.getValorTotalDeducoes() -  resumo.getValorDescontoIncodicionado();
		setElementText(valoresNfse, "BaseCalculo", getDecimalFormatValor().format(base));
		// Aliquota uses the rate format, while the money tags use the value format.
		setElementText(valoresNfse, "Aliquota", getDecimalFormatAliquota().format(resumo.getAliquotaISS()));
		setElementText(valoresNfse, "ValorIss", getDecimalFormatValor().format(resumo.getValorISS()));
		// The net value subtracts INSS, IRF, CSLL, PIS, COFINS, retained ISS, other retentions and
		// both discounts from the gross; for example, 1000.00 with 15.00 PIS, 30.00 retained ISS
		// and a 50.00 discount gives 905.00.
		double valorLiq = resumo.getValorServicos() 
			      - resumo.getValorINSS() 
			      - resumo.getValorIRF() 
			      - resumo.getValorCSLL()
			      - resumo.getValorPIS() 
			      - resumo.getValorCOFINS()
			      - resumo.getValorISSRetido()
			      - resumo.getValorOutrasRetencoes() 
			      - resumo.getValorDescontoIncodicionado() 
			      - resumo.getValorDescontoCondicionado();
		
		setElementText(
			valoresNfse, 
			"ValorLiquidoNfse", 
			getDecimalFormatValor().format(valorLiq));
		
	}
	
	
	/**
	 * Adds the replaced note's ChaveAcesso element to the base RPS identification.
	 */
	protected class IdentificacaoRPSElotech extends GeradorXmlNfse.IdentificacaoRPS {
		protected Element chaveAcesso;
		
		protected IdentificacaoRPSElotech() {
			super();
		}

		public Element getChaveAcesso() {
			return chaveAcesso;
		}
	}
	
	@Override
	protected void setIdAttributeId(Element rpsElem) {
		// Não define o atributo Id
	}
	
	/**
	 * Answers false to the base-class check for the Simples Nacional opt-in tag.
	 */
	@Override
	protected boolean temTagOptanteSimplesNacional() {
		return false;
	}
	
	/**
	 * Answers true to the base-class check on removing CodigoCnae.
	 */
	@Override
	protected boolean removeTagCodigoCnae() {
		return true;
	}
	
	/**
	 * Hands the base class NFSeElotechResourceLoader as the class for its resource lookups.
	 */
	@Override
	protected Class getClassResourceLoarder() {
		return NFSeElotechResourceLoader.class;
	}

}
