/*
 * Fills a template XML for an ABRASF 1.00 RPS, and its cancellation request, with values taken
 * from the parent's header record cabVO and the company records empresaVO and empresaFinanceiroVO.
 * preencheDadosRPS is the entry point. It finds the Rps and InfRps elements and gathers the
 * service summary, provider and taker once. It then writes identification, date and flags, and
 * hands InfRps to the fill methods for service, provider, taker, intermediary and civil
 * construction. Many small protected boolean hooks return fixed defaults that decide whether a
 * template tag is filled or removed, so a subclass changes the layout by overriding one hook.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public abstract class GeradorXmlNfseAbrasf100 extends GeradorXmlNfse {

	/**
	 * Used only by preencherCpfCnpj to choose between the Cnpj and Cpf tags.
	 */
	private NfseUtils nfseUtils = new NfseUtils();

	public GeradorXmlNfseAbrasf100(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		final Element rootElem = xmlDoc.getRootElement();
		Element rpsElem = getRpsElement(rootElem);
		Element infRpsElem = SimpleXPath.selectSingleNode(rpsElem, "InfRps");
		// The summary, provider and taker are built once here and passed down, so every fill
		// method below works from the same data.
		ResumoServicos resumoServicos = getResumoDeServicos();
		Pessoa prestador = getDadosPrestador();
		Pessoa tomador = getDadosTomador();

		// Tags searched with ".//" from rpsElem can be found anywhere under Rps, while the fill
		// methods called later select direct children of InfRps.
		setIdAttributeId(rpsElem);
		preencherIdentificacaoRPs(rpsElem);
		setDataEmissao(rpsElem);
		setElementText(rpsElem, ".//NaturezaOperacao", this.getNaturezaOperacaoExigibilidade());
		// Defaults to true; a subclass returning false leaves the RegimeEspecialTributacao
		// template tag untouched.
		if (temRegimeEspecial()) {
			resolverRegimeEspecial(infRpsElem);
		}
		// The codes follow the convention used throughout this class: "1" means yes and "2" means
		// no.
		setElementText(rpsElem, ".//OptanteSimplesNacional", empresaVO.asBoolean("SIMPLES") ? "1" : "2");
		setElementText(rpsElem, ".//IncentivadorCultural", prestador.getIncentivadorCultural() ? "1" : "2");
		setElementText(rpsElem, ".//Status", "1");

		// By default (false) resolverRpsSubstituido either fills or removes the RpsSubstituido
		// block; a subclass returning true keeps the template's block as it is.
		if (!usarTemplateRpsSubstituido()) {
			resolverRpsSubstituido(infRpsElem);
		}

		preencherServico(infRpsElem, resumoServicos);
		preencherPrestador(infRpsElem, prestador);
		preencherTomador(infRpsElem, tomador);
		preencherIntermediarioServico(infRpsElem);
		preencherConstrucaoCivil(infRpsElem);
	}

	protected boolean temRegimeEspecial() {
		return true;
	}

	protected boolean usarTemplateRpsSubstituido() {
		return false;
	}

	protected void resolverRegimeEspecial(Element infRpsElem) throws Exception {
		// The tag and the regime value are handed to setElementSeNuloRemove, as is done for the
		// other optional tags in this class.
		setElementSeNuloRemove(infRpsElem, "RegimeEspecialTributacao", getRegimeEspecialTributacao());
	}

	protected void preencherConstrucaoCivil(Element rpsElem) throws Exception {
		// Either code keeps the block, and a missing code is written as an empty string. For
		// example, CODOBRA "123" with CODART null gives CodigoObra "123" and Art "".
		if (StringUtils.isNotEmpty(cabVO.asString("CODOBRA")) || StringUtils.isNotEmpty(cabVO.asString("CODART"))) {
			setElementText(rpsElem, ".//" + construcaoCivilTagName() + "/CodigoObra",
					StringUtils.getNullAsEmpty(cabVO.asString("CODOBRA")));
			setElementText(rpsElem, ".//" + construcaoCivilTagName() + "/Art",
					StringUtils.getNullAsEmpty(cabVO.asString("CODART")));
		} else {
			// When both codes are empty, the whole block is dropped from InfRps instead of being
			// left blank.
			XMLUtils.removeChildIgnoringNameSpace(rpsElem, construcaoCivilTagName());
		}
	}

	/**
	 * Subclasses whose layout uses another element name override this; both the fill path and the
	 * removal path above use it.
	 */
	protected String construcaoCivilTagName() {
		return "ConstrucaoCivil";
	}

	protected void preencherIntermediarioServico(Element infRpsElem) {
		// This base class never sends an intermediary, so the template block is always removed.
		XMLUtils.removeChildIgnoringNameSpace(infRpsElem, "IntermediarioServico");
	}

	protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
		Element tomadorElem = SimpleXPath.selectSingleNode(rpsElem, "Tomador");

		preencherIdentificacaoTomador(tomadorElem, tomador);

		setElementText(tomadorElem, "RazaoSocial", tomador.getRazaoSocial());

		preencherEnderedoTomador(tomadorElem, tomador);

		preencherContatoTomador(tomadorElem, tomador);
	}

	protected void preencherContatoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
		// Contato is dropped only when both values are null; an empty string still counts as
		// present and keeps the block.
		if (tomador.getTelefone() == null && tomador.getEmail() == null) {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "Contato");
		} else {
			Element contatoElem = SimpleXPath.selectSingleNode(tomadorElem, "Contato");

			setElementSeNuloRemove(contatoElem, "Telefone", tomador.getTelefone());
			setElementSeNuloRemove(contatoElem, "Email", tomador.getEmail());
		}
	}

	protected void preencherEnderedoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
		Element enderecoElem = SimpleXPath.selectSingleNode(tomadorElem, "Endereco");

		// The taker is expected to carry an address, because its getters are called without a null
		// check.
		Endereco endereco = tomador.getEndereco();

		setElementText(enderecoElem, "Endereco", endereco.getLogradouro());
		setElementText(enderecoElem, "Numero", endereco.getNumero());
		setElementSeNuloRemove(enderecoElem, "Complemento", endereco.getComplemento());
		setElementText(enderecoElem, "Bairro", endereco.getBairro());
		setElementText(enderecoElem, "CodigoMunicipio", endereco.getCodigoMunicipio());
		setElementText(enderecoElem, "Uf", endereco.getUf());

		if (temTagCodigoPais()) {
			setElementText(enderecoElem, "CodigoPais", getCodigoPais());
		}

		// By default Cep is removed exactly when the taker is foreign, via
		// removeCepEnderecoTomador.
		if (removeCepEnderecoTomador()) {
			XMLUtils.removeChildIgnoringNameSpace(enderecoElem, "Cep");
		} else {
			setElementText(enderecoElem, "Cep", endereco.getCep());
		}

	}

	protected boolean removeCepEnderecoTomador() {
		return ehTomadorEstrangeiro();
	}

	protected boolean temTagCodigoPais() {
		return true;
	}

	protected void preencherIdentificacaoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
		Element identificacaoTomadorElem = SimpleXPath.selectSingleNode(tomadorElem, "IdentificacaoTomador");

		// The block is removed only when both identifiers are null. Otherwise CpfCnpj is required,
		// so a taker with only InscricaoMunicipal reaches preencherCpfCnpj with null and an
		// exception is raised.
		if (tomador.getCpfCnpj() == null && tomador.getInscricaoMunicipal() == null) {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "IdentificacaoTomador");
		} else {
			preencherCpfCnpj(SimpleXPath.selectSingleNode(identificacaoTomadorElem, "CpfCnpj"), tomador.getCpfCnpj());

			setElementSeNuloRemove(identificacaoTomadorElem, "InscricaoMunicipal", tomador.getInscricaoMunicipal());
		}

	}

	protected void preencherCpfCnpj(Element elemento, String valor) throws Exception {
		// A null document number is registered with SKError and rethrown, which stops the XML
		// generation.
		if (valor == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01439",
					new Exception("Valor para preencher a tag 'CpfCnpj' esta NULO."));
		}

		// Exactly one of Cnpj and Cpf stays in the element: the tag that receives the value is
		// filled, and the other is removed.
		if (nfseUtils.ehCnpj(valor)) {
			setElementText(elemento, "Cnpj", valor);
			XMLUtils.removeChildIgnoringNameSpace(elemento, "Cpf");
		} else {
			setElementText(elemento, "Cpf", valor);
			XMLUtils.removeChildIgnoringNameSpace(elemento, "Cnpj");
		}

	}

	protected void preencherPrestador(Element rpsElem, Pessoa prestador) throws Exception {
		Element prestadorElem = SimpleXPath.selectSingleNode(rpsElem, "Prestador");

		// The provider's number always goes into Cnpj, without the Cpf/Cnpj choice made for the
		// taker.
		setElementText(prestadorElem, "Cnpj", prestador.getCpfCnpj());
		setElementText(prestadorElem, "InscricaoMunicipal", prestador.getInscricaoMunicipal());
	}

	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		Element servicoElem = SimpleXPath.selectSingleNode(rpsElem, "Servico");
		// Fetched up front but only read in the final else branch, when the incidence municipality
		// is not used.
		CodigoMunicipio codMunicipioPrestacao = getCodMunicipioPrestacao();

		preencherValores(servicoElem, resumoServicos);
		preencherItemListaServico(servicoElem, resumoServicos);
		if (temCodigoCnae()) {
			// With exibeCnaeComNoveDigitos true, the CNAE is passed through padr with "0" to nine
			// characters; otherwise it is written as stored.
			setElementText(servicoElem, ".//CodigoCnae",
					(exibeCnaeComNoveDigitos(cabVO)) ? StringUtils.padr(resumoServicos.cnae, 9, "0")
							: resumoServicos.cnae);
		}
		setElementText(servicoElem, ".//Discriminacao", resumoServicos.descricaoServicos);

		if (temCodigoTributacaoMunicipio()) {
			// The outer hook decides whether this layout has the tag at all; the inner hook
			// removes it from the template when the layout has the tag but it must not be sent.
			if (removeCodigoTributacaoMunicipio()) {
				XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoTributacaoMunicipio");
			} else {
				setElementText(servicoElem, ".//CodigoTributacaoMunicipio", resumoServicos.codTribMun);
			}
		}

		// The default writes the incidence municipality computed from the summary; overriding this
		// to false writes the IBGE code of the place of service instead.
		if (usaCodigoMunicipioIncidenciaParaCodigoMunicipio()) {
			setElementText(servicoElem, ".//CodigoMunicipio",
					String.valueOf(getCodMunicipioIncidencia(resumoServicos)));
		} else {
			setElementText(servicoElem, ".//CodigoMunicipio", String.valueOf(codMunicipioPrestacao.getCodigoIBGE()));
		}

	}

	protected boolean temCodigoTributacaoMunicipio() {
		return true;
	}

	protected boolean temCodigoCnae() {
		return true;
	}

	protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// With the hook on, "14.01" becomes "1401"; by default the item is written with its dot.
		if (removerPontoListaServico()) {
			setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista().replace(".", ""));
		} else {
			setElementText(servicoElem, ".//ItemListaServico", resumoServicos.itemLista);
		}

	}

	protected boolean removerPontoListaServico() {
		return false;
	}

	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		Element valoresElem = SimpleXPath.selectSingleNode(servicoElem, "Valores");

		// Monetary amounts all go through getDecimalFormatValor from the parent, so their
		// precision is set in one place.
		setElementText(valoresElem, ".//ValorServicos",
				getDecimalFormatValor().format(resumoServicos.valorServicos));
		setElementText(valoresElem, ".//ValorDeducoes", getDecimalFormatValor().format(resumoServicos.deducoesISS));
		setElementText(valoresElem, ".//ValorPis", getDecimalFormatValor().format(resumoServicos.valorPIS));
		setElementText(valoresElem, ".//ValorCofins", getDecimalFormatValor().format(resumoServicos.valorCOFINS));
		setElementText(valoresElem, ".//ValorInss", getDecimalFormatValor().format(resumoServicos.valorINSS));
		setElementText(valoresElem, ".//ValorIr", getDecimalFormatValor().format(resumoServicos.valorIRF));
		setElementText(valoresElem, ".//ValorCsll", getDecimalFormatValor().format(resumoServicos.valorCSLL));
		// "1" marks the ISS as withheld and "2" as not withheld.
		setElementText(valoresElem, ".//IssRetido", (resumoServicos.issRetido) ? "1" : "2");
		if (removeValorIss(resumoServicos)) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
		} else {
			setElementText(valoresElem, ".//ValorIss", getDecimalFormatValor().format(resumoServicos.valorISS));
		}

		if (removeValorIssRetido(resumoServicos)) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIssRetido");
		} else {
			setElementText(valoresElem, ".//ValorIssRetido",
					getDecimalFormatValor().format(resumoServicos.valorISSRetido));
		}

		resolverOutrasRetencoes(valoresElem, resumoServicos);
		// The base comes from getBaseCalculo, which can recompute it from services minus
		// deductions and discount instead of using baseISS.
		setElementText(valoresElem, ".//BaseCalculo", getDecimalFormatValor().format(getBaseCalculo(resumoServicos)));
		setElementText(valoresElem, ".//Aliquota", getDecimalFormatAliquota().format(getAliquota(resumoServicos)));
		setElementText(valoresElem, ".//ValorLiquidoNfse",
				getDecimalFormatAliquota().format(resumoServicos.valorTotalLiq));

		resolverDescontoIncondicionado(valoresElem, resumoServicos);

		// Defaults to false, so DescontoCondicionado is always written, even when the value is
		// zero.
		if (removeDescontoCondicionado()) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "DescontoCondicionado");
		} else {
			setElementText(valoresElem, ".//DescontoCondicionado",
					getDecimalFormatAliquota().format(resumoServicos.valorDescontoCondicionado));
		}

	}

	protected boolean removeDescontoCondicionado() {
		return false;
	}

	protected boolean removeValorIss(ResumoServicos resumoServicos) {
		return false;
	}

	protected boolean removeValorIssRetido(ResumoServicos resumoServicos) {
		return false;
	}

	protected void resolverDescontoIncondicionado(Element valoresElem, ResumoServicos resumoServicos) throws Exception {
	    // The company-side flag CONSVLRLIQNFSE zeroes the unconditioned discount here.
	    // getValorDescontoIncondicionado reads the same flag, so the tag and the computed base
	    // stay consistent.
	    double valorDescontoIncodicionado = resumoServicos.valorDescontoIncodicionado;
	    
		if ("S".equals(cabVO.asString("Empresa.EmpresaFinanceiro.CONSVLRLIQNFSE"))) {
		    valorDescontoIncodicionado = 0.0;
		}
		
		setElementText(valoresElem, ".//DescontoIncondicionado", getDecimalFormatAliquota().format(valorDescontoIncodicionado));
	}

	protected double getAliquota(ResumoServicos resumos) {
		// The aliquota is sent as stored when the company's fiscal municipality code appears in
		// paramMunicipiosAliquotaPercentual; otherwise it is sent as a fraction. For example, 5.0
		// becomes 0.05.
		if (StringUtils.isNotEmpty(paramMunicipiosAliquotaPercentual) && paramMunicipiosAliquotaPercentual
				.contains(String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS")))) {
			return resumos.aliquotaISS;
		}
		return resumos.aliquotaISS / 100.0;
	}

	protected double getBaseCalculo(ResumoServicos resumoServicos) {
		// With SERNAOTRIBBASEISS set, the base is recomputed: services 1000, deductions 100 and
		// discount 50 give 850. Otherwise baseISS from the summary is used unchanged.
		return (empresaFinanceiroVO.asBoolean("SERNAOTRIBBASEISS"))
				? resumoServicos.valorServicos - resumoServicos.deducoesISS
						- getValorDescontoIncondicionado(resumoServicos)
				: resumoServicos.baseISS;
	}

	protected double getValorDescontoIncondicionado(ResumoServicos resumoServicos) {
		// Returns zero when the values are taken as net, which keeps the discount out of the
		// recomputed base.
		if (empresaFinanceiroVO.asBoolean("CONSVLRLIQNFSE")) {
			return 0.0;
		}

		return resumoServicos.valorDescontoIncodicionado;
	}

	protected void resolverOutrasRetencoes(Element valoresElem, ResumoServicos resumoServicos) throws Exception {
		// The tag is removed only when a subclass turns the hook on and the amount is zero or
		// negative; otherwise it is written, even as zero.
		if (this.removeOutrasRetencoesSeZero() && resumoServicos.valorOutrasRetencoes <= 0.0) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "OutrasRetencoes");
		} else {
			setElementText(valoresElem, ".//OutrasRetencoes",
					this.getDecimalFormatValor().format(resumoServicos.valorOutrasRetencoes));
		}
	}

	protected boolean removeOutrasRetencoesSeZero() {
		return false;
	}

	protected void resolverRpsSubstituido(Element rpsElem) throws Exception {
		BigDecimal nunotasub = cabVO.asBigDecimal("NUNOTASUB");
		// NUNOTASUB different from zero marks this note as a replacement for an earlier one.
		boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);
		DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
		CidadeComSubstituicaoNfse cidadeComSubstituicaoNfse = new CidadeComSubstituicaoNfse(cidadeVO);
		boolean essaCidadeTemSubstituicaoDeNfse = cidadeComSubstituicaoNfse.isSubstituicaoNfse();
		GeradorXmlNfse.IdentificacaoRPS rpsSubstituido = getRpsSubstituido(nunotasub);

		// All three conditions must hold: the note is a replacement, the company's city supports
		// substitution, and the replaced RPS was found. In any other case the RpsSubstituido block
		// is removed.
		if (ehNotaSubstituta && essaCidadeTemSubstituicaoDeNfse && rpsSubstituido != null) {
			setElementText(rpsElem, ".//RpsSubstituido/Numero", rpsSubstituido.numero);
			setElementText(rpsElem, ".//RpsSubstituido/Serie", rpsSubstituido.serie);
			setElementText(rpsElem, ".//RpsSubstituido/Tipo", rpsSubstituido.tipo);
		} else {
			removerRpsSubstituido(rpsElem);
		}

	}

	protected void removerRpsSubstituido(Element infRpsElem) {
		XMLUtils.removeChildIgnoringNameSpace(infRpsElem, "RpsSubstituido");
	}

	protected void setDataEmissao(Element rpsElem) throws Exception {
		// DTNEG is written with the pattern from getDateFormat, which here is
		// yyyy-MM-dd'T'HH:mm:ss with no time zone.
		setElementText(rpsElem, ".//DataEmissao", getDateFormat().format(cabVO.asTimestamp("DTNEG")));
	}

	protected void preencherIdentificacaoRPs(Element rpsElem) throws Exception {
		setElementText(rpsElem, ".//IdentificacaoRps/Numero", String.valueOf(cabVO.asInt("NUMNOTA")));
		// Tipo is "3" for a fiscal coupon and "1" otherwise.
		setElementText(rpsElem, ".//IdentificacaoRps/Tipo", (this.ehCupomFiscal()) ? "3" : "1");
		setElementText(rpsElem, ".//IdentificacaoRps/Serie", cabVO.asString("SERIENOTA"));
	}

	protected void setIdAttributeId(Element rpsElem) {
		Element infRpsElem = SimpleXPath.selectSingleNode(rpsElem, ".//InfRps");

		// The Id combines a fixed prefix with the parent's indiceRps, so indiceRps 2 gives
		// "rps:2".
		infRpsElem.setAttribute("Id", "rps:" + indiceRps);
	}

	protected Element getRpsElement(Element rootElem) {
		return SimpleXPath.selectSingleNode(rootElem, ".//Rps");
	}

	@Override
	protected DateFormat getDateFormat() {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// callers.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
		// A cancellation fills the NFS-e number, the company's CNPJ and municipal registration,
		// the municipality and the reason code given by the caller.
		setElementText(xmlDoc.getRootElement(), ".//IdentificacaoNfse/Numero", cabVO.asString("NUMNFSE"));
		setElementText(xmlDoc.getRootElement(), ".//Cnpj", empresaVO.asString("CGC"));
		setElementText(xmlDoc.getRootElement(), ".//InscricaoMunicipal", empresaVO.asString("INSCMUN"));
		
		// By default the hook is false, so the IBGE code of the place of service is used through
		// getCodigoMunicipioParaCancelamento.
		if(getCodMunicipioEmpresa()) {
			setElementText(xmlDoc.getRootElement(), ".//CodigoMunicipio", getCodigoMunicipioPrestador());
		} else {		
			setElementText(xmlDoc.getRootElement(), ".//CodigoMunicipio", getCodigoMunicipioParaCancelamento());
		}
		
		setElementText(xmlDoc.getRootElement(), ".//CodigoCancelamento", motivo);
	}

	protected boolean getCodMunicipioEmpresa() {
		return false;
	}

	protected String getCodigoMunicipioParaCancelamento() {
		return String.valueOf(getCodMunicipioPrestacao().getCodigoIBGE());
	}

	@Override
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
		// These natures of operation are the ones this layout accepts when the parent validates
		// the chosen value, since validaNaturezaOperacaoExigibilidade returns true.
		return Arrays.asList(NaturezaOperacaoExigibilidade.TRIBUTACAO_NO_MUNICIPIO,
				NaturezaOperacaoExigibilidade.TRIBUTACAO_FORA_DO_MUNICIPIO, NaturezaOperacaoExigibilidade.ISENCAO,
				NaturezaOperacaoExigibilidade.IMUNE_EXPORTACAO,
				NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL,
				NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO);
	}

	@Override
	protected boolean validaNaturezaOperacaoExigibilidade() {
		return true;
	}

	@Override
	protected boolean validaRegimeEspecialTributacao() {
		return true;
	}

	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		// These special tax regimes are accepted by the parent's validation, which
		// validaRegimeEspecialTributacao turns on.
		return Arrays.asList(RegimeEspecial.MICROEMPRESA_MUNICIPAL, RegimeEspecial.ESTIMATIVA,
				RegimeEspecial.SOCIEDADE_DE_PROFISSIONAIS, RegimeEspecial.COOPERATIVA, RegimeEspecial.MEI,
				RegimeEspecial.ME_EPP);
	}

	protected boolean removeCodigoTributacaoMunicipio() {
		return false;
	}

	protected boolean usaCodigoMunicipioIncidenciaParaCodigoMunicipio() {
		return true;
	}

	protected boolean enviaAliquotaISS(ResumoServicos resumoServicos) throws Exception {
		return true;
	}

	@Override
	protected boolean permiteNaoInformarRegimeEspecial() {
		return true;
	}

}
