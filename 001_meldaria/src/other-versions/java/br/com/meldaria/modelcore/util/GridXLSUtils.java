/*
 * Exports grid data to Excel spreadsheets and offers the result as a download held in the HTTP
 * session. Callers describe the grid as a list of Coluna and a list of Linha. buildXLS builds a
 * whole workbook in memory in one call. Large exports run in three steps: buildLargeXLS creates a
 * streaming workbook with the title and header rows, addLinhaToLargeXLS is called once per row
 * with increasing indexes, and downloadLargeXls writes the workbook out. Every path lays out the
 * sheet the same way: title in row 0, emission stamp in row 1, column headers in row 2 and data
 * from row 3 on. Header creation also gives each Coluna its cell style, so it must run before any
 * data row is added.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;

public class GridXLSUtils {

	// Constantes
	public static final String FILE_NAME = "gridPrinter.xls";

	public static final String SESSION_KEY_PREFIX = "xlsGrid_";

	/**
	 * Multiplies a pixel width into POI column-width units (1/256 of a character); for example,
	 * 100 px gives 4800. The product is cast to short, so widths up to 682 px fit.
	 */
	public static final int PIXELS_TO_XLS_WIDTH_FACTOR = 48;

	public static final int LINE_TITLE_IN_TEMPLATE = 2; //linha (base zero) do cabecalho das colunas
	/**
	 * Maps upper-case color names, as they arrive in 'L'/'LP' cells, to POI indexed colors. GREY
	 * and GRAY both map to 25% grey, and PURPLE maps to VIOLET.
	 */
	public static final Map<String, Short> EXCEL_COLOR = new HashMap<String, Short>();

	static {
		EXCEL_COLOR.put("AQUA", IndexedColors.AQUA.getIndex());
		EXCEL_COLOR.put("AUTOMATIC", IndexedColors.AUTOMATIC.getIndex());
		EXCEL_COLOR.put("BLACK", IndexedColors.BLACK.getIndex());
		EXCEL_COLOR.put("BLUE", IndexedColors.BLUE.getIndex());
		EXCEL_COLOR.put("BROWN", IndexedColors.BROWN.getIndex());
		EXCEL_COLOR.put("CORAL", IndexedColors.CORAL.getIndex());
		EXCEL_COLOR.put("GOLD", IndexedColors.GOLD.getIndex());
		EXCEL_COLOR.put("GREEN", IndexedColors.GREEN.getIndex());
		EXCEL_COLOR.put("GREY", IndexedColors.GREY_25_PERCENT.getIndex());
		EXCEL_COLOR.put("GRAY", IndexedColors.GREY_25_PERCENT.getIndex());
		EXCEL_COLOR.put("INDIGO", IndexedColors.INDIGO.getIndex());
		EXCEL_COLOR.put("LAVENDER", IndexedColors.LAVENDER.getIndex());
		EXCEL_COLOR.put("LIME", IndexedColors.LIME.getIndex());
		EXCEL_COLOR.put("MAROON", IndexedColors.MAROON.getIndex());
		EXCEL_COLOR.put("ORANGE", IndexedColors.ORANGE.getIndex());
		EXCEL_COLOR.put("ORCHID", IndexedColors.ORCHID.getIndex());
		EXCEL_COLOR.put("PINK", IndexedColors.PINK.getIndex());
		EXCEL_COLOR.put("PLUM", IndexedColors.PLUM.getIndex());
		EXCEL_COLOR.put("PURPLE", IndexedColors.VIOLET.getIndex());
		EXCEL_COLOR.put("RED", IndexedColors.RED.getIndex());
		EXCEL_COLOR.put("ROSE", IndexedColors.ROSE.getIndex());
		EXCEL_COLOR.put("TEAL", IndexedColors.TEAL.getIndex());
		EXCEL_COLOR.put("TURQUOISE", IndexedColors.TURQUOISE.getIndex());
		EXCEL_COLOR.put("WHITE", IndexedColors.WHITE.getIndex());
		EXCEL_COLOR.put("YELLOW", IndexedColors.YELLOW.getIndex());
	}

	/**
	 * Maps a column's align string to a POI horizontal alignment; "undefined" falls back to left.
	 */
	public static final Map<String, Short> ALIGN_CELL;

	public static final String TITLE_GRID = "gridTitle";

	/**
	 * buildXLS switches to .xlsx when the grid has more than 255 columns or more than 65535 sheet
	 * rows.
	 */
	public static final int MAX_COLUMNS_XLS = 255;
	public static final int MAX_LINES_XLS = 65535;

	static {
		ALIGN_CELL = new HashMap<String, Short>();
		ALIGN_CELL.put("center", CellStyle.ALIGN_CENTER);
		ALIGN_CELL.put("right", CellStyle.ALIGN_RIGHT);
		ALIGN_CELL.put("left", CellStyle.ALIGN_LEFT);
		ALIGN_CELL.put("undefined", CellStyle.ALIGN_LEFT);
	}

	/**
	 * Contract for reading the column definitions and data rows from a jdom Element; comLinhaTotal
	 * asks for a trailing total row.
	 */
	interface GridXLSStructure {

		List<Coluna> getColunas(Element element) throws Exception;

		List<Linha> getLinhas(Element element, List<Coluna> colunas, boolean comLinhaTotal) throws Exception;
	}

	/**
	 * Builds the complete workbook in memory, stores it as a session download and adds a chaveXLS
	 * element whose valor attribute holds the session key. The JDBC session is opened only to look
	 * up translated labels, and the finally block closes it.
	 */
	public static void buildXLS(ServiceContext ctx, List<Coluna> colunas, List<Linha> linhas, String titulo) throws Exception {
		//Inicia variaveis
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String data = dateFormatter.format(new java.util.Date());

		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			I18nManager i18n = I18nManager.getInstance();

			StringBuffer bufTitulo = new StringBuffer(StringUtils.replaceAccentuatedChars(titulo));
			StringUtils.replaceString(" ", "_", bufTitulo, true);
			String fileNameXls = null;
			Workbook book = null;

			// Counts the three rows above the data. For example, 65533 data rows need 65536 rows,
			// which exceeds 65535, so the format is XSSF; 65532 rows still fit in HSSF.
			if (colunas.size() > MAX_COLUMNS_XLS || (linhas.size() + LINE_TITLE_IN_TEMPLATE + 1) > MAX_LINES_XLS) {
				book = new XSSFWorkbook();
				fileNameXls = bufTitulo.toString() + ".xlsx";
			} else {
				book = new HSSFWorkbook();
				fileNameXls = bufTitulo.toString() + ".xls";
			}
			// The file name keeps the title with accents replaced and spaces turned into
			// underscores, then drops special characters and single quotes.
			fileNameXls = StringUtils.removerCaracteresEspeciais(fileNameXls).replace("'", "");
			Sheet sheet = book.createSheet("new sheet");
			Row row = sheet.createRow(0);

			// linha do titulo do grid
			criaCelulaTitulo(sheet, row, book, titulo);

			// linha de total de registros
			row = sheet.createRow(1);
			row.createCell(0).setCellValue(i18n.getDescricao(jdbc, "labelEmissao", "Emissão") + ":" + data);

			boolean temColunaValores = false;
			// Scans from the end for any row flagged isTotal. If one is found, the count shown
			// excludes one row, and addLinha treats the last list index as the total row.
			for (int l = linhas.size() - 1; l >= 0; l--) {
				Linha linha = linhas.get(l);
				if (linha.isTotal) {
					temColunaValores = true;
					break;
				}
			}
			int totalLinhas = linhas.size();
			if (temColunaValores) {
				totalLinhas--;
			}

			row.createCell(1).setCellValue(i18n.getDescricao(jdbc, "labelTotRegistros", "Total de registros") + ":" + totalLinhas);

			// linha de headers
			createHeaders(colunas, book, sheet);

			// linha de dados
			Map<Short, CellStyle> cellStyles = new HashMap<Short, CellStyle>();
			Map<Integer, Integer> colorsIndex = new HashMap<Integer, Integer>();

			CellStyle style = book.createCellStyle();
			DataFormat df = book.createDataFormat();
			// The same starting style, DataFormat and style/color caches are shared by every row,
			// so each distinct color creates only one CellStyle.
			for (int idxLinha = 0; idxLinha < linhas.size(); idxLinha++) {
				addLinha(style, colunas, linhas.get(idxLinha), book, sheet, temColunaValores, cellStyles, df, colorsIndex, idxLinha, linhas.size() - 1);
			}

			// Mescla a 1a linha
			CellRangeAddress mergeRegion = new CellRangeAddress(0, 0, 0, 5);
			sheet.addMergedRegion(mergeRegion);
			mergeRegion = new CellRangeAddress(0, 0, 6, 7);
			sheet.addMergedRegion(mergeRegion);

			// download
			ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
			book.write(bout);
			bout.flush();
			bout.close();

			// The in-memory bytes become a SessionFile under a unique prefixed key. It is also
			// registered with the temporary-file cleaner so it can be removed later.
			SessionFile sFile = SessionFile.createSessionFile(fileNameXls, "application/x-msexcel", bout.toByteArray());
			String chave = SESSION_KEY_PREFIX + UIDGenerator.getNextID();
			javax.servlet.http.HttpSession session = ctx.getHttpRequest().getSession();
			session.setAttribute(chave, sFile);
			sFile.setCanSendViaEmail(true);

			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sFile);
			Element chavePDF = new Element("chaveXLS");
			chavePDF.setAttribute("valor", chave);
			ctx.getBodyElement().addContent(chavePDF);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Writes the header labels in row 2 with one bold Arial 11 style, and sets each column's
	 * width. It also stores on each Coluna a fresh style that carries the column mask as its
	 * number format; addLinha uses that style for plain cells.
	 */
	private static void createHeaders(List<Coluna> colunas, Workbook book, Sheet sheet) {

		Row row = sheet.createRow(LINE_TITLE_IN_TEMPLATE);

		CellStyle style = book.createCellStyle();
		Font font = book.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setFontHeightInPoints((short) 11);
		font.setFontName("Arial");
		style.setFont(font);
		DataFormat df = book.createDataFormat();
		for (int l = 0; l < colunas.size(); l++) {
			Coluna coluna = colunas.get(l);
			Cell cell = row.createCell(l);
			cell.setCellValue(coluna.getLabel());
			sheet.setColumnWidth((short) l, (short) (coluna.getWidth() * PIXELS_TO_XLS_WIDTH_FACTOR));
			// Alignment is set on the single style that all header cells share. An align value
			// missing from ALIGN_CELL yields null, and unboxing that null throws
			// NullPointerException.
			style.setAlignment(ALIGN_CELL.get(coluna.align));
			cell.setCellStyle(style);

			//criando estilos para celulas de todas as colunas
			CellStyle colStyle = book.createCellStyle();
			if (coluna.mask != null) {
				colStyle.setDataFormat(df.getFormat(coluna.mask));
			}
			coluna.style = colStyle;
		}
	}

	/**
	 * Starts a streaming workbook that holds the title, the emission row and the headers, then
	 * returns it to the caller for row-by-row filling. Unlike buildXLS, it writes no record count
	 * and merges no cells.
	 */
	public static Workbook buildLargeXLS(List<Coluna> colunas, String titulo) throws Exception {
		//Inicia variaveis
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String data = dateFormatter.format(new java.util.Date());

		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			I18nManager i18n = I18nManager.getInstance();

			StringBuffer bufTitulo = new StringBuffer(StringUtils.replaceAccentuatedChars(titulo));
			StringUtils.replaceString(" ", "_", bufTitulo, true);
			// SXSSF keeps only the last 50 rows in memory and flushes older rows to disk. Rows
			// therefore have to be added in increasing order.
			Workbook book = new SXSSFWorkbook(50); // manter em memória 50 linhas
			Sheet sheet = book.createSheet("new sheet");

			Row row = sheet.createRow(0);
			criaCelulaTitulo(sheet, row, book, titulo);

			// linha de emissão
			row = sheet.createRow(1);
			row.createCell(0).setCellValue(i18n.getDescricao(jdbc, "labelEmissao", "Emissão") + ":" + data);

			// linha de headers
			createHeaders(colunas, book, sheet);

			return book;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Adds one data row to a workbook from buildLargeXLS, looking up the sheet by its fixed name.
	 * Because qtdLinhasTotal is -1 and row indexes are non-negative, a row is never given
	 * total-row formatting or a SUM formula; its values are written as ordinary cells.
	 */
	public static void addLinhaToLargeXLS(CellStyle style, List<Coluna> colunas, Linha linha, Workbook book, Map<Short, CellStyle> cellStyles, DataFormat df, Map<Integer, Integer> colorsIndex, int idxLinha) {
		addLinha(style, colunas, linha, book, book.getSheet("new sheet"), linha.isTotal, cellStyles, df, colorsIndex, idxLinha, -1);
	}

	/**
	 * Streams the workbook to a temporary .xlsx file instead of a byte array, then registers it in
	 * the session and the body element exactly as buildXLS does.
	 */
	public static void downloadLargeXls(ServiceContext ctx, String fileNameXls, Workbook book) throws IOException, Exception {
		// download
		File largeXlsFile = SessionFile.buildTempFile("xlsx");
		OutputStream writer = new BufferedOutputStream(new FileOutputStream(largeXlsFile));
		try {
			book.write(writer);
		} finally {
			writer.close();
		}

		SessionFile sFile = SessionFile.createSessionFile(fileNameXls, "application/x-msexcel", largeXlsFile);
		String chave = SESSION_KEY_PREFIX + UIDGenerator.getNextID();
		javax.servlet.http.HttpSession session = ctx.getHttpRequest().getSession();
		session.setAttribute(chave, sFile);
		sFile.setCanSendViaEmail(true);

		LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sFile);
		org.jdom.Element chavePDF = new Element("chaveXLS");
		chavePDF.setAttribute("valor", chave);
		ctx.getBodyElement().addContent(chavePDF);
	}

	/**
	 * Writes one data row at sheet row idxLinha + 3. It resolves each cell's style and value from
	 * the column type and runtime value type, and it reuses cached styles from cellStyles and
	 * colorsIndex across calls.
	 */
	private static void addLinha(CellStyle style, List<Coluna> colunas, Linha linha, Workbook book, Sheet sheet,
			boolean temColunaValores, Map<Short, CellStyle> cellStyles, DataFormat df, Map<Integer, Integer> colorsIndex,
			int idxLinha, int qtdLinhasTotal) {
		Row row = sheet.createRow(idxLinha + LINE_TITLE_IN_TEMPLATE + 1);
		// Aplica o estilo de linha diferenciado para a linha de totalização da grid
		if(temColunaValores && idxLinha == qtdLinhasTotal) {
			style = book.createCellStyle();
			style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			style.setFillPattern(CellStyle.SOLID_FOREGROUND);
			Font font = book.createFont();
			font.setBoldweight(Font.BOLDWEIGHT_BOLD);
			font.setFontHeightInPoints((short) 11);
			font.setFontName("Arial");
			style.setFont(font);
		}
		Cell cell;
		Object columnValue;
		for (int c = 0; c < colunas.size(); c++) {
			Coluna col = colunas.get(c);
			// Row values are keyed by one-based position, so column 0 is read from "c1".
			String columnReference = "c"+(c+1);
			columnValue = linha.getValueAtColumn(columnReference);
			cell = row.createCell(c);
			// Colunas de cor ('L' e 'LP') recebem um estilo preenchido com a cor informada
			if("L".equals(col.type) || "LP".equals(col.type)) {
				if(columnValue != null) {
					String valueCell = columnValue.toString();
					// Hex colors such as "#FF8000" are parsed as RRGGBB, giving 0xFF8000. Each new
					// distinct color takes the next palette slot from 60 on, so the first color
					// gets 60 and the second gets 61. The string must hold six hex digits once the
					// '#' is removed.
					if(valueCell.indexOf("#") != -1) {
						valueCell = valueCell.replace("#", "");
						int valueCellInt = Integer.parseInt(valueCell, 16);
						if(!colorsIndex.containsKey(valueCellInt)) {
							colorsIndex.put(valueCellInt, 60 + colorsIndex.keySet().size());//60 is the initial possible value of cell color index
						}
						int paletteIndex = colorsIndex.get(valueCellInt).intValue();
						// On HSSF workbooks this writes the RGB into the custom palette slot;
						// setColor does nothing for XSSF.
						setColor(book, (short) paletteIndex, (byte) Integer.parseInt(valueCell.substring(0, 2), 16),
								(byte) Integer.parseInt(valueCell.substring(2, 4), 16),
								(byte) Integer.parseInt(valueCell.substring(4, 6), 16));

						if(!cellStyles.containsKey((short) paletteIndex)) {
							style = book.createCellStyle();
							// HSSF fills refer to a palette index, while XSSF fills take the RGB
							// bytes directly.
							if(book instanceof HSSFWorkbook) {
								style.setFillForegroundColor((short) paletteIndex);
							} else {
								XSSFCellStyle xssfStyle = (XSSFCellStyle) style;
								XSSFColor xssfColor = new XSSFColor(new byte[] { (byte) Integer.parseInt(valueCell.substring(0, 2), 16),
																				 (byte) Integer.parseInt(valueCell.substring(2, 4), 16), 
																				 (byte) Integer.parseInt(valueCell.substring(4, 6), 16) });
								xssfStyle.setFillForegroundColor(xssfColor);
							}
							style.setBorderBottom(CellStyle.BORDER_MEDIUM);
							style.setBorderTop(CellStyle.BORDER_MEDIUM);
							style.setBorderRight(CellStyle.BORDER_MEDIUM);
							style.setBorderLeft(CellStyle.BORDER_MEDIUM);
							style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
							style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
							style.setRightBorderColor(IndexedColors.BLACK.getIndex());
							style.setTopBorderColor(IndexedColors.BLACK.getIndex());
							style.setFillPattern(CellStyle.SOLID_FOREGROUND);
							// The style is cached under its palette index, so later cells with the
							// same color reuse it rather than creating new styles.
							cellStyles.put((short) paletteIndex, style);
						}
						style = cellStyles.get((short) paletteIndex);
					} else {
						// Named colors are matched in upper case; any name that EXCEL_COLOR does
						// not know is painted WHITE.
						columnValue = columnValue.toString().toUpperCase();
						if(EXCEL_COLOR.get(columnValue.toString()) == null) {
							columnValue = "WHITE";
						}
						if(!cellStyles.containsKey(EXCEL_COLOR.get(columnValue.toString()))) {
							style = book.createCellStyle();
							style.setFillForegroundColor(EXCEL_COLOR.get(columnValue.toString()).shortValue());
							style.setBorderBottom(CellStyle.BORDER_MEDIUM);
							style.setBorderTop(CellStyle.BORDER_MEDIUM);
							style.setBorderRight(CellStyle.BORDER_MEDIUM);
							style.setBorderLeft(CellStyle.BORDER_MEDIUM);
							style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
							style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
							style.setRightBorderColor(IndexedColors.BLACK.getIndex());
							style.setTopBorderColor(IndexedColors.BLACK.getIndex());
							style.setFillPattern(CellStyle.SOLID_FOREGROUND);
							cellStyles.put(EXCEL_COLOR.get(columnValue.toString()), style);
						}
						style = cellStyles.get(EXCEL_COLOR.get(columnValue.toString()));
					}
					cell.setCellStyle(style);
				} else {
					// Null color cells and non-color columns get the column style prepared by
					// createHeaders.
					cell.setCellStyle(col.style);
				}
			} else {
				cell.setCellStyle(col.style);
			}

			// On the total row every cell gets a "#,##0.00" number format. Only Double values are
			// replaced by a SUM over the data rows. For example, with qtdLinhasTotal 10 and
			// columnName "B", the formula is SUM(B4:B13): data index 0 sits in Excel row 4 and
			// index 9 in row 13.
			if(temColunaValores && idxLinha == qtdLinhasTotal) {
				StringBuffer mask = new StringBuffer();
				mask.append("#,##0.");
				mask.append(StringUtils.replicate("0", 2));
				style.setDataFormat(df.getFormat(mask.toString()));
				cell.setCellStyle(style);
				// Total-row cells whose value is null or not a Double get the style but no value.
				if(columnValue != null && c <= colunas.size() - 1 && columnValue != null) {
					if(columnValue instanceof Double) {
						String strFormula = String.format("SUM(%s:%s)", col.columnName + (LINE_TITLE_IN_TEMPLATE + 2), col.columnName + (LINE_TITLE_IN_TEMPLATE + 1 + qtdLinhasTotal));
						cell.setCellType(Cell.CELL_TYPE_FORMULA);
						cell.setCellFormula(strFormula);

					}
				}
			} else { // estilos para demais colunas
				if(columnValue != null) {
					if(!("L".equals(col.type) || "LP".equals(col.type))) {
						Date dt = null;
						boolean isDate = "D".equals(col.type);
						boolean isDateTime = "H".equals(col.type);
						String dateFromat = null;
						// 'D' columns parse dd/MM/yyyy and 'H' columns parse dd/MM/yyyy HH:mm. A
						// 19-character value such as "31/12/2020 23:59:59" also parses seconds. A
						// failed parse leaves dt null, and the text is written as-is.
						if(columnValue instanceof String && (isDate || isDateTime)) {
							try {
								dateFromat = isDateTime ? "dd/MM/yyyy HH:mm" + (((String) columnValue).length() == 19 ? ":ss" : "") : "dd/MM/yyyy";
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFromat);
								dt = simpleDateFormat.parse((String) columnValue);
							} catch(Exception e) {
								//não é possível parsear a data
							}
						}
						if(columnValue instanceof String && (isDate || isDateTime) && dt != null) {
							// The cell style here is the column's shared style, so the date format
							// and centering apply to every cell of that column.
							cell.getCellStyle().setDataFormat(book.getCreationHelper().createDataFormat().getFormat(dateFromat));
							cell.getCellStyle().setAlignment(CellStyle.ALIGN_CENTER);
							cell.setCellValue(dt);
						} else {
							// Values of any type other than String, Integer, Double or Long leave
							// the cell blank.
							if(columnValue instanceof String) {
								cell.setCellValue((String) columnValue);
							} else if(columnValue instanceof Integer) {
								cell.setCellType(Cell.CELL_TYPE_NUMERIC);
								cell.setCellValue((Integer) columnValue);
							} else if(columnValue instanceof Double) {
								cell.setCellType(Cell.CELL_TYPE_NUMERIC);
								cell.setCellValue((Double) columnValue);
							} else if(columnValue instanceof Long) {
								cell.setCellType(Cell.CELL_TYPE_NUMERIC);
								cell.setCellValue((Long) columnValue);
							}
						}
					} else {
						// Color cells get an empty string, so only their fill shows.
						cell.setCellValue("");
					}
				}
			}
		}
	}

	/**
	 * Puts the title in cell A1 in bold Arial 14; buildXLS later merges that cell across columns A
	 * to F.
	 */
	private static void criaCelulaTitulo(Sheet sheet, Row row, Workbook book, String title) {
		Cell cell = row.createCell(0);
		cell.setCellValue(title);
		CellStyle style = book.createCellStyle();
		Font font = book.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setFontHeightInPoints((short) 14);
		font.setFontName("Arial");
		style.setFont(font);
		cell.setCellStyle(style);
	}
	
	/**
	 * Writes the RGB into palette slot paletteIndex only when no palette entry already matches it
	 * exactly. Any exception from the palette calls is ignored.
	 */
	private static void setColor(Workbook workbook, short paletteIndex, byte r, byte g, byte b) {
		if(!( workbook instanceof HSSFWorkbook)) {
			return;
		}
		HSSFPalette palette = ( (HSSFWorkbook) workbook).getCustomPalette();
		HSSFColor hssfColor = null;
		try {
			hssfColor = palette.findColor(r, g, b);
			if(hssfColor == null) {
				palette.setColorAtIndex(paletteIndex, r, g, b);
				hssfColor = palette.getColor(paletteIndex);
			}
		} catch(Exception e) {}
	}

	/**
	 * Determina quantas casas decimais existem
	 * 
	 * @param valueColumn
	 * @return - Number of decimals digits, -1 otherwise.
	 */
	public static int getDecimalSepPosition(String valueColumn) {
		// Keeps only digits, '-', ',' and '.' and then counts the trailing digits after the last
		// separator. For example, "R$ 1.234,56" becomes "1.234,56" and gives 8 - 5 - 1 = 2; "12,"
		// gives 0. A value with no separator, such as "100" or an empty string, ends with index -1
		// and returns -1. A null argument throws.
		valueColumn = valueColumn.replaceAll("[^0-9-,.]", "");

		int index = valueColumn.length() - 1;
		for(; index >= 0; index--) {
			char c = valueColumn.charAt(index);
			if(!Character.isDigit(c) && c != '-') {
				break;
			}
		}

		if(index > -1) {
			return valueColumn.length() - index - 1;
		}

		return -1;
	}

	/**
	 * Método utilizado para recuperar o nome da coluna nos arquivos do excel.
	 * 
	 * @param index
	 * @return
	 */
	public static String getColumnName(int index) {
		// Converts a one-based column number to its letters with at most one prefix letter. For
		// example, 1 gives A, 26 gives Z, 27 gives AA (shift 1, then index 1), and 53 gives BA.
		// Valid input is 1 to 702 ("ZZ"); 0 or 703 throws StringIndexOutOfBoundsException.
		final String letter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		final StringBuffer buf = new StringBuffer();

		final int shift = (index - 1) / letter.length();
		if(shift > 0) {
			buf.append(letter.charAt(shift - 1));
			index -= (shift * letter.length());
		}
		buf.append(letter.charAt(index - 1));
		return buf.toString();
	}

	/**
	 * Describes one grid column. columnName is the letter prefix used in the total-row SUM
	 * formulas, mask is the number format applied by createHeaders, and style is assigned by
	 * createHeaders and read by addLinha.
	 */
	public static class Coluna implements Serializable {

		// Membros
		private String columnName;
		private String align;
		private String dataField;
		private String label;
		private int index;
		private int width;
		private String type;
		private CellStyle style;
		private int maxPrecision;
		private String mask;
		private Boolean formatTime;

		public Coluna(String label, String dataField, int width, int index, String align, String type, String columnName) {
			super();
			this.label = label;
			this.dataField = dataField;
			this.width = width;
			this.index = index;
			this.align = align;
			this.type = type;
			this.columnName = columnName;
			formatTime = false;// default
		}

		public Coluna(String label, String dataField, int width, int index, String align, String type, String columnName, Boolean formatTime) {
			this(label, dataField, width, index, align, type, columnName);
			this.formatTime = formatTime;
		}

		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

		public String getColumnName() {
			return this.columnName;
		}

		public String getAlign() {
			return align;
		}

		public String getDataField() {
			return dataField;
		}

		public int getIndex() {
			return index;
		}

		public String getLabel() {
			return label;
		}

		public int getWidth() {
			return width;
		}

		public String getType() {
			return type;
		}

		public void setAlign(String align) {
			this.align = align;
		}

		public void setDataField(String dataField) {
			this.dataField = dataField;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		/**
		 * 
		 * @param width
		 *            in pixels
		 */
		public void setWidth(int width) {
			// Width is in pixels; createHeaders multiplies it by PIXELS_TO_XLS_WIDTH_FACTOR.
			this.width = width;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setMaxPrecision(int maxPrecision) {
			this.maxPrecision = maxPrecision;
		}

		public int getMaxPrecision() {
			return this.maxPrecision;
		}

		public String getMask() {
			return mask;
		}

		public void setMask(String mask) {
			this.mask = mask;
		}

		public Boolean getFormatTime() {
			return formatTime;
		}

		public void setFormatTime(Boolean formatTime) {
			this.formatTime = formatTime;
		}

	}

	/**
	 * Holds one grid row as a map from "c1", "c2" and so on to its cell values. isTotal marks the
	 * totals row that buildXLS looks for.
	 */
	public static class Linha implements Serializable {

		// Membros
		private Map<String, Object> values;
		private Map<String, String> typeColumnByIndexName;
		private boolean isTotal;

		public Linha(Map<String, Object> values) {
			this(values, false);
		}

		public Linha(Map<String, Object> values, boolean isTotal) {
			super();
			this.values = values;
			this.isTotal = isTotal;
		}

		/**
		 * 
		 * @param columnIndexName
		 *            referência da coluna (ex.: "c1")
		 * @return
		 */
		public Object getValueAtColumn(String columnIndexName) {
			// A missing key returns null, which addLinha treats as an empty cell.
			return this.values.get(columnIndexName);
		}
		
		public Object getTypeColumn(String columnIndexName) {
			return this.typeColumnByIndexName.get(columnIndexName);
		}

		public boolean isTotal() {
			return isTotal;
		}
	}

}
