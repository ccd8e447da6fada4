/*
 * Fills the FintelISS RPS XML by overriding ABRASF 2.02 generator hooks, with preencheDadosRPS as
 * the entry point. It locates InfDeclaracaoPrestacaoServico under the RPS element and hands it to
 * each filler in turn. The fillers read the note header (cabVO), the company (empresaVO) and the
 * service summary, provider and taker, which are fetched once at the start. Some template
 * elements, such as Intermediario and RegimeEspecialTributacao, are deleted rather than filled.
 */
package br.com.meldaria.modelcore.comercial.nfse.fintelISS;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf202;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.XMLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Gerador de XML da NFS-e no padrão FintelISS, baseado no ABRASF 2.02.
 */
public class GeradorXmlNfseFintelISS extends GeradorXMLNfseAbrasf202 {

	public GeradorXmlNfseFintelISS(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeFintelISSResourceLoarder.class;
	}
	
	/**
	 * Formats Competencia as a date and time joined by a literal T, with seconds and no zone; a
	 * new SimpleDateFormat per call means no instance is shared between threads.
	 */
	@Override
	protected DateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}
	
	/**
	 * Summary, provider and taker are loaded once and passed on, so every filler works on the same
	 * data; all filling happens inside InfDeclaracaoPrestacaoServico except the Id attribute,
	 * which is set on the RPS element itself.
	 */
	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		Element rootElem = xmlDoc.getRootElement();
		Element rpsElem = getRpsElement(rootElem);
		Element infDeclaracaoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "InfDeclaracaoPrestacaoServico");
		ResumoServicos resumoServicos = getResumoDeServicos();
		Pessoa prestador = getDadosPrestador();
		Pessoa tomador = getDadosTomador();

		setIdAttributeId(rpsElem);

		// ValoresServico is filled here, and Servico/Valores is filled later through
		// preencherServico and preencherValores, so ValorIss and ValorServicos are written in both
		// blocks.
		preencheDadosValores(infDeclaracaoElem, resumoServicos);
		preencherIdentificacaoRPs(XMLUtils.SimpleXPath.selectSingleNode(infDeclaracaoElem, "Rps"));
		setElementText(infDeclaracaoElem, ".//Competencia", getDateFormat().format(cabVO.asTimestamp("DTNEG")));
		preencherServico(infDeclaracaoElem, resumoServicos);
		preencherPrestador(infDeclaracaoElem, prestador);
		preencherTomador(infDeclaracaoElem, tomador);
		preencherIntermediarioServico(infDeclaracaoElem);
		preencherConstrucaoCivil(infDeclaracaoElem);
		// RegimeEspecialTributacao is dropped for every note, whatever namespace the template
		// gives it.
		XMLUtils.removeChildIgnoringNameSpace(infDeclaracaoElem, "RegimeEspecialTributacao");

		// Both flags use 1 for yes and 2 for no and are written only when the template has the
		// tag: SIMPLES comes from the company, the cultural incentive flag from the provider.
		if (temTagOptanteSimplesNacional()) {
			setElementText(infDeclaracaoElem, "OptanteSimplesNacional", empresaVO.asBoolean("SIMPLES") ? "1" : "2");
		}

		if(temTagIncentivoFiscal()) {
			setElementText(infDeclaracaoElem, "IncentivoFiscal", prestador.getIncentivadorCultural() ? "1" : "2");
		}
	}
	
	/**
	 * True for every note, whereas the Fiorilli generator decides per municipality and per item.
	 */
	@Override
	protected boolean removeTagCodigoCnae() {
		return true;
	}
	
	/**
	 * Receives the Servico element and fills its Valores child; Aliquota uses the rate format
	 * while the amounts share the value format.
	 */
	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");

		setElementText(valoresElem, ".//ValorServicos", getDecimalFormatValor().format(resumoServicos.getValorServicos()));
		setElementText(valoresElem, ".//ValorDeducoes", getDecimalFormatValor().format(resumoServicos.getDeducoesISS()));
		setElementText(valoresElem, ".//BaseCalculo", getDecimalFormatValor().format(resumoServicos.getBaseISS()));
		setElementText(valoresElem, ".//ValorIss", getDecimalFormatValor().format(resumoServicos.getValorISS()));
		setElementText(valoresElem, ".//Aliquota", getDecimalFormatAliquota().format(getAliquota(resumoServicos)));
		
		// When this rule holds, Aliquota and ValorIss are removed right after being filled.
		if (ehRemoveAliquotaEValorISS(resumoServicos)) {
			removerAliquotaEValorISS(valoresElem);
		}
	}
	
	/**
	 * Receives InfDeclaracaoPrestacaoServico despite the parameter name, and only deletes the
	 * Intermediario element, so no intermediary data is sent.
	 */
	@Override
	protected void preencherIntermediarioServico(Element rpsElem) {
		XMLUtils.removeChildIgnoringNameSpace(rpsElem, "Intermediario");
	}
	
	/**
	 * Not an override: fills ValoresServico with the tax amounts plus the net total from
	 * getValorTotalLiq and the gross amount from getValorServicos.
	 */
	protected void preencheDadosValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		Element valoreServicoElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "ValoresServico");


		setElementText(valoreServicoElem, ".//ValorPis", getDecimalFormatValor().format(resumoServicos.getValorPIS()));
		setElementText(valoreServicoElem, ".//ValorCofins", getDecimalFormatValor().format(resumoServicos.getValorCOFINS()));
		setElementText(valoreServicoElem, ".//ValorInss", getDecimalFormatValor().format(resumoServicos.getValorINSS()));
		setElementText(valoreServicoElem, ".//ValorIr", getDecimalFormatValor().format(resumoServicos.getValorIRF()));
		setElementText(valoreServicoElem, ".//ValorCsll", getDecimalFormatValor().format(resumoServicos.getValorCSLL()));
		setElementText(valoreServicoElem, ".//ValorIss", getDecimalFormatValor().format(resumoServicos.getValorISS()));
		setElementText(valoreServicoElem, ".//ValorLiquidoNfse", getDecimalFormatValor().format(resumoServicos.getValorTotalLiq()));
		setElementText(valoreServicoElem, ".//ValorServicos", getDecimalFormatValor().format(resumoServicos.getValorServicos()));	
	}
	
	/**
	 * Works on ListaServicos/Servico under InfDeclaracaoPrestacaoServico; IssRetido is 1 when the
	 * summary marks ISS as retained and 2 otherwise.
	 */
	@Override
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "ListaServicos/Servico");
		GeradorXmlNfse.CodigoMunicipio codMunicipioPrestacao = getCodMunicipioPrestacao();

		setElementText(servicoElem, "IssRetido", resumoServicos.isIssRetido() ? "1" : "2");
		preencherItemListaServico(servicoElem, resumoServicos);
		setElementText(servicoElem, "Discriminacao", resumoServicos.getDescricaoServicos());

		/* Código IBGE do município de incidência ou do município de prestação */
		if (usaCodigoMunicipioIncidenciaParaCodigoMunicipio()) {
			setElementText(servicoElem, "CodigoMunicipio", String.valueOf(getCodMunicipioIncidencia(resumoServicos)));
		} else {
			setElementText(servicoElem, "CodigoMunicipio", String.valueOf(codMunicipioPrestacao.getCodigoIBGE()));
		}

		if (temTagExigibilidadeISS()) {
			setElementText(servicoElem, "ExigibilidadeISS", getNaturezaOperacaoExigibilidade());
		}

		resolverMunicipioIncidencia(servicoElem, resumoServicos);
		preencherValores(servicoElem, resumoServicos);
	}

	/**
	 * Fills only the taker's identification, RazaoSocial and address inside TomadorServico.
	 */
	@Override
	protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
		Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "TomadorServico");

		preencherIdentificacaoTomador(tomadorElem, tomador);
		setElementText(tomadorElem, "RazaoSocial", tomador.getRazaoSocial());
		preencherEnderedoTomador(tomadorElem, tomador);
	}
	
	@Override
	protected boolean removerPontoListaServico() {
		return true;
	}

}
