/*
 * Builds an .xlsx workbook from records that an XLSXDataSource yields one at a time, and returns
 * the written file as a byte array. buildFile lays out a fixed sheet: the title in row 0, emission
 * time, record count and user in row 1, column labels in row 2, one row per record from row 3 on,
 * and a grey totals row straight after the last record. createHeaders turns the configured columns
 * into ColumnXLSX entries that carry a per-column style and the data dictionary user type.
 * addLinha and addTotalRow read those entries to choose styles, value conversions and SUM
 * formulas. Columns of type L or LP render a colour swatch instead of text, with one cached style
 * per colour for the whole workbook.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.xlsx;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.dataunit.dataexporter.DataExporterUtils;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExportFileStrategy;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterColumMetadata;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterConfig;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * classe gera o arquivo Excel (versao superior a 2007 - ".xlsx").
 */
public class XLSXFormatterBuilder implements ExportFileStrategy {


    /**
     * Cursor over the records to export: next() advances it and getFieldValue reads the current
     * record, so addLinha only runs after next() has returned true.
     */
    private XLSXDataSource dataSource;

    public XLSXFormatterBuilder(XLSXDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The JDBC session exists for the translated labels of row 1 and is closed in the outer
     * finally even when writing fails. The timestamp is taken before any record is read, so it
     * marks the start of the export.
     */
    @Override
    public byte[] buildFile(ExporterConfig exporterConfig) throws Exception {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String data = dateFormatter.format(new Date());
        JdbcWrapper jdbc = null;
        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            I18nManager i18n = I18nManager.getInstance();

            // Accents are stripped and spaces become underscores to form the .xlsx file name; the
            // raw title is still what appears in the title cell.
            StringBuffer bufTitulo = new StringBuffer(StringUtils.replaceAccentuatedChars(exporterConfig.getTitleGrid()));
            StringUtils.replaceString(" ", "_", bufTitulo, true);

            String fileNameXls = null;
            Workbook book = new XSSFWorkbook();
            fileNameXls = bufTitulo.toString() + ".xlsx";
            fileNameXls = StringUtils.removerCaracteresEspeciais(fileNameXls).replace("'", "");
            Sheet sheet = book.createSheet("new sheet");

            Row row = sheet.createRow(0);

            criaCelulaTitulo(sheet, row, book, exporterConfig.getTitleGrid());
            // Row 1 is created here but filled only after the loop, where dataSource.getRowCont()
            // is read for the record count.
            row = sheet.createRow(1);

            // Monta as colunas
            List<ColumnXLSX> columnsXLSX = createHeaders(exporterConfig.getEntityName(), exporterConfig.getColumns(), book, sheet);
            // Both maps live for the whole export: cellStyles caches one swatch style per colour
            // key, and colorsIndex hands out palette slots to hex colours in first-seen order.
            Map<Short, CellStyle> cellStyles = new HashMap<Short, CellStyle>();
            Map<Integer, Integer> colorsIndex = new HashMap<Integer, Integer>();
            // Passed to addLinha and addTotalRow, which build their own styles in its place where
            // they need one.
            CellStyle style = book.createCellStyle();
            DataFormat df = book.createDataFormat();
            int index = 0;
            // index counts written records; record n goes to sheet row n + 3, and the final count
            // tells addTotalRow both where the totals row goes and how far its SUM ranges reach.
            while (dataSource.next()) {
                addLinha(style, columnsXLSX, book, sheet, cellStyles, df, colorsIndex, index);
                index++;
            }
            // Called after the loop so the totals row lands directly below the last record.
            addTotalRow(style, book, sheet, columnsXLSX, df, index);
            // Emissao, total de registros e usuario
            row.createCell((short) 0).setCellValue(i18n.getDescricao(jdbc, "labelEmissao", "Emiss\u00e3o") + ":" + data);
            row.createCell((short) 1).setCellValue(i18n.getDescricao(jdbc, "labelTotRegistros", "Total de registros") + ":" + dataSource.getRowCont());
            row.createCell((short) 2).setCellValue("Usu\u00e1rio: " + exporterConfig.getCodUsu() + " - " + exporterConfig.getNomeUsu());
            // Columns 0 to 5 of the title row are merged so the title spans them, and columns 6 to
            // 7 of that row form a separate merged block.
            CellRangeAddress mergeRegion = new CellRangeAddress(0, 0, (short) 0, (short) 5);
            sheet.addMergedRegion(mergeRegion);
            mergeRegion = new CellRangeAddress(0, 0, (short) 6, (short) 7);
            sheet.addMergedRegion(mergeRegion);

            // The workbook is written to a session temp file and then read back whole; the stream
            // is closed in its own finally first, so the buffered bytes reach the file before
            // reading.
            File largeXlsFile = SessionFile.buildTempFile("xlsx");
            OutputStream writer = new BufferedOutputStream(new FileOutputStream(largeXlsFile));
            try {
            	book.write(writer);
            } finally {
            	writer.close();
            }
        	return Files.readAllBytes(largeXlsFile.toPath());
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Writes the labels at sheet row 2 and builds one ColumnXLSX per configured column in the same
     * order, so list position c matches sheet column c in every later row. If the DAO lookup for
     * the entity returns null, each column gets a plain style and a null type.
     */
    private List<ColumnXLSX> createHeaders(String entityName, List<ExporterColumMetadata> colunas, Workbook book, Sheet sheet) throws Exception {
        Row row = sheet.createRow(2);
        CellStyle style = book.createCellStyle();

        Font font = book.createFont();
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        font.setFontHeightInPoints((short) 11);
        font.setFontName("Arial");
        style.setFont(font);
        EntityDAO dao = null;
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        dao = DataDictionaryUtils.getDao(entityName, dwfFacade);
        List<ColumnXLSX> columnsXLSX = new ArrayList<>();
        DataFormat df = book.createDataFormat();

        for (int l = 0; l < colunas.size(); l++) {
            ExporterColumMetadata coluna = (ExporterColumMetadata) colunas.get(l);
            Cell cell = row.createCell(l);
            cell.setCellValue(coluna.getLabel());
            // The configured width is multiplied by PIXELS_TO_XLS_WIDTH_FACTOR; a width of 100
            // becomes 4800, in POI's units of 1/256 of a character.
            sheet.setColumnWidth((short) l, (short) (coluna.getWidth() * PIXELS_TO_XLS_WIDTH_FACTOR));

            // The alignment name comes from DataExporterUtils.resolveAlignment, and ALIGN_CELL
            // maps it to a POI constant.
            style.setAlignment(ALIGN_CELL.get(DataExporterUtils.resolveAlignment(coluna.getType())));
            cell.setCellStyle(style);

            CellStyle colStyle = book.createCellStyle();
            String type = null;
            if (dao != null) {
                // Column ids encode property paths with underscores, so an id a_b is looked up as
                // the path a.b.
                String fieldNameWithPath = coluna.getId().replace('_', '.');
                EntityPropertyDescriptor entityPropertyDescriptor = dao.getEntityPropertyDescriptorByPath(fieldNameWithPath);
                type = entityPropertyDescriptor != null ? entityPropertyDescriptor.getField().getUserType() : null;

                // Only user type F gets the thousands-grouped mask built from "#,##0." plus
                // StringUtils.replicate("0", 2); the same type later makes addTotalRow write a SUM
                // for the column.
                if (type != null && type.equals("F")) {

                    StringBuffer mask = new StringBuffer();
                    mask.append("#,##0.");
                    mask.append(StringUtils.replicate("0", 2));

                    colStyle.setDataFormat(df.getFormat(mask.toString()));
                }
            }

            // colStyle is created for each column even when no mask is set, so data cells of
            // different columns never share one style object.
            ColumnXLSX column = new ColumnXLSX(coluna, colStyle, type);

            columnsXLSX.add(column);
        }

        return columnsXLSX;
    }

    /**
     * Appends the totals row; the incoming style argument is replaced by a new grey, bold,
     * 11-point style that every cell of the row receives.
     */
    private void addTotalRow(CellStyle style, Workbook book, Sheet sheet, List<ColumnXLSX> colunas, DataFormat df, int index) throws Exception {
        style = book.createCellStyle();
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(CellStyle.SOLID_FOREGROUND);
        Font font = book.createFont();
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        font.setFontHeightInPoints((short) 11);
        font.setFontName("Arial");
        style.setFont(font);
        // index is the record count, so with 10 records in rows 3 to 12 the totals go to sheet row
        // 13.
        Row row = sheet.createRow(index + 3);
        for (int c = 0; c < colunas.size(); c++) {
            ColumnXLSX columnXLSX = colunas.get(c);
            Cell cell = row.createCell((short) c);

            StringBuffer mask = new StringBuffer();
            mask.append("#,##0.");
            mask.append(StringUtils.replicate("0", 2));
            style.setDataFormat(df.getFormat(mask.toString()));
            cell.setCellStyle(style);
            // Only type F columns get a formula. With 10 records, column index 1 holds data in the
            // 1-based rows 4 to 13, so its cell gets SUM(B4:B13).
            if ( c <= colunas.size() - 1 && (columnXLSX.type != null && columnXLSX.type.equals("F")) ) {
                String columnName = getColumnName(c);
                // Metodo de soma por formula
                String strFormula = String.format("SUM(%s:%s)", columnName + "4", columnName + (3 + index));

                cell.setCellType(Cell.CELL_TYPE_FORMULA);
                cell.setCellFormula(strFormula);
            }
        }
    }

    /**
     * Writes the data source's current record into sheet row index + 3, one cell per ColumnXLSX. L
     * and LP columns are colour swatches whose value picks a fill and whose text stays empty;
     * every other column uses its column style and a typed value.
     */
    private void addLinha(CellStyle style, List<ColumnXLSX> columnsXLSX, Workbook book, Sheet sheet, Map<Short, CellStyle> cellStyles, DataFormat df, Map<Integer, Integer> colorsIndex,
                          int index) throws Exception {
        Row row = sheet.createRow(index + 3);

        for (int c = 0; c < columnsXLSX.size(); c++) {
            ColumnXLSX columnXLSX = columnsXLSX.get(c);

            Object columnValue = dataSource.getFieldValue(columnXLSX.exporterColumnMetadata);

            Cell cell = row.createCell((short) c);
            // Non-swatch columns, and swatch columns whose value is null, fall back to the
            // column's own style.
            if (!"L".equals(columnXLSX.type) && !"LP".equals(columnXLSX.type)) {
                cell.setCellStyle(columnXLSX.style);
            } else if (columnValue != null) {
                String valueCell = StringUtils.getNullAsEmpty(columnValue);

                // An SVG value is reduced to its first fill attribute, either a hex code with # or
                // a colour word; fill="#ff8000" leaves #ff8000. With no match the whole value is
                // kept.
                if (valueCell.indexOf("svg") != -1) {
                    Pattern PATTERN_COLOR = Pattern.compile("fill=[\"|'](#?[\\w]{3,6}|[a-zA-Z]+)");
                    Matcher matcher = PATTERN_COLOR.matcher(valueCell);

                    if (matcher.find()) {
                        valueCell = matcher.group(1);
                    }
                }

                // Hex colours: the code after # is parsed in base 16 and split into two-digit
                // channels, so six hex digits are expected; ff8000 gives 255, 128 and 0.
                if (valueCell.indexOf("#") != -1) {
                    valueCell = valueCell.replace("#", "");
                    int valueCellInt = Integer.parseInt(valueCell, 16);

                    // Each new colour takes the next slot counting from 0x3C, so the first
                    // distinct colour gets 60 and the second 61, while repeated colours reuse
                    // their slot.
                    if (!colorsIndex.containsKey(valueCellInt)) {
                        colorsIndex.put(valueCellInt, 0x3C + colorsIndex.keySet().size()); // Excel color limite 64
                    }

                    int paletteIndex = colorsIndex.get(valueCellInt);

                    // Registers the colour in the legacy palette; for the XSSFWorkbook built by
                    // buildFile, setColor returns at once and the RGB is set on the style below
                    // instead.
                    setColor(book, (short) paletteIndex,
                            ((byte) Integer.parseInt(valueCell.substring(0, 2), 16)),
                            ((byte) Integer.parseInt(valueCell.substring(2, 4), 16)),
                            ((byte) Integer.parseInt(valueCell.substring(4, 6), 16)));

                    // One swatch style per palette slot, created on first use and shared by later
                    // cells of the same colour.
                    if (!cellStyles.containsKey((short) paletteIndex)) {
                        style = book.createCellStyle();

                        // An HSSF style can only point at a palette index, while an XSSF style
                        // takes the RGB bytes directly.
                        if (book instanceof HSSFWorkbook) {
                            style.setFillForegroundColor((short) paletteIndex);
                        } else {
                            XSSFCellStyle xssfStyle = (XSSFCellStyle) style;
                            XSSFColor xssfColor = new XSSFColor(new byte[]{

                                    ((byte) Integer.parseInt(valueCell.substring(0, 2), 16)),
                                    ((byte) Integer.parseInt(valueCell.substring(2, 4), 16)),
                                    ((byte) Integer.parseInt(valueCell.substring(4, 6), 16))

                            });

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

                        cellStyles.put((short) paletteIndex, style);
                    }

                    style = cellStyles.get((short) paletteIndex);
                } else {
                    // Colour words are matched upper-cased against EXCEL_COLOR; any unknown word,
                    // plain text included, becomes WHITE.
                    columnValue = valueCell.toUpperCase();

                    if (EXCEL_COLOR.get(columnValue.toString()) == null) {
                        columnValue = "WHITE";
                    }

                    // Named colours are cached under their indexed colour code, in the same map as
                    // the hex palette slots.
                    if (!cellStyles.containsKey(EXCEL_COLOR.get(columnValue.toString()))) {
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
                cell.setCellStyle(columnXLSX.style);
            }

            // A null value leaves the cell empty, carrying only its style.
            if (columnValue != null) {
                if (!"L".equals(columnXLSX.type) && !"LP".equals(columnXLSX.type)) {
                    Date dt = null;
                    boolean isDate = "D".equals(columnXLSX.type);
                    boolean isDateTime = "H".equals(columnXLSX.type);
                    String dateFromat = null;

                    // D and H text values are tried as dates; when parsing fails dt stays null and
                    // the value is written as plain text.
                    if (columnValue instanceof String && (isDate || isDateTime)) {
                        try {
                            // Date-time text gets seconds in the pattern only when it is 19
                            // characters long, the length of dd/MM/yyyy HH:mm:ss; D values use
                            // dd/MM/yyyy.
                            dateFromat = isDateTime ? "dd/MM/yyyy HH:mm" + (((String) columnValue).length() == 19 ? ":ss" : "") : "dd/MM/yyyy";
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFromat);
                            dt = simpleDateFormat.parse((String) columnValue);
                        } catch (Exception pe) {
                            // valor nao e uma data valida; segue como texto
                        }
                    }
                    if (columnValue instanceof String && (isDate || isDateTime) && dt != null) {
                        // The date pattern and centring are set on the cell's current style, which
                        // is the column style from createHeaders.
                        cell.getCellStyle().setDataFormat(book.getCreationHelper().createDataFormat().getFormat(dateFromat));
                        cell.getCellStyle().setAlignment(CellStyle.ALIGN_CENTER);
                        cell.setCellValue(dt);
                    } else if (columnValue instanceof String) {
                        cell.setCellValue((String) columnValue);
                    } else if (columnValue instanceof Integer) {
                        // Integer, Double and Long become numeric cells; any other type is written
                        // through toString().
                        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
                        cell.setCellValue((Integer) columnValue);
                    } else if (columnValue instanceof Double) {
                        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
                        cell.setCellValue((Double) columnValue);
                    } else if (columnValue instanceof Long) {
                        cell.setCellType(Cell.CELL_TYPE_NUMERIC);
                        cell.setCellValue((Long) columnValue);
                    } else {
                        cell.setCellValue(columnValue.toString());
                    }
                } else {
                    // Swatch cells carry no text, only the fill chosen above.
                    cell.setCellValue("");
                }

            }

        } // fim do for metadado coluna
    }

    /**
     * Metodo responsavel por criar a celula de titulo do XLS
     */
    private static void criaCelulaTitulo(Sheet sheet, Row row, Workbook book, String title) {
        // Places the title in the first cell of the given row with bold 14-point Arial, larger
        // than the 11-point labels and totals.
        Cell cell = row.createCell((short) 0);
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
     * Only HSSF workbooks use the palette. If an identical RGB already exists nothing changes;
     * otherwise the slot paletteIndex is overwritten. Any failure is swallowed and the colour is
     * simply not added.
     */
    private static void setColor(Workbook workbook, short paletteIndex, byte r, byte g, byte b) {
        if (!(workbook instanceof HSSFWorkbook)) return; // XSSF allow Custom Colors
        HSSFPalette palette = ((HSSFWorkbook) workbook).getCustomPalette();
        HSSFColor hssfColor = null;
        try {
            hssfColor = palette.findColor(r, g, b);

            if (hssfColor == null) {
                palette.setColorAtIndex(paletteIndex, r, g, b);
                hssfColor = palette.getColor(paletteIndex);
            }

        } catch (Exception pe) {
            // "Stack de cores cheio. " - nao adiciona a cor;
        }
    }


    /**
     * Metodo para pegar o tamanho do separador decimal (ex.: . , ;)
     * removendo os caracteres possiveis de serem porcentagem e monetario.
     * e retornando assim a posicao apartir do fim da String recebida com o
     * valor para exportar
     *
     * @param valueColumn
     * @return int
     */
    public static int getDecimalSepPosition(String valueColumn) {
        // Delegates with no custom filter, so the default character filter applies.
        return getDecimalSepPosition(valueColumn, null);
    }

    /**
     * Returns how many characters follow the last separator once the value is filtered, or -1 when
     * none remains. R$ 1.234,56 filters to 1.234,56, and the backward scan stops at the comma at
     * position 5, giving 8 - 5 - 1 = 2. Values such as 1234, or an empty value, give -1.
     */
    public static int getDecimalSepPosition(String valueColumn, String customRegex) {
        if (customRegex != null) {
            valueColumn = valueColumn.replaceAll(customRegex, "");
        } else {
            // The default filter keeps only digits, minus, comma and dot; a customRegex instead
            // names the characters to remove.
            valueColumn = valueColumn.replaceAll("[^0-9-,.]", "");
        }

        int index = valueColumn.length() - 1;

        for (; index >= 0; index--) {
            char c = valueColumn.charAt(index);

            // A minus sign is passed over like a digit, so it is counted in the result and never
            // taken as the separator.
            if (!Character.isDigit(c) && c != '-') {
                break;
            }

        }

        if (index > -1) {
            return valueColumn.length() - index - 1;
        }

        return -1;
    }

    /**
     * Metodo para tranformar o valor numerico recebido
     * para transformar em letra para usar a formula do Excel
     *
     * @param index
     * @return String
     */
    private static String getColumnName(int index) {
        // Turns a zero-based column index into its letter name: 0 gives A and 25 gives Z, while 27
        // gives shift 1 and remainder 1, so AB. At most two letters are produced, so the index
        // must stay below 702, which is ZZ.
        String letter = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuffer buf = new StringBuffer();
        int shift = index / letter.length();
        if (shift > 0) {
            buf.append(letter.charAt(shift - 1));
            index -= shift * letter.length();
        }
        buf.append(letter.charAt(index));

        return buf.toString();
    }

    /**
     * Per-column state built by createHeaders and read by addLinha and addTotalRow: the metadata
     * used to fetch values, the column's cell style, and the data dictionary user type, which is
     * null when no property was found.
     */
    public static class ColumnXLSX {

        private ExporterColumMetadata exporterColumnMetadata;
        private CellStyle style;
        private String type;

        public ColumnXLSX(ExporterColumMetadata exporterColumnMetadata, CellStyle style, String type) {
            this.exporterColumnMetadata = exporterColumnMetadata;
            this.style = style;
            this.type = type;
        }
    }




    // Atributos Const


    public static final int PIXELS_TO_XLS_WIDTH_FACTOR = 48;

    /**
     * Maps upper-cased colour words from L and LP values to indexed colour codes. GREY and GRAY
     * both map to 25 percent grey, and PURPLE maps to VIOLET.
     */
    public static final Map<String, Short> EXCEL_COLOR;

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
    }

    /**
     * Keyed by the alignment name that DataExporterUtils.resolveAlignment returns; undefined is
     * treated as left.
     */
    public static final Map<String, Short> ALIGN_CELL;

    static {
        ALIGN_CELL = new HashMap<String, Short>();
        ALIGN_CELL.put("center", CellStyle.ALIGN_CENTER);
        ALIGN_CELL.put("right", CellStyle.ALIGN_RIGHT);
        ALIGN_CELL.put("left", CellStyle.ALIGN_LEFT);
        ALIGN_CELL.put("undefined", CellStyle.ALIGN_LEFT);
    }

    public static final int MAX_COLUMNS_XLS = 255;
    public static final int MAX_LINES_XLS = 65535;

    // Fim Atributos const
}
