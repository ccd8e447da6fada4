package br.com.meldaria.modelcore.report.quickreport.util;

import br.com.meldaria.modelcore.report.quickreport.util.QuickReportObjectsBuilder.ReportObject;
import br.com.meldaria.modelcore.report.quickreport.util.QuickReportObjectsBuilder.ReportObjectDimensions;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Converte os objetos do Quick Reports em objetos do JasperReports.
 * 
 */
public class QR2JasperReportsConverter {

	private static final String DEFAULT_FONT_NAME = "Courier New";

	private static final Map<String, String> FONT_NAMES = new HashMap<String, String>();

	private static final String FONTS_DIR = "br/com/meldaria/modelcore/report/font/";

	/**
	 * Extra height given to the summary band for its lines; it is also reserved when capping field
	 * heights.
	 */
	private static final int HEIGHT_LINES_SUMMARY = 4;

	/**
	 * Space added below the lowest element when a band is sized.
	 */
	private static final int HEIGHT_ADJUST_BAND = 1;

	static {		
		// Keys are a font name followed by optional "-Bold" and then "-Italic". The Courier
		// entries name standard PDF fonts; the others name TTF files on the classpath under
		// FONTS_DIR.
		FONT_NAMES.put("Courier", "Courier");
		FONT_NAMES.put("Courier-Bold", "Courier-Bold");
		FONT_NAMES.put("Courier New", FONTS_DIR + "cour.ttf");
		FONT_NAMES.put("Courier New-Bold", FONTS_DIR + "courbd.ttf");
		FONT_NAMES.put("Courier New-Italic", FONTS_DIR + "couri.ttf");
		FONT_NAMES.put("Courier New-Bold-Italic", FONTS_DIR + "courbi.ttf");
		FONT_NAMES.put("Arial", FONTS_DIR + "arial.ttf");
		FONT_NAMES.put("Arial-Bold", FONTS_DIR + "arialbd.ttf");
		FONT_NAMES.put("Arial-Italic", FONTS_DIR + "ariali.ttf");
		FONT_NAMES.put("Arial-Bold-Italic", FONTS_DIR + "arialbi.ttf");
	}

	private QuickReportObjectsBuilder.ReportObject quickReport;
	private Map<String, MGEReportFieldMetadata> fieldsMetadata;
	Map<String, Class> filterParamTypes;
	private Collection<JRDesignVariable> fieldsZerarQuebra;
	private Map<String, String> fieldsAlias;

	/**
	 * Cria e inicia um conversor de Quick Reports para JasperReports.
	 * 
	 * @param quickReportSourceReader
	 *            - O leitor do fonte Quick Reports a ser convertido.
	 * @param fieldsAlias
	 * @param filterParamTypes
	 * @throws Exception
	 *             Caso ocorra algum problema durante a leitura do arquivo.
	 */
	public QR2JasperReportsConverter(Reader quickReportSourceReader, Map<String, String> fieldsAlias, Map<String, Class> filterParamTypes)
			throws Exception {
		this.quickReport = QuickReportObjectsBuilder.buildObjects(quickReportSourceReader);
		this.fieldsAlias = fieldsAlias;
		this.filterParamTypes = filterParamTypes;
	}

	/**
	 * Cria os objetos da hierarquia de classes do JasperReports tendo como origem os objetos do Quick Reports.
	 * 
	 * @return Retorna o objeto raiz da hierarquia de classes do JasperReports.
	 * @throws Exception
	 */
	public JasperDesign buildJasperDesign(boolean showFilterExpression,
			final Map<String, MGEReportFieldMetadata> fieldsMetadata, boolean showDetail) throws Exception {

		JasperDesign design = null;

		this.fieldsMetadata = fieldsMetadata;

		// With no parsed Quick Report no design is built and null is returned.
		if (this.quickReport != null) {

			design = new JasperDesign();

			final Pattern fieldsPattern = this.getFieldsPattern();
			final JasperDesign designRef = design;

			final QuickReportExpressionParser expressionParser = new QuickReportExpressionParser(
					new QuickReportExpressionParser.FieldsReplacer() {
						public void replaceFields(StringBuffer buf) throws Exception {
							Matcher matcher = fieldsPattern.matcher(buf.toString());
							// The matcher already works on its own copy of the text, so the buffer
							// can be emptied here and refilled with the rewritten expression.
							buf.setLength(0); // Reseta o buffer
							while (matcher.find()) {
								MGEReportFieldMetadata fieldMetadata = QR2JasperReportsConverter.this
										.getFieldMetadata(matcher.group(1));
								String fieldId = fieldMetadata.getSqlColumnName();
								// quoteReplacement is needed because "$F{" would otherwise be read
								// as a group reference in the replacement text. Each match becomes
								// $F{<SQL column>}; e.g. "Valor Total" with column VLRTOT becomes
								// $F{VLRTOT}.
								matcher.appendReplacement(buf, Matcher.quoteReplacement("$F{" + fieldId + "}"));
								QR2JasperReportsConverter.this.addField(designRef, fieldId, fieldMetadata);
							}
							matcher.appendTail(buf);
						}
					});

			boolean isLandscape = "poLandscape".equals(this.quickReport.asString("Page.Orientation"));
			// 2 = paisagem, 1 = retrato
			design.setOrientation(isLandscape ? (byte) 2 : (byte) 1);
			design.setName("custom_report");

			QuickReportObjectsBuilder.ReportObjectDimensions repDim = quickReport.getDimensions();

			design.setPageHeight(repDim.getHeight());
			design.setPageWidth(repDim.getWidth());
			design.setLeftMargin(repDim.getLeftMargin());
			design.setRightMargin(repDim.getRightMargin());
			design.setTopMargin(repDim.getTopMargin());
			design.setBottomMargin(repDim.getBottomMargin());
			// The column width is the printable width, e.g. 595 - 20 - 20 = 555.
			design.setColumnWidth(
					(repDim.getWidth() - repDim.getLeftMargin() - repDim.getRightMargin()));
			design.setTitle(this.buildJRBand(expressionParser, design, this.quickReport.getBandByType("rbTitle")));
			design.setPageHeader(this.buildJRBand(expressionParser, design, quickReport.getBandByType("rbPageHeader")));
			design.setColumnHeader(this.buildJRBand(expressionParser, design, quickReport.getBandByType("rbColumnHeader"), true));
			// Without showDetail the design has no detail band.
			if (showDetail) {
				design.setDetail(this.buildJRBand(expressionParser, design, quickReport.getBandByType("rbDetail")));
			}
			design.setSummary(this.buildJRBand(expressionParser, design, quickReport.getBandByType("rbSummary")));

			int groupIndex = 0;
			for (QuickReportObjectsBuilder.ReportObject qrGroup : quickReport.getGroups()) {
				// Group names are one-based: group_1, group_2, ...
				String groupId = "group_" + (groupIndex + 1);
				JRDesignGroup jrGroup = new JRDesignGroup();
				jrGroup.setStartNewPage(qrGroup.asBoolean("ForceNewPage"));
				jrGroup.setGroupHeader(this.buildJRBand(expressionParser, design, qrGroup, false, jrGroup));
				jrGroup.setName(groupId);

				String footerBandId = qrGroup.asString("FooterBand");
				if (footerBandId == null) {
					// The fallback footer id is zero-based while group names are one-based:
					// group_1 looks for "Footer0".
					footerBandId = "Footer" + groupIndex;
				}

				QuickReportObjectsBuilder.ReportObject footer = quickReport.getBandById(footerBandId);

				if (footer != null) {
					jrGroup.setGroupFooter(this.buildJRBand(expressionParser, design, footer, false, jrGroup));
				}

				QuickReportExpressionParser.ParseResult parsedExpression = expressionParser.parse(
						qrGroup.asString("Expression"), groupId);

				// 4 = reinicia no grupo, 1 = reinicia no relatório
				byte resetType = qrGroup.asBoolean("ResetAfterPrint") ? (byte) 4 : (byte) 1;

				this.addSumVariables(design, parsedExpression.getSumVariables(), resetType, jrGroup, false);
				this.addAverageVariables(design, parsedExpression.getAverageVariables(), resetType, jrGroup);

				JRDesignExpression exp = new JRDesignExpression();
				// Runs before getExpression() on the next line because it can rewrite the
				// expression. The group's sum and average variables were added just above so a
				// $V{...} expression finds its type.
				exp.setValueClass(this.getExpressionClass(parsedExpression, design, jrGroup, null));
				exp.setText(parsedExpression.getExpression());

				jrGroup.setExpression(exp);

				design.addGroup(jrGroup);

				// Variables from Tag 9 fields built since the previous group, including any from
				// bands built before the first group, are reset by this group. The list is then
				// cleared so the next group claims only its own.
				if (this.fieldsZerarQuebra != null) {
					for (JRDesignVariable field : this.fieldsZerarQuebra) {
						field.setResetGroup(jrGroup);
						field.setResetType((byte) 4);
					}

					this.fieldsZerarQuebra.clear();
				}

				groupIndex++;
			}

			if (showFilterExpression) {
				this.addFilterExpression(design);
			}
			// Lines are added last, after every element exists, so the summary shift of 2 reaches
			// all of them.
			this.addColumnHeaderLines(design);
			this.addSummaryLines(design);
		}

		return design;
	}

	/**
	 * Adiciona uma linha no topo e outra na base do cabeçalho da coluna.
	 * 
	 * @param design
	 */
	private void addColumnHeaderLines(JasperDesign design) {

		JRDesignBand columnHeader = (JRDesignBand) design.getColumnHeader();
		if (columnHeader != null) {
			// Gera a linha superior e inferiror do cabeçalho da coluna
			JRDesignLine topLine = new JRDesignLine();
			JRDesignLine bottomLine = new JRDesignLine();

			topLine.setWidth(design.getPageWidth() - design.getRightMargin() - design.getLeftMargin());
			topLine.setX(0);
			topLine.setY(0);
			topLine.getLinePen().setLineWidth(0.5f);

			bottomLine.setWidth(topLine.getWidth());
			bottomLine.setX(0);
			// The bottom line sits at the old height and the band then grows by 1 to keep it
			// inside: a height of 20 puts the line at y 20 in a band of 21.
			bottomLine.setY(columnHeader.getHeight());
			bottomLine.getLinePen().setLineWidth(0.5f);

			columnHeader.setHeight(columnHeader.getHeight() + 1);
			columnHeader.addElement(topLine);
			columnHeader.addElement(bottomLine);
		}
	}

	/**
	 * Obtém os metadados de um campo pelo nome da coluna.
	 * 
	 * @param fieldSQLName
	 *            - Nome da coluna.
	 * @return Caso o campo seja encontrado, retorna os seus metadados. Senão, retorna null.
	 */
	private MGEReportFieldMetadata getFieldMetadataBySQLName(String fieldSQLName) {

		// Case-insensitive linear scan; the first match wins.
		for (MGEReportFieldMetadata f : this.fieldsMetadata.values()) {
			if (fieldSQLName.equalsIgnoreCase(f.getSqlColumnName())) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Obtém os metadados de um campo pelo seu identificador.
	 * 
	 * @param fieldName
	 *            - Identificador do campo.
	 * @return Caso o campo seja encontrado, retorna os seus metadados. Senão, retorna null.
	 */
	private MGEReportFieldMetadata getFieldMetadata(String fieldName) {

		// The key is upper-cased, so fieldsMetadata keys must be upper case to be found directly.
		fieldName = fieldName.toUpperCase();
		MGEReportFieldMetadata fieldMetadata = this.fieldsMetadata.get(fieldName);

		if (fieldMetadata == null && this.fieldsAlias != null) {
			Iterator ite = this.fieldsAlias.entrySet().iterator();
			Map.Entry<String, String> entry;
			while (ite.hasNext()) {
				entry = (Map.Entry<String, String>) ite.next();
				// Reverse lookup: the upper-cased name is compared, case-sensitively, with the
				// alias values, and the first matching key is used.
				if (entry.getValue().equals(fieldName)) {
					fieldMetadata = this.fieldsMetadata.get(entry.getKey().toUpperCase());
					break;
				}
			}
		}

		return fieldMetadata;
	}

	/**
	 * Adiciona o campo ao JR Design.
	 * 
	 * @param design
	 *            - JR Design.
	 * @param fieldName
	 *            - Nome do campo.
	 * @param fieldMetadata
	 *            - Metadados do campo obtido no dicionário da aplicação.
	 * @throws Exception
	 */
	private void addField(JasperDesign design, String fieldName, MGEReportFieldMetadata fieldMetadata) throws Exception {

		// A field referenced several times is declared only once.
		if (!design.getFieldsMap().containsKey(fieldName)) {
			JRDesignField field = new JRDesignField();
			field.setName(fieldName);
			field.setValueClass(fieldMetadata.getDataWrapperClass());
			design.addField(field);
		}
	}

	/**
	 * Adiciona a expressão do filtro do relatório na faixa de cabeçalho.
	 * 
	 * @param design
	 * @throws Exception
	 */
	private void addFilterExpression(JasperDesign design) throws Exception {
		
		int horizontalGap = 5;
		JRDesignBand pageHeader = (JRDesignBand) design.getPageHeader();

		JRDesignTextField filterTextField = new JRDesignTextField();

		this.setFontStyle(filterTextField, "Arial", 8, false, true, false);

		filterTextField.setX(horizontalGap);
		// The filter field goes below the lowest element of the page header, which then grows by
		// the field's 12 and is adjusted again.
		filterTextField.setY(this.getMaxBottomSide(pageHeader));
		filterTextField.setWidth(design.getPageWidth());
		filterTextField.setStretchWithOverflow(true);
		filterTextField.setHeight(12);

		// Adiciona o parâmetro do elemento texto
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName("FILTRO_REL");
		parameter.setValueClass(String.class);
		design.addParameter(parameter);

		// Configura a expressão do elemento texto
		JRDesignExpression exp = new JRDesignExpression();
		exp.setText("$P{FILTRO_REL}");
		exp.setValueClass(parameter.getValueClass());
		filterTextField.setExpression(exp);

		pageHeader.setHeight(pageHeader.getHeight() + filterTextField.getHeight());
		pageHeader.addElement(filterTextField);

		this.adjustBandHeight(pageHeader);
	}

	/**
	 * Adiciona os parâmetros (variáveis) do sistema e do usuário.
	 * 
	 * @param design
	 *            - Objetos do JasperDesign.
	 * @param systemParameters
	 *            - Parâmetros a serem adicionados.
	 * @throws Exception
	 */
	private void addParameters(JasperDesign design, Map systemParameters) throws Exception {

		Iterator ite = systemParameters.entrySet().iterator();

		while (ite.hasNext()) {

			Map.Entry entry = (Map.Entry) ite.next();
			String paramName = (String) entry.getKey();

			// The first declaration of a parameter wins. A parameter without a class takes its
			// type from filterParamTypes, otherwise String.
			if (!design.getParametersMap().containsKey(paramName)) {
				Class classValue = (Class) entry.getValue();
				if (classValue == null) {
					if (this.filterParamTypes.containsKey(paramName)) {
						classValue = (Class) this.filterParamTypes.get(paramName);
					} else {
						classValue = String.class;
					}
				}
				JRDesignParameter parameter = null;
				parameter = new JRDesignParameter();
				parameter.setName(paramName);
				parameter.setValueClass(classValue);
				design.addParameter(parameter);
			}
		}
	}

	/**
	 * Adiciona as variaveis que se inem a uma função de somatória. Ex. SUM()
	 * 
	 * @param design
	 *            - Objetos do JasperDesign.
	 * @param variables
	 *            - Variaveis a serem adicionadas.
	 * @throws Exception
	 */
	private void addSumVariables(JasperDesign design, Map variables, byte resetType, JRDesignGroup resetGroup, boolean zerarQuebra)
			throws Exception {

		// 2 = cálculo de soma
		this.addAgregateFunctionVariables((byte) 2, design, variables, resetType, resetGroup, zerarQuebra);
	}

	/**
	 * Adiciona as variaveis que se inem a uma média. Ex. AVG()
	 * 
	 * @param design
	 * @param variables
	 *            - Variaveis a serem adicionadas.
	 * @throws Exception
	 */
	private void addAverageVariables(JasperDesign design, Map variables, byte resetType, JRDesignGroup resetGroup)
			throws Exception {
		// 3 = cálculo de média
		this.addAgregateFunctionVariables((byte) 3, design, variables, resetType, resetGroup, false);
	}

	/**
	 * Adiciona as variaveis que se inem a uma função de agregação. Ex. SUM(), AVG()
	 * 
	 * @param calculation
	 *            Tipo de função de agregação.
	 * @param design
	 * @param variables
	 *            - Variaveis a serem adicionadas.
	 * @throws Exception
	 */
	private void addAgregateFunctionVariables(byte calculation, JasperDesign design, Map variables, byte resetType,
			JRDesignGroup resetGroup, boolean zerarQuebra) throws Exception {

		Iterator ite = variables.entrySet().iterator();

		while (ite.hasNext()) {

			Map.Entry entry = (Map.Entry) ite.next();
			JRDesignExpression expression = new JRDesignExpression();

			expression.setText((String) entry.getValue());
			expression.setValueClass(Double.class);

			// Adiciona a variavel de agregação
			JRDesignVariable variable = new JRDesignVariable();

			// The reset group only matters for reset type 4 (group); report-level variables keep
			// none.
			if (resetType == 4) {
				variable.setResetGroup(resetGroup);
			}

			if (zerarQuebra) {
				if (this.fieldsZerarQuebra == null) {
					this.fieldsZerarQuebra = new ArrayList<JRDesignVariable>();
				}

				this.fieldsZerarQuebra.add(variable);
			}

			variable.setCalculation(calculation);
			variable.setValueClass(Double.class);
			variable.setResetType(resetType);
			variable.setName((String) entry.getKey());
			variable.setExpression(expression);

			// Only the first variable with a given name is added to the design.
			if (!design.getVariablesMap().containsKey(variable.getName())) {
				design.addVariable(variable);
			}
		}
	}

	/**
	 * Adiciona as linhas no topo e na base do sumário.
	 * 
	 * @param design
	 */
	private void addSummaryLines(JasperDesign design) {
		
		JRDesignBand summary = (JRDesignBand) design.getSummary();

		if (summary != null) {
			// Adiciona as linhas
			JRDesignLine topLine = new JRDesignLine();
			JRDesignLine bottomLine = new JRDesignLine();

			topLine.setWidth(design.getPageWidth() - design.getRightMargin() - design.getLeftMargin());
			topLine.setX(0);
			topLine.setY(0);
			topLine.getLinePen().setLineWidth(0.5f);

			bottomLine.setX(0);
			bottomLine.setY(summary.getHeight());
			bottomLine.setWidth(topLine.getWidth());

			// Adds 4 to the height and moves every existing element down 2, leaving room for the
			// top line above them and for the bottom line, which sits at the old height.
			summary.setHeight(summary.getHeight() + QR2JasperReportsConverter.HEIGHT_LINES_SUMMARY);

			for (JRElement element : summary.getElements()) {
				JRDesignElement designElement = (JRDesignElement) element;
				designElement.setY(designElement.getY() + 2);
			}

			summary.addElement(topLine);
			summary.addElement(bottomLine);
		}
	}

	private void adjustBandHeight(JRDesignBand band) {
		// The band only grows: its height becomes the lowest element bottom plus 1 when that is
		// larger, e.g. elements ending at 30 in a band of 25 give 31.
		band.setHeight(Math.max(this.getMaxBottomSide(band) + QR2JasperReportsConverter.HEIGHT_ADJUST_BAND, band.getHeight()));
	}

	/**
	 * Constrói um elemento band do JasperReports baseado no objeto qrBand do Quick Reports.
	 * 
	 * @param expressionParser
	 * @param design
	 * @param qrBand
	 * @return
	 * @throws Exception
	 */
	private JRDesignBand buildJRBand(QuickReportExpressionParser expressionParser, JasperDesign design,
			QuickReportObjectsBuilder.ReportObject qrBand) throws Exception {
		return this.buildJRBand(expressionParser, design, qrBand, false, null);
	}

	/**
	 * Constrói um elemento band do JasperReports baseado no objeto qrBand do Quick Reports.
	 * 
	 * @param expressionParser
	 * @param design
	 * @param qrBand
	 * @param alignToVerticalCenter
	 *            Alinha o texto do elemento JRDesignTextField verticalmente ao centro.
	 * @return
	 * @throws Exception
	 */
	private JRDesignBand buildJRBand(QuickReportExpressionParser expressionParser, JasperDesign design,
			QuickReportObjectsBuilder.ReportObject qrBand, boolean alignToVerticalCenter) throws Exception {
		return this.buildJRBand(expressionParser, design, qrBand, alignToVerticalCenter, null);
	}

	/**
	 * Constrói um elemento band do JasperReports baseado no objeto qrBand do Quick Reports.
	 * 
	 * @param expressionParser
	 * @param design
	 * @param qrBand
	 * @param alignToVerticalCenter
	 *            Alinha o texto do elemento JRDesignTextField verticalmente ao centro.
	 * @param resetGroup
	 *            Atual grupo.
	 * @return
	 * @throws Exception
	 */
	private JRDesignBand buildJRBand(QuickReportExpressionParser expressionParser, JasperDesign design,
			QuickReportObjectsBuilder.ReportObject qrBand, boolean alignToVerticalCenter, JRDesignGroup resetGroup) throws Exception {

		JRDesignBand band = null;

		if (qrBand != null) {

			band = new JRDesignBand();

			ReportObjectDimensions dim = qrBand.getDimensions();
			Integer height = dim.getHeight();

			// The band keeps its default height when Quick Reports gives none; adjustBandHeight
			// below still fits it to its elements.
			if (height != null) {
				band.setHeight(height);
			}

			// Adiciona os rótulos
			for (QuickReportObjectsBuilder.ReportObject qrLabel : qrBand.getLabels()) {
				band.addElement(this.buildStaticText(qrLabel));

			}

			// Adiciona as expressões
			for (QuickReportObjectsBuilder.ReportObject qrExpression : qrBand.getExpressions()) {
				QuickReportExpressionParser.ParseResult parsedExpression = expressionParser.parse(
						qrExpression.asString("Expression"), qrExpression.getElementId());		

				band.addElement(this.buildTextField(design, qrExpression, parsedExpression, resetGroup, alignToVerticalCenter));
			}

			// Adiciona os dados de bancos de dados (DBText)
			for (QuickReportObjectsBuilder.ReportObject qrDBText : qrBand.getDbtext()) {
				QuickReportExpressionParser.ParseResult expressionParsed = expressionParser.parse(
						qrDBText.asString("DataField"), qrDBText.getElementId());				

				band.addElement(this.buildTextField(design, qrDBText, expressionParsed, resetGroup, alignToVerticalCenter));
			}

			// Adiciona as imagens
			for (QuickReportObjectsBuilder.ReportObject qrImage : qrBand.getImages()) {
				JRDesignImage image = new JRDesignImage(design);
				ReportObjectDimensions imageDim = qrImage.getDimensions();
				image.setX(imageDim.getX());
				image.setY(imageDim.getY());
				image.setHeight(imageDim.getHeight());
				image.setWidth(imageDim.getWidth());

				band.addElement(image);
			}

			// Adiciona os rótulos com dados do sistema
			for (QuickReportObjectsBuilder.ReportObject qrSysData : qrBand.getSysdata()) {
				QuickReportExpressionParser.ParseResult expressionParsed = expressionParser.parseSysDataExpression(
						qrSysData.asString("Text"), qrSysData.asString("Data"), qrSysData.getElementId());				

				JRDesignTextField sysData = this.buildTextField(design, qrSysData, expressionParsed, resetGroup, alignToVerticalCenter);

				if ("qrsDateTime".equals(qrSysData.asString("Data"))) {
					// Widens the field by 49 and moves it 49 to the left, keeping its right edge:
					// x 500 and width 100 become x 451 and width 149, right edge still 600.
					int offSet = 49;
					sysData.setWidth(sysData.getWidth() + offSet);
					sysData.setX(sysData.getX() - offSet);
				}

				band.addElement(sysData);
			}

			this.adjustBandHeight(band);
		}

		return band;
	}

	/**
	 * Constrói um elemento texto estático do JasperReports baseado no objeto qrLabel do Quick Reports.
	 * 
	 * @param qrLabel
	 * @return
	 * @throws Exception
	 */
	private JRDesignStaticText buildStaticText(QuickReportObjectsBuilder.ReportObject qrLabel) throws Exception {

		JRDesignStaticText staticText = new JRDesignStaticText();

		QuickReportObjectsBuilder.ReportObjectDimensions dim = qrLabel.getDimensions();

		staticText.setWidth(dim.getWidth());
		staticText.setHeight(dim.getHeight());
		staticText.setX(dim.getX());
		staticText.setY(dim.getY());

		String text = qrLabel.asString("Caption");

		// Only non-empty captions go through the expression buffer; null and empty captions are
		// set as they are.
		if (StringUtils.getEmptyAsNull(text) != null) {
			text = QuickReportExpressionParser.buildExpressionBuffer(text).toString();
		}

		staticText.setText(text);
		this.setFontStyle(staticText, qrLabel);

		return staticText;
	}

	/**
	 * Constrói um elemento texto exibido baseado no objeto qrExpression do Quick Reports e nos dados da expressão analisada expressionParsed.
	 * 
	 * @param design
	 * @param qrExpression
	 * @param parsedExpression
	 * @param alignToVerticalCenter
	 * @return
	 * @throws Exception
	 */
	private JRDesignTextField buildTextField(JasperDesign design, QuickReportObjectsBuilder.ReportObject qrExpression,
			QuickReportExpressionParser.ParseResult parsedExpression, JRDesignGroup currentGroup, boolean alignToVerticalCenter)
			throws Exception {

		boolean zerarQuebra = false;

		// Tag "9" puts this field's sum variables in the list that the group being built will
		// reset (see buildJasperDesign).
		if ("9".equals(qrExpression.asString("Tag"))) {
			zerarQuebra = true;
		}

		byte resetType;

		// Group reset only applies inside a group band; anywhere else the variables run over the
		// whole report.
		if (currentGroup != null && qrExpression.asBoolean("ResetAfterPrint")) {
			resetType = 4;
		} else {
			resetType = 1;
		}

		this.addSumVariables(design, parsedExpression.getSumVariables(), resetType, currentGroup, zerarQuebra);
		this.addAverageVariables(design, parsedExpression.getAverageVariables(), resetType, currentGroup);
		this.addParameters(design, parsedExpression.getParameters());

		String mask = qrExpression.getTrimmedProperty("Mask");
		Class expressionClass = this.getExpressionClass(parsedExpression, design, currentGroup, mask);

		if (expressionClass == Date.class || expressionClass == Timestamp.class) {
			// Campos do tipo data e hora recebem a máscara com hora
			String strExp = parsedExpression.getExpression();
			if (parsedExpression.getType() == 2) {
				MGEReportFieldMetadata fieldMetadata = this.getFieldMetadataBySQLName(strExp.substring(3, strExp.length() - 1));
				if (fieldMetadata != null) {
					// Fields of type "T" carry a time part and get a date-time mask; other dates
					// without a mask fall back to day/month/year.
					if ("T".equals(fieldMetadata.getTipo())) {
						mask = "dd/MM/yyyy HH:mm";
					}
				}
			}

			if (mask == null) {
				mask = "dd/MM/yyyy";
			}
		} else if (mask != null) {
			// Apostrophes and the text "#39" are removed from the mask before it is used as a
			// pattern.
			mask = mask.replaceAll("'|#39", "");
			// Every '%' is quoted, e.g. "0.00%" becomes "0.00'%'", so the value is shown as is
			// instead of being multiplied by 100.
			if (mask.endsWith("%")) {
				// O '%' fica entre aspas simples para ser exibido literalmente no padrão
				mask = mask.replaceAll("%", "'%'");
			}
		}

		StringBuffer strExp = new StringBuffer(parsedExpression.getExpression());

		// Cria o elemento de texto
		JRDesignTextField textField = new JRDesignTextField();
		QuickReportObjectsBuilder.ReportObjectDimensions dim = qrExpression.getDimensions();

		int height = dim.getHeight();
		// Limita a altura do campo à área útil da página
		int validPageHeight = design.getPageHeight() - design.getBottomMargin() - design.getTopMargin() - QR2JasperReportsConverter.HEIGHT_LINES_SUMMARY
				- QR2JasperReportsConverter.HEIGHT_ADJUST_BAND;

		if (height > validPageHeight) {
			height = validPageHeight;
		}
		
		textField.setWidth(dim.getWidth());
		textField.setHeight(height);
		textField.setX(dim.getX());
		textField.setY(dim.getY());

		if (mask != null) {
			// Time masks wrap the value as TimeUtils.getDisplayableTime(new
			// java.math.BigDecimal(...)) and switch the class to String, so the str(...) wrapping
			// below also applies to them.
			if ("###0:00".equals(mask) || "##:00".equals(mask)) {
				String methodName = "com.meldaria.util.TimeUtils.getDisplayableTime(";
				strExp.insert(0, methodName + "new java.math.BigDecimal(");
				strExp.append("))");
				expressionClass = String.class;
			} else if (Number.class.isAssignableFrom(expressionClass)) {
				// Define o padrão para números negativos
				mask = AdjustsMaskUtil.maskProcess(mask);
				// Adds an explicit negative subpattern, e.g. "#,##0.00" becomes
				// "#,##0.00;-#,##0.00".
				mask = String.format("%s;-%s", mask, mask);
			}
			textField.setPattern(mask);
		}

		textField.setStretchWithOverflow(qrExpression.asBoolean("AutoStretch"));
		textField.setBlankWhenNull(true);
		textField.setHorizontalAlignment(this.getTextAlignment(qrExpression));

		if (alignToVerticalCenter) {
			// 2 = alinhamento vertical ao centro
			textField.setVerticalAlignment((byte) 2);
		}

		this.setFontStyle(textField, qrExpression);

		// Configura a expressão do elemento texto
		JRDesignExpression exp = new JRDesignExpression();
		exp.setValueClass(expressionClass);
		// An empty expression is left as it is so that no call without an argument is produced.
		if (expressionClass == String.class && strExp.length() > 0) {
			strExp.insert(0, "br.com.meldaria.modelcore.report.CustomReportUtils.str(");
			strExp.append(")");
		}
		exp.setText(strExp.toString());
		textField.setExpression(exp);

		this.setBorders(textField, qrExpression);

		return textField;
	}

	/**
	 * Determina a classe dos objetos a serem exibidos baseado na classe dos expressões analisadas.
	 * 
	 * @param parsedExpression
	 * @param design
	 * @param currentGroup
	 * @param mask
	 *            .
	 * @return Classe dos dados a serem exibidos.
	 */
	private Class getExpressionClass(QuickReportExpressionParser.ParseResult parsedExpression, JasperDesign design,
			JRDesignGroup currentGroup, String mask) {
		// This may rewrite the parsed expression (COUNT, DOUBLEVALUE), so callers must read
		// getExpression() only after calling it. The result is String when nothing more specific
		// applies.
		Class valueClass = String.class;
		String strExp = parsedExpression.getExpression();
		// Type 2 expressions have the form $F{NAME}; substring(3, length - 1) strips "$F{" and
		// "}", so "$F{VLRTOT}" gives "VLRTOT". Type 3 does the same for $P{...}.
		if (parsedExpression.getType() == 2) {
			MGEReportFieldMetadata fieldMetadata = this.getFieldMetadataBySQLName(strExp.substring(3, strExp.length() - 1));
			if (fieldMetadata == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02976", new IllegalStateException(
						"Não é possível localizar os metadados para o campo '" + strExp + "'."));
			} else {
				valueClass = fieldMetadata.getDataWrapperClass();
			}
		} else if (parsedExpression.getType() == 3) {
			String paramID = strExp.substring(3, strExp.length() - 1);
			if (filterParamTypes.containsKey(paramID)) {
				valueClass = filterParamTypes.get(paramID);
			}
		} else if (strExp.matches("(?:^|.*[^0-9a-zA-Z_])(COUNT)(?:$|[^0-9a-zA-Z_].*)")) {
			String countVarName;
			if (currentGroup != null) {
				// Group count variables are named <group>_COUNT, e.g. group_1_COUNT; REPORT_COUNT
				// counts over the whole report.
				countVarName = currentGroup.getName() + "_COUNT";
			} else {
				countVarName = "REPORT_COUNT";
			}
			parsedExpression.setExpression(strExp.replaceAll("(?:^|.*[^0-9a-zA-Z_])(COUNT)(?:$|[^0-9a-zA-Z_].*)",
					"\\$V\\{" + countVarName + "\\}"));
			if (strExp.equals("COUNT")) {
				valueClass = Integer.class;
			}
		} else if (strExp.equals("COUNT")) {
			String countVarName;
			if (currentGroup != null) {
				countVarName = currentGroup.getName() + "_COUNT";
			} else {
				countVarName = "REPORT_COUNT";
			}
			parsedExpression.setExpression("$V{" + countVarName + "}");
			valueClass = Integer.class;
		} else if (Pattern.matches("^\\$V\\{[^}]+\\}$", strExp)) {
			Map vars = design.getVariablesMap();
			String varName = strExp.substring(3, strExp.length() - 1);
			if (vars != null && vars.containsKey(varName)) {
				valueClass = ((JRVariable) vars.get(varName)).getValueClass();
			}
		} else if (mask != null) {
			// A masked expression without quote characters is treated as numeric.
			if (strExp.indexOf('"') == -1) {
				valueClass = Double.class;
			} else {
				try {
					new BigDecimal(strExp);
					parsedExpression.setExpression("br.com.meldaria.modelcore.report.CustomReportUtils.DOUBLEVALUE(" + strExp + ")");
					valueClass = Double.class;
				} catch (Exception e) {
					// Não é um número
				}
			}
		}
		return valueClass;
	}

	private void appendField(StringBuffer buf, String fieldName) {
		if (buf.length() > 0) {
			buf.append("|");
		}

		// Escapes regex metacharacters so that a description such as "Vlr (R$)" matches literally.
		fieldName = fieldName.replaceAll("[.^|*+{}$()?]|\\[|\\]|\\\\", Matcher.quoteReplacement("\\") + "$0");

		buf.append(fieldName);
	}

	/**
	 * Constrói um padrão de campos baseado na lista de campos (metadados).
	 * 
	 * @return Expressão regular (padrão) para procurar e validar nomes de campos.
	 */
	private Pattern getFieldsPattern() {
		Pattern pat = null;
		StringBuffer buf = new StringBuffer();

		if (this.fieldsMetadata != null && !this.fieldsMetadata.isEmpty()) {

			List<String> fieldDescription = new ArrayList<String>();
			for (MGEReportFieldMetadata field : this.fieldsMetadata.values()) {
				fieldDescription.add(field.getDescricao());
			}

			// Longest descriptions come first, so in the alternation built below "Valor Total" is
			// tried before "Valor" and a longer name is never cut short by a shorter one that
			// starts it.
			Collections.sort(fieldDescription, new Comparator<String>() {
				public int compare(String o1, String o2) {
					Integer descLength1 = StringUtils.getNullAsEmpty(o1).length();
					Integer descLength2 = StringUtils.getNullAsEmpty(o2).length();
					return descLength2.compareTo(descLength1);
				}
			});

			// Adiciona o campos e a sua referência na lista de campos (metadata)
			for (String fieldName : fieldDescription) {
				this.appendField(buf, fieldName);

				// Adiciona o campos e a sua referência no mapa de alias
				String alias = this.fieldsAlias == null ? null : this.fieldsAlias.get(fieldName);
				if (alias != null && !fieldName.equals(alias)) {
					this.appendField(buf, alias);
				}
			}

			// The optional "query1." prefix is matched but lies outside group 1, so it is dropped
			// from the rewritten expression. Matching ignores case.
			pat = Pattern.compile("(?:query1\\.)?(" + buf.toString() + ")", Pattern.CASE_INSENSITIVE);
		}

		return pat;
	}

	/**
	 * Obtém a maior coordenada inferior dos elementos de uma banda
	 * 
	 * @param band
	 * @return
	 */
	private int getMaxBottomSide(JRDesignBand band) {
		int maxBottomSide = 0;
		for (JRElement element : band.getElements()) {
			JRDesignElement designElement = (JRDesignElement) element;
			maxBottomSide = Math.max(maxBottomSide, designElement.getY() + designElement.getHeight());
		}

		return maxBottomSide;
	}

	private byte getTextAlignment(QuickReportObjectsBuilder.ReportObject ro) {

		// 1 = esquerda, 2 = centro, 3 = direita
		byte returnValue = 1;

		String qrAlignment = ro.asString("Alignment");

		// Any other or missing alignment stays left.
		if ("taRightJustify".equals(qrAlignment)) {
			returnValue = 3;
		} else if ("taCenter".equals(qrAlignment)) {
			returnValue = 2;
		}

		return returnValue;

	}

	private void setBorders(JRDesignTextField jrText, ReportObject qrElement) throws Exception {
		float lineWidth = 0.5f;

		// Only the exact text "True" draws a side.
		if ("True".equals(qrElement.asString("Frame.DrawTop"))) {
			jrText.getLineBox().getTopPen().setLineWidth(lineWidth);
		}

		if ("True".equals(qrElement.asString("Frame.DrawLeft"))) {
			jrText.getLineBox().getLeftPen().setLineWidth(lineWidth);
		}

		if ("True".equals(qrElement.asString("Frame.DrawBottom"))) {
			jrText.getLineBox().getBottomPen().setLineWidth(lineWidth);
		}

		if ("True".equals(qrElement.asString("Frame.DrawRight"))) {
			jrText.getLineBox().getRightPen().setLineWidth(lineWidth);
		}
	}

	private void setFontStyle(JRDesignTextElement textElement, ReportObject qrTextElement) {

		Map styles = new HashMap();

		putStyles(styles, qrTextElement);

		String fontName = (String) styles.get("fontName");
		Integer fontSize = (Integer) styles.get("fontSize");
		Boolean isBold = (Boolean) styles.get("isBold");
		Boolean isItalic = (Boolean) styles.get("isItalic");
		Boolean isUnderline = (Boolean) styles.get("isUnderline");

		setFontStyle(textElement, fontName, fontSize, isBold, isItalic, isUnderline);
	}

	private void putStyles(Map styles, ReportObject qrElement) {

		ReportObject parent = null;

		// Parents are applied first so the element's own font name and size override theirs. Bold,
		// italic and underline are only ever set, never cleared, so a child cannot turn off a
		// style inherited from a parent.
		if ((parent = qrElement.getParent()) != null) {
			putStyles(styles, parent);
		}

		String fontName = qrElement.getTrimmedProperty("Font.Name");
		Integer fontSize = qrElement.asInteger("FontSize");

		if (fontName != null) {
			styles.put("fontName", fontName);
		}

		if (fontSize != null) {
			styles.put("fontSize", fontSize);
		}
		if (qrElement.hasFontStyle("fsBold")) {
			styles.put("isBold", Boolean.TRUE);
		}
		if (qrElement.hasFontStyle("fsItalic")) {
			styles.put("isItalic", Boolean.TRUE);
		}
		if (qrElement.hasFontStyle("fsUnderline")) {
			styles.put("isUnderline", Boolean.TRUE);
		}
	}

	/**
	 * Configura o estilo da fonte em um elemento de texto.
	 * 
	 * @param textElement
	 *            - Elemento de texto.
	 * @param fontName
	 *            - Nome da fonte.
	 * @param fontSize
	 *            - Tamanho da fonte.
	 * @param isBold
	 *            - Negrito.
	 * @param isItalic
	 *            - Itálico.
	 * @param isUnderline
	 *            - Sublinhado.
	 */
	private void setFontStyle(JRDesignTextElement textElement, String fontName, Integer fontSize, Boolean isBold,
			Boolean isItalic, Boolean isUnderline) {

		if (fontSize != null) {
			textElement.setFontSize(fontSize);
		}
		if (fontName != null) {
			textElement.setFontName(fontName);
		}
		if (isBold != null) {
			textElement.setBold(isBold);
		}
		if (isItalic != null) {
			textElement.setItalic(isItalic);
		}
		if (isUnderline != null) {
			textElement.setUnderline(isUnderline);
		}

		// The PDF font key is the name plus "-Bold" and then "-Italic", e.g. bold italic Arial
		// gives "Arial-Bold-Italic" and arialbi.ttf. Without a name, Courier New is used for the
		// key only. Combinations missing from FONT_NAMES give a null PDF font name.
		StringBuffer fontNameBuf = new StringBuffer();

		fontNameBuf.append(fontName != null ? fontName : QR2JasperReportsConverter.DEFAULT_FONT_NAME);

		if (isBold != null && isBold) {
			fontNameBuf.append("-Bold");
		}

		if (isItalic != null && isItalic) {
			fontNameBuf.append("-Italic");
		}

		// Associa a fonte PDF embutida conforme o mapa de fontes.
		textElement.setPdfEmbedded(true);
		textElement.setPdfFontName(QR2JasperReportsConverter.FONT_NAMES.get(fontNameBuf.toString()));
	}
}
