/*
 * Gathers static helpers for electronic invoice (NFe) work: status and emission-type constants, a
 * table that maps a layout version and an XML tag to that tag's version attribute, the rules that
 * choose the emission purpose code, text and state registration cleanup, and the building of the
 * XML sent to the customer. The version table is filled once by the static initializer and
 * afterwards only read, through getVersaoTag. finalidadeEmissaoNFe adds a database check on top of
 * the private finalidadeEmissaoNfe rule, and ehNFeDeEstorno reuses that same rule. buildXmlEnvCli
 * first tries the stored customer XML; if that fails, it rebuilds the XML from the note and
 * protocol XML and writes it back.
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

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

@SuppressWarnings("deprecation")
public class NFeUtils {

	/**
	 * Value of the operation type's NFE field that ehNFeDeTerceiro requires before it checks the
	 * document model.
	 */
	public static final String TRANSFERENCIA = "T";

	/**
	 * Return status codes (cStat) that callers compare against service responses; any code not
	 * listed here is either passed through or collapsed to REJEICAO by getStatusServicoNFe.
	 */
	public abstract static class StatusServicoNFe {

		public static final int USO_AUTORIZADO = 100;

		public static final int USO_AUTORIZADO_FORA_DO_PRAZO = 150;

		public static final int CANCELAMENTO_HOMOLOGADO = 101;

		public static final int INUTILIZACAO_HOMOLOGADA = 102;

		public static final int LOTE_RECEBIDO = 103;

		public static final int LOTE_PROCESSADO = 104;

		public static final int LOTE_EM_PROCESSAMENTO = 105;

		public static final int LOTE_NAO_LOCALIZADO = 106;

		public static final int SERVICO_EM_OPERACAO = 107;

		public static final int SERVICO_PARALIZADO_MOMENTANEAMENTE = 108;

		public static final int SERVICO_PARALIZADO_SEM_PREVISAO = 109;

		public static final int USO_DENEGADO_1 = 110;

		public static final int DPEC_RECEBIDO = 124;

		public static final int DPEC_LOCALIZADO = 125;

		public static final int DPEC_INEXISTENTE_1 = 126;

		public static final int DPEC_INEXISTENTE_2 = 127;

		public static final int CANCELAMENTO_JA_EXECUTADO = 218;

		public static final int USO_DENEGADO_2 = 301;

		public static final int USO_DENEGADO_3 = 302;

		public static final int USO_DENEGADO_4 = 303;

		/**
		 * Not a status sent by the service: getStatusServicoNFe returns it for every code in its
		 * rejection ranges, so callers only have to test one value.
		 */
		public static final int REJEICAO = -1;

		public static final int LOTE_EVENTO_PROCESSADO = 128;

		public static final int EVENTO_REGISTRADO_E_VINCULADO = 135;

		public static final int EVENTO_CANCELAMENTO_HOMOLOGADO_FORA_PRAZO = 155;

		public static final int EVENTO_EPEC_BLOQUEADO = 142;

		public static final int EVENTO_EPEC_REGISTRADO = 136;

		public static final int SERVICO_EM_OPERACAO_POR_TEMPO_DETERMINADO = 113;

		public static final int CONSUMO_INDEVIDO = 656;

		/**
		 * 999 is the exclusive upper bound of the second range in getStatusServicoNFe, so this
		 * value is passed through rather than turned into REJEICAO.
		 */
		public static final int STATUS_DESCONHECIDO = 999;

		/**
		 * Maps 201..299 and 304..998 to REJEICAO and returns any other code unchanged. For
		 * example, 204 gives -1, 302 stays 302 (USO_DENEGADO_3) and 999 stays 999, while 656
		 * (CONSUMO_INDEVIDO) gives -1 because it falls inside the second range.
		 */
		public static int getStatusServicoNFe(int cStat) {
			if (cStat >= 201 && cStat <= 299 || cStat >= 304 && cStat < 999) {
				return -1;
			} else {
				return cStat;
			}
		}

	}

	/**
	 * Emission type codes produced by getTipoDeEmissao, which returns 0 when no letter matches;
	 * that method never returns SEFAZ or CONTINGENCIA_OFF_NFCE.
	 */
	public interface TipoEmissaoNFe {

		int SEFAZ = 1;

		int DANFE_SEGURANCA = 2;

		int SCAN = 3;

		int DPEC = 4;

		int SCAN_DPEC = 5;

		int CONTINGENCIA_OFF_NFCE = 9;

		int SVC = 6;

		int SVC_DPEC = 7;

	}

	public interface ClassificaoICMS {

		public String PRODUTOR_RURAL = "P";

	}

	/**
	 * Chooses which length rule validaInscricaoEstadual applies and whether
	 * formataInscricaoEstadual turns an empty registration into "" or "0".
	 */
	enum InscricaoEstadual {
		SUBSTITUICAO_TRIBUTARIA, EMITENTE, DESTINATARIO, TRANSPORTADORA, DIFAL
	}

	/**
	 * Because \d* also matches the empty string, extracting with this pattern concatenates every
	 * run of digits and drops everything else; e.g. "12.345-6" becomes "123456".
	 */
	private static final Pattern numeros = Pattern.compile("\\d*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Used by formataInscricaoEstadual to keep runs of digits and single P or R letters in either
	 * case, dropping dots, dashes, slashes and spaces; e.g. "P-123.456/7" becomes "P1234567".
	 */
	private static final Pattern caracterInscricao = Pattern.compile("([P|p|R|r]|\\d*)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Used by arrumarNome to strip '<' and '>' when codigo is 0.
	 */
	private static final Pattern angleBrackets = Pattern.compile("<|>");
	/**
	 * Keys take the form 'layoutVersion:tagName', as built by the montaMapVersoesTagsNFe methods;
	 * the map is written only during class initialization and read by getVersaoTag.
	 */
	private static Map<String, String> versaoLayout;

	static {
		// The map must exist before montaMapVersoesTags fills it, and because this block runs once
		// at class load, the table is complete before any static method of the class can read it.
		versaoLayout = new HashMap<String, String>();
		montaMapVersoesTags();
	}

	/**
	 * Monta a lista de versoes das tags do XML. <BR/>
	 * Chave da lista: 'versaoLayoutNFe:tagName' (ex: '401:NFe') <BR/>
	 * Valor da lista: 'versaoXML' (ex: '2.00')
	 * 
	 */
	private static void montaMapVersoesTags() {
		// Cria a lista com as versoes das tags do XML.
		// MeldariaW - Version 2.00
		montaMapVersoesTagsNFe401();

		// NOTE: Antes de fazer as alteracoes nas versoes das tags, verifique se
		// realmente a versao mudou.

		// MeldariaW - Version 3.10
		montaMapVersoesTagsNFe502();

		// MeldariaW - Version 3.10
		montaMapVersoesTagsNFe503();
		// MeldariaW - Version 4.00
		montaMapVersoesTagsNFe600();
	}

	/**
	 * Fills the 401 layout: most tags get "2.00", consSitNFe alone gets "2.01", and the DPEC
	 * contingency tags get "1.01".
	 */
	private static void montaMapVersoesTagsNFe401() {
		String versao = "2.00";
		versaoLayout.put("401:NFe", versao);
		versaoLayout.put("401:enviNFe", versao);
		versaoLayout.put("401:retEnviNFe", versao);
		versaoLayout.put("401:procNFe", versao);
		versaoLayout.put("401:consReciNFe", versao);
		versaoLayout.put("401:retconsReciNFe", versao);
		versaoLayout.put("401:cancNFe", versao);
		versaoLayout.put("401:retCancNFe", versao);
		versaoLayout.put("401:procCancNFe", versao);
		versaoLayout.put("401:inutNFe", versao);
		versaoLayout.put("401:retInutNFe", versao);
		versaoLayout.put("401:procInutNFe", versao);
		versaoLayout.put("401:consSitNFe", "2.01"); // diferente da versao da
													// nota
		versaoLayout.put("401:retconsSitNFe", versao);
		versaoLayout.put("401:consStatServ", versao);
		versaoLayout.put("401:retConsStatServ", versao);
		versaoLayout.put("401:consCad", versao);
		versaoLayout.put("401:retConsCad", versao);
		versaoLayout.put("401:nfeProc", versao);
		versaoLayout.put("401:protNFe", versao);

		// NOTE Tags para contingencia DPEC. Usamos sempre como default a
		// versao 1.01.
		versao = "1.01";
		versaoLayout.put("401:leiauteDPEC", versao);
		versaoLayout.put("401:retDPEC", versao);
		versaoLayout.put("401:retConsDPEC", versao);
		versaoLayout.put("401:consDPEC", versao);
		versaoLayout.put("401:envDPEC", versao);
	}

	/**
	 * ATENCAO Nao realizar alteracoes nesta lista. As tags contidas nessa lista
	 * sao valores fixos.
	 *
	 */
	private static void montaMapVersoesTagsNFe502() {
		// Same tag set as layout 401, but the core tags move to "3.10", consCad and retConsCad
		// stay at "2.00", and the DPEC tags stay at "1.01".
		String versao = "3.10";

		versaoLayout.put("502:NFe", versao);
		versaoLayout.put("502:enviNFe", versao);
		versaoLayout.put("502:retEnviNFe", versao);
		versaoLayout.put("502:procNFe", versao);
		versaoLayout.put("502:consReciNFe", versao);
		versaoLayout.put("502:retconsReciNFe", versao);
		versaoLayout.put("502:cancNFe", versao);
		versaoLayout.put("502:retCancNFe", versao);
		versaoLayout.put("502:procCancNFe", versao);
		versaoLayout.put("502:inutNFe", versao);
		versaoLayout.put("502:retInutNFe", versao);
		versaoLayout.put("502:procInutNFe", versao);
		versaoLayout.put("502:consSitNFe", versao);
		versaoLayout.put("502:retconsSitNFe", versao);
		versaoLayout.put("502:consStatServ", versao);
		versaoLayout.put("502:retConsStatServ", versao);
		versaoLayout.put("502:nfeProc", versao);
		versaoLayout.put("502:protNFe", versao);

		versao = "2.00";
		versaoLayout.put("502:consCad", versao);
		versaoLayout.put("502:retConsCad", versao);

		versao = "1.01";
		versaoLayout.put("502:leiauteDPEC", versao);
		versaoLayout.put("502:retDPEC", versao);
		versaoLayout.put("502:retConsDPEC", versao);
		versaoLayout.put("502:consDPEC", versao);
		versaoLayout.put("502:envDPEC", versao);
	}

	/**
	 * ATENCAO Nao realizar alteracoes nesta lista. As tags contidas nessa lista
	 * sao valores fixos.
	 */
	private static void montaMapVersoesTagsNFe503() {
		// Contents match the 502 layout under the 503 prefix, so both versions resolve every tag
		// to the same value.
		String versao = "3.10";

		versaoLayout.put("503:NFe", versao);
		versaoLayout.put("503:enviNFe", versao);
		versaoLayout.put("503:retEnviNFe", versao);
		versaoLayout.put("503:procNFe", versao);
		versaoLayout.put("503:consReciNFe", versao);
		versaoLayout.put("503:retconsReciNFe", versao);
		versaoLayout.put("503:cancNFe", versao);
		versaoLayout.put("503:retCancNFe", versao);
		versaoLayout.put("503:procCancNFe", versao);
		versaoLayout.put("503:inutNFe", versao);
		versaoLayout.put("503:retInutNFe", versao);
		versaoLayout.put("503:procInutNFe", versao);
		versaoLayout.put("503:consSitNFe", versao);
		versaoLayout.put("503:retconsSitNFe", versao);
		versaoLayout.put("503:consStatServ", versao);
		versaoLayout.put("503:retConsStatServ", versao);
		versaoLayout.put("503:nfeProc", versao);
		versaoLayout.put("503:protNFe", versao);

		versao = "2.00";
		versaoLayout.put("503:consCad", versao);
		versaoLayout.put("503:retConsCad", versao);

		versao = "1.01";
		versaoLayout.put("503:leiauteDPEC", versao);
		versaoLayout.put("503:retDPEC", versao);
		versaoLayout.put("503:retConsDPEC", versao);
		versaoLayout.put("503:consDPEC", versao);
		versaoLayout.put("503:envDPEC", versao);
	}

	/**
	 * ATENCAO Nao realizar alteracoes nesta lista. As tags contidas nessa lista
	 * sao valores fixos.
	 *
	 */
	private static void montaMapVersoesTagsNFe600() {
		// For layout 600 the core tags resolve to "4.00"; consCad, retConsCad and the DPEC tags
		// keep the same values as in 502 and 503.
		String versao = "4.00";

		versaoLayout.put("600:NFe", versao);
		versaoLayout.put("600:enviNFe", versao);
		versaoLayout.put("600:retEnviNFe", versao);
		versaoLayout.put("600:procNFe", versao);
		versaoLayout.put("600:consReciNFe", versao);
		versaoLayout.put("600:retconsReciNFe", versao);
		versaoLayout.put("600:cancNFe", versao);
		versaoLayout.put("600:retCancNFe", versao);
		versaoLayout.put("600:procCancNFe", versao);
		versaoLayout.put("600:inutNFe", versao);
		versaoLayout.put("600:retInutNFe", versao);
		versaoLayout.put("600:procInutNFe", versao);
		versaoLayout.put("600:consSitNFe", versao);
		versaoLayout.put("600:retconsSitNFe", versao);
		versaoLayout.put("600:consStatServ", versao);
		versaoLayout.put("600:retConsStatServ", versao);
		versaoLayout.put("600:nfeProc", versao);
		versaoLayout.put("600:protNFe", versao);

		versao = "2.00";
		versaoLayout.put("600:consCad", versao);
		versaoLayout.put("600:retConsCad", versao);

		versao = "1.01";
		versaoLayout.put("600:leiauteDPEC", versao);
		versaoLayout.put("600:retDPEC", versao);
		versaoLayout.put("600:retConsDPEC", versao);
		versaoLayout.put("600:consDPEC", versao);
		versaoLayout.put("600:envDPEC", versao);

	}

	/**
	 * Purpose code that ehNFeDeEstorno compares with the parsed result of finalidadeEmissaoNfe.
	 */
	private static final int FINALDIADE_ESTORNO = 3;

	private NFeUtils() {
	}

	/**
	 * Verifica se a nota eh uma NFe que sera estornada, ou seja, deve ser gerada
	 * uma NFe com finalidade de emissao "Ajuste".
	 */
	public static boolean ehNFeDeEstorno(DynamicVO cabVO, DynamicVO topVO) throws Exception {
		// Three conditions must all hold before the purpose is computed: document model 55, the
		// NFEESTORNO flag set to "S", and TIPMOV found inside "D-E".
		boolean isNfe = topVO.asInt("CODMODDOC") == 55;
		boolean isTopNfeEstorno = "S".equals(topVO.asString("NFEESTORNO"));

		if (isNfe && isTopNfeEstorno && "D-E".indexOf(topVO.asString("TIPMOV")) > -1) {

			// Only 503 counts as version 3 here, so a company configured for 600 takes the
			// non-version-3 branches of the purpose rule.
			boolean ehVersaoNFe3 = cabVO.asInt("Empresa.EmpresaFinanceiro.VERSAONFE") == 503;

			// isTopNfeEstorno is always true at this point. So NFE "N" on version 503 gives "3"
			// and the method returns true, NFE "N" on 600 gives "1" and it returns false, NFE "D"
			// gives "3" on any version, and NFE "C" always gives "2".
			String finalidade = finalidadeEmissaoNfe(topVO.asString("TIPMOV"), topVO.asString("NFE"), isTopNfeEstorno,
					ehVersaoNFe3);

			// An NFE value other than N, C, A or D yields no purpose code, and this emptiness test
			// keeps parseInt from being called on it.
			if (!StringUtils.isEmpty(finalidade) && Integer.parseInt(finalidade) == FINALDIADE_ESTORNO) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses the purpose code from the NFE type. N gives "3" only when estorno and version 3 both
	 * hold, otherwise "1"; C gives "2"; A gives "3"; D gives "3" for estorno, otherwise "4" on
	 * version 3 and "1" elsewhere; any other value, including null, gives an empty string.
	 */
	private static String finalidadeEmissaoNfe(String tipMov, String tipNfe, boolean ehNfeEstorno,
			boolean ehVersaoNFe3) {

		String finalidade = "";
		if ("N".equals(tipNfe)) {
			if (ehNfeEstorno && ehVersaoNFe3) {
				finalidade = "3";
			} else {
				finalidade = "1";
			}
		} else if ("C".equals(tipNfe)) {
			finalidade = "2";
		} else if ("A".equals(tipNfe)) {
			finalidade = "3";
		} else if ("D".equals(tipNfe)) {
			if (ehNfeEstorno) {
				finalidade = "3";
			} else {
				if (ehVersaoNFe3) {
					finalidade = "4";
				} else {
					finalidade = "1";
				}
			}
		}

		return finalidade;
	}

	/**
	 * Starts from the plain rule and may raise the result to "4". The item query runs only for an
	 * ordinary N note that is not an estorno, on version 3, with a non-empty CFOP list.
	 * paramCfopDevolucao must not be null, since isEmpty is called on it first.
	 */
	public static String finalidadeEmissaoNFe(BigDecimal nunota, String tipMov, String tipNfe, boolean ehNfeEstorno,
			boolean ehVersaoNFe3, Collection paramCfopDevolucao, JdbcWrapper jdbc) {

		String finalidade = finalidadeEmissaoNfe(tipMov, tipNfe, ehNfeEstorno, ehVersaoNFe3);

		if (!paramCfopDevolucao.isEmpty() && !"4".equals(finalidade) && "N".equals(tipNfe) && (ehNfeEstorno == false)
				&& ehVersaoNFe3 == true) {

			ResultSet rset = null;
			NativeSql listCfops = null;
			try {

				listCfops = new NativeSql(jdbc);

				listCfops.appendSql(" SELECT DISTINCT ITE.NUNOTA");
				listCfops.appendSql(" FROM TGFITE ITE");
				listCfops.appendSql(" WHERE ITE.NUNOTA = :NUNOTA");
				listCfops.appendSql(" AND ITE.CODCFO IN (");

				listCfops.setNamedParameter("NUNOTA", nunota);

				// The IN list is built from each element's toString, separated by commas. Every
				// element must be a BigDecimal; otherwise the cast throws, the exception is
				// caught, and the method returns the purpose from the plain rule.
				for (Iterator iterator = paramCfopDevolucao.iterator(); iterator.hasNext();) {
					BigDecimal cfop = (BigDecimal) iterator.next();
					listCfops.appendSql(cfop.toString());
					if (iterator.hasNext()) {
						listCfops.appendSql(",");
					}

				}

				listCfops.appendSql(")");
				rset = listCfops.executeQuery();
				// One matching item row is enough. For example, a note with an item under a CFOP
				// that is in the list returns "4"; if no item matches, the "1" from the rule
				// stands.
				if (rset.next()) {
					finalidade = "4";
				}

				return finalidade;
			} catch (Exception e) {
				e.getStackTrace();
			} finally {
				// Resources are released here whether the query returned, threw or succeeded;
				// after an exception, control falls through to the final return with the purpose
				// unchanged.
				NativeSql.releaseResources(listCfops);
				JdbcUtils.closeResultSet(rset);
			}
		}

		return finalidade;
	}

	public static String getMsgErroVersaoNfe() {
		return "A versão vigente da NFe suportada pela Receita é 2.0 . A empresa está configurada para a versão 1.0. "
				+ "Altere no cadastro da empresa o campo: Versão NFe para 401.";
	}

	/**
	 * Maps the send-type letter to a TipoEmissaoNFe code; null or any letter not listed returns 0,
	 * which matches none of those constants.
	 */
	public static int getTipoDeEmissao(String tipoEnvio) {
		if ("A".equals(tipoEnvio)) {
			return TipoEmissaoNFe.SCAN;
		} else if ("B".equals(tipoEnvio)) {
			return TipoEmissaoNFe.SCAN_DPEC;
		} else if ("C".equals(tipoEnvio)) {
			return TipoEmissaoNFe.DPEC;
		} else if ("Z".equals(tipoEnvio)) {
			return TipoEmissaoNFe.DANFE_SEGURANCA;
		} else if ("E".equals(tipoEnvio)) {// SVC - SEFAZ VIRTUAL DE CONTINGENCIA
			return TipoEmissaoNFe.SVC;
		} else if ("F".equals(tipoEnvio)) {
			return TipoEmissaoNFe.SVC_DPEC;
		}

		return 0;
	}

	/**
	 * Null or empty input returns "" without running the pattern; otherwise only the digits are
	 * kept, e.g. "(11) 3456-7890" gives "1134567890".
	 */
	public static String formataApenasNumeros(String str) throws Exception {
		if (StringUtils.isEmpty(str)) {
			return "";
		}

		return extractCharsAccordingToPattern(str, numeros);
	}

	/**
	 * A value containing ISENTO in any letter case skips filtering and is validated as it stands,
	 * so "Isento" passes with its 6 characters.
	 */
	public static String formataInscricaoEstadual(String inscricaoEstadual, InscricaoEstadual tipo) throws Exception {
		// Mantem apenas numericos e P/R (Produtor ou Rural), exceto quando a IE
		// for ISENTO
		if (!StringUtils.isEmpty(inscricaoEstadual) && inscricaoEstadual.toUpperCase().indexOf("ISENTO") == -1) {
			inscricaoEstadual = extractCharsAccordingToPattern(inscricaoEstadual, caracterInscricao);
		}

		// After filtering, an empty value becomes "" for recipient, substitution and DIFAL, and
		// "0" for issuer and carrier. For a carrier, that "0" then meets the length-1 rule in
		// validaInscricaoEstadual, so an empty carrier registration ends in the exception.
		if (StringUtils.isEmpty(inscricaoEstadual)) {
			if (tipo == InscricaoEstadual.DESTINATARIO || tipo == InscricaoEstadual.SUBSTITUICAO_TRIBUTARIA || tipo == InscricaoEstadual.DIFAL) {
				inscricaoEstadual = "";
			} else {
				inscricaoEstadual = "0";
			}
		}

		validaInscricaoEstadual(inscricaoEstadual, tipo);

		return inscricaoEstadual;
	}

	/**
	 * The issuer rule only rejects more than 14 characters; every other type rejects exactly 1
	 * character or more than 14, so an empty string passes for all types.
	 */
	private static void validaInscricaoEstadual(String inscricaoEstadual, InscricaoEstadual tipo) throws Exception {
		int inscEstadLen = inscricaoEstadual.length();
		switch (tipo) {
		case SUBSTITUICAO_TRIBUTARIA:
			if (inscEstadLen == 1 || inscEstadLen > 14)
				throw new Exception("Inscrição Estadual da Substituição Tributária está inválida, deve ser vazia ou possuir de 2 a 14 caracteres.");
			break;
		case EMITENTE:
			if (inscEstadLen > 14)
				throw new Exception("Inscrição Estadual do Emitente está inválida, deve ser vazia ou possuir de 1 a 14 caracteres.");
			break;
		case DESTINATARIO:
			if (inscEstadLen == 1 || inscEstadLen > 14)
				throw new Exception("Inscrição Estadual do Destinatário está inválida, deve ser vazia ou possuir de 2 a 14 caracteres.");
			break;
		case TRANSPORTADORA:
			if (inscEstadLen == 1 || inscEstadLen > 14)
				throw new Exception("Inscrição Estadual da Transportadora está inválida, deve ser vazia ou possuir de 2 a 14 caracteres.");
			break;
		case DIFAL:
			if (inscEstadLen == 1 || inscEstadLen > 14)
				throw new Exception("Inscrição Estadual para Difal está inválida, deve ser vazia ou possuir de 2 a 14 caracteres.");
			break;
		}
	}

	/**
	 * Appends every match in the order find returns them; for patterns that can match empty, such
	 * as numeros, those empty matches add nothing, so characters outside the pattern are simply
	 * dropped.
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
	 * A note counts as an origin NFe only if it has an access key and either its operation type is
	 * an NFe type or it qualifies as a third-party NFe.
	 */
	public static boolean ehNFeDeOrigem(DynamicVO notaOrigemVO) {
		if (notaOrigemVO.asString("CHAVENFE") != null && (ehNFeNaTop(notaOrigemVO.asDymamicVO("TipoOperacao"))
				|| ehNFeDeTerceiro(notaOrigemVO))) {
			return true;
		}
		return false;
	}

	/**
	 * True when the company's NFE field is found inside "1-2", e.g. "1" or "2"; a null field
	 * returns false before indexOf is reached.
	 */
	public static boolean ehNFeNaEmpresa(DynamicVO empresaVO) {
		if (empresaVO.asString("EmpresaFinanceiro.NFE") != null
				&& "1-2".indexOf(empresaVO.asString("EmpresaFinanceiro.NFE")) > -1) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts the same N, C, A and D letters that finalidadeEmissaoNfe assigns purposes to, found
	 * by indexOf inside "N-C-A-D".
	 */
	public static boolean ehNFeNaTop(DynamicVO topVO) {
		if (topVO.asString("NFE") != null && "N-C-A-D".indexOf(topVO.asString("NFE")) > -1) {
			return true;
		}
		return false;
	}

	public static boolean ehNFeDeTerceiro(DynamicVO notaOrigemVO) {
		BigDecimal modDoc = notaOrigemVO.asBigDecimal("CODMODDOCNOTA");
		String nfe = notaOrigemVO.asString("TipoOperacao.NFE");

		return ehNFeDeTerceiro(nfe, modDoc);
	}

	/**
	 * Requires the operation type's NFE to be "T"; a missing model code is accepted, otherwise the
	 * model must be 55, 57 or 65.
	 */
	public static boolean ehNFeDeTerceiro(String nfe, BigDecimal modDoc) {
		if (NFeUtils.TRANSFERENCIA.equals(nfe)
				&& (modDoc == null || modDoc.intValue() == 55 || modDoc.intValue() == 57 || modDoc.intValue() == 65)) {
			return true;
		}
		return false;
	}

	/**
	 * A blank series is first turned into null, so only a series of exactly "CF" with a non-zero
	 * machine code qualifies.
	 */
	public static boolean ehCupomFiscal(String serieNota, int codMaq) {
		if ("CF".equals(StringUtils.getEmptyAsNull(serieNota)) && codMaq != 0) {
			return true;
		}
		return false;
	}

	public static boolean ehCupomFiscal(DynamicVO notaOrigemVO) {
		return ehCupomFiscal(notaOrigemVO.asString("SERIENOTA"), notaOrigemVO.asInt("CODMAQ"));
	}

	public static String getClassificacaoICMS(DynamicVO notaVO) {
		String classificaoParceiro = notaVO.asString("Parceiro.CLASSIFICMS");
		String classificaoTop = notaVO.asString("TipoOperacao.CLASSIFICMS");

		return getClassificacaoICMS(classificaoParceiro, classificaoTop);
	}

	/**
	 * The operation type's classification replaces the partner's only when the partner is "T" and
	 * the operation type is not "A". Partner "T" with top "P" gives "P", partner "T" with top "A"
	 * gives "T", and partner "P" always gives "P".
	 */
	public static String getClassificacaoICMS(String classificaoParceiro, String classificaoTop) {
		return "T".equals(classificaoParceiro) && !"A".equals(classificaoTop) ? classificaoTop : classificaoParceiro;
	}

	/**
	 * Remove caracteres especiais e acentos do texto.
	 */
	public static String removeCaracteresEspeciais(String text) throws Exception {
		if (text == null) {
			return null;
		}

		text = StringUtils.removerCaracteresEspeciais(text);

		// A StringBuffer is used because replaceString and replaceAccentuatedChars change the
		// buffer they are given; their return values are not used.
		StringBuffer newText = new StringBuffer(text);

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

		StringUtils.replaceAccentuatedChars(newText);

		return newText.toString().trim();
	}

	/**
	 * Null becomes empty, angle brackets are removed only when codigo is 0, and every name then
	 * passes through removeCaracteresEspeciais, so a non-null input to that method is guaranteed.
	 */
	public static String arrumarNome(int codigo, String nome) throws Exception {
		if (nome == null) {
			nome = "";
		}
		// Remove os sinais < e >.
		if (codigo == 0) {
			Matcher match = angleBrackets.matcher(nome);
			nome = match.replaceAll("");
		}

		return removeCaracteresEspeciais(nome);
	}

	/**
	 * Retorna a cidade do servico quando informada. Caso contrario, usa a cidade
	 * da empresa quando a nota for de entrada com ISS retido ou de saida sem ISS
	 * retido, e a cidade do parceiro nos demais casos.
	 */
	public static int getCidadeServico(int cidadeServ, int cidadeEmp, int cidadeParc, String entSai, String issRetido) {
		// The combined entrada-with-retention test must come before the single tests, or it would
		// match the partner branch. A saída with retention gives the partner city, and a saída
		// without retention falls to the company city.
		if (cidadeServ != 0) {
			return cidadeServ;
		} else if ("E".equals(entSai) && "S".equals(issRetido)) {
			return cidadeEmp;
		} else if ("E".equals(entSai) || "S".equals(issRetido)) {
			return cidadeParc;
		} else {
			return cidadeEmp;
		}
	}

	public static boolean ehEmpresaOptantePeloSimples(DynamicVO empresaVO) {
		// Both the SIMPLES flag and tax regime code 1 are required.
		if (empresaVO.asBoolean("SIMPLES") && empresaVO.asInt("CODREGTRIB") == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Retorna a versao da TAG.
	 * 
	 * @throws Exception Quando nao existe versao cadastrada para a tag.
	 */
	public static String getVersaoTag(String tag, int codModDoc, int versao) throws Exception {

		// The key prefix comes from ComercialUtils.getVersaoNFeEmpresa for the document model and
		// configured version, joined to the tag with ':'; e.g. a prefix of 600 with tag "protNFe"
		// looks up "600:protNFe" and returns "4.00".
		String versaoTag = versaoLayout.get(ComercialUtils.getVersaoNFeEmpresa(codModDoc, versao) + ":" + tag);

		// A prefix other than 401, 502, 503 or 600, or a tag absent from the table, ends here.
		if (versaoTag == null) {
			throw new Exception("Não foi possivel obter a versão da tag '" + tag + "' para a versao NFe '" + versao
					+ "' e modelo de documento '" + codModDoc + "'.");
		}

		return versaoTag;

	}

	/**
	 * Processador de textos. Objetivo: retornar o texto da macro do modelo de
	 * dados adicionais da TOP.
	 */
	public static String prepararModeloDadosAdicionais(EntityFacade dwfEntityFacade, DynamicVO cabVo,
			CallBackContextVar contextVar) throws Exception {
		// Stays null when the operation type has no data model, i.e. CODMODDAD is zero or missing.
		String dadosAdicionais = null;

		BigDecimal modeloDadosAdicionais = cabVo.asBigDecimalOrZero("TipoOperacao.CODMODDAD");

		if (modeloDadosAdicionais.intValue() != 0) {
			DynamicVO modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal",
					modeloDadosAdicionais);

			// Only the file name of the stored CAMINHO is used, resolved inside the configured
			// models directory, so any directory part of CAMINHO is ignored.
			String pastaModelos = (String) MGECoreParameter.getParameter("os.diretorio.modelos");
			File caminhoTxt = new File(modeloNotaVO.asString("CAMINHO"));

			InputStream in = null;
			try {
				in = new FileInputStream(new File(pastaModelos, caminhoTxt.getName()));
				TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
				// The helper is built from the note number and the prepared template text. Its
				// environment goes to the callback before printer configuration and before run, so
				// variables added there are present when the macros are evaluated.
				AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(
						cabVo.asBigDecimal("NUNOTA"),
						txtProcessor.getPreparedTextPlain());

				EnvironmentProcessor enviroment = ambImp.getEnvironment();
				if (contextVar != null) {
					contextVar.addContextVar(enviroment);
				}

				PrintConfigurator.configure(enviroment, modeloNotaVO.asString("TIPOIMPRESSORA"));

				txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());

				TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
				dadosAdicionais = txtResult.getDocument();

			} finally {
				// The stream is closed on success and on failure; exceptions from processing still
				// reach the caller.
				if (in != null) {
					in.close();
				}
			}

		}

		return dadosAdicionais;
	}

	/**
	 * Atualiza o xmlenvcli da nota a partir do xmlnota (xml autorizado na sefaz) e
	 * do xml do protocolo de autorizacao da sefaz.
	 */
	public static byte[] buildXmlEnvCli(Map<String, String> params, final DynamicVO notaVO) throws Exception {
		// Passes a null model code, so the model is read from the note's operation type, along
		// with the ArquivoNFe record linked to the note.
		return buildXmlEnvCli(params, notaVO, null, notaVO.asDymamicVO("ArquivoNFe"));
	}

	/**
	 * Monta o xml do tipo enviNFe e nfeProc para ser enviado ao cliente.
	 */
	public static byte[] buildXmlEnvCli(Map<String, String> params, final DynamicVO notaVO, Integer codigoModDoc,
			DynamicVO arquivoNFeVO) throws Exception {
		// params receives tipo and versao here, and versao may be overwritten below by the version
		// attribute found in the XML; the caller's map is changed in place.
		int codModDoc = codigoModDoc == null ? notaVO.asInt("TipoOperacao.CODMODDOC") : codigoModDoc;
		int versao = notaVO.asInt("Empresa.EmpresaFinanceiro.VERSAONFE");

		params.put("tipo", ComercialUtils.getTipoDocumento(codModDoc));
		params.put("versao", ComercialUtils.getVersaoNFe(codModDoc, versao));

		String xmlEnvCli = new String(arquivoNFeVO.asClob("XMLENVCLI"));
		String versaoXml = null;

		try {
			// Adiciona o cabecalho XML quando ausente.
			if (xmlEnvCli.indexOf("<?xml version=") < 0) {
				xmlEnvCli = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlEnvCli;
			}

			// Only the exact text "<NFe>" is rewritten to carry the namespace declaration; an NFe
			// start tag that already has attributes is left alone.
			xmlEnvCli = xmlEnvCli.replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

			// Obtem a versao do XML
			Element infNFeElem = XMLUtils.SimpleXPath.selectSingleNode(
					XMLUtils.buildDocumentFromString(xmlEnvCli).detachRootElement(), ".//infNFe");
			// When present, the infNFe version attribute replaces the versao placed in params
			// above, so validation uses the XML's own layout version.
			versaoXml = XMLUtils.getAttributeAsString(infNFeElem, "versao");

			if (!StringUtils.isEmpty(versaoXml)) {
				params.put("versao", versaoXml);
			}

			// If parsing or validation throws anywhere in this block, the stored customer XML is
			// dropped and the catch block rebuilds the document from the XML and XMLPROTAUTNOT
			// fields.
			SanNFe.getInstance().validarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvCli), params);

			return xmlEnvCli.getBytes("UTF-8");
		} catch (Exception e) {
			String xmlNota = null;

			// The rebuild takes the note XML and the authorization protocol XML from the same
			// ArquivoNFe record that supplied XMLENVCLI.
			xmlNota = new String(arquivoNFeVO.asClob("XML"));

			// Obtem a versao do XML
			Element infNFeElem = XMLUtils.SimpleXPath.selectSingleNode(
					XMLUtils.buildDocumentFromString(xmlNota).detachRootElement(), ".//infNFe");
			if (infNFeElem != null) {
				versaoXml = XMLUtils.getAttributeAsString(infNFeElem, "versao");
			}

			// The version table is the fallback only when infNFe carries no version; e.g. with no
			// attribute under layout prefix 600, nfeProc gets "4.00".
			Element nfeProc = new Element("nfeProc");
			if (!StringUtils.isEmpty(versaoXml)) {
				XMLUtils.setAttibuteValue(nfeProc, "versao", versaoXml);
			} else {
				XMLUtils.setAttibuteValue(nfeProc, "versao", getVersaoTag("nfeProc", codModDoc, versao));
			}

			// The whole note root goes under nfeProc and the protocol root under a protNFe
			// element; both then receive the namespace recursively before serialization.
			Element nfeElem = XMLUtils.buildDocumentFromString(xmlNota).detachRootElement();
			nfeProc.addContent(nfeElem);

			Element protNFe = new Element("protNFe", Constants.NAMESPACE);
			if (!StringUtils.isEmpty(versaoXml)) {
				XMLUtils.setAttibuteValue(protNFe, "versao", versaoXml);
			} else {
				XMLUtils.setAttibuteValue(protNFe, "versao", getVersaoTag("protNFe", codModDoc, versao));
			}

			String xmlProt = new String(arquivoNFeVO.asClob("XMLPROTAUTNOT"));
			Element protElem = XMLUtils.buildDocumentFromString(xmlProt).detachRootElement();
			protNFe.addContent(protElem);

			nfeProc.addContent(protNFe);
			// Força o namespace nas tags
			XMLUtils.setNamespaceRecursively(nfeProc, Constants.NAMESPACE);

			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			String xmlEnv = xmlOut.outputString(new Document(nfeProc));
			// Applies the same bare-<NFe> replacement to the serialized output as was applied to
			// the stored XML.
			xmlEnv = xmlEnv.replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

			JapeSession.SessionHandle hnd = null;
			try {
				// The rebuilt XML is validated and then saved as XMLENVCLI in its own transaction,
				// so the next call finds it in the first path. A failure in validation or saving
				// is caught, and the rebuilt bytes are still returned.
				SanNFe.getInstance().validarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnv), params);

				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				hnd = JapeSession.open();
				// The record is found again by the note's NUNOTA through a fresh facade rather
				// than through arquivoNFeVO, and the session opened above is closed in the finally
				// block.
				final PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe",
						notaVO.getProperty("NUNOTA"));
				final DynamicVO arquivoNFeVOAlt = (DynamicVO) arquivoNFeEntity.getValueObject();
				arquivoNFeVOAlt.setProperty("XMLENVCLI", xmlEnv.toCharArray());

				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVOAlt);
					}
				});

			} catch (Exception e1) {
			} finally {
				JapeSession.close(hnd);
			}

			return xmlEnv.getBytes("UTF-8");
		}
	}

	/**
	 * Valida a serie da NF-e.
	 * 
	 * @return O valor numerico da serie.
	 * @throws Exception Quando a serie nao e um inteiro.
	 */
	public static String validaSerie(String serie) throws Exception {
		// Null becomes empty, so null and blank input both fail parseInt and raise the message.
		// Leading zeros are dropped, e.g. " 001 " gives "1".
		try {
			serie = StringUtils.getNullAsEmpty(serie).trim();
			int serieInt = Integer.parseInt(serie);
			return String.valueOf(serieInt);
		} catch (Exception e) {
			throw new Exception(
					"Série NF-e inválida (" + serie + "). A série deve conter apenas números e o valor deve ser entre "
							+ "0 e 999");
		}
	}

	/**
	 * Retorna o código da bandeira do cartão/Credenciadora.
	 */
	public static String indiceBandeiraCartao(String bandeira) {
		// Names are matched exactly as written in upper case; VISANET and CIELO share "01", and
		// null or any other name gives "99".
		if ("VISANET".equals(bandeira) || "CIELO".equals(bandeira)) {
			return "01";
		} else if ("REDECARD".equals(bandeira)) {
			return "02";
		} else if ("AMEX".equals(bandeira)) {
			return "03";
		} else if ("SOROCRED".equals(bandeira)) {
			return "04";
		} else if ("DINERSCLUB".equals(bandeira)) {
			return "05";
		} else if ("ELO".equals(bandeira)) {
			return "06";
		} else if ("HIPERCARD".equals(bandeira)) {
			return "07";
		} else if ("AURA".equals(bandeira)) {
			return "08";
		} else if ("CABAL".equals(bandeira)) {
			return "09";
		} else {
			// Outros
			return "99";
		}
	}

	/**
	 * Lets the caller of prepararModeloDadosAdicionais add variables to the template environment
	 * before it is configured and run; passing null skips this step.
	 */
	public interface CallBackContextVar {
		void addContextVar(EnvironmentProcessor env) throws Exception;
	}

}
