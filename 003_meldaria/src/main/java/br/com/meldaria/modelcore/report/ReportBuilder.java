/*
 * Builds a tabular PDF report at runtime on top of a JasperReports XML template. Callers register
 * columns, optional groups, parameters, summed variables and a query, then compile() writes
 * fields, titles, group headers, record counts and totals into the loaded design and compiles it.
 * A column's pixel width comes from its character size through buildWidthFactor. A column that
 * would cross the printable width wraps onto a new line, which makes the column header and detail
 * bands taller. Every buildPDF overload compiles lazily on first use and caches the result, so all
 * configuration calls must come before the first compile or fill.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.JRDataSetMeldaria;

import com.meldaria.util.JasperReportsUtils;
import com.meldaria.util.StringUtils;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRLine;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFont;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Layout settings below are read by compile() and its helpers; the constructor sets their
 * defaults, and the setters only take effect if called before compile().
 */
public class ReportBuilder implements Serializable, MGEReport.JasperReportsBuilder {

	/**
	 * Per-group bookkeeping: the design group, the extra fields printed in its header, and its
	 * index. The index is the group count at registration and offsets the group's header and
	 * footer content by index * columnsGap pixels.
	 */
	private static class GroupInfo implements Serializable {
		Collection headerFields;
		JRDesignGroup group;
		int index;
	}

	/**
	 * One report column, keyed by field name. When expression is set it replaces $F{fieldName} in
	 * detail cells and in the group break expression. expressaoCampo and tabelas are read only by
	 * isCampoHora, for the data dictionary lookup.
	 */
	public static class Column implements Serializable {

		/**
		 * These byte values go unchanged into setTextAlignment, so they must match the engine's
		 * horizontal alignment codes for left, center and right.
		 */
		public static final byte ALIGN_LEFT = 1;

		public static final byte ALIGN_CENTER = 2;

		public static final byte ALIGN_RIGHT = 3;

		private Class type;
		private Expression expression;

		private String expressaoCampo;

		private String fieldName;
		private String mask;
		private String tabelas;
		private String title;
		/**
		 * When true and totals are enabled, addSum adds report and group totals, but only if the
		 * type is BigDecimal.
		 */
		private boolean sum;
		private byte align = ALIGN_CENTER;

		/**
		 * Width in characters; it feeds (size + labelFontGap) * buildWidthFactor(size) for the
		 * data cell and the title width calculation.
		 */
		private int size;

		public Column(String title, String fieldName, Class type) {
			this.title = title;
			this.fieldName = fieldName;
			this.type = type;
		}

		public Expression getExpression() {
			return expression;
		}

		public String getExpressaoCampo() {
			return expressaoCampo;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getTabelas() {
			return tabelas;
		}

		public Class getType() {
			return type;
		}

		public void setAlign(byte align) {
			this.align = align;
		}

		public void setExpression(Expression expression) {
			this.expression = expression;
		}

		public void setExpressaoCampo(String expressaoCampo) {
			this.expressaoCampo = expressaoCampo;
		}

		public void setMask(String mask) {
			this.mask = mask;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public void setSum(boolean sum) {
			this.sum = sum;
		}

		public void setTabelas(String tabelas) {
			this.tabelas = tabelas;
		}

		public void setType(Class type) {
			this.type = type;
		}
	}

	/**
	 * Raw expression text plus its value class, used instead of a plain field reference.
	 */
	public static class Expression implements Serializable {
		private Class type;
		private String text;

		public Expression(String text, Class type) {
			this.text = text;
			this.type = type;
		}

		public String getText() {
			return text;
		}

		public Class getType() {
			return type;
		}
	}

	/**
	 * Maps a font key (family plus optional "-bold") to a bundled TrueType resource. buildFont
	 * only ever produces these four keys, so its lookup always finds a path.
	 */
	private static Map fonts = new HashMap();
	static {
		fonts.put("arial-bold", "br/com/meldaria/modelcore/report/font/arialbd.ttf");
		fonts.put("arial", "br/com/meldaria/modelcore/report/font/arial.ttf");
		fonts.put("courier-bold", "br/com/meldaria/modelcore/report/font/courbd.ttf");
		fonts.put("courier", "br/com/meldaria/modelcore/report/font/cour.ttf");
	}

	/**
	 * Flips between 0 and 1 by XOR in debug mode, picking alternating entries of color for
	 * neighbouring elements.
	 */
	int colorIndex;
	private JRDesignFont columnFont;
	private JRDesignFont columnHeaderFont;
	private JasperDesign design;

	private JasperReport compiledReport;
	private Map columns;

	/**
	 * Maps each field shown in a group header to its group name; compile() does not lay these
	 * fields out as detail columns.
	 */
	private Map groupHeaderColumns;

	/**
	 * Keyed by the grouping column's field name. As a HashMap, its iteration order, and therefore
	 * the order of footer elements and group sums, is unspecified.
	 */
	private Map groups;

	private String reportFontName;

	private Color[] color;

	private boolean debug;
	private boolean showDetail;
	private boolean showRegisterCount;
	private boolean showTotals;

	/**
	 * Base pixels per character; must stay strictly between 0 and 10 so the divisor in
	 * buildWidthFactor is positive.
	 */
	private double widthFactor;

	/**
	 * Height of one layout line. New bands start at this height, and each wrapped column line adds
	 * this much to the header, detail and footer bands.
	 */
	private int bandHeigth;

	private int columnsGap;

	private int fontSize;

	private int labelFontGap;

	private int textHeight;

	/**
	 * Sum variables from registryVars waiting for a group reset. The next addGroup call binds them
	 * to its group and clears the list, so the order of calls decides which group resets them.
	 */
	private Collection<JRDesignVariable> variablesZerarQuebra;

	/*
	 * Utilizado para registrar automaticamente uma logomarca por cima do cabeçalho
	 */

	public void adicionarLogo(ReportExtraParams params) throws Exception {
		// The template's page header must hold text fields with the keys textField-6, -4, -7 and
		// -1. A missing key gives null here and a NullPointerException further down.
		JRDesignBand pageHeader = (JRDesignBand) design.getPageHeader();
		JRDesignTextField nomeModuloField = (JRDesignTextField) pageHeader.getElementByKey("textField-6");
		JRDesignTextField nomeRelatorioField = (JRDesignTextField) pageHeader.getElementByKey("textField-4");
		JRDesignTextField filtroField = (JRDesignTextField) pageHeader.getElementByKey("textField-7");
		JRDesignTextField pgNumberField = (JRDesignTextField) pageHeader.getElementByKey("textField-1");

		// The three size attributes must be integer strings; Integer.parseInt throws
		// NumberFormatException for a null or non-numeric value.
		int height = Integer.parseInt(params.getAttribute("AlturaLogomarca"));
		int width = Integer.parseInt(params.getAttribute("LarguraLogomarca"));
		int xGap = Integer.parseInt(params.getAttribute("DistanciaLogomarca"));
		// The page-number field's x is the right limit for the shifted titles. The titles start
		// right of the logo plus the gap; for example, width 80 and gap 10 put them at x 90.
		int maxXPosition = pgNumberField.getX();
		int startXPosition = width + xGap;

		// The header takes the logo's height, and the filter field moves to start just below the
		// logo.
		pageHeader.setHeight(height);

		filtroField.setY(height);

		nomeModuloField.setX(startXPosition);
		nomeRelatorioField.setX(startXPosition);

		// Both titles are narrowed to the space between startXPosition and the page-number field
		// only when the module title would reach past that field. For example, start 90 and limit
		// 500 give width 410. Titles that already fit keep their width.
		if (nomeModuloField.getX() + nomeModuloField.getWidth() > maxXPosition) {
			nomeModuloField.setWidth(maxXPosition - startXPosition);
			nomeRelatorioField.setWidth(maxXPosition - startXPosition);
		}

		JRDesignImage logo = new JRDesignImage(design);
		JRDesignExpression pathExpression = new JRDesignExpression();
		pathExpression.setValueClass(String.class);
		// Wrapping the path in double quotes makes the image expression evaluate to a String
		// literal.
		pathExpression.setText(new StringBuilder("" + '"').append(params.getLogoFilePath()).append('"').toString());
		logo.setExpression(pathExpression);
		logo.setX(0);
		logo.setY(0);
		logo.setHeight(height);
		logo.setWidth(width);
		// CLIP shows the image at its natural size cut to the box; FILL_FRAME stretches it to fill
		// the box.
		logo.setScaleImage(params.isClipImage() ? ScaleImageEnum.CLIP : ScaleImageEnum.FILL_FRAME);
		pageHeader.addElement(logo);
	}

	/**
	 * Loads the JRXML template, which must provide the page header, column header and detail
	 * section used later. Defaults: font size 7, text height 12, band height 14, gap 5, width
	 * factor 6, with detail rows, record counts and totals all shown.
	 */
	public ReportBuilder(InputStream templateStream) throws Exception {
		design = JRXmlLoader.load(templateStream);
		columns = new LinkedHashMap();
		groups = new HashMap();
		groupHeaderColumns = new HashMap();
		fontSize = 7;
		textHeight = 12;
		bandHeigth = 14;
		columnsGap = 5;
		widthFactor = 6;
		labelFontGap = 1;
		color = new Color[] { Color.BLUE, Color.YELLOW };
		showDetail = true;
		showRegisterCount = true;
		showTotals = true;
	}

	/**
	 * Adds one BigDecimal SUM variable per map entry, taking the variable name from the key and
	 * the expression text from the value. Names listed in fieldNamesZerarQuebra are queued so the
	 * next addGroup resets them at that group; a null collection queues none. Unqueued sums keep
	 * the engine's default report-level reset.
	 */
	public void registryVars(Map<String, String> vars, Collection<String> fieldNamesZerarQuebra) throws Exception {
		for (Iterator ite = vars.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			JRDesignExpression expression = new JRDesignExpression();
			expression.setText((String) entry.getValue());
			expression.setValueClass(BigDecimal.class);
			JRDesignVariable variable = new JRDesignVariable();
			variable.setCalculation(JRVariable.CALCULATION_SUM);
			variable.setValueClass(BigDecimal.class);
			variable.setName((String) entry.getKey());
			variable.setExpression(expression);
			if (fieldNamesZerarQuebra != null) {
				if (fieldNamesZerarQuebra.contains(entry.getKey())) {
					if (variablesZerarQuebra == null)
						variablesZerarQuebra = new ArrayList<JRDesignVariable>();

					variablesZerarQuebra.add(variable);
				}
			}

			// Names already defined in the design are skipped, because addVariable rejects a
			// duplicate name with a JRException.
			if (!design.getVariablesMap().containsKey(variable.getName()))
				design.addVariable(variable);

		}
	}

	/**
	 * LinkedHashMap insertion order sets the left-to-right column order. Re-adding a field name
	 * replaces the column but keeps its original position.
	 */
	public void addColumn(Column col) {
		columns.put(col.fieldName, col);
	}

	/**
	 * The column must already be registered. The group is named group_<field> and breaks on the
	 * column's custom expression or its field; its header band is reprinted on each page and stays
	 * empty until compile() fills it. Groups enter the design in call order, so the first call is
	 * the outermost break.
	 */
	public void addGroup(String columnId, Collection headerFields, boolean startNewPage) throws Exception {

		// ADICIONA SOMENTE O GROUP
		Column col = (Column) columns.get(columnId);
		if (col == null) {
			throw new IllegalArgumentException("Coluna não existe: " + columnId);
		}

		JRDesignGroup group = new JRDesignGroup();

		String groupName = new StringBuilder().append("group_").append(col.fieldName).toString();

		group.setName(groupName);
		group.setStartNewPage(startNewPage);

		if (col.expression != null) {
			group.setExpression(buildExpressao(col.expression.text, col.expression.type.getName()));
		} else {
			group.setExpression(
					buildExpressao(new StringBuilder().append("$F{").append(col.fieldName).append("}").toString(),
							col.type.getName()));
		}
		group.setReprintHeaderOnEachPage(true);

		JRDesignBand header = buildBand();

		((JRDesignSection) group.getGroupHeaderSection()).addBand(header);

		design.addGroup(group);

		GroupInfo ginfo = new GroupInfo();

		// The index is the count before insertion, so the first group gets 0 and the second 1;
		// compile() and the footer code multiply it by columnsGap to indent.
		ginfo.index = groups.size();
		ginfo.group = group;
		ginfo.headerFields = headerFields == null ? new ArrayList() : headerFields;

		// Header fields are mapped to this group so compile() draws them in the group header; a
		// field listed by two groups ends up mapped to the later one.
		for (Iterator ite = ginfo.headerFields.iterator(); ite.hasNext();) {
			groupHeaderColumns.put(ite.next(), groupName);
		}

		groups.put(col.fieldName, ginfo);

		/*Realiza a inicializacao de variaveis para zerar quebra*/
		if (variablesZerarQuebra != null) {
			// Each queued variable now resets whenever this group's value changes. Clearing the
			// list stops later groups from rebinding them.
			for (JRDesignVariable variable : variablesZerarQuebra) {
				variable.setResetType(ResetTypeEnum.GROUP);
				variable.setResetGroup(group);
			}
			variablesZerarQuebra.clear();
		}
	}

	/**
	 * Declares a parameter whose value is expected in the params map given to buildPDF; the design
	 * rejects a second parameter with the same name.
	 */
	public void addParameter(String paramName, Class type) throws Exception {
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName(paramName);
		parameter.setValueClassName(type.getName());
		design.addParameter(parameter);
	}

	/**
	 * Compiles on first use, then lets the engine run the design's query over con and exports
	 * straight to PDF. Unlike the data-source overload, this one has no check for an empty result.
	 */
	public byte[] buildPDF(Map params, Connection con) throws Exception {
		if (compiledReport == null) {
			compile();
		}

		// A null map is replaced so the fill always receives a map.
		if (params == null) {
			params = new HashMap();
		}

		ReportUtil.setMaxPages(compiledReport);
		JasperPrint print = JasperFillManager.fillReport(compiledReport, params, con);

		return JasperExportManager.exportReportToPdf(print);
	}

	/**
	 * Before the first compile, the result-set metadata overrides the type of each registered
	 * column whose name exactly matches a result column, so fields are declared with the real JDBC
	 * types. Columns absent from the result keep their constructor type. Once compiled, the step
	 * is skipped because types are fixed in the cached report.
	 */
	@Override
	public byte[] buildPDF(Map params, JRDataSetMeldaria dataSource) throws Exception {

		if (compiledReport == null) {
			ResultSetMetaData data = dataSource.getResultSetMetaData();
			for (int i = 1; i <= data.getColumnCount(); i++) {
				String columnName = data.getColumnName(i);
				if (columns.containsKey(columnName)) {
					Column col = (Column) columns.get(columnName);
					// For example, a DECIMAL column becomes BigDecimal and a TIMESTAMP column
					// becomes Timestamp.
					Class tipoCampo = getType(data.getColumnType(i));
					col.setType(tipoCampo);
				}
			}
		}
		// The cast selects the JRDataSource overload rather than calling this method again.
		return buildPDF(params, (JRDataSource)dataSource);
	}
	
	
	/**
	 * Compiles once if needed, so the returned design already holds every generated field, band
	 * and variable.
	 */
	@Override
	public JasperDesign getDesign(ResultSetMetaData metaData) throws Exception {
		if(compiledReport == null){
			compile();
		}
		return design;
	}
	
	/**
	 * Every numeric code listed, including INTEGER and FLOAT, becomes BigDecimal; DATE and
	 * TIMESTAMP become Timestamp. Any other code, such as BIGINT, TIME or CHAR, falls to String.
	 */
	private Class getType(int tipoBanco){
		Class returnValue = null;
        switch (tipoBanco) {
            case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL:
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.FLOAT:
            case java.sql.Types.DOUBLE:
                returnValue = BigDecimal.class;
                break;
            case java.sql.Types.DATE:
            case java.sql.Types.TIMESTAMP:
                returnValue = Timestamp.class;
                break;

            default:
                returnValue = String.class;
                break;
        }
        return returnValue;
	}

	/**
	 * Compiles on first use, fills from the data source, and exports with the lower-level PDF
	 * exporter so encoding and line-break options can be set.
	 */
	public byte[] buildPDF(Map params, JRDataSource dataSource) throws Exception {

		if (compiledReport == null) {
			compile();
		}

		ReportUtil.setMaxPages(compiledReport);

		if (params == null) {
			params = new HashMap();
		}

		JasperPrint print = JasperFillManager.fillReport(compiledReport, params, dataSource);

		// A fill that produced no pages goes to MGEModelException.throwMe with a user message
		// instead of being exported.
		if (print != null && print.getPages().size() == 0)
			MGEModelException.throwMe(new Exception("O relatório solicitado não retornou registros."));

		// 2048 is only the starting capacity; the buffer grows as the PDF is written.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);

		JRPdfExporter exp = new JRPdfExporter();

		// PARAMETERS_OVERRIDE_REPORT_HINTS makes these exporter settings win over any matching
		// properties set on the report itself.
		exp.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, "ISO-8859-1");
		exp.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);
		exp.setParameter(JRPdfExporterParameter.PARAMETERS_OVERRIDE_REPORT_HINTS, Boolean.TRUE);
		exp.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exp.setParameter(JRExporterParameter.OUTPUT_STREAM, bout);

		exp.exportReport();

		return bout.toByteArray();
	}

	/**
	 * Builds the fonts, the detail band and the record counts, then walks the columns in insertion
	 * order. Plain columns are placed left to right, wrapping when the printable width is
	 * exceeded; grouping columns go into their group header together with their extra header
	 * fields. It must run after all addColumn, addGroup and registryVars calls, and only once,
	 * since a second pass would add fields and variables with names that already exist.
	 */
	public void compile() throws Exception {
		// Fonts are built here, so setReportFontName and setFontSize calls made before compile
		// take effect.
		columnFont = buildFont(fontSize, false);
		columnHeaderFont = buildFont(fontSize, true);
		// detailY and headerY hold the y of the current layout line in the detail and
		// column-header bands; headerY starts at 2 to leave a small top margin, and line counts
		// layout lines from 1.
		int detailY = 0;
		int headerY = 2;
		int line = 1;

		int lastDetailColumnX2 = 0;

		// Printable width is the page width minus both margins; for example, 595 minus 20 and 20
		// gives 555.
		int detailWidth = design.getPageWidth() - (design.getLeftMargin() + design.getRightMargin());

		JRDesignBand columnHeaderBand = (JRDesignBand) design.getColumnHeader();

		JRDesignBand detailBand = null;

		// With details shown, a fresh band replaces the template's detail band. Otherwise the
		// template's first detail band is collapsed to height 0, so only headers, counts and
		// totals print.
		if (showDetail) {
			detailBand = buildBand();
			design.setDetail(detailBand);
		} else {
			JRBand[] bands = design.getDetailSection().getBands();

			((JRDesignBand) (bands[0])).setHeight(0);
		}

		// Counts are added before the column loop and before addSum, so they take the first footer
		// line and addSum places group sums one line below.
		if (showRegisterCount) {
			addRegisterCountToSumary();
			addRegisterCountToGroups();
		}

		for (Iterator ite = columns.entrySet().iterator(); ite.hasNext();) {

			Column col = (Column) ((Map.Entry) ite.next()).getValue();

			// Header-only fields are skipped here; their field declaration is added when their
			// group's column is processed.
			if (groupHeaderColumns.containsKey(col.fieldName)) {
				continue;
			}

			// Example with size 10, gap 1, factor 6: 6 + 10/24 = 6.4167, and (10 + 1) * 6.4167 =
			// 70.58, truncated to 70 pixels.
			int width = (int) ((col.size + labelFontGap) * buildWidthFactor(col.size));

			GroupInfo ginfo = (GroupInfo) groups.get(col.fieldName);

			if (ginfo == null) {
				// The first column starts at columnsGap because lastDetailColumnX2 begins at 0.
				int x = lastDetailColumnX2 + columnsGap;

				JRDesignStaticText titleElem = buildColumnTitle(col);

				// The column's slot is the wider of the data width and the title width.
				int detailColumnWidth = Math.max(width, titleElem.getWidth());

				if ((x + detailColumnWidth) > detailWidth) {
					x = 0;
					line++;
					columnHeaderBand.setHeight((bandHeigth * line) + 1);
					JRElement linhaBottom = columnHeaderBand.getElementByKey("line-1");
					if (linhaBottom != null) {
						((JRDesignLine) linhaBottom).setY(columnHeaderBand.getHeight() - 1);
					}

					headerY += bandHeigth;
					detailY += bandHeigth;

					if (showDetail)
						detailBand.setHeight((bandHeigth * line));

				}

				// The field is declared with the column's current type, so the metadata pass in
				// the JRDataSetMeldaria overload must already have run for result-set types to
				// apply.
				design.addField(buildField(col));

				titleElem.setX(x);
				titleElem.setY(headerY);
				titleElem.setTextAlignment(col.align);

				columnHeaderBand.addElement(titleElem);

				// Left-aligned titles stretch to 2 pixels short of the printable edge. The detail
				// cell below copies this width, while lastDetailColumnX2 still advances by
				// detailColumnWidth.
				if (col.align == Column.ALIGN_LEFT) {
					titleElem.setWidth(detailWidth - titleElem.getX() - 2);
				}
				if (showDetail) {
					JRDesignTextField columnField = buildColumnField(col);

					columnField.setX(x);
					columnField.setY(detailY);
					columnField.setTextAlignment(col.align);
					// The detail cell takes its title's width rather than the data width set by
					// buildColumnField.
					columnField.setWidth(titleElem.getWidth());
					detailBand.addElement(columnField);
				}
				// Totals use the column's x, its slot width and its line, so each sum sits under
				// its column on the same wrapped line.
				if (showTotals) {
					if (col.sum) {
						addSum(col, x, detailColumnWidth, line);
					}

				}

				lastDetailColumnX2 = x + detailColumnWidth;
			} else {

				// A grouping column's title and value, followed by each extra header field's pair,
				// are laid out in one row of its group header, starting at an indent of index *
				// columnsGap.
				JRDesignBand groupHeaderBand = (JRDesignBand) ginfo.group.getGroupHeader();

				int x = ginfo.index * columnsGap;

				Collection headerColumns = new ArrayList();
				headerColumns.add(col.fieldName);
				headerColumns.addAll(ginfo.headerFields);

				for (Iterator ite2 = headerColumns.iterator(); ite2.hasNext();) {
					String colName = (String) ite2.next();
					Column headerColumn = (Column) columns.get(colName);

					if (headerColumn == null) {
						throw new IllegalArgumentException("Coluna não existe: " + colName);
					}

					JRDesignStaticText titleElem = buildColumnTitle(headerColumn, true);

					// Header fields are declared here because the main loop skipped them.
					design.addField(buildField(headerColumn));

					JRDesignTextField columnField = buildColumnField(headerColumn);

					// Titles get a trailing colon and right alignment, and values left alignment,
					// so each pair reads as label then value; x advances by each element's width
					// plus the gap.
					titleElem.setText(titleElem.getText() + ":");
					titleElem.setX(x);
					titleElem.setY(1);
					titleElem.setTextAlignment(Column.ALIGN_RIGHT);

					groupHeaderBand.addElement(titleElem);

					x += titleElem.getWidth() + columnsGap;
					columnField.setX(x);
					columnField.setY(1);
					columnField.setTextAlignment(Column.ALIGN_LEFT);

					groupHeaderBand.addElement(columnField);

					x += columnField.getWidth() + columnsGap;

				}
			}
		}

		// The property and the profile choose how JasperReportsUtils compiles the design; the
		// profile's environment follows ApplicationProfileManager.
		design.setProperty("sankhyaw.usejdtcompiler", "true");
		JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
		reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW()
				? JasperReportsUtils.JasperReportProfile.Environment.JIVA
				: JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
		// The cached compiled report is what every later buildPDF call uses, so later
		// configuration is not picked up.
		compiledReport = JasperReportsUtils.compileReport(design, reportProfile);
	}

	public int getLabelFontGap() {
		return labelFontGap;
	}

	public String getReportFontName() {
		return reportFontName;
	}

	public double getWidthFactor() {
		return widthFactor;
	}

	public void setColumnsGap(int columnsGap) {
		this.columnsGap = columnsGap;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setLabelFontGap(int labelFontGap) {
		this.labelFontGap = labelFontGap;
	}

	/**
	 * Replaces the design's query; only the Connection overload of buildPDF runs it, since a
	 * supplied data source takes its place.
	 */
	public void setQuery(String query) {
		JRDesignQuery q = new JRDesignQuery();
		q.setText(query);
		design.setQuery(q);
	}

	public void setReportFontName(String reportFontName) {
		// Stored through StringUtils.getEmptyAsNull; a null name makes buildFont use courier.
		this.reportFontName = StringUtils.getEmptyAsNull(reportFontName);
	}

	public void setShowDetail(boolean showDetail) {
		this.showDetail = showDetail;
	}

	public void setShowRegisterCount(boolean showRegisterCount) {
		this.showRegisterCount = showRegisterCount;
	}

	public void setShowTotals(boolean showTotals) {
		this.showTotals = showTotals;
	}

	public void setTextHeight(int textHeight) {
		this.textHeight = textHeight;
	}

	public void setWidthFactor(double widthFactor) {
		this.widthFactor = widthFactor;
	}

	/**
	 * For each group, ensures a footer band exists, then adds a "Registros impressos:" label, a
	 * group-reset COUNT variable and a seven-digit field showing it. Because groups is keyed by
	 * field name, element keys and variable names carry that field name.
	 */
	private void addRegisterCountToGroups() throws Exception {

		if (groups.isEmpty())
			return;

		for (Iterator ite = groups.entrySet().iterator(); ite.hasNext();) {

			Map.Entry entry = (Map.Entry) ite.next();

			String groupName = (String) entry.getKey();
			GroupInfo ginfo = (GroupInfo) entry.getValue();

			JRDesignBand groupFooter = (JRDesignBand) ginfo.group.getGroupFooter();

			// The footer content is indented by the group's index, matching the header indent.
			int x = ginfo.index * columnsGap;

			if (groupFooter == null) {
				groupFooter = buildBand();

				ginfo.group.setGroupFooter(groupFooter);
			}

			String text = "Registros impressos:";

			JRDesignStaticText titleElem = new JRDesignStaticText();

			// The label is 20 characters. With defaults, 6 + 20/24 = 6.833, and 21 * 6.833 =
			// 143.5, truncated to 143 pixels.
			int width = (int) ((text.length() + labelFontGap) * buildWidthFactor(text.length()));

			titleElem.setText(text);
			titleElem.setFont(columnHeaderFont);
			titleElem.setKey(
					new StringBuilder().append("lblGroupRegCount_").append(groupName).toString());
			titleElem.setWidth(width);
			titleElem.setHeight(textHeight);
			titleElem.setX(x);
			titleElem.setY(1);
			titleElem.setTextAlignment(Column.ALIGN_LEFT);

			groupFooter.addElement(titleElem);

			String varName = new StringBuilder().append("varGroupRegCount_").append(groupName).toString();

			JRDesignVariable varRegCount = new JRDesignVariable();
			// COUNT counts non-null values; the constant Double 1 is never null, so every record
			// of the group is counted, starting from the initial value 0.
			varRegCount.setCalculation(JRVariable.CALCULATION_COUNT);
			varRegCount.setExpression(buildExpressao("new java.lang.Double(1)", Double.class.getName()));
			varRegCount.setResetType(JRVariable.RESET_TYPE_GROUP);
			varRegCount.setResetGroup(ginfo.group);
			varRegCount.setValueClassName(Double.class.getName());

			varRegCount.setName(varName);
			varRegCount.setInitialValueExpression(buildExpressao("new java.lang.Double(0)", Double.class.getName()));
			design.addVariable(varRegCount);

			String textMask = "#######";

			JRDesignTextField regCountText = new JRDesignTextField();
			// The mask is 7 characters: (7 + 1) * (6 + 7/24) = 50.3, giving 50 pixels.
			width = (int) ((textMask.length() + labelFontGap) * buildWidthFactor(textMask.length()));
			regCountText.setPattern(textMask);

			regCountText.setExpression(
					buildExpressao(new StringBuilder().append("$V{").append(varName).append("}").toString(),
							Double.class.getName()));
			regCountText.setHeight(textHeight);
			regCountText.setWidth(width);
			regCountText.setBlankWhenNull(true);
			regCountText.setFont(columnFont);

			regCountText.setKey(
					new StringBuilder().append("txtGroupRegCount_").append(groupName).toString());
			regCountText.setTextAlignment(Column.ALIGN_LEFT);

			regCountText.setX(titleElem.getX() + titleElem.getWidth() + columnsGap);
			regCountText.setY(1);

			groupFooter.addElement(regCountText);

			// The footer grows only if the count reaches below its current height; with defaults,
			// 1 + 12 = 13 fits in 14.
			groupFooter.setHeight(Math.max((regCountText.getY() + regCountText.getHeight()), groupFooter.getHeight()));
		}
	}

	/*
	 * Adiciona na banda de resumo a quantidade de registros impressos. Esta contagem é global, ou seja, não separa entre diferentes
	 * niveis de grupo
	 */

	private void addRegisterCountToSumary() throws Exception {

		// Creates the summary band when the template has none.
		JRDesignBand summaryBand = (JRDesignBand) design.getSummary();

		if (summaryBand == null) {
			summaryBand = buildBand();
			design.setSummary(summaryBand);
		}

		String text = "Registros impressos:";

		JRDesignStaticText titleElem = new JRDesignStaticText();

		int width = (int) ((text.length() + labelFontGap) * buildWidthFactor(text.length()));

		titleElem.setText(text);
		titleElem.setFont(columnHeaderFont);
		titleElem.setKey("lblSummaryRegCount");
		titleElem.setWidth(width);
		titleElem.setHeight(textHeight);
		titleElem.setX(0);
		titleElem.setY(1);
		titleElem.setTextAlignment(Column.ALIGN_LEFT);

		summaryBand.addElement(titleElem);

		String varName = new StringBuilder().append("varSummaryRegCount").toString();

		// An existing variable with this name is reused; otherwise a report-reset count is added,
		// so the summary shows the total across all groups.
		if (!design.getVariablesMap().containsKey(varName)) {
			JRDesignVariable varRegCount = new JRDesignVariable();
			varRegCount.setCalculation(JRVariable.CALCULATION_COUNT);
			varRegCount.setExpression(buildExpressao("new java.lang.Double(1)", Double.class.getName()));
			varRegCount.setResetType(JRVariable.RESET_TYPE_REPORT);
			varRegCount.setValueClassName(Double.class.getName());

			varRegCount.setName(varName);
			varRegCount.setInitialValueExpression(buildExpressao("new java.lang.Double(0)", Double.class.getName()));
			design.addVariable(varRegCount);
		}

		String textMask = "#######";

		JRDesignTextField regCountText = new JRDesignTextField();
		width = (int) ((textMask.length() + labelFontGap) * buildWidthFactor(textMask.length()));
		regCountText.setPattern(textMask);

		regCountText.setExpression(
				buildExpressao(new StringBuilder().append("$V{").append(varName).append("}").toString(),
						Double.class.getName()));
		regCountText.setHeight(textHeight);
		regCountText.setWidth(width);
		regCountText.setBlankWhenNull(true);
		regCountText.setFont(columnFont);

		regCountText.setKey("txtSummaryRegCount");
		regCountText.setTextAlignment(Column.ALIGN_LEFT);

		// The number sits after the label plus the gap: 0 + 143 + 5 = 148 with defaults.
		regCountText.setX(titleElem.getX() + titleElem.getWidth() + columnsGap);
		regCountText.setY(1);

		summaryBand.addElement(regCountText);
	}

	/**
	 * Non-BigDecimal columns return without totals. For the rest, adds a report-wide SUM shown
	 * under a rule in the last page footer, and one group-reset SUM per group shown in that
	 * group's footer. Time columns are summed as minutes through TimeUtils and turned back into
	 * displayable time.
	 */
	private void addSum(Column col, int x, int width, int line) throws Exception {
		if (!BigDecimal.class.equals(col.type)) {
			return;
		}

		// Banda lastPageFooter
		JRDesignVariable reportSum = new JRDesignVariable();
		reportSum.setCalculation(JRVariable.CALCULATION_SUM);

		// A column counts as a time column when the data dictionary says so or its mask contains a
		// colon; the colon test is the same one buildColumnField uses.
		boolean campoHora = isCampoHora(col) || (col.mask != null && col.mask.indexOf(":") > -1);

		String expressao = new StringBuilder().append("$F{").append(col.fieldName).append("}").toString();
		
		if (campoHora) {
			expressao = new StringBuilder().append("com.meldaria.util.TimeUtils.time2Minutes($F{").append(col.fieldName)
					.append("})").toString();
		}
		reportSum.setExpression(buildExpressao(expressao, col.type.getName()));
																								
		// Report reset and an initial value of 0 make this a grand total.
		reportSum.setResetType(JRVariable.RESET_TYPE_REPORT);
		reportSum.setValueClassName(col.type.getName());
		String varReportSum = new StringBuilder().append("reportsum_").append(col.fieldName).toString();
		reportSum.setName(varReportSum);
		reportSum.setInitialValueExpression(buildExpressao("new java.math.BigDecimal(0)", BigDecimal.class.getName()));
		design.addVariable(reportSum);

		JRDesignTextField reportSumText = buildColumnField(col);
		reportSumText.setKey(new StringBuilder().append("txt_sumreport_").append(col.fieldName).toString());

		expressao = new StringBuilder().append("$V{").append(varReportSum).append("}").toString();
		String typeName = col.type.getName();
		if (campoHora) {
			expressao = new StringBuilder()
					.append("com.meldaria.util.TimeUtils.getDisplayableTime(com.meldaria.util.TimeUtils.minutes2Time($V{")
					.append(varReportSum).append("}))").toString();
			typeName = String.class.getName();
		}

		reportSumText
				.setExpression(buildExpressao(expressao, typeName));

		reportSumText.setTextAlignment(col.align);
		reportSumText.setX(x);
		reportSumText.setY(1 + (bandHeigth * (line - 1)));

		reportSumText.setWidth(width);

		JRDesignBand lastPgFooter = (JRDesignBand) design.getLastPageFooter();

		JRDesignLine sumReportLine = new JRDesignLine();

		sumReportLine.setKey(new StringBuilder().append("line_sumreport").append(col.fieldName).toString());
		sumReportLine.setDirection(JRLine.DIRECTION_TOP_DOWN);
		sumReportLine.setPen((byte) 1);
		sumReportLine.setX(x);
		sumReportLine.setWidth(width);
		sumReportLine.setY(0 + (bandHeigth * (line - 1)));
		sumReportLine.setHeight(0);

		if (lastPgFooter == null) {
			lastPgFooter = buildBand();
			design.setLastPageFooter(lastPgFooter);
		}

		lastPgFooter.setHeight(Math.max(lastPgFooter.getHeight(), (bandHeigth * line) + 2));

		lastPgFooter.addElement(sumReportLine);
		lastPgFooter.addElement(reportSumText);

		if (groups.isEmpty())
			return;

		int y = 1 + (bandHeigth * (line - 1)) + (showRegisterCount ? bandHeigth : 0);

		for (Iterator ite = groups.entrySet().iterator(); ite.hasNext();) {

			JRDesignVariable groupSum = new JRDesignVariable();

			Map.Entry entry = (Map.Entry) ite.next();

			String groupName = (String) entry.getKey();
			GroupInfo ginfo = (GroupInfo) entry.getValue();

			// The name joins the group key and the field, so each group and column pair has its
			// own variable.
			String varGroupSum = new StringBuilder().append("groupsum_").append(groupName).append("_")
					.append(col.fieldName).toString();
			// campos de hora sao somados em minutos, como no total do relatorio
			String expressaoSoma = new StringBuilder().append("$F{").append(col.fieldName).append("}").toString();
			if (campoHora) {
				expressaoSoma = new StringBuilder().append("com.meldaria.util.TimeUtils.time2Minutes($F{")
						.append(col.fieldName).append("})").toString();
			}
			groupSum.setCalculation(JRVariable.CALCULATION_SUM);
			groupSum.setExpression(buildExpressao(expressaoSoma, col.type.getName()));
			groupSum.setResetType(JRVariable.RESET_TYPE_GROUP);
			groupSum.setResetGroup(ginfo.group);
			groupSum.setValueClassName(col.type.getName());
			groupSum.setName(varGroupSum);
			groupSum.setInitialValueExpression(
					buildExpressao("new java.math.BigDecimal(0)", BigDecimal.class.getName()));
			design.addVariable(groupSum);

			JRDesignLine sumGroupLine = new JRDesignLine();

			sumGroupLine.setKey(new StringBuilder().append("line_sumgroup").append(groupName).append("_")
					.append(col.fieldName).toString());
			sumGroupLine.setDirection(JRLine.DIRECTION_TOP_DOWN);
			sumGroupLine.setPen((byte) 1);
			sumGroupLine.setX(x);
			sumGroupLine.setWidth(width);
			sumGroupLine.setY(y - 1);
			sumGroupLine.setHeight(0);

			JRDesignTextField groupSumText = buildColumnField(col);

			groupSumText.setKey(
					new StringBuilder().append("txt_sumgroup_").append(groupName).append("_").append(col.fieldName)
							.toString());

			expressao = new StringBuilder().append("$V{").append(varGroupSum).append("}").toString();
			 typeName = col.type.getName();
			if (campoHora) {
				expressao = new StringBuilder().append(
						"com.meldaria.util.TimeUtils.getDisplayableTime(com.meldaria.util.TimeUtils.minutes2Time($V{")
						.append(varGroupSum).append("}))")
						.toString();
				typeName = String.class.getName();
			}

			groupSumText.setExpression(buildExpressao(expressao, typeName));

			groupSumText.setTextAlignment(col.align);
			groupSumText.setX(x);
			groupSumText.setY(y);

			groupSumText.setWidth(width);

			JRDesignBand groupFooter = (JRDesignBand) ginfo.group.getGroupFooter();

			if (groupFooter == null) {
				groupFooter = buildBand();
				groupFooter.setHeight((bandHeigth * line) + 2);
				ginfo.group.setGroupFooter(groupFooter);
			} else if(showRegisterCount){
				groupFooter.setHeight(Math.max(bandHeigth*(line+1) + 2, groupFooter.getHeight()));
			}

			groupFooter.addElement(sumGroupLine);
			groupFooter.addElement(groupSumText);

			
			// The footer always reaches at least the bottom of the sum text, for example 15 + 12 =
			// 27.
			groupFooter.setHeight(Math.max((groupSumText.getY() + groupSumText.getHeight()), groupFooter.getHeight()));
			
		}
	}

	/**
	 * A new band is one layout line tall; STRETCH lets it split across pages only when its content
	 * stretches.
	 */
	private JRDesignBand buildBand() {
		JRDesignBand band = new JRDesignBand();
		band.setHeight(bandHeigth);
		band.setSplitType(SplitTypeEnum.STRETCH);

		return band;
	}

	/**
	 * Builds a data cell at the column's data width. A mask containing a colon marks a time value:
	 * it is cast to BigDecimal and formatted to a String by TimeUtils.getDisplayableTime, with no
	 * pattern set. Any other mask becomes the display pattern. A custom expression takes
	 * precedence over $F{field}.
	 */
	private JRDesignTextField buildColumnField(Column col) throws Exception {
		JRDesignTextField columnField = new JRDesignTextField();
		int width = (int) ((col.size + labelFontGap) * buildWidthFactor(col.size));

		boolean campoHora = false;

		if (col.mask != null) {
			if (col.mask.indexOf(":") > -1) {
				campoHora = true;
			} else {
				columnField.setPattern(col.mask);
			}
		}

		if (col.expression != null) {
			
			if(campoHora){
				StringBuffer wrapper = new StringBuffer("com.meldaria.util.TimeUtils.getDisplayableTime((BigDecimal)");
				wrapper.append(col.expression.text).append(")");
				columnField.setExpression(buildExpressao(wrapper.toString(), String.class.getName()));
			}
			else{
				columnField.setExpression(buildExpressao(col.expression.text, col.expression.type.getName()));
			}
			
		} else {

			if (campoHora) {
				StringBuffer wrapper = new StringBuffer("com.meldaria.util.TimeUtils.getDisplayableTime((BigDecimal)");
				wrapper.append(new StringBuilder().append("$F{").append(col.fieldName).append("}").toString()).append(")");

				columnField.setExpression(buildExpressao(wrapper.toString(), String.class.getName()));
			} else {
				columnField.setExpression(
						buildExpressao(new StringBuilder().append("$F{").append(col.fieldName).append("}").toString(),
								col.type.getName()));

			}
		}
		columnField.setHeight(textHeight);
		columnField.setWidth(width);
		columnField.setBlankWhenNull(true);
		columnField.setFont(columnFont);

		// The data_<field> key is shared by every cell built here; addSum gives its copies their
		// own keys.
		columnField.setKey(new StringBuilder().append("data_").append(col.fieldName).toString());

		// In debug mode, backgrounds alternate between the two colors so adjacent cells can be
		// told apart.
		if (debug) {
			columnField.setBackcolor(color[colorIndex]);
			columnField.setMode(JRDesignTextField.MODE_OPAQUE);
			colorIndex ^= 1;
		}

		columnField.setMode(JRDesignTextField.MODE_OPAQUE);

		return columnField;
	}

	private JRDesignStaticText buildColumnTitle(Column col) {
		return buildColumnTitle(col, false);
	}

	/**
	 * The width in characters is title length + 2 for group-header labels, leaving room for the
	 * added colon; otherwise it is the larger of title length and size, plus 1. For example, title
	 * "Total" with size 10 gives 11, and (11 + 1) * (6 + 11/24) = 77.5, truncated to 77 pixels.
	 */
	private JRDesignStaticText buildColumnTitle(Column col, boolean useTitleWidth) {
		JRDesignStaticText titleElem = new JRDesignStaticText();
		int colWidth = (useTitleWidth ? col.title.length() + 1 : Math.max(col.title.length(), col.size)) + 1;
		int width = (int) ((colWidth + labelFontGap) * buildWidthFactor(colWidth));

		titleElem.setText(col.title);
		titleElem.setFont(columnHeaderFont);
		titleElem.setKey(new StringBuilder().append("title_").append(col.fieldName).toString());
		titleElem.setWidth(width);
		titleElem.setHeight(textHeight);

		if (debug) {
			titleElem.setBackcolor(color[colorIndex]);
			titleElem.setMode(JRDesignStaticText.MODE_OPAQUE);
			colorIndex ^= 1;
		}

		titleElem.setMode(JRDesignStaticText.MODE_OPAQUE);

		return titleElem;
	}

	private JRDesignExpression buildExpressao(String exp, String className) {
		JRDesignExpression expression = new JRDesignExpression();
		expression.setText(exp);
		expression.setValueClassName(className);
		return expression;
	}

	/**
	 * The field takes the column's current type, so setType calls must happen before compile.
	 */
	private JRDesignField buildField(Column col) {
		JRDesignField designField = new JRDesignField();
		designField.setName(col.fieldName);
		designField.setValueClassName(col.type.getName());
		return designField;
	}

	/**
	 * Picks arial when the configured name contains "arial" in any case, courier when it contains
	 * "courier", and courier otherwise; bold adds "-bold". The resource path serves as both the
	 * font name and the PDF font name, with embedding on.
	 */
	private JRDesignFont buildFont(int tamanho, boolean negrito) {

		StringBuffer fontName = new StringBuffer();

		if (reportFontName != null) {
			if (reportFontName.toLowerCase().indexOf("arial") > -1) {
				fontName.append("arial");
			} else if (reportFontName.toLowerCase().indexOf("courier") > -1) {
				fontName.append("courier");
			}
		}

		if (fontName.length() == 0) {
			fontName.append("courier");
		}

		if (negrito) {
			fontName.append("-bold");
		}

		String fontPath = (String) fonts.get(fontName.toString());

		JRDesignFont fonte = new JRDesignFont();

		fonte.setFontName(fontPath);
		fonte.setPdfFontName(fontPath);
		fonte.setPdfEmbedded(true);
		fonte.setFontSize(tamanho);
		fonte.setBold(negrito);

		return fonte;
	}

	/**
	 * The factor rises with length, so longer texts get more pixels per character. With factor 6
	 * the divisor is 24, so 24 characters add one pixel per character.
	 */
	private double buildWidthFactor(int len) {
		return widthFactor + (len / (widthFactor * (10.0 - widthFactor)));
	}

	/*
	 * Consulta o dicionario de dados para saber se o campo da coluna e apresentado como hora
	 */
	private boolean isCampoHora(Column col) throws Exception {
		// Only a plain alias.field reference can match. An empty value, or any parenthesis or
		// equals sign, means not time. The alias is searched in tabelas as the word following a
		// table name; for example, "ORDERS O" with "O.TOTAL" looks up field TOTAL in table ORDERS.
		// Any exception is printed and treated as not time.
		boolean result = false;

		String expressao = StringUtils.getEmptyAsNull(col.expressaoCampo);

		if (expressao == null || expressao.indexOf("(") > -1 || expressao.indexOf("=") > -1)
			return false;

		String tabelas = StringUtils.getEmptyAsNull(col.tabelas);

		if (tabelas == null)
			return false;

		String aliase = null;
		String nomeCampo = null;
		int indexPonto = expressao.indexOf(".");

		if (indexPonto > -1) {
			aliase = expressao.substring(0, indexPonto);
			nomeCampo = expressao.substring(indexPonto + 1, expressao.length());
		} else {
			aliase = expressao;
		}

		String nomeTabela = null;

		// Group 1 captures the word before the alias, and the word boundaries stop a longer alias
		// from matching.
		Pattern pattern = Pattern.compile("\\b(\\w*)\\s+" + aliase + "\\b");
		Matcher matcher = pattern.matcher(tabelas);
		try {
			if (matcher.find()) {
				nomeTabela = StringUtils.getEmptyAsNull(matcher.group(1));
			}
			if (nomeTabela == null)
				result = false;
			else {
				EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
				FinderWrapper finder = new FinderWrapper("dd.Campo", "this.nome = ? and this.nomeTabela = ?",
						new Object[] { nomeCampo, nomeTabela });

				Collection campos = entityFacade.findByDynamicFinderAsVO(finder, CampoVO.class);
				if (!campos.isEmpty()) {
					CampoVO campoVO = (CampoVO) campos.iterator().next();
					// Only the first dictionary row is consulted, and the presentation type "T"
					// marks a time field.
					result = "T".equals(campoVO.getTipoApresentacao());
				} else
					result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}

}
