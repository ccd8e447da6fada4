/*
 * Builds Excel spreadsheets from grid data, described by Coluna column definitions and Linha rows,
 * and hands the result to the web session for download. The full build writes a title row, an info
 * row and a header row. It then writes one sheet row per Linha, starting at the fourth row,
 * optionally ending with a formula totals row. The large-grid path splits this into three calls:
 * buildLargeXLS, then addLinhaToLargeXLS per row, then downloadLargeXls. createHeaders fills the
 * static columnsByName map that custom footer formulas resolve against, and gives each Coluna the
 * style its data cells reuse.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;

/**
 * Classe utilitária para geração de XLS 
 * 
 */
public class GridXLSUtils {
	/**
	 * Default download name; the build methods shown derive their file names from the title
	 * instead.
	 */
	public static final String FILE_NAME = "gridPrinter.xls";
	
	/**
	 * Prefix of the key under which a generated file is stored in the HTTP session and in the
	 * temporary-file cleaner; the client receives the full key in a chaveXLS element.
	 */
	public static final String SESSION_KEY_PREFIX = "xlsGrid_";
	/**
	 * Multiplier from a column's width to the sheet's column width unit; for example a width of
	 * 100 gives 4800.
	 */
	public static final int PIXELS_TO_XLS_WIDTH_FACTOR = 48;
	public static final int LINE_TITLE_IN_TEMPLATE = 2;
	
	/**
	 * Maps the grid's alignment strings to cell alignment codes; createHeaders unboxes the result,
	 * so a Coluna align outside these four keys fails there.
	 */
	public static final Map<String, Short> ALIGN_CELL;
	/**
	 * Named fill colours accepted in "L"/"LP" columns; lookup is by upper-cased value, and GREY
	 * and GRAY share one shade.
	 */
	public static final Map<String, Short> EXCEL_COLOR;
	
	public static final String TITLE_GRID = "gridTitle"; 
	/**
	 * Limits of the binary .xls format used to decide when to switch to .xlsx.
	 */
	public static final int MAX_COLUMNS_XLS = 255;
	public static final int MAX_LINES_XLS = 65535;
	
	/**
	 * Shared by all calls: createHeaders adds dataField to column letter, and
	 * getPersonalizedFunction reads it. Nothing shown removes entries, so names from earlier grids
	 * stay resolvable.
	 */
	private static Map<String, String> columnsByName = new HashMap<String, String>();
	
	
	static {
		EXCEL_COLOR = new HashMap<String, Short>();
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
		
		
		ALIGN_CELL = new HashMap<String, Short>();
		ALIGN_CELL.put("center", HSSFCellStyle.ALIGN_CENTER);
		ALIGN_CELL.put("right", HSSFCellStyle.ALIGN_RIGHT);
		ALIGN_CELL.put("left", HSSFCellStyle.ALIGN_LEFT);
		ALIGN_CELL.put("undefined", HSSFCellStyle.ALIGN_LEFT);
	}
	
	/**
	 * Builds a binary .xls unless the grid is too large for it.
	 */
	public static void buildXLS(ServiceContext ctx, List<Coluna> colunas, List<Linha> linhas, String titulo) throws Exception {
		buildXLS(ctx, colunas, linhas, titulo, false);
	}
	
	public static void buildXLS(ServiceContext ctx, List<Coluna> colunas, List<Linha> linhas, String titulo, boolean formatoXlsx) throws Exception {
		// Emission timestamp written into the info row.
		java.text.SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String data = dateFormatter.format(new Date());
		
	
		JdbcWrapper jdbc = null;
		try{
			// A JDBC session is opened only so the i18n labels can be read; the finally block
			// closes it on every exit.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
		
			I18nManager i18n = I18nManager.getInstance();

			// Title turned into a file name: accents replaced, spaces turned into underscores,
			// then special characters and apostrophes removed.
			StringBuffer bufTitulo = new StringBuffer(StringUtils.replaceAccentuatedChars(titulo));
			StringUtils.replaceString(" ", "_", bufTitulo, true);
			String fileNameXls = null;
			
			Workbook book = null;
			
			if(formatoXlsx == false){
				// Switches to .xlsx when the grid does not fit in .xls; the +3 accounts for the
				// title, info and header rows. For example 65533 rows gives 65536, which exceeds
				// 65535.
				formatoXlsx = colunas.size() > MAX_COLUMNS_XLS || linhas.size()+3 > MAX_LINES_XLS;
			} 
			if(formatoXlsx) {
				book = new XSSFWorkbook();
				fileNameXls = bufTitulo.toString()+".xlsx";
			} else {
				book = new HSSFWorkbook();
				fileNameXls = bufTitulo.toString()+".xls";
			}
			
			fileNameXls =  StringUtils.removerCaracteresEspeciais(fileNameXls).replace("'", "");
		
			org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("new sheet");

			
			org.apache.poi.ss.usermodel.Row row = sheet.createRow((short)0);
			
			// Row 0 holds the bold title; it is merged with the following columns further down.
			criaCelulaTitulo(sheet, row, book, titulo);
			
			row = sheet.createRow(1);
			row.createCell((short)0).setCellValue(i18n.getDescricao(jdbc, "labelEmissao", "Emissão")+":"+data);

			boolean temColunaValores = false;
			// Scans from the end for any Linha flagged as a total; finding one means the last row
			// is rendered as the footer and is not counted as a record.
			for (int l = linhas.size()-1; l >= 0; l--) {
				Linha linha = linhas.get(l);
				if(linha.isTotal) {
					temColunaValores = true;
					break;
				}
			}
			
			int totalLinhas = linhas.size();
			if (temColunaValores) {
				totalLinhas--;
			}
			
			row.createCell((short)1).setCellValue(i18n.getDescricao(jdbc, "labelTotRegistros", "Total de registros")+":"+ totalLinhas);
			
			// The user cell is written only when authentication info is present.
			if(ctx!=null && ctx.getAutentication()!=null){
				AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
				row.createCell((short)2).setCellValue("Usuário: "+ (authInfo.getUserID()!=null?authInfo.getUserID():"") + " - " +authInfo.getName());
			}		

			//Fazendo o corpo do xls:
			createHeaders(colunas, book, sheet);
			// Style caches shared across all rows: cellStyles maps a palette/colour index to a
			// filled style, colorsIndex maps an RGB value to its assigned palette slot.
			Map<Short, CellStyle> cellStyles = new HashMap<Short, CellStyle>();
			Map<Integer, Integer> colorsIndex = new HashMap<Integer, Integer>();
			CellStyle style = book.createCellStyle();
			DataFormat df = book.createDataFormat();
			for (int idxLinha = 0; idxLinha < linhas.size(); idxLinha++) {
				// Passing size-1 as the last index makes only the final row eligible for total
				// formatting when a total row exists.
				addLinha(style, colunas, linhas.get(idxLinha), book, sheet, temColunaValores, cellStyles, df, colorsIndex, idxLinha, linhas.size()-1);
			}
			
			
			// Merges A1:F1 for the title and G1:H1; the merges are added after all rows are
			// written.
			CellRangeAddress mergeRegion = new CellRangeAddress(0, 0, 0, 5);
         	sheet.addMergedRegion(mergeRegion);
         	
         	mergeRegion = new CellRangeAddress(0, 0, 6, 7);
         	sheet.addMergedRegion(mergeRegion);
			

			ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
			
			// The whole workbook is serialized into memory before being wrapped as a SessionFile.
			book.write(bout);
			bout.flush();
			bout.close();

			// Adiciona o arquivo na sessao do usuario
			String contentType = "application/x-msexcel";
			if(formatoXlsx) {
				contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			}
			SessionFile sFile = SessionFile.createSessionFile(fileNameXls, contentType, bout.toByteArray());
			sFile.setCanSendViaEmail(true);

			// Unique key per generated file. The file is registered with the temporary-file
			// cleaner and stored in the session under the same key, and the key is returned to the
			// client in the response body.
			String chave = SESSION_KEY_PREFIX + UIDGenerator.getNextID();
			
			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sFile);

			Element chavePDF = new Element("chaveXLS");
			chavePDF.setAttribute("valor", chave);

			HttpSession session = ctx.getHttpRequest().getSession();
			session.setAttribute(chave, sFile);

			ctx.getBodyElement().addContent(chavePDF);
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Builds a trial-balance style sheet and returns it instead of storing it in the session. The
	 * first two Linha entries are treated as header data, not rows: their c1 and c6 values go to
	 * columns A and F of rows 0 and 1. Both entries are then removed from the caller's list, so
	 * the list must hold at least two lines and is changed by this call.
	 */
	public static SessionFile buildXLSBalancete(ServiceContext ctx, List<Coluna> colunas, List<Linha> linhas, String titulo) throws Exception {
		JdbcWrapper jdbc = null;
		try{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
		
			StringBuffer bufTitulo = new StringBuffer(StringUtils.replaceAccentuatedChars(titulo));
			StringUtils.replaceString(" ", "_", bufTitulo, true);
			String fileNameXls = null;
			
			Workbook book = null;
			
			if(colunas.size() > MAX_COLUMNS_XLS || linhas.size()+3 > MAX_LINES_XLS) {
				book = new XSSFWorkbook();
				fileNameXls = bufTitulo.toString()+".xlsx";
			} else {
				book = new HSSFWorkbook();
				fileNameXls = bufTitulo.toString()+".xls";
			}
			
			fileNameXls =  StringUtils.removerCaracteresEspeciais(fileNameXls).replace("'", "");
		
			org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("new sheet");

			
			org.apache.poi.ss.usermodel.Row row = sheet.createRow((short)0);
			
			row.createCell((short)0).setCellValue(linhas.get(0).getValueAtColumn("c1").toString());
			row.createCell((short)5).setCellValue(linhas.get(0).getValueAtColumn("c6").toString());
			row = sheet.createRow(1);
			
			row.createCell((short)0).setCellValue(linhas.get(1).getValueAtColumn("c1").toString());
			row.createCell((short)5).setCellValue(linhas.get(1).getValueAtColumn("c6").toString());
			linhas.remove(0);
			linhas.remove(0);	

			//Fazendo o corpo do xls:
			createHeaders(colunas, book, sheet);
			Map<Short, CellStyle> cellStyles = new HashMap<Short, CellStyle>();
			Map<Integer, Integer> colorsIndex = new HashMap<Integer, Integer>();
			CellStyle style = book.createCellStyle();
			DataFormat df = book.createDataFormat();
			for (int idxLinha = 0; idxLinha < linhas.size(); idxLinha++) {
				// Total formatting is disabled here, so every remaining line is written as a plain
				// data row starting at sheet row 3.
				addLinha(style, colunas, linhas.get(idxLinha), book, sheet, false, cellStyles, df, colorsIndex, idxLinha, linhas.size()-1);
			}
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
			
			book.write(bout);
			bout.flush();
			bout.close();

			// The content type is the .xls one regardless of which workbook format was chosen
			// above.
			SessionFile sFile = SessionFile.createSessionFile(fileNameXls, "application/x-msexcel", bout.toByteArray());
			sFile.setCanSendViaEmail(true);			
			
			return sFile;
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}		
	}
	
	/**
	 * Writes the header labels in row 2 (the third row) and sets each column's width. All header
	 * cells share one bold Arial 11 style object. It also replaces each Coluna's style with a
	 * fresh style carrying its mask as the data format; addLinha then reuses that style for every
	 * data cell of the column.
	 */
	private static void createHeaders(List<Coluna> colunas, Workbook book, Sheet sheet) {
		org.apache.poi.ss.usermodel.Row row = sheet.createRow(2);

		CellStyle style = book.createCellStyle();
		Font font = book.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setFontHeightInPoints((short) 11);
		font.setFontName("Arial");
        style.setFont(font);
		DataFormat df = book.createDataFormat();
		for (int l = 0; l < colunas.size(); l++) {
			Coluna coluna = colunas.get(l);
			Cell cell = row.createCell((short)l);
			// Records data field to column name for the custom formulas in
			// getPersonalizedFunction.
			columnsByName.put(coluna.getDataField(), coluna.getColumnName());
			cell.setCellValue(coluna.getLabel());
			sheet.setColumnWidth((short) l, (short) (coluna.getWidth()	* PIXELS_TO_XLS_WIDTH_FACTOR));
			style.setAlignment(ALIGN_CELL.get(coluna.align));
			cell.setCellStyle(style);
			CellStyle colStyle = book.createCellStyle();
			if(coluna.mask != null){
				colStyle.setDataFormat(df.getFormat(coluna.mask));
			}
			coluna.style = colStyle;
		}
	}
	
	/**
	 * Starts a streamed .xlsx workbook for grids too large to hold in memory. It writes the title,
	 * info and header rows and returns the book, so the caller can add rows with
	 * addLinhaToLargeXLS and then call downloadLargeXls. SXSSFWorkbook(50) keeps a window of 50
	 * rows in memory. The row count cell and the merged title regions of buildXLS are not written
	 * here.
	 */
	public static Workbook buildLargeXLS(List<Coluna> colunas, String titulo) throws Exception {
		java.text.SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String data = dateFormatter.format(new Date());
		
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
		
			I18nManager i18n = I18nManager.getInstance();
	
			StringBuffer bufTitulo = new StringBuffer(StringUtils.replaceAccentuatedChars(titulo));
			StringUtils.replaceString(" ", "_", bufTitulo, true);
			
			Workbook book = new SXSSFWorkbook(50);
		
			org.apache.poi.ss.usermodel.Sheet sheet = book.createSheet("new sheet");

			
			org.apache.poi.ss.usermodel.Row row = sheet.createRow((short)0);
			
			criaCelulaTitulo(sheet, row, book, titulo);
			
			row = sheet.createRow(1);
			row.createCell((short)0).setCellValue(i18n.getDescricao(jdbc, "labelEmissao", "Emissão")+":"+data);
			
			//Fazendo o corpo do xls:
			createHeaders(colunas, book, sheet);	
			return book;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	
	public static void addLinhaToLargeXLS(CellStyle style, List<Coluna> colunas, Linha linha, Workbook book, Map<Short, CellStyle> cellStyles, DataFormat dataFormat, Map<Integer, Integer> colorsIndex, int idxLinha) {
		// Looks the sheet up by the name buildLargeXLS gave it. A last index of -1 never equals a
		// non-negative idxLinha, so even rows flagged as total are written as ordinary values, not
		// formulas.
		addLinha(style, colunas, linha, book, book.getSheet("new sheet"), linha.isTotal, cellStyles, dataFormat, colorsIndex, idxLinha, -1);
	}
	
	/**
	 * Writes the workbook to a temporary .xlsx file rather than to a byte array, closing the
	 * stream even if writing fails. The file is then registered in the session and the cleaner
	 * under a new key, which is returned to the client the same way as in buildXLS.
	 */
	public static void downloadLargeXls(ServiceContext ctx, String fileNameXls, Workbook book) throws IOException, Exception {
		File largeXlsFile = SessionFile.buildTempFile("xlsx");
		OutputStream writer = new BufferedOutputStream(new FileOutputStream(largeXlsFile));
		try {
			book.write(writer);
		} finally {
			writer.close();
		}
		SessionFile sFile = SessionFile.createSessionFile(fileNameXls, "application/x-msexcel", largeXlsFile);

		String chave = SESSION_KEY_PREFIX + UIDGenerator.getNextID();

		HttpSession session = ctx.getHttpRequest().getSession();
		session.setAttribute(chave, sFile);
		sFile.setCanSendViaEmail(true);
		LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sFile);
		Element chavePDF = new Element("chaveXLS");
		chavePDF.setAttribute("valor", chave);
		ctx.getBodyElement().addContent(chavePDF);
	}
	
	/**
	 * Writes one Linha at sheet row idxLinha+3, reading its values by the keys c1, c2, ... in
	 * column order. Cell styles come from the column's style, or for "L"/"LP" columns from a
	 * colour fill. When temColunaValores is set and idxLinha equals qtdLinhasTotal, the row
	 * becomes the footer: bold grey style, #,##0.00 format and aggregate formulas over the data
	 * rows.
	 */
	private static void addLinha(CellStyle style, List<Coluna> colunas, Linha linha, Workbook book, Sheet sheet, boolean temColunaValores, Map<Short, CellStyle> cellStyles, DataFormat df, Map<Integer, Integer> colorsIndex, int idxLinha, int qtdLinhasTotal){
		org.apache.poi.ss.usermodel.Row row = sheet.createRow(idxLinha + 3);
	
		// The footer style is created per footer row and replaces the style passed in, which is
		// only used otherwise.
		if (temColunaValores && idxLinha == qtdLinhasTotal) {
			style = book.createCellStyle();
			style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			style.setFillPattern(CellStyle.SOLID_FOREGROUND);
			Font font = book.createFont();
			font.setBoldweight(Font.BOLDWEIGHT_BOLD);
			font.setFontHeightInPoints((short) 11);
			font.setFontName("Arial");
	        style.setFont(font);
		}
		
		for (int c = 0; c < colunas.size(); c++) {
			Coluna col = colunas.get(c);
			String columnReference = "c" + (c+1);
			Object columnValue = linha.getValueAtColumn(columnReference);
			Cell cell = row.createCell((short)c);
			// "L" and "LP" columns carry a colour instead of data; every other type uses the
			// column's style from createHeaders.
			if (!"L".equals(col.type) && !"LP".equals(col.type)) {
				cell.setCellStyle(col.style);
			} else if (columnValue != null) {

				String valueCell = StringUtils.getNullAsEmpty(columnValue);
				// For SVG markup the first fill attribute is taken as the colour. For example
				// fill="#00FF00" yields #00FF00, and a named fill yields the name.
				if (valueCell.indexOf("svg") != -1) {
					Pattern PATTERN_COLOR = Pattern.compile("fill=[\"|'](#?[\\w]{3,6}|[a-zA-Z]+)");
					Matcher matcher = PATTERN_COLOR.matcher(valueCell);
					if (matcher.find()) {
						valueCell = matcher.group(1);
					}
				}

				// Hex colour path. The RGB split reads characters 0-2, 2-4 and 4-6 after the '#'
				// is removed, so six hex digits are expected. Each new RGB value gets the next
				// palette slot from 60 up: the first distinct colour gets 60, the second 61.
				if (valueCell.indexOf("#")!=-1) {
					valueCell = valueCell.replace("#","");
					int valueCellInt = Integer.parseInt(valueCell, 16);
					if (!colorsIndex.containsKey(valueCellInt)){
						colorsIndex.put(valueCellInt, 60 + colorsIndex.keySet().size());
					}
					int paletteIndex = colorsIndex.get(valueCellInt);
					setColor(book, (short) paletteIndex , (byte) Integer.parseInt(valueCell.substring(0, 2), 16), (byte) Integer.parseInt(valueCell.substring(2,4), 16) , (byte) Integer.parseInt(valueCell.substring(4,6), 16));
					// One bordered, filled style is created per palette slot and reused, so
					// repeated colours share a style. HSSF refers to the custom palette slot,
					// while XSSF takes the RGB value directly.
					if(!cellStyles.containsKey((short)paletteIndex)){
						style = book.createCellStyle();
						if (book instanceof HSSFWorkbook) {
							style.setFillForegroundColor((short) paletteIndex);
						} else {
							XSSFCellStyle xssfStyle = (XSSFCellStyle) style;
							XSSFColor xssfColor = new XSSFColor(new byte[] {
									(byte) Integer.parseInt(valueCell.substring(0, 2), 16),
									(byte) Integer.parseInt(valueCell.substring(2,4), 16),
									(byte) Integer.parseInt(valueCell.substring(4,6), 16) });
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
						cellStyles.put((short)paletteIndex, style);
					}
					style = cellStyles.get((short)paletteIndex);
				} else {
					// Named colour path; an unknown name falls back to WHITE. For example "red"
					// becomes RED and uses that indexed colour.
					columnValue = valueCell.toUpperCase();
					if(EXCEL_COLOR.get(columnValue.toString())==null){
						columnValue="WHITE";
					}
					if(!cellStyles.containsKey(EXCEL_COLOR.get(columnValue.toString()))){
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
						style.setFillPattern(CellStyle.SOLID_FOREGROUND);
						cellStyles.put(EXCEL_COLOR.get(columnValue.toString()), style);

					}
					style = cellStyles.get(EXCEL_COLOR.get(columnValue.toString()));
				}
				cell.setCellStyle(style);
			} else {
				cell.setCellStyle(col.style);
			}
			
			// Footer cell: the number format is applied to the footer style shared by the whole
			// row.
			if (temColunaValores && idxLinha == qtdLinhasTotal) {
				// Última linha
				StringBuffer mask = new StringBuffer();
				 
				mask.append("#,##0.");
				mask.append(StringUtils.replicate("0", 2));

				style.setDataFormat( df.getFormat(mask.toString()) );
				cell.setCellStyle(style);

				// A formula is written only for columns with a value that is a Double, or that
				// request a footer. PER with a personalized expression uses
				// getPersonalizedFunction; any other set function is used by name; otherwise SUM
				// is used. The range runs from row 4 to row 3+qtdLinhasTotal. For example column C
				// with qtdLinhasTotal 10 gives SUM(C4:C13), covering data rows 0 to 9.
				if(columnValue != null && (c <= colunas.size() - 1) && (columnValue instanceof Double || col.getUseFooter())){
					String aggregationFunction = col.getAggregationFunction();
					String defaultAggregationFunction = "SUM";
					
					String strFormula = null;
					if ("PER".equals(aggregationFunction) && col.getPersonalized() != null){
						strFormula = getPersonalizedFunction(col.getPersonalized(), qtdLinhasTotal);
					} else {
						strFormula = String.format(((aggregationFunction != null && !"PER".equals(aggregationFunction)) ? aggregationFunction : defaultAggregationFunction) + "(%s:%s)", col.columnName+"4", col.columnName+(3+qtdLinhasTotal));
					}
					
					cell.setCellType(Cell.CELL_TYPE_FORMULA);
					cell.setCellFormula(strFormula);
				}
			} else if (columnValue != null) {
				if (! "L".equals(col.type) && !"LP".equals(col.type)){
					Date dt = null;
					// "D" is a date and "H" a date-time. A string value that parses is written as
					// a real date; if parsing throws, dt stays null and the raw string is written
					// below.
					boolean isDate = "D".equals(col.type);
					boolean isDateTime = "H".equals(col.type);

					String dateFromat = null;

					if((columnValue instanceof String) && (isDate || isDateTime)){
						try{
							dateFromat = isDateTime?"dd/MM/yyyy HH:mm" + (((String)columnValue).length() == 19 ?"ss":"" ):"dd/MM/yyyy";
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFromat);
							dt = simpleDateFormat.parse((String)columnValue);
						} catch (Exception exception) {
						}
					}
					if (columnValue instanceof String && (isDate || isDateTime) && dt != null){
						// This changes the column's shared style, so every cell of the column that
						// uses it gets the date format and centring.
						cell.getCellStyle().setDataFormat(book.getCreationHelper().createDataFormat().getFormat( dateFromat ));
						cell.getCellStyle().setAlignment(HSSFCellStyle.ALIGN_CENTER);
						cell.setCellValue(dt);
					} else if (columnValue instanceof String){
						cell.setCellValue((String)columnValue);	
					} else if (columnValue instanceof Integer){
						cell.setCellType(Cell.CELL_TYPE_NUMERIC);
						cell.setCellValue((Integer)columnValue);
					} else if (columnValue instanceof Double){
						cell.setCellType(Cell.CELL_TYPE_NUMERIC);
						cell.setCellValue((Double)columnValue);
					} else if (columnValue instanceof Long){
						cell.setCellType(Cell.CELL_TYPE_NUMERIC);
						cell.setCellValue((Long)columnValue);
						}
				} else{
					// A non-null value in a colour column is shown only as its fill, not as text.
					cell.setCellValue(""); 
				}
			}	
		}
	}
	
	private static void criaCelulaTitulo(Sheet sheet, org.apache.poi.ss.usermodel.Row row, Workbook book, String title){
		Cell cell = row.createCell((short)0);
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
	 * Only HSSF workbooks use a palette; XSSF styles receive RGB directly, so nothing is done for
	 * them. An existing palette entry with the same RGB is left as is; otherwise the given slot is
	 * overwritten with this colour. Exceptions are ignored, leaving the palette unchanged.
	 */
	private static void setColor(Workbook workbook, short paletteIndex, byte r, byte g, byte b) {
		if (!(workbook instanceof HSSFWorkbook)) {
			return;
		}
		HSSFPalette palette = ((HSSFWorkbook) workbook).getCustomPalette();
		HSSFColor hssfColor = null;
		try {
			hssfColor = palette.findColor(r, g, b);
			if (hssfColor == null) {
				palette.setColorAtIndex(paletteIndex, r, g, b);
				hssfColor = palette.getColor(paletteIndex);
			}
		} catch (Exception e) {
			// noop
		}
	}
	
	/**
	 * Counts the characters after the last separator, or returns -1 when there is none.
	 */
	public static int getDecimalSepPosition(String valueColumn) {
		return getDecimalSepPosition(valueColumn, null);
	}
		
	/**
	 * With no custom regex, everything except digits, '-', ',' and '.' is removed; with one, the
	 * matches of customRegex are removed instead. The scan from the end stops at the first
	 * character that is neither digit nor '-'. For example "R$ 1.234,56" becomes "1.234,56"; the
	 * ',' is at index 5 of 8, giving 2. "1234" gives -1.
	 */
	public static int getDecimalSepPosition(String valueColumn, String customRegex) {
		if (customRegex != null) {
			valueColumn = valueColumn.replaceAll(customRegex, "");
		} else {
			// Remove tudo que não for número, tracos de menos, virgulas ou pontos
			valueColumn = valueColumn.replaceAll("[^0-9-,.]", "");
		}
		int index = 0;
		for(index = valueColumn.length()-1; index >= 0; index--) {
			char c = valueColumn.charAt(index);
			if(!(Character.isDigit(c)) && c != '-') {
				break;
			}
		}
		
		if (index > -1) {
			// Quantidade de caracteres após o último separador
			return (valueColumn.length() - index) - 1;
		}
		return -1;
	}
	
	/**
	 * Converts a 1-based column number to letters. For example 1 is A, 27 is AA and 52 is AZ. At
	 * most one prefix letter is produced, so the valid range is 1 to 702 (ZZ).
	 */
	public static String getColumnName(int index) {
		String letter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuffer buf = new StringBuffer();

		int shift = (index - 1) / letter.length();
	    if (shift > 0) {
	        buf.append(letter.charAt(shift - 1));
	        index -= (shift * letter.length());
	    }

	    buf.append(letter.charAt(index-1));

	    return buf.toString();
	}
	
	/**
	 * Expands a custom footer expression: each aggregate call on a field reference becomes a range
	 * over the data rows. The first character of the argument is dropped before the lookup in
	 * columnsByName. For example "SUM($total) * 2", with total mapped to C and qtdLinhasTotal 10,
	 * becomes "SUM(C4:C13) * 2". A field not present in the grid raises a registered error. An
	 * expression starting with AVG( has every AVG renamed to AVERAGE.
	 */
	private static String getPersonalizedFunction(String formula, int qtdLinhasTotal){
		Pattern pattern = Pattern.compile("([SUM|AVG|MIN|MAX]+)\\s*\\(\\s*([\\$0-9_\\+\\-\\*\\/\\s*\\w]+)\\)");
		Matcher matcher = pattern.matcher(formula);
		while (matcher.find()){
			String column = matcher.group(2).substring(1, matcher.group(2).length());
			if (!columnsByName.containsKey(column)){	//Aviso para quando uma coluna referenciada não é exibida na tabela
				throw (RuntimeException) SKError.registry( TSLevel.ERROR, "CORE_E06482", new RuntimeException(I18nServerSideBundle.getString("colunaNaoExibidaNaTabela", GridXLSUtils.class,new Object[] { column.toString() })));
			}
			String columnName = columnsByName.get(column);
			String replacement = String.format(matcher.group(1) + "(%s:%s)", columnName+"4", columnName+(3+qtdLinhasTotal));
			formula = formula.replace(matcher.group(0), replacement);
		}
		if (formula.startsWith("AVG(")){
			formula = formula.replace("AVG", "AVERAGE");
		}
		return formula;
	}
	
	/**
	 * One grid column: header label, source data field, sheet column letter (columnName), width,
	 * alignment and type code. It also holds optional number mask, footer function and custom
	 * expression. style is overwritten by createHeaders, so styles given to the constructor do not
	 * survive a build.
	 */
	public static class Coluna implements Serializable {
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
		private String presentationType;
		private String aggregationFunction;
		private String personalized;
		private boolean useFooter;
		

		/**
		 * Footer functions accepted by setAggregationFunction, besides "PER" for a custom
		 * expression.
		 */
		private String[] validAggregationFunctions = new String[] {"AVERAGE", "MAX", "MIN", "SUM"};

		public Coluna(String label, String dataField, int width, int index,	String align, String type, String columnName) {
			this.label = label;
			this.dataField = dataField;
			this.width = width;
			this.index = index;
			this.align = align;
			this.type = type;
			this.columnName = columnName;
			this.formatTime = false;
		}
		
		public Coluna(String label, String dataField, int width, int index,	String align, String type, String columnName, Boolean formatTime){
			this(label, dataField, width, index,	align, type, columnName);
			this.formatTime = formatTime;
		}
		
		public Coluna(String label, String dataField, int width, int index,	String align, String type, String columnName, Boolean formatTime, String presentationType, String aggregationFunction) {
			this(label, dataField, width, index, align, type, columnName, formatTime);
			this.presentationType = presentationType;
			this.setAggregationFunction(aggregationFunction);
		}
		
		public Coluna(String label, String dataField, int width, int index,	String align, String type, String columnName, Boolean formatTime, String presentationType, String aggregationFunction, String personalized) {
			this(label, dataField, width, index, align, type, columnName, formatTime, presentationType, aggregationFunction);
			this.personalized = personalized;
		}
		public Coluna(String label, String dataField, int width, int index,	String align, String type, String columnName, Boolean formatTime, String presentationType, String aggregationFunction, String personalized, boolean useFooter) {
			this(label, dataField, width, index, align, type, columnName, formatTime, presentationType, aggregationFunction, personalized);
			this.useFooter = useFooter;
		}
		
		
		public Coluna(String label, String dataField, int width, int index,	String align, String type, String columnName, CellStyle style) {
			this(label, dataField, width, index, align, type, columnName);
			this.style = style;
		}

		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

		public String getColumnName() {
			return columnName;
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
		
		public String getPersonalized() {
			return personalized;
		}
		
		public CellStyle getStyle() {
			return style;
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

		public void setWidth(int width) {
			this.width = width;
		}

		public void setType(String type) {
			this.type = type;
		}
		
		public void setMaxPrecision(int maxPrecision){
			this.maxPrecision = maxPrecision;
		}
		
		public int getMaxPrecision(){
			return maxPrecision;
		}
		
		public String getMask(){
			return mask;
		}
		
		public void setMask(String mask){
			this.mask = mask;
		}
		
		public Boolean getFormatTime() {
			return formatTime;
		}

		public void setFormatTime(Boolean formatTime) {
			this.formatTime = formatTime;
		}

		public String getPresentationType() {
			return presentationType;
		}

		public void setPresentationType(String presentationType) {
			this.presentationType = presentationType;
		}
		
		/**
		 * Normalizes the footer function. Blank becomes null; otherwise the value is upper-cased
		 * and AVG becomes AVERAGE. Anything outside the valid list and "PER" becomes null, so
		 * addLinha falls back to SUM.
		 */
		public void setAggregationFunction(String aggregationFunction) {
			String functionName = StringUtils.getEmptyAsNull(aggregationFunction);

			if (functionName != null) {
				functionName = functionName.toUpperCase(); 
				if ("AVG".equals(functionName)) {
					functionName = "AVERAGE";	
				} 

				if (!Arrays.asList(validAggregationFunctions).contains(functionName) && !"PER".equals(functionName)) { 
					functionName = null;
				}
			}

			this.aggregationFunction = functionName;
		}
		
		public String getAggregationFunction() {
			return this.aggregationFunction;
		}
		
		public boolean getUseFooter(){
			return useFooter;
		}
	}

	/**
	 * One grid row: values keyed c1, c2, ... in column order, plus a flag marking it as a totals
	 * row.
	 */
	public static class Linha implements Serializable {
		/** A chave do hash deve ser "c[index]", s.e.: c1, c2, c3, ... */
		private Map<String, Object> values;
		
		private Map<String, String> typeColumnByIndexName;
		
		private boolean isTotal;

		public Linha(Map<String, Object> values) {
			this(values, false);
		}

		public Linha(Map<String, Object> values, boolean isTotal) {
			this.values = values;
			this.isTotal = isTotal;
		}

		public Object getValueAtColumn(String columnIndexName) {
			return values.get(columnIndexName);
		}
		
		public Object getTypeColumn(String columnIndexName) {
			return typeColumnByIndexName.get(columnIndexName);
		}
		
		public boolean isTotal() {
			return this.isTotal;
		}
	}
	
	
	/**
	 * Builds the columns and rows for these methods from an XML element; getLinhas receives the
	 * columns and whether a total row is expected.
	 */
	interface GridXLSStructure {
		List<GridXLSUtils.Coluna> getColunas(Element rootElement) throws Exception;
		
		List<GridXLSUtils.Linha> getLinhas(Element rootElement, List<GridXLSUtils.Coluna> colunas, boolean temTotal) throws Exception;
	}

}
