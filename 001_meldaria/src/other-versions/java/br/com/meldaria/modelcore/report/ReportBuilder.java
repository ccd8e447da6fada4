/*
 * Builds a tabular PDF report on top of a JasperReports XML template. The constructor loads the
 * template into a JasperDesign, and callers then register columns, groups, summed variables,
 * parameters, a query and an optional logo. compile() turns each Column into a design field, a
 * header title and a detail text field, starting a new row when the page width runs out; it places
 * group-key columns in their group headers and adds record counts and sums to footers. The
 * buildPDF overloads compile on first use, fill the compiled report from a JDBC connection or a
 * data source, and export it to PDF bytes. All configuration must be done before the first compile
 * or buildPDF call, because the compiled report is cached in the instance.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.JRDataSetMeldaria;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRGraphicElement;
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

public class ReportBuilder implements Serializable, MGEReport.JasperReportsBuilder {
	/**
	 * Maps a font key (a base name plus an optional "-bold" suffix, as built by buildFont) to a
	 * TrueType file path on the classpath, which is embedded in the PDF.
	 */
	private static Map fonts;
	/**
	 * Template loaded by the constructor; every builder method changes this design until compile()
	 * runs.
	 */
	private JasperDesign design;
	/**
	 * Cached result of compile(); buildPDF and getDesign compile only while this is null, so they
	 * do not pick up later changes to the design.
	 */
	private JasperReport compiledReport;
	/**
	 * Columns keyed by field name; the LinkedHashMap keeps insertion order, which is the
	 * left-to-right, top-to-bottom layout order in compile(). Re-adding a field name replaces the
	 * column but keeps its original position.
	 */
	private Map columns;
	/**
	 * Maps the field name of each extra group-header column to the name of the group that shows
	 * it; compile() leaves these columns out of the detail layout.
	 */
	private Map groupHeaderColumns;
	/**
	 * GroupInfo per group, keyed by the field name of the group's key column rather than the
	 * "group_" design name, so footer keys and sum variable names use that field name.
	 */
	private Map groups;
	private JRDesignFont columnFont;
	private JRDesignFont columnHeaderFont;
	/**
	 * Null means the default font; only a name containing arial or courier changes the choice.
	 */
	private String reportFontName;
	private int columnsGap;
	private int fontSize;
	/**
	 * Extra characters added to every character count before it is turned into a width in points.
	 */
	private int labelFontGap;
	/**
	 * Height of every generated text element.
	 */
	private int textHeight;
	/**
	 * Height of one layout row; header, detail and footer positions advance in multiples of it.
	 */
	private int bandHeigth;
	/**
	 * Two background colours alternated by colorIndex (0 or 1, flipped with XOR) when debug is on,
	 * so neighbouring elements can be told apart.
	 */
	private Color[] color;
	int colorIndex;

	private boolean debug;
	private boolean showDetail;
	private boolean showRegisterCount;
	private boolean showTotals;
	/**
	 * Points per character used by buildWidthFactor; the default of 6 gives a factor of 6 +
	 * len/24.
	 */
	private double widthFactor;

	/**
	 * Variables from registryVars marked to reset on a group break; the next addGroup attaches
	 * them to the group it creates and then empties the list.
	 */
	private Collection<JRDesignVariable> variablesZerarQuebra;

	static {
		// Filled once when the class loads and only read afterwards, by buildFont.
		fonts = new HashMap();
		fonts.put("arial-bold", "br/com/meldaria/modelcore/report/font/arialbd.ttf");
		fonts.put("arial", "br/com/meldaria/modelcore/report/font/arial.ttf");
		fonts.put("courier-bold", "br/com/meldaria/modelcore/report/font/courbd.ttf");
		fonts.put("courier", "br/com/meldaria/modelcore/report/font/cour.ttf");
	}

	/**
	 * Parses the template stream with JRXmlLoader, and any parse failure propagates. The layout
	 * defaults set here (7pt font, 12pt text, 14pt rows, 5pt gap) apply unless the setters change
	 * them before compile().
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
		widthFactor = 6d;
		labelFontGap = 1;
		color = new Color[] { Color.BLUE, Color.YELLOW };
		showDetail = true;
		showRegisterCount = true;
		showTotals = true;
	}

	/**
	 * Places a logo image at the top left of the page header and shifts the header texts to make
	 * room. The template page header must contain elements keyed textField-6, textField-4,
	 * textField-7 and textField-1, and the three size attributes must be integer strings;
	 * otherwise a runtime exception ends the call.
	 */
	public void adicionarLogo(ReportExtraParams params) throws Exception {
		JRDesignBand pageHeader = (JRDesignBand) design.getPageHeader();

		JRDesignTextField nomeModuloField = (JRDesignTextField) pageHeader.getElementByKey("textField-6");
		JRDesignTextField nomeRelatorioField = (JRDesignTextField) pageHeader.getElementByKey("textField-4");
		JRDesignTextField filtroField = (JRDesignTextField) pageHeader.getElementByKey("textField-7");
		JRDesignTextField pgNumberField = (JRDesignTextField) pageHeader.getElementByKey("textField-1");

		// altura,largura e distancia da logomarca determinam todos os atributos
		// do relatório que
		// serão ajustados
		int height = Integer.parseInt(params.getAttribute("AlturaLogomarca"));
		int width = Integer.parseInt(params.getAttribute("LarguraLogomarca"));
		int xGap = Integer.parseInt(params.getAttribute("DistanciaLogomarca"));

		// The page-number field's x is the right limit for the name fields.
		int maxXPosition = pgNumberField.getX();
		int startXPosition = width + xGap;

		// The header takes exactly the logo height, and the filter text moves just below it.
		pageHeader.setHeight(height);
		filtroField.setY(height);

		nomeModuloField.setX(startXPosition);
		nomeRelatorioField.setX(startXPosition);

		// Example: logo width 100 and gap 10 give a start of 110; with the page-number field at x
		// 450 and a module field 400 wide, 110 + 400 = 510 exceeds 450, so both name fields shrink
		// to 340. Only the module field's width is tested, and the report-name field gets the same
		// width.
		if (nomeModuloField.getX() + nomeModuloField.getWidth() > maxXPosition) {
			nomeModuloField.setWidth(maxXPosition - startXPosition);
			nomeRelatorioField.setWidth(maxXPosition - startXPosition);
		}

		JRDesignImage logo = new JRDesignImage(design);

		JRDesignExpression pathExpression = new JRDesignExpression();
		pathExpression.setValueClass(String.class);
		// The path becomes a Java string literal in the image expression, so the image is loaded
		// from that fixed path at fill time.
		pathExpression.setText('"' + params.getLogoFilePath() + '"');

		logo.setExpression(pathExpression);

		logo.setX(0);
		logo.setY(0);
		logo.setHeight(height);
		logo.setWidth(width);
		// CLIP keeps the image at its natural size inside the box; otherwise the image is
		// stretched to the logo dimensions.
		logo.setScaleImage(params.isClipImage() ? ScaleImageEnum.CLIP : ScaleImageEnum.FILL_FRAME);

		pageHeader.addElement(logo);
	}

	/**
	 * Turns each map entry into a report-wide BigDecimal SUM variable named by the key, whose
	 * expression is the value text. Names already defined in the design keep their existing
	 * definition. Entries whose key is in fieldNamesZerarQuebra are queued so that the next
	 * addGroup call makes them reset at that group, so call this before the addGroup that should
	 * own the reset.
	 */
	public void registryVars(Map<String, String> vars, Collection<String> fieldNamesZerarQuebra) throws Exception {
		Iterator ite = vars.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();

			JRDesignExpression expression = new JRDesignExpression();
			expression.setText((String) entry.getValue());
			expression.setValueClass(BigDecimal.class);

			JRDesignVariable variable = new JRDesignVariable();
			variable.setCalculation(JRVariable.CALCULATION_SUM);
			variable.setValueClass(BigDecimal.class);
			variable.setName((String) entry.getKey());
			variable.setExpression(expression);

			if (fieldNamesZerarQuebra != null && fieldNamesZerarQuebra.contains(entry.getKey())) {
				if (variablesZerarQuebra == null) {
					variablesZerarQuebra = new ArrayList<JRDesignVariable>();
				}

				variablesZerarQuebra.add(variable);
			}

			if (!design.getVariablesMap().containsKey(variable.getName())) {
				design.addVariable(variable);
			}
		}
	}

	/**
	 * Columns must be added before addGroup refers to them and before compile; a duplicate field
	 * name replaces the earlier column.
	 */
	public void addColumn(Column col) {
		columns.put(col.fieldName, col);
	}

	/**
	 * Creates a JasperReports group that breaks whenever the column's value, or its expression
	 * when it has one, changes. The column must already be registered; otherwise an
	 * IllegalArgumentException is registered with SKError and thrown. compile() later fills the
	 * group header band, and compile() also fills the footer.
	 */
	public void addGroup(String columnId, Collection headerFields, boolean startNewPage) throws Exception {
		Column col = (Column) columns.get(columnId);
		if (col == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR,"CORE_E01271", new IllegalArgumentException("Coluna não existe: " + columnId));
		}

		JRDesignGroup group = new JRDesignGroup();
		String groupName = "group_" + col.fieldName;
		group.setName(groupName);
		group.setStartNewPage(startNewPage);

		if (col.expression != null) {
			// A computed column groups on its expression text with the expression's type; a plain
			// column groups on its field.
			group.setExpression(buildExpressao(col.expression.text, col.expression.type.getName()));
		} else {
			group.setExpression(buildExpressao("$F{" + col.fieldName + "}", col.type.getName()));
		}

		// The header is repeated on each page the group spans.
		group.setReprintHeaderOnEachPage(true);

		JRDesignBand header = buildBand();
		((JRDesignSection) group.getGroupHeaderSection()).addBand(header);

		design.addGroup(group);

		GroupInfo ginfo = new GroupInfo();
		// The index is the number of groups added before this one (0, 1, 2...). compile() indents
		// this group's header and footer by index * columnsGap, for example 10 points for the
		// third group with the default gap of 5.
		ginfo.index = groups.size();
		ginfo.group = group;
		ginfo.headerFields = headerFields == null ? new ArrayList() : headerFields;

		// Header fields are recorded so that compile() prints them beside the group key instead of
		// in the detail row.
		Iterator ite = ginfo.headerFields.iterator();
		while (ite.hasNext()) {
			groupHeaderColumns.put(ite.next(), groupName);
		}

		groups.put(col.fieldName, ginfo);

		// Pending variables reset on this group from now on; clearing the list keeps them from
		// being moved to a later group.
		if (variablesZerarQuebra != null) {
			for (JRDesignVariable variable : variablesZerarQuebra) {
				variable.setResetType(ResetTypeEnum.GROUP);
				variable.setResetGroup(group);
			}

			variablesZerarQuebra.clear();
		}
	}

	/**
	 * Declares a report parameter whose value callers pass in the params map of buildPDF; it must
	 * be added before compile to be part of the compiled report.
	 */
	public void addParameter(String paramName, Class type) throws Exception {
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName(paramName);
		parameter.setValueClassName(type.getName());

		design.addParameter(parameter);
	}

	/**
	 * Fills the report by running the design query (see setQuery) on the given connection and
	 * exports it with JasperReports' default PDF settings. Unlike the data-source overload, it
	 * does not reject a report with no pages. A null params map is replaced by an empty one.
	 */
	public byte[] buildPDF(Map params, Connection con) throws Exception {
		if (compiledReport == null) {
			compile();
		}

		if (params == null) {
			params = new HashMap();
		}

		ReportUtil.setMaxPages(compiledReport);

		JasperPrint print = JasperFillManager.fillReport(compiledReport, params, con);

		return JasperExportManager.exportReportToPdf(print);
	}

	/**
	 * Before the first compile, sets each registered column's type from the SQL type of the
	 * result-set column with the same name (exact, case-sensitive match), so the generated fields,
	 * masks and sums use the real data types. Result-set columns with no registered column are
	 * ignored. The cast on the return line selects the JRDataSource overload, which compiles and
	 * fills, instead of calling this method again.
	 */
	@Override
	public byte[] buildPDF(Map params, JRDataSetMeldaria dataSource) throws Exception {
		if (compiledReport == null) {
			ResultSetMetaData data = dataSource.getResultSetMetaData();
			for (int i = 1; i <= data.getColumnCount(); i++) {
				String columnName = data.getColumnName(i);
				if (this.columns.containsKey(columnName)) {
					Column col = (Column) this.columns.get(columnName);
					Class tipoCampo = this.getType(data.getColumnType(i));
					col.setType(tipoCampo);
				}
			}
		}
		return buildPDF(params, (JRDataSource) dataSource);

	}

	/**
	 * Compiles on first call, so the returned design already holds the generated fields, bands and
	 * variables; it returns the instance's own design object.
	 */
	@Override
	public JasperDesign getDesign(ResultSetMetaData metaData) throws Exception {
		if (compiledReport == null) {
			compile();
		}
		return this.design;
	}

	/**
	 * convert o tipo de datatype do banco para o tipo de dado
	 */
	private Class getType(int tipoBanco) {
		Class returnValue = null;
		// Example: an INTEGER column becomes BigDecimal and can be summed by addSum, and a
		// TIMESTAMP column becomes Timestamp. Any other code, including BIGINT, CHAR or TIME,
		// falls back to String, which addSum skips.
		switch (tipoBanco) {
		case java.sql.Types.SMALLINT:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.DOUBLE:
		case java.sql.Types.FLOAT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.NUMERIC:
			returnValue = BigDecimal.class;
			break;
		case java.sql.Types.DATE:
		case java.sql.Types.TIMESTAMP:
			returnValue = Timestamp.class;
			break;
		default:
			returnValue = String.class;
		}
		return returnValue;
	}

	/**
	 * Compiles on first use, fills from the data source and refuses an empty result: a print with
	 * no pages is registered with SKError and thrown through MGEModelException. Export goes
	 * through a JRPdfExporter so that the encoding and line-break settings can be set explicitly.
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

		if (print != null && print.getPages().size() == 0) {
			MGEModelException
					.throwMe((Exception)SKError.registry(TSLevel.ERROR, "CORE_E01272", new Exception("O relatório solicitado não retornou registros.")));
		}

		// The initial 2 KB buffer grows as needed.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);
		JRPdfExporter exp = new JRPdfExporter();
		// ISO-8859-1 is the character encoding passed to the PDF exporter. Parameter overrides are
		// enabled, so these exporter parameters take precedence over hints stored in the report.
		exp.setParameter(JRPdfExporterParameter.CHARACTER_ENCODING, "ISO-8859-1");
		exp.setParameter(JRPdfExporterParameter.FORCE_LINEBREAK_POLICY, Boolean.TRUE);
		exp.setParameter(JRPdfExporterParameter.PARAMETERS_OVERRIDE_REPORT_HINTS, Boolean.TRUE);

		exp.setParameter(JRExporterParameter.JASPER_PRINT, print);
		exp.setParameter(JRExporterParameter.OUTPUT_STREAM, bout);
		exp.exportReport();

		return bout.toByteArray();
	}

	/**
	 * Generates the whole layout and compiles it, in this order: fonts (needed by every element
	 * builder), the detail band, the record counters, then one pass over the columns. buildPDF and
	 * getDesign call it only while compiledReport is null.
	 */
	public void compile() throws Exception {
		columnFont = buildFont(fontSize, false);
		columnHeaderFont = buildFont(fontSize, true);

		int lastDetailColumnX2 = 0;
		// Usable width between the margins; a column starts a new row once it would pass this
		// width.
		int detailWidth = design.getPageWidth() - (design.getLeftMargin() + design.getRightMargin());

		JRDesignBand columnHeaderBand = (JRDesignBand) design.getColumnHeader();
		JRDesignBand detailBand = null;

		// A new detail band replaces the template's. With showDetail off, the template's first
		// detail band is kept but collapsed to height 0, so the template must define at least one
		// detail band.
		if (showDetail) {
			detailBand = buildBand();
			design.setDetail(detailBand);
		} else {
			JRBand[] bands = design.getDetailSection().getBands();
			((JRDesignBand) bands[0]).setHeight(0);
		}

		// Counters are added before any sums so that addSum can place group sums below the count
		// row.
		if (showRegisterCount) {
			addRegisterCountToSumary();
			addRegisterCountToGroups();
		}

		// detailY and headerY are the y of the current row in the detail and column-header bands;
		// the header starts 2 points down.
		int detailY = 0;
		int headerY = 2;

		// line counts layout rows from 1; it drives band heights and the y of totals.
		int line = 1;
		Iterator ite = columns.entrySet().iterator();
		while (ite.hasNext()) {
			Column col = (Column) ((Map.Entry) ite.next()).getValue();
			// Extra group-header columns are drawn by their group's branch below, not as detail
			// columns.
			if (groupHeaderColumns.containsKey(col.fieldName)) {
				continue;
			}

			// como define o tamanho da coluna antes de converter a expressão
			// podemos ter colunas calculadas muito largas
			int width = (int) ((col.size + labelFontGap) * buildWidthFactor(col.size));

			// A column that is itself a group key is printed in that group's header; any other
			// column becomes a detail column.
			GroupInfo ginfo = (GroupInfo) groups.get(col.fieldName);
			if (ginfo == null) {
				// The next column starts one gap after the right edge of the previous one, so the
				// first column starts at columnsGap.
				int x = lastDetailColumnX2 + columnsGap;

				JRDesignStaticText titleElem = buildColumnTitle(col);
				// Example with defaults: size 10 gives a data width of (10 + 1) * (6 + 10/24) =
				// 70, and the title "Valor" gives (11 + 1) * (6 + 11/24) = 77, so the column takes
				// 77 points.
				int detailColumnWidth = Math.max(width, titleElem.getWidth());

				// coluna não cabe na linha atual: quebra para uma nova linha
				if (x + detailColumnWidth > detailWidth) {
					// Example: with a usable width of 500, a previous edge at 450 and a width of
					// 77, x is 455 and 455 + 77 = 532 > 500. The column moves to row 2 at x 0:
					// header band 29 points, header y 16, detail y 14, detail band 28.
					x = 0;
					line = line + 1;

					columnHeaderBand.setHeight((bandHeigth * line) + 1);

					// The template's bottom rule, keyed line-1, is moved to the last point of the
					// enlarged header; templates without it are left alone.
					JRElement linhaBottom = columnHeaderBand.getElementByKey("line-1");
					if (linhaBottom != null) {
						((JRDesignLine) linhaBottom).setY(columnHeaderBand.getHeight() - 1);
					}

					headerY = headerY + bandHeigth;
					detailY = detailY + bandHeigth;
					if (showDetail) {
						detailBand.setHeight(bandHeigth * line);
					}
				}

				// coluna não armazenada e nem é do grupo, considere esta como
				// detail
				design.addField(buildField(col));

				titleElem.setX(x);
				titleElem.setY(headerY);
				titleElem.setTextAlignment(col.align);

				columnHeaderBand.addElement(titleElem);

				// Left-aligned titles stretch to two points short of the right edge. The detail
				// field copies the title width below, so its text can also reach the edge, while
				// sums keep detailColumnWidth.
				if (col.align == Column.ALIGN_LEFT) {
					titleElem.setWidth(detailWidth - titleElem.getX() - 2);
				}

				if (showDetail) {
					JRDesignTextField columnField = buildColumnField(col);
					columnField.setX(x);
					columnField.setY(detailY);
					columnField.setTextAlignment(col.align);
					columnField.setWidth(titleElem.getWidth());

					detailBand.addElement(columnField);
				}

				// Totals use the unstretched width and the current row, so each sum lines up under
				// its column.
				if (showTotals && col.sum) {
					addSum(col, x, detailColumnWidth, line);
				}

				// The right edge is tracked with detailColumnWidth, so a stretched left-aligned
				// title does not push the next column further right.
				lastDetailColumnX2 = x + detailColumnWidth;
			} else {
				// Group header layout: the key column and then each header field, each shown as a
				// right-aligned "Title:" label followed by its left-aligned value, all on one line
				// starting at the group's indent.
				JRDesignBand groupHeaderBand = (JRDesignBand) ginfo.group.getGroupHeader();

				int x = ginfo.index * columnsGap;

				Collection headerColumns = new ArrayList();
				headerColumns.add(col.fieldName);
				headerColumns.addAll(ginfo.headerFields);

				Iterator ite2 = headerColumns.iterator();
				while (ite2.hasNext()) {
					String colName = (String) ite2.next();
					Column headerColumn = (Column) columns.get(colName);

					// Header field names are checked only here, so an unknown name given to
					// addGroup fails at compile time.
					if (headerColumn == null) {
						throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR,"CORE_E01273",new IllegalArgumentException("Coluna não existe: " + colName));
					}

					// Titles here are sized by their own text (length + 2 characters); for
					// example, "Cliente" gives (9 + 1) * (6 + 9/24) = 63 points.
					JRDesignStaticText titleElem = buildColumnTitle(headerColumn, true);
					design.addField(buildField(headerColumn));

					JRDesignTextField columnField = buildColumnField(headerColumn);

					titleElem.setText(titleElem.getText() + ":");
					titleElem.setX(x);
					titleElem.setY(1);
					titleElem.setTextAlignment(Column.ALIGN_RIGHT);

					groupHeaderBand.addElement(titleElem);

					// Each label and each value moves x by its width plus the gap; group headers
					// never start a new row.
					x = x + titleElem.getWidth() + columnsGap;

					columnField.setX(x);
					columnField.setY(1);
					columnField.setTextAlignment(Column.ALIGN_LEFT);

					groupHeaderBand.addElement(columnField);

					x = x + columnField.getWidth() + columnsGap;
				}

			}
		}

		design.setProperty("sankhyaw.usejdtcompiler", "true");

		JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
		// The compile profile takes its environment from the running application profile.
		reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW()
				? JasperReportsUtils.JasperReportProfile.Environment.JIVA
				: JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
		// The result is cached, and later buildPDF calls reuse it.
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

	/**
	 * Gaps, font size and name, text height, width factor and the show flags are read only by
	 * compile(), so they must be set before the first compile or buildPDF.
	 */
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
	 * Replaces any query from the template; only the Connection overload of buildPDF runs it.
	 */
	public void setQuery(String query) {
		JRDesignQuery q = new JRDesignQuery();
		q.setText(query);
		design.setQuery(q);
	}

	public void setReportFontName(String reportFontName) {
		// Empty names become null, which buildFont treats as the courier default.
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
	 * Adds a "Registros impressos:" label and a row counter at the top of every group footer,
	 * indented by the group's index. Each counter is a COUNT variable of Doubles that resets at
	 * its group, so it shows the rows printed since the last break. Footers missing from the
	 * template are created one row high.
	 */
	private void addRegisterCountToGroups() throws Exception {
		if (groups.isEmpty()) {
			return;
		}

		Iterator ite = groups.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();

			String groupName = (String) entry.getKey();
			GroupInfo ginfo = (GroupInfo) entry.getValue();
			JRDesignBand groupFooter = (JRDesignBand) ginfo.group.getGroupFooter();

			int x = ginfo.index * columnsGap;

			if (groupFooter == null) {
				groupFooter = buildBand();
				ginfo.group.setGroupFooter(groupFooter);
			}

			String text = "Registros impressos:";
			JRDesignStaticText titleElem = new JRDesignStaticText();

			// Example: the 20-character label gives (20 + 1) * (6 + 20/24) = 143 points, and the
			// 7-character mask below gives (7 + 1) * (6 + 7/24) = 50.
			int width = (int) ((text.length() + labelFontGap) * buildWidthFactor(text.length()));
			titleElem.setText(text);
			titleElem.setFont(columnHeaderFont);
			titleElem.setKey("lblGroupRegCount_" + groupName);
			titleElem.setWidth(width);
			titleElem.setHeight(textHeight);
			titleElem.setX(x);
			titleElem.setY(1);
			titleElem.setTextAlignment(Column.ALIGN_LEFT);

			groupFooter.addElement(titleElem);

			String varName = "varGroupRegCount_" + groupName;
			JRDesignVariable varRegCount = new JRDesignVariable();
			varRegCount.setCalculation(JRVariable.CALCULATION_COUNT);
			// COUNT counts the non-null values of this expression, so a constant 1 counts every
			// row; the initial value of 0 shows before any row is counted.
			varRegCount.setExpression(buildExpressao("new java.lang.Double(1)", Double.class.getName()));
			varRegCount.setResetType(JRVariable.RESET_TYPE_GROUP);
			varRegCount.setResetGroup(ginfo.group);
			varRegCount.setValueClassName(Double.class.getName());
			varRegCount.setName(varName);
			varRegCount.setInitialValueExpression(buildExpressao("new java.lang.Double(0)", Double.class.getName()));

			design.addVariable(varRegCount);

			String textMask = "#######";
			JRDesignTextField regCountText = new JRDesignTextField();

			width = (int) ((textMask.length() + labelFontGap) * buildWidthFactor(textMask.length()));
			regCountText.setPattern(textMask);
			regCountText.setExpression(buildExpressao("$V{" + varName + "}", Double.class.getName()));
			regCountText.setHeight(textHeight);
			regCountText.setWidth(width);
			regCountText.setBlankWhenNull(true);
			regCountText.setFont(columnFont);
			regCountText.setKey("txtGroupRegCount_" + groupName);

			regCountText.setTextAlignment(Column.ALIGN_LEFT);

			// The counter sits one gap to the right of the label, for example at 148 for a group
			// with index 0.
			regCountText.setX(titleElem.getX() + titleElem.getWidth() + columnsGap);
			regCountText.setY(1);

			groupFooter.addElement(regCountText);

			// The footer grows to at least 1 + textHeight (13 with defaults) and never shrinks.
			groupFooter.setHeight(Math.max(regCountText.getY() + regCountText.getHeight(), groupFooter.getHeight()));
		}
	}

	/**
	 * Adds the same label and counter as the group footers, but in the summary band at x 0 with a
	 * report-wide counter, so the total row count prints once at the end. The summary band is
	 * created when the template has none. The variable is created only if its name is free, while
	 * the label and field are added on every call.
	 */
	private void addRegisterCountToSumary() throws Exception {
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

		String varName = "varSummaryRegCount";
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
		regCountText.setExpression(buildExpressao("$V{" + varName + "}", Double.class.getName()));
		regCountText.setHeight(textHeight);
		regCountText.setWidth(width);
		regCountText.setBlankWhenNull(true);
		regCountText.setFont(columnFont);
		regCountText.setKey("txtSummaryRegCount");

		regCountText.setTextAlignment(Column.ALIGN_LEFT);

		regCountText.setX(titleElem.getX() + titleElem.getWidth() + columnsGap);
		regCountText.setY(1);

		summaryBand.addElement(regCountText);
	}

	/**
	 * Adds totals for one numeric column: a report-wide sum in the last-page footer and, for every
	 * group, a group sum in that group's footer, each with a rule above it. Columns whose type is
	 * not BigDecimal get no totals. x, width and line come from compile(), so each total is drawn
	 * under its column on the same layout row.
	 */
	private void addSum(Column col, int x, int width, int line) throws Exception {
		if (!BigDecimal.class.equals(col.type)) {
			return;
		}

		JRDesignVariable reportSum = new JRDesignVariable();
		reportSum.setCalculation(JRVariable.CALCULATION_SUM);

		// campos de hora são somados em minutos e reconvertidos na exibição
		boolean campoHora = isCampoHora(col) || (col.mask != null ? col.mask.indexOf(":") > -1 : false);
		// A time column is recognised either through the data dictionary (isCampoHora) or by a
		// mask containing a colon. Its values are summed as minutes and converted back to a
		// displayable time, so the total's text becomes a String.
		String expressao = "$F{" + col.fieldName + "}";
		if (campoHora) {
			expressao = "com.meldaria.util.TimeUtils.time2Minutes($F{" + col.fieldName + "})";
		}
		// The per-row expression is kept for the group sums, because expressao is reused below for
		// the display text.
		String expressaoSoma = expressao;
		reportSum.setExpression(buildExpressao(expressao, col.type.getName()));

		reportSum.setResetType(JRVariable.RESET_TYPE_REPORT);
		reportSum.setValueClassName(col.type.getName());

		// Variable names include the field name, so each summed column has its own report
		// variable.
		String varReportSum = "reportsum_" + col.fieldName;
		reportSum.setName(varReportSum);

		reportSum.setInitialValueExpression(buildExpressao("new java.math.BigDecimal(0)", BigDecimal.class.getName()));

		design.addVariable(reportSum);

		JRDesignTextField reportSumText = buildColumnField(col);

		reportSumText.setKey("txt_sumreport_" + col.fieldName);

		expressao = "$V{" + varReportSum + "}";
		String typeName = col.type.getName();
		if (campoHora) {
			expressao = "com.meldaria.util.TimeUtils.getDisplayableTime(com.meldaria.util.TimeUtils.minutes2Time($V{"
					+ varReportSum + "}))";
			typeName = String.class.getName();
		}
		reportSumText.setExpression(buildExpressao(expressao, typeName));

		reportSumText.setTextAlignment(col.align);
		reportSumText.setX(x);
		// Example: on row 2 with 14-point rows, the rule is at y 14, the total at y 15, and the
		// footer is at least 30 points high.
		reportSumText.setY(1 + bandHeigth * (line - 1));
		reportSumText.setWidth(width);

		JRDesignBand lastPgFooter = (JRDesignBand) design.getLastPageFooter();

		JRDesignLine sumReportLine = new JRDesignLine();
		sumReportLine.setKey("line_sumreport" + col.fieldName);
		sumReportLine.setDirection(JRLine.DIRECTION_TOP_DOWN);
		sumReportLine.setPen(JRGraphicElement.PEN_1_POINT);
		sumReportLine.setX(x);
		sumReportLine.setWidth(width);
		sumReportLine.setY(0 + bandHeigth * (line - 1));
		sumReportLine.setHeight(0);

		if (lastPgFooter == null) {
			lastPgFooter = buildBand();
			design.setLastPageFooter(lastPgFooter);
		}

		// The footer height only grows, so the lowest row of totals decides it.
		lastPgFooter.setHeight(Math.max(lastPgFooter.getHeight(), (bandHeigth * line) + 2));
		lastPgFooter.addElement(sumReportLine);
		lastPgFooter.addElement(reportSumText);

		if (groups.isEmpty()) {
			return;
		}

		// Group totals start one row lower when a record count already fills the first row of each
		// footer; for example, row 1 with counts gives y 15 and the rule at y 14.
		int y = 1 + bandHeigth * (line - 1) + (showRegisterCount ? bandHeigth : 0);
		Iterator ite = groups.entrySet().iterator();
		while (ite.hasNext()) {
			JRDesignVariable groupSum = new JRDesignVariable();

			Map.Entry entry = (Map.Entry) ite.next();
			String groupName = (String) entry.getKey();
			GroupInfo ginfo = (GroupInfo) entry.getValue();

			// Names combine the group key field and the summed field, so every pair gets its own
			// variable.
			String varGroupSum = "groupsum_" + groupName + "_" + col.fieldName;
			groupSum.setCalculation(JRVariable.CALCULATION_SUM);
			groupSum.setExpression(buildExpressao(expressaoSoma, col.type.getName()));
			groupSum.setResetType(JRVariable.RESET_TYPE_GROUP);
			groupSum.setResetGroup(ginfo.group);
			groupSum.setValueClassName(col.type.getName());
			groupSum.setName(varGroupSum);
			groupSum.setInitialValueExpression(buildExpressao("new java.math.BigDecimal(0)", BigDecimal.class.getName()));

			design.addVariable(groupSum);

			JRDesignLine sumGroupLine = new JRDesignLine();
			sumGroupLine.setKey("line_sumgroup" + groupName + "_" + col.fieldName);
			sumGroupLine.setDirection(JRLine.DIRECTION_TOP_DOWN);
			sumGroupLine.setPen(JRGraphicElement.PEN_1_POINT);
			sumGroupLine.setX(x);
			sumGroupLine.setWidth(width);
			sumGroupLine.setY(y - 1);
			sumGroupLine.setHeight(0);

			JRDesignTextField groupSumText = buildColumnField(col);

			groupSumText.setKey("txt_sumgroup_" + groupName + "_" + col.fieldName);

			String expressaoGrupo = "$V{" + varGroupSum + "}";
			String typeGroup = col.type.getName();
			if (campoHora) {
				expressaoGrupo = "com.meldaria.util.TimeUtils.getDisplayableTime(com.meldaria.util.TimeUtils.minutes2Time($V{"
						+ varGroupSum + "}))";
				typeGroup = String.class.getName();
			}
			groupSumText.setExpression(buildExpressao(expressaoGrupo, typeGroup));

			groupSumText.setTextAlignment(col.align);
			groupSumText.setX(x);
			groupSumText.setY(y);
			groupSumText.setWidth(width);

			JRDesignBand groupFooter = (JRDesignBand) ginfo.group.getGroupFooter();
			// A footer created here takes the full height of the current rows; an existing footer
			// gets room for the count row plus these rows when counts are on. Example: on row 1
			// with counts, a 14-point footer from addRegisterCountToGroups becomes max(30, 14) =
			// 30, and the final check against 15 + 12 = 27 keeps 30.
			if (groupFooter == null) {
				groupFooter = buildBand();
				groupFooter.setHeight((bandHeigth * line) + 2);
				ginfo.group.setGroupFooter(groupFooter);
			} else if (showRegisterCount) {
				groupFooter.setHeight(Math.max(bandHeigth * (line + 1) + 2, groupFooter.getHeight()));
			}

			groupFooter.addElement(sumGroupLine);
			groupFooter.addElement(groupSumText);

			groupFooter.setHeight(Math.max(groupSumText.getY() + groupSumText.getHeight(), groupFooter.getHeight()));
		}
	}

	/**
	 * New bands start one row high and may stretch with their content.
	 */
	private JRDesignBand buildBand() {
		JRDesignBand band = new JRDesignBand();
		band.setHeight(bandHeigth);
		band.setSplitType(SplitTypeEnum.STRETCH);

		return band;
	}

	/**
	 * Builds the text field that prints a column's value, sized from col.size as in compile(). A
	 * mask containing a colon marks a time value, which is rendered through TimeUtils instead of a
	 * pattern; any other mask becomes the field's pattern. Computed columns use their expression
	 * text, and plain columns reference the field by name.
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
			if (campoHora) {
				StringBuffer wrapper = new StringBuffer("com.meldaria.util.TimeUtils.getDisplayableTime((BigDecimal)");
				wrapper.append(col.expression.text).append(")");
				columnField.setExpression(buildExpressao(wrapper.toString(), String.class.getName()));
			} else {
				columnField.setExpression(buildExpressao(col.expression.text, col.expression.type.getName()));
			}
		} else {

			if (campoHora) {
				// Timestamps are formatted with the mask itself. Other time values are cast to
				// BigDecimal and converted by getDisplayableTime, so such fields must hold
				// BigDecimal.
				if (col.type.equals(Timestamp.class)) {
					StringBuffer wrapper = new StringBuffer("com.meldaria.util.TimeUtils.buildPrintableTimestamp(");
					wrapper.append("$F{" + col.fieldName + "}.getTime()").append(",").append("\"" + col.mask + "\"")
							.append(").toString()");
					columnField.setExpression(buildExpressao(wrapper.toString(), String.class.getName()));
				} else {
					StringBuffer wrapper = new StringBuffer("com.meldaria.util.TimeUtils.getDisplayableTime((BigDecimal)");
					wrapper.append("$F{" + col.fieldName + "}").append(")");
					columnField.setExpression(buildExpressao(wrapper.toString(), String.class.getName()));
				}

			} else {
				columnField.setExpression(buildExpressao("$F{" + col.fieldName + "}", col.type.getName()));
			}
		}

		columnField.setHeight(textHeight);
		columnField.setWidth(width);
		columnField.setBlankWhenNull(true);
		columnField.setFont(columnFont);
		// addSum replaces this data_<field> key on total fields.
		columnField.setKey("data_" + col.fieldName);

		// colorIndex is shared with buildColumnTitle, so the alternation runs across titles and
		// fields in the order they are created.
		if (debug) {
			columnField.setBackcolor(color[colorIndex]);
			columnField.setMode(JRElement.MODE_OPAQUE);
			colorIndex ^= 1;
		}

		columnField.setMode(JRElement.MODE_OPAQUE);

		return columnField;
	}

	private JRDesignStaticText buildColumnTitle(Column col) {
		return buildColumnTitle(col, false);
	}

	/**
	 * With useTitleWidth, the width comes from the title alone (length + 2); otherwise it comes
	 * from the larger of the title length and col.size, plus 1, so detail titles are never
	 * narrower than the data.
	 */
	private JRDesignStaticText buildColumnTitle(Column col, boolean useTitleWidth) {
		JRDesignStaticText titleElem = new JRDesignStaticText();
		// largura pelo título ou pelo maior entre título e tamanho da coluna
		int colWidth = (useTitleWidth ? col.title.length() + 1 : Math.max(col.title.length(), col.size)) + 1;
		int width = (int) ((colWidth + labelFontGap) * buildWidthFactor(colWidth));
		titleElem.setText(col.title);
		titleElem.setFont(columnHeaderFont);
		titleElem.setKey("title_" + col.fieldName);
		titleElem.setWidth(width);
		titleElem.setHeight(textHeight);

		if (debug) {
			titleElem.setBackcolor(color[colorIndex]);
			titleElem.setMode(JRElement.MODE_OPAQUE);
			colorIndex ^= 1;
		}

		titleElem.setMode(JRElement.MODE_OPAQUE);

		return titleElem;
	}

	private JRDesignExpression buildExpressao(String exp, String className) {
		JRDesignExpression expression = new JRDesignExpression();
		expression.setText(exp);
		expression.setValueClassName(className);

		return expression;
	}

	private JRDesignField buildField(Column col) {
		JRDesignField designField = new JRDesignField();
		designField.setName(col.fieldName);
		designField.setValueClassName(col.type.getName());

		return designField;
	}

	/**
	 * Maps reportFontName to one of the four bundled fonts. A name containing arial (checked
	 * first, ignoring case) picks arial, one containing courier picks courier, and any other name
	 * or null falls back to courier. The resolved classpath path is used both as the font name and
	 * as the embedded PDF font.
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

		// padrão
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
	 * Points per character for a text of len characters: widthFactor plus len / (widthFactor * (10
	 * - widthFactor)). With the default of 6, the factor is 6 + len/24, so a 24-character text
	 * costs 7 points per character. widthFactor must not be 10, where the divisor is zero.
	 */
	private double buildWidthFactor(int len) {
		// fator cresce linearmente com o tamanho do texto
		return (widthFactor) + ((((double) len) / (widthFactor * (10 - widthFactor))));
	}

	/**
	 * Uses the data dictionary to decide whether a plain alias.column expression refers to a field
	 * whose tipoApresentacao is "T". Expressions containing "(" or "=", and columns with no table
	 * list, return false without a lookup. Otherwise the alias is searched in tabelas as "<table>
	 * <alias>", the dd.Campo entity for that field and table is fetched through the core
	 * EntityFacade, and the first match decides.
	 */
	private boolean isCampoHora(Column col) throws Exception {
		boolean result = false;
		String expressao = StringUtils.getEmptyAsNull(col.expressaoCampo);
		if (expressao == null || expressao.indexOf("(") > -1 || expressao.indexOf("=") > -1) {
			return false;
		} else {
			String tabelas = StringUtils.getEmptyAsNull(col.tabelas);
			if (tabelas == null) {
				return false;
			} else {
				String aliase = null;
				String nomeCampo = null;
				// Example: "P.HORA" with tabelas "TABX P" gives alias P, field HORA and table
				// TABX. Without a dot, the whole expression is the alias and the field name is
				// null.
				int indexPonto = expressao.indexOf(".");
				if (indexPonto > -1) {
					aliase = expressao.substring(0, indexPonto);
					nomeCampo = expressao.substring(indexPonto + 1, expressao.length());
				} else {
					aliase = expressao;
				}

				String nomeTabela = null;
				Pattern pattern = Pattern.compile("\\b(\\w*)\\s+" + aliase + "\\b");
				Matcher matcher = pattern.matcher(tabelas);

				try {
					if (matcher.find()) {
						nomeTabela = StringUtils.getEmptyAsNull(matcher.group(1));
					}
					if (nomeTabela == null) {
						result = false;
					} else {
						EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();

						FinderWrapper finder = new FinderWrapper("dd.Campo",
								"this.nome = ? and this.nomeTabela = ?", new Object[] { nomeCampo, nomeTabela });
						Collection campos = entityFacade.findByDynamicFinderAsVO(finder, CampoVO.class);

						if (!campos.isEmpty()) {
							CampoVO campoVO = (CampoVO) campos.iterator().next();
							result = "T".equals(campoVO.getTipoApresentacao());
						} else {
							result = false;
						}
					}
				} catch (Exception e) {
					// Any lookup failure is printed and treated as "not a time field", so the
					// layout continues.
					e.printStackTrace();
					result = false;
				}
				return result;
			}
		}
	}

	/**
	 * Describes one report column: title and field name, the Java type used for the field and
	 * totals, an optional computed expression, a mask, the alignment (centre by default), the
	 * width in characters and whether it is summed. expressaoCampo and tabelas are read only by
	 * isCampoHora.
	 */
	public static class Column implements Serializable {
		/**
		 * Alignment values are JasperReports horizontal alignment codes, passed directly to
		 * setTextAlignment.
		 */
		public static final byte ALIGN_LEFT = JRAlignment.HORIZONTAL_ALIGN_LEFT;
		public static final byte ALIGN_CENTER = JRAlignment.HORIZONTAL_ALIGN_CENTER;
		public static final byte ALIGN_RIGHT = JRAlignment.HORIZONTAL_ALIGN_RIGHT;

		private Class type;
		private Expression expression;
		private String fieldName;
		private String mask;
		private String title;
		private boolean sum;
		private byte align = ALIGN_CENTER;
		/**
		 * Width in characters; it defaults to 0, in which case the width comes from the title and
		 * labelFontGap alone.
		 */
		private int size;

		private String expressaoCampo;
		private String tabelas;

		public Column(String title, String fieldName, Class type) {
			this.title = title;
			this.fieldName = fieldName;
			this.type = type;
		}

		public String getExpressaoCampo() {
			return expressaoCampo;
		}

		public Expression getExpression() {
			return expression;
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

		public void setExpressaoCampo(String expressaoCampo) {
			this.expressaoCampo = expressaoCampo;
		}

		public void setExpression(Expression expression) {
			this.expression = expression;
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

		/**
		 * The JRDataSetMeldaria overload of buildPDF sets this from the result-set metadata before
		 * compiling.
		 */
		public void setType(Class type) {
			this.type = type;
		}
	}

	/**
	 * Holds the text of a JasperReports expression and the class of its value; computed columns
	 * use it in place of $F{field}.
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
	 * Per-group state shared by addGroup and compile: the design group, its header fields and its
	 * creation index, which sets the indentation.
	 */
	private static class GroupInfo implements Serializable {
		Collection headerFields;
		JRDesignGroup group;
		int index;
	}
}
