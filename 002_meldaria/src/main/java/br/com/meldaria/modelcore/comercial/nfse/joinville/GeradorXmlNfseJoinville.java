/*
 * Adapts the GeradorXMLNfseAbrasf204 generator to the Joinville layout by overriding its hooks
 * rather than building the XML itself. After the base fills the RPS batch, the lot number,
 * provider document, municipal registration and RPS count are rewritten, and the Evento and
 * Deducao nodes are stripped from every declaration. Service filling forces a fixed CodigoPais,
 * cancellation gets an Id made from the lot and note numbers, and exigibility codes are translated
 * to single digits. The inherited cabVO and empresaVO records feed these values.
 */
package br.com.meldaria.modelcore.comercial.nfse.joinville;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf204;
import br.com.meldaria.modelcore.comercial.nfse.NfseUtils;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseJoinville extends GeradorXMLNfseAbrasf204 {

	public GeradorXmlNfseJoinville(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class<?> getClassResourceLoarder() {
		return NFSeJoinvilleResourceLoader.class;
	}

	/**
	 * Lets the base write the batch first, so the values set below are the last ones written to
	 * these tags.
	 */
	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		super.preencheDadosRPS(jdbc, xmlDoc);
		Element rootElem = xmlDoc.getRootElement();
		Element loteRpsElem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, "LoteRps");
		setElementText(loteRpsElem, "NumeroLote", getNumeroLote().toString());
		Element listaRpsElem = XMLUtils.SimpleXPath.selectSingleNode(loteRpsElem, "ListaRps");
		// Every Rps under ListaRps is collected once; its size becomes QuantidadeRps, so three Rps
		// elements give "3".
		Collection<Element> rpsElem = XMLUtils.SimpleXPath.selectNodes(listaRpsElem, "Rps");
		Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(loteRpsElem, "Prestador");
		// The provider document comes from the company's CGC field; a null CGC makes
		// preencherCpfCnpj throw and stops the batch.
		preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(prestadorElem, "CpfCnpj"), empresaVO.asString("CGC"));
		setElementText(prestadorElem, "InscricaoMunicipal", empresaVO.asString("INSCMUN"));
		setElementText(loteRpsElem, "QuantidadeRps", String.valueOf(rpsElem.size()));
		// Evento and Deducao are removed from each declaration whatever their namespace, so none
		// of them reaches the output.
		for (Element element : rpsElem) {
			Element infDeclaracaoElem = XMLUtils.SimpleXPath.selectSingleNode(element, "InfDeclaracaoPrestacaoServico");
			XMLUtils.removeChildIgnoringNameSpace(infDeclaracaoElem, "Evento");
			XMLUtils.removeChildIgnoringNameSpace(infDeclaracaoElem, "Deducao");
		}
	}
	
	/**
	 * Throws the registered CORE_E01439 error for a null value; otherwise NfseUtils.ehCnpj picks
	 * whether Cnpj or Cpf is filled, and the other sibling is removed so exactly one document tag
	 * remains.
	 */
	@Override
	protected void preencherCpfCnpj(Element elemento, String valor) throws Exception {
		if (valor == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01439",
					new Exception("Valor para preencher a tag 'CpfCnpj' esta NULO."));
		}
		if (new NfseUtils().ehCnpj(valor)) {
			setElementText(elemento, "Cnpj", valor);
			XMLUtils.removeChildIgnoringNameSpace(elemento, "Cpf");
		} else {
			setElementText(elemento, "Cpf", valor);
			XMLUtils.removeChildIgnoringNameSpace(elemento, "Cnpj");
		}
	}

	/**
	 * After the base fills the service, CodigoPais is set to "0076" and IdentifNaoExigibilidade is
	 * dropped.
	 */
	@Override
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherServico(rpsElem, resumoServicos);
		Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
		setElementText(servicoElem, "CodigoPais", "0076");
		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "IdentifNaoExigibilidade");
	}
	
	/**
	 * Delegates to the no-argument form, so the answer is true for any tomador, null included.
	 */
	@Override
	protected boolean removeCodigoPais(Pessoa tomador){
		return removeCodigoPais();
	}

	@Override
	protected boolean removeCodigoPais(){
		return true;
	}

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
		super.preencheDadosCancelamento(jdbc, xmlDoc, motivo);
		// Both values fall back to zero when absent; the Id is text concatenation, not a sum, so
		// lot 12 and note 345 give "12345".
		BigDecimal numNote = cabVO.asBigDecimalOrZero("NULOTENFSE");
		BigDecimal numRps = cabVO.asBigDecimalOrZero("NUMNOTA");
		Element infPedidoCancelamento = XMLUtils.SimpleXPath.selectSingleNode(
				xmlDoc.getRootElement(),
				".//InfPedidoCancelamento");
		infPedidoCancelamento.setAttribute("Id", numNote.toString() + numRps.toString());
	}
	
	@Override
	protected boolean temCodigoNbs() {
		return true;
	}
	
	/**
	 * Maps the seven NaturezaOperacaoExigibilidade codes, in declared order, to "1" through "7";
	 * any other code, null included, is returned unchanged.
	 */
	@Override
	protected String converterNaturezaOperacaoExigibilidade(String codigo) {
		
		if (NaturezaOperacaoExigibilidade.EXIGIVEL.getCodigo().equals(codigo)) {
			return "1";
		} else if (NaturezaOperacaoExigibilidade.NAO_INCIDENCIA.getCodigo().equals(codigo)) {
			return "2";
		} else if (NaturezaOperacaoExigibilidade.ISENCAO.getCodigo().equals(codigo)) {
			return "3";
		} else if (NaturezaOperacaoExigibilidade.EXPORTACAO_DE_SERVICOS.getCodigo().equals(codigo)) {
			return "4";
		} else if (NaturezaOperacaoExigibilidade.IMUNE_EXPORTACAO.getCodigo().equals(codigo)) {
			return "5";
		} else if (NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL.getCodigo().equals(codigo)) {
			return "6";
		} else if (NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO.getCodigo().equals(codigo)) {
			return "7";
		} else {
			return codigo;
		}
	}

}
