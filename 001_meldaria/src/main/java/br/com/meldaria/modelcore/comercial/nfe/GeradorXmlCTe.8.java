package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdom.Element;

public class GeradorXmlCTe {

	private NativeSql queryNOTAORIG;
	private NativeSql queTGFCABOrigem;
	private NativeSql queDocAnterior;

	private ResultSet rsetTGFCAB;

	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;
	
	private boolean homologacao;
	
	private int versao;
	private boolean ehCTeOS;
	
	/**
	 * Builds the tomador group. Values 0 to 3 emit only the role code inside toma3 (version 3 or
	 * later) or toma03. Value 4, or any CT-e OS, emits a "toma" or "toma4" element carrying the
	 * partner's full registration and address.
	 */
	private void addTomador(Element elem) throws Exception {
		int vlrToma = getVlrToma();
		Element toma = null;
		if (vlrToma != 4) {
			if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
				toma = new Element("toma3");
			} else {
				toma = new Element("toma03");
			}
			if (!ehCTeOS) {
				elem.addContent(toma);
				XMLUtils.addContentElement(toma, "toma", vlrToma);
			} else {
				// For CT-e OS the version-dependent element built above is discarded and replaced
				// by a plain "toma", which gets no role code.
				toma = new Element("toma");
				elem.addContent(toma);
			}
		} else {

			if (!ehCTeOS) {
				toma = new Element("toma4");
				elem.addContent(toma);
				XMLUtils.addContentElement(toma, "toma", "4");
			} else {
				toma = new Element("toma");
				elem.addContent(toma);
			}
		}

		// Full partner data is needed only when the tomador is not one of the roles coded 0 to 3,
		// or when the document is a CT-e OS.
		if (vlrToma == 4 || ehCTeOS) {
			// The state registration type depends on the environment: DESTINATARIO in
			// homologation, TRANSPORTADORA otherwise.
			addDadosCadastrais(toma,"enderToma", parceiroVO, homologacao ? NFeUtils.InscricaoEstadual.DESTINATARIO: NFeUtils.InscricaoEstadual.TRANSPORTADORA, false,false, true);
		}
	}

	/**
	 * The order of the checks decides ties. A partner who is both sender and recipient yields 0,
	 * not 3. If CODPARC matches none of the four roles, the result is 4.
	 */
	private int getVlrToma() throws SQLException {
		int vlrToma = 4;
		if (rsetTGFCAB.getInt("CODPARC")==rsetTGFCAB.getInt("CODPARCREMETENTE")) {
			vlrToma = 0;
		} else if (rsetTGFCAB.getInt("CODPARC")==rsetTGFCAB.getInt("CODPARCCONSIGNATARIO")) {
			vlrToma = 1;
		} else if (rsetTGFCAB.getInt("CODPARC")==rsetTGFCAB.getInt("CODPARCREDESPACHO")) {
			vlrToma = 2;
		} else if (rsetTGFCAB.getInt("CODPARC")==rsetTGFCAB.getInt("CODPARCDEST")) {
			vlrToma = 3;
		}
		return  vlrToma;
	}
	
	/**
	 * Writes document, IE, names, phone, the address group and an optional email into elePai, in
	 * that order.
	 */
	private void addDadosCadastrais(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO,NFeUtils.InscricaoEstadual inscricao, boolean substTagsHomologacao, boolean omitirFantasia, boolean ehTomador)  throws Exception{

		if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
			XMLUtils.addContentElement(elePai, "CNPJ", parceiroVO.asString("CGC_CPF"));
		} else {
			XMLUtils.addContentElement(elePai, "CPF", parceiroVO.asString("CGC_CPF"));
		}

		// From version 3 on, the tomador's IE indicator picks the form: "2" writes ISENTO; "9"
		// writes the IE only for a non-foreign partner that has one and is not a non-contributing
		// individual.
		if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && getIndIEToma(parceiroVO) == "2") {
			XMLUtils.addContentElement(elePai, "IE", "ISENTO");
		} else if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && getIndIEToma(parceiroVO) == "9" && !ehParceiroEstrangeiro(parceiroVO)) {
			if (StringUtils.isNotEmpty(parceiroVO.asString("IDENTINSCESTAD")) && !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
				String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
				XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);				
			}
		} else if ((!CTeUtils.ehCTeVersao3OuSuperior(versao) || !ehTomador || getIndIEToma(parceiroVO) == "1") && !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
			// Reached before version 3, for non-tomadores, or when the indicator is "1".
			// Non-contributing individuals still get no IE tag.
			String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
			XMLUtils.addContentElement(elePai, "IE",inscricaoEstadual);
		} 

		String nome = null;
		String fantasia = null;
		// Names are replaced only when the caller asks for it and the environment is homologation.
		// Otherwise the real names go out even in homologation.
		if (substTagsHomologacao && homologacao) {
			nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			fantasia = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		} else {
			nome = parceiroVO.asString("RAZAOSOCIAL");
			fantasia = parceiroVO.asString("NOMEPARC");
		}
		
		XMLUtils.addContentElement(elePai,"xNome", nome);
		if (!omitirFantasia) {
			XMLUtils.addContentElement(elePai,"xFant", fantasia);
		}

		// Non-digits are stripped, so "(11) 3333-4444" becomes "1133334444". An empty result omits
		// "fone".
		String telefone = StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(elePai,"fone", telefone);
		}

		Element enderTag = new Element(nomeTagEndereco);
		elePai.addContent(enderTag);

		
		String tipo = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"),parceiroVO.asString("Endereco.NOMEEND"));
		
		// trim drops the separator when tipo is empty, so only the street name remains.
		XMLUtils.addContentElement(enderTag, "xLgr", (tipo +" "+logradouro).trim());
		XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderTag, "xCpl", complemento);
		}
		
		String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"),parceiroVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderTag, "xBairro", bairro);
		
		XMLUtils.addContentElement(enderTag, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));
		String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
		XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());
		XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(parceiroVO.asString("CEP")));		
		XMLUtils.addContentElement(enderTag, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
		
		// The country fiscal code is formatted to width 4 before going into cPais.
		String codigoFiscalPais = StringUtils.stringZero(
				parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4);
		XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);
		String nomePais = NFeUtils.removeCaracteresEspeciais(parceiroVO
				.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderTag, "xPais", nomePais);

		String emailNFe = parceiroVO.asString("EMAILNFE");
		if (!StringUtils.isEmpty(emailNFe)) {
			int emailMaxLength = 60;
			if (emailNFe.length() <= emailMaxLength) {
				XMLUtils.addContentElement(elePai, "email", emailNFe);
			} else {
				int indexPv = emailNFe.indexOf(";");
				String emailPrincipal = indexPv > -1 ? emailNFe.substring(0, indexPv) : emailNFe;
				XMLUtils.addContentElement(elePai, "email", StringUtils.getNullAsEmpty(emailPrincipal));
			}
		}
	}

	/**
	 * Used for a global CT-e whose tomador is the sender. The company's own CNPJ, IE and address
	 * are used under the name "DIVERSOS". No xFant or email is written.
	 */
	private void addDadosCadastraisGlobalizado(Element elePai, String nomeTagEndereco) throws Exception {
		XMLUtils.addContentElement(elePai, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(elePai, "IE", NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE));

		String nome = null;
		if (homologacao) {
			nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		} else {
			nome = "DIVERSOS";
		}
	
		XMLUtils.addContentElement(elePai,"xNome", nome);
		
		String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(elePai,"fone", telefone);
		}

		Element enderTag = new Element(nomeTagEndereco);
		elePai.addContent(enderTag);
		
		String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"),empresaVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderTag, "xLgr", (tipo +" "+logradouro).trim());
		XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderTag, "xCpl", complemento);
		}

		String bairro = NFeUtils.arrumarNome(empresaVO.asInt("CODBAI"),empresaVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderTag, "xBairro", bairro);
		XMLUtils.addContentElement(enderTag, "cMun", empresaVO.asInt("Cidade.CODMUNFIS"));
		String nomeCidade = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Cidade.NOMECID"));
		XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());
		XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(empresaVO.asString("CEP")));
		XMLUtils.addContentElement(enderTag, "UF", empresaVO.asString("Cidade.UnidadeFederativa.UF"));
		String codigoFiscalPais = StringUtils.stringZero(empresaVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4);
		XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);
		String nomePais = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderTag, "xPais", nomePais);
	}
	
	private void addDadosCadastraisDest(Element elePai, String nomeTagEndereco, DynamicVO parceiroVO,NFeUtils.InscricaoEstadual inscricao, boolean ehTomador) throws Exception {
	
		// A global CT-e with the sender as tomador replaces all partner data with the company's
		// data.
		if (ehCTeGlobal() && ehTomadorRemetente()) {
			addDadosCadastraisGlobalizado(elePai, nomeTagEndereco);
		} else {
			if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
				XMLUtils.addContentElement(elePai, "CNPJ", parceiroVO.asString("CGC_CPF"));
			} else {
				XMLUtils.addContentElement(elePai, "CPF", parceiroVO.asString("CGC_CPF"));
			}
	
			// Unlike addDadosCadastrais, indicator "9" has no branch here. No IE is written for
			// it, and no xFant is written in any case.
			if (CTeUtils.ehCTeVersao3OuSuperior(versao) && ehTomador && getIndIEToma(parceiroVO) == "2") {
				XMLUtils.addContentElement(elePai, "IE", "ISENTO");
			} else if ((!CTeUtils.ehCTeVersao3OuSuperior(versao) || !ehTomador || getIndIEToma(parceiroVO) == "1") && !ehPessoaFisicaNaoContribuinte(parceiroVO)) {
				String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), inscricao);
				XMLUtils.addContentElement(elePai, "IE", inscricaoEstadual);
			} 
	
			String nome = null;
			if (homologacao) {
				nome = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			} else {
				nome = parceiroVO.asString("RAZAOSOCIAL");
			}
			XMLUtils.addContentElement(elePai,"xNome", nome);
	
			String telefone = StringUtils.getNullAsEmpty(parceiroVO.asString("TELEFONE")).replaceAll("\\D", "");
			if (!StringUtils.isEmpty(telefone)) {
				XMLUtils.addContentElement(elePai,"fone", telefone);
			}
	
			// ISUF is written only when the partner has a SUFRAMA code.
			String isuf = parceiroVO.asString("ComplementoParc.CODSUFRAMA");
			if (!StringUtils.isEmpty(isuf)) {
				XMLUtils.addContentElement(elePai,"ISUF",isuf);
			}
			
			Element enderTag = new Element(nomeTagEndereco);
			elePai.addContent(enderTag);
			
	
			String tipo = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));
			String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"),parceiroVO.asString("Endereco.NOMEEND"));
			XMLUtils.addContentElement(enderTag, "xLgr", (tipo +" "+logradouro).trim());
			XMLUtils.addContentElement(enderTag, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));
	
			String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));
			if (!StringUtils.isEmpty(complemento)) {
				complemento = StringUtils.ltrim(complemento);
				XMLUtils.addContentElement(enderTag, "xCpl", complemento);
			}
			
			String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"),parceiroVO.asString("Bairro.NOMEBAI"));
			XMLUtils.addContentElement(enderTag, "xBairro", bairro);
			XMLUtils.addContentElement(enderTag, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));
			String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
			XMLUtils.addContentElement(enderTag, "xMun", nomeCidade.trim());
			XMLUtils.addContentElement(enderTag, "CEP", NFeUtils.formataApenasNumeros(parceiroVO.asString("CEP")));
			XMLUtils.addContentElement(enderTag, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			
			String codigoFiscalPais = StringUtils.stringZero(parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4);
			XMLUtils.addContentElement(enderTag, "cPais", codigoFiscalPais);
			String nomePais = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO"));
			XMLUtils.addContentElement(enderTag, "xPais", nomePais);
			
			String emailNFe = parceiroVO.asString("EMAILNFE");
			if (!StringUtils.isEmpty(emailNFe)) {
				int emailMaxLength = 60;
				if (emailNFe.length() <= emailMaxLength) {
					XMLUtils.addContentElement(elePai, "email", emailNFe);
				} else {
					// Procuraremos o primeiro "," ou ";" para extrair o primeiro email
					String emailPrincipal = emailNFe.replace(",",";");
					int indexPv = emailPrincipal.indexOf(";");
					if (indexPv > -1) {
						emailPrincipal = emailPrincipal.substring(0, indexPv);
					}
					emailPrincipal = emailPrincipal.trim();
					XMLUtils.addContentElement(elePai, "email", StringUtils.getNullAsEmpty(emailPrincipal));
				}
			}
		}
	}
	
	
	/**
	 * An individual ("F") whose IE indicator is "9". These partners never get an IE tag from the
	 * branches that check this.
	 */
	private boolean ehPessoaFisicaNaoContribuinte(DynamicVO vo) {
		return "F".equals(vo.asString("TIPPESSOA")) && getIndIEToma(vo) == "9";
	}

	private void addCTeDeOrigem(Element ide) throws Exception	 {
		// Service type 4 references the previous document's key. TIPOCTE "C" (complement)
		// references the key of the original CT-e. Any other type adds no refCTE.
		if (tipoOperacaoVO.asInt("TIPSERVCTE") == 4) {
			// Busca a chave do documento anterior referenciado
			ResultSet rsDocAnteior = null;
			try {
				queDocAnterior.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rsDocAnteior = queDocAnterior.executeQuery();
				// Only the first row is used. With no row, no refCTE is written.
				if (rsDocAnteior.next()) {
					XMLUtils.addContentElement(ide, "refCTE",rsDocAnteior.getString("CHAVEDANT"));
				}
			} finally {
				JdbcUtils.closeResultSet(rsDocAnteior);
			}
		} else if ("C".equals(tipoOperacaoVO.asString("TIPOCTE"))) {
			// Each ResultSet is closed in its own finally block, so the inner one is closed before
			// the outer even when a query throws.
			ResultSet rsNotaOrig = null;
			try {
				queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				// Buscar número único da nota de origem do CTe de Complemento
				rsNotaOrig = queryNOTAORIG.executeQuery();
				if (rsNotaOrig.next()) {
					BigDecimal numeroNotaOrigem = rsNotaOrig.getBigDecimal("NUNOTAORIG");
					// Montar chave da nota de origem (CTe original)
					queTGFCABOrigem.setNamedParameter("NUNOTA", numeroNotaOrigem);

					ResultSet rsTGFCabOrig = null;
					try {
						rsTGFCabOrig = queTGFCABOrigem.executeQuery();

						// The original is referenced only when its STATUSNOTA is "L". Any other
						// status leaves refCTE out.
						if (rsTGFCabOrig.next() && "L".equals(rsTGFCabOrig.getString("STATUSNOTA"))) {
							XMLUtils.addContentElement(ide, "refCTE", rsTGFCabOrig.getString("CHAVECTE"));
						}
					} finally {
						JdbcUtils.closeResultSet(rsTGFCabOrig);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsNotaOrig);
			}

		}

	}
	/**
	 *
	 * Geração do elemento Emitente da NF.
	 *
	 * @param infNfe
	 * @throws Exception
	 */
	private void addEmitenteTo(Element infNfe) throws Exception {
		Element emit = new Element("emit");

		XMLUtils.addContentElement(emit, "CNPJ", empresaVO.asString("CGC"));
		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"),
				NFeUtils.InscricaoEstadual.EMITENTE);
		XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);
		// IEST is added only from version 3 on, right after IE, so the element order stays CNPJ,
		// IE, IEST, xNome.
		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			addIEST(emit);
		}
		String razaoSocial = null;
		String nomeFantasia = null;
		if (homologacao) {
			razaoSocial = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			nomeFantasia = "CT-E EMITIDO EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		} else {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIAL"));
			nomeFantasia = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("NOMEFANTASIA"));
		}

		XMLUtils.addContentElement(emit, "xNome", razaoSocial);
		XMLUtils.addContentElement(emit, "xFant", nomeFantasia);

		addEnderecoEmitente(emit);
		// emit is attached only after all its children are built, so a failure part-way leaves
		// infNfe unchanged.
		infNfe.addContent(emit);

	}

}
