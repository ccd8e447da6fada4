/*
 * Exports the rows of an open JDBC ResultSet to a file in the server temporary directory, as XML,
 * XLSX, JSON or CSV, and can then pack such a file into a zip archive beside it. Each export
 * method reads the metadata for column names, labels and types, walks the cursor forward once to
 * its end, writes each row as it goes and returns a new File for the path it wrote. Date and
 * Timestamp values in every format go through one shared formatter. The XML, JSON and CSV writers
 * flush their file stream every thousand or so rows. The ResultSet is consumed but not closed
 * here.
 */
package br.com.meldaria.modelcore.util;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExtratorDadosUtils {
    /**
     * Base directory for every output file, read once from a system property when the class loads;
     * each path is this value, the platform separator, the given name and the extension.
     */
    private static String tempFilePath = System.getProperty("jboss.server.temp.dir");
    /**
     * Shared by all export methods: two-digit day and month, four-digit year and 24-hour time,
     * separated as in the pattern.
     */
    private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Writes a ROWS root holding one ROW element per record, with one child element per column
     * named after the column name. With a null charSet the writer uses the factory's default
     * encoding, otherwise the given one.
     */
    public static File resultsetToXml(ResultSet rset, String fileName, String charSet) throws Exception {
        ResultSetMetaData rsmd = rset.getMetaData();
        FileOutputStream output = new FileOutputStream(tempFilePath + File.separator + fileName + ".xml");
        XMLStreamWriter writer = null;
        int timeToFlush = 0;
        if (charSet == null)
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(output);
        else
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(output, charSet);
        writer.writeStartDocument();
        writer.writeStartElement("ROWS");
        while (rset.next()) {
            writer.writeStartElement("ROW");
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                String colName = rsmd.getColumnName(i);
                Object colValue = rset.getObject(i);
                if (colValue == null) {
                    // A null value becomes a self-closing element, while an empty string goes
                    // through the CDATA branch and yields an empty CDATA section.
                    writer.writeEmptyElement(colName);
                } else {
                    writer.writeStartElement(colName);
                    // Dates go through the shared formatter; Clob and String are written as CDATA
                    // read back with getString, so a Clob's text is emitted; anything else uses
                    // String.valueOf, e.g. a BigDecimal 12.50 becomes 12.50.
                    if (colValue instanceof Date || colValue instanceof Timestamp)
                        writer.writeCharacters(dateTimeFormatter.format(colValue));
                    else if (colValue instanceof Clob || colValue instanceof String)
                        writer.writeCData(rset.getString(i));
                    else
                        writer.writeCharacters(String.valueOf(colValue));
                    writer.writeEndElement();
                }
            }
            writer.writeEndElement();
            // Counts rows since the last flush; the stream is flushed on the 1001st row and the
            // counter restarts.
            if (++timeToFlush > 1000) {
                output.flush();
                timeToFlush = 0;
            }
        }
        // ROWS must be closed before the document is ended so the root element is complete.
        writer.writeEndElement();
        writer.writeEndDocument();
        output.flush();
        output.close();
        return new File(tempFilePath + File.separator + fileName + ".xml");
    }

    /**
     * Builds a one-sheet workbook: row 0 holds the column labels in a bold 11-point Arial style,
     * and each later row holds one record. The streaming workbook keeps only the last 100 rows in
     * memory, so large result sets are not held whole.
     */
    public static File resultsetToXlsx(ResultSet rset, String fileName) throws Exception {
        ResultSetMetaData rsmd = rset.getMetaData();

        SXSSFWorkbook book = new SXSSFWorkbook(100);

        Sheet sheet = book.createSheet();
        org.apache.poi.ss.usermodel.Row row = sheet.createRow(0);
        Cell cell = null;
        Font font = book.createFont();
        font.setBoldweight((short) 700);
        font.setFontHeightInPoints((short) 11);
        font.setFontName("Arial");
        CellStyle style = book.createCellStyle();
        style.setFont(font);
        style.setAlignment((short) 2);

        for (int i = 0; i < rsmd.getColumnCount(); i++) {
            cell = row.createCell(i);
            cell.setCellValue(rsmd.getColumnLabel(i + 1));
            cell.setCellStyle(style);
            // Sizing here measures only the header text, since no data rows exist yet.
            sheet.autoSizeColumn(i);
        }
        int rowNum = 1;
        while (rset.next()) {
            row = sheet.createRow(rowNum);

            for (int i = 1; i <= rsmd.getColumnCount(); i++) {

                Object columnValue = rset.getObject(i);
                cell = row.createCell(i - 1);
                // Null and Blob values leave the created cell empty.
                if (columnValue != null && !Blob.class.isAssignableFrom(columnValue.getClass())) {

                    if (columnValue instanceof Date || columnValue instanceof Timestamp) {

                        cell.getCellStyle().setAlignment((short) 2);
                        String data = dateTimeFormatter.format(columnValue);
                        cell.setCellValue(data);

                    } else if (Number.class.isAssignableFrom(columnValue.getClass())) {

                        cell.getCellStyle().setAlignment((short) 3);
                        cell.setCellType(0);
                        // Numbers are stored as numeric cells through getDouble rather than as
                        // text.
                        cell.setCellValue(rset.getDouble(i));

                    } else if (Clob.class.isAssignableFrom(columnValue.getClass())) {

                        style.setAlignment((short) 1);
                        // Clob contents are read back as text through getString.
                        cell.setCellValue(rset.getString(i));

                    } else {
                        style.setAlignment((short) 1);
                        cell.setCellValue(columnValue.toString());
                    }
                }
            }

            rowNum++;
        }

        // The file is opened only after all rows are added, because the workbook is written out in
        // one call.
        FileOutputStream output = new FileOutputStream(tempFilePath + File.separator + fileName + ".xlsx");

        book.write(output);
        output.flush();
        output.close();
        return new File(tempFilePath + File.separator + fileName + ".xlsx");
    }

    /**
     * Writes a JSON array with one object per row, keyed by column label. The branch is chosen
     * from the column class the metadata reports: dates become formatted strings, numbers
     * BigDecimal, strings and Clobs escaped text; a SQL null or any other class leaves value null
     * before getNullAsEmpty.
     */
    public static File resultsetToJson(ResultSet rset, String fileName, String charSet) throws Exception {
        FileOutputStream output = new FileOutputStream(tempFilePath + File.separator + fileName + ".json");
        ResultSetMetaData rsmd = rset.getMetaData();
        int count = 0;
        int timeToFlush = 0;

        // A null charSet means the platform default encoding, here and for every later write.
        output.write(charSet == null ? "[\n".getBytes() : "[\n".getBytes(charSet));
        while (rset.next()) {
            // The separator goes before every record except the first: three rows give [, row1,
            // comma, row2, comma, row3, then ]. An empty result set yields only the brackets with
            // blank lines.
            if (count++ > 0)
                output.write(charSet == null ? ",\n".getBytes() : ",\n".getBytes(charSet));
            JsonObject record = new JsonObject();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                String col = rsmd.getColumnLabel(i);
                // A ClassNotFoundException escapes if the reported class name cannot be loaded.
                Class<?> type = Class.forName(rsmd.getColumnClassName(i));
                Object value = null;

                if (rset.getObject(i) == null) {
                    // mantem como nulo
                } else if (Date.class.isAssignableFrom(type) || Timestamp.class.isAssignableFrom(type))
                    value = dateTimeFormatter.format(rset.getTimestamp(i));
                else if (Number.class.isAssignableFrom(type))
                    value = rset.getBigDecimal(i);
                else if (String.class.isAssignableFrom(type) || Clob.class.isAssignableFrom(type))
                    value = escape(rset.getString(i));

                record.addProperty(col, StringUtils.getNullAsEmpty(value));
            }

            output.write(charSet == null ? record.toString().getBytes() : record.toString().getBytes(charSet));

            if (++timeToFlush > 1000) {
                output.flush();
                timeToFlush = 0;
            }
        }

        output.write(charSet == null ? "\n]".getBytes() : "\n]".getBytes(charSet));
        output.flush();
        output.close();

        return new File(tempFilePath + File.separator + fileName + ".json");
    }

    /**
     * Writes a header of column labels joined by ", " and then one line per row, each started with
     * a newline, so the file has no trailing newline. Values are wrapped in double quotes and
     * joined by ", ", e.g. a row with 7 and abc becomes "7", "abc". Quotes inside text are
     * backslash-escaped by escape.
     */
    public static File resultsetToCsv(ResultSet rset, String fileName, String charSet) throws Exception {

        FileOutputStream output = new FileOutputStream(tempFilePath + File.separator + fileName + ".csv");
        ResultSetMetaData rsmd = rset.getMetaData();
        StringBuilder record = new StringBuilder();
        int timeToFlush = 0;
        // Cria o cabeçalho do CSV com o nome das colunas
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            record.append((i > 1 ? ", " : "") + rsmd.getColumnLabel(i));
        }
        output.write(charSet == null ? record.toString().getBytes() : record.toString().getBytes(charSet));

        while (rset.next()) {
            record = new StringBuilder();
            record.append("\n");

            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                Class<?> type = Class.forName(rsmd.getColumnClassName(i));
                Object value = null;

                if (rset.getObject(i) == null) {
                    // mantem como nulo
                } else if (Date.class.isAssignableFrom(type) || Timestamp.class.isAssignableFrom(type))
                    value = dateTimeFormatter.format(rset.getTimestamp(i));
                else if (Number.class.isAssignableFrom(type))
                    value = rset.getBigDecimal(i);
                else if (String.class.isAssignableFrom(type) || Clob.class.isAssignableFrom(type))
                    value = escape(rset.getString(i));

                record.append(((i > 1 ? ", " : "") + "\"") + StringUtils.getNullAsEmpty(value) + "\"");
            }

            output.write(charSet == null ? record.toString().getBytes() : record.toString().getBytes(charSet));

            if (++timeToFlush > 1000) {
                output.flush();
                timeToFlush = 0;
            }

        }

        output.flush();
        output.close();
        return new File(tempFilePath + File.separator + fileName + ".csv");
    }

    /**
     * Only type zip, in any case, is handled; for any other type nothing is written and null is
     * returned. The archive sits in the same directory with the text after the last dot replaced,
     * e.g. report.csv gives report.zip, and holds one entry named like the original. A name with
     * no dot makes substring throw.
     */
    public static File compressFile(File file, String type, Boolean deleteAfterCompress) throws Exception {

        String filePath = file.getParent();
        String fileName = file.getName();
        File compressed = null;
        if ("zip".equalsIgnoreCase(type)) {

            String zipName = fileName.substring(0, fileName.lastIndexOf(".")) + ".zip";
            compressed = new File(filePath, zipName);
            OutputStream out = new FileOutputStream(compressed);
            ZipOutputStream zipOut = new ZipOutputStream(out);
            zipOut.setLevel(Deflater.BEST_COMPRESSION);
            ZipEntry entry = new ZipEntry(fileName);
            zipOut.putNextEntry(entry);
            FileInputStream in = new FileInputStream(file);
            byte[] buffer = new byte[18024];
            int len;
            // Copies until read returns -1 at end of file.
            while ((len = in.read(buffer)) > 0)
                zipOut.write(buffer, 0, len);
            zipOut.flush();
            zipOut.closeEntry();
            zipOut.close();
            in.close();
            out.flush();
            out.close();

            // The Boolean is unboxed, so passing null throws NullPointerException.
            if (deleteAfterCompress)
                file.delete();
        }
        return compressed;
    }

    /**
     * Returns an empty string for null. Backslashes are doubled first so the backslashes added by
     * later replacements are not doubled again, e.g. a"b becomes a\"b and a tab becomes \t.
     */
    private static String escape(String text) {

        if (text == null)
            return "";

        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\b", "\\b").replace("\f", "\\f")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");

    }
}
