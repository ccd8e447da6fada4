package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

/**
 * Builds the CT-e XML blocks for the emitter and the parties involved. The result set, VOs,
 * facade, version and environment flag are set by the caller before any method runs.
 */
public class GeradorXmlCTe {

	// COMPARTILHADOS/INICIALIZADOS EXTERNAMENTE
	protected ResultSet rsetTGFCAB;
	protected DynamicVO empresaVO;
	protected DynamicVO tipoOperacaoVO;
	protected EntityFacade dwfFacade;
	protected int versao;
	protected boolean homologacao;

	// PARAMETROS
	private String paramUfNaoAceitamCTeSeparado;
	protected boolean paramNPreIEVazEst;

	// VARIAVEIS LOCAIS
	protected String ufVersao4;

	// QUERYS PADROES
	private NativeSql queryNOTAORIG;
	private NativeSql queTGFCABOrigem;
	private NativeSql queDocAnterior;

	private JdbcWrapper jdbc;
	private NativeSql queTotIcms060TGFITE;

	/**
	 * Adiciona dados do parceiro (notas normais)
	 *
	 * @param elePai               : nó pai
	 * @param nomeTagEndereco      : nome da tag de endereço do parceiro
	 * @param parceiroVO           : vo de parceiro
	 * @param inscricao            : tipo da inscrição estadual
	 * @param substTagsHomologacao : substitui nome e fantasia em homologação
	 * @param omitirFantasia       : não gera a tag xFant
	 * @param ehTomador            : parceiro é o tomador do serviço
	 */
	protected void addDadosCadastrais(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO,
			NFeUtils.InscricaoEstadual inscricao, boolean substTagsHomologacao, boolean omitirFantasia, boolean ehTomador)
			throws Exception {
		// nro documento parc
		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(elePai, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(elePai, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		// inscricao estadual
		if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && (getIndIEToma(parceiroVO) == "2")) {
			XMLUtils.addContentElement(elePai, "IE", "ISENTO");
		} else if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && (getIndIEToma(parceiroVO) == "9")
				&& !ehParceiroEstrangeiro(parceiroVO)) {
			if (StringUtils.isNotEmpty(parceiroVO.asString("IDENTINSCESTAD")) && !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
				String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
				XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);
			}
		} else if ((!CTeUtils.ehCTeVersao3OuSuperior(versao) || !ehTomador || (getIndIEToma(parceiroVO) == "1"))
				&& !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
			String inscricaoEstadual = null;
			// A foreign partner with no IE writes an empty IE tag when paramNPreIEVazEst is set,
			// rather than passing the empty value to formataInscricaoEstadual.
			if (ehParceiroEstrangeiro(parceiroVO) && StringUtils.isEmpty(parceiroVO.asString("IDENTINSCESTAD")) && paramNPreIEVazEst) {
				inscricaoEstadual = "";
			} else {
				inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
			}
			XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);
		}

		// razao social e nome fantasia
		String nome = null;
		String fantasia = null;
		// Name and trade name are replaced by the homologation notice only when the caller asks
		// for it and the environment is homologation.
		if (substTagsHomologacao && homologacao) {
			if (CTeUtils.ehCTeVersao4OuSuperior(versao) && findUf(ufVersao4)) {
				nome = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				fantasia = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			} else {
				nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				fantasia = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			}
		} else {
			nome = parceiroVO.asString("RAZAOSOCIAL");
			fantasia = parceiroVO.asString("NOMEPARC");
		}

		XMLUtils.addContentElement(elePai, "xNome", nome);

		// When omitirFantasia is true, no xFant tag is written, even in homologation.
		if (!omitirFantasia) {
			XMLUtils.addContentElement(elePai, "xFant", fantasia);
		}

		// telefone
		String telefone = StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(elePai, "fone", telefone);
		}

		// endereco
		Element enderTag = new Element(nomeTagEndereco);
		elePai.addContent(enderTag);

		// logadouro
		String tipo = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"), parceiroVO.asString("Endereco.NOMEEND"));
		// trim drops the separating space when the street type is empty, e.g. "" + " " + "RUA A"
		// gives "RUA A".
		XMLUtils.addContentElement(enderTag, "xLgr", (tipo + " " + logradouro).trim());

		// nro
		XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

		// complemento
		String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			// Leading spaces left after removing special characters are cut. An empty complement
			// writes no xCpl tag.
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderTag, "xCpl", complemento);
		}

		// bairro
		String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"), parceiroVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderTag, "xBairro", bairro);

		// cidade
		XMLUtils.addContentElement(enderTag, "cMun", Integer.valueOf(parceiroVO.asInt("Cidade.CODMUNFIS")));
		String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
		XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());

		// nro cep
		XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(parceiroVO.asString("CEP")));

		// sigla uf
		XMLUtils.addContentElement(enderTag, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

		// cod pais
		String codigoFiscalPais = StringUtils.stringZero(Integer.valueOf(parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS")), 4);
		XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);

		// descr pais
		String nomePais = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderTag, "xPais", nomePais);

		// email
		String email = getEmailValido(parceiroVO.asString("EMAILCTE"));
		// EMAILCTE takes priority and EMAILNFE is the fallback, so at most one email tag is
		// written.
		if (!StringUtils.isEmpty(email)) {
			XMLUtils.addContentElement(elePai, "email", email);
		} else {
			email = getEmailValido(parceiroVO.asString("EMAILNFE"));
			if (!StringUtils.isEmpty(email)) {
				XMLUtils.addContentElement(elePai, "email", email);
			}
		}

	}

	private void addDadosCadastraisGlobalizado(Element elePai, String nomeTagEndereco) throws Exception {

		// CNPJ
		XMLUtils.addContentElement(elePai, "CNPJ", empresaVO.asString("CGC"));

		// inscricao estadual
		XMLUtils.addContentElement(elePai, "IE",
				NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE));

		// razao social e nome fantasia
		String nome = null;
		if (homologacao) {
			if (CTeUtils.ehCTeVersao4OuSuperior(versao) && findUf(ufVersao4)) {
				nome = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			} else {
				nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			}
		} else {
			nome = "DIVERSOS";
		}
		XMLUtils.addContentElement(elePai, "xNome", nome);

		// telefone
		String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(elePai, "fone", telefone);
		}

		// endereco
		Element enderTag = new Element(nomeTagEndereco);
		elePai.addContent(enderTag);

		// logadouro
		String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"), empresaVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderTag, "xLgr", (tipo + " " + logradouro).trim());

		// nro
		XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));

		// complemento
		String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderTag, "xCpl", complemento);
		}

		// bairro
		String bairro = NFeUtils.arrumarNome(empresaVO.asInt("CODBAI"), empresaVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderTag, "xBairro", bairro);

		// cidade
		XMLUtils.addContentElement(enderTag, "cMun", Integer.valueOf(empresaVO.asInt("Cidade.CODMUNFIS")));
		String nomeCidade = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Cidade.NOMECID"));
		XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());

		// nro cep
		XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(empresaVO.asString("CEP")));

		// sigla uf
		XMLUtils.addContentElement(enderTag, "UF", empresaVO.asString("Cidade.UnidadeFederativa.UF"));

		// cod pais
		String codigoFiscalPais = StringUtils.stringZero(Integer.valueOf(empresaVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS")), 4);
		XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);

		// descr pais
		String nomePais = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderTag, "xPais", nomePais);

	}

	private void addDadosCadastraisDest(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO,
			NFeUtils.InscricaoEstadual inscricao, boolean ehTomador) throws Exception {
		// A global CT-e whose tomador is the remetente writes the company's own CNPJ, IE and
		// address, and xNome "DIVERSOS" outside homologation, instead of the partner's data.
		if (ehCTeGlobal() && this.ehTomadorRemetente()) {
			addDadosCadastraisGlobalizado(elePai, nomeTagEndereco);
		} else {

			// nro documento parc
			if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
				XMLUtils.addContentElement(elePai, "CNPJ", parceiroVO.asString("CGC_CPF"));
			} else {
				XMLUtils.addContentElement(elePai, "CPF", parceiroVO.asString("CGC_CPF"));
			}

			// inscricao estadual
			if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && (getIndIEToma(parceiroVO) == "2")) {
				XMLUtils.addContentElement(elePai, "IE", "ISENTO");
			} else if ((!CTeUtils.ehCTeVersao3OuSuperior(versao) || !ehTomador || (getIndIEToma(parceiroVO) == "1"))
					&& !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
				String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"),
						inscricao);
				XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);
			}

			// razao social e nome fantasia
			String nome = null;

			if (homologacao) {
				if (CTeUtils.ehCTeVersao4OuSuperior(versao) && findUf(ufVersao4)) {
					nome = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				} else {
					nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				}
			} else {
				nome = parceiroVO.asString("RAZAOSOCIAL");
			}

			XMLUtils.addContentElement(elePai, "xNome", nome);

			// telefone
			String telefone = StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")).replaceAll("\\D", "");
			if (!StringUtils.isEmpty(telefone)) {
				XMLUtils.addContentElement(elePai, "fone", telefone);
			}

			// ISUF
			String isuf = parceiroVO.asString("ComplementoParc.CODSUFRAMA");
			// ISUF is written only when the partner has a CODSUFRAMA.
			if (!StringUtils.isEmpty(isuf)) {
				XMLUtils.addContentElement(elePai, "ISUF", isuf);
			}

			// endereco
			Element enderTag = new Element(nomeTagEndereco);
			elePai.addContent(enderTag);

			// logadouro
			String tipo = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
			String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"),
					parceiroVO.asString("Endereco.NOMEEND"));
			XMLUtils.addContentElement(enderTag, "xLgr", (tipo + " " + logradouro).trim());

			// nro
			XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

			// complemento
			String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
			if (!StringUtils.isEmpty(complemento)) {
				complemento = StringUtils.ltrim(complemento);
				XMLUtils.addContentElement(enderTag, "xCpl", complemento);
			}

			// bairro
			String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"), parceiroVO.asString("Bairro.NOMEBAI"));
			XMLUtils.addContentElement(enderTag, "xBairro", bairro);

			// cidade
			XMLUtils.addContentElement(enderTag, "cMun", Integer.valueOf(parceiroVO.asInt("Cidade.CODMUNFIS")));
			String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
			XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());

			// nro cep
			XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(parceiroVO.asString("CEP")));

			// sigla uf
			XMLUtils.addContentElement(enderTag, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

			// cod pais
			String codigoFiscalPais = StringUtils
					.stringZero(Integer.valueOf(parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS")), 4);
			XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);

			// descr pais
			String nomePais = NFeUtils
					.removeCaracteresEspeciais(parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
			XMLUtils.addContentElement(enderTag, "xPais", nomePais);

			// email
			String emailNFe = getEmailValido(parceiroVO.asString("EMAILNFE"));
			if (!StringUtils.isEmpty(emailNFe)) {
				XMLUtils.addContentElement(elePai, "email", emailNFe);
			}
		}
	}

	/**
	 * True only for an individual (TIPPESSOA "F") whose IE indicator is "9". Such partners get no
	 * IE tag in the regular branches.
	 */
	protected boolean ehPessoaFisicaNaoContribuinte(DynamicVO parceiroVO) {
		return ("F".equals(parceiroVO.asString("TIPPESSOA")) && getIndIEToma(parceiroVO) == "9");
	}

	private void addCTeDeOrigem(Element ide) throws Exception {
		// TIPSERVCTE 4 references the prior document's key (CHAVEDANT). Otherwise, a CT-e with
		// TIPOCTE "C" references the CT-e of its origin note. Only the first row of each query is
		// used.
		if (tipoOperacaoVO.asInt("TIPSERVCTE") == 4) {
			ResultSet rsDocAnteior = null;
			try {
				queDocAnterior.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rsDocAnteior = queDocAnterior.executeQuery();
				if (rsDocAnteior.next()) {
					XMLUtils.addContentElement(ide, "refCTE", rsDocAnteior.getString("CHAVEDANT"));
				}
			} finally {
				JdbcUtils.closeResultSet(rsDocAnteior);
			}
		} else if ("C".equals(tipoOperacaoVO.asString("TIPOCTE"))) {
			ResultSet rsNotaOrig = null;
			try {
				queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rsNotaOrig = queryNOTAORIG.executeQuery();
				if (rsNotaOrig.next()) {
					BigDecimal numeroNotaOrigem = rsNotaOrig.getBigDecimal("NUNOTAORIG");
					queTGFCABOrigem.setNamedParameter("NUNOTA", numeroNotaOrigem);
					ResultSet rsTGFCabOrig = null;
					try {
						rsTGFCabOrig = queTGFCABOrigem.executeQuery();
						if (rsTGFCabOrig.next()) {
							// The origin key is written only when the origin note has STATUSNOTA
							// "L". Any other status leaves refCTE out.
							if ("L".equals(rsTGFCabOrig.getString("STATUSNOTA"))) {
								XMLUtils.addContentElement(ide, "refCTE", rsTGFCabOrig.getString("CHAVECTE"));
							}
						}
					} finally {
						// The inner result set is closed in its own finally block, so it is
						// released even when the outer query's set is still open.
						JdbcUtils.closeResultSet(rsTGFCabOrig);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsNotaOrig);
			}
		}
	}

	/**
	 * Adiciona o emitente ao elemento informado
	 *
	 * @param infNfe elemento pai onde o emitente é adicionado
	 */
	protected void addEmitenteTo(Element infNfe) throws Exception {
		Element emit = new Element("emit");

		XMLUtils.addContentElement(emit, "CNPJ", empresaVO.asString("CGC"));

		// inscricao estadual
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"),
				NFeUtils.InscricaoEstadual.EMITENTE);
		XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);

		// IEST exists only from version 3 onward and must follow IE inside emit.
		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			addIEST(emit);
		}

		// razao social
		String razaoSocial = null;
		String nomeFantasia = null;
		DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
		DynamicVO unidadeFederativaVO = cidadeVO.asDymamicVO("UnidadeFederativa");

		if (homologacao) {
			// ufVersao4 is assigned only here and only in homologation. The other methods pass it
			// to findUf, so addEmitenteTo must run before them for their homologation names to use
			// the emitter's UF.
			ufVersao4 = unidadeFederativaVO.asString("UF");
			if (CTeUtils.ehCTeVersao4OuSuperior(versao) && findUf(ufVersao4)) {
				razaoSocial = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				nomeFantasia = "CTE EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			} else {
				razaoSocial = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
				nomeFantasia = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			}
		} else {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIAL"));
			nomeFantasia = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("NOMEFANTASIA"));
		}

		XMLUtils.addContentElement(emit, "xNome", razaoSocial);
		XMLUtils.addContentElement(emit, "xFant", nomeFantasia);

		addEnderecoEmitente(emit);

		// Identificação Código de Regime Tributário
		if (CTeUtils.ehCTeVersao4OuSuperior(versao)) {
			// CRT is written only from version 4 onward.
			XMLUtils.addContentElement(emit, "CRT", empresaVO.asBigDecimal("CODREGTRIB"));
		}

		// emit is attached to the parent only after all its children are added, so an exception
		// leaves the parent untouched.
		infNfe.addContent(emit);
	}

	/**
	 * Returns true when paramUfNaoAceitamCTeSeparado is empty or does not contain uf. The check
	 * uses indexOf, so it is a substring match on the whole parameter text. The "CTE" spelling in
	 * homologation names is chosen only when this returns true.
	 */
	protected boolean findUf(String uf) throws Exception {
		if (StringUtils.isNotEmpty(paramUfNaoAceitamCTeSeparado)) {
			return paramUfNaoAceitamCTeSeparado.indexOf(uf) == -1;
		} else {
			return true;
		}
	}

	private void addIEST(Element emit) throws Exception {
		String iest = null;
		NativeSql queInscricaoUF = null;
		ResultSet rs_queInscricaoUF = null;
		queTotIcms060TGFITE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rs = null;
		try {
			rs = queTotIcms060TGFITE.executeQuery();
			// The IEST lookup runs only when queTotIcms060TGFITE returns a row for this note.
			// Otherwise no IEST tag is written.
			if (rs.next()) {
				DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"),
						dwfFacade);

				// Obtendo a UF de destino
				int ufDestino = cidParcDestVO.asInt("UnidadeFederativa.CODUF");

				queInscricaoUF = new NativeSql(jdbc);
				// MAX collapses several valid registrations for the same company and UF into one
				// value. Because it is an aggregate, a row always comes back, which is why
				// INSCRICAO is checked for null.
				queInscricaoUF.appendSql("SELECT MAX(IUF.INSCRICAO) AS INSCRICAO ");
				queInscricaoUF.appendSql("FROM TSIIUF IUF ");
				queInscricaoUF.appendSql("WHERE IUF.CODEMP = :CODEMP ");
				queInscricaoUF.appendSql("AND IUF.CODUF = :CODUF ");
				// A null start or end of validity is replaced by DTNEG itself, so an open bound
				// never excludes the negotiation date.
				queInscricaoUF.appendSql("AND :DTNEG BETWEEN NULLVALUE(IUF.DTINIVALIDADE, :DTNEG) ");
				queInscricaoUF.appendSql("AND NULLVALUE(IUF.DTFIMVALIDADE, :DTNEG)");

				queInscricaoUF.setNamedParameter("CODEMP", empresaVO.asBigDecimalOrZero("CODEMP"));
				queInscricaoUF.setNamedParameter("CODUF", ufDestino);
				queInscricaoUF.setNamedParameter("DTNEG",
						TimeUtils.formataDDMMYYYY(rsetTGFCAB.getTimestamp("DTNEG")));

				rs_queInscricaoUF = queInscricaoUF.executeQuery();

				if (rs_queInscricaoUF.next() && rs_queInscricaoUF.getString("INSCRICAO") != null) {
					XMLUtils.addContentElement(emit, "IEST", rs_queInscricaoUF.getString("INSCRICAO"));
				}
			}

		} finally {
			// The ad hoc query and both result sets are released here whether or not the lookup
			// ran or succeeded.
			NativeSql.releaseResources(queInscricaoUF);
			JdbcUtils.closeResultSet(rs_queInscricaoUF);
			JdbcUtils.closeResultSet(rs);
		}
	}

}
