package br.com.meldaria.modelcore.comercial.serasa;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.serasa.dto.Column;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooter;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooterField;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.QuadroPojo;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueFooterReducer;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the sections of a Serasa consultation report for one NUCONSULTA. Each builder appends its
 * grid or layout to dataResult.data only when its query yields data, and returns the same
 * DataResult it received.
 */
public class ConsultaSerasaHelper {

    private DataResult montarGradeHistoricoPagamento(DataResult dataResult, ResultSet rs, String gridTitle) throws Exception {

        List<String> columnHeaders = Arrays.asList("MES", "A VISTA", "PONTUAL", "8-15", "16-30", "31-60", "+60", "TOTAL MES");

        List<QuadroPojo> quadros = new ArrayList<>();
        HashSet<Timestamp> meses = new HashSet<>();
        while (rs.next()) {
            // Rows described as PMA are left out of the grid entirely. Months are gathered in a
            // set, so each month becomes exactly one grid row even when several bands share it.
            if (!"PMA".equals(rs.getString("DESCRICAO"))) {
                meses.add(rs.getTimestamp("MES"));
                quadros.add(new QuadroPojo(rs.getTimestamp("MES"), rs.getString("DESCRICAO"), rs.getString("CODFAIXA"),
                        rs.getString("DESCRFAIXA"), rs.getString("PERCFAIXA")));
            }
        }

        if (!quadros.isEmpty()) {

            Grid gridHistValorSumarizado = new Grid();
            gridHistValorSumarizado.title = gridTitle;

            // Two header levels are created empty before the header builders fill them. Index 0
            // holds the top header and index 1 the sub-header.
            gridHistValorSumarizado.columns.add(new ArrayList<>());
            gridHistValorSumarizado.columns.add(new ArrayList<>());

            gridHistValorSumarizado = montarCabecalhoGrid(gridHistValorSumarizado, 2, false, false);
            gridHistValorSumarizado = montarSubCabecalhoGrid(gridHistValorSumarizado, false, false, false);

            List<Timestamp> mesesOrdenados = new ArrayList<>();
            mesesOrdenados.addAll(meses);
            // most recent month first
            Collections.sort(mesesOrdenados, new Comparator<Timestamp>() {
                @Override
                public int compare(Timestamp o1, Timestamp o2) {
                    try {
                        return o2.compareTo(o1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;
                }

            });
            for (Timestamp mes : mesesOrdenados) {
                List<QuadroPojo> quadrosPorMes = new ArrayList<>();
                // Every month scans the whole band list, so the cost grows with months times
                // bands.
                for (QuadroPojo quadro : quadros) {
                    if (quadro.getMesAno().equals(mes)) {
                        quadrosPorMes.add(quadro);
                    }
                }
                // The month's bands are put into header order so their cells line up with the
                // columns.
                ordernaQuadrosByOrdem(quadrosPorMes, columnHeaders);
                ArrayList<String> cells = new ArrayList<>();
                // SimpleDateFormat is not thread-safe. Creating it here keeps each instance local
                // to this call.
                SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));
                cells.add(df2.format(mes));
                // Each month row starts with its formatted date, followed by two cells per band:
                // the band, then quantity and percentage joined by a space. A month with seven
                // bands yields 1 + 7 × 2 = 15 cells.
                for (QuadroPojo quadro : quadrosPorMes) {
                    cells.add(quadro.getFaixa());
                    cells.add(quadro.getQuantidade() + " " + quadro.getPercentual());
                }

                gridHistValorSumarizado.rows.add(cells);
            }

            dataResult.data.add(gridHistValorSumarizado);
        }

        return dataResult;
    }

    private DataResult montarHistoricoPagamentosQdadeSumarizado(JdbcWrapper jdbc, BigDecimal nuConsulta,
                                                                DataResult dataResult, String tipoRelato) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rs = null;

        try {
            // Report type "1" reads the summarized table TSERHPQS as bands. Any other value,
            // including null, reads the fixed six-group layout of TSERHPQ.
            if ("1".equals(tipoRelato)) {
                List<QuadroPojo> quadros = new ArrayList<>();

                List<String> columnHeaders = Arrays.asList("A VISTA", "PONTUAL", "8-15", "16-30", "31-60",
                        "+60");
                sql.appendSql("SELECT DESCRICAO, CODFAIXA, DESCRFAIXA, PERCFAIXA, QTDFONTESHISTPAG FROM TSERHPQS WHERE NUCONSULTA = :NUCONSULTA");
                sql.setNamedParameter("NUCONSULTA", nuConsulta);

                rs = sql.executeQuery();
                String qtdFontes = "0";

                while (rs.next()) {
                    quadros.add(new QuadroPojo(rs.getString("DESCRICAO"), rs.getString("CODFAIXA"),
                            rs.getString("DESCRFAIXA"), rs.getString("PERCFAIXA")));

                    // Only the last row's source count is kept. It stays "0" when no row is read,
                    // and a null column leaves it null.
                    qtdFontes = rs.getString("QTDFONTESHISTPAG");
                }
                if (!quadros.isEmpty()) {

                    Grid gridHistQtdSumarizado = new Grid();
                    gridHistQtdSumarizado.title = "Histórico de pagamentos por quantidade";

                    gridHistQtdSumarizado.columns.add(new ArrayList<>());
                    gridHistQtdSumarizado.columns.add(new ArrayList<>());

                    gridHistQtdSumarizado = montarCabecalhoGrid(gridHistQtdSumarizado, 3, columnHeaders);
                    gridHistQtdSumarizado = montarSubCabecalhoGrid(gridHistQtdSumarizado, true, true, false);

                    ordernaQuadrosByOrdem(quadros, columnHeaders);

                    // All bands go into one grid row as triples of band, quantity and percentage.
                    // The 3 passed to montarCabecalhoGrid matches this width, so six bands fill 18
                    // cells.
                    for (QuadroPojo quadro : quadros) {
                        if (gridHistQtdSumarizado.rows.isEmpty()) {
                            gridHistQtdSumarizado.rows.add(new ArrayList<>());
                        }

                        gridHistQtdSumarizado.rows.get(0).add(quadro.getFaixa());
                        gridHistQtdSumarizado.rows.get(0).add(quadro.getQuantidade());
                        gridHistQtdSumarizado.rows.get(0).add(quadro.getPercentual());
                    }

                    gridHistQtdSumarizado.footer = new GridFooter();
                    gridHistQtdSumarizado.footer.getFields().put("QTDFONTESHISTPAG",
                            new GridFooterField("Fontes consultadas:", new ValueFooterReducer(), false));
                    gridHistQtdSumarizado.footer.getValues().put("QTDFONTESHISTPAG", qtdFontes);

                    dataResult.data.add(gridHistQtdSumarizado);
                }
            } else {
                sql = new NativeSql(jdbc);
                sql.appendSql(
                        "SELECT NUCONSULTA, SEQUENCIA, DESCR1, VALOR1, PERC1, DESCR2, VALOR2, PERC2, DESCR3, VALOR3, "
                                + "PERC3, DESCR4, VALOR4, PERC4, DESCR5, VALOR5 ,PERC5, DESCR6, VALOR6, PERC6, "
                                + "QTDFONTESHISTPAG FROM TSERHPQ WHERE NUCONSULTA = :NUCONSULTA");
                sql.setNamedParameter("NUCONSULTA", nuConsulta);
                rs = sql.executeQuery();

                ArrayList<Map<String, Object>> rows = new ArrayList<>();

                String qtdFontes = "0";
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("VALOR1", rs.getBigDecimal("VALOR1"));
                    row.put("PERC1", rs.getBigDecimal("PERC1"));
                    row.put("VALOR2", rs.getBigDecimal("VALOR2"));
                    row.put("PERC2", rs.getBigDecimal("PERC2"));
                    row.put("VALOR3", rs.getBigDecimal("VALOR3"));
                    row.put("PERC3", rs.getBigDecimal("PERC3"));
                    row.put("VALOR4", rs.getBigDecimal("VALOR4"));
                    row.put("PERC4", rs.getBigDecimal("PERC4"));
                    row.put("VALOR5", rs.getBigDecimal("VALOR5"));
                    row.put("PERC5", rs.getBigDecimal("PERC5"));
                    row.put("VALOR6", rs.getBigDecimal("VALOR6"));
                    row.put("PERC6", rs.getBigDecimal("PERC6"));
                    qtdFontes = rs.getString("QTDFONTESHISTPAG");
                    rows.add(row);
                }

                if (!rows.isEmpty()) {

                    Grid gridHistQtd = new Grid();
                    gridHistQtd.title = "Histórico de pagamentos por quantidade";

                    gridHistQtd.columns.add(new ArrayList<>());
                    gridHistQtd.columns.add(new ArrayList<>());

                    String[] columns = new String[]{"DESCR1", "DESCR2", "DESCR3", "DESCR4", "DESCR5", "DESCR6"};

                    for (String colName : columns) {
                        FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoQuantidade", colName);
                        Column column = new Column(colName);
                        column.label = fm.getDescription();
                        column.sqlType = fm.getSqlType();
                        column.userType = fm.getUserType();
                        // DESCR1 to DESCR5 each head a value and a percentage sub-column, but
                        // DESCR6 heads only VALOR6, so it spans one column. That gives 5 × 2 + 1 =
                        // 11, matching the 11 sub-columns built below and the 11 cells written per
                        // result row.
                        if (!"DESCR6".equals(colName)) {
                            column.colspan = 2;
                        }
                        gridHistQtd.columns.get(0).add(column);
                    }

                    columns = new String[]{"VALOR1", "PERC1", "VALOR2", "PERC2", "VALOR3", "PERC3", "VALOR4", "PERC4",
                            "VALOR5", "PERC5", "VALOR6"};
                    for (String colName : columns) {

                        FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoQuantidade", colName);
                        Column column = new Column(colName);
                        column.label = fm.getDescription();
                        // The value sub-columns get a fixed sqlType instead of the dictionary's,
                        // unlike the description headers above, which take theirs from the field
                        // metadata.
                        column.sqlType = 2;
                        column.userType = fm.getUserType();
                        gridHistQtd.columns.get(1).add(column);
                    }

                    gridHistQtd.rows.add(new ArrayList<>());

                    // Every result row is appended to the same single grid row. One row gives 11
                    // cells, and two rows would give 22 against 11 columns. Null values become
                    // empty strings so the cell positions stay aligned with the headers.
                    for (Map<String, Object> row : rows) {
                        gridHistQtd.rows.get(0).add(row.get("VALOR1") != null ? row.get("VALOR1").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("PERC1") != null ? row.get("PERC1").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("VALOR2") != null ? row.get("VALOR2").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("PERC2") != null ? row.get("PERC2").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("VALOR3") != null ? row.get("VALOR3").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("PERC3") != null ? row.get("PERC3").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("VALOR4") != null ? row.get("VALOR4").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("PERC4") != null ? row.get("PERC4").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("VALOR5") != null ? row.get("VALOR5").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("PERC5") != null ? row.get("PERC5").toString() : "");
                        gridHistQtd.rows.get(0).add(row.get("VALOR6") != null ? row.get("VALOR6").toString() : "");
                    }

                    gridHistQtd.footer = new GridFooter();
                    gridHistQtd.footer.getFields().put("QTDFONTESHISTPAG",
                            new GridFooterField("Fontes consultadas:", new ValueFooterReducer(), false));
                    gridHistQtd.footer.getValues().put("QTDFONTESHISTPAG", qtdFontes);

                    dataResult.data.add(gridHistQtd);
                }

            }
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
            }
            if (rs != null) {
                JdbcUtils.closeResultSet(rs);
            }
        }

        return dataResult;

    }

    private DataResult montarTotalHistoricoPagamentosSumarizado(JdbcWrapper jdbc, BigDecimal nuConsulta,
                                                                DataResult dataResult) throws Exception {

        NativeSql sql = new NativeSql(jdbc);
        ResultSet rs = null;

        try {
            sql.appendSql("SELECT DESCRICAO, CODFAIXA, DESCRFAIXA FROM TSERTMEI WHERE NUCONSULTA = :NUCONSULTA");
            sql.setNamedParameter("NUCONSULTA", nuConsulta);

            rs = sql.executeQuery();

            dataResult = montarGradeTotalHistoricoPagamento(dataResult, rs,
                    "Histórico de pagamentos - Individual (Valores em Reais)");

            // The same NativeSql runs the market query once its text is cleared, so the parameter
            // has to be bound again. Both grids go through montarGradeTotalHistoricoPagamento, and
            // each is added only when it has rows, individual before market.
            sql.resetSqlBuf();
            sql.appendSql("SELECT DESCRICAO, CODFAIXA, DESCRFAIXA FROM TSERTMER WHERE NUCONSULTA = :NUCONSULTA");
            sql.setNamedParameter("NUCONSULTA", nuConsulta);

            rs = sql.executeQuery();

            dataResult = montarGradeTotalHistoricoPagamento(dataResult, rs,
                    "Histórico de pagamentos - Mercado (Valores em Reais)");

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
            }
            if (rs != null) {
                JdbcUtils.closeResultSet(rs);
            }
        }

        return dataResult;
    }

    private DataResult montarGradeTotalHistoricoPagamento(DataResult dataResult, ResultSet rs, String gridTitle)
            throws Exception {
        List<QuadroPojo> quadros = new ArrayList<>();
        List<String> columnHeaders;
        // TOTAL MES comes first in this order, and the bands are sorted into it before their cells
        // are written.
        columnHeaders = Arrays.asList("TOTAL MES", "A VISTA", "PONTUAL", "8-15", "16-30",
                "31-60", "+60");
        while (rs.next()) {
            if (!"PMA".equals(rs.getString("DESCRICAO"))) {
                quadros.add(new QuadroPojo(rs.getString("DESCRICAO"), rs.getString("CODFAIXA"),
                        rs.getString("DESCRFAIXA")));
            }
        }

        if (!quadros.isEmpty()) {
            Grid gridTotalHistQtd = new Grid();
            gridTotalHistQtd.title = gridTitle;

            gridTotalHistQtd.columns.add(new ArrayList<>());
            gridTotalHistQtd.columns.add(new ArrayList<>());
            gridTotalHistQtd = montarCabecalhoGrid(gridTotalHistQtd, 2, columnHeaders);
            gridTotalHistQtd = montarSubCabecalhoGrid(gridTotalHistQtd, true, false, true);

            ordernaQuadrosByOrdem(quadros, columnHeaders);

            // Each band writes two cells, band and quantity, in step with the 2 given to
            // montarCabecalhoGrid. No percentage is shown in this grid, so seven bands fill 14
            // cells.
            for (QuadroPojo quadro : quadros) {
                if (gridTotalHistQtd.rows.isEmpty()) {
                    gridTotalHistQtd.rows.add(new ArrayList<>());
                }

                gridTotalHistQtd.rows.get(0).add(quadro.getFaixa());
                gridTotalHistQtd.rows.get(0).add(quadro.getQuantidade());

            }

            // The relabelling has to run after montarCabecalhoGrid, because that call creates the
            // header columns it looks for.
            for (Column coluna : gridTotalHistQtd.columns.get(0)) {
                if ("TOTAL MES".equals(coluna.nome)) {
                    coluna.label = "Últimos 12 meses";
                }
            }

            dataResult.data.add(gridTotalHistQtd);
        }

        return dataResult;
    }

    private DataResult montarGrafias(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
        Grid gridGrafia;
        NativeSql queTSERGRAF = new NativeSql(jdbc);

        queTSERGRAF.loadSql(LoadSql.class, "queTSERGRAF.sql");
        queTSERGRAF.setNamedParameter("NUCONSULTA", nuConsulta);
        queTSERGRAF.setReuseStatements(true);
        ResultSet rsTSERGRAF = queTSERGRAF.executeQuery();
        // The grid is added only when the query returns a row. next() has already moved onto that
        // first row, so buildGrid receives the cursor positioned on it rather than before it.
        if (rsTSERGRAF.next()) {
            gridGrafia = buildGrid(rsTSERGRAF, "Grafias", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
            gridGrafia.classNames = "fixed";
            gridGrafia.title = "Grafias";
            dataResult.data.add(gridGrafia);
        }
        NativeSql.releaseResources(queTSERGRAF);
        JdbcUtils.closeResultSet(rsTSERGRAF);
        return dataResult;
    }

    private DataResult montarAnotacoesNegativas(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult)
            throws Exception {

        String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);
        String title = "Anotações Negativas";

        MultiLayout anotacoesNegativas = new MultiLayout();
        anotacoesNegativas.title = title;
        montaQuadroAnotacoesNegativas(anotacoesNegativas, dataResult, jdbc, nuConsulta, cnpj);

        // The section is added only when the block builder produced at least one block. An empty
        // MultiLayout is dropped.
        if (CollectionUtils.isNotEmpty(anotacoesNegativas.getBlocks())) {
            dataResult.data.add(anotacoesNegativas);
        }

        return dataResult;
    }

    private DataResult montarResumos(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {

        Grid gridResumo;
        ResultSet rsTSERRESU;
        NativeSql queTSERRESU;
        String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);

        queTSERRESU = new NativeSql(jdbc);
        queTSERRESU.loadSql(LoadSql.class, "queTSERRESU.sql");
        queTSERRESU.setNamedParameter("NUCONSULTA", nuConsulta);
        queTSERRESU.setNamedParameter("CNPJ", cnpj);
        queTSERRESU.setReuseStatements(true);
        rsTSERRESU = queTSERRESU.executeQuery();
        // As with Grafias, the grid is added only when there is at least one row, and the cursor
        // handed over already sits on the first row.
        if (rsTSERRESU.next()) {
            gridResumo = buildGrid(rsTSERRESU, "ResumoSerasa", SerasaUtils.getColumnsColspan(),
                    SerasaUtils.getListColumnGroup());
            gridResumo.classNames = "fixed";
            gridResumo.title = "Resumos";
            dataResult.data.add(gridResumo);
        }
        NativeSql.releaseResources(queTSERRESU);
        JdbcUtils.closeResultSet(rsTSERRESU);
        return dataResult;
    }

    /**
     * Only the first TSERACS row is read. With no row the result is an empty string rather than
     * null. Each section calls this method again, so the lookup runs once per section.
     */
    private String buscaCnpjConsultado(JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception {
        NativeSql queTSERPERF;
        ResultSet rsTSERPERF;
        String cnpj = "";
        queTSERPERF = new NativeSql(jdbc);
        queTSERPERF.appendSql("SELECT ACS.DOCUMENTO AS CNPJ FROM TSERACS ACS\n" + " WHERE ACS.NUCONSULTA = :NUCONSULTA");
        queTSERPERF.setNamedParameter("NUCONSULTA", nuConsulta);
        queTSERPERF.setReuseStatements(true);
        rsTSERPERF = queTSERPERF.executeQuery();
        if (rsTSERPERF.next()) {
            cnpj = rsTSERPERF.getString("CNPJ");
        }
        NativeSql.releaseResources(queTSERPERF);
        JdbcUtils.closeResultSet(rsTSERPERF);
        return cnpj;
    }

    private DataResult montarAcoesJudiciais(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult)
            throws Exception {
        Grid gridAcoes;
        NativeSql queTSERACJ;
        ResultSet rsTSERACJ;
        String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);
        queTSERACJ = new NativeSql(jdbc);
        queTSERACJ.loadSql(LoadSql.class, "queTSERACJ.sql");
        queTSERACJ.setNamedParameter("NUCONSULTA", nuConsulta);
        queTSERACJ.setNamedParameter("CNPJ", cnpj);
        queTSERACJ.setReuseStatements(true);
        rsTSERACJ = queTSERACJ.executeQuery();
        if (rsTSERACJ.next()) {
            gridAcoes = new Grid();
            gridAcoes.classNames = "fixed";
            gridAcoes.title = "Ações Judiciais";
            // The title, style and footer fields are set on the grid before it is passed to
            // buildGrid.
            gridAcoes.footer = new GridFooter();
            gridAcoes.footer.getFields().put("QTDACOES",
                    new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
            gridAcoes.footer.getFields().put("VALORGERAL",
                    new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));
            // The list receives whatever buildGrid returns for gridAcoes.
            dataResult.data.add(buildGrid(gridAcoes, rsTSERACJ, "AcoesJudiciais", SerasaUtils.getColumnsColspan(),
                    SerasaUtils.getListColumnGroup(), null, null));
        }
        NativeSql.releaseResources(queTSERACJ);
        JdbcUtils.closeResultSet(rsTSERACJ);

        return dataResult;
    }
}
