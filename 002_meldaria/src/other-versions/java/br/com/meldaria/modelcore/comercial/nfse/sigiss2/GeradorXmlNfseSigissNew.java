/*
 * Fills a GerarNfse XML template for a Sigiss-style layout. preencheDadosRPS writes provider
 * login, service, tax values, taxation nature, place codes, customer data, RPS identity and
 * substitution data into DescricaoRps. preencheDadosCancelamento writes login and note data into
 * DescricaoCancelaNota. Both get the company's NFS-e user and decoded password from
 * adicionarDadosLogin, and monetary values pass through alteraPontoPorVirgula before being
 * written. Retained ISS is allowed with only two natures; any other nature combined with retention
 * aborts generation with a registered error. Nature and special regime validation are both
 * disabled.
 */
package br.com.meldaria.modelcore.comercial.nfse.sigiss2;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaISSSigiss;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.comercial.nfse.enuns.TipoPessoa;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseSigissNew extends GeradorXmlNfse {

	/**
	 * Set at the start of preencheDadosRPS and read later for the cultural incentive flag; null
	 * until that method has run.
	 */
	protected Pessoa prestador;
	protected ResumoServicos resumoServicos;


	public GeradorXmlNfseSigissNew(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeSigiss2ResourceLoarder.class;
	}

	@Override
	protected String getNameFileRPSEnvioLote() {
		return "NFSe-template-GerarNfseEnvio.xml";
	}

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		prestador = getDadosPrestador();
		final DynamicVO cidadeTomadorVO = tomadorVO.asDymamicVO("Cidade");
		// This local, not the field of the same name, is what the rest of the method reads.
		ResumoServicos resumoServicos = getResumoDeServicos();
		Element rootElement = xmlDoc.getRootElement();

		// Every later lookup is relative to DescricaoRps, so the template must contain that
		// element.
		Element descricaoRpsElement = XMLUtils.SimpleXPath.selectSingleNode(rootElement, ".//DescricaoRps");

		setElementText(descricaoRpsElement, ".//ccm", empresaVO.asString("EmpresaFinanceiro.CCM"));
		setElementText(descricaoRpsElement, ".//cnpj", empresaVO.asString("CGC"));

		Map<String, String> dadosLogin = new HashMap<>();
		adicionarDadosLogin(dadosLogin);
		setElementText(descricaoRpsElement, ".//cpf", dadosLogin.get("cpf"));
		setElementText(descricaoRpsElement, ".//senha", dadosLogin.get("senha"));

		// Dots are stripped from the service list item, e.g. "7.02" becomes "702"; the item must
		// not be null.
		setElementText(descricaoRpsElement, ".//servico", resumoServicos.getItemLista().replace(".", ""));
		setElementText(descricaoRpsElement, ".//aliquota", alteraPontoPorVirgula(resumoServicos.getAliquotaISS()));

		// Both construction tags are written when either code exists, and a missing one is written
		// as an empty string.
		if (StringUtils.isNotEmpty(cabVO.asString("CODOBRA")) || StringUtils.isNotEmpty(cabVO.asString("CODART"))) {
			setElementText(descricaoRpsElement, ".//codigo_obra", StringUtils.getNullAsEmpty(cabVO.asString("CODOBRA")));
			setElementText(descricaoRpsElement, ".//obra_art", StringUtils.getNullAsEmpty(cabVO.asString("CODART")));
		}

		final String naturezaIss = getCodigoNaturezaOperacaoISS(cabVO);

		// Retention counts only when flagged and the ISS value is positive, e.g. flagged with ISS
		// 0.00 gives false.
		final boolean issRetido = resumoServicos.isIssRetido() && resumoServicos.getValorISS() > 0d;
		final double baseArredondada = BigDecimalUtil.getRoundedDouble(resumoServicos.getBaseISS(), 2);

		setElementText(descricaoRpsElement, ".//situacao", naturezaIss);
		setElementText(descricaoRpsElement, ".//valor", alteraPontoPorVirgula(resumoServicos.getValorServicos()));
		setElementText(descricaoRpsElement, ".//base", alteraPontoPorVirgula(baseArredondada));
		setElementText(descricaoRpsElement, ".//ir", alteraPontoPorVirgula(resumoServicos.getValorIRF()));
		setElementText(descricaoRpsElement, ".//pis", alteraPontoPorVirgula(resumoServicos.getValorPIS()));
		setElementText(descricaoRpsElement, ".//cofins", alteraPontoPorVirgula(resumoServicos.getValorCOFINS()));
		setElementText(descricaoRpsElement, ".//csll", alteraPontoPorVirgula(resumoServicos.getValorCSLL()));
		setElementText(descricaoRpsElement, ".//inss", alteraPontoPorVirgula(resumoServicos.getValorINSS()));

		if (issRetido && naturezaIss.equals(NaturezaISSSigiss.NAO_TRIBUTADA.getValue())) {
			setElementText(descricaoRpsElement, ".//retencao_iss", String.valueOf(alteraPontoPorVirgula(resumoServicos.getValorISSRetido())));
		}

		// The check runs after most tags are set, but the thrown exception stops generation, so
		// the partly filled document is not finished.
		if (issRetido && (!naturezaIss.equals(NaturezaISSSigiss.NAO_TRIBUTADA.getValue()) && !naturezaIss.equals(NaturezaISSSigiss.TRIBUTADO_TOMADOR.getValue()))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00753",
					new Exception(
							"Para o município de Londrina, é permitido a retenção de ISS no parceiro apenas quando a natureza da operação for 'nt' - Outro município ou 'tt' - Tributada no tomador."));
		}

		// Exempt nature writes "1" if the provider is a cultural incentivator, otherwise "2".
		if (NaturezaISSSigiss.ISENTA.getValue().equalsIgnoreCase(naturezaIss)) {
			setElementText(descricaoRpsElement, "incentivo_fiscal", prestador.getIncentivadorCultural()
					? "1" : "2");
		}

		// 9999999: código de município usado para o exterior
		final DynamicVO cidadePrestacaoVO = getCidadePrestacaoVO(resumoServicos);
		// Exportation forces the exterior code for both the service place and the incidence
		// municipality, ignoring cidadePrestacaoVO.
		if (NaturezaISSSigiss.EXPORTACAO.getValue().equalsIgnoreCase(naturezaIss)) {
			setElementText(descricaoRpsElement, "cod_municipio_prestacao_servico", "9999999");
		} else {
			setElementText(descricaoRpsElement, "cod_municipio_prestacao_servico",
					getCodigoLocalPrestacao(cidadePrestacaoVO));
		}

		// Tests the value returned by getCodMunicipioPrestacao, not the element just written
		// above.
		if (getCodMunicipioPrestacao().equals("9999999")) {
			setElementText(descricaoRpsElement, "cod_pais_prestacao_servico", getCodigoPais());
		}

		if (NaturezaISSSigiss.EXPORTACAO.getValue().equalsIgnoreCase(naturezaIss)) {
			setElementText(descricaoRpsElement, "cod_municipio_incidencia", "9999999");
		} else {
			setElementText(descricaoRpsElement, "cod_municipio_incidencia", getCodMunicipioIncidencia(resumoServicos));
		}

		setElementText(descricaoRpsElement, ".//descricaoNF", resumoServicos.getDescricao());

		// This local shadows the inherited tomadorVO and reads the partner from the note header,
		// while cidadeTomadorVO came from the inherited field.
		DynamicVO tomadorVO = cabVO.asDymamicVO("Parceiro");
		Integer tipoPessoa = null;
		// A TIPPESSOA other than "F" or "J" leaves tipoPessoa null and writes an empty
		// tomador_tipo; a null TIPPESSOA throws here.
		if (tomadorVO.asString("TIPPESSOA").equalsIgnoreCase("F")) {
			tipoPessoa = TipoPessoa.PESSOA_FISICA.getValue();
		} else  if (tomadorVO.asString("TIPPESSOA").equalsIgnoreCase("J")) {
			// A legal entity is classed by its city code: Londrina's IBGE code gives
			// JURIDICA_DO_MUNICIPIO, 9999999 gives JURIDICA_DE_FORA_PAIS, and any other code gives
			// JURIDICA_DE_FORA.
			if (MunicipioIBGE.LONDRINA.getValue() == cidadeTomadorVO.asInt("CODMUNFIS")) {
				tipoPessoa = TipoPessoa.JURIDICA_DO_MUNICIPIO.getValue();
			} else if (9999999 == cidadeTomadorVO.asInt("CODMUNFIS")) {
				tipoPessoa = TipoPessoa.JURIDICA_DE_FORA_PAIS.getValue();
			} else {
				tipoPessoa = TipoPessoa.JURIDICA_DE_FORA.getValue();
			}
		}

		setElementText(descricaoRpsElement, ".//tomador_tipo", tipoPessoa == null ? "" : tipoPessoa.toString());
		setElementText(descricaoRpsElement, ".//tomador_cnpj", tomadorVO.asString("CGC_CPF"));
		setElementText(descricaoRpsElement, ".//tomador_email", tomadorVO.asString("EMAIL"));
		setElementText(descricaoRpsElement, ".//tomador_ie", tomadorVO.asString("INSCESTADNAUF"));
		setElementText(descricaoRpsElement, ".//tomador_im", tomadorVO.asString("INSCMUN"));
		setElementText(descricaoRpsElement, ".//tomador_razao", tomadorVO.asString("RAZAOSOCIAL"));

		// An empty postal description counts as missing, and the street name is used instead.
		String enderecoTomador = StringUtils.getEmptyAsNull(tomadorVO.asString("Endereco.DESCRICAOCORREIO"));
		if (enderecoTomador == null) {
			enderecoTomador = tomadorVO.asString("Endereco.NOMEEND");
		}

		setElementText(descricaoRpsElement, ".//tomador_endereco", enderecoTomador);
		setElementText(descricaoRpsElement, ".//tomador_numero", tomadorVO.asString("NUMEND"));
		setElementText(descricaoRpsElement, ".//tomador_complemento",
				ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getEmptyAsNull(tomadorVO.asString("COMPLEMENTO"))));
		setElementText(descricaoRpsElement, ".//tomador_bairro", tomadorVO.asString("Bairro.NOMEBAI"));
		setElementText(descricaoRpsElement, ".//tomador_CEP", tomadorVO.asString("CEP"));
		// A null municipality or extension is passed on as null rather than converted.
		setElementText(descricaoRpsElement, ".//tomador_cod_cidade",
				cidadeTomadorVO.asBigDecimal("CODMUNFIS") != null ?
						cidadeTomadorVO.asBigDecimal("CODMUNFIS").toString() : null);
		setElementText(descricaoRpsElement, ".//tomador_fone", tomadorVO.asString("TELEFONE"));
		setElementText(descricaoRpsElement, ".//tomador_ramal",
				tomadorVO.asBigDecimal("RAMAL") != null ? tomadorVO.asBigDecimal("RAMAL").toString() : null);
		setElementText(descricaoRpsElement, ".//tomador_fax", tomadorVO.asString("FAX"));

		setElementText(descricaoRpsElement, ".//rps_num", String.valueOf(cabVO.asInt("NUMNOTA")));
		setElementText(descricaoRpsElement, ".//rps_serie", cabVO.asString("SERIENOTA"));
		setElementText(descricaoRpsElement, ".//rps_tipo", "1");
		// Day, month and year of DTNEG go in separate tags, e.g. day 7 of month 3 gives "07" and
		// "03".
		setElementText(descricaoRpsElement, ".//rps_dia", new SimpleDateFormat("dd").format(cabVO.asTimestamp("DTNEG")));
		setElementText(descricaoRpsElement, ".//rps_mes", new SimpleDateFormat("MM").format(cabVO.asTimestamp("DTNEG")));
		setElementText(descricaoRpsElement, ".//rps_ano", new SimpleDateFormat("yyyy").format(cabVO.asTimestamp("DTNEG")));

		// A missing NUNOTASUB reads as zero; any other value marks a substitute note, which gets
		// both substitution tags.
		final BigDecimal nunotasub = cabVO.asBigDecimalOrZero("NUNOTASUB");
		final boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);
		if (ehNotaSubstituta) {

			setElementText(descricaoRpsElement, ".//nfse_substituida", String.valueOf(nunotasub));
			setElementText(descricaoRpsElement, ".//rps_substituido", String.valueOf(getRpsSubstituido(nunotasub)));

		}
	}

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
		Element cancelarElement = xmlDoc.getRootElement();

		Element dadosCancelaNotaElement = XMLUtils.SimpleXPath.selectSingleNode(cancelarElement,
				".//DescricaoCancelaNota");
		Map<String, String> params = new HashMap<>();
		// Fills the same "cpf" and "senha" keys used for RPS generation.
		adicionarDadosLogin(params);

		setElementText(dadosCancelaNotaElement, ".//ccm", empresaVO.asString("EmpresaFinanceiro.CCM"));
		setElementText(dadosCancelaNotaElement, ".//cnpj", empresaVO.asString("CGC"));
		setElementText(dadosCancelaNotaElement, ".//cpf", params.get("cpf"));
		setElementText(dadosCancelaNotaElement, ".//senha", params.get("senha"));
		setElementText(dadosCancelaNotaElement, ".//nota", cabVO.asString("NUMNFSE"));
		// The motivo argument is written as given, as the cancellation code.
		setElementText(dadosCancelaNotaElement, ".//cod_cancelamento", motivo);
		setElementText(dadosCancelaNotaElement, ".//email", tomadorVO.asString("EMAIL"));
	}

	@Override
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
		// Null, paired with validaNaturezaOperacaoExigibilidade returning false.
		return null;
	}

	@Override
	protected boolean validaNaturezaOperacaoExigibilidade() {
		return false;
	}

	@Override
	protected boolean validaRegimeEspecialTributacao() {
		return false;
	}

	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		return null;
	}

	/**
	 * Puts the company's NFS-e user under "cpf" and its password, stored in Base64 and decoded by
	 * decodeBase64SenhaNFSe, under "senha"; both callers read back only these two keys.
	 */
	private void adicionarDadosLogin(Map params) throws Exception {
		String cpf = empresaVO.asString("EmpresaFinanceiro.USUARIONFSE");
		String senha = decodeBase64SenhaNFSe(empresaVO.asString("EmpresaFinanceiro.SENHANFSE"));
		params.put("cpf", cpf);
		params.put("senha", senha);
	}


	}
