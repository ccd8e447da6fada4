/*
 * Builds an Excel spreadsheet from grid columns and rows and stores it in the HTTP session for
 * download. buildXLS writes a title row, an emission/record-count row and a header row, then one
 * row per Linha, reading each value by the key "c1", "c2"… in column order. Coluna carries layout
 * and formatting, and buildXLS sets a per-column CellStyle on it before the data rows use it.
 * Cells of type "L"/"LP" become colour swatches, either hex or named. When any row is flagged as a
 * total, the last row gets bold grey styling and SUM formulas. The finished bytes become a
 * SessionFile whose session key is returned in the response body as a "chaveXLS" element.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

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
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;

public class GridXLSUtils
{
	public final static String				FILE_NAME					= "gridPrinter.xls";
	public final static String				SESSION_KEY_PREFIX			= "xlsGrid_";

	/**
	 * Multiplies a grid width in pixels into POI column-width units (1/256 of a character), e.g.
	 * 100 px gives 4800.
	 */
	public final static int					PIXELS_TO_XLS_WIDTH_FACTOR	= 48;
	/**
	 * Zero-based index of the header row; data rows start one below it (sheet row 3), and the SUM
	 * formula row numbers are derived from it.
	 */
	public final static int					LINE_TITLE_IN_TEMPLATE		= 2;
	public final static Map<String, Short>	ALIGN_CELL;
	/**
	 * Keys are upper-case colour names, matched after the cell value is upper-cased; GREY maps to
	 * the 25% grey index.
	 */
	public final static Map<String, Short>	EXCEL_COLOR					= new HashMap<>();
	public final static String				TITLE_GRID					= "gridTitle";
	/**
	 * Limits of the .xls format; exceeding either switches buildXLS to an .xlsx workbook.
	 */
	public final static int					MAX_COLUMNS_XLS				= 255;
	public final static int					MAX_LINES_XLS				= 65535;
	static
	{
		// Mapa auxiliar para comvertar as cores suportadas pela biblioteca do
		// POI
		EXCEL_COLOR.put("BLUE", IndexedColors.BLUE.getIndex());
		EXCEL_COLOR.put("BLACK", IndexedColors.BLACK.getIndex());
		EXCEL_COLOR.put("GREEN", IndexedColors.GREEN.getIndex());
		EXCEL_COLOR.put("GREY", IndexedColors.GREY_25_PERCENT.getIndex());
		EXCEL_COLOR.put("YELLOW", IndexedColors.YELLOW.getIndex());
		EXCEL_COLOR.put("ORANGE", IndexedColors.ORANGE.getIndex());
		EXCEL_COLOR.put("RED", IndexedColors.RED.getIndex());
		EXCEL_COLOR.put("WHITE", IndexedColors.WHITE.getIndex());
	}
	// Mapa auxiliar para comvertar o alinhamento das celulas do grid
	static
	{
		// Mapa auxiliar
		ALIGN_CELL = new HashMap<>();
		// Keys are the align strings a Coluna carries; "undefined" falls back to left.
		ALIGN_CELL.put("center", CellStyle.ALIGN_CENTER);
		ALIGN_CELL.put("right", CellStyle.ALIGN_RIGHT);
		ALIGN_CELL.put("left", CellStyle.ALIGN_LEFT);
		ALIGN_CELL.put("undefined", CellStyle.ALIGN_LEFT);
	}

	/**
	 * Renders the sheet, stores it in the session under a generated key and appends that key to
	 * ctx's body element; the jdbc session is used only to look up translated labels and is closed
	 * in finally.
	 */
	public static void buildXLS(ServiceContext ctx, List<Coluna> colunas, List<Linha> linhas, String titulo) throws Exception
	{
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String data = dateFormatter.format(new Date());

		JdbcWrapper jdbc = null;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			I18nManager i18n = I18nManager.getInstance();

			// Title accents are replaced and spaces become underscores to form the file name; the
			// extension is chosen below.
			StringBuffer bufTitulo = new StringBuffer(StringUtils.replaceAccentuatedChars(titulo));
			StringUtils.replaceString(" ", "_", bufTitulo, true);

			String fileNameXls = bufTitulo.toString() + ".xls";

			Workbook book = null;
			Sheet sheet;
			Row row;
			Cell cell;

			// Escolhe o formato da planilha HSSF (.xls) ou XSSF (.xlsx)
			if (colunas.size() > MAX_COLUMNS_XLS || (linhas.size() + 3) > MAX_LINES_XLS)
			{
				// Three extra rows (title, emission, header) count against the 65535-row limit, so
				// 65533 data rows already force .xlsx.
				book = new XSSFWorkbook();
				fileNameXls = bufTitulo.toString() + ".xlsx";
			}
			else
			{
				book = new HSSFWorkbook();
				fileNameXls = bufTitulo.toString() + ".xls";
			}

			sheet = book.createSheet("new sheet");

			row = sheet.createRow(0);

			cell = criaCelulaTitulo(sheet, row, book, titulo);

			row = sheet.createRow(1);

			// Row 1, cell 0 holds the translated "Emissão" label and the timestamp in dd/MM/yyyy
			// HH:mm:ss.
			row.createCell(0).setCellValue(new StringBuilder(String.valueOf(i18n.getDescricao(jdbc, "labelEmissao", "Emissão"))).append(":").append(data).toString());
			boolean temColunaValores = false;
			// Scans from the end and stops at the first row flagged as total; if any exists, the
			// last row is then treated as the totals row.
			for (int l = (linhas.size() - 1); l >= 0; l--)
			{
				Linha linha = linhas.get(l);
				if (linha.isTotal())
				{
					temColunaValores = true;
					break;
				}
			}
			int totalLinhas = linhas.size();
			if (temColunaValores)
			{
				// The totals row is not a record, so it is left out of the count shown in row 1,
				// cell 1.
				totalLinhas--;
			}

			row.createCell(1).setCellValue(new StringBuilder(String.valueOf(i18n.getDescricao(jdbc, "labelTotRegistros", "Total de registros"))).append(":").append(totalLinhas).toString());

			// Bold 11pt Arial style applied to the header cells.
			CellStyle style = book.createCellStyle();
			Font font = book.createFont();
			font.setBoldweight(Font.BOLDWEIGHT_BOLD);
			font.setFontHeightInPoints((short) 11);
			font.setFontName("Arial");
			style.setFont(font);

			row = sheet.createRow(2);

			DataFormat df = book.createDataFormat();
			// Monta colunas
			for (int l = 0; l < colunas.size(); l++)
			{
				Coluna coluna = colunas.get(l);
				cell = row.createCell(l);

				cell.setCellValue(coluna.getLabel());
				sheet.setColumnWidth((short) l, (short) (coluna.getWidth() * PIXELS_TO_XLS_WIDTH_FACTOR));

				style.setAlignment(ALIGN_CELL.get(coluna.align).shortValue());
				cell.setCellStyle(style);

				// Each column gets its own style, with the mask as data format when present; the
				// data-row loop reads it back from coluna.style.
				CellStyle colStyle = book.createCellStyle();
				if (coluna.mask != null)
				{
					colStyle.setDataFormat(df.getFormat(coluna.mask));
				}
				coluna.style = colStyle;
			}

			Map<Short, CellStyle> cellStyles = new HashMap<>();
			Map<Integer, Integer> colorsIndex = new HashMap<>();

			// Custom colours are written into palette slots starting at 60 and counting up, one
			// slot per distinct RGB value.
			int index = 60;

			for (int l = 0; l < linhas.size(); l++)
			{
				Linha linha = linhas.get(l);
				// Rows follow the header: data row l goes to sheet row l + 3.
				row = sheet.createRow(l + LINE_TITLE_IN_TEMPLATE + 1);

				// The totals row gets a bold grey style; the cell loop below applies it to every
				// cell of that row.
				if (temColunaValores && (l == (linhas.size() - 1)))
				{
					style = book.createCellStyle();
					style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
					style.setFillPattern((short) 1);
					font = book.createFont();
					font.setBoldweight(Font.BOLDWEIGHT_BOLD);
					font.setFontHeightInPoints((short) 11);
					font.setFontName("Arial");
					style.setFont(font);
				}
				// Monta linhas
				for (int c = 0; c < colunas.size(); c++)
				{
					Coluna col = colunas.get(c);

					// Row values are keyed by one-based position, so column 0 reads "c1".
					String columnReference = new StringBuilder("c").append(c + 1).toString();
					Object columnValue = linha.getValueAtColumn(columnReference);

					cell = row.createCell(c);

					// Only "L"/"LP" columns turn their value into a fill colour; other columns use
					// the style built in the header pass.
					if (!"L".equals(col.type) && !"LP".equals(col.type))
					{
						cell.setCellStyle(col.style);
					}
					else
					{
						if (columnValue != null)
						{
							String valueCell = columnValue.toString();
							// A value such as "#FF8000" becomes "FF8000", parsed as 0xFF8000 for
							// the slot lookup and split into the bytes FF, 80 and 00 for red,
							// green and blue.
							if (valueCell.indexOf("#") != -1)
							{
								valueCell = valueCell.replace("#", "");
								int valueCellInt = Integer.parseInt(valueCell, 16);

								if (!colorsIndex.containsKey(valueCellInt))
								{
									colorsIndex.put(valueCellInt, index++);
								}
								int paletteIndex = colorsIndex.get(valueCellInt);

								setColor(
										book,
										(short) paletteIndex,
										(byte) Integer.parseInt(valueCell.substring(0, 2), 16),
										(byte) Integer.parseInt(valueCell.substring(2, 4), 16),
										(byte) Integer.parseInt(valueCell.substring(4, 6), 16));

								// Styles are cached per palette index so repeated colours reuse
								// one CellStyle instead of creating a new one per cell.
								if (!cellStyles.containsKey((short) paletteIndex))
								{
									style = book.createCellStyle();
									style.setFillForegroundColor((short) paletteIndex);
									style.setBorderBottom(CellStyle.BORDER_MEDIUM);
									style.setBorderTop(CellStyle.BORDER_MEDIUM);
									style.setBorderRight(CellStyle.BORDER_MEDIUM);
									style.setBorderLeft(CellStyle.BORDER_MEDIUM);
									style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
									style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
									style.setRightBorderColor(IndexedColors.BLACK.getIndex());
									style.setTopBorderColor(IndexedColors.BLACK.getIndex());
									style.setFillPattern((short) 1);
									cellStyles.put((short) paletteIndex, style);
								}
								style = cellStyles.get((short) paletteIndex);
							}
							else
							{
								// Named colours like "red" are upper-cased and looked up in
								// EXCEL_COLOR; the resulting index also keys the style cache.
								columnValue = columnValue.toString().toUpperCase();
								if (!cellStyles.containsKey(EXCEL_COLOR.get(columnValue.toString())))
								{
									style = book.createCellStyle();
									style.setFillForegroundColor(EXCEL_COLOR.get(columnValue.toString()));
									style.setBorderBottom(CellStyle.BORDER_MEDIUM);
									style.setBorderTop(CellStyle.BORDER_MEDIUM);
									style.setBorderRight(CellStyle.BORDER_MEDIUM);
									style.setBorderLeft(CellStyle.BORDER_MEDIUM);
									style.setBottomBorderColor(IndexedColors.BLACK.getIndex());
									style.setLeftBorderColor(IndexedColors.BLACK.getIndex());
									style.setRightBorderColor(IndexedColors.BLACK.getIndex());
									style.setTopBorderColor(IndexedColors.BLACK.getIndex());
									style.setFillPattern((short) 1);
									cellStyles.put(EXCEL_COLOR.get(columnValue.toString()), style);
								}
								style = cellStyles.get(EXCEL_COLOR.get(columnValue.toString()));
							}
							cell.setCellStyle(style);
						}
						else
						{
							cell.setCellStyle(col.style);
						}
					}

					// The totals row gets the "#,##0.00" format, and Double values are replaced by
					// a SUM over the data rows of that column.
					if (temColunaValores && (l == (linhas.size() - 1)))
					{
						StringBuffer mask = new StringBuffer();
						mask.append("#,##0.");
						mask.append(StringUtils.replicate("0", 2));
						style.setDataFormat(df.getFormat(mask.toString()));
						cell.setCellStyle(style);
						if ((columnValue != null) && (c <= (colunas.size() - 1)))
						{
							if ((columnValue != null) && (columnValue instanceof Double))
							{
								// With 10 rows (9 data + total) and columnName "C", the formula is
								// SUM(C4:C12): Excel rows 4 to 12 are sheet rows 3 to 11, the data
								// rows.
								String strFormula = String.format("SUM(%s:%s)", new StringBuilder(String.valueOf(col.columnName)).append(LINE_TITLE_IN_TEMPLATE + 2).toString(), new StringBuilder(String.valueOf(col.columnName)).append((LINE_TITLE_IN_TEMPLATE + 1) + (linhas.size() - 1)).toString());
								cell.setCellType(Cell.CELL_TYPE_FORMULA);
								cell.setCellFormula(strFormula);
							}
						}
					}
					else if (columnValue != null)
					{
						// Colour columns show only the fill, so their text is left empty.
						if ("L".equals(col.type) || "LP".equals(col.type))
						{
							cell.setCellValue("");
						}
						else if (columnValue instanceof String)
						{
							cell.setCellValue((String) columnValue);
						}
						else if (columnValue instanceof Integer)
						{
							// Integer, Double and Long values are written as numbers; values of
							// any other type leave the cell blank.
							cell.setCellType(Cell.CELL_TYPE_NUMERIC);

							cell.setCellValue(((Integer) columnValue).intValue());
						}
						else if (columnValue instanceof Double)
						{
							cell.setCellType(Cell.CELL_TYPE_NUMERIC);
							cell.setCellValue(((Double) columnValue).doubleValue());
						}
						else if (columnValue instanceof Long)
						{
							cell.setCellType(Cell.CELL_TYPE_NUMERIC);
							cell.setCellValue(((Long) columnValue).longValue());
						}
					}
				}
			}

			// Configurar cabecalho geral (titulo, data e qtd. de linhas)
			CellRangeAddress mergeRegion = new CellRangeAddress(0, 0, 0, 5);
			// Merges columns A–F of row 0 so the title spans them, and G–H as a second merged
			// block.
			sheet.addMergedRegion(mergeRegion);

			mergeRegion = new CellRangeAddress(0, 0, 6, 7);
			sheet.addMergedRegion(mergeRegion);

			// The workbook is serialized fully into memory before it is wrapped as a SessionFile.
			ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
			book.write(bout);
			bout.flush();
			bout.close();

			SessionFile sFile = SessionFile.createSessionFile(fileNameXls, "application/x-msexcel", bout.toByteArray());

			// The key carries the "xlsGrid_" prefix plus a generated ID, so each export gets its
			// own session entry.
			String chave = new StringBuilder(SESSION_KEY_PREFIX).append(UIDGenerator.getNextID()).toString();
			HttpSession session = ctx.getHttpRequest().getSession();
			session.setAttribute(chave, sFile);
			sFile.setCanSendViaEmail(true);
			// Registers the file with the temporary-file cleaner under the same key used in the
			// session.
			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sFile);

			// The client receives only the key, as the "valor" attribute of a "chaveXLS" element,
			// and uses it to fetch the file.
			Element chavePDF = new Element("chaveXLS");
			chavePDF.setAttribute("valor", chave);
			ctx.getBodyElement().addContent(chavePDF);

		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Writes the title into cell 0 of the given row with a bold 14pt Arial style; sheet is not
	 * used.
	 */
	private static Cell criaCelulaTitulo(Sheet sheet, Row row, Workbook book, String title)
	{
		Cell cell = row.createCell(0);
		cell.setCellValue(title);

		CellStyle style = book.createCellStyle();
		Font font = book.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setFontHeightInPoints((short) 14);
		font.setFontName("Arial");
		style.setFont(font);

		cell.setCellStyle(style);
		return cell;
	}

	/**
	 * Reuses an existing palette entry with exactly this RGB; otherwise overwrites slot
	 * paletteIndex with it. Any exception inside the lookup or write is swallowed, and null is
	 * returned if it happened before a colour was found.
	 */
	private static HSSFColor setColor(Workbook workbook, short paletteIndex, byte r, byte g, byte b)
	{
		HSSFPalette palette = ((HSSFWorkbook) workbook).getCustomPalette();

		HSSFColor hssfColor = null;
		try
		{

			hssfColor = palette.findColor(r, g, b);

			if (hssfColor == null)
			{
				palette.setColorAtIndex(paletteIndex, r, g, b);
				hssfColor = palette.getColor(paletteIndex);
			}
		}
		catch (Exception e)
		{

		}

		return hssfColor;
	}

	/**
	 * Counts the characters after the last non-digit in the filtered string, e.g. "1.234,56" →
	 * stops at ',' at position 5 of 8 → 8 − 5 − 1 = 2; with no separator, as in "1234", it returns
	 * -1.
	 */
	public static int getDecimalSepPosition(String valueColumn)
	{
		valueColumn = valueColumn.replaceAll("[^0-9-,.]", "");
		int i = 0;
		for (i = valueColumn.length() - 1; i >= 0; i--)
		{
			char c = valueColumn.charAt(i);
			if (!(Character.isDigit(c) || (c == '-')))
			{
				break;
			}
		}

		// i ends at -1 only when every remaining character was a digit or '-'.
		if (i > -1)
		{
			return valueColumn.length() - i - 1;
		}

		return -1;
	}

	/**
	 * Converts a one-based column number into letters: 1 → "A", 26 → "Z", 28 → shift 1 → 'A', then
	 * 28 − 26 = 2 → 'B' → "AB". Only 1 to 702 ("ZZ") map into the alphabet.
	 */
	public static String getColumnName(int index)
	{
		String letter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuffer buf = new StringBuffer();

		int shift = (index - 1) / letter.length();

		if (shift > 0)
		{
			buf.append(letter.charAt(shift - 1));
			index -= (shift) * letter.length();
		}

		buf.append(letter.charAt(index - 1));

		return buf.toString();
	}

	/**
	 * Contract for turning a grid XML element into the columns and rows buildXLS consumes;
	 * showTotal asks for a trailing total row.
	 */
	interface GridXLSStructure
	{
		public abstract List<Coluna> getColunas(Element element) throws Exception;

		public abstract List<Linha> getLinhas(Element element, List<Coluna> colunas, boolean showTotal) throws Exception;
	}

	/**
	 * Column description from the grid; type "L" or "LP" marks a colour column.
	 */
	public static class Coluna implements Serializable
	{
		private String			align;
		private String			dataField;
		private int				index;
		private String			label;
		private String			type;
		private int				width;
		/**
		 * Assigned by buildXLS in the header pass and read for every data cell of the column.
		 */
		private CellStyle		style;
		private int				maxPrecision;
		/**
		 * Excel number format string; null keeps the default format.
		 */
		private String			mask;
		/**
		 * Spreadsheet column letter used to build the SUM range in the totals row.
		 */
		private String			columnName;

		public Coluna(String label, String dataField, int width, int index, String align, String type, String columnName)
		{
			this.label = label;
			this.dataField = dataField;
			this.width = width;
			this.index = index;
			this.align = align;
			this.type = type;
			this.columnName = columnName;
		}

		public void setColumnName(String columnName)
		{
			this.columnName = columnName;
		}

		public String getColumnName()
		{
			return columnName;
		}

		public String getAlign()
		{
			return align;
		}

		public String getDataField()
		{
			return dataField;
		}

		public int getIndex()
		{
			return index;
		}

		public String getLabel()
		{
			return label;
		}

		public int getWidth()
		{
			return width;
		}

		public String getType()
		{
			return type;
		}

		public void setAlign(String align)
		{
			this.align = align;
		}

		public void setDataField(String dataField)
		{
			this.dataField = dataField;
		}

		public void setIndex(int index)
		{
			this.index = index;
		}

		public void setLabel(String label)
		{
			this.label = label;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public void setMaxPrecision(int maxPrecision)
		{
			this.maxPrecision = maxPrecision;
		}

		public int getMaxPrecision()
		{
			return this.maxPrecision;
		}

		public String getMask()
		{
			return this.mask;
		}

		public void setMask(String mask)
		{
			this.mask = mask;
		}
	}

	/**
	 * One grid row: values keyed "c1", "c2"… plus a flag marking it as the totals row.
	 */
	public static class Linha implements Serializable
	{

		private Map<String, Object>	values;
		private Map<String, String>	typeColumnByIndexName;
		private boolean				isTotal;

		public Linha(Map<String, Object> values)
		{
			this(values, false);
		}

		public Linha(Map<String, Object> values, boolean isTotal)
		{
			this.values = values;
			this.isTotal = isTotal;
		}

		/**
		 * Returns null when the row has no value for that key, which buildXLS treats as an empty
		 * cell.
		 */
		public Object getValueAtColumn(String columnIndexName)
		{
			return this.values.get(columnIndexName);
		}

		public Object getTypeColumn(String columnIndexName)
		{
			return this.typeColumnByIndexName.get(columnIndexName);
		}

		public boolean isTotal()
		{
			return this.isTotal;
		}

	}

}
