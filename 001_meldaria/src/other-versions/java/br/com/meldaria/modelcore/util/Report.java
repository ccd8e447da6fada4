/*
 * Turns a set of JRXML design files into one report: a main report with its subreports. It then
 * fills that report with parameters gathered from several sources and exports the result as PDF,
 * Excel, Word or a serialized JasperPrint. Loading parses every design, sorts its parameters,
 * rewires each subreport element to read its compiled report from a generated parameter, and picks
 * the single design that no other design includes as the root. Filling compiles the tree once,
 * merges the parameter maps, and fills from a JDBC connection, a JRDataSource or an XML document.
 * The export step then writes either to a byte array or, when virtualization is on, to a session
 * file. An optional LifeCycleListener is called between these stages.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.report.ReportUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JRAbstractExporter;
import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRImage;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRSection;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseParameter;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JExcelApiExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporterParameter;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.util.JRXmlUtils;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.governors.MaxPagesGovernorException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Report implements Serializable {
	/**
	 * Nome do parâmetro especial declarado nos relatórios para sinalizar
	 * um modelo de layout texto.
	 */
	public static final String SKW_TEXTPLAIN_PARAM = "SKW_TEXTPLAIN";

	public static final String IGNORE_VIRTUALIZATION_PROP = "ignore.virtualization";

	/**
	 * PDF
	 */
	public static final char PDF = 'P';
	/**
	 * Excel
	 */
	public static final char XLS = 'X';
	/**
	 * Word
	 */
	public static final char DOC = 'W';
	/**
	 * Jasper Print
	 */
	public static final char JASPER_PRINT = 'J';

	/**
	 * Tipo para fluxo com relatório tendo conexão local;
	 */
	private static final int CONNECTION = 0;

	/**
	 * Tipo para fluxo com relatório usando fonte de dados;
	 */
	private static final int DATA_SOURCE = 1;

	/**
	 * Keyed by each design's own name; subreport elements are matched against these keys through
	 * their element key, so a subreport's key must equal the name declared in its JRXML.
	 */
	public Map<String, ReportNode> nodesByName = new HashMap<String, ReportNode>();

	/**
	 * Mapa para ligar um link do subrelatório ao seu nome original após é
	 * tomado como fonte o nome do link.
	 */
	private Map<String, String> subReportLink = new HashMap<String, String>();

	/**
	 * Applied last when the fill parameters are built, so an entry here overrides a prompt value,
	 * a system parameter, the locale or a subreport link with the same name.
	 */
	private Map<String, Object> staticParameters = new HashMap<String, Object>();
	/**
	 * Kept in declaration order. Nodes are visited in HashMap order, so the order across several
	 * designs is not fixed, and a name declared in two designs keeps its first position with the
	 * later wrapper.
	 */
	private Map<String, ReportParameter> promptingParameters = new LinkedHashMap<String, ReportParameter>();
	/**
	 * Maps each full SYSPARAM_ parameter name to the class name declared for it, which
	 * resolveSysParam uses to check the looked-up value's type.
	 */
	private Map<String, String> sysParameters = new HashMap<String, String>();
	private BigDecimal nuRfe;
	private Timestamp dhAlter;
	private String dsName;

	/**
	 * Set once by resolveRootNode; every fill, XML data source lookup and design property read
	 * goes through this node.
	 */
	private ReportNode rootNode;

	private LifeCycleListener lifeCycleListener;

	/**
	 * The zero char until setFormat or buildReportSessionFile sets it; fill and
	 * buildReportSessionFile both treat an unknown or zero value as PDF.
	 */
	private char format;

	/**
	 * Captures the text between the braces of each $P{...} reference; because of CASE_INSENSITIVE,
	 * "$p{id}" also matches.
	 */
	private static Pattern REGEX_PARAMS_XML_QUERY = Pattern
			.compile("\\$P\\{([^}]+)\\}", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Created only by setUseVirtualization(true) and null before that, so any virtualized path
	 * needs that call first.
	 */
	private VirtualizedData virtualizationData;

	/**
	 * When true, fill registers a swap-file virtualizer and the exporters write to a session file
	 * instead of returning bytes.
	 */
	private boolean useVirtualization;

	/**
	 * Método utilizado para retornar dados da virtualização do {@link Report}
	 * */
	public VirtualizedData getVirtualData() {
		return virtualizationData;
	}

	/**
	 * Inteface para pósprocessar o XMLs de acordo com a necessicade do usuário
	 */
	public interface PostProcessorXml {
		void process(Document xmlDocument);
	}

	/**
	 * Called on the XML document read from the database, after parsing and before the
	 * JRXmlDataSource is built; file-based XML does not pass through it.
	 */
	private PostProcessorXml postProcessorXml;

	public void setPostProcessorXml(PostProcessorXml postProcessorXml) {
		this.postProcessorXml = postProcessorXml;
	}

	/**
	 * Instances come only from load, which guarantees the design tree, parameter maps and root
	 * node are set before any fill.
	 */
	private Report() {}

	public static Report load(Collection<byte[]> data) throws ReportException {
		return load(data, null);
	}

	/**
	 * Each byte array must be one JRXML file; a failure in any step is passed to
	 * ReportException.throwMe, so a partly built report is never handed back through the normal
	 * return.
	 */
	public static Report load(Collection<byte[]> arquivos,
			LifeCycleListener listener) throws ReportException {
		Report report = null;

		try {
			report = buildReport(arquivos, listener);

			// Runs before the subreport wiring, so the SUB_REPORT_ link parameters added there are
			// never listed as prompting parameters.
			processDesignParameters(report);

			resolveSubReportsDependencies(report);

			// Needs the parent links set by the previous step; before it every node still has a
			// null parent.
			resolveRootNode(report);

			resolveFieldsProperties(report);

			if (report.lifeCycleListener != null)
				report.lifeCycleListener.afterLoadDesign(report);
		} catch (Exception e) {
			ReportException.throwMe(e);
		}

		return report;
	}
	
	private static Report buildReport(Collection<byte[]> data,
			LifeCycleListener listener) throws ReportException {
		Report report = new Report();
		buildReportCore(report, data, listener);
		return report;
	}
	
	/**
	 * Being static and taking the instance as an argument, it can populate a Report built
	 * elsewhere; it only parses designs and stores nodes, leaving the wiring to load.
	 */
	protected static void buildReportCore(Report report, Collection<byte[]> data,
			LifeCycleListener listener) throws ReportException {

		report.lifeCycleListener = listener;

		for (byte[] bytes : data) {
			JasperDesign design = null;
			try {
				design = JRXmlLoader.load(new ByteArrayInputStream(bytes));
				// NO_PAGES makes an empty data set produce a print with zero pages, which fill
				// turns into an EmptyDataSourceException. The Java language setting makes
				// expressions compile as Java.
				design.setWhenNoDataType(WhenNoDataTypeEnum.NO_PAGES);
				design.setLanguage("java");
			} catch (Exception e) {
				e.printStackTrace();
				throw (ReportException) SKError.registry(TSLevel.ERROR,
						"CORE_E02496", new ReportException(
								"Não foi possível converter o arquivo para um jrxml válido."));
			}

			// Two files declaring the same design name leave only the later one in the map.
			report.nodesByName.put(design.getName(), new ReportNode(design));
		}
	}
	
	/**
	 * Classifies every declared parameter of every node. Names starting with SYSPARAM_, in any
	 * case, go to sysParameters. Other parameters that are not system-defined and are marked for
	 * prompting go to promptingParameters. Any JRBaseParameter that is not a SYSPARAM is also
	 * checked for search properties.
	 */
	private static void processDesignParameters(Report report) {
		for (ReportNode node : report.nodesByName.values()) {
			// Percorre todos os parâmetros declarados
			JRParameter[] params = node.design.getParameters();

			for (JRParameter jrParam : params) {
				// Wrap em um ReportParameter para facilitar o acesso a propriedades
				ReportParameter reportParam = new ReportParameter(jrParam);

				// Verifica se é um parâmetro do sistema
				if (jrParam.getName().toUpperCase().startsWith("SYSPARAM_")) {
					// Adiciona o SYSPARAM no parâmetro do relatório para consulta na escrita da fonte de dados.
					report.sysParameters.put(jrParam.getName(), reportParam.getClassName());
				} else {
					// Caso não tenha sido embutido internamente pelo JasperReports

					if (!jrParam.isSystemDefined()) {
						// O parâmetro é para prompting, portanto, é exibido em tela
						if (jrParam.isForPrompting()) {
							report.promptingParameters.put(jrParam.getName(), reportParam);
						}
					}

					// Caso seja um parâmetro de pesquisa
					if (jrParam instanceof JRBaseParameter) {
						// The check runs even for parameters that are not for prompting, so a
						// hidden parameter can still be marked as a search parameter on its
						// wrapper.
						verificaSeEhParametroPesquisa((JRBaseParameter) jrParam, reportParam);
					}
				}
			}
		}
	}
	
	/**
	 * Reads the parameter's custom properties with case-insensitive names. A non-empty NOMETABELA
	 * marks the wrapper as a search on that table, uppercased, with an optional EXPRESSAO.
	 * NOMECAMPO is checked independently of the table.
	 */
	private static void verificaSeEhParametroPesquisa(JRBaseParameter baseParam, ReportParameter reportParam) {
		// Verifica se é um parâmetro de pesquisa
		JRPropertiesMap lowerCaseProperties = baseParam.getPropertiesMap();

		// With no properties map there is nothing to read and the wrapper keeps its defaults.
		if (lowerCaseProperties == null) {
			return;
		}

		// Converte os nomes das propriedades para upper case para facilitar a recuperação
		JRPropertiesMap upperCaseProperties = convertPropertiesNamesToUpper(lowerCaseProperties);

		// Read from a copy with uppercased keys, so "nomeTabela" and "NOMETABELA" are both found.
		String tabela = upperCaseProperties.getProperty("NOMETABELA");

		if (!StringUtils.isEmpty(tabela)) {
			reportParam.setNomeTab(tabela.toUpperCase());
			reportParam.setPesquisa(true);

			String expressao = upperCaseProperties.getProperty("EXPRESSAO");

			if (!StringUtils.isEmpty(expressao)) {
				reportParam.setExpressao(expressao);
			}
		}

		String campo = upperCaseProperties.getProperty("NOMECAMPO");

		// Only a table.column form made of word characters is taken; for example "tgfpro.codprod"
		// becomes "TGFPRO.CODPROD", while "codprod" alone is ignored.
		if (campo != null && campo.matches("\\w+\\.\\w+")) {
			reportParam.setNomeCampo(campo.toUpperCase());
		}
	}
	
	/**
	 * For every subreport element in every design, this links parent and child nodes and declares
	 * a SUB_REPORT_<key> parameter on the parent. It also rewrites the element's expression to
	 * read that parameter and records the link-to-name mapping used at fill time. A key with no
	 * matching design raises CORE_E02497, and an element without an expression raises CORE_E02498.
	 */
	private static void resolveSubReportsDependencies(Report report) throws ReportException, JRException {
		List<String> subReportsIncluded = new ArrayList<String>();
		for (ReportNode node : report.nodesByName.values()) {
			Collection<JRDesignSubreport> subReportElements = getSubReportElements(node);

			for (JRDesignSubreport designSubreport : subReportElements) {
				// Obtém o nome do sub-relatório e guarda a sua referência
				String subReportName = designSubreport.getKey();

				ReportNode childNode = report.nodesByName.get(subReportName);

				if (childNode == null) {
					throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E02497", new ReportException(
							"Sub-relatório '" + subReportName + "' referenciado em '" + node.design.getName()
							+ "' não encontrado."));
				}

				// A design that includes itself is not added as its own child, which keeps the
				// compile and height recursions from looping.
				if (childNode != node) {
					node.addChild(childNode);
				}

				// Caso não tenha expressão de mapa de parâmetros, ela será criada.
				JRDesignExpression expParamMap = (JRDesignExpression) designSubreport
						.getParametersMapExpression();
				// Without a parameters map, the subreport would not receive the parent's
				// parameters. Passing REPORT_PARAMETERS_MAP hands down every fill parameter,
				// including the SUB_REPORT_ entries that nested subreports need to find their own
				// compiled reports.
				if (expParamMap == null) {
					expParamMap = new JRDesignExpression();

					expParamMap.setValueClass(Map.class);
					expParamMap.setValueClassName(Map.class.getName());

					expParamMap.setText("$P{REPORT_PARAMETERS_MAP}");
					designSubreport.setParametersMapExpression(expParamMap);
				}

				JRDesignParameter linkParameter = new JRDesignParameter();
				linkParameter.setName("SUB_REPORT_" + subReportName);
				linkParameter.setValueClass(Object.class);
				linkParameter.setValueClassName(Object.class.getName());

				// Adiciona o parâmetro adicional para possibilitar a montagem da hierarquia dos subreports
				String refSubReport = node.design.getName() + "-" + subReportName;
				// Keyed as "parent-child", for example "main-items", so two elements in the same
				// parent that point to the same subreport declare the link parameter once;
				// JasperDesign rejects a duplicate parameter name.
				if (subReportsIncluded.isEmpty() || !subReportsIncluded.contains(refSubReport)) {
					node.design.addParameter(linkParameter);
					subReportsIncluded.add(refSubReport);
				}

				JRDesignExpression linkExpression = (JRDesignExpression) designSubreport.getExpression();

				if (linkExpression == null) {
					throw (ReportException) SKError
							.registry(TSLevel.ERROR, "CORE_E02498", new ReportException("O elemento de sub-relatório "
									+ subReportName + " não tem expressão de sub-relatório"));
				}

				// Força que o sub-relatório seja obtido do parâmetro de link
				linkExpression.setText("$P{" + linkParameter.getName() + "}");
				// From here the element no longer loads its subreport by its original expression:
				// it receives the compiled JasperReport that buildJasperPrint puts under this
				// parameter name.
				linkExpression.setValueClass(JasperReport.class);
				linkExpression.setValueClassName(JasperReport.class.getName());

				// Maps, for example, "SUB_REPORT_items" to "items"; buildJasperPrint walks this
				// map to supply each compiled subreport.
				report.subReportLink.put(linkParameter.getName(), subReportName);
			}
		}
	}
	
	/**
	 * Gathers the fixed bands, the detail bands and the header and footer bands of every group,
	 * drops absent bands, and returns the subreport elements found in them.
	 */
	private static Collection<JRDesignSubreport> getSubReportElements(ReportNode node) {
		Collection<JRBand> bands = new ArrayList<JRBand>();

		bands.add(node.design.getBackground());
		bands.add(node.design.getTitle());
		bands.add(node.design.getPageHeader());
		bands.add(node.design.getColumnHeader());
		bands.add(node.design.getColumnFooter());
		bands.add(node.design.getPageFooter());
		bands.add(node.design.getLastPageFooter());
		bands.add(node.design.getSummary());
		addBandFromSection(bands, node.design.getDetailSection());

		Collection<JRGroup> groupCollection = node.design.getGroupsList();
		for (JRGroup group : groupCollection) {
			addBandFromSection(bands, group.getGroupHeaderSection());
			addBandFromSection(bands, group.getGroupFooterSection());
		}

		// Bands a design does not define come back null and must be removed before their elements
		// are read.
		Iterator<JRBand> ite = bands.iterator();
		while (ite.hasNext()) {
			if (ite.next() == null) {
				ite.remove();
			}
		}

		Collection<JRDesignSubreport> subReportElements = new ArrayList<JRDesignSubreport>();

		// Only the elements placed directly in a band are examined, through getElements.
		for (JRBand band : bands) {
			for (JRElement jasperElement : band.getElements()) {
				if (jasperElement instanceof JRDesignSubreport) {
					subReportElements.add((JRDesignSubreport) jasperElement);
				}
			}
		}
		return subReportElements;
	}
	
	/**
	 * Expects a non-null section; each of its bands is appended, null entries included, and those
	 * are removed by the caller.
	 */
	private static void addBandFromSection(Collection<JRBand> bandCollection, JRSection detailSection) {
		JRBand[] detailBands = detailSection.getBands();
		for (JRBand band : detailBands) {
			bandCollection.add(band);
		}
	}
	
	/**
	 * Exactly one node may lack a parent. With files "main", "items" and "totals", where main
	 * includes the other two, main becomes the root. Two unrelated designs raise CORE_E02499 when
	 * the second parentless node is found.
	 */
	private static void resolveRootNode(Report report) throws ReportException {
		for (ReportNode node : report.nodesByName.values()) {
			if (node.parent == null) {
				if (report.rootNode != null) {
					String name = node.design != null ? ", arquivo: " + node.design.getName() : "";

					throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E02499", new ReportException(
							"Estrutura inválida" + name + ". Mais de um relatório pode ser o principal."));
				}

				report.rootNode = node;
			}
		}
	}
	
	/**
	 * Writes the uppercased names back into each field's own map. A field property "nomeCampo"
	 * then exists both as "nomeCampo" and "NOMECAMPO", so lookups by the uppercase name succeed.
	 */
	private static void resolveFieldsProperties(Report report) {
		for (ReportNode node : report.nodesByName.values()) {
			for (JRField field : node.design.getFields()) {
				// Converte os nomes das propriedades para upper case para facilitar a recuperação
				convertPropertiesNamesToUpper(field.getPropertiesMap(), field.getPropertiesMap());
			}
		}
	}

	private static JRPropertiesMap convertPropertiesNamesToUpper(JRPropertiesMap lowerCaseProperties) {
		return convertPropertiesNamesToUpper(lowerCaseProperties, new JRPropertiesMap());
	}

	/**
	 * When two names differ only by case, the one read later overwrites the earlier value under
	 * the shared uppercase key.
	 */
	private static JRPropertiesMap convertPropertiesNamesToUpper(JRPropertiesMap lowerCaseProperties,
			JRPropertiesMap upperCaseProperties) {
		String[] propertiesNames = lowerCaseProperties.getPropertyNames();
		for (int i = 0; i < propertiesNames.length; i++) {
			// Converte o nome para upper case
			upperCaseProperties.setProperty(propertiesNames[i].toUpperCase(),
					lowerCaseProperties.getProperty(propertiesNames[i]));
		}

		return upperCaseProperties;
	}
	
	public byte[] fill(Map<String, Object> promptParams, Connection dbConn) throws ReportException {
		return fill(promptParams, dbConn, null);
	}

	public byte[] fill(Map<String, Object> promptParams, Connection dbConn, JRDataSource dataSource)
			throws ReportException {
		return fill(promptParams, dbConn, dataSource, '\0');
	}

	/**
	 * A zero outputFormat falls back to the format field. The promptParams map receives
	 * PDIR_MODELO directly, so callers must pass a mutable map.
	 */
	public byte[] fill(Map<String, Object> promptParams, Connection dbConn,
			JRDataSource dataSource, char outputFormat) throws ReportException {
		byte[] returnArray = null;
		try {

			// Only set when the dir.modelos system property exists; otherwise any caller-supplied
			// PDIR_MODELO is left untouched.
			if (System.getProperty("dir.modelos") != null) {
				promptParams.put("PDIR_MODELO", System.getProperty("dir.modelos"));
			}

			JasperPrint print;
			if (dataSource == null)
				print = buildJasperPrint(promptParams, dbConn);
			else {
				print = buildJasperPrint(promptParams, dataSource);
			}

			// No print or zero pages counts as an empty result. The virtualizer is cleaned up here
			// because no exporter will run to do it.
			if (print == null || print.getPages().size() <= 0) {
				if (useVirtualization) {
					virtualizationData.virtualizer.cleanup();
				}
				throw (EmptyDataSourceException) SKError.registry(TSLevel.ERROR, "CORE_E02500",
						new EmptyDataSourceException(
								"Nenhuma página a apresentar. Verifique o filtro e tente novamente."));
			}

			// For example, fill(params, conn, null, '\0') with format 'X' exports Excel, and with
			// format still at zero falls to the default case and exports PDF.
			switch (outputFormat == '\0' ? format : outputFormat) {
			case PDF:
				returnArray = exportToPdf(print);
				break;
			case XLS:
				returnArray = exportToXls(print);
				break;
			case JASPER_PRINT:
				returnArray = ObjectSerializer.getByteArray(print);
				break;
			case DOC:
				returnArray = exportToWord(print);
				break;
			default:
				returnArray = exportToPdf(print);
				break;
			}

			if (lifeCycleListener != null) {
				lifeCycleListener.afterFill(this);
			}
		} catch (Exception e) {
			ReportException.throwMe(e);
		}
		return returnArray;
	}
	
	/**
	 * Returns the PDF bytes, or null when virtualized, in which case the document is in
	 * getVirtualData().getFileReport().
	 */
	private byte[] exportToPdf(JasperPrint print) throws Exception {
		byte[] returnArray = null;
		/*
		 * Forçado  manter o try para garantir o cleanup
		 * */
		try {
			if (useVirtualization) {
				virtualizationData.fileData = buildReportSessionFile(virtualizationData.nomeVisualizacao);
				JasperExportManager.exportReportToPdfStream(print, virtualizationData.fileData.getOutputStream());
			} else {
				returnArray = JasperExportManager.exportReportToPdf(print);
			}
		} finally {
			// The finally block releases the swap file even when the export throws.
			if (useVirtualization)
				virtualizationData.virtualizer.cleanup();
		}

		return returnArray;
	}
	
	/**
	 * Uses JExcelApiExporter unless the root design's "xls.exporter.classname" property names a
	 * JRXlsAbstractExporter subclass with a public no-argument constructor. If loading or creating
	 * that class fails, the stack trace is printed and the default exporter is kept.
	 */
	private byte[] exportToXls(JasperPrint print) throws Exception {
		JRXlsAbstractExporter excelExporter = null;
		CustomByteArrayOutputStream resultStream = null;
		JRXlsAbstractExporter exporter = new JExcelApiExporter();

		if (this.rootNode != null) {
			String className = StringUtils.getEmptyAsNull(this.rootNode.getDesign().getProperty("xls.exporter.classname"));
			if (className != null) {
				try {
					Class exporterClass = Class.forName(className);
					exporter = (JRXlsAbstractExporter) exporterClass.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/*
		 * Forçado  manter o try para garantir o cleanup
		 * */
		try {
			if (useVirtualization) {
				virtualizationData.fileData = buildReportSessionFile(virtualizationData.nomeVisualizacao);
				exporter.setParameter(JExcelApiExporterParameter.OUTPUT_STREAM,
										virtualizationData.fileData.getOutputStream());
			}
			else {
				resultStream = new CustomByteArrayOutputStream();
				exporter.setParameter(JExcelApiExporterParameter.OUTPUT_STREAM, resultStream);
			}

			// Cell type detection is requested both as a print property and as an exporter
			// parameter.
			print.setProperty("net.sf.jasperreports.export.xls.detect.cell.type", "true");
			exporter.setParameter(JExcelApiExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);

			exporter.setParameter(JExcelApiExporterParameter.JASPER_PRINT, print);
			exporter.setParameter(JExcelApiExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
			exporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
			exporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
			// Rows beyond 60000 continue on a new sheet.
			exporter.setParameter(JExcelApiExporterParameter.MAXIMUM_ROWS_PER_SHEET, 60000);
			exporter.exportReport();
		} finally {
			if (useVirtualization)
				virtualizationData.virtualizer.cleanup();
		}
		// With virtualization, resultStream was never created, so null is returned and the
		// workbook lives in the session file.
		return useVirtualization?null:resultStream.getInternalBuffer();
	}
	
	/**
	 * Produces a DOCX document; output goes to a byte stream or, when virtualized, to the session
	 * file, as in the Excel export.
	 */
	private byte[] exportToWord(JasperPrint print) throws Exception {
		JRAbstractExporter wordExporter = null;
		CustomByteArrayOutputStream resultStream = null;
		wordExporter = new net.sf.jasperreports.engine.export.ooxml.JRDocxExporter();
		/*
		 * Forçado  manter o try para garantir o cleanup
		 * */
		try {
			if (useVirtualization) {
				virtualizationData.fileData = buildReportSessionFile(virtualizationData.nomeVisualizacao);
				wordExporter.setParameter(JRExporterParameter.OUTPUT_STREAM,
											virtualizationData.fileData.getOutputStream());
			} else {
				resultStream = new CustomByteArrayOutputStream();
				wordExporter.setParameter(JRExporterParameter.OUTPUT_STREAM, resultStream);
			}
			wordExporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
			wordExporter.setParameter(JRDocxExporterParameter.FLEXIBLE_ROW_HEIGHT, Boolean.TRUE);
			wordExporter.exportReport();
		} finally {
			if (useVirtualization)
				virtualizationData.virtualizer.cleanup();
		}
		// Null when virtualized; the document is then in virtualizationData.fileData.
		return useVirtualization?null:resultStream.getInternalBuffer();
	}
	

	public SessionFile buildReportSessionFile(String nomeVisualizacao) throws Exception {
		return buildReportSessionFile(nomeVisualizacao, null);
	}

	public SessionFile buildReportSessionFile(String nomeVisualizacao, byte[] bytes) throws Exception
	{

		return buildReportSessionFile(nomeVisualizacao, bytes, '\0');
		
	}

	/**
	 * A non-zero outPutFormat also overwrites the format field, so later fill calls without an
	 * explicit format use it. The extension and content type follow the format; for example
	 * "vendas" with DOC becomes "vendas.docx".
	 */
	public SessionFile buildReportSessionFile(String nomeVisualizacao, byte[] bytes, char outPutFormat) throws Exception
	{
		if(outPutFormat!='\0')
		{ format = outPutFormat;}
		SessionFile file;

		switch (format) {
			case DOC:
				file = SessionFile.createSessionFile(nomeVisualizacao + ".docx", "application/octet-stream", bytes);
				break;
			case XLS:
				file = SessionFile.createSessionFile(nomeVisualizacao + ".xls", "application/vnd.ms-excel", bytes);
				break;
			case JASPER_PRINT:
				file = SessionFile.createSessionFile(nomeVisualizacao + ".jrprint", "application/octet-stream", bytes);
				break;
			// PDF and any unknown format keep the name exactly as given, with no extension added.
			default:
				file = SessionFile.createSessionFile(nomeVisualizacao, "application/pdf", bytes);
		}
		return file;
	}

	public JasperPrint buildJasperPrint(Map<String, Object> promptParams, Connection dbConn) throws ReportException {
		return buildJasperPrint(promptParams, dbConn, CONNECTION, dbConn);
	}

	public JasperPrint buildJasperPrint(Map<String, Object> promptParams, JRDataSource dataSource)
			throws ReportException {
		return buildJasperPrint(promptParams, dataSource, DATA_SOURCE, null);
	}

	/**
	 * @param promptParams
	 * @param dataSource
	 * @param dbConn       conexão disponibilizada ao relatório como REPORT_CONNECTION
	 */
	public JasperPrint buildJasperPrint(Map<String, Object> promptParams, JRDataSource dataSource, Connection dbConn)
			throws ReportException {
		// Fills from dataSource while dbConn is still exposed to report expressions as
		// REPORT_CONNECTION.
		return buildJasperPrint(promptParams, dataSource, DATA_SOURCE, dbConn);
	}

	/**
	 * Returns whatever ReportPrinter.printPages reports for the given printer name; any exception
	 * goes through ReportException.throwMe.
	 */
	public boolean directPrint(String printer, JasperPrint jasperPrint) throws ReportException {
		boolean isOK = false;
		try {
			ReportPrinter reportPrinter = new ReportPrinter(jasperPrint);
			isOK = reportPrinter.printPages(printer);
		} catch (Exception e) {
			ReportException.throwMe(e);
		}
		return isOK;
	}

	/**
	 * For each SYSPARAM_ parameter, this looks up the system parameter record and puts its value
	 * into fillParams when the type fits. A missing record is skipped. A type mismatch raises an
	 * IllegalStateException that the outer catch only prints, so the entries not yet visited are
	 * not injected.
	 */
	private void resolveSysParam(Map<String, Object> fillParams) {
		try {
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			
			// Passa por todos os parâmetros principais
			Object value;
			String tipo, fullParamName, className, paramName;
			for ( Map.Entry<String,String> entry: sysParameters.entrySet()) {
				// Obtém o nome do parâmetro
				fullParamName = entry.getKey();
				className = entry.getValue();
				// Remove o prefixo para utilizar o nome do parâmetro do sistema
				paramName = fullParamName.substring(fullParamName.indexOf("_") + 1);
				
				// The name after the first underscore is the key, with zero as the second key
				// part. For example, "SYSPARAM_CASASDEC" looks up "CASASDEC".
				try {
					// Consulta o parâmetro do sistema
					DynamicVO vo = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {paramName, BigDecimal.ZERO});
					// Obtém o tipo do parâmetro
					tipo = vo.asString("TIPO");
					// Reset on every pass, so an unrecognised TIPO code leaves it null and nothing
					// is injected for that parameter.
					value = null;
					
					// Tipo Lógico                            
					if ("L".equals(tipo)) {
						value = vo.asBoolean("LOGICO");
					// Tipos I ou C, lidos como inteiro
					} else if ("I".equals(tipo) || "C".equals(tipo)) {
						value = vo.asBigDecimal("INTEIRO");
					// Tipo Data
					} else if ("D".equals(tipo)) {
						value = vo.asTimestamp("DATA");
					// Tipo Texto
					} else if ("T".equals(tipo)) {
						value = vo.asString("TEXTO");
					// Tipo Decimal
					} else if ("F".equals(tipo)) {
						value = vo.asBigDecimal("NUMDEC");
					}
					
					if (value != null) {
						// The declared class must accept the value's class. For example, type "I"
						// yields a BigDecimal, which passes for java.math.BigDecimal or
						// java.lang.Number but not for java.lang.Integer.
						if (Class.forName(className).isAssignableFrom(value.getClass())) {
							fillParams.put(fullParamName, value);
						} else {
							throw (IllegalStateException) SKError
									.registry(
											TSLevel.ERROR,
											"CORE_E02501",
											new IllegalStateException(
													"Erro ao injetar parametro em relatório. Tipos inconsistentes: Tipo TSIPAR:"
															+ tipo + ", Tipo parametro:" + className));
						}
					}					
				} catch (FinderException e) {
					// Não encontrou o parâmetro do sistema, não irá colocar nada
				}								
			}
			
		} catch (Exception e) {
			// Failures here are printed and swallowed, and the fill continues with whatever was
			// injected so far.
			e.printStackTrace();
		}
	}
	
	/**
	 * Common fill path. It first compiles the tree, then copies the prompt values and adds system
	 * parameters, compiled subreports, REPORT_LOCALE and finally staticParameters. After the
	 * optional virtualizer and the beforFill callback, it fills from XML, a connection or a data
	 * source. tipoFonteDados tells how fonteDados is cast.
	 */
	private JasperPrint buildJasperPrint(Map<String, Object> promptParams, Object fonteDados, int tipoFonteDados,
			Connection dbConn) throws ReportException {
		JRSwapFile swapFile = null;
		JasperPrint print = null;
		try {
			// Must come first: the loop below reads each node's compiledReport, which is null
			// before compilation.
			compileReportStructure(rootNode);
			// A copy, so the entries added below do not leak into the caller's map.
			Map<String, Object> fillParams = new HashMap<String, Object>(promptParams);
						
			// Resolve os parâmetros do sistema antes da montagem do Jasper
			// Esses parâmetros do sistema são colocados no arquivo Jasper para a utilização na escrita da fonte de dados
			resolveSysParam(fillParams);

			// Each SUB_REPORT_ link gets its child's compiled report; the element expressions
			// rewritten at load time read exactly these values.
			for (Map.Entry<String, String> entry : subReportLink.entrySet()) {
				ReportNode subReport = nodesByName.get(entry.getValue());

				if (subReport == null) {
					throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E02502",
							new ReportException("Sub-relatório não encontrado: " + entry.getValue()));
				}

				fillParams.put(entry.getKey(), subReport.compiledReport);
			}
			
			// Força que o locale utilizado para a geração do relatório seja o mesmo da instalação.
			fillParams.put("REPORT_LOCALE", I18nManager.getLocale());
			
			// Matem os parâmetros específicos para impressão
			fillParams.putAll(staticParameters);

			// The virtualizer is registered after staticParameters were applied, so a static entry
			// cannot replace it.
			if (useVirtualization) {
				prepareVirtualization(fillParams);
			}

			if (lifeCycleListener != null) {
				lifeCycleListener.beforFill(this);
			}

			// An XML source on the root design takes precedence over the requested kind. It only
			// works when fonteDados is a Connection, which is the case only for the connection
			// overload; a JRDataSource call on such a report raises CORE_E02503.
			if (isXMLDataSource()) {
				if (!(fonteDados instanceof Connection)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02503",
							new IllegalStateException("Para fonte de dados XML é necessário uma conexão JDBC."));
				}

				JRXmlDataSource xmlDataSource = resolveXmlDataSource((Connection) fonteDados, fillParams);

				if (xmlDataSource == null) {
					throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E02504",
							new ReportException("Não foi possível carregar a fonte de dados XML."));
				}

				// Exposes the connection to the report under JDBC_CONNECTION as well, since the
				// fill itself reads from the XML document.
				fillParams.put("JDBC_CONNECTION", fonteDados);

				return JasperFillManager.fillReport(rootNode.compiledReport, fillParams, xmlDataSource);
			}

			// The CONNECTION case lets the report run its own query on the connection, while
			// DATA_SOURCE iterates the supplied JRDataSource.
			switch (tipoFonteDados) {
			case CONNECTION:
				print = JasperFillManager.fillReport(rootNode.compiledReport, fillParams, (Connection) fonteDados);
				break;
			case DATA_SOURCE:
				if (dbConn != null) {
					fillParams.put(JRParameter.REPORT_CONNECTION, dbConn);
				}
				print = JasperFillManager.fillReport(rootNode.compiledReport, fillParams, (JRDataSource) fonteDados);
				break;
			}
		} catch (MaxPagesGovernorException e) {
			// Exceeding the page limit set in compileReportStructure is reported through
			// ReportUtil with the root report's name.
			ReportUtil.throwMaxPagesException(rootNode.compiledReport.getName(), e);
		} catch (Throwable e) {
			ReportException.throwMe(e);
		}
		return print;
	}
	
	/**
	 * Creates a swap file in the directory named by the jboss.server.temp.dir system property,
	 * with 8192-byte blocks and 25 blocks kept in memory, and passes it to the virtualizer; the
	 * true flag makes the virtualizer its owner. The virtualizer is stored so the exporters can
	 * clean it up.
	 */
	private void prepareVirtualization(Map<String, Object> fillParams) {

		JRSwapFile swapFile = new JRSwapFile(System.getProperty("jboss.server.temp.dir"),
				VirtualizedData.BLOCK_SIZE, VirtualizedData.NRO_BLOCKS_IN_CACHE);
		virtualizationData.virtualizer = new JRSwapFileVirtualizer(VirtualizedData.NRO_BLOCKS_IN_CACHE,
				swapFile, true);
		fillParams.put(JRParameter.REPORT_VIRTUALIZER, virtualizationData.virtualizer);
		// For Excel the print stays paginated, so page data can still be swapped out during the
		// fill.
		if (format == XLS) {
			fillParams.put(JRParameter.IS_IGNORE_PAGINATION, Boolean.FALSE);
		}
	}
	
	/**
	 * The XML path is chosen by the mere presence of either property on the root design, even with
	 * an empty value.
	 */
	private boolean isXMLDataSource() {
		JRPropertiesMap rootProperties = rootNode.design.getPropertiesMap();
		return rootProperties.containsProperty("br.com.meldaria.datasource.xml.query")
				|| rootProperties.containsProperty("br.com.meldaria.datasource.xml.file");
	}

	/**
	 * The query property takes precedence. It is run with the fill parameters, and its first row's
	 * first column is parsed as XML. The file property is otherwise resolved against the
	 * "os.diretorio.modelos" core parameter. The root design's query text serves as the XPath
	 * select. Null is returned when the query yields no row or neither property has a usable
	 * value.
	 */
	private JRXmlDataSource resolveXmlDataSource(Connection connection, Map<String, Object> params) throws Exception {
		JRPropertiesMap rootProperties = rootNode.design.getPropertiesMap();
		Document dataSourceDocument = null;

		String xmlQuery = rootProperties.getProperty("br.com.meldaria.datasource.xml.query");

		if (!StringUtils.isEmpty(xmlQuery)) {
			ResultSet rset = null;

			try {
				// The prepared form is cached on the root node, so a query is parsed only on the
				// first fill of this Report.
				if (rootNode.preparedXmlQuery == null) {
					prepareXmlQuery(xmlQuery);
				}

				rset = executeXmlQuery(connection, params);

				if (rset.next()) {
					dataSourceDocument = parseDocumentFromResulSet(rset);
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} else if (rootProperties.containsProperty("br.com.meldaria.datasource.xml.file")) {
			// A missing file raises CORE_E02505 with the absolute path tried.
			String xmlFileName = rootProperties.getProperty("br.com.meldaria.datasource.xml.file");
			String diretorioModelos = (String) MGECoreParameter.getParameter("os.diretorio.modelos");
			File xmlPath = new File(diretorioModelos, xmlFileName);

			if (!xmlPath.exists()) {
				throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E02505",
						new ReportException("Não foi possível localizar a fonte de dados: " + xmlPath.getAbsolutePath()));
			}

			dataSourceDocument = JRXmlUtils.parse(xmlPath);
		}

		// An empty query result leaves the document null and the method returns null, which the
		// caller reports as CORE_E02504.
		if (dataSourceDocument != null) {
			String query = rootNode.design.getQuery().getText();
			JRXmlDataSource xmlDataSource = new JRXmlDataSource(dataSourceDocument, query);

			String datePattern = rootProperties.getProperty("br.com.meldaria.datasource.xml.date.pattern");
			if (datePattern != null)
				xmlDataSource.setDatePattern(datePattern);

			String numberPattern = rootProperties.getProperty("br.com.meldaria.datasource.xml.number.pattern");
			if (numberPattern != null)
				xmlDataSource.setNumberPattern(numberPattern);

			String locale = rootProperties.getProperty("br.com.meldaria.datasource.xml.locale");
			// Expected as language_COUNTRY; for example, "pt_BR" gives language "pt" and country
			// "BR".
			if (locale != null)
				xmlDataSource.setLocale(new Locale(locale.split("_")[0], locale.split("_")[1]));

			// Dates in the XML are read in the server's default time zone.
			xmlDataSource.setTimeZone(TimeZone.getDefault());

			return xmlDataSource;
		}

		return null;
	}

	/**
	 * Replaces each $P{name} reference with a JDBC placeholder and records the trimmed names in
	 * order. For example, "select x from t where id = $P{ ID } and d = $P{DT}" becomes "... id = ?
	 * and d = ?" with names [ID, DT].
	 */
	private void prepareXmlQuery(String xmlQuery) {
		StringBuffer buf = new StringBuffer(xmlQuery);
		Matcher matcher = REGEX_PARAMS_XML_QUERY.matcher(buf);

		rootNode.preparedXmlQueryParamsNames = new ArrayList<String>();
		while (matcher.find()) {
			rootNode.preparedXmlQueryParamsNames.add(matcher.group(1).trim());
			buf.replace(matcher.start(0), matcher.end(0), "?");
			// The buffer changed length after the replacement, so the matcher restarts from the
			// beginning; the inserted "?" cannot match again, so each reference is handled once.
			matcher.reset();
		}

		rootNode.preparedXmlQuery = buf.toString();
	}

	/**
	 * Binds the values by position, in the same order the names were recorded; a name absent from
	 * params is bound as null.
	 */
	private ResultSet executeXmlQuery(Connection connection, Map<String, Object> params) throws SQLException {
		PreparedStatement pstm = connection.prepareStatement(rootNode.preparedXmlQuery);

		if (rootNode.preparedXmlQueryParamsNames != null) {
			int i = 1;
			for (String paramName : rootNode.preparedXmlQueryParamsNames) {
				pstm.setObject(i++, params.get(paramName));
			}
		}

		return pstm.executeQuery();
	}

	/**
	 * Reads the first column as a CLOB into a char array of the CLOB's length, parses it as XML
	 * and lets the optional post-processor change the document.
	 */
	private Document parseDocumentFromResulSet(ResultSet rset) throws SQLException, IOException, JRException {
		Clob xmlClob = rset.getClob(1);

		Reader xmlReader = xmlClob.getCharacterStream();
		// The int cast assumes the XML fits in an int-sized array.
		char[] xmlChars = new char[(int) xmlClob.length()];

		int read = xmlReader.read(xmlChars);

		// A read that returns some but not all characters raises CORE_E02506; a read of zero or
		// end of stream goes on with an unfilled array.
		if (read > 0 && read != xmlChars.length) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02506",
					new IllegalStateException("Erro ao obter XML datasource do banco de dados"));
		}

		InputSource is = new InputSource(new CharArrayReader(xmlChars));

		Document dataSourceDocument = JRXmlUtils.parse(is);
		// Runs before the document reaches JRXmlDataSource, so changes here affect what the report
		// reads.
		if (postProcessorXml != null)
			postProcessorXml.process(dataSourceDocument);
		return dataSourceDocument;
	}

	/**
	 * Compiles each node at most once and caches the result on the node. On a node's first
	 * compile, beforeCompile fires; on every later fill, beforeLoadCompiled fires instead, once
	 * per node visited. The page limit is reapplied on every call, then the children are handled
	 * depth-first. It is synchronized, so concurrent fills of one Report do not compile a node
	 * twice.
	 */
	private synchronized void compileReportStructure(ReportNode node) throws Exception {
		if (node.compiledReport == null) {
			if (lifeCycleListener != null) {
				lifeCycleListener.beforeCompile(this);
			}

			processLazyAttributeOfImages(node.design);

			// Only the root gets a profile, holding the detected environment and the summed band
			// heights of the whole tree; subreports compile without one.
			if (node.parent == null) {
				// Se for o relatório principal
				JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
				reportProfile.environment = (ApplicationProfileManager.getInstance().isJivaW()
						? JasperReportsUtils.JasperReportProfile.Environment.JIVA
						: JasperReportsUtils.JasperReportProfile.Environment.MELDARIA);
				reportProfile.totalHeightBands = processTotalHeightBands(node);
				node.compiledReport = JasperReportsUtils.compileReport(node.design, reportProfile);
			} else {
				node.compiledReport = JasperReportsUtils.compileReport(node.design);
			}
		} else {
			if (lifeCycleListener != null) {
				lifeCycleListener.beforeLoadCompiled(this);
			}
		}

		// Configura o número máximo de páginas aceitas no relatório
		ReportUtil.setMaxPages(node.compiledReport);

		// Recursing after the parent means a whole tree compiles on the first fill, while later
		// fills only revisit nodes for the callbacks and the page limit.
		Iterator<ReportNode> ite = node.children.iterator();
		while (ite.hasNext()) {
			compileReportStructure(ite.next());
		}
	}

	/**
	 * Starts from the named band heights of this design. For each child, the entry under the
	 * child's name is replaced by the larger of itself and the child's own recursive total, and
	 * the values are summed. For example, parent entries summing to 100, with 20 under "items",
	 * and an "items" total of 60 give 140.
	 */
	private int processTotalHeightBands(ReportNode node) {
		Map<String, Integer> bandsHeight = JasperReportsUtils.getHeightValidBands(node.design);

		Iterator<ReportNode> ite = node.children.iterator();
		while (ite.hasNext()) {
			ReportNode childNode = ite.next();
			String childNodeName = childNode.design.getName();

			int childTotalHeight = processTotalHeightBands(childNode);
			int parentBandHeight = 0;

			if (bandsHeight.containsKey(childNodeName)) {
				parentBandHeight = bandsHeight.get(childNodeName);
			}

			// A child with no entry under its name is added with its own total, since the default
			// of zero loses to any positive height.
			bandsHeight.put(childNodeName, Math.max(parentBandHeight, childTotalHeight));
		}

		int sumHeight = 0;

		for (Integer height : bandsHeight.values()) {
			sumHeight += height;
		}

		return sumHeight;
	}

	public BigDecimal getNuRfe() {
		return nuRfe;
	}

	public Map<String, ReportParameter> getPromptingParameters() {
		return promptingParameters;
	}
	
	public Map<String, String> getSysParameters() {
		return sysParameters;
	}

	public ReportNode getRootNode() {
		return rootNode;
	}

	/**
	 * Reads a property of the root design. CORE_E02508 means no root was resolved, and CORE_E02507
	 * means the root has no design.
	 */
	public String getReportDesignProperty(String name) {
		if (rootNode == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02508",
					new IllegalStateException("Não é possível resolver as propriedades do relatório pois ele não foi carregado."));
		}

		if (rootNode.design == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02507",
					new IllegalStateException("Não é possível resolver as propriedades do relatório pois o design não foi carregado."));
		}

		return rootNode.design.getProperty(name);
	}

	public Timestamp getDhAlter() {
		return dhAlter;
	}

	public String getDsName() {
		return dsName;
	}

	public char getFormat() {
		return format;
	}

	/**
	 * Registra um parâmetro fixo, incluído em todo preenchimento do relatório
	 * e que sobrepõe os parâmetros informados no fill.
	 * */
	public void putStaticParameter(String name, Object value) {
		// A later call with the same name replaces the value; the entry stays in effect for every
		// following fill.
		staticParameters.put(name, value);
	}

	public void setDhAlter(Timestamp dhAlter) {
		this.dhAlter = dhAlter;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	/**
	 * Also decides the session file name and content type, and whether prepareVirtualization keeps
	 * pagination for Excel.
	 */
	public void setFormat(char format) {
		this.format = format;
	}

	/**
	 * @deprecated O listener pode ser informado em
	 *             {@link #load(Collection, LifeCycleListener)}.
	 */
	@Deprecated
	public void setLifeCycleListener(LifeCycleListener lifeCycleListener) {
		this.lifeCycleListener = lifeCycleListener;
	}

	public void setNuRfe(BigDecimal nuRfe) {
		this.nuRfe = nuRfe;
	}

	/**
	 * Callbacks in call order: afterLoadDesign once per load, then per fill beforeCompile or
	 * beforeLoadCompiled for every node, beforFill, and afterFill after a successful export.
	 * Exceptions thrown by the fill callbacks abort the fill through ReportException.throwMe.
	 */
	public static interface LifeCycleListener {
		/**
		 * O relatório foi carregado bem como suas estrutura de sub-relatórios
		 * 
		 * @param report relatório carregado
		 */
		void afterLoadDesign(Report report);

		/**
		 * Chamado antes do relatório ser compilado. Essa chamada exclui a chamada ao
		 * {@link #beforeLoadCompiled(Report) beforeLoadCompiled} e, ao seu contrário,
		 * esta será disparada somente quando houver uma compilação.
		 * 
		 * @param report relatório carregado
		 */
		void beforeCompile(Report report) throws Exception;

		/**
		 * Chamado quando o relatório já foi compilado anteriormente. Essa chamada exclui
		 * a chamada ao {@link #beforeCompile(Report) beforeCompile} e, ao seu contrário,
		 * esta será disparada somente quando já houve uma compilação anterior.
		 * 
		 * @param report relatório carregado
		 */
		void beforeLoadCompiled(Report report) throws Exception;

		/**
		 * Chamado quando os parâmetros do relatório estão montados, mas antes de chamar
		 * o método do JasperFill
		 * 
		 * @param report
		 */
		void beforFill(Report report) throws Exception;

		/**
		 * O relatório foi completado
		 * 
		 * @param report
		 */
		void afterFill(Report report) throws Exception;
	}

	/**
	 * Empty implementations of every callback, so a listener only needs to override the stages it
	 * uses.
	 */
	public static abstract class LifeCycleAdapter implements Report.LifeCycleListener {
		@Override
		public void afterFill(Report report) throws Exception {
		}

		@Override
		public void afterLoadDesign(Report report) {
		}

		@Override
		public void beforFill(Report report) throws Exception {
		}

		@Override
		public void beforeCompile(Report report) throws Exception {
		}

		@Override
		public void beforeLoadCompiled(Report report) throws Exception {
		}
	}

	/**
	 * One design in the tree, with its compiled form, its parent and children, and, on the root,
	 * the cached XML query with its parameter names. The fields are package-private so Report can
	 * set them directly.
	 */
	public static class ReportNode implements Serializable {
		Collection<ReportNode> children = new ArrayList<Report.ReportNode>();
		JasperDesign design;
		JasperReport compiledReport;
		ReportNode parent;
		String preparedXmlQuery;
		Collection<String> preparedXmlQueryParamsNames;
		boolean runWithTX;

		ReportNode(JasperDesign design) {
			this.design = design;
			// Boolean.valueOf gives true only for "true" in any case; a missing property gives
			// false.
			this.runWithTX = Boolean.valueOf(design.getProperty("br.com.meldaria.jasper.transaction"));
		}

		/**
		 * Sets the back-reference that resolveRootNode uses; a child added under a second parent
		 * keeps only the last parent.
		 */
		void addChild(ReportNode node) {
			children.add(node);
			node.parent = this;
		}

		public JasperDesign getDesign() {
			return design;
		}

		public boolean runWithTX() {
			return runWithTX;
		}
	}

	/**
	 * Holds the state of one virtualized export: the virtualizer created at fill time, the output
	 * file created by the exporter, and the file name the caller sets before fill.
	 */
	public static class VirtualizedData {

		private SessionFile fileData;

		private static final int BLOCK_SIZE = 8192;

		private static final int NRO_BLOCKS_IN_CACHE = 25;

		private static final int NRO_BLOCKS_INC = 25;

		private JRVirtualizer virtualizer;

		private String nomeVisualizacao;

		/**
		 * Método utilizado para retornar o arquivo gerado pela exportação virtualizada
		 * 
		 * @return referência para o {@link SessionFile}
		 * */
		public SessionFile getFileReport() {
			return fileData;
		}

		/**
		 * Método utilizado para informar o nome do arquivo gerado
		 * 
		 * @param nomeVis String representando o nome do arquivo.
		 * */
		public void setNomeVisualizacao(String nomeVis) {
			nomeVisualizacao = nomeVis;
		}

	}

	public boolean isUseVirtualization() {
		return useVirtualization;
	}

	/**
	 * Setting true replaces any previous VirtualizedData, so the file name must be set on
	 * getVirtualData() after this call; setting false keeps the old object.
	 */
	public void setUseVirtualization(boolean useVirtualization) {
		this.useVirtualization = useVirtualization;
		if (this.useVirtualization) {
			virtualizationData = new VirtualizedData();
		}
	}

	public void addDesignParameter() {

	}

	private boolean desactiveLazyParamOfImages = false;

	public boolean isDesactiveLazyParamOfImages() {
		return desactiveLazyParamOfImages;
	}

	public void setDesactiveLazyParamOfImages(boolean desactiveLazyParamOfImages) {
		this.desactiveLazyParamOfImages = desactiveLazyParamOfImages;
	}

	/**
	 * Acts only when the flag is set. It then marks every image in the title, header, footer,
	 * summary and detail bands as not lazy before compilation. Group and background bands are not
	 * visited.
	 */
	private void processLazyAttributeOfImages(JasperDesign design) {
		if (!isDesactiveLazyParamOfImages())
			return;
		List<JRBand> band = new ArrayList<JRBand>();
		band.add(design.getTitle());
		band.add(design.getPageHeader());
		band.add(design.getColumnHeader());
		band.add(design.getColumnFooter());
		band.add(design.getPageFooter());
		band.add(design.getSummary());
		if (design.getDetailSection() != null)
			band.addAll(Arrays.asList(design.getDetailSection().getBands()));
		for (JRBand jrBand : band) {
			if (jrBand == null)
				continue;
			for (Object children : jrBand.getChildren()) {
				if (children instanceof JRImage) {
					((JRImage) children).setLazy(false);
				}
			}
		}
	}

}
