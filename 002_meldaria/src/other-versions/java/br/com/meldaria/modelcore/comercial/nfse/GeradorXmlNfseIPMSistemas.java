/*
 * Builds the RPS (provisional service receipt) XML for the IPM Sistemas NFS-e layout, filling a
 * template document held in rpsElement from the note header, company, taker and service rows.
 * preencheDadosRPS is the issuing entry point: it computes one ResumoServicos and passes it to the
 * value, item and payment steps so that totals, per-item tax situation and ISS withholding agree.
 * preencheDadosCancelamento is the cancelling entry point: it reparses the RPS XML stored for the
 * note and copies its values into the cancellation template, marking it as cancelled. Municipality
 * codes from the issuing company's city switch several layout details, such as discount handling,
 * unit codes, series and payment installments.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.enuns.LocalTributacao;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.comercial.nfse.ipmsistemas.NFSeIPMSistemasResourceLoarder;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseIPMSistemas extends GeradorXmlNfse {

	/**
	 * Decides, through TipoDescricaoNFSe, whether item observations are appended to the item
	 * description; it falls back to 0 when parameter loading fails.
	 */
	private int paramDescricaoNFSe;
	private String paramConversaoUnidadeIpmSistemasNFSe;
	/**
	 * BigDecimal municipality codes parsed from a comma-separated parameter; only cities in this
	 * list get the forma_pagamento section.
	 */
	private Collection paramCodigosIBGENFSe;
	/**
	 * Raw parameter text searched by substring in validarNFSeComSerie to decide whether serie_nfse
	 * is sent.
	 */
	private String paramCodigosIBGEGComSerie;

	public static final String PESSOA_FISICA = "F";
	public static final String PESSOA_JURIDICA = "J";
	public static final String TRIBUTADO_TOMADOR = "0";
	public static final String TRIBUTADO_PRESTADOR = "1";
	public static final String CANCELADA = "C";

	public static final Locale BRAZIL = new Locale("pt", "BR");
	public static final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
	/**
	 * Two fixed decimals with a comma separator and no grouping, so 1234.5 is written as "1234,50"
	 * and 0 as "0,00".
	 */
	public static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);

	/**
	 * Numeric values that getSituacaoTributaria writes into situacao_tributaria; the method
	 * returns the literals rather than these names.
	 */
	public interface SituacaoTributaria {
		public static final int TRIBUTADO_INTEGRALMENTE = 0;
		public static final int TRIBUTADO_INTEGRALMENTE_ISSRF = 1;
		public static final int TRIBUTADO_INTEGRALMENTE_ST = 2;
		public static final int TRIBUTADO_REDUCAO_BASE = 3;
		public static final int TRIBUTADO_REDUCAO_BASE_ISSRF = 4;
		public static final int TRIBUTADO_REDUCAO_BASE_ST = 5;
		public static final int ISENTA = 6;
		public static final int IMUNE = 7;
		public static final int NAO_TRIBUTADA_ISS_REGIME_FIXO = 8;
		public static final int NAO_TRIBUTADA_ISS_REGIME_ESTIMATIVA = 9;
		public static final int NAO_TRIBUTADA_ISS_CONSTRUCAO_CIVIL = 10;
		public static final int NAO_TRIBUTADA_ATO_COOPERADO = 15;
	}

	public GeradorXmlNfseIPMSistemas(DynamicVO cabVO) {
		super(cabVO);
		// Runs after the superclass constructor so that the parameter fields are set before any
		// filling method reads them.
		carregarParametrosIPMSistemas();
	}

	private void carregarParametrosIPMSistemas() {
		// The parameters are read in order; if any read or parse throws, for example a non-numeric
		// token in the IBGE list, only paramDescricaoNFSe is reset, and fields not yet assigned
		// stay null.
		try {
			paramDescricaoNFSe = ((BigDecimal) MGECoreParameter.getParameter("com.nfse.obsite.rps")).intValue();
			paramConversaoUnidadeIpmSistemasNFSe = MGECoreParameter.getParameterAsString("com.nfse.conversao.unid.ipm.sistemas");
			paramCodigosIBGENFSe = buildListFromString((String) MGECoreParameter.getParameter("mgeos.codigo.ibge.enviar.forma.pgto.nfse"));
			paramCodigosIBGEGComSerie = MGECoreParameter.getParameterAsString("com.nfse.codigo.ibge.com.serie");
		} catch (Exception e) {
			paramDescricaoNFSe = 0;
		}
	}

	protected Class getClassResourceLoarder() {
		return NFSeIPMSistemasResourceLoarder.class;
	}

	/**
	 * Fills the sections in a fixed order using one services summary; preencherItens closes the
	 * jdbc session in its finally block, and preencherFormaPagamento, which runs after it,
	 * receives jdbc but does not query it.
	 */
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		ResumoServicos resumoServicos = getResumoDeServicos();
		preencherDadosPrestador();
		preencherDadosTomador();
		preencherDadosRPS();
		preencherDadosValores(resumoServicos);
		preencherItens(jdbc, resumoServicos);
		preencherFormaPagamento(jdbc, resumoServicos);
	}

	protected void preencherDadosPrestador() throws Exception {
		Pessoa prestador = getDadosPrestador();
		Endereco enderecoPrestador = getEnderecoPrestador();

		// Only the CPF/CNPJ and the SIAFI city code are filled for the provider; any other
		// provider fields keep their template content.
		Element prestadorElem = (Element)XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "prestador");

		setElementText(prestadorElem, "cpfcnpj", prestador.getCpfCnpj());
		setElementText(prestadorElem, "cidade", enderecoPrestador.getCodigoMunicipioSiafi());
	}

	protected void preencherDadosTomador() throws Exception {
		Pessoa tomador = getDadosTomador();
		Endereco enderecoTomador = tomador.getEndereco();

		Element prestadorElem = (Element)XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "tomador");

		String cpfCnpj = tomador.getCpfCnpj();
		// A document longer than 11 characters is typed as legal entity "J", otherwise natural
		// person "F" (the same values as PESSOA_JURIDICA and PESSOA_FISICA); for example a
		// 14-digit CNPJ gives "J" and an 11-digit CPF gives "F".
		if (StringUtils.isNotEmpty(cpfCnpj)) {
			if (cpfCnpj.length() > 11) {
				setElementText(prestadorElem, "tipo", "J");
			} else {
				setElementText(prestadorElem, "tipo", "F");
			}
			setElementText(prestadorElem, "cpfcnpj", cpfCnpj);
		}

		// Each optional taker field is written only when non-empty, so empty values leave the
		// template element untouched.
		String inscEstadual = tomador.getInscricaoEstadual();
		if (StringUtils.isNotEmpty(inscEstadual)) {
			setElementText(prestadorElem, "ie", inscEstadual);
		}

		String razaoSocial = tomador.getRazaoSocial();
		if (StringUtils.isNotEmpty(razaoSocial)) {
			setElementText(prestadorElem, "nome_razao_social", razaoSocial);
		}

		String logradouro = enderecoTomador.getLogradouro();
		if (StringUtils.isNotEmpty(logradouro)) {
			setElementText(prestadorElem, "logradouro", logradouro);
		}

		String email = tomador.getEmail();
		if (StringUtils.isNotEmpty(email)) {
			setElementText(prestadorElem, "email", email);
		}

		String complemento = enderecoTomador.getComplemento();
		if (StringUtils.isNotEmpty(complemento)) {
			setElementText(prestadorElem, "complemento", complemento);
		}

		String bairro = enderecoTomador.getBairro();
		if (StringUtils.isNotEmpty(bairro)) {
			setElementText(prestadorElem, "bairro", bairro);
		}

		String codigoMunicipioSiafi = enderecoTomador.getCodigoMunicipioSiafi();
		if (StringUtils.isNotEmpty(codigoMunicipioSiafi)) {
			setElementText(prestadorElem, "cidade", codigoMunicipioSiafi);
		}

		String cep = enderecoTomador.getCep();
		if (StringUtils.isNotEmpty(cep)) {
			setElementText(prestadorElem, "cep", cep);
		}

		String fone = tomador.getTelefone();
		// The phone is split on single spaces: "47 33334444" gives DDD "47" and number "33334444",
		// a value with no space goes entirely into fone_comercial, and any third part is dropped.
		if (StringUtils.isNotEmpty(fone)) {
			String[] dadosTel = fone.trim().split(" ");
			if (dadosTel.length > 1) {
				setElementText(prestadorElem, "ddd_fone_comercial", dadosTel[0]);
				setElementText(prestadorElem, "fone_comercial", dadosTel[1]);
			} else {
				setElementText(prestadorElem, "fone_comercial", dadosTel[0]);
			}
		}
	}

	private void preencherDadosRPS() throws Exception {
		Element rps = (Element)XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "rps");

		// The emission date and time come from the current clock, not from the note's own dates;
		// NUMNOTA becomes the receipt number and a null series becomes an empty string.
		Timestamp now = TimeUtils.getNow();
		setElementText(rps, "nro_recibo_provisorio", String.valueOf(this.cabVO.asInt("NUMNOTA")));
		setElementText(rps, "serie_recibo_provisorio", StringUtils.getNullAsEmpty(this.cabVO.asString("SERIENOTA")));
		setElementText(rps, "data_emissao_recibo_provisorio", StringUtils.formatTimestamp(now, "dd/MM/yyyy"));
		setElementText(rps, "hora_emissao_recibo_provisorio", StringUtils.formatTimestamp(now, "HH:mm:ss"));
	}

	protected void preencherDadosValores(ResumoServicos resumoServicos) throws Exception {
		Element nf = (Element)XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "nf");

		String serieNota = this.cabVO.asString("SERIENOTA");
		// The series is sent only when the note has one and the company's municipality is listed
		// in the series parameter; otherwise the element is removed so no empty tag is sent.
		if ((StringUtils.isNotEmpty(serieNota)) && (validarNFSeComSerie())) {
			setElementText(nf, "serie_nfse", serieNota);
		} else {
			XMLUtils.removeChildIgnoringNameSpace(nf, "serie_nfse");
		}

		// Bento Gonçalves leaves the unconditional discount out of the total; for services 1000,
		// discount 50 and ISS deductions 100, the total is "900,00" there and "850,00" elsewhere,
		// rounded to two places.
		if (this.empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.BENTO_GONCALVES.getValue()) {
			setElementText(nf, "valor_total", dfValor2_pt.format(BigDecimalUtil.getRoundedDouble(resumoServicos.valorServicos - resumoServicos.deducoesISS, 2)));
		} else {
			setElementText(nf, "valor_total",
					dfValor2_pt.format(BigDecimalUtil.getRoundedDouble(resumoServicos.valorServicos - resumoServicos.valorDescontoIncodicionado - resumoServicos.deducoesISS, 2)));
		}

		setElementText(nf, "valor_desconto", dfValor2_pt.format(resumoServicos.valorDescontoIncodicionado));
		setElementText(nf, "valor_ir", dfValor2_pt.format(resumoServicos.valorIRF));
		setElementText(nf, "valor_inss", dfValor2_pt.format(resumoServicos.valorINSS));
		setElementText(nf, "valor_contribuicao_social", dfValor2_pt.format(resumoServicos.valorCSLL));
		// The RPS value is always written as "0,00".
		setElementText(nf, "valor_rps", dfValor2_pt.format(0L));
		setElementText(nf, "valor_pis", dfValor2_pt.format(resumoServicos.valorPIS));
		setElementText(nf, "valor_cofins", dfValor2_pt.format(resumoServicos.valorCOFINS));
		String observacao = getObservacaoCabecalhoNota();
		if (StringUtils.isNotEmpty(observacao)) {
			setElementText(nf, "observacao", observacao);
		}
	}

	protected void preencherItens(JdbcWrapper jdbc, ResumoServicos resumoServicos) throws Exception {
		NativeSql queItens = null;
		ResultSet queItensRset = null;

		// The first lista element is detached and used as a template: one clone is filled and
		// appended to itens per service row, so the result holds exactly one lista per row and
		// none when the query returns no rows.
		Element itens = (Element)XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, ".//itens");
		Element lista = (Element) XMLUtils.SimpleXPath.selectSingleNode(itens, ".//lista").detach();
		XMLUtils.removeChildIgnoringNameSpace(itens, ".//lista");
		try {
			queItens = new NativeSql(jdbc);
			queItens.loadSql(getClass(), "queServicosNFSeIPMSistemas.sql");
			// Service rows are selected by the note's NUNOTA using the SQL resource loaded
			// relative to this class.
			queItens.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
			queItensRset = queItens.executeQuery();
			while (queItensRset.next()) {
				Element curItem = (Element) lista.clone();
				BigDecimal codMunSiafi = queItensRset.getBigDecimal("CODMUNSIAFI");
				// Place of service priority: the row's own SIAFI code, else the taker's city when
				// ISS is withheld, else the provider's city.
				if (codMunSiafi != null) {
					setElementText(curItem, "codigo_local_prestacao_servico", codMunSiafi.toString());
				} else if (resumoServicos.issRetido) {
					Pessoa tomador = getDadosTomador();
					Endereco enderecoTomador = tomador.getEndereco();
					setElementText(curItem, "codigo_local_prestacao_servico", enderecoTomador.getCodigoMunicipioSiafi());
				} else {
					Pessoa prestador = getDadosPrestador();
					Endereco enderecoPrestador = prestador.getEndereco();
					setElementText(curItem, "codigo_local_prestacao_servico", enderecoPrestador.getCodigoMunicipioSiafi());
				}

				setElementText(curItem, "codigo_item_lista_servico", BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("CODLST")).toString());

				// The description combines the service text with the item observation when
				// configured, capped at 250 characters by montaDiscriminacaoItem.
				setElementText(
						curItem,
						"descritivo",
						montaDiscriminacaoItem(StringUtils.getNullAsEmpty(queItensRset.getString("DESCRSERVICO")), queItensRset.getInt("CODOBSPADRAO"),
								queItensRset.getString("OBSERVACAO")));

				setElementText(curItem, "aliquota_item_lista_servico", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("ALIQUOTA"))));

				setElementText(curItem, "situacao_tributaria", Integer.toString(getSituacaoTributaria(queItensRset, resumoServicos)));

				// For Bento Gonçalves the note-level unconditional discount is added back to each
				// item's taxable value, mirroring its total, which does not subtract the discount;
				// for taxable 400 and discount 50 the item gets "450,00".
				if (this.empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.BENTO_GONCALVES.getValue()) {
					setElementText(
							curItem,
							"valor_tributavel",
							dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VALOR_TRIBUTAVEL").add(
									BigDecimal.valueOf(resumoServicos.valorDescontoIncodicionado)))));
				} else {
					setElementText(curItem, "valor_tributavel", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VALOR_TRIBUTAVEL"))));
				}

				setElementText(curItem, "valor_deducao", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("DEDUCOES_ISS"))));

				// Withheld ISS is reported per item only when the summary flags ISS as withheld;
				// otherwise the item carries "0,00".
				if (resumoServicos.issRetido) {
					setElementText(curItem, "valor_issrf", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VALOR_ISS"))));
				} else {
					setElementText(curItem, "valor_issrf", dfValor2_pt.format(0L));
				}

				setElementText(curItem, "tributa_municipio_prestador", resolveMunicipioTributacao(resumoServicos));

				setElementText(curItem, "unidade_quantidade", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("QTDNEG"))));

				String unidade = queItensRset.getString("CODVOL");
				// A unit code is sent only for Araquari and Palhoça companies, and only when the
				// conversion parameter maps the row's CODVOL to a non-empty code.
				if ((StringUtils.isNotEmpty(unidade))
						&& ((this.empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.ARAQUARI.getValue()) || (this.empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.PALHOCA
								.getValue()))) {
					String codUnidade = resolveCodUnidadeParam(unidade);
					if (StringUtils.isNotEmpty(codUnidade)) {
						setElementText(curItem, "unidade_codigo", codUnidade);
					}
				}

				setElementText(curItem, "unidade_valor_unitario", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VLRUNIT"))));

				itens.addContent(curItem);
			}
		} finally {
			// Result set, statement and the jdbc session are released whether or not the loop
			// fails.
			JdbcUtils.closeResultSet(queItensRset);
			NativeSql.releaseResources(queItens);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void preencherFormaPagamento(JdbcWrapper jdbc, ResumoServicos resumoServicos) throws Exception {
		DynamicVO empresa = this.cabVO.asDymamicVO("Empresa");
		DynamicVO cidade = empresa.asDymamicVO("Cidade");
		// List membership relies on BigDecimal.equals, which compares scale as well as value, so
		// the stored CODMUNFIS must match a parameter token's scale exactly.
		if (this.paramCodigosIBGENFSe.contains(cidade.getProperty("CODMUNFIS"))) {
			Element formaPagamento = (Element)XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "forma_pagamento");
			// The template's parcelas child is removed and rebuilt with one element per financial
			// record, numbered from 1 in collection order.
			formaPagamento.removeChild("parcelas");
			Collection<DynamicVO> financeiros = this.cabVO.asCollection("Financeiro");
			int numero = 1;
			for (DynamicVO financeiro : financeiros) {
				Element parcelas = new Element("parcelas");
				DynamicVO tipoNegociacao = this.cabVO.asDymamicVO("TipoNegociacao");
				String subtipo = tipoNegociacao.asString("SUBTIPOVENDA");
				// The negotiation subtype is read from the header, so every installment gets the
				// same tipo_pagamento; codes 3 to 8 are remapped, any other numeric code passes
				// through unchanged, and a non-numeric subtype makes parseInt throw.
				switch (Integer.parseInt(subtipo)) {
				case 3:
					subtipo = "2"; 
					break;
				case 4:
					subtipo = "2";
					break;
				case 5:
					subtipo = "2"; 
					break;
				case 6:
					subtipo = "1";
					break;
				case 7:
					subtipo = "5";
					break;
				case 8:
					subtipo = "4"; 
						break;
				}
					
				setElementText(formaPagamento, "tipo_pagamento", subtipo);
				XMLUtils.addContentElement(parcelas, "numero", String.valueOf(numero));
				// Each installment carries the unfolded value in comma-decimal format and the due
				// date in the base class date format.
				XMLUtils.addContentElement(parcelas, "valor", dfValor2_pt.format(financeiro.getProperty("VLRDESDOB")));
				XMLUtils.addContentElement(parcelas, "data_vencimento", getDateFormat().format(financeiro.getProperty("DTVENC")));
				formaPagamento.addContent(parcelas);
				numero++;
			}
		} else {
			// Cities outside the payment list get no forma_pagamento section at all.
			this.rpsElement.removeChild("forma_pagamento");
		}
	}

	/**
	 * Checks are ordered: CODTRIBISS 6 gives 6; CODTRIBISS 7 gives 10 for a construction-work
	 * service, 8 or 9 from the company's special ISS regime, or an error; otherwise non-zero ISS
	 * deductions give 4 for a public body, 5 when withheld and 3 otherwise; with no deductions, 1
	 * for a public body, 2 when withheld, else 0.
	 */
	private int getSituacaoTributaria(ResultSet queItensRset, ResumoServicos resumoServicos) throws Exception {
		int tributacaoMunicipio = 0;
		if (queItensRset.getInt("CODTRIBISS") == 6) {
			tributacaoMunicipio = 6;
		} else if (queItensRset.getInt("CODTRIBISS") == 7) {
			String codRegime = StringUtils.getEmptyAsNull(this.empresaFinanceiroVO.asString("REGIMEESPTRIBISS"));

			if ("S".equals(queItensRset.getString("INFORMACODOBRA"))) {
				tributacaoMunicipio = 10;
			} else if (RegimeEspecial.getRegimeEspecial(codRegime) == RegimeEspecial.TRIBUTAVEL_FIXO) {
				tributacaoMunicipio = 8;
			} else if (RegimeEspecial.getRegimeEspecial(codRegime) == RegimeEspecial.ESTIMATIVA) {
				tributacaoMunicipio = 9;
			} else
				throw SKError.registry(TSLevel.ERROR, "CORE_E04813", new Exception("Segundo definição da prefeitura de " + this.empresaVO.asString("Cidade.NOMECID")
						+ ", para serviços com Cód. trib. ISS igual a \"Não Tributado\", é necessário que a Lista de Serviços informada Exija o Cód. da Obra "
						+ "ou que a empresa utilize Regime esp. tributação ISS (NFS-e) igual a \"Estimativa\" ou \"Tributável Fixo\". Verifique os cadastros."));
		} else if (queItensRset.getBigDecimal("DEDUCOES_ISS").compareTo(BigDecimal.ZERO) != 0) {
			if ("S".equals(queItensRset.getString("ORGPUBLNFSE"))) {
				tributacaoMunicipio = 4;
			} else if (resumoServicos.issRetido) {
				tributacaoMunicipio = 5;
			} else {
				tributacaoMunicipio = 3;
			}
		} else if ("S".equals(queItensRset.getString("ORGPUBLNFSE"))) {
			tributacaoMunicipio = 1;
		} else if (resumoServicos.issRetido) {
			tributacaoMunicipio = 2;
		}
		return tributacaoMunicipio;
	}

	private String montaDiscriminacaoItem(String descrProduto, int codObsPadrao, String observacao) throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append(descrProduto.trim());

		// Observations are appended only for description type 2, after resolverLimiteCaracteres
		// cuts them; the trimmed product text always comes first.
		TipoDescricaoNFSe tipoDescNFSe = TipoDescricaoNFSe.buildTipoDescricaoNFSe(this.paramDescricaoNFSe, this.empresaFinanceiroVO);
		if (tipoDescNFSe.getTipo() == 2) {
			buf.append(tipoDescNFSe.resolverLimiteCaracteres(getObservacaoItemNota(codObsPadrao, observacao)));
		}

		// The cut happens before the final trim, so a 260-character text becomes its first 250
		// characters with trailing spaces removed.
		return buf.substring(0, Math.min(250, buf.length())).trim();
	}

	/**
	 * Cancellation needs the RPS XML that was stored when the note was sent; a FinderException is
	 * treated like a missing record and both lead to the CORE_E04814 error.
	 */
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
		DynamicVO nfseVO = null;
		try {
			nfseVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoNFSe", new Object[] { this.cabVO.asBigDecimal("NUNOTA") });
		} catch (FinderException e) {
		}
		if ((nfseVO == null) || (nfseVO.getProperty("XMLRPS") == null)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04814",
					new Exception("Não foi possível encontrar o XML de envio da NFS-e na tabela de arquivos eletrônicos (TGFNFSE). Não é possível cancelar a nota sem os dados de envio."));
		}

		char[] sourceXmlRps = (char[]) (char[]) nfseVO.getProperty("XMLRPS");
		Element xmlRps = null;
		try {
			// A parse failure is swallowed here and reported through the null check below as
			// CORE_E04815.
			xmlRps = XMLUtils.buildDocumentFromString(StringUtils.getEmptyAsNull(new String(sourceXmlRps))).getRootElement();
		} catch (Exception e) {
		}
		if (xmlRps == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04815", new Exception(
					"Erro interno: Não foi possível converter o valor do campo XMLRPS da NFS-e para um XML válido."));
		}

		// rpsElement is reassigned to the cancellation document, so the copying below writes into
		// xmlDoc rather than into any RPS built earlier.
		this.rpsElement = xmlDoc.getRootElement();

		Element nf = (Element)XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "nf");
		setElementText(nf, "numero", this.cabVO.asString("NUMNFSE"));
		String serieNota = this.cabVO .asString("SERIENOTA");
		if ((StringUtils.isNotEmpty(serieNota)) && (validarNFSeComSerie())) {
			setElementText(nf, "serie_nfse", serieNota);
		} else {
			XMLUtils.removeChildIgnoringNameSpace(nf, "serie_nfse");
		}
		
		// The situation "C" (the CANCELADA value) and the reason mark the document as a
		// cancellation; NUMNFSE identifies the note issued by the city.
		setElementText(nf, "situacao", "C");
		setElementText(nf, "observacao", "Motivo do cancelamento: " + motivo);

		// Values are copied from the stored RPS so the cancellation repeats exactly what was sent;
		// a section missing in the stored XML leaves the template section unchanged.
		Element nfSource = (Element)XMLUtils.SimpleXPath.selectSingleNode(xmlRps, "nf");
		if (nfSource != null) {
			setElementText(nf, "valor_total", getContentAsString(nfSource, "valor_total"));
			setElementText(nf, "valor_desconto", getContentAsString(nfSource, "valor_desconto"));
			setElementText(nf, "valor_ir", getContentAsString(nfSource, "valor_ir"));
			setElementText(nf, "valor_inss", getContentAsString(nfSource, "valor_inss"));
			setElementText(nf, "valor_contribuicao_social", getContentAsString(nfSource, "valor_contribuicao_social"));
			setElementText(nf, "valor_rps", getContentAsString(nfSource, "valor_rps"));
			setElementText(nf, "valor_pis", getContentAsString(nfSource, "valor_pis"));
			setElementText(nf, "valor_cofins", getContentAsString(nfSource, "valor_cofins"));
		}

		Element prestador = (Element)XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "prestador");
		Element prestadorSource = (Element)XMLUtils.SimpleXPath.selectSingleNode(xmlRps, "prestador");
		if (prestadorSource != null) {
			setElementText(prestador, "cpfcnpj", getContentAsString(prestadorSource, "cpfcnpj"));
			setElementText(prestador, "cidade", getContentAsString(prestadorSource, "cidade"));
		}

		Element tomador = (Element)XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "tomador");
		Element tomadorSource = (Element)XMLUtils.SimpleXPath.selectSingleNode(xmlRps, "tomador");
		if (tomadorSource != null) {
			setElementText(tomador, "tipo", getContentAsString(tomadorSource, "tipo"));
			setElementText(tomador, "cpfcnpj", getContentAsString(tomadorSource, "cpfcnpj"));
			setElementText(tomador, "ie", getContentAsString(tomadorSource, "ie"));
			setElementText(tomador, "nome_razao_social", getContentAsString(tomadorSource, "nome_razao_social"));
			setElementText(tomador, "sobrenome_nome_fantasia", getContentAsString(tomadorSource, "sobrenome_nome_fantasia"));
			setElementText(tomador, "logradouro", getContentAsString(tomadorSource, "logradouro"));
			setElementText(tomador, "email", getContentAsString(tomadorSource, "email"));
			setElementText(tomador, "complemento", getContentAsString(tomadorSource, "complemento"));
			setElementText(tomador, "ponto_referencia", getContentAsString(tomadorSource, "ponto_referencia"));
			setElementText(tomador, "bairro", getContentAsString(tomadorSource, "bairro"));
			setElementText(tomador, "cidade", getContentAsString(tomadorSource, "cidade"));
			setElementText(tomador, "cep", getContentAsString(tomadorSource, "cep"));
			setElementText(tomador, "ddd_fone_comercial", getContentAsString(tomadorSource, "ddd_fone_comercial"));
			setElementText(tomador, "fone_comercial", getContentAsString(tomadorSource, "fone_comercial"));
			setElementText(tomador, "ddd_fone_residencial", getContentAsString(tomadorSource, "ddd_fone_residencial"));
			setElementText(tomador, "fone_residencial", getContentAsString(tomadorSource, "fone_residencial"));
			setElementText(tomador, "ddd_fax", getContentAsString(tomadorSource, "ddd_fax"));
			setElementText(tomador, "fone_fax", getContentAsString(tomadorSource, "fone_fax"));
		}

		Element itens = (Element)XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "itens");

		Element itensSource = (Element)XMLUtils.SimpleXPath.selectSingleNode(xmlRps, "itens");
		List<Element> listas = (List) XMLUtils.SimpleXPath.selectNodes(itensSource, "lista");
		// The template's lista is replaced by clones of the stored item lists only when the stored
		// XML has at least one; clones are needed because an element cannot have two parents.
		if ((listas != null) && (!listas.isEmpty())) {
			XMLUtils.removeChildIgnoringNameSpace(itens, "lista");
			for (Element lista : listas) {
				Element curLista = (Element) lista.clone();
				itens.addContent(curLista);
			}
		}
	}

	/**
	 * Returns an empty string for a missing child, so copied fields become empty tags instead of
	 * failing.
	 */
	private String getContentAsString(Element sourceElement, String contentName) {
		Element content = (Element)XMLUtils.SimpleXPath.selectSingleNode(sourceElement, contentName);
		if (content == null) {
			return "";
		}
		return content.getText();
	}

	/**
	 * Looks up the system unit in a parameter of ';'-separated "unit:code" pairs, ignoring case:
	 * for "UN:1;KG:2" and "kg" it returns "2"; a unit with no entry, an empty parameter, or a
	 * matched key with no code after the colon returns null.
	 */
	private String resolveCodUnidadeParam(String unidadeSistema) {
		String valorUnidade = null;
		if (StringUtils.isNotEmpty(this.paramConversaoUnidadeIpmSistemasNFSe)) {
			try {
				String[] unidades = this.paramConversaoUnidadeIpmSistemasNFSe.split(";");
				for (int i = 0; i < unidades.length; i++) {
					String unidade = unidades[i];
					String[] arrChaveValor = unidade.split(":");
					String chaveUnidade = arrChaveValor[0];
					if ((StringUtils.isNotEmpty(chaveUnidade)) && (chaveUnidade.equalsIgnoreCase(unidadeSistema))) {
						valorUnidade = arrChaveValor[1];
						break;
					}
				}
			} catch (Exception e) {
				valorUnidade = null;
			}
		}
		return valorUnidade;
	}

	/**
	 * With an undetermined place of taxation, withheld ISS means "0" (taker's city) and otherwise
	 * "1" (provider's city); a determined place gives "0" only for the taker's city, and "1" for
	 * anything else.
	 */
	private String resolveMunicipioTributacao(ResumoServicos resumoServicos) {
		String munTrib = null;
		if (LocalTributacao.INDETERMINADO.getValue().equals(resumoServicos.localTributacao)) {
			munTrib = resumoServicos.issRetido ? "0" : "1";
		} else {
			if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(resumoServicos.localTributacao))
				munTrib = "0";
			else {
				munTrib = "1";
			}
		}
		return munTrib;
	}

	/**
	 * Splits on commas, trims each token and skips empty ones: "4205407, ,4318705" yields two
	 * BigDecimals; a non-numeric token throws NumberFormatException.
	 */
	private List buildListFromString(String s) {
		List result = new ArrayList();
		if (s != null) {
			StringTokenizer tokenizer = new StringTokenizer(s, ",");
			while (tokenizer.hasMoreTokens()) {
				String tok = tokenizer.nextToken().trim();
				if (tok.length() > 0) {
					result.add(new BigDecimal(tok));
				}
			}
		}

		return result;
	}

	/**
	 * Service details are requested only for companies in Araquari.
	 */
	protected boolean buscaDetalhesDoServico() {
		if (this.empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.ARAQUARI.getValue()) {
			return true;
		}
		return false;
	}

	/**
	 * This layout turns off the base class's operation-nature and special-regime checks: both
	 * flags return false and both accepted lists are null.
	 */
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
		return null;
	}

	protected boolean validaNaturezaOperacaoExigibilidade() {
		return false;
	}

	protected boolean validaRegimeEspecialTributacao() {
		return false;
	}

	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		return null;
	}

	/**
	 * Matching uses indexOf on the raw parameter text, so any code that appears as a substring of
	 * it counts; an empty CODMUNFIS or an empty parameter returns false.
	 */
	private boolean validarNFSeComSerie() {
		DynamicVO empresa = this.cabVO.asDymamicVO("Empresa");
		BigDecimal codMunFis = (BigDecimal) empresa.asDymamicVO("Cidade").getProperty("CODMUNFIS");
		if ((!BigDecimalUtil.isEmpty(codMunFis)) && (StringUtils.isNotEmpty(this.paramCodigosIBGEGComSerie))) {
			return this.paramCodigosIBGEGComSerie.indexOf(codMunFis.toString()) > -1;
		}
		return false;
	}
}
