/*
 * Loads a set of JRXML designs into a tree of report nodes with one root, compiles that tree
 * lazily, fills it from a JDBC connection, a JRDataSource or an XML document, and exports the
 * result as PDF, XLS, XLSX, DOCX or a serialized JasperPrint. Loading runs fixed steps: each
 * design is parsed and its query macros translated, then system, prompting and search parameters
 * are collected, sub-report elements are rewired to generated parameters, the single parentless
 * node becomes the root, and field property names are upper-cased. A fill builds a parameter map
 * from caller values, system parameters, compiled sub-reports, locale and static values, then
 * picks an exporter from the format character. With virtualization on, fill pages are swapped to
 * disk and exports stream into a session file instead of returning bytes, while an optional
 * listener is called at load, compile, fill and export points.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.report.ReportUtil;
import br.com.meldaria.util.function.ThrowableSupplier;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ClasspathUtils;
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
import net.sf.jasperreports.engine.JRPrintPage;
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
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JExcelApiExporter;
import net.sf.jasperreports.engine.export.JExcelApiExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsAbstractExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.fill.JRTemplatePrintText;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.engine.util.JRXmlUtils;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.governors.MaxPagesGovernorException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@SuppressWarnings({"unchecked", "deprecation"})
public class Report implements Serializable {

    public static final String SKW_TEXTPLAIN_PARAM = "SKW_TEXTPLAIN";
    public static final String IGNORE_VIRTUALIZATION_PROP = "ignore.virtualization";
    public static final String FORCE_OPEN_FILE = "forceDownloadElectron";
    // Format codes accepted by fill and setFormat; exportReport and buildReportSessionFile switch
    // on them, and any other value, including 0, is treated as PDF.
    public final static char PDF = 'P';
    public final static char XLS = 'X';
    public final static char XLSX = 'E';
    public final static char DOC = 'W';
    public final static char JASPER_PRINT = 'J';
    // Selects the fillReport overload used by the private buildJasperPrint: CONNECTION passes the
    // source as a JDBC connection, DATA_SOURCE as a JRDataSource.
    private static final int CONNECTION = 0;
    private static final int DATA_SOURCE = 1;
    // Every loaded design keyed by its JasperDesign name; a later file with the same name replaces
    // the earlier node, and sub-report element keys must match these names.
    public Map<String, ReportNode> nodesByName = new HashMap<>();
    // Maps each generated SUB_REPORT_<name> parameter to the node name of the sub-report, so each
    // fill can pass the compiled child under that parameter.
    private Map<String, String> subReportLink = new HashMap<>();
    // Values from putStaticParameter; they are merged into the fill map after caller values,
    // system parameters, sub-reports and locale, so they override entries of the same name.
    private Map<String, Object> staticParameters = new HashMap<>();
    // Prompting parameters in the order they are met while scanning the nodes; holds only
    // non-system parameters marked for prompting whose names lack the SYSPARAM_ prefix.
    private Map<String, ReportParameter> promptingParameters = new LinkedHashMap<>();
    // Parameter name to declared value class name for each parameter whose name starts with
    // SYSPARAM_ in any case; resolveSysParam looks them up by the text after the first underscore.
    private Map<String, String> sysParameters = new HashMap<>();
    private BigDecimal nuRfe;
    private BigDecimal nuApp;
    private Timestamp dhAlter;
    private String dsName;
    private ReportNode rootNode;
    private LifeCycleListener lifeCycleListener;
    // Default output format; it is 0 until set, which exports as PDF, and buildReportSessionFile
    // overwrites it when given a non-zero format.
    private char format;
    // Matches $P{name} placeholders in the XML query, case-insensitive, capturing everything up to
    // the closing brace; for example $P{ CODIGO } captures " CODIGO ", which prepareXmlQuery
    // trims.
    private static Pattern REGEX_PARAMS_XML_QUERY = Pattern.compile("\\$P\\{([^}]+)\\}", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    // Created only by setUseVirtualization(true); holds the swap virtualizer of the current fill
    // and the session file the export writes into.
    private VirtualizedData virtualizationData;
    private boolean useVirtualization;
    private PostProcessorXml postProcessorXml;
    // When true, compileReportStructure turns off lazy loading on images in the main bands of each
    // design before compiling it.
    private boolean desactiveLazyParamOfImages = false;
    
    // When true, compilation and filling run through ClasspathUtils on the convergent classloader
    // instead of the current one.
    private boolean useConvergentClasspath;
    
    // Instances come only from load, so every report has gone through the full design setup before
    // use.
    private Report() {
    }
    
    // Null unless virtualization was switched on; after a virtualized export its session file
    // holds the output.
    public VirtualizedData getVirtualData() {
		return virtualizationData;
	}

	// The processor runs only on XML documents read through the database query, before they become
	// the data source; documents read from a file are not passed to it.
	public void setPostProcessorXml(PostProcessorXml postProcessorXml) {
        this.postProcessorXml = postProcessorXml;
    }
    
    
    // Loads without a lifecycle listener.
    public static Report load(Collection<byte[]> data) throws ReportException {
        return load(data, null);
    }

    // The steps depend on each other: linking needs every node parsed, and the root can only be
    // chosen after addChild has set parents. Any exception from a step is rethrown through
    // ReportException.throwMe.
    public static Report load(Collection<byte[]> arquivos, LifeCycleListener listener) throws ReportException {
        Report report = null;

        try {
        	
        //Montando lista de arquivos 
        report = buildReport(arquivos, listener);
        
        //Verificando se é um relatorio de pesquisa
		processDesignParameters(report);

		// Sub-relatorios
		resolveSubReportsDependencies(report);

		// Buscando o relatorio principal
		resolveRootNode(report);

		// Convertendo os nomes das propriedades dos campos para caixa-alta
		resolveFieldsProperties(report);

		// The listener sees the report after all design rewriting and before anything is compiled.
		if (report.lifeCycleListener != null) {
			report.lifeCycleListener.afterLoadDesign(report);
		}
		
        }catch (Exception e) {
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
	 * 
	 * Atencao - Alterar o metodo {@link Report#buildReport(Collection, LifeCycleListener)} se for modificar essa assinatura.
	 * 
	 */
	protected static void buildReportCore(Report report, Collection<byte[]> data, LifeCycleListener listener) throws ReportException{
		// The listener is set first so later steps of load can call it; each byte array must hold
		// one JRXML document.
		report.lifeCycleListener = listener;
		for (byte[] bytes : data) {
		    JasperDesign design = null;

		    try {
		        design = JRXmlLoader.load(new ByteArrayInputStream(bytes));
		        // Designs that find no data then produce a print with no pages, which exportReport
		        // turns into an EmptyDataSourceException.
		        design.setWhenNoDataType(WhenNoDataTypeEnum.NO_PAGES);
		        design.setLanguage("java");
		    } catch (Exception e) {
		    	e.printStackTrace();
		        throw SKError.registry(TSLevel.ERROR, "CORE_E02496", new ReportException("Não foi possível converter o arquivo para um jrxml válido."));
		    }

            // Rewrites query macros for the dialect of the DWF facade's JDBC connection; any
            // failure here is printed and ignored, leaving the query text as it was loaded.
            try {
                JRDesignQuery query = (JRDesignQuery) design.getQuery();
                StringBuffer sb = new StringBuffer(design.getQuery().getText());
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                // translate edits the buffer in place, so the query text is read back from it
                // afterwards.
                MacroTranslator.translate(dwfEntityFacade.getJdbcWrapper().getDialect(), sb);
                query.setText(sb.toString());
                design.setQuery(query);
            } catch(Exception ignored) {
                ignored.printStackTrace();
            }

            // Two files with the same design name leave only the last node in the map.
            report.nodesByName.put(design.getName(), new ReportNode(design));
		}
	}

	
	
    // Sorts every parameter of every node: SYSPARAM_ names go to sysParameters and skip the other
    // checks, user parameters marked for prompting go to promptingParameters, and each other
    // parameter that is a JRBaseParameter is checked for search properties.
    private static void processDesignParameters(Report report) {
		for (ReportNode node : report.nodesByName.values()) {
		    JRParameter[] params = node.design.getParameters();
		    
		    for (JRParameter jrParam : params) {
		        ReportParameter reportParam = new ReportParameter(jrParam);
		        
		        // The prefix test ignores case, so sysparam_X and SYSPARAM_X both count; the map
		        // key keeps the name as declared.
		        if (jrParam.getName().toUpperCase().startsWith("SYSPARAM_")) {
		        	report.sysParameters.put(jrParam.getName(), reportParam.getClassName());
		        } else {
		        	if (!jrParam.isSystemDefined()) {
		        		if (jrParam.isForPrompting()) {
		        			report.promptingParameters.put(jrParam.getName(), reportParam);
		        		}
		        	}
		        	
		        	if (jrParam instanceof JRBaseParameter) {
		        		verificaSeEhParametroPesquisa((JRBaseParameter) jrParam, reportParam);
		        	}
		        }
		    }
		}
    }

    
    
	// Reads the NOMETABELA, EXPRESSAO and NOMECAMPO properties whatever the case of their names. A
	// non-empty table name marks the parameter as a search and is stored upper-cased, with an
	// optional expression kept as written; EXPRESSAO is ignored without a table name.
	private static void verificaSeEhParametroPesquisa(JRBaseParameter baseParam, final ReportParameter reportParam) {
		JRPropertiesMap lowerCaseProperties = baseParam.getPropertiesMap();
		if (lowerCaseProperties == null) {
		     return;
		}
		
		//Convertendo as properties para caixa-alta (deve funcionar se for passado como caixa baixa, media ou alta)
		JRPropertiesMap upperCaseProperties = convertPropertiesNamesToUpper(lowerCaseProperties);
		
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
		// The field must be exactly word.word: "tab.codigo" becomes "TAB.CODIGO", while "codigo"
		// or "a.b.c" are ignored.
		if ((campo != null) && (campo.matches("\\w+\\.\\w+"))) {
		    reportParam.setNomeCampo(campo.toUpperCase());
		}
	}

	
	
	// For each sub-report element, found by its key, the child node is attached, a default
	// parameters map is set when missing, and the element's expression is rewritten to read a
	// generated SUB_REPORT_<key> parameter of type JasperReport. A key with no matching node, or
	// an element without an expression, stops the load.
	private static void resolveSubReportsDependencies(Report report) throws ReportException, JRException {
		List<String> subReportsIncluded = new ArrayList<>();
		
		for (ReportNode node : report.nodesByName.values()) {
		    Collection<JRDesignSubreport> subReportElements = getSubReportElements(node);
		    
		    for (JRDesignSubreport designSubreport : subReportElements) {
		    	// The element key must equal the child design's name; a missing key finds no node
		    	// and fails just below.
		    	String subReportName = (String) designSubreport.getKey();
		    	
		    	ReportNode childNode = (ReportNode) report.nodesByName.get(subReportName);
		    	if (childNode == null) {
		    		throw SKError.registry(TSLevel.ERROR, "CORE_E02497", new ReportException("Sub-relatório '" + subReportName + "' referenciado em '" + node.design.getName() + "' não encontrado."));
				}
		    	
		    	// A design that embeds itself is not made its own child, so it stays parentless.
		    	if (childNode != node) {
		    		node.addChild(childNode);
		    	}
		    	
		    	// Without a parameters map expression the child receives the parent's full
		    	// parameter map.
		    	JRDesignExpression expParamMap = (JRDesignExpression) designSubreport.getParametersMapExpression();
		    	if (expParamMap == null) {
		    		expParamMap = new JRDesignExpression();
		    		expParamMap.setValueClass(java.util.Map.class);
		    		expParamMap.setValueClassName(Map.class.getName());
		    		expParamMap.setText("$P{REPORT_PARAMETERS_MAP}");
		    		
		    		designSubreport.setParametersMapExpression(expParamMap);
		    	}
		    	
		    	JRDesignParameter linkParameter = new JRDesignParameter();
		    	linkParameter.setName("SUB_REPORT_" + subReportName);
		    	linkParameter.setValueClass(Object.class);
		    	linkParameter.setValueClassName(Object.class.getName());
		    	
		    	// The parent-child pair keeps a parameter from being declared twice in one design:
		    	// two elements keyed "itens" in design "pedido" add SUB_REPORT_itens once, but
		    	// both get their expression rewritten.
		    	String refSubReport = node.design.getName() + "-" + subReportName;
		    	if(subReportsIncluded.isEmpty() || !subReportsIncluded.contains(refSubReport)) {
		    		node.design.addParameter(linkParameter);
		    		subReportsIncluded.add(refSubReport);
		    	}
		    	
		    	JRDesignExpression linkExpression = (JRDesignExpression) designSubreport.getExpression();
		    	if (linkExpression == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02498", new ReportException("O elemento de sub-relatório " + subReportName + " não tem expressão de sub-relatório"));
		    	}
		    	
		    	// The original expression text is discarded; the compiled child arrives at fill
		    	// time under this parameter name.
		    	linkExpression.setText("$P{" + linkParameter.getName() + "}");
		    	linkExpression.setValueClass(JasperReport.class);
		    	linkExpression.setValueClassName(JasperReport.class.getName());
		    	
		    	// All elements with the same key share one entry, so a single compiled child
		    	// serves every use.
		    	report.subReportLink.put(linkParameter.getName(), subReportName);
		    }
		}
	}

	
	
	// Gathers sub-report elements from the fixed bands, every detail band and each group header
	// and footer band; only the elements that each band's getElements returns are checked.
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
		
		// Bands a design does not define are null and are removed before scanning.
		Iterator<JRBand> ite = bands.iterator();
		while (ite.hasNext()) {
		    if (ite.next() == null) {
		    	ite.remove();
		    }
		}
	
		Collection<JRDesignSubreport> subReportElements = new ArrayList<JRDesignSubreport>();
		for (JRBand band : bands) {
			for (JRElement jasperElement : band.getElements()) {
			    if (jasperElement instanceof JRDesignSubreport) {
			    	subReportElements.add((JRDesignSubreport) jasperElement);
			    }
			}
		}
		
		return subReportElements;
	}
	
	
	
	// Adds every band of the section in order; the section must not be null.
	private static void addBandFromSection(Collection<JRBand> bandCollection, final JRSection detailSection) {
	    JRBand[] detailBands = detailSection.getBands();
	    for (JRBand band : detailBands) {
	        bandCollection.add(band);
	    }
	}

	
	
	// The root is the only node left without a parent after linking. A second parentless node
	// fails the load and names its design; if every node has a parent, rootNode stays null.
	private static void resolveRootNode(Report report) throws ReportException {
		for (ReportNode node : report.nodesByName.values()) {
			if (node.parent == null) {
			    if (report.rootNode == null) {
			    	report.rootNode = node;
			    } else {
			    	String name = node.design != null ? (", arquivo: " + node.design.getName()) : "";
			    	throw SKError.registry(TSLevel.ERROR, "CORE_E02499", new ReportException("Estrutura inválida" + name + ". Mais de um relatório pode ser o principal."));
			    }
			}
		}
	}

	
	
	// The same map is both source and target, so a field property "nomeCampo" ends up present
	// twice, as "nomeCampo" and as "NOMECAMPO", with the same value.
	private static void resolveFieldsProperties(Report report) {
		for (ReportNode node : report.nodesByName.values()) {
		    for (JRField field : node.design.getFields()) {
		    	convertPropertiesNamesToUpper(field.getPropertiesMap(), field.getPropertiesMap());
		    }
		}
	}

	
	
	// Returns a new map with each property under its upper-case name; the input map is left as it
	// was.
	private static JRPropertiesMap convertPropertiesNamesToUpper(JRPropertiesMap lowerCaseProperties) {
		return convertPropertiesNamesToUpper(lowerCaseProperties, new JRPropertiesMap());
	}

	
	
	// Copies each property into the target under its upper-case name; when two names differ only
	// in case, the one read last wins.
	private static JRPropertiesMap convertPropertiesNamesToUpper(JRPropertiesMap lowerCaseProperties, JRPropertiesMap upperCaseProperties) {
		String[] propertiesNames = lowerCaseProperties.getPropertyNames();
		for (int i = 0; i < propertiesNames.length; i++) {
		    upperCaseProperties.setProperty(propertiesNames[i].toUpperCase(), lowerCaseProperties.getProperty(propertiesNames[i]));
		}
		
		return upperCaseProperties;
	}

	// Fills from the connection with no explicit data source and exports in the report's own
	// format.
	public byte[] fill(Map<String, Object> promptParams, Connection dbConn) throws ReportException {
		return fill(promptParams, dbConn, null);
	}

	public byte[] fill(Map<String, Object> promptParams, Connection dbConn, JRDataSource dataSource) throws ReportException {
		return fill(promptParams, dbConn, dataSource, (char) 0);
	}

	// When OTHERS_PKS is present, the report is filled once per key map and the later prints'
	// pages are added to the first print; a key map whose fill throws is recorded and skipped. If
	// no fill succeeded, or the key is absent, a single fill runs. outputFormat 0 means the
	// report's own format.
	public byte[] fill(Map<String, Object> promptParams, Connection dbConn, JRDataSource dataSource, char outputFormat) throws ReportException {
		byte[] returnArray = null;
		List<Map<String, Object>> pksNaoProcessada = new ArrayList<>();
		JasperPrint print = null;
		try {

			// promptParams is changed in place: PDIR_MODELO and every key map's entries are
			// written into the caller's map.
			if (System.getProperty("dir.modelos") != null)
				promptParams.put("PDIR_MODELO", System.getProperty("dir.modelos"));

			if (promptParams.containsKey("OTHERS_PKS")) {
				List<Map<String, Object>> othersPKs = (List<Map<String, Object>>) promptParams.get("OTHERS_PKS");
				if (othersPKs == null) {
					othersPKs = new ArrayList<>();
				}
				for (Map<String, Object> objPk : othersPKs) {
					try {
						// Entries stay in the map across iterations, so with maps {A=1,B=2} then
						// {A=3}, the second fill still sees B=2.
						promptParams.putAll(objPk);
						JasperPrint print2 = buildJasperPrint(promptParams, dbConn, dataSource);
						if (print == null) {
							print = print2;
						} else {
							List<JRPrintPage> pages2 = print2.getPages();
							// Later pages are appended to the first print, so the exported
							// document keeps the first print's settings.
							print.getPages().addAll(pages2);
						}
					} catch (Exception e) {
						pksNaoProcessada.add(objPk);
					}
				}
			}

			// Also reached when OTHERS_PKS is null or every key map failed; errors from this fill
			// are not caught per key and end the call.
			if (print == null) {
				print = buildJasperPrint(promptParams, dbConn, dataSource);
			}

			if (!pksNaoProcessada.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Os seguintes registros não foram processados:\n");
				sb.append(StringUtils.getListCommaSeparated(pksNaoProcessada));
				// Skipped keys become a warning in the session property instead of an error, with
				// every "PK_" removed from the listed names.
				JapeSession.putProperty("AVISO_RELATORIO_COMPILACAO", sb.toString().replaceAll("PK_", ""));
			}
		} catch (Exception e) {
            ReportException.throwMe(e);
        }
		// Runs after the try, so export errors are raised by exportReport itself.
		returnArray = exportReport(outputFormat, returnArray, print);
		return returnArray;
    }

	
	
	// An explicit outputFormat wins over the report's format. An empty print fails as
	// EmptyDataSourceException and any other export failure as a ReportException naming the
	// format. With virtualization on, the PDF, XLS, XLSX and DOCX paths return null and the output
	// is in the virtualization session file.
	private byte[] exportReport(char outputFormat, byte[] returnArray, JasperPrint print) throws ReportException {
        try {
        	System.out.println("QTDADE DE PAGINAS "+print.getPages().size());
            if (print != null && print.getPages().size() > 0) {
                switch (outputFormat != 0 ? outputFormat : format) {
                    case PDF:
                        returnArray = exportToPdf(print);
                        break;
                    case XLS:
                        returnArray = exportToXls(print);
                        break;
                   case XLSX:
                        returnArray = exportToXlsx(print);
                        break;
                    case DOC:
                    	returnArray = exportToWord(print);
                        break;
                    case JASPER_PRINT:
                        returnArray = ObjectSerializer.getByteArray(print);
                        break;
                    default:
                        returnArray = exportToPdf(print);
                        break;
                }
                // afterFill fires only after a successful export.
                if (lifeCycleListener != null) {
                    lifeCycleListener.afterFill(this);
                }
            } else {
                // No exporter will run here, so the virtualizer is cleaned up before the
                // empty-data error.
                if (useVirtualization) {
                    virtualizationData.virtualizer.cleanup();
                }
                throw SKError.registry(TSLevel.ERROR, "CORE_E02500", new EmptyDataSourceException("Nenhuma página a apresentar. Verifique o filtro e tente novamente."));
            }
        } catch (EmptyDataSourceException e) {
            ReportException.throwMe(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw SKError.registry(TSLevel.ERROR, "CORE_E07486", new ReportException("Erro ao exportar o relatório para " + outputFormat));
        }
        return returnArray;
	}

	

    // On each page, the first text element containing PAGINA or PAGE in any case becomes "Página n
    // de ", the next text element gets " " plus the page count, and the scan of that page stops.
    // On page 2 of 5 the pair reads "Página 2 de " and " 5"; pages without such text stay
    // unchanged.
    private void reprocessPageNumbers(JasperPrint print) {
        if (print == null)
            return;

        List<JRPrintPage> pages = print.getPages();
        int numberOfPages = pages.size();
        int currentPageIndex = 1;

        for (JRPrintPage currentPage : pages) {
            List listElements = currentPage.getElements();

            String texto = "";
            for (Object element : listElements) {
                if (!(element instanceof JRTemplatePrintText))
                    continue;

                JRTemplatePrintText templatePrintText = (JRTemplatePrintText) element;

                // texto is reset per page, so the total goes only to the text element right after
                // the label on the same page.
                if (!texto.trim().isEmpty()) {
                    templatePrintText.setText(" " + numberOfPages);
                    break;
                } else if (templatePrintText.getText() != null && (templatePrintText.getText().toUpperCase().contains("PAGINA") || templatePrintText.getText().toUpperCase().contains("PAGE"))) {
                    texto = "Página " + currentPageIndex + " de ";
                    templatePrintText.setText(texto);
                }
            }
            currentPageIndex++;
        }
    }

    // A null data source means the fill reads from the connection.
    private JasperPrint buildJasperPrint(Map<String, Object> promptParams, Connection dbConn, JRDataSource dataSource) throws ReportException {
        JasperPrint print;
        if (dataSource == null) {
            print = buildJasperPrint(promptParams, dbConn);
        } else {
            print = buildJasperPrint(promptParams, dataSource);
        }
        return print;
    }

    // With virtualization the PDF streams into a new session file and null is returned; otherwise
    // the bytes are returned. The virtualizer is cleaned up whether the export succeeds or fails.
    private byte[] exportToPdf(JasperPrint print) throws Exception {
        byte[] returnArray = null;
        try{
            if (useVirtualization) {
                // The session file name comes from the name given to VirtualizedData through
                // setNomeVisualizacao.
                virtualizationData.fileData = buildReportSessionFile(virtualizationData.nomeVisualizacao);
                JasperExportManager.exportReportToPdfStream(print, virtualizationData.fileData.getOutputStream());
            } else {
                returnArray = JasperExportManager.exportReportToPdf(print);
            }
        }finally{
            if (useVirtualization) {
                virtualizationData.virtualizer.cleanup();
            }
        }

        return returnArray;
    }

    // Uses JExcelApiExporter unless the system parameter sempre.utilizar.exporter.xls.padrao is
    // false and the root design names another class in xls.exporter.classname; a class that cannot
    // be loaded, created or cast leaves the default in place.
    private byte[] exportToXls(JasperPrint print) throws Exception {
        JRXlsAbstractExporter excelExporter = new JExcelApiExporter();
        CustomByteArrayOutputStream resultStream = null;

        boolean sempreUtilizarExporterPadrao = MGECoreParameter.getParameterAsBoolean("sempre.utilizar.exporter.xls.padrao");

        if (!sempreUtilizarExporterPadrao && rootNode != null) {
            String className = StringUtils.getEmptyAsNull(rootNode.getDesign().getProperty("xls.exporter.classname"));

            if (className != null) {
                try {
                    // The named class needs a public no-argument constructor and must extend
                    // JRXlsAbstractExporter.
                    Class c = Class.forName(className);
                    excelExporter = (JRXlsAbstractExporter) c.newInstance();
                } catch (Exception e) {
                    // Se não der certo, vamos usar o padrão
                    e.printStackTrace();
                }
            }
        }

        try{
            if (useVirtualization) {
                virtualizationData.fileData = buildReportSessionFile(virtualizationData.nomeVisualizacao);
                excelExporter.setParameter(JExcelApiExporterParameter.OUTPUT_STREAM, virtualizationData.fileData.getOutputStream());
            } else {
                resultStream = new CustomByteArrayOutputStream();
                excelExporter.setParameter(JExcelApiExporterParameter.OUTPUT_STREAM, resultStream);

            }
            // Cell type detection is turned on both as an exporter parameter and as a print
            // property, overwriting any value the print carried.
            excelExporter.setParameter(JExcelApiExporterParameter.IS_DETECT_CELL_TYPE, true);
            print.setProperty("net.sf.jasperreports.export.xls.detect.cell.type", "true");

            excelExporter.setParameter(JExcelApiExporterParameter.JASPER_PRINT, print);
            excelExporter.setParameter(JExcelApiExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
            excelExporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
            excelExporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
            // Past 60000 rows the exporter continues on a new sheet.
            excelExporter.setParameter(JExcelApiExporterParameter.MAXIMUM_ROWS_PER_SHEET, Integer.valueOf(60000));

            excelExporter.exportReport();
        }finally{
            if (useVirtualization) {
                virtualizationData.virtualizer.cleanup();
            }
        }
        // resultStream exists only without virtualization, which is the only case where it is
        // read.
        return (useVirtualization ? null : resultStream.getInternalBuffer());
    }

    // Same output handling as the other exporters: bytes are returned, or with virtualization
    // streamed into the session file and null returned.
    private byte[] exportToWord(JasperPrint print) throws Exception {
    	JRAbstractExporter wordExporter = null;
    	CustomByteArrayOutputStream resultStream = null;
    	
       wordExporter = new JRDocxExporter();

        try {
            if (useVirtualization) {
                virtualizationData.fileData = buildReportSessionFile(virtualizationData.nomeVisualizacao);
    			wordExporter.setParameter(JRExporterParameter.OUTPUT_STREAM, virtualizationData.fileData.getOutputStream());
            } else {
                resultStream = new CustomByteArrayOutputStream();
    			wordExporter.setParameter(JRExporterParameter.OUTPUT_STREAM, resultStream);
            }

    		wordExporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
    		// Lets table rows grow with their content instead of keeping the design's fixed
    		// heights.
    		wordExporter.setParameter(JRDocxExporterParameter.FLEXIBLE_ROW_HEIGHT, Boolean.TRUE);

            wordExporter.exportReport();
        } finally {
            if (useVirtualization) {
                virtualizationData.virtualizer.cleanup();
            }
        }
        return (useVirtualization ? null : resultStream.getInternalBuffer());
    }
    
    
    // Unlike the XLS path, a detect-cell-type value already on the print is kept and only an empty
    // one defaults to true; sheets hold up to 1000000 rows.
    private byte[] exportToXlsx(JasperPrint print) throws Exception {
      JRXlsxExporter excelExporter = new JRXlsxExporter();
      CustomByteArrayOutputStream resultStream = null;
      try {
        if (this.useVirtualization) {
          this.virtualizationData.fileData = 
            buildReportSessionFile(this.virtualizationData.nomeVisualizacao);
          excelExporter.setParameter(JExcelApiExporterParameter.OUTPUT_STREAM, this.virtualizationData.fileData.getOutputStream());
        } else {
          resultStream = new CustomByteArrayOutputStream();
          excelExporter.setParameter(JExcelApiExporterParameter.OUTPUT_STREAM, resultStream);
        } 
        
        String propertyValueString = print.getProperty("net.sf.jasperreports.export.xls.detect.cell.type");
        
        print.setProperty("net.sf.jasperreports.export.xls.detect.cell.type", 
          StringUtils.isEmpty(propertyValueString) ? "true" : propertyValueString);
        
        excelExporter.setParameter(JExcelApiExporterParameter.JASPER_PRINT, print);
        
        excelExporter.setParameter(JExcelApiExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.valueOf(false));
        excelExporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.valueOf(true));
        excelExporter.setParameter(JExcelApiExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.valueOf(true));
        excelExporter.setParameter(JExcelApiExporterParameter.MAXIMUM_ROWS_PER_SHEET, 
          Integer.valueOf(1000000));
        
        excelExporter.exportReport();
      } finally {
        if (this.useVirtualization) {
          this.virtualizationData.virtualizer.cleanup();
        }
      } 
      return this.useVirtualization ? null : resultStream.getInternalBuffer();
    }
    
     public SessionFile buildReportSessionFile(String nomeVisualizacao) throws Exception {
        return buildReportSessionFile(nomeVisualizacao, null);
    }

    public SessionFile buildReportSessionFile(String nomeVisualizacao, byte[] bytes) throws Exception {
        return buildReportSessionFile(nomeVisualizacao, bytes, (char) 0);
    }

    // A non-zero outPutFormat also replaces the report's stored format, so later exports use it.
    // Quotes are stripped from the name and an extension is added for every format except PDF:
    // name Pedido "2" with XLSX becomes Pedido 2.xlsx. bytes are passed on as given and may be
    // null.
    public SessionFile buildReportSessionFile(String nomeVisualizacao, byte[] bytes, char outPutFormat) throws Exception {
        if (outPutFormat != 0)
            format = outPutFormat;
        SessionFile file;

        if(nomeVisualizacao != null){
            nomeVisualizacao = nomeVisualizacao.replaceAll("['\"]", "");
        }

        switch (format) {
            case PDF:
                file = SessionFile.createSessionFile(nomeVisualizacao, "application/pdf", bytes);
                break;
            case XLS:
                file = SessionFile.createSessionFile(nomeVisualizacao + ".xls", "application/vnd.ms-excel", bytes);
                break;
            case XLSX:
                file = SessionFile.createSessionFile(nomeVisualizacao + ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" , bytes);
                break;
            case DOC:
                file = SessionFile.createSessionFile(nomeVisualizacao + ".docx", "application/octet-stream", bytes);
                break;
            case JASPER_PRINT:
                file = SessionFile.createSessionFile(nomeVisualizacao + ".jrprint", "application/octet-stream", bytes);
                break;
            default:
                file = SessionFile.createSessionFile(nomeVisualizacao, "application/pdf", bytes);
                break;
        }

        return file;
    }

	// The connection serves as the fill source itself.
	public JasperPrint buildJasperPrint(Map<String, Object> promptParams, Connection dbConn) throws ReportException {
		return buildJasperPrint(promptParams, dbConn, CONNECTION, dbConn);
	}

	
	
	// No connection is placed in REPORT_CONNECTION on this path.
	public JasperPrint buildJasperPrint(Map<String, Object> promptParams, JRDataSource dataSource) throws ReportException {
		return buildJasperPrint(promptParams, dataSource, DATA_SOURCE, null);
	}

	
    // Fills from the data source and, when dbConn is not null, also puts it in REPORT_CONNECTION.
    public JasperPrint buildJasperPrint(Map<String, Object> promptParams, JRDataSource dataSource, Connection dbConn) throws ReportException {
        return buildJasperPrint(promptParams, dataSource, DATA_SOURCE, dbConn);
    }

	// Returns whatever ReportPrinter.printPages reports; any exception is rethrown through
	// ReportException.
	public boolean directPrint (String printer, JasperPrint jasperPrint) throws ReportException {
		boolean isOK = false;
		try {
			ReportPrinter reportPrinter = new ReportPrinter(jasperPrint);
			isOK = reportPrinter.printPages(printer);
		} catch (Exception e) {
			ReportException.throwMe(e);
		}
		
		return isOK;
	}
	
	
	private void resolveSysParam(Map<String, Object> fillParams) {
		try {
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			
			for (Map.Entry<String, String> entry: sysParameters.entrySet()) {
				String fullParamName = entry.getKey();
				String className = entry.getValue();
				// Only the first underscore splits, so SYSPARAM_DIA_UTIL looks up DIA_UTIL.
				String paramName = fullParamName.substring(fullParamName.indexOf("_") + 1);
				
				try {
					DynamicVO vo = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {paramName, BigDecimal.ZERO});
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
						// The value is accepted when it is an instance of the declared class, so a
						// BigDecimal fits a parameter declared as java.lang.Number or
						// java.lang.Object.
						if (Class.forName(className).isAssignableFrom(value.getClass())) {
							fillParams.put(fullParamName, value);
						} else {
							throw SKError.registry(TSLevel.ERROR, "CORE_E02501", new IllegalStateException("Erro ao injetar parametro em relatório. Tipos inconsistentes: Tipo TSIPAR:"+tipo+", Tipo parametro:"+className));
						}
					}
				} catch (FinderException finderExc) {
				    // Se nada for encontrado, seguiremos o baile..
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	// Works on a new map copied from promptParams, so system, sub-report and static entries do not
	// reach the caller's map. XML designs ignore tipoFonteDados and need a Connection as source. A
	// MaxPagesGovernorException goes to ReportUtil.throwMaxPagesException; every other error goes
	// through ReportException.
	private JasperPrint buildJasperPrint(Map<String, Object> promptParams, Object fonteDados, int tipoFonteDados, Connection dbConn) throws ReportException {
		JasperPrint print = null;
		
		try {
			// Compiled reports are kept on the nodes, so only the first fill compiles them.
			compileReportStructure(rootNode);
			
			Map<String, Object> fillParams = new HashMap<String, Object>(promptParams);
			
			resolveSysParam(fillParams);

			// Sub-relatorios compilados passados como parametro
			for (Map.Entry<String, String> entry : subReportLink.entrySet()) {
				// Every node reachable from the root has just been compiled, so each linked
				// sub-report passes its compiled report here.
				ReportNode subReport = (ReportNode) nodesByName.get(entry.getValue());
				if (subReport == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02502", new ReportException("Sub-relatório não encontrado: " + entry.getValue()));
				}
				
				fillParams.put(entry.getKey(), subReport.compiledReport);
			}

			// The locale goes in before the static parameters, so a static REPORT_LOCALE overrides
			// it.
			fillParams.put(JRParameter.REPORT_LOCALE, I18nManager.getLocale());
			fillParams.putAll(staticParameters);

			// The virtualizer is added after the static parameters, so a static value cannot
			// replace it.
			if (useVirtualization) {
				prepareVirtualization(fillParams);
			} 

			if (lifeCycleListener != null) {
				lifeCycleListener.beforFill(this);
			}
			
			if (isXMLDataSource()) {
				if (!(fonteDados instanceof Connection)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02503", new IllegalStateException("Para fonte de dados XML é necessário uma conexão JDBC."));
				}
				
				JRXmlDataSource xmlDataSource = resolveXmlDataSource((Connection) fonteDados, fillParams);
				if (xmlDataSource != null) {
					// The connection is also passed as JDBC_CONNECTION so the design can use it
					// while reading XML rows.
					fillParams.put("JDBC_CONNECTION", fonteDados);
					return fillReport(rootNode.compiledReport, fillParams, xmlDataSource);
				} else {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02504", new ReportException("Não foi possível carregar a fonte de dados XML."));
				}
			} else {
				// Any other tipoFonteDados leaves print null.
				switch (tipoFonteDados) {
					case Report.CONNECTION:
						print = fillReport(rootNode.compiledReport, fillParams, (Connection) fonteDados);
						break;
					case Report.DATA_SOURCE:
						if (dbConn != null) {
							fillParams.put(JRParameter.REPORT_CONNECTION, dbConn);
						}
						print = fillReport(rootNode.compiledReport, fillParams, (JRDataSource) fonteDados);
						break;
				}
			}
		} catch (MaxPagesGovernorException e) {
			ReportUtil.throwMaxPagesException(rootNode.compiledReport.getName(), e);
		} catch (Throwable e) {
			ReportException.throwMe(e);
		}
		
		return print;
	}



	// Picks the JasperFillManager overload from the runtime type of source and runs it on the
	// convergent classloader when that option is on; a source of any other type throws
	// IllegalArgumentException.
	private JasperPrint fillReport(JasperReport print, Map<String, Object> params, Object source) throws Exception {
	    
	    ThrowableSupplier<JasperPrint, Exception> jasperPrintSupplier = () -> {
	        if (source instanceof Connection) {
	            return JasperFillManager.fillReport(rootNode.compiledReport, params, (Connection) source);
	        } else if (source instanceof JRDataSource) {
	            return JasperFillManager.fillReport(rootNode.compiledReport, params, (JRDataSource) source);
	        } else {
	            throw new IllegalArgumentException("O objeto 'source' deve ser do tipo java.sql.Connection ou net.sf.jasperreports.engine.JRDataSource");
	        }
	    };
	    
	    if (isUseConvergentClasspath()) {
	        return ClasspathUtils.executeAndReturnOnConvergentClassloader(jasperPrintSupplier);
	    } else {
	        return jasperPrintSupplier.get();
	    }
	    
	}


	// Each fill gets a new swap file in the temp directory named by the system property, with
	// sizes from VirtualizedData; the new virtualizer replaces the previous one and the export
	// cleans it up. For XLS and XLSX the fill is told to paginate.
	private void prepareVirtualization(Map<String, Object> fillParams) {
		JRSwapFile swapFile = new JRSwapFile(System.getProperty("jboss.server.temp.dir"),
											VirtualizedData.BLOCK_SIZE, 
											VirtualizedData.NRO_BLOCKS_IN_CACHE);
		virtualizationData.virtualizer = new JRSwapFileVirtualizer(VirtualizedData.NRO_BLOCKS_INC, swapFile, true);
		fillParams.put(JRParameter.REPORT_VIRTUALIZER, virtualizationData.virtualizer);

		if(format == Report.XLS || format == Report.XLSX)
			fillParams.put(JRParameter.IS_IGNORE_PAGINATION, Boolean.FALSE);
	}

	// Either property on the root design switches the fill to an XML data source, whatever source
	// the caller gave.
	private boolean isXMLDataSource() {
		JRPropertiesMap rootProperties = rootNode.design.getPropertiesMap();
		return (rootProperties.containsProperty("br.com.meldaria.datasource.xml.query") || rootProperties.containsProperty("br.com.meldaria.datasource.xml.file"));
	}

	// A non-empty query property wins over the file property. The query must return the XML as a
	// CLOB in column 1 of its first row; no row gives null, which the caller turns into an error.
	// A file is read from the configured model directory and must resolve inside it. The design's
	// own query text then serves as the record path.
	private JRXmlDataSource resolveXmlDataSource(Connection c, Map<String, Object> params) throws Exception {
		JRPropertiesMap rootProperties = rootNode.design.getPropertiesMap();
		Document dataSourceDocument = null;

		String xmlQuery = rootProperties.getProperty("br.com.meldaria.datasource.xml.query");
		if (!StringUtils.isEmpty(xmlQuery)) {
			ResultSet rset = null;
			try {
				// The query is parsed once per root node and reused on later fills.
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
			// Comparing canonical paths rejects names such as ../outro.xml, or links, that lead
			// outside the model directory.
			if (xmlPath.exists() && isInsideDirectory(new File(diretorioModelos, "."), xmlPath)) {
				dataSourceDocument = JRXmlUtils.parse(xmlPath);
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02505", new ReportException("Não foi possível localizar a fonte de dados: " + xmlPath.getAbsolutePath()));
			}
		}

		if (dataSourceDocument != null) {
			// Vamos utilizar a query do layout de pais para o xm-recordpath
			String query = rootNode.design.getQuery().getText();
			JRXmlDataSource xmlDataSource = new JRXmlDataSource(dataSourceDocument, query);

			// Pega as configurações de mascara nativas
	        String datePattern = rootProperties.getProperty("br.com.meldaria.datasource.xml.date.pattern");
			if(datePattern != null)
				xmlDataSource.setDatePattern(datePattern);

	        String numberPattern = rootProperties.getProperty("br.com.meldaria.datasource.xml.number.pattern");
			if(numberPattern != null)
				xmlDataSource.setNumberPattern(numberPattern);

	        String locale = rootProperties.getProperty("br.com.meldaria.datasource.xml.locale");
			if(locale != null)
				xmlDataSource.setLocale(new Locale(locale.split("_")[0], locale.split("_")[1]) );

			// Dates are parsed in the JVM's default time zone.
			xmlDataSource.setTimeZone(TimeZone.getDefault());
			return xmlDataSource;
		}

		return null;
	}

	// Path.startsWith compares whole name elements, so /modelos2/x.xml is not taken as inside
	// /modelos.
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
	}

	// Replaces each $P{name} with a JDBC ? and records the trimmed names in order, so
	// executeXmlQuery can bind by position: "WHERE A = $P{X} AND B = $P{X}" becomes "WHERE A = ?
	// AND B = ?" with names [X, X]. The matcher is reset after each replace because the buffer
	// length has changed.
	private void prepareXmlQuery(String xmlQuery) {
		StringBuffer buf = new StringBuffer(xmlQuery);
		Matcher m = REGEX_PARAMS_XML_QUERY.matcher(buf);

		rootNode.preparedXmlQueryParamsNames = new ArrayList<String>();

		while (m.find()) {
			rootNode.preparedXmlQueryParamsNames.add(m.group(1).trim());
			buf.replace(m.start(0), m.end(0), "?");
			m.reset();
		}

		rootNode.preparedXmlQuery = buf.toString();
	}

	// Binds each recorded name from the fill map in order, passing null for a name that is not in
	// the map.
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

	// Reads the whole CLOB with one read call into an array sized by its length; a positive read
	// shorter than that length raises an error. The parsed document goes through the
	// post-processor when one is set.
	private Document parseDocumentFromResulSet(ResultSet rset) throws SQLException, IOException, JRException {
		Clob xmlClob = rset.getClob(1);
		Reader xmlReader = xmlClob.getCharacterStream();
		char[] xmlChars = new char[(int) xmlClob.length()];
		int read = xmlReader.read(xmlChars);

		if (read > 0 && read != xmlChars.length) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02506", new IllegalStateException("Erro ao obter XML datasource do banco de dados"));
		}

		InputSource is = new InputSource(new CharArrayReader(xmlChars));

		Document dataSourceDocument = JRXmlUtils.parse(is);
		if (postProcessorXml != null) {
			postProcessorXml.process(dataSourceDocument);
		}
		return dataSourceDocument;
	}

	// Compiles this node, then its descendants depth-first, skipping nodes already compiled. The
	// root gets a profile carrying the summed band height of the tree; children compile without a
	// profile. beforeCompile fires for each node compiled, beforeLoadCompiled for each cached one.
	// The method is synchronized on the report, so concurrent fills of one report do not compile
	// the same node twice.
	private synchronized void compileReportStructure(ReportNode node) throws Exception {
		if (node.compiledReport == null) {
		    if (lifeCycleListener != null) {
		        lifeCycleListener.beforeCompile(this);
		    }
		    
		    // Runs before compiling so the image setting is part of the compiled report.
		    processLazyAttributeOfImages(node.design);

		    if (node.parent == null) {
		    	JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
		    	reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW() ? JasperReportsUtils.JasperReportProfile.Environment.JIVA : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
		        reportProfile.totalHeightBands = processTotalHeightBands(node);
		    	node.compiledReport = compileReport(node.design, reportProfile);
		    } else {
		    	node.compiledReport = compileReport(node.design, null);
		    }
		    
		} else if (lifeCycleListener != null) {
		    lifeCycleListener.beforeLoadCompiled(this);
		}
		
		// The page limit is applied to every node on every fill, cached or not.
		ReportUtil.setMaxPages(node.compiledReport);
		
		Iterator<ReportNode> ite = node.children.iterator();
		while (ite.hasNext()) {
		    compileReportStructure(ite.next());
		}
	}

	// Compiles directly, or on the convergent classloader when that option is on.
	private JasperReport compileReport(JasperDesign design, JasperReportsUtils.JasperReportProfile profile) throws Exception {
	    if (! useConvergentClasspath) {
	        return JasperReportsUtils.compileReport(design, profile);
	    }
	    return ClasspathUtils.executeAndReturnOnConvergentClassloader( () -> JasperReportsUtils.compileReport(design, profile) );
	}
	
	/**
	 * Calcula a altura total das bandas de um relatório. Para cada sub-relatório, considera o maior valor
	 * entre a altura registrada para ele nas bandas do pai e a altura total do próprio sub-relatório.
	 * 
	 * @param node
	 */
	private int processTotalHeightBands(ReportNode node) {
		// Heights are keyed by name, and each child is matched through its design name.
		Map<String, Integer> bandsHeight = JasperReportsUtils.getHeightValidBands(node.design);
		
		Iterator<ReportNode> ite = node.children.iterator();
		while (ite.hasNext()) {
			ReportNode childNode = ite.next();
			String childNodeName = childNode.design.getName();
			int childTotalHeight = processTotalHeightBands(childNode);
			int parentBandHeight = 0;

			if(bandsHeight.containsKey(childNodeName)) {
				parentBandHeight =  bandsHeight.get(childNodeName);
			}

			// If the parent records 40 for child "itens" and the child's own bands total 120, 120
			// is used; with no entry for the child, its total is added under its name.
			bandsHeight.put(childNodeName, Math.max(parentBandHeight,childTotalHeight));
		}

		//Somando apenas o tamanho total das bandas
		int sumHeight = 0;
		for(Integer height: bandsHeight.values()){
			sumHeight += height;
		}

		return sumHeight;
	}

	public BigDecimal getNuRfe() {
		return nuRfe;
	}

	public BigDecimal getNuApp() {
		return nuApp;
	}

	public void setNuApp(BigDecimal nuApp) {
		this.nuApp = nuApp;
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
	
	public void setUseConvergentClasspath(boolean useConvergentClasspath) {
        this.useConvergentClasspath = useConvergentClasspath;
    }

	public boolean isUseConvergentClasspath() {
        return useConvergentClasspath;
    }
    

    // Reads only the root design; properties of sub-reports are not searched.
    public String getReportDesignProperty(String name) {
        if (this.rootNode == null) {
        	throw SKError.registry(TSLevel.ERROR, "CORE_E02508", new IllegalStateException("Não é possível resolver as propriedades do relatório pois ele não foi carregado."));
        }
        if (this.rootNode.design == null) {
        	throw SKError.registry(TSLevel.ERROR, "CORE_E02507", new IllegalStateException("Não é possível resolver as propriedades do relatório pois o design não foi carregado."));
        }
        
        return this.rootNode.design.getProperty(name);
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

	// The value is kept and merged into every later fill of this report.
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

	@Deprecated
	public void setLifeCycleListener(LifeCycleListener lifeCycleListener) {
		// Replaces the listener given to load.
		this.lifeCycleListener = lifeCycleListener;
	}

	public void setNuRfe(BigDecimal nuRfe) {
		this.nuRfe = nuRfe;
	}

	// Hooks called by Report: afterLoadDesign at the end of load, beforeCompile or
	// beforeLoadCompiled per node on each fill, beforFill right before the engine fill, and
	// afterFill after a successful export.
	public interface LifeCycleListener {
		public void afterFill(Report report) throws Exception;

		public void afterLoadDesign(Report report);

		public void beforFill(Report report) throws Exception;

		public void beforeCompile(Report report) throws Exception;

		public void beforeLoadCompiled(Report report) throws Exception;
		
		/**
		 * Mescla os listeners em um único listener que delega para cada um deles.
		 */
		public static LifeCycleListener mergeListeners(Collection<LifeCycleListener> listeners) {
		    return new DelegateLifeCycleListener(listeners);
        }

	}
	
	/**
	 *  Implementacao default (vazia)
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
	
	// Calls the listeners in the collection's iteration order; an exception from one skips the
	// rest.
	private static class DelegateLifeCycleListener implements LifeCycleListener {
	    
	    private final Collection<LifeCycleListener> delegates;
	    
	    public DelegateLifeCycleListener(Collection<LifeCycleListener> listeners) {
            // The collection is kept by reference, so later changes to it affect which listeners
            // are called.
            this.delegates = listeners;
        }
	    
	    @Override
	    public void afterFill(Report report) throws Exception {
	        for (LifeCycleListener delegate : delegates) {
                delegate.afterFill(report);
            }
	    }
	    
	    @Override
        public void afterLoadDesign(Report report) {
	        for (LifeCycleListener delegate : delegates) {
                delegate.afterLoadDesign(report);
            }
        }
	    
	    @Override
        public void beforFill(Report report) throws Exception {
	        for (LifeCycleListener delegate : delegates) {
                delegate.beforFill(report);
            }
        }
	    
        @Override
        public void beforeCompile(Report report) throws Exception {
            for (LifeCycleListener delegate : delegates) {
                delegate.beforeCompile(report);
            }
        }
	    
        @Override
        public void beforeLoadCompiled(Report report) throws Exception {
            for (LifeCycleListener delegate : delegates) {
                delegate.beforeLoadCompiled(report);
            }
        }
	    
	}

	// Tree node for one design; parent is set only by addChild, and compiledReport stays null
	// until the first fill compiles it.
	public static class ReportNode implements Serializable {
		Collection<Report.ReportNode> children;

		JasperDesign design;
		JasperReport compiledReport;
		Report.ReportNode parent;
		
		/**
		 * Set by prepareXmlQuery, on the root node only.
		 */
		String preparedXmlQuery;
		Collection<String> preparedXmlQueryParamsNames;
		
		boolean runWithTX;

		ReportNode(JasperDesign design) {
		    this.children = new ArrayList<>();
			this.design = design;
			// True only when the transaction property is "true" in any case; a missing property
			// gives false.
			this.runWithTX = Boolean.valueOf(design.getProperty("br.com.meldaria.jasper.transaction"));
		}

		/**
		 * Does not remove the node from an earlier parent, so a node added by two parents stays in
		 * both child lists with the later one as parent.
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
	
	public void addDesignParameter() {
	}
	
	public boolean isDesactiveLazyParamOfImages() {
		return desactiveLazyParamOfImages;
	}

	public void setDesactiveLazyParamOfImages(boolean desactiveLazyParamOfImages) {
		this.desactiveLazyParamOfImages = desactiveLazyParamOfImages;
	}

	// Runs only when the flag is set; then every image placed directly in the title, page and
	// column headers and footers, summary and detail bands is made non-lazy. Background, last page
	// footer and group bands are not included.
	private void processLazyAttributeOfImages(JasperDesign design) {
		if (!isDesactiveLazyParamOfImages()) {
			return;
		}
		List<JRBand> band = new ArrayList<JRBand>();
			band.add(design.getTitle());
			band.add(design.getPageHeader());
			band.add(design.getColumnHeader());
			band.add(design.getColumnFooter());
			band.add(design.getPageFooter());
			band.add(design.getSummary());
			if (design.getDetailSection() != null) {
				band.addAll(Arrays.asList(design.getDetailSection().getBands()));
			}


			for (Iterator iterator = band.iterator(); iterator.hasNext();) {
				JRBand jrBand = (JRBand) iterator.next();
				if (jrBand == null) {
					continue;
				}
				for (Object children : jrBand.getChildren()) {
					if (children instanceof JRImage) {
						((JRImage)children).setLazy(false);
					}
				}
			}


	}
	// State for virtualized runs: the swap virtualizer created for each fill and the session file
	// each export writes into.
	public static class VirtualizedData {

		private SessionFile fileData;

		/**
		 * Sizes passed to JRSwapFile and JRSwapFileVirtualizer by prepareVirtualization.
		 */
		private final static int BLOCK_SIZE = 8192;
		private final static int NRO_BLOCKS_IN_CACHE = 25;
		private final static int NRO_BLOCKS_INC = 25;

		private JRVirtualizer virtualizer;
		private String nomeVisualizacao;

		public SessionFile getFileReport(){
			return fileData;
		}

        /**
         * Must be set before an export, since the session file is named from it.
         */
        public void setNomeVisualizacao(String nomeVis) {
            nomeVisualizacao = nomeVis;
        }
    }

	public boolean isUseVirtualization() {
		return useVirtualization;
	}

	// Turning it on replaces any earlier VirtualizedData, so the view name must be set again
	// afterwards; turning it off keeps the old object.
	public void setUseVirtualization(boolean useVirtualization) {
		this.useVirtualization = useVirtualization;
		if(this.useVirtualization)
			virtualizationData = new VirtualizedData();
	}

	// Lets callers change the XML document in place before it is read as data.
	public interface PostProcessorXml{

		void process(Document dataSourceDocument);
	}
}
