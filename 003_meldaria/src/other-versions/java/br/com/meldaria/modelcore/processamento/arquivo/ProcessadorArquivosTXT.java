/*
 * Turns a text file into Row objects using a layout read from the database. buildFileParser
 * queries the layout's records and fields (TGFARC, TGFRRC, TGFCRC) and builds a FileParser holding
 * one RowParser per record, delimited or fixed-width depending on TIPARQ. Both parse methods build
 * that parser first, then read the input line by line, pass each line to it and keep only the
 * non-null results in input order. The FileItem variant reads an upload stream, while the String
 * variant reads a file path or a repository entry. Nothing is cached between calls, so the layout
 * is queried again on every call.
 */
package br.com.meldaria.modelcore.processamento.arquivo;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.fileparser.FieldDescriptor;
import br.com.meldaria.modelcore.fileparser.FileParser;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.fileparser.RowParser;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.JdbcUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.apache.commons.fileupload.FileItem;

/**
 * Parseador de dados textuais seguindo o template selecionado.
 */
public class ProcessadorArquivosTXT {
    /**
     * TIPARQ value that selects the delimited parser; any other value, including null, leads to
     * the fixed-width parser.
     */
    private static final String DELIMITADO = "D";

    /**
     * Parses an uploaded file, decoding it with the platform default charset because
     * InputStreamReader gets no charset. Lines for which the parser returns null are skipped, so
     * an empty file or one with no matching lines yields an empty list.
     */
    public static Collection<Row> parse(final JdbcWrapper jdbc, final BigDecimal nuLayout, final FileItem file)
            throws Exception {
        Collection<Row> rows = new ArrayList<Row>();
        final FileParser fp = buildFileParser(jdbc, nuLayout);
        if (fp != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(file.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    Row r = fp.parse(line);
                    if (r != null) {
                        rows.add(r);
                    }
                }
            } finally {
                // The reader stays null if getInputStream throws; otherwise it is closed here even
                // when a line fails to parse.
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return rows;
    }

    /**
     * Same loop as the upload variant but reads from a path, and FileReader also uses the default
     * charset. A null fileName fails with NullPointerException at toUpperCase.
     */
    public static Collection<Row> parse(final JdbcWrapper jdbc, final BigDecimal nuLayout, final String fileName)
            throws Exception {
        Collection<Row> rows = new ArrayList<Row>();
        final FileParser fp = buildFileParser(jdbc, nuLayout);
        if (fp != null) {
            BufferedReader reader = null;
            try {
                if (fileName.toUpperCase().startsWith("REPO://")) {
                    //Caso seja informado o nome do arquivo como "REPO://", então obtemos o conteúdo do repositório em vez do sistema de arquivos
                    reader = new BufferedReader(new FileReader(SWRepositoryUtils.getFile(fileName)));
                } else {
                    //Leitura tradicional de um arquivo
                    reader = new BufferedReader(new FileReader(new File(fileName)));
                }
                String line = null;
                while ((line = reader.readLine()) != null) {
                    Row r = fp.parse(line);
                    if (r != null) {
                        rows.add(r);
                    }
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
        return rows;
    }

    /**
     * Rows come ordered by record, with records having more fields of TIPO 'E' first, then by
     * SEQCAMPO, so parsers are added to fp in that record order. If the layout has no rows, the
     * returned FileParser has no parsers added. The query and result set are released in finally
     * blocks even on failure.
     */
    private static FileParser buildFileParser(final JdbcWrapper jdbc, final BigDecimal nuLayout) throws Exception {
        NativeSql query = null;
        FileParser fp = null;
        try {
            query = new NativeSql(jdbc);
            query.appendSql(" SELECT ");
            query.appendSql(" \t  ARC.NUARC ");
            query.appendSql(" \t, ARC.TIPARQ ");
            query.appendSql(" \t, ARC.CARACTERESEP ");
            query.appendSql(" \t, RRC.SEQREG ");
            query.appendSql(" \t, CRC.SEQCAMPO ");
            query.appendSql(" \t, CRC.CAMPO ");
            query.appendSql(" \t, CRC.TIPO ");
            query.appendSql(" \t, CRC.INICIO ");
            query.appendSql(" \t, CRC.LARGURA ");
            query.appendSql(" \t, CRC.MASCARA ");
            query.appendSql(" \t, CRC.VALORIDENT ");
            query.appendSql(" FROM ");
            query.appendSql(" \tTGFARC ARC");
            query.appendSql(" \t\tINNER JOIN TGFRRC RRC ON RRC.NUARC = ARC.NUARC ");
            query.appendSql("       INNER JOIN TGFCRC CRC ON CRC.NUARC = RRC.NUARC AND CRC.SEQREG = RRC.SEQREG ");
            query.appendSql(" WHERE ");
            query.appendSql("   ARC.NUARC = :NUARC ");
            query.appendSql(" ORDER BY ");
            query.appendSql(" \t(SELECT COUNT(1) FROM TGFCRC WHERE TGFCRC.NUARC = RRC.NUARC AND TGFCRC.SEQREG = RRC.SEQREG AND TGFCRC.TIPO='E') DESC, CRC.SEQCAMPO ");
            query.setNamedParameter("NUARC", nuLayout);

            fp = new FileParser();
            LinkedHashMap<String, FieldDescriptor> fields = null;
            // Starting at -1 makes the first row open a new record unless its SEQREG is -1.
            int registroAtual = -1;
            ResultSet rs = null;
            try {
                rs = query.executeQuery();
                while (rs.next()) {
                    int registro = rs.getInt("SEQREG");
                    // A change of SEQREG from the previous row starts a new field map and parser.
                    // The parser keeps a reference to that same map, so fields added in later
                    // iterations are visible to it.
                    if (registroAtual != registro) {
                        registroAtual = registro;
                        fields = new LinkedHashMap<String, FieldDescriptor>();
                        if (DELIMITADO.equals(rs.getString("TIPARQ"))) {
                            String delimitador = rs.getString("CARACTERESEP");
                            fp.addParser(new DelimitadoParser(delimitador, fields));
                        } else {
                            fp.addParser(new LarguraFixaParser(fields));
                        }
                    }
                    FieldDescriptor f = new FieldDescriptor(rs.getString("CAMPO"), rs.getString("CAMPO"),
                            FieldDescriptor.getDataType(rs.getString("TIPO")));
                    f.setLimits(rs.getInt("INICIO"), rs.getInt("LARGURA"));
                    f.setIdentifier(rs.getString("VALORIDENT"));
                    f.setMask(rs.getString("MASCARA"));
                    // The index is the field's zero-based position in its record, taken before
                    // insertion: a record's third field gets index 2.
                    f.setIndex(fields.size());
                    fields.put(f.getName(), f);
                }

            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } finally {
            NativeSql.releaseResources(query);
        }
        return fp;
    }

    /**
     * Parser for delimited records: it builds a Row with the record's delimiter and returns it
     * only when matches() is true, otherwise null.
     */
    private static class DelimitadoParser implements RowParser {

        private String delimitador;
        private LinkedHashMap<String, FieldDescriptor> campos;

        private DelimitadoParser(String delimitador, LinkedHashMap<String, FieldDescriptor> campos) {
            this.delimitador = delimitador;
            this.campos = campos;
        }

        @Override
        public Row parse(String source) {
            Row r = new Row(source, this.delimitador, this.campos);
            if (!r.matches()) {
                return null;
            }
            return r;
        }
    }

    /**
     * Parser for fixed-width records: the Row is built without a delimiter, so the only layout it
     * gets is the field map with the INICIO and LARGURA limits set in buildFileParser.
     */
    private static class LarguraFixaParser implements RowParser {

        private LinkedHashMap<String, FieldDescriptor> campos;

        private LarguraFixaParser(LinkedHashMap<String, FieldDescriptor> campos) {
            this.campos = campos;
        }

        @Override
        public Row parse(String source) {
            Row r = new Row(source, this.campos);
            if (!r.matches()) {
                return null;
            }
            return r;
        }
    }
}
