/*
 * Fills an NFS-e XML template from the note header (cabVO), either for issuing (preencheDadosRPS)
 * or for cancelling (preencheDadosCancelamento), writing every value as text into the single nfd
 * element. Issuing goes through a fixed sequence: prestador and emission data, tomador fields, tax
 * totals, optional fatura list, one servico element per row of a SQL query, then observation,
 * incidence flag and reference note. Repeating blocks (servico, fatura) are built by detaching the
 * template child once and appending a clone of it per database row. All money and quantity values
 * share one lazily created pt-BR "0.00" formatter. The natureza/regime hooks at the end switch the
 * generic checks off and supply the per-municipality TOP/empresa natureza lists instead.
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

/**
 * Works on fields inherited from GeradorXmlNfse (cabVO, tomadorVO, empresaFinanceiroVO,
 * rpsElement, decFormatVlr), so the base class must have loaded them before the fill methods run.
 */
public class GeradorXMLNFSeSmarapd extends GeradorXmlNfse {

	/**
	 * The header VO given here is the cabVO that later supplies NUNOTA, NUMNOTA and NUMNFSE.
	 */
	public GeradorXMLNFSeSmarapd(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		// The returned class is the anchor from which templates such as the one below are loaded.
		return NFSeSmarapdResourceLoarder.class;
	}

	@Override
	protected Document getTemplateRPS() throws Exception {
		// The same template is used for every municipality; blocks that do not apply are removed
		// while filling.
		return this.getTemplate("NFSe-template-GerarNfseEnvio.xml");
	}

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {

		Pessoa prestador = this.getDadosPrestador();
		Endereco enderecoPrestador = this.getEnderecoPrestador();
		// Reads rpsElement as already set on the instance; the cancellation path sets it itself
		// instead.
		Element nfdElement = XMLUtils.SimpleXPath.selectSingleNode(rpsElement, "nfd");

		// numeronfd, codseriedocumento and codigocidade are fixed literals written as-is, whatever
		// the note; the series "7" is repeated for the reference note further down.
		setElementText(nfdElement, "numeronfd", "0");
		setElementText(nfdElement, "codseriedocumento", "7");
		setElementText(nfdElement, "codnaturezaoperacao", getNaturezaOperacaoExigibilidade());
		setElementText(nfdElement, "codigocidade", "3");

		// The emission date is the current time, not a date from the note, in dd/MM/yyyy form
		// (e.g. "05/03/2024"); the same string is reused as dataemissaort.
		String dtEmissao = StringUtils.formatTimestamp(TimeUtils.getNow(), "dd/MM/yyyy");
		setElementText(nfdElement, "dataemissao", dtEmissao);
		setElementText(nfdElement, "inscricaomunicipalemissor", prestador.getInscricaoMunicipal());

		// Tomador fields go before the values, faturas and items, in the order the method sequence
		// fixes.
		preencherDadosTomador(nfdElement);

		ResumoServicos resumoServicos = this.getResumoDeServicos();

		preencherDadosValores(nfdElement, resumoServicos);


		// Only Ourinhos and Serra receive a fatura list; for any other municipality the whole
		// tbfatura block is dropped from the template.
		if((codMunicipioPrestador() == MunicipioIBGE.OURINHOS.getValue()) ||
				(codMunicipioPrestador() == MunicipioIBGE.SERRA.getValue())){

			preencherFaturas(jdbc, nfdElement, resumoServicos);

		} else {
			XMLUtils.removeChildIgnoringNameSpace(nfdElement, "tbfatura");
		}

		// Item rows are read with the same jdbc connection and appended under tbservico.
		preencherItens(jdbc, nfdElement, resumoServicos);

		//Dados adicionais

		//Observação
		setElementText(nfdElement, "observacao", this.getObservacaoCabecalhoNota());

		//TributadoNoMunicipio
		setElementText(nfdElement, "tributadonomunicipio", this.isTributadoNoMunicipio(resumoServicos, enderecoPrestador)? "true" : "false");

		//Nota Referencia
		setElementText(nfdElement, "numerort", cabVO.asBigDecimalOrZero("NUMNOTA").toString());
		setElementText(nfdElement, "codigoseriert", "7");
		setElementText(nfdElement, "dataemissaort", dtEmissao);
		
	}

	@Override 
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo ) throws Exception {
		
		// Replaces the shared rpsElement with the root of the cancellation document, so the nfd
		// lookup below searches this document and later readers of the field see it too.
		rpsElement = xmlDoc.getRootElement();
		Element nfdElement = XMLUtils.SimpleXPath.selectSingleNode(rpsElement, "nfd");

		Pessoa prestador = getDadosPrestador();
		setElementText(nfdElement, "inscricaomunicipalemissor", prestador.getInscricaoMunicipal());	
		// NUMNFSE is the number of the already issued NFS-e being cancelled, as opposed to NUMNOTA
		// used when issuing.
		setElementText(nfdElement, "numeronf", cabVO.asString("NUMNFSE"));
		setElementText(nfdElement, "motivocancelamento", motivo);
		
		// The cancellation date is today's date, in the same dd/MM/yyyy form as the emission date.
		setElementText(nfdElement, "datacancelamento", StringUtils.formatTimestamp(TimeUtils.getNow(), "dd/MM/yyyy"));

	}

	/**
	 * Each tomador field is written only when non-empty, so absent data leaves the template's own
	 * content for that element untouched.
	 */
	protected void preencherDadosTomador(Element nfdElement) throws Exception {

		Pessoa tomador = this.getDadosTomador();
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
			// The street type, when present, is prefixed with a space: tipo "RUA" and logradouro
			// "DAS FLORES" give "RUA DAS FLORES"; an empty tipo gives just "DAS FLORES".
			String endereco = (StringUtils.isNotEmpty(enderecoTomador.getTipoLogradouro()) ? (enderecoTomador.getTipoLogradouro() + " ") : "") + logradouro;
			setElementText(nfdElement, "enderecotomador", endereco);
		}


		// City and country names come straight from tomadorVO reference paths, while the other
		// address parts come from the Endereco object.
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
	 * Each tax total is formatted with two decimals and a comma separator, e.g. a PIS of 12.5 is
	 * written as "12,50".
	 */
	private void preencherDadosValores(Element nfdElement, ResumoServicos resumoServicos) throws Exception {

		setElementText(nfdElement, "pis", getDecimalFormatValor().format(resumoServicos.getValorPIS()));
		setElementText(nfdElement, "cofins", getDecimalFormatValor().format(resumoServicos.getValorCOFINS()));
		setElementText(nfdElement, "csll", getDecimalFormatValor().format(resumoServicos.getValorCSLL()));
		setElementText(nfdElement, "irrf", getDecimalFormatValor().format(resumoServicos.getValorIRF()));
		setElementText(nfdElement, "inss", getDecimalFormatValor().format(resumoServicos.getValorINSS()));
		setElementText(nfdElement, "totaldeducoesconstrucao", getDecimalFormatValor().format(resumoServicos.getValorTotalDeducoes()));

	}

	/**
	 * Builds one servico element per query row by cloning a template child, so an empty result
	 * leaves tbservico with no servico children.
	 */
	protected void preencherItens(JdbcWrapper jdbc, Element nfdElement, ResumoServicos resumoServicos) throws Exception {

		NativeSql queItens = null;
		ResultSet queItensRset = null;

		Element tbservico = XMLUtils.SimpleXPath.selectSingleNode(nfdElement, ".//tbservico");
		// The template servico is detached before any clone is made, so it is not itself sent and
		// every clone starts from the template's original content.
		Element servico = (Element) XMLUtils.SimpleXPath.selectSingleNode(tbservico, ".//servico").detach();
		XMLUtils.removeChildIgnoringNameSpace(tbservico, ".//servico");

		// Read once before the loop; only the exact value "S" selects the discounted unit price
		// for every item.
		String considerarVlrLiq = empresaFinanceiroVO.asString("CONSVLRLIQNFSE");
		try {
			queItens = new NativeSql(jdbc);
			// The SQL file is resolved relative to the runtime class, so a subclass would look it
			// up in its own package.
			queItens.loadSql(this.getClass(), "queServicosNFSeSmarapd.sql");
			queItens.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queItensRset = queItens.executeQuery();

			while (queItensRset.next()) {

				Element curItem = (Element) servico.clone();

				// Quantity uses the money formatter, so 3 units become "3,00"; a NULL QTDNEG
				// becomes "0,00".
				setElementText(curItem, "quantidade",
						this.getDecimalFormatValor().format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("QTDNEG"))));

				// A NULL description becomes an empty string, and getInt returns 0 for a NULL
				// CODOBSPADRAO per JDBC.
				setElementText(curItem, "descricao",
						montarDiscriminacaoItem(
								StringUtils.getNullAsEmpty(queItensRset.getString("DESCRSERVICO")), 
								queItensRset.getInt("CODOBSPADRAO"), 
								queItensRset.getString("OBSERVACAO")));

				// Written with BigDecimal.toString, not the two-decimal formatter, so the code
				// appears as stored (e.g. 1401) and NULL gives "0".
				setElementText(curItem, "codatividade", BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("CODLST")).toString());

				// With "S" the discounted unit value VLRUNTDESC is sent; any other value,
				// including null, sends VLRUNIT.
				if ("S".equals(considerarVlrLiq))
					setElementText(curItem, "valorunitario", this.getDecimalFormatValor().format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VLRUNTDESC"))));
				else 
					setElementText(curItem, "valorunitario", this.getDecimalFormatValor().format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VLRUNIT"))));

				setElementText(curItem, "aliquota", this.getDecimalFormatValor().format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("ALIQUOTA"))));
				// The retained-ISS flag comes from the note summary, so every item carries the
				// same value.
				setElementText(curItem, "impostoretido", resumoServicos.isIssRetido() ? "true" : "false");

				tbservico.addContent(curItem);
			}

		} finally {
			// Runs even if the query or a setter throws; queItens may still be null here when
			// NativeSql creation failed.
			JdbcUtils.closeResultSet(queItensRset);
			NativeSql.releaseResources(queItens);
		}
	}

	/**
	 * Builds numbered fatura entries from the TGFFIN rows of this note, cloning the detached
	 * template fatura once per row.
	 */
	protected void preencherFaturas(JdbcWrapper jdbc, Element nfdElement, ResumoServicos resumoServicos) throws Exception {

		NativeSql queFaturas = new NativeSql(jdbc);
		ResultSet queFaturasRset = null;

		Element tbfatura = XMLUtils.SimpleXPath.selectSingleNode(nfdElement, ".//tbfatura");
		Element fatura = (Element) XMLUtils.SimpleXPath.selectSingleNode(tbfatura, ".//fatura").detach();

		try {
			queFaturas.appendSql("SELECT ");

			// dialeto 0: Oracle (ROWNUM)
			if (jdbc.getDialect() == 0) {
				queFaturas.appendSql("ROWNUM AS PARCELA, ");
			} else {
				queFaturas.appendSql("ROW_NUMBER() OVER(ORDER BY NUNOTA ASC) AS PARCELA, ");
			}

			queFaturas.appendSql(" DTVENC,VLRDESDOB ");
			// Only NUNOTA filters TGFFIN; every row linked to the note becomes a fatura.
			queFaturas.appendSql("FROM TGFFIN WHERE NUNOTA = :NUNOTA");
			queFaturas.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queFaturasRset = queFaturas.executeQuery();

			boolean temFaturas = false;
			while (queFaturasRset.next()) {
				Element curItem = (Element) fatura.clone();
				setElementText(curItem, "numfatura", queFaturasRset.getString("PARCELA"));
				setElementText(curItem, "vencimentofatura", TimeUtils.formataDDMMYYYY(queFaturasRset.getTimestamp("DTVENC")));
				// A NULL VLRDESDOB is written as "0,00".
				setElementText(curItem, "valorfatura", this.getDecimalFormatValor().format(BigDecimalUtil.getValueOrZero(queFaturasRset.getBigDecimal("VLRDESDOB"))));
				tbfatura.addContent(curItem);
				temFaturas = true;
			}

			// When the note has no TGFFIN rows, the now empty tbfatura block is removed instead of
			// being sent empty.
			if(!temFaturas) {
				XMLUtils.removeChildIgnoringNameSpace(nfdElement, ".//tbfatura");
			}

		} finally {
			JdbcUtils.closeResultSet(queFaturasRset);
			NativeSql.releaseResources(queFaturas);
		}
	}

	@Override
	protected DecimalFormat getDecimalFormatValor() {
		if (decFormatVlr == null) {
			decFormatVlr = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
		}

		return decFormatVlr;
	}

	/**
	 * True only when the incidence municipality code string equals the prestador's municipality
	 * code exactly; the result is written as the text "true" or "false".
	 */
	private boolean isTributadoNoMunicipio(ResumoServicos resumoServicos, Endereco enderecoPrestador) throws Exception {
		String codMunicipioIncidencia = this.getCodMunicipioIncidencia(resumoServicos);
		return codMunicipioIncidencia.equals(enderecoPrestador.getCodigoMunicipio());
	}

	@Override 
	protected boolean utilizaNaturezaOperacaoPorTopEmpresa() {
		return true;
	}

	@Override
	protected boolean validaNaturezaOperacaoExigibilidadeTopEmpresa() {
		return true;
	}


	@Override
	protected List<NaturezaOperacaoExigibilidadeTopEmpresa> getNaturezaOperacaoExigibilidadeTopEmpresaAceitas() {

		List<NaturezaOperacaoExigibilidadeTopEmpresa> aceitas = null;

		if (codMunicipioPrestador() == MunicipioIBGE.MOGI_DAS_CRUZES.getValue()) {

			aceitas = Arrays.asList(
					NaturezaOperacaoExigibilidadeTopEmpresa.TRIBUTADO_EM_MOGI_DAS_CRUZES_DEVIDO_PRESTADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.TRIBUTADO_FORA_DE_MOGI_DAS_CRUZESDEVIDO_TOMADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_FIXO_MOGI_DAS_CRUZES,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTADO_EM_MOGI_DAS_CRUZES_DEVIDO_PRESTADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTADO_EM_MOGI_DAS_CRUZES_DEVIDO_TOMADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISENTO_IMUNE_NAO_TRIBUTAVEL_MOGI_DAS_CRUZES,
					NaturezaOperacaoExigibilidadeTopEmpresa.SIMPLES_REMESSA_MOGI_DAS_CRUZES
					);

		} else if (codMunicipioPrestador() == MunicipioIBGE.NOVA_ODESSA.getValue()) {

			aceitas = Arrays.asList(
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_DENTRO_NOVA_ODESSA_SEM_RETENCAO,
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_DENTRO_NOVA_ODESSA_COM_RETENCAO,
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_REGISTRO_PUBLICO_NOVA_ODESSA,
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_FORA_NOVA_ODESSA_SEM_RETENCAO_ISS_DEVIDO,
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_FORA_NOVA_ODESSA_COM_RETENCAO,
					NaturezaOperacaoExigibilidadeTopEmpresa.SERVICO_FORA_NOVA_ODESSA_ISS_NAO_DEVIDO
					);

		} else if (codMunicipioPrestador() == MunicipioIBGE.OURINHOS.getValue()) {

			aceitas = Arrays.asList(
					NaturezaOperacaoExigibilidadeTopEmpresa.TRIBUTADO_EM_OURINHOS_DEVIDO_PRESTADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.TRIBUTADO_FORA_DE_OURINHOS_TOMADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISS_FIXO_OURINHOS,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTADO_EM_OURINHOS_DEVIDO_PRESTADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.NAO_TRIBUTADO_EM_OURINHOS_DEVIDO_TOMADOR,
					NaturezaOperacaoExigibilidadeTopEmpresa.ISENTO_IMUNE_NAO_TRIBUTAVEL_OURINHOS,
					NaturezaOperacaoExigibilidadeTopEmpresa.SIMPLES_REMESSA_OURINHOS
					);

			} else if(codMunicipioPrestador() == MunicipioIBGE.CARIACICA.getValue()) {

				aceitas = Arrays.asList(
						NaturezaOperacaoExigibilidadeTopEmpresa.TRIBUTADO_EM_CARIACICA_DEVIDO_PELO_PRESTADOR,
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
						NaturezaOperacaoExigibilidadeTopEmpresa.PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_COM_RETENCAO
						);

	
			} else if(codMunicipioPrestador() == MunicipioIBGE.SERRA.getValue()) {

				aceitas = Arrays.asList(
						NaturezaOperacaoExigibilidadeTopEmpresa.TRIBUTADO_EM_SERRA_DEVIDO_PRESTADOR,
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
						NaturezaOperacaoExigibilidadeTopEmpresa.PRESTACAO_SERV_NAO_ENQUADRADA_SIT_ANT_COM_RETENCAO_SERRA
						);
	
				}

		return aceitas;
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
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
		return null;
	}

	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		return null;
	}
}
