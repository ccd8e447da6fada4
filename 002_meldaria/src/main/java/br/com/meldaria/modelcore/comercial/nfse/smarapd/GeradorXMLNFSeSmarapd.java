/*
 * Builds the Smarapd NFS-e XML for a note header (cabVO) by filling a template document, either
 * for issuing a note or for cancelling one. preencheDadosRPS drives issuance. It writes header
 * fields into the nfd element, then fills in the buyer, the tax values, the invoices (Serra only),
 * one servico per service query row, the observation, and finally the taxed-in-municipality flag
 * and the RPS fields. Repeating blocks (servico, fatura) are built the same way: the template
 * child is detached and one clone is appended per database row. Numbers go through lazily created
 * pt-BR DecimalFormats held in inherited fields. The remaining overrides make the superclass
 * validate the operation nature only against a per-municipality list of accepted top-empresa
 * values.
 */
package br.com.meldaria.modelcore.comercial.nfse.smarapd;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidadeTopEmpresa;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNFSeSmarapd extends GeradorXmlNfse {

	public GeradorXMLNFSeSmarapd(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeSmarapdResourceLoarder.class;
	}

	@Override
	protected Document getTemplateRPS() throws Exception {
		// Issuance starts from this template; cancellation receives its document from the caller,
		// already loaded.
		return this.getTemplate("NFSe-template-GerarNfseEnvio.xml");
	}

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {

		Pessoa prestador = getDadosPrestador();
		Endereco enderecoPrestador = getEnderecoPrestador();

		// Every issuance field below is written inside this nfd node, which is looked up under the
		// inherited rpsElement.
		Element nfdElement = XMLUtils.SimpleXPath.selectSingleNode(rpsElement, "nfd");

		setElementText(nfdElement, "numeronfd", "0");
		setElementText(nfdElement, "codseriedocumento", "7");

		String codNaturezaOperacao = this.getNaturezaOperacaoExigibilidade();

		setElementText(nfdElement, "codnaturezaoperacao", codNaturezaOperacao);
		setElementText(nfdElement, "codigocidade", "3");

		// One date string feeds both dataemissao and dataemissaort, so the two always carry the
		// same day.
		String dtEmissao = StringUtils.formatTimestamp(TimeUtils.getNow(), "dd/MM/yyyy");
		setElementText(nfdElement, "dataemissao", dtEmissao);
		setElementText(nfdElement, "inscricaomunicipalemissor", prestador.getInscricaoMunicipal());

		// Buyer data comes before values, invoices and items. Each step only edits or replaces its
		// own child elements of nfd.
		this.preencherDadosTomador(nfdElement);

		ResumoServicos resumoServicos = getResumoDeServicos();

		this.preencherDadosValores(nfdElement, resumoServicos);

		// Faturas are only sent for Serra
		if (this.codMunicipioPrestador() == MunicipioIBGE.SERRA.getValue()) {
			this.preencherFaturas(jdbc, nfdElement, resumoServicos);
		} else {
			// Outside Serra the template invoice block is removed, so no empty tbfatura is sent.
			XMLUtils.removeChildIgnoringNameSpace(nfdElement, "tbfatura");
		}

		this.preencherItens(jdbc, nfdElement, resumoServicos);

		setElementText(nfdElement, "observacao", this.getObservacaoCabecalhoNota());

		// The flag is true only when the incidence municipality code equals the provider's
		// municipality code, compared as strings.
		boolean tributadoNoMunicipio = this.isTributadoNoMunicipio(resumoServicos, enderecoPrestador);
		setElementText(nfdElement, "tributadonomunicipio", tributadoNoMunicipio ? "true" : "false");

		// A missing NUMNOTA becomes "0" rather than failing.
		setElementText(nfdElement, "numerort", cabVO.asBigDecimalOrZero("NUMNOTA").toString());
		setElementText(nfdElement, "codigoseriert", "7");
		setElementText(nfdElement, "dataemissaort", dtEmissao);
	}

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
		// Cancellation runs on its own document, so rpsElement is pointed at that root before nfd
		// is searched under it.
		this.rpsElement = xmlDoc.getRootElement();
		Element nfdElement = XMLUtils.SimpleXPath.selectSingleNode(rpsElement, "nfd");

		Pessoa prestador = getDadosPrestador();

		setElementText(nfdElement, "inscricaomunicipalemissor", prestador.getInscricaoMunicipal());
		setElementText(nfdElement, "numeronf", cabVO.asString("NUMNFSE"));
		setElementText(nfdElement, "motivocancelamento", motivo);
		// Like the issuance date, the cancellation date is today's date in dd/MM/yyyy.
		setElementText(nfdElement, "datacancelamento",
				StringUtils.formatTimestamp(TimeUtils.getNow(), "dd/MM/yyyy"));
	}

	/**
	 * Writes buyer fields into nfd. Each value is set only when it is non-empty, so a null or
	 * blank value leaves the template element as it was. City and country come from the tomadorVO
	 * association path, while state, CEP and district come from the Endereco object.
	 */
	protected void preencherDadosTomador(Element nfdElement) throws Exception {
		Pessoa tomador = getDadosTomador();
		Endereco enderecoTomador = tomador.getEndereco();

		String razaoSocial = tomador.getRazaoSocial();
		if (StringUtils.isNotEmpty(razaoSocial)) {
			setElementText(nfdElement, "razaotomador", razaoSocial);
		}

		String nomeFantasia = tomador.getNomeFantasia();
		if (StringUtils.isNotEmpty(nomeFantasia)) {
			setElementText(nfdElement, "nomefantasiatomador", nomeFantasia);
		}

		String logradouro = enderecoTomador.getLogradouro();
		if (StringUtils.isNotEmpty(logradouro)) {
			// Prefixes the street type when present, for example "Rua" and "das Flores" give "Rua
			// das Flores". With no type, only the street name is written.
			String endereco = (StringUtils.isNotEmpty(enderecoTomador.getTipoLogradouro()) ? enderecoTomador
					.getTipoLogradouro() + " " : "") + logradouro;
			setElementText(nfdElement, "enderecotomador", endereco);
		}

		String cidade = tomadorVO.asString("Cidade.NOMECID");
		if (StringUtils.isNotEmpty(cidade)) {
			setElementText(nfdElement, "cidadetomador", cidade);
		}

		String uf = enderecoTomador.getUf();
		if (StringUtils.isNotEmpty(uf)) {
			setElementText(nfdElement, "estadotomador", uf);
		}

		String pais = tomadorVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO");
		if (StringUtils.isNotEmpty(pais)) {
			setElementText(nfdElement, "paistomador", pais);
		}

		String telefone = tomador.getTelefone();
		if (StringUtils.isNotEmpty(telefone)) {
			setElementText(nfdElement, "fonetomador", telefone);
		}

		String cep = enderecoTomador.getCep();
		if (StringUtils.isNotEmpty(cep)) {
			setElementText(nfdElement, "ceptomador", cep);
		}

		String bairro = enderecoTomador.getBairro();
		if (StringUtils.isNotEmpty(bairro)) {
			setElementText(nfdElement, "bairrotomador", bairro);
		}

		String email = tomador.getEmail();
		if (StringUtils.isNotEmpty(email)) {
			setElementText(nfdElement, "emailtomador", email);
		}

		String cpfCnpj = tomador.getCpfCnpj();
		if (StringUtils.isNotEmpty(cpfCnpj)) {
			setElementText(nfdElement, "cpfcnpjtomador", cpfCnpj);
		}

		String inscEstadual = tomador.getInscricaoEstadual();
		if (StringUtils.isNotEmpty(inscEstadual)) {
			setElementText(nfdElement, "inscricaoestadualtomador", inscEstadual);
		}

		String inscMunicipal = tomador.getInscricaoMunicipal();
		if (StringUtils.isNotEmpty(inscMunicipal)) {
			setElementText(nfdElement, "inscricaomunicipaltomador", inscMunicipal);
		}
	}

	/**
	 * All five withheld taxes are written with two decimals through the shared formatter, for
	 * example 12.5 becomes "12,50".
	 */
	private void preencherDadosValores(Element nfdElement, ResumoServicos resumoServicos) throws Exception {
		setElementText(nfdElement, "pis", this.getDecimalFormatValor().format(resumoServicos.getValorPIS()));
		setElementText(nfdElement, "cofins", this.getDecimalFormatValor().format(resumoServicos.getValorCOFINS()));
		setElementText(nfdElement, "csll", this.getDecimalFormatValor().format(resumoServicos.getValorCSLL()));
		setElementText(nfdElement, "irrf", this.getDecimalFormatValor().format(resumoServicos.getValorIRF()));
		setElementText(nfdElement, "inss", this.getDecimalFormatValor().format(resumoServicos.getValorINSS()));
		this.buildTotalDeducoes(nfdElement, resumoServicos);
	}

	/**
	 * Serra uses the ISS deductions value. Every other municipality uses the total deductions
	 * value. In both cases totaldeducoesconstrucao is always written, even when it is zero.
	 */
	private void buildTotalDeducoes(Element nfdElement, ResumoServicos resumoServicos) throws Exception {
		if (this.codMunicipioPrestador() == MunicipioIBGE.SERRA.getValue()) {
			if (resumoServicos.getDeducoesISS() > 0) {
				// The description is added only for a strictly positive deduction, so a zero
				// deduction leaves descdeducoesconstrucao as in the template.
				setElementText(nfdElement, "descdeducoesconstrucao", "Redução da Base de cálculo");
			}
			setElementText(nfdElement, "totaldeducoesconstrucao",
					this.getDecimalFormatValor().format(resumoServicos.getDeducoesISS()));
		} else {
			setElementText(nfdElement, "totaldeducoesconstrucao",
					this.getDecimalFormatValor().format(resumoServicos.getValorTotalDeducoes()));
		}
	}

	/**
	 * Replaces the single template servico with one filled clone per row of the SQL resource,
	 * filtered by the note's NUNOTA. If the query returns no rows, tbservico ends up without any
	 * servico child.
	 */
	protected void preencherItens(JdbcWrapper jdbc, Element nfdElement, ResumoServicos resumoServicos) throws Exception {
		NativeSql queItens = null;
		ResultSet queItensRset = null;
		Element curItem = null;

		Element tbservico = XMLUtils.SimpleXPath.selectSingleNode(nfdElement, ".//tbservico");
		// The template servico is detached and kept as a prototype; each loop pass clones it, so
		// edits never touch the prototype.
		Element servico = (Element) XMLUtils.SimpleXPath.selectSingleNode(tbservico, ".//servico").detach();

		XMLUtils.removeChildIgnoringNameSpace(tbservico, ".//servico");

		// A value of "S" selects the discounted unit price (VLRUNTDESC) instead of VLRUNIT.
		String considerarVlrLiq = empresaFinanceiroVO.asString("CONSVLRLIQNFSE");
		// Serra gets unit prices with four decimals, while every other field stays at two.
		Boolean formata4Casas = this.codMunicipioPrestador() == MunicipioIBGE.SERRA.getValue() ? true : false;

		try {
			queItens = new NativeSql(jdbc);

			queItens.loadSql(this.getClass(), "queServicosNFSeSmarapd.sql");
			queItens.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			queItensRset = queItens.executeQuery();

			while (queItensRset.next()) {
				curItem = (Element) servico.clone();

				// A null quantity is sent as "0,00".
				setElementText(curItem, "quantidade",
						this.getDecimalFormatValor().format(
								BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("QTDNEG"))));
				// A null service description is passed as empty text. The standard observation
				// code and the item note are merged in by montarDiscriminacaoItem.
				setElementText(
						curItem,
						"descricao",
						montarDiscriminacaoItem(StringUtils.getNullAsEmpty(queItensRset.getString("DESCRSERVICO")),
								queItensRset.getInt("CODOBSPADRAO"), queItensRset.getString("OBSERVACAO")));
				// The service list code is sent as a plain number; a null code becomes "0".
				setElementText(curItem, "codatividade",
						BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("CODLST")).toString());
				if (formata4Casas) {
					if ("S".equals(considerarVlrLiq)) {
						setElementText(
								curItem,
								"valorunitario",
								this.getDecimalFormatValor4Casas().format(
										BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VLRUNTDESC"))));
					} else {
						setElementText(
								curItem,
								"valorunitario",
								this.getDecimalFormatValor4Casas().format(
										BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VLRUNIT"))));
					}
				} else {
					if ("S".equals(considerarVlrLiq)) {
						setElementText(
								curItem,
								"valorunitario",
								this.getDecimalFormatValor().format(
										BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VLRUNTDESC"))));
					} else {
						setElementText(
								curItem,
								"valorunitario",
								this.getDecimalFormatValor().format(
										BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VLRUNIT"))));
					}
				}

				setElementText(curItem, "aliquota",
						this.getDecimalFormatValor().format(
								BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("ALIQUOTA"))));
				// The retention flag comes from the note-level summary, so every item carries the
				// same value.
				setElementText(curItem, "impostoretido", resumoServicos.isIssRetido() ? "true" : "false");
				// Appending the clone after filling it keeps rows in result-set order.
				tbservico.addContent(curItem);
			}

		} finally {
			// Runs on success or exception, so the result set and statement are released even when
			// an item fails to format.
			JdbcUtils.closeResultSet(queItensRset);
			NativeSql.releaseResources(queItens);
		}
	}

	/**
	 * Adds one fatura per financial row of the note, numbered as parcels. The template fatura is
	 * detached first, and the whole tbfatura block is dropped when no row exists.
	 */
	protected void preencherFaturas(JdbcWrapper jdbc, Element nfdElement, ResumoServicos resumoServicos)
			throws Exception {
		NativeSql queFaturas = new NativeSql(jdbc);
		ResultSet queFaturasRset = null;
		Element curItem = null;
		boolean temFaturas;

		Element tbfatura = XMLUtils.SimpleXPath.selectSingleNode(nfdElement, ".//tbfatura");
		Element fatura = (Element) XMLUtils.SimpleXPath.selectSingleNode(tbfatura, ".//fatura").detach();

		try {

			queFaturas.appendSql("SELECT ");
			// With dialect 0 the ROWNUM pseudo-column numbers the rows. Otherwise ROW_NUMBER
			// ordered by NUNOTA does, giving parcels 1, 2, 3 and so on in both cases.
			if (jdbc.getDialect() == 0) {
				queFaturas.appendSql("ROWNUM AS PARCELA, ");
			} else {
				queFaturas.appendSql("ROW_NUMBER() OVER(ORDER BY NUNOTA ASC) AS PARCELA, ");
			}
			queFaturas.appendSql(" DTVENC,VLRDESDOB ");
			queFaturas.appendSql("FROM TGFFIN WHERE NUNOTA = :NUNOTA");

			queFaturas.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			queFaturasRset = queFaturas.executeQuery();
			temFaturas = false;

			while (queFaturasRset.next()) {
				curItem = (Element) fatura.clone();

				// PARCELA is read as text, so the first row yields "1".
				setElementText(curItem, "numfatura", queFaturasRset.getString("PARCELA"));
				// The due date is written in dd/MM/yyyy; a null VLRDESDOB becomes "0,00".
				setElementText(curItem, "vencimentofatura",
						TimeUtils.formataDDMMYYYY(queFaturasRset.getTimestamp("DTVENC")));
				setElementText(
						curItem,
						"valorfatura",
						this.getDecimalFormatValor().format(
								BigDecimalUtil.getValueOrZero(queFaturasRset.getBigDecimal("VLRDESDOB"))));

				tbfatura.addContent(curItem);
				temFaturas = true;
			}

			// The prototype fatura was already detached, so without rows tbfatura would be empty;
			// it is removed instead.
			if (!temFaturas) {
				XMLUtils.removeChildIgnoringNameSpace(nfdElement, ".//tbfatura");
			}
		} finally {
			// The statement was created before the try block, so its resources are freed here on
			// every exit path.
			JdbcUtils.closeResultSet(queFaturasRset);
			NativeSql.releaseResources(queFaturas);
		}
	}

	@Override
	protected DecimalFormat getDecimalFormatValor() {
		// Created once and reused. Pattern "0.00" has no grouping and uses the pt-BR comma, so
		// 1234.5 becomes "1234,50".
		if (decFormatVlr == null) {
			decFormatVlr = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
		}
		return decFormatVlr;
	}

	protected DecimalFormat getDecimalFormatValor4Casas() {
		if (decFormatVlr4Casa == null) {
			// Same lazy creation with four decimals, so 12.5 becomes "12,5000".
			decFormatVlr4Casa = new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("pt", "BR")));
		}
		return decFormatVlr4Casa;
	}

	private boolean isTributadoNoMunicipio(ResumoServicos resumoServicos, Endereco enderecoPrestador) throws Exception {
		// The incidence code is resolved by the superclass from the service summary.
		String codMunicipioIncidencia = this.getCodMunicipioIncidencia(resumoServicos);
		return codMunicipioIncidencia.equals(enderecoPrestador.getCodigoMunicipio());
	}

	@Override
	protected boolean utilizaNaturezaOperacaoPorTopEmpresa() {
		// Operation nature is taken per top and company, and validated against
		// getNaturezaOperacaoExigibilidadeTopEmpresaAceitas.
		return true;
	}

	@Override
	protected boolean validaNaturezaOperacaoExigibilidadeTopEmpresa() {
		return true;
	}

	@Override
	protected List<NaturezaOperacaoExigibilidadeTopEmpresa> getNaturezaOperacaoExigibilidadeTopEmpresaAceitas() {
		// Stays null for any municipality other than the three checked below.
		List<NaturezaOperacaoExigibilidadeTopEmpresa> aceitas = null;

		// Each municipality accepts only its own set of natures. A nature valid for Serra is not
		// in the Cariacica list, and the reverse also holds.
		if (this.codMunicipioPrestador() == MunicipioIBGE.NOVA_ODESSA.getValue()) {
			aceitas = Arrays.asList(NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_DENTRO_NOVA_ODESSA_SEM_RETENCAO,
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_DENTRO_NOVA_ODESSA_COM_RETENCAO,
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_REGISTRO_PUBLICO_NOVA_ODESSA,
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_FORA_NOVA_ODESSA_SEM_RETENCAO_ISS_DEVIDO,
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_FORA_NOVA_ODESSA_COM_RETENCAO,
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_FORA_NOVA_ODESSA_ISS_NAO_DEVIDO);
		} else if (this.codMunicipioPrestador() == MunicipioIBGE.CARIACICA.getValue()) {
			aceitas = Arrays.asList(NaturezaOperacaoExigibilidadeTopEmpresa.TRIBUTADO_EM_CARIACICA_DEVIDO_PELO_PRESTADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.TRIBUTADO_EM_CARIACICA_DEVIDO_PELO_TOMADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.PRESTACAO_ISS_DISTR_RATEIO_COM_RETENCAO_FONTE,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_SEM_RETENCAO_FONTE,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_COM_RETENCAO_FONTE,
					NaturezaOperacaoExigibilidadeTopEmpresa.RECOLHIMENTO_ANTECIPADO,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISENTO_OU_IMUNE_NAO_TRIBUTAVEL,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTAVEL_DEVIDO_PRESTADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTAVEL_DEVIDO_TOMADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTAVEL_DEVIDO_LOCAL_PRESTACAO,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_OUTRO_MUNICIPIO_SEM_RETENCAO_FONTE,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_OUTRO_MUNICIPIO_COM_RETENCAO_FONTE,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_COM_RETENCAO_FONTE_EXTERIOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_SEM_RETENCAO,
					NaturezaOperacaoExigibilidadeTopEmpresa.PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_COM_RETENCAO);
		} else if (this.codMunicipioPrestador() == MunicipioIBGE.SERRA.getValue()) {
			aceitas = Arrays.asList(NaturezaOperacaoExigibilidadeTopEmpresa.TRIBUTADO_EM_SERRA_DEVIDO_PRESTADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.TRIBUTADO_FORA_DE_SERRA_DEVIDO_TOMADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.PRESTACAO_ISS_DISTR_RATEIO_COM_RETENCAO_FONTE_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_SEM_RETENCAO_FONTE_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_COM_RETENCAO_FONTE_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.RECOLHIMENTO_ANTECIPADO_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISENTO_OU_IMUNE_NAO_TRIBUTAVEL_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_FIXO_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTADO_EM_SERRA_DEVIDO_PRESTADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTADO_EM_SERRA_DEVIDO_TOMADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISENTO_IMUNE_NAO_TRIBUTAVEL_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.SIMPLES_REMESSA_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTAVEL_DEVIDO_PRESTADOR_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTAVEL_DEVIDO_TOMADOR_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTAVEL_DEVIDO_LOCAL_PRESTACAO_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_OUTRO_MUNICIPIO_SEM_RETENCAO_FONTE_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_OUTRO_MUNICIPIO_COM_RETENCAO_FONTE_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_SEM_RETENCAO_FONTE_EXTERIOR_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_MENSAL_COM_RETENCAO_FONTE_EXTERIOR_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_SEM_RETENCAO_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_COM_RETENCAO_SERRA,
					NaturezaOperacaoExigibilidadeTopEmpresa.IMUNIDADE_SEM_INCIDENCIA_ISSQN,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISENCAO_DESCONTO_ISSQN,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_INCIDENCIA_ISSQN,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISSQN_OUTRO_MUNICIPIO_SEM_RETENCAO_RECOLHIDO_PELO_PRESTADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISSQN_OUTRO_MUNICIPIO_COM_RETENCAO_RECOLHIDO_PELO_TOMADOR);
		}

		return aceitas;
	}

	@Override
	protected boolean validaNaturezaOperacaoExigibilidade() {
		// The generic nature check is switched off, because the top-empresa check above replaces
		// it.
		return false;
	}

	@Override
	protected boolean validaRegimeEspecialTributacao() {
		// With this check disabled, the null list from getRegimeEspecialAceitos is paired with a
		// validation that is turned off.
		return false;
	}

	@Override
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
		// Returns null, matching the disabled generic nature validation.
		return null;
	}

	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		return null;
	}
}
