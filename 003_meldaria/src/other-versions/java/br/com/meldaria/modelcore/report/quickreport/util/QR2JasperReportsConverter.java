/*
 * Builds a JasperReports `JasperDesign` from a QuickReport layout that the constructor parses
 * through `QuickReportObjectsBuilder`. `buildJasperDesign` must be called afterwards with the
 * field metadata, which it stores for the field pattern, the metadata lookups and the type
 * resolution. Each band goes through `buildJRBand`: labels become static text, while expressions,
 * DB texts and system data become text fields. Those text fields pass through one shared
 * `QuickReportExpressionParser`, whose replacer rewrites field descriptions to `$F{column}` and
 * registers the fields. Parsing adds sum, average and count variables and parameters to the design
 * as it goes. Groups are built after the plain bands, and the filter text and separator lines are
 * added at the very end.
 */
package br.com.meldaria.modelcore.report.quickreport.util;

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

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRReport;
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
 * Classe que constrói o JasperDesign dos layouts antigos (QuickReport).
 */
public class QR2JasperReportsConverter {

	/**
	 * Base font used to form the PDF font key when an element has no font name of its own.
	 */
	private static final String DEFAULT_FONT_NAME = "Courier New";
	/**
	 * Maps a key of the form name[-Bold][-Italic] to a PDF font: a built-in name for Courier, or a
	 * TTF resource under `FONTS_DIR` for the others. A key that is not listed yields a null PDF
	 * font name.
	 */
	private static final Map<String, String> FONT_NAMES = new HashMap<String, String>();
	private static final String FONTS_DIR = "br/com/meldaria/modelcore/report/font/";
	/**
	 * Extra height given to the summary band for its two lines. It is also subtracted when text
	 * field heights are clamped to the printable page.
	 */
	private static final int HEIGHT_LINES_SUMMARY = 4; 
	/**
	 * One unit of padding added below the lowest element when a band's height is fixed.
	 */
	private static final int HEIGHT_ADJUST_BAND = 1;
	static
	{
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

	/**
	 * Object tree parsed from the reader. When it is null, `buildJasperDesign` returns null
	 * without building anything.
	 */
	private QuickReportObjectsBuilder.ReportObject quickReport;
	/**
	 * Looked up by upper-cased name in `getFieldMetadata`, so the keys are expected in upper case.
	 * Set on each call to `buildJasperDesign`.
	 */
	private Map<String, MGEReportFieldMetadata> fieldsMetadata;
	/**
	 * Parameter name to value class, used when a parsed parameter has no class and when a type-3
	 * expression's class is resolved.
	 */
	Map<String, Class> filterParamTypes;
	/**
	 * Created lazily. Holds sum variables from elements tagged "9" until the group loop rebinds
	 * them to a group reset.
	 */
	private Collection<JRDesignVariable> fieldsZerarQuebra;
	/**
	 * Original field name to alias. `getFieldsPattern` looks it up forward, and `getFieldMetadata`
	 * searches it in reverse.
	 */
	private Map<String, String> fieldsAlias;

	/**
	 * Parses the QuickReport source right away, so any parse exception surfaces here rather than
	 * in `buildJasperDesign`.
	 */
	public QR2JasperReportsConverter(Reader quickReportSourceReader, Map<String, String> fieldsAlias, Map<String, Class> filterParamTypes) throws Exception {
		this.quickReport = QuickReportObjectsBuilder.buildObjects(quickReportSourceReader);
		this.fieldsAlias = fieldsAlias;
		this.filterParamTypes = filterParamTypes;
	}

	/**
	 * Returns null when no QuickReport was parsed. Otherwise the bands are built first, then the
	 * groups, then the optional filter field and the lines, so that the lines measure the final
	 * band heights.
	 */
	public JasperDesign buildJasperDesign(final boolean showFilterExpression, final Map<String, MGEReportFieldMetadata> fieldsMetadata, boolean showDetail) throws Exception {
		JasperDesign design = null;
		this.fieldsMetadata = fieldsMetadata;
		if (quickReport != null) {
			design = new JasperDesign();
			final Pattern fieldsPattern = this.getFieldsPattern();
			final JasperDesign designRef = design;
			// The replacer rewrites each description or alias found (with an optional "query1."
			// prefix) to `$F{SQL column}` and declares that field. For example, if description
			// "Total" has column VLR, "query1.Total" becomes "$F{VLR}".
			final QuickReportExpressionParser expressionParser = new QuickReportExpressionParser(new QuickReportExpressionParser.FieldsReplacer() {
				public void replaceFields(StringBuffer buf) throws Exception {
					Matcher matcher = fieldsPattern.matcher(buf.toString());
					// The matcher works on a snapshot string, so the buffer can be emptied and
					// rebuilt from it by `appendReplacement`/`appendTail`.
					buf.setLength(0);
					while (matcher.find()) {
						MGEReportFieldMetadata fieldMetadata = getFieldMetadata(matcher.group(1));
                        String fieldId = fieldMetadata.getSqlColumnName();
						// `quoteReplacement` is needed because the replacement starts with "$",
						// which `Matcher` would otherwise read as a group reference.
						matcher.appendReplacement(buf, Matcher.quoteReplacement(new StringBuilder("$F{").append(fieldId).append("}").toString()));
						// `addField` ignores names already declared, so repeated references to one
						// field add it once.
						addField(designRef, fieldId, fieldMetadata);
					}
					matcher.appendTail(buf);
				}
			});

			boolean isLandscape = "poLandscape".equals(quickReport.asString("Page.Orientation"));
			design.setOrientation(isLandscape ? JRReport.ORIENTATION_LANDSCAPE : JRReport.ORIENTATION_PORTRAIT);

			design.setName("custom_report");
			// Dimensoes
			QuickReportObjectsBuilder.ReportObjectDimensions repDim = quickReport.getDimensions();
			design.setPageHeight(repDim.getHeight());
			design.setPageWidth(repDim.getWidth());
			design.setLeftMargin(repDim.getLeftMargin());
			design.setRightMargin(repDim.getRightMargin());
			design.setTopMargin(repDim.getTopMargin());
			design.setBottomMargin(repDim.getBottomMargin());
			// Printable width, e.g. page 595 with margins 20 and 20 gives a column width of 555.
			design.setColumnWidth(repDim.getWidth() - repDim.getLeftMargin() - repDim.getRightMargin());

			// Cabecalho/Titulo/etc
			design.setTitle(buildJRBand(expressionParser, design, quickReport.getBandByType("rbTitle")));
			design.setPageHeader(buildJRBand(expressionParser, design, quickReport.getBandByType("rbPageHeader")));
			// Only the column header is built with vertically centred text fields.
			design.setColumnHeader(buildJRBand(expressionParser, design, quickReport.getBandByType("rbColumnHeader"), true));
			// With `showDetail` false the design gets no detail band at all.
			if (showDetail) {
				design.setDetail(buildJRBand(expressionParser, design, quickReport.getBandByType("rbDetail")));
			}
			design.setSummary(buildJRBand(expressionParser, design, quickReport.getBandByType("rbSummary")));

			// Groups are named group_1, group_2, … (1-based), while the fallback footer id below
			// uses the 0-based index (Footer0 for the first group).
			int groupIndex = 0;
			for (QuickReportObjectsBuilder.ReportObject qrGroup : quickReport.getGroups()) {
				String groupId = new StringBuilder("group_").append(groupIndex + 1).toString();
				JRDesignGroup jrGroup = new JRDesignGroup();
				jrGroup.setStartNewPage(qrGroup.asBoolean("ForceNewPage"));
				// Passing `jrGroup` lets elements with `ResetAfterPrint` in this header reset
				// their variables at this group.
				jrGroup.setGroupHeader(buildJRBand(expressionParser, design, qrGroup, false, jrGroup));
				jrGroup.setName(groupId);
				String footerBandId = qrGroup.asString("FooterBand");
				if (footerBandId == null) {
					footerBandId = new StringBuilder("Footer").append(groupIndex).toString();
				}
				QuickReportObjectsBuilder.ReportObject footer = quickReport.getBandById(footerBandId);
				// A group without a matching footer band simply has no footer.
				if (footer != null) {
					jrGroup.setGroupFooter(buildJRBand(expressionParser, design, footer, false, jrGroup));
				}
				// The group id is passed as the element id when the break expression is parsed.
				QuickReportExpressionParser.ParseResult parsedExpression = expressionParser.parse(qrGroup.asString("Expression"), groupId);
				byte resetType = qrGroup.asBoolean("ResetAfterPrint") ? JRVariable.RESET_TYPE_GROUP : JRVariable.RESET_TYPE_REPORT;
				addSumVariables(design, parsedExpression.getSumVariables(), resetType, jrGroup, false);
				addAverageVariables(design, parsedExpression.getAverageVariables(), resetType, jrGroup);
				JRDesignExpression exp = new JRDesignExpression();
				// `getExpressionClass` may rewrite the parsed expression (COUNT), so it has to run
				// before `getExpression` is read on the next line.
				exp.setValueClass(getExpressionClass(parsedExpression, design, jrGroup, null));
				exp.setText(parsedExpression.getExpression());
				jrGroup.setExpression(exp);
				design.addGroup(jrGroup);
				// Every tag-9 variable collected since the previous group (for the first group,
				// this includes those from the title, header, detail and summary) now resets at
				// this group. The list is then cleared so that later variables go to later groups.
				// With no groups, they keep the reset type they were created with.
				if (fieldsZerarQuebra != null) {
					for (JRDesignVariable field : fieldsZerarQuebra) {
						field.setResetGroup(jrGroup);
						field.setResetType(JRVariable.RESET_TYPE_GROUP);
					}
					fieldsZerarQuebra.clear();
				}
				groupIndex++;
			}
			if (showFilterExpression) {
				this.addFilterExpression(design);
			}
			// The lines are added last so that they use the heights left after every other element
			// has been placed.
			this.addColumnHeaderLines(design);
			this.addSummaryLines(design);
		}
		return design;
	}

	/**
	 * Draws a 0.5 rule at the top and at the old bottom, then grows the band by one so the bottom
	 * rule fits. A height of 20 gives a bottom line at y=20 and a band of 21.
	 */
	private void addColumnHeaderLines(JasperDesign newDesign) {
		JRDesignBand columnHeader = (JRDesignBand) newDesign.getColumnHeader();
		if(columnHeader != null) {
			JRDesignLine topLine = new JRDesignLine();
			JRDesignLine bottomLine = new JRDesignLine();
			topLine.setWidth(newDesign.getPageWidth() - newDesign.getRightMargin() - newDesign.getLeftMargin());
			topLine.setX(0);
			topLine.setY(0);
			topLine.getLinePen().setLineWidth(0.5f);
			bottomLine.setWidth(topLine.getWidth());
			bottomLine.setX(0);
			bottomLine.setY(columnHeader.getHeight());
			bottomLine.getLinePen().setLineWidth(0.5f);
			columnHeader.setHeight((columnHeader.getHeight() + HEIGHT_ADJUST_BAND));
			columnHeader.addElement(topLine);
			columnHeader.addElement(bottomLine);
		}
	}

	/**
	 * Linear, case-insensitive scan over the SQL column names. It returns the first match, or null
	 * when there is none.
	 */
	private MGEReportFieldMetadata getFieldMetadataBySQLName(String fieldSQLName) {
        for(MGEReportFieldMetadata f : fieldsMetadata.values()) {
            if(fieldSQLName.equalsIgnoreCase(f.getSqlColumnName()))
                return f;
        }
		return null;
    }

	/**
	 * Upper-cases the name and tries a direct lookup. If that fails, it looks for an alias entry
	 * whose value equals the upper-cased name and uses that entry's key. Returns null when neither
	 * step finds metadata.
	 */
	private MGEReportFieldMetadata getFieldMetadata(String fieldName) {
		fieldName = fieldName.toUpperCase();
		MGEReportFieldMetadata fieldMetadata = fieldsMetadata.get(fieldName);
		if (fieldMetadata == null && fieldsAlias != null) {
			for (Iterator<Map.Entry<String, String>> ite = fieldsAlias.entrySet().iterator(); ite.hasNext();) {
				Map.Entry<String, String> entry = ite.next();
				if (entry.getValue().equals(fieldName)) {
					fieldMetadata = fieldsMetadata.get(entry.getKey().toUpperCase());
					break;
				}
			}
		}
		return fieldMetadata;
	}

	/**
	 * The field's value class comes from the metadata's wrapper class. The design field is named
	 * by SQL column, not by description.
	 */
	private void addField(JasperDesign newDesign, String fieldName, MGEReportFieldMetadata fieldMetadata) throws Exception {
		if (!newDesign.getFieldsMap().containsKey(fieldName)) {
			JRDesignField field = new JRDesignField();
			field.setName(fieldName);
			field.setValueClass(fieldMetadata.getDataWrapperClass());
			newDesign.addField(field);
		}
	}

	/**
	 * Appends an italic Arial 8 text field bound to the `FILTRO_REL` String parameter at x=5,
	 * directly below the lowest page-header element, stretching with its content.
	 */
	private void addFilterExpression(JasperDesign newDesign) throws Exception {
		final int xPosition = 5;
		JRDesignBand pageHeader = (JRDesignBand) newDesign.getPageHeader();
		JRDesignTextField filterTextField = new JRDesignTextField();
		setFontStyle(filterTextField, "Arial", 8, false, true, false);
		filterTextField.setX(xPosition);
		filterTextField.setY(getMaxBottomSide(pageHeader));
		filterTextField.setWidth(newDesign.getPageWidth());
		filterTextField.setStretchWithOverflow(true);
		filterTextField.setHeight(12);
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName("FILTRO_REL");
		parameter.setValueClass(String.class);
		newDesign.addParameter(parameter);

		JRDesignExpression exp = new JRDesignExpression();
		exp.setText("$P{FILTRO_REL}");
		exp.setValueClass(parameter.getValueClass());
		filterTextField.setExpression(exp);
		// The band grows by the field's 12 units, and `adjustBandHeight` then only grows it
		// further if needed. A header of 40 whose lowest bottom is 38 places the field at y=38 and
		// ends at max(38+12+1, 52) = 52.
		pageHeader.setHeight(pageHeader.getHeight() + filterTextField.getHeight());
		pageHeader.addElement(filterTextField);
		adjustBandHeight(pageHeader);
	}

	/**
	 * Declares every parsed parameter not yet in the design. A null class falls back to
	 * `filterParamTypes`, and then to String.
	 */
	private void addParameters(JasperDesign newDesign, Map systemParameters) throws Exception {
		for (Iterator ite = systemParameters.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			String paramName = (String) entry.getKey();
			if (!newDesign.getParametersMap().containsKey(paramName)) {
				Class classValue = (Class) entry.getValue();
				if (classValue == null) {
					if(filterParamTypes.containsKey(paramName))
						classValue = filterParamTypes.get(paramName);
					else
						classValue = String.class;
				}
				JRDesignParameter parameter = null;
				parameter = new JRDesignParameter();
				parameter.setName(paramName);
				parameter.setValueClass(classValue);
				newDesign.addParameter(parameter);
			}
		}
	}

	private void addSumVariables(JasperDesign newDesign, Map variables, byte resetType, JRDesignGroup resetGroup, boolean zerarQuebra) throws Exception {
		addAgregateFunctionVariables(JRVariable.CALCULATION_SUM, newDesign, variables, resetType, resetGroup, zerarQuebra);
	}

	/**
	 * Average variables are never queued for a group reset, whatever the element's tag.
	 */
	private void addAverageVariables(JasperDesign newDesign, Map variables, byte resetType, JRDesignGroup resetGroup) throws Exception {
		addAgregateFunctionVariables(JRVariable.CALCULATION_AVERAGE, newDesign, variables, resetType, resetGroup, false);
	}

	/**
	 * Each map entry is a variable name and its expression text. Both the variable and the
	 * expression are Double, and a name already present in the design is not added again.
	 */
	private void addAgregateFunctionVariables(byte calculation, JasperDesign newDesign, Map variables, byte resetType, JRDesignGroup resetGroup, boolean zerarQuebra) throws Exception {
		for (Iterator ite = variables.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			JRDesignExpression expression = new JRDesignExpression();
			expression.setText((String) entry.getValue());
			expression.setValueClass(Double.class);
			JRDesignVariable variable = new JRDesignVariable();
			if (resetType == JRVariable.RESET_TYPE_GROUP) {
				variable.setResetGroup(resetGroup);
			}
			// The variable is queued here, before the duplicate-name check below.
			if(zerarQuebra) {
				if(fieldsZerarQuebra == null) {
					fieldsZerarQuebra = new ArrayList<JRDesignVariable>();
				}
				fieldsZerarQuebra.add(variable);
			}
			variable.setCalculation(calculation);
			variable.setValueClass(Double.class);
			variable.setResetType(resetType);
			variable.setName((String) entry.getKey());
			variable.setExpression(expression);
			if (!newDesign.getVariablesMap().containsKey(variable.getName())) {
				newDesign.addVariable(variable);
			}
		}
	}

	/**
	 * Grows the summary by 4 and shifts every existing element down by 2, so the content sits
	 * between a rule at y=0 and one at the old height. For example, a height of 30 gives a bottom
	 * line at y=30 and a band of 34.
	 */
	private void addSummaryLines(JasperDesign newDesign) {
		
		JRDesignBand summary = (JRDesignBand) newDesign.getSummary();
		if(summary != null) {
			JRDesignLine topLine = new JRDesignLine();
			JRDesignLine bottomLine = new JRDesignLine();
			topLine.setWidth(newDesign.getPageWidth() - newDesign.getRightMargin() - newDesign.getLeftMargin());
			topLine.setX(0);
			topLine.setY(0);
			topLine.getLinePen().setLineWidth(0.5f);
			bottomLine.setX(0);
			bottomLine.setY(summary.getHeight());
			bottomLine.setWidth(topLine.getWidth());
			
			summary.setHeight(summary.getHeight() + HEIGHT_LINES_SUMMARY);

			for (JRElement element : summary.getElements()){
				((JRDesignElement)element).setY(((JRDesignElement)element).getY() + 2);
			}

			summary.addElement(topLine);
			summary.addElement(bottomLine);
		}
	}


	/**
	 * Never shrinks the band: it grows only to one unit below the lowest element.
	 */
	private void adjustBandHeight(JRDesignBand band) {

		band.setHeight(Math.max(getMaxBottomSide(band) + HEIGHT_ADJUST_BAND, band.getHeight()));
	}

	private JRDesignBand buildJRBand(QuickReportExpressionParser expressionParser, JasperDesign newDesign, QuickReportObjectsBuilder.ReportObject qrBand) throws Exception {
		return buildJRBand(expressionParser, newDesign, qrBand, false, null);
	}
	private JRDesignBand buildJRBand(QuickReportExpressionParser expressionParser, JasperDesign newDesign, QuickReportObjectsBuilder.ReportObject qrBand, boolean alignToVerticalCenter) throws Exception {
		return buildJRBand(expressionParser, newDesign, qrBand, alignToVerticalCenter, null);
	}
	/**
	 * Returns null for a missing QuickReport band, which leaves that Jasper band unset. A band
	 * with no height keeps the Jasper default until `adjustBandHeight` runs.
	 */
	private JRDesignBand buildJRBand(QuickReportExpressionParser expressionParser, JasperDesign newDesign, QuickReportObjectsBuilder.ReportObject qrBand, boolean alignToVerticalCenter, JRDesignGroup resetGroup) throws Exception {
		JRDesignBand band = null;
		if (qrBand != null) {
			band = new JRDesignBand();
			QuickReportObjectsBuilder.ReportObjectDimensions dim = qrBand.getDimensions();
			Integer height = dim.getHeight();
			if (height != null) {
				band.setHeight(height);
			}
			for (QuickReportObjectsBuilder.ReportObject qrLabel : qrBand.getLabels()) {
				band.addElement(buildStaticText(qrLabel));
			}
			for (QuickReportObjectsBuilder.ReportObject qrExpression : qrBand.getExpressions()) {
				// Expression elements are parsed from their Expression property, while DB texts
				// below use DataField instead.
				QuickReportExpressionParser.ParseResult parsedExpression = expressionParser.parse(qrExpression.asString("Expression"), qrExpression.getElementId());
				band.addElement(buildTextField(newDesign, qrExpression, parsedExpression, resetGroup, alignToVerticalCenter));
			}
			for (QuickReportObjectsBuilder.ReportObject qrDBText : qrBand.getDbtext()) {
				QuickReportExpressionParser.ParseResult expressionParsed = expressionParser.parse(qrDBText.asString("DataField"), qrDBText.getElementId());
				band.addElement(buildTextField(newDesign, qrDBText, expressionParsed, resetGroup, alignToVerticalCenter));
			}

			for (QuickReportObjectsBuilder.ReportObject qrImage : qrBand.getImages()) {
				// Images receive only position and size, with no image expression.
				JRDesignImage image = new JRDesignImage(newDesign);
				QuickReportObjectsBuilder.ReportObjectDimensions imageDim = qrImage.getDimensions();
				image.setX(imageDim.getX());
				image.setY(imageDim.getY());
				image.setHeight(imageDim.getHeight());
				image.setWidth(imageDim.getWidth());
				band.addElement(image);
			}
			for (QuickReportObjectsBuilder.ReportObject qrSysData : qrBand.getSysdata()) {
				QuickReportExpressionParser.ParseResult expressionParsed = expressionParser.parseSysDataExpression(qrSysData.asString("Text"), qrSysData.asString("Data"), qrSysData.getElementId());
				JRDesignTextField sysData = buildTextField(newDesign, qrSysData, expressionParsed, resetGroup, alignToVerticalCenter);
				// Date-time system data is widened by 49 to the left so the right edge stays put.
				// x=400 and width 80 become x=351 and width 129, still ending at 480.
				if("qrsDateTime".equals(qrSysData.asString("Data"))) {
					final int offSet = 49;
					sysData.setWidth(sysData.getWidth() + offSet);
					sysData.setX(sysData.getX() - offSet);
				}
				band.addElement(sysData);
			}
			adjustBandHeight(band);
		}
		return band;
	}

	/**
	 * A non-empty caption is passed through `buildExpressionBuffer`, while a null or empty caption
	 * is kept as it is.
	 */
	private JRDesignStaticText buildStaticText(QuickReportObjectsBuilder.ReportObject qrLabel) throws Exception {
		JRDesignStaticText staticText = new JRDesignStaticText();
		QuickReportObjectsBuilder.ReportObjectDimensions dim = qrLabel.getDimensions();
		staticText.setWidth(dim.getWidth());
		staticText.setHeight(dim.getHeight());
		staticText.setX(dim.getX());
		staticText.setY(dim.getY());
		String text = qrLabel.asString("Caption");

		if(StringUtils.getEmptyAsNull(text) != null) {
			text = QuickReportExpressionParser.buildExpressionBuffer(text).toString();
		}

		staticText.setText(text);
		setFontStyle(staticText, qrLabel);
		return staticText;
	}

	/**
	 * A Tag of "9" marks the element's sum variables for a group reset. Variables reset per group
	 * only when there is a group and the element sets `ResetAfterPrint`.
	 */
	private JRDesignTextField buildTextField(JasperDesign newDesign, QuickReportObjectsBuilder.ReportObject qrExpression, QuickReportExpressionParser.ParseResult parsedExpression, JRDesignGroup currentGroup, boolean alignToVerticalCenter) throws Exception {
		boolean zerarQuebra = false;
		if("9".equals(qrExpression.asString("Tag"))) {
			zerarQuebra = true;
		}
		final byte resetType = (currentGroup != null && qrExpression.asBoolean("ResetAfterPrint")) ? JRVariable.RESET_TYPE_GROUP : JRVariable.RESET_TYPE_REPORT;
		addSumVariables(newDesign, parsedExpression.getSumVariables(), resetType, currentGroup, zerarQuebra);
		addAverageVariables(newDesign, parsedExpression.getAverageVariables(), resetType, currentGroup);
		addParameters(newDesign, parsedExpression.getParameters());

		String mask = qrExpression.getTrimmedProperty("Mask");

		// The class must be resolved before the expression text is read at `strExp` below, because
		// resolution may rewrite it.
		Class expressionClass = getExpressionClass(parsedExpression, newDesign, currentGroup, mask);
		if (expressionClass == Date.class || expressionClass == Timestamp.class) {
			// tipo 2: expressao de campo
			if(parsedExpression.getType() == 2) {
				String strExp = parsedExpression.getExpression();
				MGEReportFieldMetadata fieldMetadata = getFieldMetadataBySQLName(strExp.substring(3, strExp.length() - 1));
				if(fieldMetadata != null && "T".equals(fieldMetadata.getTipo())) {
					mask = "dd/MM/yyyy HH:mm";
				}
			}
			if(mask == null) {
				mask = "dd/MM/yyyy";
			}
		} else {
			// Removes apostrophes and "#39" from the mask, then quotes "%" as a literal, so
			// "'0.00%'" becomes "0.00'%'".
			if (mask != null) {
				mask = mask.replaceAll("'|#39", "");
				if(mask.endsWith("%")) {
					mask = mask.replaceAll("%", "'%'");
				}
			}
		}

		StringBuffer strExp = new StringBuffer(parsedExpression.getExpression());

		JRDesignTextField textField = new JRDesignTextField();
		QuickReportObjectsBuilder.ReportObjectDimensions dim = qrExpression.getDimensions();
		int height = dim.getHeight();
		// Height clamp for the printable area. A page of 842 with margins 20 and 20 allows
		// 842−40−4−1 = 797.
		int validPageHeight = newDesign.getPageHeight() - newDesign.getBottomMargin() - newDesign.getTopMargin() - HEIGHT_LINES_SUMMARY - HEIGHT_ADJUST_BAND;
		if(height > validPageHeight) {
			height = validPageHeight;
		}
		textField.setWidth(dim.getWidth());
		textField.setHeight(height);
		textField.setX(dim.getX());
		textField.setY(dim.getY());
		if (mask != null) {
			// Hour masks wrap the expression in `TimeUtils.getDisplayableTime` over a `BigDecimal`
			// and switch the class to String. The mask is still set as the pattern.
			if("###0:00".equals(mask) || "##:00".equals(mask)) {
				strExp.insert(0, "com.meldaria.util.TimeUtils.getDisplayableTime(new java.math.BigDecimal(");
				strExp.append("))");
				expressionClass = String.class;
			} else if(Number.class.isAssignableFrom(expressionClass)) {
				mask = AdjustsMaskUtil.maskProcess(mask);
				mask = String.format("%s;-%s", mask , mask);
			}
			textField.setPattern(mask);
		}
		textField.setStretchWithOverflow(qrExpression.asBoolean("AutoStretch"));
		textField.setBlankWhenNull(true);
		textField.setHorizontalAlignment(getTextAlignment(qrExpression));
		if(alignToVerticalCenter) {
			textField.setVerticalAlignment(JRAlignment.VERTICAL_ALIGN_MIDDLE);
		}
		setFontStyle(textField, qrExpression);
		JRDesignExpression exp = new JRDesignExpression();

		exp.setValueClass(expressionClass);
		// Every non-empty String expression, including the hour-mask case above, is wrapped in
		// `CustomReportUtils.str`.
		if(expressionClass == String.class && strExp.length() > 0) {
			strExp.insert(0, "br.com.meldaria.modelcore.report.CustomReportUtils.str(");
			strExp.append(")");
		}
		exp.setText(strExp.toString());

		textField.setExpression(exp);
		setBorders(textField, qrExpression);
		return textField;
	}

	/**
	 * Defaults to String. Type 2 (field) requires metadata and throws when none is found. Type 3
	 * (parameter) uses `filterParamTypes`. The COUNT and `$V{}` branches read the design and the
	 * group, and may rewrite the parsed expression.
	 */
	private Class getExpressionClass(QuickReportExpressionParser.ParseResult parsedExpression, JasperDesign newDesign, JRDesignGroup currentGroup, String mask) {
		Class valueClass = String.class;
		String strExp = parsedExpression.getExpression();
		// tipo 2: expressao de campo; tipo 3: expressao de parametro
		if(parsedExpression.getType() == 2) {
			MGEReportFieldMetadata fieldMetadata = getFieldMetadataBySQLName(strExp.substring(3, strExp.length() - 1));
			if(fieldMetadata == null) {
				throw new IllegalStateException("Não é possível localizar os metadados para o campo '" + strExp + "'.");
			}
			valueClass = fieldMetadata.getDataWrapperClass();
		} else if(parsedExpression.getType() == 3) {
			String paramID = strExp.substring(3, strExp.length() - 1);
			if(filterParamTypes.containsKey(paramID)) {
				valueClass = filterParamTypes.get(paramID);
			}
		} else if(strExp.matches("(?:^|.*[^0-9a-zA-Z_])(COUNT)(?:$|[^0-9a-zA-Z_].*)")) {
			String countVarName;
			if (currentGroup != null) {
				countVarName = currentGroup.getName() + "_COUNT";
			} else {
				countVarName = "REPORT_COUNT";
			}
			parsedExpression.setExpression(strExp.replaceAll("(?:^|.*[^0-9a-zA-Z_])(COUNT)(?:$|[^0-9a-zA-Z_].*)", new StringBuilder("\\$V{").append(countVarName).append("}").toString()));
			// Only a bare COUNT is typed as Integer, and any other match stays String.
			if(strExp.equals("COUNT")){
				valueClass = Integer.class;
			}
		} else if(strExp.equals("COUNT")) {
			String countVarName;
			if (currentGroup != null) {
				countVarName = currentGroup.getName() + "_COUNT";
			} else {
				countVarName = "REPORT_COUNT";
			}
			parsedExpression.setExpression(new StringBuilder("$V{").append(countVarName).append("}").toString());
			valueClass = Integer.class;
		} else if(Pattern.matches("^\\$V\\{[^}]+\\}$", strExp)) {
			Map vars = newDesign.getVariablesMap();
			String varName = strExp.substring(3, strExp.length() - 1);
			if (vars != null && vars.containsKey(varName)) {
				valueClass = ((JRVariable) vars.get(varName)).getValueClass();
			}
		} else if(mask != null) {
			if(strExp.indexOf('"') == -1) {
				valueClass = Double.class;
			} else {
				try {
					new BigDecimal(strExp);
					parsedExpression.setExpression(new StringBuilder("br.com.meldaria.modelcore.report.CustomReportUtils.DOUBLEVALUE(").append(strExp).append(")").toString());
					valueClass = Double.class;
				} catch (Exception e) {}
			}
		}
		return valueClass;
	}

	/**
	 * Adds one alternative to the pattern, separated by "|", with regex metacharacters
	 * backslash-escaped, so "Valor (R$)" becomes "Valor \(R\$\)".
	 */
	private void appendField(StringBuffer buf, String fieldName) {
		if (buf.length() > 0) {
			buf.append("|");
		}
		fieldName = fieldName.replaceAll("[.^|*+{}$()?]|\\[|\\]|\\\\", "\\\\$0");
		buf.append(fieldName);
	}
	
	/**
	 * Returns null when there is no metadata. Descriptions are sorted longest first, so in the
	 * alternation "Valor Total" is tried before "Valor". Each description is followed by its alias
	 * when the alias differs, and the whole pattern is case-insensitive, with group 1 capturing
	 * the name.
	 */
	private Pattern getFieldsPattern() {
		Pattern pat = null;
		StringBuffer buf = new StringBuffer();
		if(fieldsMetadata != null && fieldsMetadata.isEmpty() == false) {
			List<String> fieldDescription = new ArrayList<String>();
			for(MGEReportFieldMetadata field : fieldsMetadata.values()) {
				fieldDescription.add(field.getDescricao());
			}
			Collections.sort(fieldDescription, new Comparator<String>() {
				public int compare(String o1, String o2) {
					Integer descLength1 = StringUtils.getNullAsEmpty(o1).length();
					Integer descLength2 = StringUtils.getNullAsEmpty(o2).length();
					return descLength2.compareTo(descLength1);
			}});
			for (String fieldName : fieldDescription) {
                appendField(buf, fieldName);
                String alias = (this.fieldsAlias == null ? null : this.fieldsAlias.get(fieldName));
                if(alias != null && !fieldName.equals(alias)) {
                    appendField(buf, alias);
                }
			}

			pat = Pattern.compile(new StringBuilder("(?:query1\\.)?(").append(buf.toString()).append(")").toString(),
					Pattern.CASE_INSENSITIVE);
		}
		return pat;
	}


	/**
	 * Lowest element bottom (y + height), or 0 for a band without elements.
	 */
	private int getMaxBottomSide(JRDesignBand band) {
		int maxBottomSide = 0;
		for (JRElement _element : band.getElements()){
			JRDesignElement element = (JRDesignElement)_element;
			maxBottomSide = Math.max(maxBottomSide, element.getY() + element.getHeight());
		}
		return maxBottomSide;
	}

	/**
	 * Anything other than right or centre, including a missing value, maps to left.
	 */
	private byte getTextAlignment(QuickReportObjectsBuilder.ReportObject ro) {
		byte returnValue = JRAlignment.HORIZONTAL_ALIGN_LEFT;
		String qrAlignment = ro.asString("Alignment");
		if ("taRightJustify".equals(qrAlignment)) {
			returnValue = JRAlignment.HORIZONTAL_ALIGN_RIGHT;
		} else if ("taCenter".equals(qrAlignment)) {
			returnValue = JRAlignment.HORIZONTAL_ALIGN_CENTER;
		}
		return returnValue;
	}

	/**
	 * Only the exact string "True" turns on a side, each with a 0.5 pen.
	 */
	private void setBorders(JRDesignTextField jrText, QuickReportObjectsBuilder.ReportObject qrElement) throws Exception {
		float lineWidth = 0.5F;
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

	/**
	 * Gathers styles from the element's ancestors down to the element itself, then applies them.
	 */
	private void setFontStyle(JRDesignTextElement textElement, QuickReportObjectsBuilder.ReportObject qrTextElement) {
		Map styles = new HashMap();
		putStyles(styles, qrTextElement);
		String fontName = (String) styles.get("fontName");
		Integer fontSize = (Integer) styles.get("fontSize");
		Boolean isBold = (Boolean) styles.get("isBold");
		Boolean isItalic = (Boolean) styles.get("isItalic");
		Boolean isUnderline = (Boolean) styles.get("isUnderline");
		setFontStyle(textElement, fontName, fontSize, isBold, isItalic, isUnderline);
	}

	/**
	 * Recursing into the parent first lets a child's name and size overwrite inherited ones. Bold,
	 * italic and underline are only ever set to TRUE, so a child cannot switch off an inherited
	 * style.
	 */
	private void putStyles(Map styles, QuickReportObjectsBuilder.ReportObject qrElement) {
		QuickReportObjectsBuilder.ReportObject parent = null;
		if ((parent = qrElement.getParent()) != null){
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
		if(qrElement.hasFontStyle("fsBold")) {
			styles.put("isBold", Boolean.TRUE);
		}
		if(qrElement.hasFontStyle("fsItalic")) {
			styles.put("isItalic", Boolean.TRUE);
		}
		if(qrElement.hasFontStyle("fsUnderline")) {
			styles.put("isUnderline", Boolean.TRUE);
		}
	}

	/**
	 * Null values leave the element's defaults untouched. The PDF key ignores underline: Arial
	 * bold italic gives "Arial-Bold-Italic", mapped to arialbi.ttf, and no name with bold gives
	 * "Courier New-Bold", mapped to courbd.ttf.
	 */
	private void setFontStyle(final JRDesignTextElement textElement, final String fontName, final Integer fontSize, final Boolean isBold, final Boolean isItalic, final Boolean isUnderline) {

		if (fontSize != null) {
			textElement.setFontSize(fontSize);
		}
		if (fontName != null) {
			textElement.setFontName(fontName);
		}
		if(isBold != null) {
			textElement.setBold(isBold);
		}
		if(isItalic != null) {
			textElement.setItalic(isItalic);
		}
		if(isUnderline != null) {
			textElement.setUnderline(isUnderline);
		}
		final StringBuffer fontNameBuf = new StringBuffer();
		fontNameBuf.append(fontName != null ? fontName : DEFAULT_FONT_NAME);
		if(isBold != null && isBold) {
			fontNameBuf.append("-Bold");
		}
		if(isItalic != null && isItalic) {
			fontNameBuf.append("-Italic");
		}
		// Every text element this class builds is marked PDF-embedded, even when the key finds no
		// font.
		textElement.setPdfEmbedded(true);
		textElement.setPdfFontName(FONT_NAMES.get(fontNameBuf.toString()));
	}
}
