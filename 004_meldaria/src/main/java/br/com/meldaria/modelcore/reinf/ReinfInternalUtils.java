/*
 * Static helpers for EFD-Reinf event handling. They hold the layout-version, environment, action
 * and revenue-code constants and choose a layout or XSD version string. They also load XML
 * templates and SQL scripts from classpath resources and read text and numbers out of JDOM
 * elements from return XML. The populaDadosResumo* methods pull fields from response elements
 * through getStringValueFromElement and getBigDecimalValueFromElement and copy them onto the
 * ResumoEvento subclass picked by the event-type string, so the caller must pass a summary of the
 * matching class. processarMensagemRetorno builds readable occurrence text whose Erro/Aviso
 * wording depends on an underscore version string such as the one getVersion returns.
 */
package br.com.meldaria.modelcore.reinf;

import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinfDAO;
import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2010;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2020;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2050;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2060;
import br.com.meldaria.modelcore.reinf.eventos.v010302.InfoCRTomV010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.RComlV010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.RCprbV010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.RRecRepADV010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2010V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2020V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2040V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2050V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2060V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010500.RAquisV010500;
import br.com.meldaria.modelcore.reinf.eventos.v010500.ResumoEventoR2055V010500;
import br.com.meldaria.modelcore.reinf.templates.TemplateConstants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class ReinfInternalUtils {
	/** Valor m?ximo de de limite de tentativas de envio de eventos para o web service. */
	public static final Integer MAX_TENTATIVA_ENVIO_WEB_SERVICE = 3;

	/** Valor de verProc que indica a remo??o do contribuinte. */
	public static final String REMOVER_CONTRIBUINTE = "RemoverContribuinte";

	/**
	 * Full date-time pattern that parseDataFromElement tries first; text with no time part makes
	 * it throw ParseException, and the date-only format below is used instead.
	 */
	public static final SimpleDateFormat FORMAT_DH_RECEBIMENTO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/**
	 * Date-only fallback pattern; a parsed value falls at midnight in the JVM default time zone.
	 */
	public static final SimpleDateFormat FORMAT_DATE_RECEBIMENTO = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Returned by getVersion when the selected XSD is empty or below v1_03_00; it uses underscores
	 * because getVersion compares against the dotted input after replacing dots.
	 */
	public static final String DEFAULT_VERSION = "1_02_00";

	// Vers?o: 1.3.0
	public static final String v1_03_00 = "1_03_00";

	// Vers?o: 1.3.2
	public static final String v1_03_02 = "1_03_02";

	// Vers?o: 1.4.0
	public static final String v1_04_00 = "1_04_00";

	// Vers?o: 1.5.0
	public static final String v1_05_00 = "1_05_00";

	// Vers?o: 1.5.1
	public static final String v1_05_01 = "1_05_01";

	/**
	 * Constantes do tipo de ambiente que origina o evento.
	 */
	public interface TipoAmbiente {
		/** 1 - Produ??o normal. */
		int PRODUCAO = 1;

		/** 2 - Pr?-produ??o ( simula??o de envio com dados reais). */
		int PRE_PRODUCAO_DADOS_REAIS = 2;

		/** 3 - Preprodu??o (simula??o de envio com dados fict?cios - teste). */
		int PRE_PRODUCAO_DADOS_FICTICIOS = 3;
	}

	/**
	 * Classe interna que disponibiliza os c?digos de a??o para o evento.
	 */
	public static enum AcaoEvento {
		/**
		 * The single-letter codes are what getAcao returns and what buildFromDb matches against.
		 */
		INCLUSAO("I"), EXCLUSAO("E"), ALTERACAO("A"), CLEAN_ALL("L");

		private String acao;

		AcaoEvento(String acao) {
			this.acao = acao;
		}

		public String getAcao() {
			return this.acao;
		}

		/**
		 * Linear scan over values(); an unmatched code returns null, and a null argument throws
		 * NullPointerException because equals is called on it.
		 */
		public static AcaoEvento buildFromDb(String acao) {
			for (AcaoEvento acaoEvento : AcaoEvento.values()) {
				if (acao.equals(acaoEvento.getAcao())) {
					return acaoEvento;
				}
			}

			return null;
		}
	}

	/**
	 * C?digos de receita.
	 */
	public interface CodigoReceita {
		public static final String CR_114106 = "114106";
		public static final String CR_116201 = "116201";
		public static final String CR_115102 = "115102";
		public static final String CR_121302 = "121302";
		public static final String CR_164605 = "164605";
		public static final String CR_165701 = "165701";
		public static final String CR_121304 = "121304";
		public static final String CR_164606 = "164606";
		public static final String CR_165702 = "165702";
		public static final String CR_165601 = "165601";
		public static final String CR_165602 = "165602";
		public static final String CR_165603 = "165603";
		public static final String CR_165604 = "165604";
		public static final String CR_164603 = "164603";
		public static final String CR_164604 = "164604";
		public static final String CR_164607 = "164607";
		public static final String CR_164608 = "164608";
		public static final String CR_121306 = "121306";
		public static final String CR_121307 = "121307";
		public static final String CR_298501 = "298501";
		public static final String CR_298504 = "298504";
		public static final String CR_298506 = "298506";
		public static final String CR_299101 = "299101";
	}

	/**
	 * True only when both the process-version marker and the R1000 event type match; either one
	 * alone gives false.
	 */
	public static boolean isRemocaoContribuinte(EventoFilaReinf evtFila) {
		return (REMOVER_CONTRIBUINTE.equals(evtFila.getVerProc()) && "R1000".equals(evtFila.getTipoEvento()));
	}

	/**
	 * Exact, case-sensitive membership test against six fixed codes; null returns false.
	 */
	public static boolean isMovimento(String tipoEvento) throws Exception {
		return Arrays.asList("R2010", "R2020", "R2040", "R2050", "R2055",
				"R2060").contains(tipoEvento);
	}

	/**
	 * Retorna o Layout a ser utilizado de acordo com a vers?o informada pelo usu?rio.
	 * 
	 * @param tipoAmbiente Tipo de ambiente selecionado
	 * @param versao Vers?o informada pelo usu?rio
	 * @param dao DAO usado para obter a data de atualiza??o do layout de produ??o
	 * 
	 * @return String contendo o Layout a ser utilizado de acordo com a vers?o informada pelo usu?rio, ou Layout padr?o
	 *         "1.04.00" caso nenhuma seja selecionada
	 * 
	 * @throws Exception Caso qualquer erro ocorra.
	 */
	public static String resolverLayout(BigDecimal tipoAmbiente, BigDecimal versao, EventoFilaReinfDAO dao) throws Exception {
		// Kept when versao is neither 150 nor 151 and the production-date check does not switch
		// it.
		String versaoLayout = "1.04.00";

		// A null versao counts as zero and falls through to the environment check; compareTo
		// ignores scale, so 150.00 also selects 1.05.00.
		if (BigDecimalUtil.getValueOrZero(versao).compareTo(BigDecimal.valueOf(150)) == 0) {
			versaoLayout = "1.05.00";
		} else if (BigDecimalUtil.getValueOrZero(versao).compareTo(BigDecimal.valueOf(151)) == 0) {
			versaoLayout = "1.05.01";
		} else if (tipoAmbiente.compareTo(BigDecimal.ONE) == 0) {
			Timestamp dtAtualizacaoLayoutProducao = dao.getDataAtualizacaoLayoutProducao();

			// The comparison uses dates only. While the stored production update date is still
			// after today, the older 1.03.02 layout is chosen; from that day on, or if no date is
			// stored, 1.04.00 stays.
			if (null != dtAtualizacaoLayoutProducao && TimeUtils.compareOnlyDates(dtAtualizacaoLayoutProducao, TimeUtils.getNow()) > 0) {
				versaoLayout = "1.03.02";
			}
		}
		return versaoLayout;
	}

	/**
	 * Obt?m a vers?o de acordo com o xsd REINF selecionado
	 * 
	 * @param selectedXsdReinf
	 * @return
	 * @throws Exception Caso qualquer erro ocorra.
	 */
	public static String getVersion(String selectedXsdReinf) throws Exception {

		String version = DEFAULT_VERSION;

		// Dots become underscores so the input has the same form as the version constants for the
		// lexical comparisons below.
		selectedXsdReinf = selectedXsdReinf.replace(".", "_");

		if (StringUtils.isNotEmpty(selectedXsdReinf)) {
			// String comparison works here because every part is two digits wide: "1.04.03"
			// becomes "1_04_03", which is below "1_05_00" but not below "1_04_00", so v1_04_00 is
			// returned. Anything from "1_05_01" upward maps to v1_05_01.
			if (selectedXsdReinf.compareTo(v1_05_01) >= 0) {
				// vers?o = 1.05.01
				version = v1_05_01;
			} else if (selectedXsdReinf.compareTo(v1_05_00) >= 0) {
				// vers?o = 1.05.00
				version = v1_05_00;
			} else if (selectedXsdReinf.compareTo(v1_04_00) >= 0) {
				// vers?o = 1.04.00
				version = v1_04_00;
			} else if (selectedXsdReinf.compareTo(v1_03_02) >= 0) {
				// vers?o = 1.03.02
				version = v1_03_02;
			} else if (selectedXsdReinf.compareTo(v1_03_00) >= 0) {
				// vers?o = 1.03.00
				version = v1_03_00;
			} else {
				// vers?o = 1.02.00 default
				version = DEFAULT_VERSION;
			}
		}

		return version;
	}

	/**
	 * Retorna um objeto <code>Document</code> preenchido com os dados do template indicado por <code>path</code>,
	 * buscado a partir da classe {@link TemplateConstants}.
	 * 
	 * @param path Caminho do template
	 * 
	 * @return <code>Document</code> preenchido com os dados do template.
	 * 
	 * @throws Exception Caso qualquer erro ocorra.
	 */
	public static Document getTemplate(String path) throws Exception {
		// The path is resolved against the package of TemplateConstants, or from the classpath
		// root when it starts with "/".
		return ReinfInternalUtils.getTemplate(TemplateConstants.class, path);
	}

	/**
	 * Retorna um objeto <code>Document</code> preenchido com os dados do template indicado por <code>path</code>.<br>
	 * Note que o pacote onde o template deve estar ? indicado pelo par?metro <code>base</code>.<br>
	 * 
	 * @param base Classe onde os recursos est?o armazenados.
	 * @param path Caminho do template
	 * 
	 * @return <code>Document</code> preenchido com os dados do template.
	 * 
	 * @throws Exception Caso qualquer erro ocorra.
	 */
	public static Document getTemplate(Class base, String path) throws Exception {
		// Class.getResourceAsStream resolves path relative to base's package, or absolutely with a
		// leading "/", and returns null when no resource is found.
		Document doc = XMLUtils.buildDocumentFromStream(base.getResourceAsStream(path));

		return doc;
	}

	/**
	 * <p>
	 * Retorna o fechamento do schema do arquivo gerado.
	 * </p>
	 */
	public static StringBuffer getTemplateFechamento(String path) {
		StringBuffer rootElemSb = new StringBuffer();
		rootElemSb.append(TemplateConstants.class.getResourceAsStream(path).toString());

		return rootElemSb;
	}

	public static String getStringValueFromElement(Element base, String xPath) throws Exception {
		// The xPath is evaluated relative to base; the node text is passed through getNullAsEmpty
		// before it is returned.
		return StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(base, xPath));
	}

	public static BigDecimal getBigDecimalValueFromElement(Element base, String xPath) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		try {
			// Converts Brazilian number text: thousand-separator dots are removed and the decimal
			// comma becomes a dot, so "1.234,56" becomes 1234.56. Text that still is not numeric
			// throws NumberFormatException, and the catch leaves result at zero.
			result = BigDecimalUtil.getValueOrZero(BigDecimalUtil.valueOf(
					StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(base, xPath)).replace(".", "").replace(",", ".")));
		} catch (NumberFormatException e) {
			// Valor inv?lido: considera 0 por padr?o.
		}
		return result;
	}

	public static Timestamp parseDataFromElement(Element dateElem) throws Exception {
		Timestamp dhRecebimento = null;

		if (dateElem != null) {
			try {
				// Tries the full timestamp first; on ParseException it retries with the date-only
				// pattern, and a failure there propagates to the caller.
				dhRecebimento = new Timestamp(FORMAT_DH_RECEBIMENTO.parse(dateElem.getText()).getTime());
			} catch (ParseException e) {
				dhRecebimento = new Timestamp(FORMAT_DATE_RECEBIMENTO.parse(dateElem.getText()).getTime());
			}
		} else {
			// A missing element yields the current time rather than null.
			dhRecebimento = TimeUtils.getNow();
		}

		return dhRecebimento;
	}

	/**
	 * Handles R2010, R2020, R2050 and R2060 only; any other type leaves resumoEvento untouched.
	 * The cast follows tipoEvento, so a summary of a different class throws ClassCastException.
	 */
	public static void populaDadosResumoPorEvento(Element source, ResumoEvento resumoEvento, String tipoEvento) throws Exception {
		// Returns with no change when either the summary or the source element is null.
		if (resumoEvento == null || source == null)
			return;

		if ("R2010".equals(tipoEvento)) {
			((ResumoEventoR2010) resumoEvento).setCnpjPrestador(getStringValueFromElement(source, "cnpjPrestador"));
			((ResumoEventoR2010) resumoEvento).setVlrTotalBaseRet(getBigDecimalValueFromElement(source, "vlrTotalBaseRet"));
			((ResumoEventoR2010) resumoEvento).setVlrTotalRetPrinc(getBigDecimalValueFromElement(source, "vlrTotalRetPrinc"));
			((ResumoEventoR2010) resumoEvento).setVlrTotalRetAdic(getBigDecimalValueFromElement(source, "vlrTotalRetAdic"));
			((ResumoEventoR2010) resumoEvento).setVlrTotalNRetPrinc(getBigDecimalValueFromElement(source, "vlrTotalNRetPrinc"));
			((ResumoEventoR2010) resumoEvento).setVlrTotalNRetAdic(getBigDecimalValueFromElement(source, "vlrTotalNRetAdic"));
		} else if ("R2020".equals(tipoEvento)) {
			((ResumoEventoR2020) resumoEvento).setTpInscTomador(getStringValueFromElement(source, "tpInscTomador"));
			((ResumoEventoR2020) resumoEvento).setNrInscTomador(getStringValueFromElement(source, "nrInscTomador"));
			((ResumoEventoR2020) resumoEvento).setVlrTotalBaseRet(getBigDecimalValueFromElement(source, "vlrTotalBaseRet"));
			((ResumoEventoR2020) resumoEvento).setVlrTotalRetPrinc(getBigDecimalValueFromElement(source, "vlrTotalRetPrinc"));
			((ResumoEventoR2020) resumoEvento).setVlrTotalRetAdic(getBigDecimalValueFromElement(source, "vlrTotalRetAdic"));
			((ResumoEventoR2020) resumoEvento).setVlrTotalNRetPrinc(getBigDecimalValueFromElement(source, "vlrTotalNRetPrinc"));
			((ResumoEventoR2020) resumoEvento).setVlrTotalNRetAdic(getBigDecimalValueFromElement(source, "vlrTotalNRetAdic"));
		} else if ("R2050".equals(tipoEvento)) {
			((ResumoEventoR2050) resumoEvento).setVlrCpApur(getBigDecimalValueFromElement(source, "vlrCPApur"));
			((ResumoEventoR2050) resumoEvento).setVlrRatApur(getBigDecimalValueFromElement(source, "vlrRatApur"));
			((ResumoEventoR2050) resumoEvento).setVlrSenarApur(getBigDecimalValueFromElement(source, "vlrSenarApur"));
			((ResumoEventoR2050) resumoEvento).setVlrCpSuspTotal(getBigDecimalValueFromElement(source, "vlrCPSusp"));
			((ResumoEventoR2050) resumoEvento).setVlrRatSuspTotal(getBigDecimalValueFromElement(source, "vlrRatSusp"));
			((ResumoEventoR2050) resumoEvento).setVlrSenarSuspTotal(getBigDecimalValueFromElement(source, "vlrSenarSusp"));
		} else if ("R2060".equals(tipoEvento)) {
			((ResumoEventoR2060) resumoEvento).setCodReceita(getStringValueFromElement(source, "codRec"));
			((ResumoEventoR2060) resumoEvento).setVlrCpApurTotal(getBigDecimalValueFromElement(source, "vlrCPApurTotal"));
			((ResumoEventoR2060) resumoEvento).setVlrCprbSuspTotal(getBigDecimalValueFromElement(source, "vlrCPRBSusp"));
		}

	}

	/**
	 * Wraps the single element in a one-item list so the list overload does all the work.
	 */
	public static void populaDadosResumoPorEventoV010302(Element source, ResumoEvento resumoEvento, String tipoEvento)
			throws Exception {
		List<Element> sourceList = new ArrayList<Element>();
		sourceList.add(source);
		populaDadosResumoPorEventoV010302(sourceList, resumoEvento, tipoEvento);
	}

	/**
	 * Popula o objeto ResumoEvento baseado no evento a partir do xml de resposta
	 * 
	 * @param sourceList
	 * @param resumoEvento
	 * @param tipoEvento
	 * @throws Exception
	 */
	public static void populaDadosResumoPorEventoV010302(List<Element> sourceList, ResumoEvento resumoEvento, String tipoEvento)
			throws Exception {
		// Returns with no change on a null summary or a null or empty list.
		if (resumoEvento == null || (sourceList == null || sourceList.isEmpty()))
			return;

		if ("R2010".equals(tipoEvento)) {
			// For R2010 the scalar fields are overwritten for each element, so with several
			// elements the last one's CNPJ and base value remain. InfoCRTom entries from every
			// element accumulate.
			for (Element rTom : sourceList) {
				((ResumoEventoR2010V010302) resumoEvento).setCnpjPrestador(getStringValueFromElement(rTom, "cnpjPrestador"));
				((ResumoEventoR2010V010302) resumoEvento).setVlrTotalBaseRet(getBigDecimalValueFromElement(rTom, "vlrTotalBaseRet"));

				// infoCRTom children are selected relative to the current element; each one
				// becomes a new InfoCRTomV010302 appended to the summary's list, never replacing
				// earlier entries.
				List<Element> listInfoCRTomElem = XMLUtils.SimpleXPath.selectNodes(rTom, "/infoCRTom");
				for (Element infoCRTomElem : listInfoCRTomElem) {
					InfoCRTomV010302 infoCRTom = new InfoCRTomV010302();
					infoCRTom.setCrTom(getStringValueFromElement(infoCRTomElem, "CRTom"));
					infoCRTom.setVlrCRTom(getBigDecimalValueFromElement(infoCRTomElem, "VlrCRTom"));
					infoCRTom.setVlrCRTomSusp(getBigDecimalValueFromElement(infoCRTomElem, "VlrCRTomSusp"));
					((ResumoEventoR2010V010302) resumoEvento).getListInfoCRTom().add(infoCRTom);
				}
			}
		} else if ("R2020".equals(tipoEvento)) {
			// Every element overwrites all seven fields, so only the last element's values
			// survive.
			for (Element rPrest : sourceList) {
				((ResumoEventoR2020V010302) resumoEvento).setTpInscTomador(getStringValueFromElement(rPrest, "tpInscTomador"));
				((ResumoEventoR2020V010302) resumoEvento).setNrInscTomador(getStringValueFromElement(rPrest, "nrInscTomador"));
				((ResumoEventoR2020V010302) resumoEvento).setVlrTotalBaseRet(getBigDecimalValueFromElement(rPrest, "vlrTotalBaseRet"));
				((ResumoEventoR2020V010302) resumoEvento).setVlrTotalRetPrinc(getBigDecimalValueFromElement(rPrest, "vlrTotalRetPrinc"));
				((ResumoEventoR2020V010302) resumoEvento).setVlrTotalRetAdic(getBigDecimalValueFromElement(rPrest, "vlrTotalRetAdic"));
				((ResumoEventoR2020V010302) resumoEvento).setVlrTotalNRetPrinc(getBigDecimalValueFromElement(rPrest, "vlrTotalNRetPrinc"));
				((ResumoEventoR2020V010302) resumoEvento).setVlrTotalNRetAdic(getBigDecimalValueFromElement(rPrest, "vlrTotalNRetAdic"));
			}
		} else if ("R2040".equals(tipoEvento)) {
			// R2040, R2050 and R2060 build one detail object per element and append it. Each call
			// therefore grows the summary's list by sourceList.size(), and calling twice with the
			// same list duplicates entries.
			for (Element rRecRepADElem : sourceList) {
				RRecRepADV010302 rRecRepAD = new RRecRepADV010302();
				rRecRepAD.setCnpjAssocDesp(getStringValueFromElement(rRecRepADElem, "cnpjAssocDesp"));
				rRecRepAD.setCrRecRepAD(getStringValueFromElement(rRecRepADElem, "CRRecRepAD"));
				rRecRepAD.setVlrTotalRep(getBigDecimalValueFromElement(rRecRepADElem, "vlrTotalRep"));
				rRecRepAD.setVlrCRRecRepAD(getBigDecimalValueFromElement(rRecRepADElem, "vlrCRRecRepAD"));
				rRecRepAD.setVlrCRRecRepADSusp(getBigDecimalValueFromElement(rRecRepADElem, "vlrCRRecRepADSusp"));
				((ResumoEventoR2040V010302) resumoEvento).getListRRecRepADV010302().add(rRecRepAD);
			}

		} else if ("R2050".equals(tipoEvento)) {
			// One RComlV010302 is appended per element, in list order.
			for (Element rComlElem : sourceList) {
				RComlV010302 rComl = new RComlV010302();
				rComl.setCrComl(getStringValueFromElement(rComlElem, "CRComl"));
				rComl.setVlrCRComl(getBigDecimalValueFromElement(rComlElem, "vlrCRComl"));
				rComl.setVlrCRComlSusp(getBigDecimalValueFromElement(rComlElem, "vlrCRComlSusp"));
				((ResumoEventoR2050V010302) resumoEvento).getListRComlV010302().add(rComl);
			}
		} else if ("R2060".equals(tipoEvento)) {
			// One RCprbV010302 is appended per element, in list order.
			for (Element rCprbElem : sourceList) {
				RCprbV010302 rCprb = new RCprbV010302();
				rCprb.setCrCprb(getStringValueFromElement(rCprbElem, "CRCPRB"));
				rCprb.setVlrCRCPRB(getBigDecimalValueFromElement(rCprbElem, "vlrCRCPRB"));
				rCprb.setVlrCRCPRBSusp(getBigDecimalValueFromElement(rCprbElem, "vlrCRCPRBSusp"));
				((ResumoEventoR2060V010302) resumoEvento).getListRCprbV010302().add(rCprb);
			}
		}

	}

	/**
	 * Wraps the single element in a one-item list and delegates to the list overload.
	 */
	public static void populaDadosResumoPorEventoV010500(Element source, ResumoEvento resumoEvento, String tipoEvento)
			throws Exception {
		List<Element> sourceList = new ArrayList<Element>();
		sourceList.add(source);
		populaDadosResumoPorEventoV010500(sourceList, resumoEvento, tipoEvento);
	}

	public static void populaDadosResumoPorEventoV010500(List<Element> sourceList, ResumoEvento resumoEvento, String tipoEvento)
			throws Exception {
		// Returns with no change on a null summary or a null or empty list.
		if (resumoEvento == null || (sourceList == null || sourceList.isEmpty()))
			return;

		// Only R2055 is handled, appending one RAquisV010500 per element; any other type is
		// ignored.
		if ("R2055".equals(tipoEvento)) {
			for (Element rAquisElem : sourceList) {
				RAquisV010500 rAquis = new RAquisV010500();
				rAquis.setCrAquis(getStringValueFromElement(rAquisElem, "CRAquis"));
				rAquis.setVlrCRAquis(getBigDecimalValueFromElement(rAquisElem, "vlrCRAquis"));
				rAquis.setVlrCRAquisSusp(getBigDecimalValueFromElement(rAquisElem, "vlrCRAquisSusp"));
				((ResumoEventoR2055V010500) resumoEvento).getListRAquisV010500().add(rAquis);
			}
		}
	}

	/**
	 * Converte o nome resumido do evento para o nome original do evento.
	 * 
	 * @param eventName Nome resumido.
	 */
	public static String convertEventName(String eventName) {
		// Unknown names are returned unchanged, including null, because every comparison calls
		// equals on the literal.
		String convertedEventName = eventName;

		if ("evtInfoContri".equals(eventName)) {
			convertedEventName = "evtInfoContribuinte";
		} else if ("evtServTom".equals(eventName)) {
			convertedEventName = "evtTomadorServicos";
		} else if ("evtServPrest".equals(eventName)) {
			convertedEventName = "evtPrestadorServicos";
		} else if ("evtAssocDespRep".equals(eventName)) {
			convertedEventName = "evtRecursoRepassadoAssociacao";
		} else if ("evtComProd".equals(eventName)) {
			convertedEventName = "evtInfoProdRural";
		} else if ("evtAqProd".equals(eventName)) {
			convertedEventName = "evt2055AquisicaoProdRural";
		} else if ("evtCPRB".equals(eventName)) {
			convertedEventName = "evtInfoCPRB";
		} else if ("evtFechaEvPer".equals(eventName)) {
			convertedEventName = "evtFechamento";
		}

		return convertedEventName;
	}

	/**
	 * Carrega o conte?do de scripts SQL de um arquivo retornando-o em <code>String</code>.
	 * <p>
	 * Os scripts podem ser divididos em v?rias linhas sendo isso representado por quebras de linhas e tabs.
	 * </p>
	 * 
	 * @param inStream Stream do arquivo que cont?m o script SQL.
	 * 
	 * @return String contendo o SQL.
	 * 
	 * @throws IllegalArgumentException Caso o <code>InputStream</code> seja nulo.
	 */
	public static String loadSQLFromResource(InputStream inStream) throws Exception {
		// Checked up front so a missing resource fails with a clear message instead of a
		// NullPointerException inside the loop.
		if (inStream == null) {
			throw new IllegalArgumentException("InputStream n?o pode ser nulo.");
		}

		// Reads 1024 bytes at a time and decodes each chunk as UTF-8 before appending it.
		byte[] buf = new byte[1024];
		StringBuffer sqlBuf = new StringBuffer();

		int readen = 0;
		// The loop stops when read returns -1 at end of stream. The stream is not closed here, so
		// the caller keeps ownership of it.
		while ((readen = inStream.read(buf)) > 0) {
			sqlBuf.append(new String(buf, 0, readen, "UTF-8"));
		}

		// retorna o SQL
		return sqlBuf.toString();
	}

	/**
	 * Builds one block per occurrence: type word, code, " - ", description, an optional location,
	 * then a blank line. For example, with version "1_04_00", tipo "1", code C, description D and
	 * an empty location, the block is "Erro C - D \n\n".
	 */
	public static StringBuilder processarMensagemRetorno(List<Element> listOcorrencias, boolean isErroNoLote, String version)
			throws Exception {

		StringBuilder msgOcorrencias = new StringBuilder();
		boolean isPrimeiraMensagem = true;
		String tagTipo = "";
		String tagCodigo = "";
		String tagDescricao = "";
		String tagLocalizacao = "";

		// Batch-level errors and per-event return occurrences carry the same four fields under
		// different tag names; the flag selects which set is queried.
		if (isErroNoLote) {
			tagTipo = "/tipo";
			tagCodigo = "/codigo";
			tagDescricao = "/descricao";
			tagLocalizacao = "/localizacaoErroAviso";
		} else {
			tagTipo = "/tpOcorr";
			tagCodigo = "/codResp";
			tagDescricao = "/dscResp";
			tagLocalizacao = "/localErroAviso";
		}

		for (Element ocorrencia : listOcorrencias) {

			if (!isPrimeiraMensagem)
				isPrimeiraMensagem = false;

			// a partir da 1.04.00 o significado do tipo "1" se inverte
			if (XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, tagTipo) != null) {
				String tipo = XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, tagTipo).getText();
				// version must be in underscore form for this lexical comparison. With "1_03_02",
				// tipo "1" yields "Aviso "; with "1_05_00" it yields "Erro ", and any other tipo
				// takes the opposite word.
				if (version.compareTo(v1_04_00) >= 0) {
					if (tipo.equals("1"))
						tipo = "Erro ";
					else
						tipo = "Aviso ";
				} else {
					if (tipo.equals("1"))
						tipo = "Aviso ";
					else
						tipo = "Erro ";
				}
				msgOcorrencias.append(tipo);
			}
			// Each field is optional; a missing code also omits the " - " separator, so the
			// description follows the type word directly.
			if (XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, tagCodigo) != null) {
				String codigo = XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, tagCodigo).getText();
				msgOcorrencias.append(codigo);
				msgOcorrencias.append(" - ");
			}
			if (XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, tagDescricao) != null) {
				String descricao = XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, tagDescricao).getText();
				msgOcorrencias.append(descricao);
			}

			if (XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, tagLocalizacao) != null) {
				String localizacao = XMLUtils.SimpleXPath.selectSingleNode(ocorrencia, tagLocalizacao).getText();

				// An empty location is skipped so that no bare label is appended.
				if (!localizacao.equals("")) {
					msgOcorrencias.append(" Localiza??o:");
					msgOcorrencias.append(localizacao);
				}
			}

			// Appended even when no field was found, so every occurrence adds at least this
			// separator.
			msgOcorrencias.append(" \n\n");
		}
		return msgOcorrencias;
	}
	
	/**
	 * Maps a short event name to its XSD base name plus a version suffix. For example,
	 * ("evtServTom", "1.05.01") gives "evtTomadorServicos-v1_05_01". An unknown name gives "".
	 */
	public static String getXsdNameFromEventName(String eventName, String xsdSelected) {
		String xsdName = "";
		// An empty or null selection gives the suffix "1_02_00" with no "v" prefix. Otherwise dots
		// are replaced and "v" is prepended, so "1.04.00" becomes "v1_04_00".
		String xsdVersion = StringUtils.isEmpty(xsdSelected) ? "1_02_00" : "v" + xsdSelected.replace(".", "_");
			
		if ("evtInfoContri".equals(eventName)) {
			xsdName = "evtInfoContribuinte-" + xsdVersion;
		} else if ("evtTabProcesso".equals(eventName)) {
			xsdName = "evtTabProcesso-" + xsdVersion;
		} else if ("evtServTom".equals(eventName)) {
			xsdName = "evtTomadorServicos-" + xsdVersion;
		} else if ("evtServPrest".equals(eventName)) {
			xsdName = "evtPrestadorServicos-" + xsdVersion;
		} else if ("evtAssocDespRep".equals(eventName)) {
			xsdName = "evtRecursoRepassadoAssociacao-" + xsdVersion;
		} else if ("evtComProd".equals(eventName)) {
			xsdName = "evtInfoProdRural-" + xsdVersion;
		} else if ("evtAqProd".equals(eventName)) {
			xsdName = "evt2055AquisicaoProdRural-" + xsdVersion;
		} else if ("evtCPRB".equals(eventName)) {
			xsdName = "evtInfoCPRB-" + xsdVersion;
		} else if ("evtReabreEvPer".equals(eventName)) {
			xsdName = "evtReabreEvPer-" + xsdVersion;
		} else if ("evtFechaEvPer".equals(eventName)) {
			xsdName = "evtFechamento-" + xsdVersion;
		} else if ("evtExclusao".equals(eventName)) {
			xsdName = "evtExclusao-" + xsdVersion;
		}
		
		return xsdName;
	}
}
