/*
 * Static helpers for fiscal notes read DynamicVO fields to classify a note as NFCom, NF-e,
 * third-party, own-issue or coupon. They also normalize and check text fields such as state
 * registration, series and free text, and work out the emission purpose, using a database lookup
 * of item CFOPs when the note is a return. The class renders a note's additional-data text from a
 * template file, and builds the nfcomProc XML sent to the client, rebuilding and saving it when
 * the stored copy cannot be used. The class holds no state between calls beyond constants and
 * precompiled patterns, so no call order is needed.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoNotaHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.DanfeUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import meldaria.crypt.Base64;

public class NFComUtils {

	/**
	 * TRANSFERENCIA and TERCEIROS both hold "T", so a TOP whose NFCOM is "T" passes the
	 * third-party check in ehNFComDeTerceiro.
	 */
	public static final String TRANSFERENCIA = "T";
	public static final String TERCEIROS = "T";
	public static final String EMISSAO_PROPRIA = "E";

	// Modelo da nota fiscal (21-Comunic, 22-Telecom)
	public static final List<BigDecimal> MODELOS_21_22 = Arrays.asList(new BigDecimal(21), new BigDecimal(22));

	/**
	 * Used with find() in extractCharsAccordingToPattern, so every run of digits is kept and
	 * everything else dropped.
	 */
	private static final Pattern numeros = Pattern.compile("\\d*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The character class also contains the pipe sign, so this keeps runs of digits plus single P,
	 * R or pipe characters in either case.
	 */
	private static final Pattern caracterInscricao = Pattern.compile("([P|p|R|r]|\\d*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern angleBrackets = Pattern.compile("<|>");

	/**
	 * Purpose code that ehNFeDeEstorno compares against the parsed result of
	 * DanfeUtils.finalidadeEmissaoNfe.
	 */
	private static final int FINALDIADE_ESTORNO = 3;

	private NFComUtils() {
	}

	/**
	 * A note counts as a reversal only when the TOP is model 55, has NFEESTORNO "S" and a TIPMOV
	 * found inside "D-E" (such as "D" or "E"), and the computed purpose parses to 3.
	 */
	public static boolean ehNFeDeEstorno(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		boolean isNfe          = topVO.asInt("CODMODDOC") == 55;
		boolean isTopNfeEstorno = "S".equals(topVO.asString("NFEESTORNO"));
		if(isNfe && isTopNfeEstorno && "D-E".contains(topVO.asString("TIPMOV"))){
			// Version 503 in the company's financial setup is passed on as the version-3 flag.
			boolean ehVersaoNFe3 = cabVO.asInt("Empresa.EmpresaFinanceiro.VERSAONFE")==503;
			String finalidade = DanfeUtils.finalidadeEmissaoNfe(topVO.asString("TIPMOV"), topVO.asString("NFE"), isTopNfeEstorno, ehVersaoNFe3);
			return (!StringUtils.isEmpty(finalidade) && (Integer.parseInt(finalidade)==FINALDIADE_ESTORNO));
		} else {
			return false;
	    }
	}

	/**
	 * Starts from the purpose given by DanfeUtils and may raise it to "4" (return) when any item
	 * of the note uses a CFOP from the parameter list.
	 */
	public static String finalidadeEmissaoNFe(BigDecimal nunota, String tipMov, String tipNfe, boolean ehNfeEstorno, boolean ehVersaoNFe3, Collection paramCfopDevolucao, JdbcWrapper jdbc) {
		String finalidade = DanfeUtils.finalidadeEmissaoNfe(tipMov, tipNfe, ehNfeEstorno, ehVersaoNFe3);

		// The lookup runs only for normal notes ("N") that are not already "4", not reversals and
		// on version 3, and only when CFOPs are configured.
		if (!paramCfopDevolucao.isEmpty()) {
			if (!"4".equals(finalidade) && "N".equals(tipNfe)) {
				if (!ehNfeEstorno && ehVersaoNFe3) {
					ResultSet rset = null;
					NativeSql listCfops = null;
					try {
						listCfops = new NativeSql(jdbc);

						listCfops.appendSql(" SELECT DISTINCT ITE.NUNOTA");
						listCfops.appendSql(" FROM TGFITE ITE");
						listCfops.appendSql(" WHERE ITE.NUNOTA = :NUNOTA");
						listCfops.appendSql(" AND ITE.CODCFO IN (");
						listCfops.setNamedParameter("NUNOTA", nunota);

						// Each element is cast to BigDecimal and written into the IN list as its
						// text, comma separated; for the list 1202, 2202 the clause reads CODCFO
						// IN (1202,2202).
						for (Iterator iterator = paramCfopDevolucao.iterator(); iterator.hasNext();) {
							BigDecimal cfop = (BigDecimal) iterator.next();

							listCfops.appendSql(cfop.toString());
							if (iterator.hasNext()) {
								listCfops.appendSql(",");
							}
						}

						listCfops.appendSql(")");
						rset = listCfops.executeQuery();
						// A single matching row is enough; if the query fails, the purpose from
						// DanfeUtils is returned unchanged.
						if (rset.next()) {
							finalidade = "4";
						}
					} catch (Exception e) {
						e.getStackTrace();
					} finally {
						// Both the statement and the result set are released whether or not the
						// query succeeded.
						NativeSql.releaseResources(listCfops);
						JdbcUtils.closeResultSet(rset);
					}

				}
			}
		}
		return finalidade;
	}

	public static String getMsgErroVersaoNfe() {
		return "A versão vigente da NFe suportada pela Receita é 2.0 . A empresa está configurada " + "para a versão 1.0. Altere no cadastro da empresa o campo: Versão NFe para 401.";
	}

	/**
	 * Only "Z" maps to offline contingency (2); any other value yields 0, which is not
	 * TipoEmissaoNFCom.SEFAZ.
	 */
	public static int getTipoDeEmissao(String tipoEnvio) {
		return "Z".equals(tipoEnvio) ? TipoEmissaoNFCom.CONTINGENCIA_OFFLINE : 0;
	}

	public static String formataApenasNumeros(String str) throws Exception {
		// Null or empty input returns "" without running the pattern; "12.345-6" becomes "123456".
		if (StringUtils.isEmpty(str)) {
			return "";
		}
		return extractCharsAccordingToPattern(str, numeros);
	}

	/**
	 * Mantém apenas os caracteres aceitos na inscrição estadual (exceto quando
	 * "ISENTO") e valida o tamanho conforme o tipo informado.
	 */
	public static String formataInscricaoEstadual(String inscricaoEstadual, InscricaoEstadual tipo) throws Exception {
		// A value containing "ISENTO" in any case is kept exactly as typed; any other value is
		// filtered down to the characters kept by caracterInscricao.
		if (!StringUtils.isEmpty(inscricaoEstadual) && !inscricaoEstadual.toUpperCase().contains("ISENTO")) {
			inscricaoEstadual = extractCharsAccordingToPattern(inscricaoEstadual, caracterInscricao);
		} 
		
		// An empty result becomes "" for recipient, tax substitution and DIFAL, and "0" for the
		// other types, before the length check runs.
		if (StringUtils.isEmpty(inscricaoEstadual)) {
			if ((tipo == InscricaoEstadual.DESTINATARIO) || 
				(tipo == InscricaoEstadual.SUBSTITUICAO_TRIBUTARIA) || 
				(tipo == InscricaoEstadual.DIFAL)) {
				inscricaoEstadual = "";
			} else {
				inscricaoEstadual = "0";
			}
		}
		validaInscricaoEstadual(inscricaoEstadual, tipo);
		return inscricaoEstadual;
	}

	/**
	 * Recipient, tax substitution, carrier and DIFAL accept length 0 or 2 to 14; the emitter
	 * accepts 0 to 14. Each failure is registered through SKError with its own code and thrown.
	 */
	private static void validaInscricaoEstadual(String inscricaoEstadual, InscricaoEstadual tipo) throws Exception {
		int inscEstadLen = inscricaoEstadual.length();
		switch (tipo) {
		case DESTINATARIO:
			if ((inscEstadLen == 1) || (inscEstadLen > 14)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03054",
						new Exception(
								"Inscrição Estadual do Destinatário está inválida, deve ser vazia ou possuir de 2 a 14 caracteres."));
			}
			return;
		case EMITENTE:
			if (inscEstadLen > 14) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03053",
						new Exception(
								"Inscrição Estadual do Emitente está inválida, deve ser vazia ou possuir de 1 a 14 caracteres."));
			}
			return;
		case SUBSTITUICAO_TRIBUTARIA:
			if ((inscEstadLen == 1) || (inscEstadLen > 14)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03052",
						new Exception(
								"Inscrição Estadual da Substituição Tributária está inválida, deve ser vazia ou possuir de 2 a 14 caracteres."));
			}
			return;
		case TRANSPORTADORA:
			if ((inscEstadLen == 1) || (inscEstadLen > 14)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03055",
						new Exception(
								"Inscrição Estadual da Transportadora está inválida, deve ser vazia ou possuir de 2 a 14 caracteres."));
			}
			return;
		case DIFAL:
			if ((inscEstadLen == 1) || (inscEstadLen > 14)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03056",
						new Exception(
								"Inscrição Estadual para Difal está inválida, deve ser vazia ou possuir de 2 a 14 caracteres."));
			}
		default:
			break;
		}
	}


	/**
	 * Concatenates every match in order; with the digits pattern, "AB-12/34" yields "1234".
	 */
	public static String extractCharsAccordingToPattern(String str, Pattern pattern) {
		Matcher regexMatcher = pattern.matcher(str);
		StringBuilder extracted = new StringBuilder();
		while (regexMatcher.find()) {
			extracted.append(regexMatcher.group());
		}
		return extracted.toString();
	}

	/**
	 * Requires an NFCom key and either a TOP marked as NFCom or a third-party note.
	 */
	public static boolean ehNFeDeOrigem(DynamicVO notaOrigemVO) {
		return (notaOrigemVO.asString("CHAVENFCOM") != null)
				&& ((ehNFComNaTop(notaOrigemVO.asDymamicVO("TipoOperacao"))) || (ehNFComDeTerceiro(notaOrigemVO)));
	}

	/**
	 * The substring check accepts TPAMBNFCOM values found inside "1-2", such as "1" or "2".
	 */
	public static boolean ehNFComNaEmpresa(DynamicVO empresaVO) {
		return ((empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM") != null)
				&& ("1-2".contains(empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM"))));
	}

	public static boolean ehNFComNaTop(DynamicVO topVO) {
        // "N".contains also returns true for an empty NFCOM value, not only for "N".
        return ((topVO.asString("NFCOM") != null) && ("N".contains(topVO.asString("NFCOM"))));
    }

    public static boolean ehNFComDeTerceiro(DynamicVO notaOrigemVO) {
      BigDecimal modDoc = notaOrigemVO.asBigDecimal("CODMODDOCNOTA");
      String nfe = notaOrigemVO.asString("TipoOperacao.NFCOM");
        return ehNFComDeTerceiro(nfe, modDoc);
    }

    /**
     * A null model counts as a match, so third-party notes without a model are accepted along with
     * model 62.
     */
    public static boolean ehNFComDeTerceiro(String nfe, BigDecimal modDoc)  {
        return (TERCEIROS.equals(nfe)) && ((modDoc == null) || (modDoc.intValue() == 62));
    }

    /**
     * A note is a fiscal coupon only when its series is "CF" and it has a nonzero machine code.
     */
    public static boolean ehCupomFiscal(String serieNota, int codMaq) {
      return ("CF".equals(StringUtils.getEmptyAsNull(serieNota))) && (codMaq != 0);
    }

    public static boolean ehCupomFiscal(DynamicVO notaOrigemVO) {
      return ehCupomFiscal(notaOrigemVO.asString("SERIENOTA"), notaOrigemVO.asInt("CODMAQ"));
    }

    public static String getClassificacaoICMS(DynamicVO notaVO) {
      String classificaoParceiro = notaVO.asString("Parceiro.CLASSIFICMS");
      String classificaoTop      = notaVO.asString("TipoOperacao.CLASSIFICMS");
      return getClassificacaoICMS(classificaoParceiro, classificaoTop);
    }

	// Usa a classificação da TOP quando a do parceiro é "T" e a da TOP não é "A".
	public static String getClassificacaoICMS(String classificaoParceiro, String classificaoTop) {
		// Partner "T" with TOP "R" returns "R"; partner "T" with TOP "A" keeps "T"; any other
		// partner value is returned as is.
		return ("T".equals(classificaoParceiro)) && (!"A".equals(classificaoTop)) ? classificaoTop
				: classificaoParceiro;
    }

	public static String removeCaracteresEspeciais(String text) throws Exception {
		// Null passes through as null, so callers must still handle it.
		if (text == null) {
			return null;
		}
		text = StringUtils.removerCaracteresEspeciais(text);
		StringBuffer newText = new StringBuffer(text);
		// Each listed symbol is removed, except the ordinal signs and the degree sign, which
		// become a period, so "N° 5" turns into "N. 5".
		StringUtils.replaceString("?", "", newText, true);
		StringUtils.replaceString("¹", "", newText, true);
		StringUtils.replaceString("²", "", newText, true);
		StringUtils.replaceString("³", "", newText, true);
		StringUtils.replaceString("£", "", newText, true);
		StringUtils.replaceString("¢", "", newText, true);
		StringUtils.replaceString("¬", "", newText, true);
		StringUtils.replaceString("§", "", newText, true);
		StringUtils.replaceString("ª", ".", newText, true);
		StringUtils.replaceString("º", ".", newText, true);

		StringUtils.replaceString("°", ".", newText, true);
		StringUtils.replaceString("´", "", newText, true);
		StringUtils.replaceString("©", "", newText, true);
		StringUtils.replaceString("^", "", newText, true);
		StringUtils.replaceString("~", "", newText, true);

		StringUtils.replaceString("\u00A0", "", newText, true);

		// Characters listed in parameter com.manter.caracteres, empty when unset, are handed to
		// replaceAccentuatedChars so they can be kept.
		String characterAccept = StringUtils
				.getNullAsEmpty(MGECoreParameter.getParameterAsString("com.manter.caracteres"));

		StringUtils.replaceAccentuatedChars(newText, characterAccept);

		return newText.toString().trim();
	}

	/**
	 * A null name becomes ""; angle brackets are removed only when codigo is 0, and the
	 * special-character cleanup always runs.
	 */
	public static String arrumarNome(int codigo, String nome) throws Exception {
		if (nome == null) {
			nome = "";
		}
		if (codigo == 0) {
			Matcher match = angleBrackets.matcher(nome);
			nome = match.replaceAll("");
		}
		return removeCaracteresEspeciais(nome);
	}

	/**
	 * An explicit service city wins. Otherwise entry with retained ISS and exit without retention
	 * use the company city. Entry without retention or exit with retention use the partner city,
	 * e.g. "S" with "S" returns cidadeParc.
	 */
	public static int getCidadeServico(int cidadeServ, int cidadeEmp, int cidadeParc, String entSai, String issRetido) {
		if (cidadeServ != 0) {
			return cidadeServ;
		} else if ("E".equals(entSai) && "S".equals(issRetido)) {
			return cidadeEmp;
		} else if (!"E".equals(entSai) && !"S".equals(issRetido)) {
			return cidadeEmp;
		} else {
			return cidadeParc;
		}
	}

	/**
	 * Both the SIMPLES flag and tax regime code 1 are required.
	 */
	public static boolean ehEmpresaOptantePeloSimples(DynamicVO empresaVO) {
		return (empresaVO.asBoolean("SIMPLES")) && (empresaVO.asInt("CODREGTRIB") == 1);
	}

	/**
	 * Used by buildXmlEnvCli as the fallback versao attribute when the note XML carries none.
	 */
	public static String getVersaoTag() throws Exception {
		return ComercialUtils.getVersaoNFCom();
	}

	// Os parâmetros são ignorados; retorna sempre a versão vigente da NFCom.
	public static String getVersaoTag(String tag, int codModDoc, int versao) throws Exception {
		return ComercialUtils.getVersaoNFCom();
	}

	public interface DestinoOperacao {
		String OPERACAO_INTERNA = "1";
		String OPERACAO_INTERESTADUAL = "2";
		String OPERACAO_COMERCIO_EXTERIOR = "3";
	}

	public interface ClassificaoICMS {
		String PRODUTOR_RURAL = "P";
	}

	public interface TipoEmissaoNFCom {
		int SEFAZ = 1;
		int CONTINGENCIA_OFFLINE = 2;
	}

	/**
	 * Called with the print environment after the note context is built and before the printer is
	 * configured, so callers can add their own variables.
	 */
	public interface CallBackContextVar {
		void addContextVar(EnvironmentProcessor environment) throws Exception;
	}

	/**
	 * Returns null when the TOP has no additional-data template (CODMODDAD zero).
	 */
	public static String prepararModeloDadosAdicionais(EntityFacade dwfEntityFacade, DynamicVO cabVo, CallBackContextVar contextVar) throws Exception {
		String dadosAdicionais = null;
		BigDecimal modeloDadosAdicionais = cabVo.asBigDecimalOrZero("TipoOperacao.CODMODDAD");
		if (modeloDadosAdicionais.intValue() == 0) {
			return dadosAdicionais;
		}

		DynamicVO modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", modeloDadosAdicionais);
		String pastaModelos = (String) MGECoreParameter.getParameter("os.diretorio.modelos");

		// Only the file name of CAMINHO is used; the file is always opened inside the
		// os.diretorio.modelos directory.
		File caminhoTxt = new File(modeloNotaVO.asString("CAMINHO"));

		InputStream in = null;
		try {
			in = new FileInputStream(new File(pastaModelos, caminhoTxt.getName()));

			TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);

			AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(cabVo.asBigDecimal("NUNOTA"), txtProcessor.getPreparedTextPlain());

			EnvironmentProcessor enviroment = ambImp.getEnvironment();

			if (contextVar != null) {
				contextVar.addContextVar(enviroment);
			}

			PrintConfigurator.configure(enviroment, modeloNotaVO.asString("TIPOIMPRESSORA"));

			// Macro listeners from the helper must be registered before run so template loops can
			// resolve note data.
			txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());

			TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);

			dadosAdicionais = txtResult.getDocument();

		} finally {
			// The template stream is closed even when rendering throws.
			if (in != null) {
				in.close();
			}
		}
		return dadosAdicionais;
	}

	public static byte[] buildXmlEnvCli(Map<String, String> params, DynamicVO notaVO) throws Exception {
		return buildXmlEnvCli(params, notaVO, notaVO.asDymamicVO("ArquivoNFe"));
	}
	/**
	 * XMLPROTAUTNOT may be null and is passed on as null; XML and XMLENVCLI are read as required
	 * content.
	 */
	public static byte[] buildXmlEnvCli(Map<String, String> params, DynamicVO notaVO, DynamicVO arquivoNFeVO) throws Exception {
		String xmlProtautNot = null;
		char[] xmlProt = arquivoNFeVO.asClob("XMLPROTAUTNOT");
		if (xmlProt != null) {
			xmlProtautNot = new String(xmlProt);
		}
		return buildXmlEnvCli(params, notaVO.asBigDecimal("NUNOTA"), new String(arquivoNFeVO.asClob("XML")),new String(arquivoNFeVO.asClob("XMLENVCLI")), xmlProtautNot);
	}
	
	/**
	 * First tries to use the stored client XML; any exception in that path, including a failed
	 * validation, switches to rebuilding nfcomProc from the note XML and protocol.
	 */
	public static byte[] buildXmlEnvCli(Map<String, String> params, BigDecimal nuNota, String xmlNota, String xmlEnvCli, String xmlProt)	throws Exception {

		boolean aplicarValidacao = MGECoreParameter.getParameterAsBoolean("mge.comercial.nfe.validacao.download");

		String versaoXml = null;
		try {
			// Garante a declaração XML no início do conteúdo
			if (!xmlEnvCli.contains("<?xml version=")) {
				// A declaration is added in front when the text lacks one.
				xmlEnvCli = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlEnvCli;			
			}
			
			// Inclui o namespace da NFCom na tag raiz quando ausente
			xmlEnvCli = xmlEnvCli.replaceAll("<NFCom>", "<NFCom xmlns=\"http://www.portalfiscal.inf.br/nfcom\">");
			
			// The versao of infNFCom is copied into params so validation uses the schema of that
			// version.
			Element infNFeElem = XMLUtils.SimpleXPath.selectSingleNode(XMLUtils.buildDocumentFromString(xmlEnvCli).detachRootElement(), ".//infNFCom");			
			versaoXml = XMLUtils.getAttributeAsString(infNFeElem, "versao");

			if (!StringUtils.isEmpty(versaoXml)) {
				params.put("versao", versaoXml);
			}

			params.put("schema", "procNFCom");

			// Validation runs only when parameter mge.comercial.nfe.validacao.download is on.
			if (aplicarValidacao) {
				SanNFe.validatorVersion().validarNFCom(XMLUtils.buildDocumentFromString(xmlEnvCli), params);
			}

			return (xmlEnvCli).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Monta o nfcomProc a partir do XML da nota e do protocolo e grava em XMLENVCLI
			Element infNFeElem = XMLUtils.SimpleXPath.selectSingleNode(XMLUtils.buildDocumentFromString(xmlNota).detachRootElement(), ".//infNFCom");
			// versaoXml keeps any value read in the try block unless the note's own infNFCom
			// supplies one.
			if (infNFeElem != null) {
				versaoXml = XMLUtils.getAttributeAsString(infNFeElem, "versao");
			}
			Element procNFCom = new Element("nfcomProc");


			if (!StringUtils.isEmpty(versaoXml)) {
				XMLUtils.setAttibuteValue(procNFCom, "versao", versaoXml);
			} else {
				XMLUtils.setAttibuteValue(procNFCom, "versao", getVersaoTag());
			}

			Element nfcomElem = XMLUtils.buildDocumentFromString(xmlNota).detachRootElement();
			procNFCom.addContent(nfcomElem);

			// The protocol is wrapped in protNFCom only when xmlProt is non-empty; otherwise
			// nfcomProc holds just the note.
			if ((StringUtils.getEmptyAsNull(xmlProt) != null)) {
				Element protNFcom = new Element("protNFCom", Constants.NAMESPACE_NFCOM);
				if (!StringUtils.isEmpty(versaoXml)) {
					XMLUtils.setAttibuteValue(protNFcom, "versao", versaoXml);
				} else {
					XMLUtils.setAttibuteValue(protNFcom, "versao", getVersaoTag());
				}
				Element protElem = XMLUtils.buildDocumentFromString(xmlProt).detachRootElement();
				protNFcom.addContent(protElem);

				procNFCom.addContent(protNFcom);
			}

			// The NFCom namespace is applied to every element before output, so the rebuilt
			// document matches the procNFCom schema.
			XMLUtils.setNamespaceRecursively(procNFCom, Constants.NAMESPACE_NFCOM);

			XMLOutputter  xmlOut = new XMLOutputter(Format.getCompactFormat());
			String xmlEnv = xmlOut.outputString(new Document(procNFCom));
			xmlEnv = xmlEnv.replaceAll("<NFCom>", "<NFCom xmlns=\"http://www.portalfiscal.inf.br/nfcom\">");
			JapeSession.SessionHandle hnd = null;
			// The rebuilt XML is written to XMLENVCLI inside a transaction; a failure in
			// validation or saving is ignored and the rebuilt XML is still returned.
			try {
				if (aplicarValidacao) {
					params.put("schema", "procNFCom");
					SanNFe.validatorVersion().validarNFCom(XMLUtils.buildDocumentFromString(xmlEnv), params);
				}

				EntityFacade dwfFacade 							 = EntityFacadeFactory.getDWFFacade();
				hnd 													= JapeSession.open();
				PersistentLocalEntity arquivoNFeEntity         = dwfFacade.findEntityByPrimaryKey("ArquivoNFe",nuNota);
				// The value object is changed first and then set back on the entity within the
				// transaction, so the update is persisted there.
				DynamicVO arquivoNFeVOAlt 						 = (DynamicVO) arquivoNFeEntity.getValueObject();

				arquivoNFeVOAlt.setProperty("XMLENVCLI", xmlEnv.toCharArray());
				hnd.execWithTX(new JapeSession.TXBlock () {
					public void doWithTx() throws Exception {
						arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVOAlt);
					}
				});
			} catch (Exception ignored) {
			}finally{
				// The session opened here is closed on every path.
				JapeSession.close(hnd);
			}
			return (xmlEnv).getBytes(StandardCharsets.UTF_8);
		}
	}

	@Deprecated
	public static String validaSerie(String serie) throws Exception {
		try {
		serie = StringUtils.getNullAsEmpty(serie).trim();
		int serieInt = Integer.parseInt(serie);
		return String.valueOf(serieInt);
		} catch (Exception e) {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03058", new Exception("Série NF-e inválida (" + serie + "). A série deve conter apenas números e o valor deve ser entre 0 e 999"));
		}
	}
    
  public static String validaSerie(String serie, String cpfCnpj, int modeloDocumento) throws Exception
  {
    String tipoEmpresa = "";
    int serieInicial = 0;
    int serieFinal = 0;
    String msgDefault = "Para empresa do tipo \"%s\", a série \"%s\" do documento não é válida. Deve ser de %d a %d, não pode ter zeros a esquerda e não pode ter espaços em branco.";
  
    serie = StringUtils.getNullAsEmpty(serie).trim();
  
    // An 11-character document after trimming counts as an individual: model 65 is rejected and
    // the series must be 920 to 969. Any other length counts as a company with range 0 to 889.
    if (StringUtils.trim(cpfCnpj).length() == 11) {
      tipoEmpresa = "Pessoa Física";
      if (modeloDocumento == 65)
        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03059", new Exception(String.format("Empresa do tipo \"%s\" não pode emitir NFC-e.", new Object[] { tipoEmpresa })));
      
      serieInicial = 920;
      serieFinal = 969;
    } else {
      tipoEmpresa = "Pessoa Jurídica";
      serieFinal = 889;
    }
    int serieInt = 0;
    // One message serves both the parse failure and the range failure, each thrown as CORE_E03060.
    String message = String.format(msgDefault, new Object[] { tipoEmpresa, serie, Integer.valueOf(serieInicial), Integer.valueOf(serieFinal) });
    try {
      serieInt = Integer.parseInt(serie);
    }
    catch (Exception e) {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03060", new Exception(message));
    }

    if ((serieInt < serieInicial) || (serieInt > serieFinal)) {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03060", new Exception(message));
    }

    // Returns the normalized number: for a company, "0012" gives "12", while "890" throws.
    return String.valueOf(serieInt);
  }
  
  /**
   * Serializes the element, hashes its bytes with SHA-1 using the platform default charset, and
   * returns the 20-byte digest as Base64.
   */
  public static String gerarHashXml(Element xml) throws Exception
  {
    String xmlString = XMLUtils.elementToString(xml);
    
    String encode = "SHA1";
    MessageDigest md = MessageDigest.getInstance(encode);
    md.update(xmlString.getBytes());
    byte[] sha1 = md.digest();
  
    return Base64.encodeBytes(sha1);
  }
  
  public static boolean ehNFeDeEmissaoPropria(DynamicVO notaOrigemVO)
  {
    BigDecimal modDoc = notaOrigemVO.asBigDecimal("CODMODDOCNOTA");
    String nfe = notaOrigemVO.asString("TipoOperacao.NFCOM");
    return ehNFeDeEmissaoPropria(nfe, modDoc);
  }
  
  public static boolean ehNFeDeEmissaoPropria(String nfe, BigDecimal modDoc) {
    // Own issue requires NFCOM "E" and a model that is null or one of 55, 57, 65 or 66.
    return EMISSAO_PROPRIA.equals(nfe) && ((modDoc == null) || (modDoc.intValue() == 55) || (modDoc.intValue() == 57) || (modDoc.intValue() == 65) || (modDoc.intValue() == 66));
  }

	/*
	 * Converte o CST informado no XML para o CST usado pelo sistema; valores não
	 * mapeados resultam em 100.
	 */
	public static BigDecimal converteCSTxmlParaCSTsistema(BigDecimal cstXML) {
		// compareTo ignores scale, so 50.00 maps to 0 as well; for example 53 gives 3, 99 gives 49
		// and 60 gives 100.
		BigDecimal cstSistema = new BigDecimal(100);
		if (cstXML.compareTo(new BigDecimal(50)) == 0) {
			cstSistema = new BigDecimal(0);
		}else if(cstXML.compareTo(new BigDecimal(51)) == 0) {
			cstSistema = new BigDecimal(1);
		}else if(cstXML.compareTo(new BigDecimal(52)) == 0) {
			cstSistema = new BigDecimal(2);
		}else if(cstXML.compareTo(new BigDecimal(53)) == 0) {
			cstSistema = new BigDecimal(3);
		}else if(cstXML.compareTo(new BigDecimal(54)) == 0) {
			cstSistema = new BigDecimal(4);
		}else if(cstXML.compareTo(new BigDecimal(55)) == 0) {
			cstSistema = new BigDecimal(5);
		}else if(cstXML.compareTo(new BigDecimal(99)) == 0) {
			cstSistema = new BigDecimal(49);
		}
		return cstSistema;
	}

  /**
   * Selects which length rule validaInscricaoEstadual applies and what formataInscricaoEstadual
   * substitutes for an empty value.
   */
  enum InscricaoEstadual
  {
    SUBSTITUICAO_TRIBUTARIA, 
    EMITENTE, 
    DESTINATARIO, 
    TRANSPORTADORA, 
    DIFAL;    
  }
  
}
