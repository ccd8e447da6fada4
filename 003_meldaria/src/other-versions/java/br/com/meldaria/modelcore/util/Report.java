/*
 * Loads a set of JRXML byte arrays into a tree of report designs with one root and its subreports,
 * then compiles and fills that tree with JasperReports and exports the result as PDF, XLS or DOCX.
 * load() runs a fixed pipeline: it parses the designs, sorts their parameters, wires each
 * subreport element to an injected link parameter, finds the single root and uppercases field
 * property names. Each fill() compiles any uncompiled nodes, builds the fill parameter map, fills
 * from a JDBC connection, a JRDataSource or an XML document, and exports according to the format
 * code. When virtualization is enabled, filled pages are swapped to disk and the export is written
 * to a session file instead of being returned as bytes.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.report.ReportUtil;

import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.JdbcUtils;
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

/**
 * Instances come only from load(), because the constructor is private. The node map, subreport
 * links and parameter maps that load() builds are reused by every fill call, while compiled
 * reports are cached on the nodes themselves.
 */
public class Report implements Serializable {

	public static final String SKW_TEXTPLAIN_PARAM = "SKW_TEXTPLAIN";

	public static final String IGNORE_VIRTUALIZATION_PROP = "ignore.virtualization";

	/**
	 * Format codes are stored in format and switched on by fill and buildReportSessionFile. Any
	 * other char, including the default '\0' when setFormat is never called, falls through to the
	 * PDF branch.
	 */
	public static final char PDF = 'P';
	public static final char XLS = 'X';
	public static final char DOC = 'W';

	/**
	 * Selector for the private buildJasperPrint that decides whether the source object is cast to
	 * Connection or to JRDataSource.
	 */
	private static final int CONNECTION = 0;
	private static final int DATA_SOURCE = 1;

	/**
	 * Keyed by each JasperDesign's name, so a later file with the same design name replaces the
	 * earlier node. Subreport elements are matched against these names through their element key.
	 */
	public Map<String, ReportNode> nodesByName = new HashMap<>();
	/**
	 * Maps each injected link parameter, "SUB_REPORT_<name>", to the subreport design name. At
	 * fill time each entry becomes a parameter that holds that node's compiled report.
	 */
	private Map<String, String> subReportLink = new HashMap<>();
	/**
	 * These are put into the fill map after everything else except the virtualizer, so they
	 * override caller, system and link parameters that have the same name.
	 */
	private Map<String, Object> staticParameters = new HashMap<>();
	/**
	 * Keeps insertion order, which follows iteration over nodesByName and then each design's
	 * parameter list. A parameter name declared in several designs keeps the last ReportParameter
	 * built for it.
	 */
	private Map<String, ReportParameter> promptingParameters = new LinkedHashMap<>();
	/**
	 * Holds parameters whose names start with SYSPARAM_ in any case, mapped to their declared
	 * value class name. resolveSysParam fills them from system parameter records before every
	 * fill.
	 */
	private Map<String, String> sysParameters = new HashMap<>();
	private BigDecimal nuRfe;
	private Timestamp dhAlter;
	private String dsName;
	private ReportNode rootNode;
	private LifeCycleListener lifeCycleListener;
	private char format;
	/**
	 * Captures the name inside each $P{...} token of the XML query property. CASE_INSENSITIVE also
	 * lets $p{ID} match, and DOTALL allows a name to span lines.
	 */
	private static Pattern REGEX_PARAMS_XML_QUERY = Pattern.compile("\\$P\\{([^}]+)\\}",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Created only by setUseVirtualization(true). It holds the virtualizer and the output session
	 * file that the fill and export methods share.
	 */
	private VirtualizedData virtualizationData;
	private boolean useVirtualization;
	private PostProcessorXml postProcessorXml;

	private Report() {
	}

	/**
	 * When virtualization is on, fill returns null, so callers read the exported file through this
	 * object.
	 */
	public VirtualizedData getVirtualData() {
		return virtualizationData;
	}

	public void setPostProcessorXml(PostProcessorXml postProcessorXml) {
		this.postProcessorXml = postProcessorXml;
	}

	/**
	 * Carrega uma estrutura de relatorio a partir de uma colecao de arquivos.
	 *
	 * Os relatorios serao compilados conforme forem utilizados.
	 *
	 * @param arquivos
	 *            Colecao de arquivos correspondendo aos relatorios. O array de
	 *            bytes deve conter essas informacoes provenientes de um arquivo
	 *            JRXML.
	 * 
	 * @throws ReportException
	 *             Se algo der errado.
	 */
	public static Report load(Collection<byte[]> arquivos) throws ReportException {
		// Same as loading with no lifecycle listener.
		return load(arquivos, null);
	}

	/**
	 * Carrega uma estrutura de relatorio a partir de uma colecao de arquivos.
	 *
	 * Os relatorios serao compilados conforme forem utilizados.
	 *
	 * @param arquivos
	 *            Colecao de arquivos correspondendo aos relatorios. O array de
	 *            bytes deve conter essas informacoes provenientes de um arquivo
	 *            JRXML.
	 * @param listener
	 *            Com LifeCycleListener para customizar o ciclo de vida do
	 *            relatorio.
	 * 
	 * @throws ReportException
	 *             Se algo der errado.
	 */
	public static Report load(Collection<byte[]> arquivos, LifeCycleListener listener) throws ReportException {
		// The steps must run in this order. Parameter processing and subreport wiring need every
		// node present, and the root can only be found after addChild has set the parent links.
		// resolveFieldsProperties comes last, just before the afterLoadDesign hook.
		Report report = null;

		try {
			report = buildReport(arquivos, listener);
			processDesignParameters(report);
			resolveSubReportsDependencies(report);
			resolveRootNode(report);
			resolveFieldsProperties(report);

			if (report.lifeCycleListener != null) {
				report.lifeCycleListener.afterLoadDesign(report);
			}

		} catch (Exception e) {
			ReportException.throwMe(e);
		}

		return report;
	}

	private static Report buildReport(Collection<byte[]> data, LifeCycleListener listener) throws ReportException {
		Report report = new Report();
		buildReportCore(report, data, listener);
		return report;
	}

	/**
	 * Parses each byte array as JRXML and forces NO_PAGES when there is no data, with java as the
	 * expression language. NO_PAGES is what lets fill detect an empty result by counting pages.
	 */
	protected static void buildReportCore(Report report, Collection<byte[]> data, LifeCycleListener listener)
			throws ReportException {
		report.lifeCycleListener = listener;
		for (byte[] bytes : data) {
			JasperDesign design = null;
			try {
				design = JRXmlLoader.load(new ByteArrayInputStream(bytes));
				design.setWhenNoDataType(WhenNoDataTypeEnum.NO_PAGES);
				design.setLanguage("java");
			} catch (Exception e) {
				// A single file that cannot be parsed aborts the whole load with a generic
				// message.
				e.printStackTrace();
				throw new ReportException("Não foi possível converter o arquivo para um jrxml válido.");
			}
			// A duplicate design name silently overwrites the earlier node.
			report.nodesByName.put(design.getName(), new ReportNode(design));
		}
	}

	/**
	 * Sorts the parameters of every design into three groups. SYSPARAM_-prefixed ones are recorded
	 * only as a name-to-class pair for later injection. Prompting parameters that are not
	 * system-defined are kept in promptingParameters. Any non-SYSPARAM base parameter is also
	 * checked for lookup metadata, which is written onto the same ReportParameter object that the
	 * prompting map stores.
	 */
	private static void processDesignParameters(Report report) {
		for (ReportNode node : report.nodesByName.values()) {
			for (JRParameter jrParam : node.design.getParameters()) {
				ReportParameter reportParam = new ReportParameter(jrParam);
				if (jrParam.getName().toUpperCase().startsWith("SYSPARAM_")) {
					report.sysParameters.put(jrParam.getName(), reportParam.getClassName());
				} else {
					if (!jrParam.isSystemDefined() && jrParam.isForPrompting()) {
						report.promptingParameters.put(jrParam.getName(), reportParam);
					}
					if (jrParam instanceof JRBaseParameter) {
						verificaSeEhParametroPesquisa((JRBaseParameter) jrParam, reportParam);
					}
				}
			}
		}
	}

	//@formatter:off
    /* Verifica se o parametro "jrParam" - parametro passado pelo jasper
     * Se for um parametro de pesquisa
     * Ex:
       <parameter name="ID" class="java.math.BigDecimal" isForPrompting="true">
		    <parameterDescription><![CDATA[]]></parameterDescription>
		    <property name="NOMEPARAMETRO" value="@ID"/>
		    <property name="NOMETABELA" value="Empresa"/>
		    <property name="NOMECAMPO" value="Empresa.CODEMP"/>
		    <property name="DESCRCAMPO" value="Empresa.NOMEFANTASIA"/>
		    <defaultValueExpression><![CDATA[$P{ID}]]></defaultValueExpression>
	   </parameter>
    */
	//@formatter:on
	private static void verificaSeEhParametroPesquisa(JRBaseParameter baseParam, ReportParameter reportParam) {
		// Property names are copied into a new map with uppercase keys, so NOMETABELA and the
		// other keys match whatever case the JRXML used. The design's own property map is not
		// changed.
		JRPropertiesMap lowerCaseProperties = baseParam.getPropertiesMap();
		if (lowerCaseProperties == null) {
			return;
		}
		JRPropertiesMap upperCaseProperties = convertPropertiesNamesToUpper(lowerCaseProperties);
		String tabela = upperCaseProperties.getProperty("NOMETABELA");

		// A non-empty NOMETABELA marks the parameter as a lookup and stores the table name in
		// upper case. EXPRESSAO is read only for such lookups.
		if (!StringUtils.isEmpty(tabela)) {
			reportParam.setNomeTab(tabela.toUpperCase()); // obtem o valor do
															// property NOMETABELA
			reportParam.setPesquisa(true);
			String expressao = upperCaseProperties.getProperty("EXPRESSAO");
			if (!StringUtils.isEmpty(expressao)) {
				reportParam.setExpressao(expressao);
			}
		}

		// NOMECAMPO is kept only in Table.Column form, for example "Empresa.CODEMP" becomes
		// "EMPRESA.CODEMP", while a bare "CODEMP" is ignored. This check does not depend on
		// whether NOMETABELA was set.
		String campo = upperCaseProperties.getProperty("NOMECAMPO");
		if (campo != null && campo.matches("\\w+\\.\\w+")) {
			reportParam.setNomeCampo(campo.toUpperCase());
		}
	}

	/**
	 * For every subreport element in every design, this finds the child node by element key and
	 * links parent to child. It makes sure the element passes a parameters map, adds a link
	 * parameter to the parent design and rewrites the subreport expression to read that parameter.
	 * As a result, subreports receive precompiled JasperReport objects at fill time.
	 */
	private static void resolveSubReportsDependencies(Report report) throws ReportException, JRException {
		// Records "parent-child" pairs so that a parent containing the same subreport several
		// times gets only one link parameter, because a JasperDesign rejects duplicate parameter
		// names.
		List<String> subReportsIncluded = new ArrayList<>();

		for (ReportNode node : report.nodesByName.values()) {
			Collection<JRDesignSubreport> subReportElements = getSubReportElements(node);

			for (JRDesignSubreport designSubreport : subReportElements) {
				String subReportName = designSubreport.getKey();
				ReportNode childNode = report.nodesByName.get(subReportName);
				// The element key must equal a loaded design name. For example, key "Itens" with
				// no design named "Itens" fails the load.
				if (childNode == null) {
					throw new ReportException(new StringBuilder("Sub-relatório '").append(subReportName)
							.append("' referenciado em '").append(node.design.getName())
							.append("' não encontrado.").toString());
				}
				// A design that references itself is not added as its own child, so it stays
				// eligible as root and the recursive compile and height walks do not loop. A
				// design used by two parents appears in both children lists and keeps the last
				// parent assigned.
				if (childNode != node) {
					node.addChild(childNode);
				}
				//@formatter:off
	            //O subreport recebe os parametros atraves de um mapa de variaveis IGUAL 
	            //ao passado no preenchimento do relatorio principal.
	            //Para isso, o atributo parametersMapExpression do elemento <subreport/> deve conter apenas
	            //a string "$P{REPORT_PARAMETERS_MAP}". 
	            //
	            //Entao:
	            //1- Acrescentamos, caso nao exista, a expressao de parametros no elemento do relatorio
	            //2- Acrescentamos um parametro que conterá o "link" interno para o proximo relatorio
	            //3- Transformamos a expresao original do `<subreport>` para que ele pegue dentro do mapa de 
	            //   variaveis a variavel que contem o proximo relatorio.
	            //@formatter:on
				JRDesignExpression expParamMap = (JRDesignExpression) designSubreport.getParametersMapExpression();
				// An existing parameters map expression is left exactly as written; a new one is
				// added only when the element has none.
				if (expParamMap == null) {
					expParamMap = new JRDesignExpression();
					expParamMap.setValueClass(Map.class);
					expParamMap.setValueClassName(Map.class.getName());
					expParamMap.setText("$P{REPORT_PARAMETERS_MAP}");
					designSubreport.setParametersMapExpression(expParamMap);
				}

				JRDesignParameter linkParameter = new JRDesignParameter();
				linkParameter.setName(new StringBuilder("SUB_REPORT_").append(subReportName)
						.toString());
				linkParameter.setValueClass(Object.class);
				linkParameter.setValueClassName(Object.class.getName());

				// For parent "Pedido" and child "Itens", the pair key is "Pedido-Itens" and the
				// parameter is named SUB_REPORT_Itens.
				String refSubReport = new StringBuilder(String.valueOf(node.design.getName())).append("-")
						.append(subReportName).toString();
				if (subReportsIncluded.isEmpty() || !subReportsIncluded.contains(refSubReport)) {
					node.design.addParameter(linkParameter);
					subReportsIncluded.add(refSubReport);
				}
				// Only the existing expression object is reused and its text is replaced. An
				// element without a subreport expression is therefore rejected rather than given a
				// new one.
				JRDesignExpression linkExpression = (JRDesignExpression) designSubreport.getExpression();
				if (linkExpression == null) {
					throw new ReportException(new StringBuilder("O elemento de sub-relatório ").append(subReportName)
							.append(" não tem expressão de sub-relatório")
							.toString());
				}
				// The text becomes, for example, $P{SUB_REPORT_Itens}, and the value class is set
				// to JasperReport so the filler uses the compiled object directly.
				linkExpression.setText(
						new StringBuilder("$P{").append(linkParameter.getName())
								.append("}")
								.toString());
				linkExpression.setValueClass(JasperReport.class);
				linkExpression.setValueClassName(JasperReport.class.getName());

				// Every parent of a given child writes the same key, so the map holds one entry
				// per distinct subreport name.
				report.subReportLink.put(linkParameter.getName(), subReportName);
			}
		}
	}

	/**
	 * Collects the band of each fixed section plus every band of the detail section and of each
	 * group header and footer. Only elements placed directly on a band are examined, not elements
	 * inside frames.
	 */
	private static Collection<JRDesignSubreport> getSubReportElements(ReportNode node) {
		Collection<JRBand> bands = new ArrayList<>();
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

		// Remove bandas vazias
		Iterator<JRBand> ite = bands.iterator();
		while (ite.hasNext()) {
			if (ite.next() == null) {
				ite.remove();
			}
		}

		Collection<JRDesignSubreport> subReportElements = new ArrayList<>();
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
	 * Copies every band of a detail or group section into the collection; any null bands are
	 * removed afterwards by getSubReportElements.
	 */
	private static void addBandFromSection(Collection<JRBand> bandCollection, JRSection detailSection) {
		for (JRBand band : detailSection.getBands()) {
			bandCollection.add(band);
		}
	}

	/**
	 * The root is the node with no parent. More than one parentless node fails the load, and a
	 * single-design report becomes its own root. If every node has a parent, rootNode stays null.
	 */
	private static void resolveRootNode(Report report) throws ReportException {
		for (ReportNode node : report.nodesByName.values()) {
			if (node.parent == null) {
				if (report.rootNode != null) {
					throw new ReportException("Estrutura inválida. Mais de um relatório pode ser o principal.");
				}
				report.rootNode = node;
			}
		}
	}

	/**
	 * Rewrites each field's property map in place. The original keys remain alongside the new
	 * ones, so "nomecampo" ends up present as both "nomecampo" and "NOMECAMPO".
	 */
	private static void resolveFieldsProperties(Report report) {
		for (ReportNode node : report.nodesByName.values()) {
			for (JRField field : node.design.getFields()) {
				convertPropertiesNamesToUpper(field.getPropertiesMap(), field.getPropertiesMap());
			}
		}
	}

	private static JRPropertiesMap convertPropertiesNamesToUpper(JRPropertiesMap lowerCaseProperties) {
		return convertPropertiesNamesToUpper(lowerCaseProperties, new JRPropertiesMap());
	}

	/**
	 * Copies each name, uppercased, together with its value into the target map. The names array
	 * is read before the loop starts, so when source and target are the same map the added entries
	 * do not extend the iteration.
	 */
	private static JRPropertiesMap convertPropertiesNamesToUpper(JRPropertiesMap lowerCaseProperties,
			JRPropertiesMap upperCaseProperties) {
		String[] propertiesNames = lowerCaseProperties.getPropertyNames();
		for (int i = 0; i < propertiesNames.length; i++) {
			upperCaseProperties.setProperty(propertiesNames[i].toUpperCase(),
					lowerCaseProperties.getProperty(propertiesNames[i]));
		}
		return upperCaseProperties;
	}

	/**
	 * Preenche a estrutura com as informacoes dos parametros passados.
	 * 
	 * @param promptParams
	 *            Mapa de parametros que serao utilizados na composicao do
	 *            relatorio.
	 * @param dbConn
	 *            Conexao de banco de dados que podera ser utilizada pelo
	 *            relatorio. Usado em parentes, se o datasource nao for
	 *            informado, ou o proprio, se for o caso.
	 * @exception ReportException
	 *                Se ocorrer algum erro.
	 * @return um array de bytes contendo o relatorio.
	 */
	public byte[] fill(Map<String, Object> promptParams, Connection dbConn) throws ReportException {
		return fill(promptParams, dbConn, null);
	}

	/**
	 * Adds PDIR_MODELO from the system property when it is set, fills, rejects a result with no
	 * pages, exports by format and then calls afterFill. It returns the exported bytes, or null
	 * when virtualization writes the output to the session file instead.
	 */
	public byte[] fill(Map<String, Object> promptParams, Connection dbConn, JRDataSource dataSource)
			throws ReportException {
		byte[] returnArray = null;
		try {

			if (System.getProperty("dir.modelos") != null) {
				// This writes into the caller's map, so promptParams must be mutable.
				promptParams.put("PDIR_MODELO", System.getProperty("dir.modelos"));
			}

			JasperPrint print;

			if (dataSource == null) {
				print = this.buildJasperPrint(promptParams, dbConn);
			} else {
				print = this.buildJasperPrint(promptParams, dataSource);
			}

			// Because NO_PAGES is forced at load, a filter that matches nothing yields zero pages.
			// The virtualizer is cleaned up here because the export methods, which normally do it,
			// are never reached.
			if (print == null || print.getPages().size() <= 0) {
				if (useVirtualization) {
					virtualizationData.virtualizer.cleanup();
				}
				throw new EmptyDataSourceException("Nenhuma página a apresentar. Verifique o filtro e tente novamente.");
			}

			// An unknown format code is exported as PDF.
			switch (format) {
				case PDF:
					returnArray = exportToPdf(print);
					break;
				case DOC:
					returnArray = exportToWord(print);
					break;
				case XLS:
					returnArray = exportToXls(print);
					break;
				default:
					returnArray = exportToPdf(print);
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
	 * With virtualization on, the PDF streams into a new session file and the method returns null;
	 * otherwise the bytes are built in memory. The finally block cleans up the virtualizer whether
	 * or not the export succeeds.
	 */
	private byte[] exportToPdf(JasperPrint print) throws Exception {
		byte[] returnArray = null;
		try {
			if (useVirtualization) {
				virtualizationData.fileData = buildReportSessionFile(virtualizationData.nomeVisualizacao);
				JasperExportManager.exportReportToPdfStream(print, virtualizationData.fileData.getOutputStream());
			} else {
				returnArray = JasperExportManager.exportReportToPdf(print);
			}
		} finally {
			if (useVirtualization) {
				virtualizationData.virtualizer.cleanup();
			}
		}
		return returnArray;
	}

	/**
	 * Exports to XLS through JExcelApi, with cell type detection enabled both as a print property
	 * and as an exporter parameter. Empty rows and columns are collapsed, and when a sheet reaches
	 * 60000 rows the output continues on a new sheet.
	 */
	private byte[] exportToXls(JasperPrint print) throws Exception {
		JRXlsAbstractExporter excelExporter = null;
		CustomByteArrayOutputStream resultStream = null;
		excelExporter = new JExcelApiExporter();
		try {
			if (useVirtualization) {
				virtualizationData.fileData = buildReportSessionFile(virtualizationData.nomeVisualizacao);
				excelExporter.setParameter(JExcelApiExporterParameter.OUTPUT_STREAM,
						virtualizationData.fileData.getOutputStream());
			} else {
				resultStream = new CustomByteArrayOutputStream();
				excelExporter.setParameter(JExcelApiExporterParameter.OUTPUT_STREAM, resultStream);
			}
			print.setProperty("net.sf.jasperreports.export.xls.detect.cell.type", "true");
			excelExporter.setParameter(JExcelApiExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
			excelExporter.setParameter(JExcelApiExporterParameter.JASPER_PRINT, print);
			excelExporter.setParameter(JExcelApiExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
			excelExporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
			excelExporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
			excelExporter.setParameter(JExcelApiExporterParameter.MAXIMUM_ROWS_PER_SHEET, 60000);
			excelExporter.exportReport();
		} finally {
			if (useVirtualization) {
				virtualizationData.virtualizer.cleanup();
			}
		}

		// The in-memory buffer is returned only on the non-virtualized path; the virtualized path
		// has already written to the session file.
		return useVirtualization ? null : resultStream.getInternalBuffer();
	}

	/**
	 * Exports to DOCX with flexible row heights, using the same choice between session file and
	 * in-memory stream as the XLS export.
	 */
	private byte[] exportToWord(JasperPrint print) throws Exception {
		JRAbstractExporter wordExporter = null;
		CustomByteArrayOutputStream resultStream = null;
		wordExporter = new JRDocxExporter();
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
			if (useVirtualization) {
				virtualizationData.virtualizer.cleanup();
			}
		}
		return useVirtualization ? null : resultStream.getInternalBuffer();
	}

	public SessionFile buildReportSessionFile(String nomeVisualizacao) throws Exception {
		return buildReportSessionFile(nomeVisualizacao, null);
	}

	/**
	 * Chooses the MIME type and file name by format. XLS appends ".xls", DOC appends ".docx" and
	 * uses octet-stream, and PDF or any unknown code keeps the name as given with application/pdf.
	 * For example, "Vendas" with format XLS becomes "Vendas.xls". The export paths pass null bytes
	 * and write through the file's output stream.
	 */
	public SessionFile buildReportSessionFile(String nomeVisualizacao, byte[] bytes) throws Exception {
		SessionFile file;
		switch (format) {
			case PDF:
				file = SessionFile.createSessionFile(nomeVisualizacao, "application/pdf", bytes);
				break;
			case XLS:
				file = SessionFile.createSessionFile(
						new StringBuilder(String.valueOf(nomeVisualizacao)).append(".xls")
								.toString(),
						"application/vnd.ms-excel", bytes);
				break;
			case DOC:
				file = SessionFile.createSessionFile(
						new StringBuilder(String.valueOf(nomeVisualizacao)).append(".docx")
								.toString(),
						"application/octet-stream", bytes);
				break;
			default:
				file = SessionFile.createSessionFile(nomeVisualizacao, "application/pdf", bytes);
		}

		return file;
	}

	/**
	 * Monta o objeto do tipo JasperPrint, com o relatorio preenchido conforme os
	 * mapa de parametros e a conexao JDBC.
	 *
	 * @param promptParams
	 *            Mapa de parametros que serao utilizados na composicao do
	 *            relatorio.
	 * @param dbConn
	 *            Conexao de banco de dados JDBC por onde o relatorio ira navegar.
	 *
	 * @exception ReportException
	 *                Se ocorrer algum erro.
	 *
	 * @return Um objeto do tipo <tt>JasperPrint</tt> contendo o relatorio
	 *         montado.
	 */
	public JasperPrint buildJasperPrint(Map<String, Object> promptParams, Connection dbConn) throws ReportException {
		// The connection itself is the data source; the generic builder uses it for the JDBC fill
		// and for XML queries.
		return buildJasperPrint(promptParams, dbConn, CONNECTION, dbConn);
	}

	/**
	 * Monta o objeto do tipo JasperPrint, com o relatorio preenchido conforme os
	 * mapa de parametros e a origem de dados.
	 *
	 * @param promptParams
	 *            Mapa de parametros que serao utilizados na composicao do
	 *            relatorio.
	 * @param dataSource
	 *            Origem de dados JRDataSource por onde o relatorio ira navegar.
	 *
	 * @exception ReportException
	 *                Se ocorrer algum erro.
	 *
	 * @return Um objeto do tipo <tt>JasperPrint</tt> contendo o relatorio
	 *         montado.
	 */
	public JasperPrint buildJasperPrint(Map<String, Object> promptParams, JRDataSource dataSource)
			throws ReportException {
		// No extra connection is supplied, so REPORT_CONNECTION is not set for this variant.
		return buildJasperPrint(promptParams, dataSource, DATA_SOURCE, null);
	}

	/**
	 * Monta o objeto do tipo JasperPrint, com o relatorio preenchido conforme os
	 * mapa de parametros e a origem de dados.
	 *
	 * @param promptParams
	 *            Mapa de parametros que serao utilizados na composicao do
	 *            relatorio.
	 * @param dataSource
	 *            Origem de dados JRDataSource por onde o relatorio ira navegar.
	 * @param dbConn
	 *            Conexao de banco de dados. Usada como parametro REPORT_CONNECTION
	 *            para relatorios que necessitam de uma conexao extra.
	 *
	 * @exception ReportException
	 *                Se ocorrer algum erro.
	 *
	 * @return Um objeto do tipo <tt>JasperPrint</tt> contendo o relatorio
	 *         montado.
	 */
	public JasperPrint buildJasperPrint(Map<String, Object> promptParams, JRDataSource dataSource, Connection dbConn)
			throws ReportException {
		// Fills from the given data source while exposing dbConn as REPORT_CONNECTION to the
		// design.
		return buildJasperPrint(promptParams, dataSource, DATA_SOURCE, dbConn);
	}

	/**
	 * Imprime diretamente em uma impressora, sem visualizacao.
	 * 
	 * @param printer
	 *            Nome da impressora.
	 * @param jasperPrint
	 *            Objeto jasperPrint retornado por algum metodo de montagem do
	 *            relatorio.
	 *
	 * @exception ReportException
	 *                Se ocorrer algum erro.
	 *
	 * @return true se o trabalho de impressao for enviado para a impressora,
	 *         false caso contrario.
	 */
	public boolean directPrint(String printer, JasperPrint jasperPrint) throws ReportException {
		// Delegates to ReportPrinter; any failure is converted by ReportException.throwMe.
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
	 * For each SYSPARAM_ parameter, strips the prefix up to the first underscore, so
	 * "SYSPARAM_MAX_ITENS" becomes "MAX_ITENS". It then loads the ParametroSistema record keyed by
	 * that name and zero, reads the column selected by TIPO, and puts the value under the full
	 * parameter name when its type fits.
	 */
	private void resolveSysParam(Map<String, Object> fillParams) {
		try {
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

			for (Map.Entry<String, String> entry : this.sysParameters.entrySet()) {
				String fullParamName = entry.getKey();
				String className = entry.getValue();
				String paramName = fullParamName.substring(fullParamName.indexOf("_") + 1);
				try {

					DynamicVO vo = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("ParametroSistema",
							new Object[] { paramName, BigDecimal.ZERO });
					String tipo = vo.asString("TIPO");
					Object value = null;

					if ("L".equals(tipo)) {
						value = vo.asBoolean("LOGICO");
					} else if ("I".equals(tipo) || "C".equals(tipo)) {
						value = vo.asBigDecimal("INTEIRO");
					} else if ("D".equals(tipo)) {
						value = vo.asTimestamp("DATA");
					} else if ("T".equals(tipo)) {
						value = vo.asString("TEXTO");
					} else if ("F".equals(tipo)) {
						value = vo.asBigDecimal("NUMDEC");
					}

					if (value != null) {
						// The declared class must accept the value. For example, a parameter
						// declared as java.lang.String whose record has TIPO "I" gets a BigDecimal
						// and fails. That exception, or an unknown class name, escapes the inner
						// try and stops processing of the remaining system parameters.
						if (!Class.forName(className)
								.isAssignableFrom(value.getClass())) {

							throw new IllegalStateException(
									new StringBuilder("Erro ao injetar parametro em relatório. Tipos inconsistentes: Tipo TSIPAR:").append(tipo)
											.append(", Tipo parametro:")
											.append(className)
											.toString());
						}
						fillParams.put(fullParamName, value);
					}
				} catch (FinderException ignore) {
					// Parametro nao encontrado: nada a injetar.
				}
			}

		} catch (Exception e) {
			// Failures here never abort the fill. Values already put stay in the map, and later
			// parameters are skipped.
			e.printStackTrace();
		}
	}

	/**
	 * Builds the fill map in this order: a copy of the caller's parameters, then system
	 * parameters, subreport links, locale, static parameters and finally the virtualizer. Later
	 * puts win, so a caller cannot override a link parameter or REPORT_LOCALE. It then fills from
	 * XML, JDBC or a JRDataSource.
	 */
	private JasperPrint buildJasperPrint(Map<String, Object> promptParams, Object fonteDados, int tipoFonteDados,
			Connection dbConn) throws ReportException {
		JRSwapFile swapFile = null;
		JasperPrint print = null;
		try {
			// Compilation must happen before the link loop; otherwise each node's compiledReport
			// would still be null when it is put into the map.
			compileReportStructure(rootNode);

			// The copy keeps the additions made here out of the caller's map.
			Map<String, Object> fillParams = new HashMap<>(promptParams);

			resolveSysParam(fillParams);

			for (Map.Entry<String, String> entry : subReportLink.entrySet()) {
				ReportNode subReport = nodesByName.get(entry.getValue());
				if (subReport == null) {
					throw new ReportException(
							new StringBuilder("Sub-relatório não encontrado: ").append(entry.getValue())
									.toString());
				}
				fillParams.put(entry.getKey(), subReport.compiledReport);
			}

			fillParams.put(JRParameter.REPORT_LOCALE, I18nManager.getLocale());
			fillParams.putAll(staticParameters);

			if (useVirtualization) {
				prepareVirtualization(fillParams);
			}

			if (lifeCycleListener != null) {
				lifeCycleListener.beforFill(this);
			}

			// XML mode is chosen from the root design's properties regardless of which overload
			// was called. It requires the source to be a Connection, so only the JDBC overloads
			// can fill XML designs.
			if (isXMLDataSource()) {
				if (!(fonteDados instanceof Connection)) {
					throw new IllegalStateException("Para fonte de dados XML é necessário uma conexão JDBC.");
				}
				JRXmlDataSource xmlDataSource = resolveXmlDataSource((Connection) fonteDados, fillParams);
				if (xmlDataSource == null) {
					throw new ReportException("Não foi possível carregar a fonte de dados XML.");
				}
				// The connection is also exposed as JDBC_CONNECTION for expressions in the design.
				fillParams.put("JDBC_CONNECTION", fonteDados);
				print = JasperFillManager.fillReport(rootNode.compiledReport, fillParams, xmlDataSource);

			} else {
				switch (tipoFonteDados) {
					case CONNECTION: {
						print = JasperFillManager.fillReport(rootNode.compiledReport, fillParams,
								(Connection) fonteDados);
						break;
					}
					case DATA_SOURCE: {
						// REPORT_CONNECTION is set only when a connection was supplied.
						if (dbConn != null) {
							fillParams.put(JRParameter.REPORT_CONNECTION, dbConn);
						}
						print = JasperFillManager.fillReport(rootNode.compiledReport, fillParams,
								(JRDataSource) fonteDados);
						break;
					}
				}
			}
		} catch (MaxPagesGovernorException e) {
			// The page limit comes from ReportUtil.setMaxPages during compilation. Exceeding it is
			// reported with the root report's name.
			ReportUtil.throwMaxPagesException(rootNode.compiledReport.getName(), e);
		} catch (Throwable e) {
			ReportException.throwMe(e);
		}

		return print;
	}

	/**
	 * Creates a new swap file in the directory named by the jboss.server.temp.dir property and a
	 * new virtualizer for every fill. The virtualizer is stored so the export methods can clean it
	 * up. For XLS, pagination is explicitly kept on.
	 */
	private void prepareVirtualization(Map<String, Object> fillParams) {
		JRSwapFile swapFile = new JRSwapFile(System.getProperty("jboss.server.temp.dir"),
				VirtualizedData.BLOCK_SIZE, VirtualizedData.NRO_BLOCKS_IN_CACHE);
		virtualizationData.virtualizer = new JRSwapFileVirtualizer(VirtualizedData.NRO_BLOCKS_INC, swapFile,
				true);
		fillParams.put("REPORT_VIRTUALIZER", virtualizationData.virtualizer);
		if (format == XLS) {
			fillParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
		}
	}

	/**
	 * Either property on the root design enables XML mode. When both are present,
	 * resolveXmlDataSource uses the query.
	 */
	private boolean isXMLDataSource() {
		JRPropertiesMap rootProperties = rootNode.design.getPropertiesMap();
		if (rootProperties.containsProperty("br.com.meldaria.datasource.xml.query")
				|| rootProperties.containsProperty("br.com.meldaria.datasource.xml.file")) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the XML document from the first column of the first row of the query result, or from a
	 * file under the models directory. A query that returns no rows yields null, which the caller
	 * turns into a ReportException. The root design's main query text becomes the XPath select
	 * expression of the data source. The locale property must have the form "pt_BR", giving new
	 * Locale("pt", "BR"); a value without an underscore fails.
	 */
	private JRXmlDataSource resolveXmlDataSource(Connection c, Map<String, Object> params) throws Exception {
		JRPropertiesMap rootProperties = rootNode.design.getPropertiesMap();
		Document dataSourceDocument = null;
		String xmlQuery = rootProperties.getProperty("br.com.meldaria.datasource.xml.query");
		if (!StringUtils.isEmpty(xmlQuery)) {
			ResultSet rset = null;
			try {
				// The query is prepared once per root node and cached, and later fills reuse both
				// the SQL and the ordered parameter names.
				if (rootNode.preparedXmlQuery == null) {
					prepareXmlQuery(xmlQuery);
				}
				rset = executeXmlQuery(c, params);
				if (rset.next()) {
					dataSourceDocument = parseDocumentFromResulSet(rset);
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} else if (rootProperties.containsProperty("br.com.meldaria.datasource.xml.file")) {
			String xmlFileName = rootProperties.getProperty("br.com.meldaria.datasource.xml.file");
			String diretorioModelos = (String) MGECoreParameter.getParameter("os.diretorio.modelos");
			File xmlPath = new File(diretorioModelos, xmlFileName);
			if (!xmlPath.exists()) {
				throw new ReportException(
						new StringBuilder("Não foi possível localizar a fonte de dados: ").append(xmlPath.getAbsolutePath())
								.toString());
			}
			dataSourceDocument = JRXmlUtils.parse(xmlPath);
		}

		if (dataSourceDocument != null) {
			String query = rootNode.design.getQuery().getText();
			JRXmlDataSource xmlDataSource = new JRXmlDataSource(dataSourceDocument, query);
			String datePattern = rootProperties.getProperty("br.com.meldaria.datasource.xml.date.pattern");
			if (datePattern != null) {
				xmlDataSource.setDatePattern(datePattern);
			}
			String numberPattern = rootProperties.getProperty("br.com.meldaria.datasource.xml.number.pattern");
			if (numberPattern != null) {
				xmlDataSource.setNumberPattern(numberPattern);
			}
			String locale = rootProperties.getProperty("br.com.meldaria.datasource.xml.locale");
			if (locale != null) {
				xmlDataSource.setLocale(new Locale(locale.split("_")[0], locale.split("_")[1]));
			}
			xmlDataSource.setTimeZone(TimeZone.getDefault());
			return xmlDataSource;
		}
		return null;
	}

	/**
	 * Replaces each $P{name} token with ? and records the trimmed names in order. m.reset() is
	 * needed because the buffer changed length, so the search restarts from the beginning, and it
	 * terminates because each found token has been removed. For example, "where a = $P{ID} and b =
	 * $P{ ID2 }" becomes "where a = ? and b = ?" with names [ID, ID2].
	 */
	private void prepareXmlQuery(String xmlQuery) {
		StringBuffer buf = new StringBuffer(xmlQuery);
		Matcher m = REGEX_PARAMS_XML_QUERY.matcher(buf);
		rootNode.preparedXmlQueryParamsNames = new ArrayList<>();
		while (m.find()) {
			rootNode.preparedXmlQueryParamsNames.add(m.group(1)
					.trim());
			buf.replace(m.start(0), m.end(0), "?");
			m.reset();
		}
		rootNode.preparedXmlQuery = buf.toString();
	}

	/**
	 * Binds values by position in the order of the recorded names. A name that is missing from
	 * params is bound as null.
	 */
	private ResultSet executeXmlQuery(Connection c, Map<String, Object> params) throws SQLException {
		PreparedStatement pstm = c.prepareStatement(rootNode.preparedXmlQuery);
		if (rootNode.preparedXmlQueryParamsNames != null) {
			int i = 1;
			for (String paramName : rootNode.preparedXmlQueryParamsNames) {
				pstm.setObject(i++, params.get(paramName));
			}
		}
		return pstm.executeQuery();
	}

	/**
	 * Reads the whole CLOB from column 1 into an array sized by its length, using a single read. A
	 * partial read that returned some characters throws, while an empty CLOB produces an empty
	 * array. The post-processor, if set, may modify the document before the data source is built.
	 */
	private Document parseDocumentFromResulSet(ResultSet rset) throws SQLException, IOException, JRException {

		Clob xmlClob = rset.getClob(1);
		Reader xmlReader = xmlClob.getCharacterStream();
		char[] xmlChars = new char[(int) xmlClob.length()];
		int read = xmlReader.read(xmlChars);
		if (read > 0 && read != xmlChars.length) {
			throw new IllegalStateException("Erro ao obter XML datasource do banco de dados");
		}

		InputSource is = new InputSource(new CharArrayReader(xmlChars));
		Document dataSourceDocument = JRXmlUtils.parse(is);
		if (postProcessorXml != null) {
			postProcessorXml.process(dataSourceDocument);
		}

		return dataSourceDocument;
	}

	/**
	 * Synchronized so that concurrent fills do not compile the same node twice. Each node is
	 * compiled only once and then cached. The root is compiled with the environment profile and
	 * the total band height, and beforeCompile fires once for each node actually compiled.
	 * setMaxPages runs on every call, and the walk then recurses into the children.
	 */
	private synchronized void compileReportStructure(ReportNode node) throws Exception {

		if (node.compiledReport == null) {
			if (lifeCycleListener != null) {
				lifeCycleListener.beforeCompile(this);
			}

			if (node.parent == null) {
				// É o mestre: compila com o perfil do ambiente e a altura total das bandas.
				JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
				reportProfile.environment = (ApplicationProfileManager.getInstance()
						.isJivaW()) ? JasperReportsUtils.JasperReportProfile.Environment.JIVA
								: JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
				reportProfile.totalHeightBands = processTotalHeightBands(node);
				node.compiledReport = JasperReportsUtils.compileReport(node.design, reportProfile);
			} else {
				node.compiledReport = JasperReportsUtils.compileReport(node.design);
			}
		}
		ReportUtil.setMaxPages(node.compiledReport);

		for (Iterator<ReportNode> ite = node.children.iterator(); ite.hasNext();) {
			compileReportStructure(ite.next());
		}
	}

	/**
	 * Starts from the design's valid band heights. For each child, the entry under the child's
	 * design name becomes the larger of its current value and the child's own recursive total, and
	 * the method returns the sum of all entries. For example, with 100 in other entries, 30 under
	 * the child's name and a child total of 80, the result is 180.
	 */
	private int processTotalHeightBands(ReportNode node) {
		Map<String, Integer> bandsHeight = JasperReportsUtils.getHeightValidBands(node.design);
		for (Iterator<ReportNode> ite = node.children.iterator(); ite.hasNext();) {
			ReportNode childNode = ite.next();
			String childNodeName = childNode.design.getName();
			int childTotalHeight = processTotalHeightBands(childNode);
			int parentBandHeight = 0;
			if (bandsHeight.containsKey(childNodeName)) {
				parentBandHeight = bandsHeight.get(childNodeName);
			}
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
	 * Resolve uma propriedade definida no
	 * jrxml atraves do elemento property.
	 *
	 * @param name
	 *            nome da propriedade
	 * @return O valor da propriedade caso exista, ou null caso contrario.
	 *
	 */
	public String getReportDesignProperty(String name) {
		// Reads properties only from the root design and fails fast when load() has not set a
		// root.
		if (rootNode == null) {
			throw new IllegalStateException("Não é possível resolver as propriedades do relatório pois ele não foi carregado.");
		} else if (rootNode.design == null) {
			throw new IllegalStateException("Não é possível resolver as propriedades do relatório pois o design não foi carregado.");
		}

		return (rootNode.design.getProperty(name));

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

	public void putStaticParameter(String name, Object value) {
		staticParameters.put(name, value);
	}

	public void setDhAlter(Timestamp dhAlter) {
		this.dhAlter = dhAlter;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public void setFormat(char format) {
		this.format = format;
	}

	/**
	 * Define o listener que será chamado em algumas etapas do ciclo de vida do
	 * relatório.
	 *
	 * @param lifeCycleListener
	 */
	@Deprecated
	public void setLifeCycleListener(LifeCycleListener lifeCycleListener) {
		this.lifeCycleListener = lifeCycleListener;
	}

	public void setNuRfe(BigDecimal nuRfe) {
		this.nuRfe = nuRfe;
	}

	// -----------------------------------------------------------------------------------
	// Classes auxiliares
	// -----------------------------------------------------------------------------------

	abstract public static class LifeCycleAdapter implements LifeCycleListener {
		/**
		 * Every hook is empty, so a subclass overrides only the hooks it needs.
		 */
		@Override
		public void afterLoadDesign(Report report) {
		}

		@Override
		public void beforeCompile(Report report) throws Exception {
		}

		@Override
		public void beforFill(Report report) throws Exception {
		}

		@Override
		public void afterFill(Report report) throws Exception {
		}
	}

	/**
	 * Objeto que permite ligar a execucao de alguns pontos no ciclo de vida do
	 * relatório.
	 */
	public interface LifeCycleListener {

		/**
		 * Chamado imediatamente após a carga dos <tt>jrxml</tt>.
		 *
		 * @param report
		 *            Instância do relatório atual.
		 */
		void afterLoadDesign(Report report);

		/**
		 * Chamado antes da compilação do relatório.
		 *
		 * @param report
		 *            Instância do relatório atual.
		 */
		void beforeCompile(Report report) throws Exception;

		/**
		 * Chamado antes do preenchimento do relatório. Neste ponto, o relatório
		 * (JasperReport) já foi compilado.
		 *
		 * @param report
		 *            Instância do relatório atual.
		 */
		void beforFill(Report report) throws Exception;

		/**
		 * Chamado apos o preenchimento do relatório
		 *
		 * @param report
		 *            Instância do relatório atual.
		 */
		void afterFill(Report report) throws Exception;

	}

	/**
	 * Called only for documents read from the XML query, not for documents loaded from a file.
	 */
	public interface PostProcessorXml {
		void process(Document document);
	}

	/**
	 * One design in the tree. It holds its compiled report, cached after first compilation, and,
	 * on the root, the prepared XML query.
	 */
	public static class ReportNode implements Serializable {

		/**
		 * Set by addChild; it stays null only for the root or a design never used as someone
		 * else's child.
		 */
		ReportNode parent;
		Collection<ReportNode> children = new ArrayList<>();
		JasperDesign design;
		JasperReport compiledReport;
		String preparedXmlQuery;
		Collection<String> preparedXmlQueryParamsNames;
		/**
		 * Set from the br.com.meldaria.jasper.transaction design property. Boolean.valueOf accepts
		 * "true" in any case, and a missing property gives false.
		 */
		boolean runWithTX;

		ReportNode(JasperDesign design) {
			this.design = design;
			runWithTX = Boolean.valueOf(design.getProperty("br.com.meldaria.jasper.transaction"));
		}

		/**
		 * Sets both directions of the link. Calling it again for another parent replaces the
		 * parent but leaves the child in the first parent's list.
		 */
		void addChild(ReportNode node) {
			this.children.add(node);
			node.parent = this;
		}

		public JasperDesign getDesign() {
			return this.design;
		}

		public boolean runWithTX() {
			return runWithTX;
		}
	}

	public void addDesignParameter() {
	}

	/**
	 * Per-report virtualization state. The virtualizer is recreated on each fill, and fileData is
	 * replaced on each export.
	 */
	public static class VirtualizedData {
		private SessionFile fileData;
		/**
		 * Block size and block counts passed to JRSwapFile and JRSwapFileVirtualizer in
		 * prepareVirtualization.
		 */
		private static final int BLOCK_SIZE = 4096;
		private static final int NRO_BLOCKS_IN_CACHE = 25;
		private static final int NRO_BLOCKS_INC = 25;

		private JRVirtualizer virtualizer;

		public SessionFile getFileReport() {
			return fileData;
		}

		/**
		 * Used as the session file name by each export, so it should be set before fill.
		 */
		private String nomeVisualizacao;

		public void setNomeVisualizacao(String nomeVis) {
			nomeVisualizacao = nomeVis;
		}
	}

	public boolean isUseVirtualization() {
		return useVirtualization;
	}

	/**
	 * Enabling creates a new VirtualizedData, discarding any earlier file reference and name.
	 * Disabling keeps the old object but stops fill and export from using it.
	 */
	public void setUseVirtualization(boolean useVirtualization) {
		this.useVirtualization = useVirtualization;
		if (this.useVirtualization) {
			virtualizationData = new VirtualizedData();
		}
	}

}
