package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This builds the detail and evolution results for the margin analysis as "fieldsMetadata" and
 * "entity" maps, using the current FiltersGOL settings.
 */
public class MargemContribuicaoHelper {
    private static final Map<String, String> tipoMovimento;
    private static final Map<String, String> fieldDesempProd;
    private VendasGOLSPBean.TipoAnalise tipoAnalise;
    private FiltersGOL filtersGOL;
    private boolean isAnaliseGiroProduto;

    private void buildDetalhesGiroResultSetConsolidado(Map<String, Map> result, GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, ResultSet rs) throws Exception {
        Map<String, Object> fieldsMetadata = getDetalhesGiroMetadataConsolidado(rs);
        Map<String, Object> entity = new LinkedHashMap<>();
        Double vlrTotal = 0.0;
        Long qtdNotasTotal = 0L;
        List<Object> metaDataMesesVlrTotal = new ArrayList<>();
        Map<String, Map<String, Double>> mapTipoMovimentoVlrTotalMes = new HashMap<>();
        Map<String, Long> mapTipoMovimentoQtdNotas = new HashMap<>();
        qtdNotasTotal = this.buildDetalhesGiroQtdNotasConsolidado(config, dtIni, dtFim, mapTipoMovimentoQtdNotas);

        while(rs.next()) {
            Map<String, Object> columnMap = new LinkedHashMap<>();
            String anoMes = rs.getString("ANOMES");
            if (!fieldsMetadata.containsKey(anoMes)) {
                // This must be a HashMap, because the comparator and the month loop below cast
                // these entries to HashMap.
                columnMap = new HashMap<>();
                columnMap.put("name", anoMes);
                columnMap.put("userType", "F");
                metaDataMesesVlrTotal.add(columnMap);
            }

            Map<String, Object> entityData = new LinkedHashMap<>();
            String tipMov = rs.getString("TIPMOV");
            // Rows for the same TIPMOV in other months are merged into one entry, and their
            // numeric columns are summed.
            if (entity.containsKey(tipMov)) {
                entityData.putAll((Map) entity.get(tipMov));
            }

            Map<String, Double> vlrTotalMes = mapTipoMovimentoVlrTotalMes.get(tipMov);
            if (vlrTotalMes == null) {
                vlrTotalMes = new HashMap<>();
                mapTipoMovimentoVlrTotalMes.put(tipMov, vlrTotalMes);
            }

            if (vlrTotalMes.get(anoMes) == null) {
                vlrTotalMes.put(anoMes, 0.0);
            }

            vlrTotalMes.put(anoMes, vlrTotalMes.get(anoMes) + rs.getDouble("VLRTOTAL"));
            vlrTotal = vlrTotal + rs.getDouble("VLRTOTAL");

            for (Map.Entry<String, Object> field : fieldsMetadata.entrySet()) {
                String column = field.getKey();
                if (fieldDesempProd.containsKey(column)) {
                    if (column.equals("TIPMOV")) {
                        entityData.put(column, tipMov);
                    } else if (column.equals("DESCTIPMOV")) {
                        entityData.put(column, tipoMovimento.containsKey(tipMov) ? (String) tipoMovimento.get(tipMov) : tipMov);
                    } else {
                        entityData.put(column, this.getDouble(entityData, column) + rs.getDouble(column));
                    }
                } else if (column.equals(anoMes)) {
                    entityData.put(column, this.getDouble(entityData, column) + rs.getDouble("VLRTOTAL"));
                } else {
                    entityData.put(column, this.getDouble(entityData, column));
                }
            }

            // QTDNEGTOTAL is accumulated only to compute averages and is removed from every row
            // before return.
            entityData.put("QTDNEGTOTAL", this.getDouble(entityData, "QTDNEGTOTAL") + rs.getDouble("QTDNEGTOTAL"));
            entity.put(tipMov, entityData);
        }

        for (String key : entity.keySet()) {
            Map<String, Object> rowData = (Map) entity.get(key);
            // When no notes were counted, QTDNOTAS is set to an Integer 0 and the averages and
            // PERCTIPMOV are not written at all.
            if (qtdNotasTotal.longValue() != 0L) {
                Long qtdNotas = mapTipoMovimentoQtdNotas.containsKey(key) ? mapTipoMovimentoQtdNotas.get(key).longValue() : 0L;
                rowData.put("QTDNOTAS", qtdNotas);
                // For example, 30 notes out of 120 in total gives 25.0.
                rowData.put("PERCQTDNOTAS", qtdNotas.longValue() * 100.0 / qtdNotasTotal.longValue());
                if (qtdNotas.longValue() != 0L) {
                    // The row must already hold VLRTOTAL as a Double. For example, 5000.0 over 20
                    // notes gives a VLRMEDIO of 250.0.
                    Double valorMedio = (Double) rowData.get("VLRTOTAL") / qtdNotas.longValue();
                    Double qtdNegTotal = (Double) rowData.get("QTDNEGTOTAL");
                    rowData.put("VLRMEDIO", valorMedio);
                    rowData.put("QTDNEGMEDIA", qtdNegTotal / qtdNotas.longValue());
                    Double pesoBruto = (Double) rowData.get("PESOBRUTO");
                    // The per-note average is divided by the row's total gross weight. A missing
                    // or zero weight leaves the key out of the row.
                    if (pesoBruto != null && pesoBruto != 0.0) {
                        rowData.put("VLRMEDIOPESOBRUTO", valorMedio / pesoBruto);
                    }

                    Double pesoLiq = (Double) rowData.get("PESOLIQ");
                    if (pesoLiq != null && pesoLiq != 0.0) {
                        rowData.put("VLRMEDIOPESOLIQ", valorMedio / pesoLiq);
                    }

                    if (qtdNegTotal != null && qtdNegTotal != 0.0) {
                        rowData.put("VLRMEDIOUNI", valorMedio / qtdNegTotal);
                    }
                }

                // This is the share of this TIPMOV in the value summed over all rows.
                if (vlrTotal != 0.0) {
                    rowData.put("PERCTIPMOV", (Double) rowData.get("VLRTOTAL") * 100.0 / vlrTotal);
                }
            } else {
                rowData.put("QTDNOTAS", 0);
                rowData.put("PERCQTDNOTAS", 0.0);
            }
            rowData.remove("QTDNEGTOTAL");
        }

        DateFormat df = new SimpleDateFormat("yyyyMM");
        // MMM uses the default locale, so month descriptions follow the server language.
        DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");
        // Null entries sort first. An unparsable name is treated as equal, so it keeps no defined
        // place.
        Collections.sort(metaDataMesesVlrTotal, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == null) {
                    return -1;
                } else if (o2 == null) {
                    return 1;
                } else {
                    HashMap<String, Object> data1 = (HashMap) o1;
                    HashMap<String, Object> data2 = (HashMap) o2;

                    try {
                        Date month1 = df.parse((String) data1.get("name"));
                        Date month2 = df.parse((String) data2.get("name"));
                        return month1.compareTo(month2);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            }
        });
        // The first month gets order size + 2, because of the + 1 here and the pre-increment. With
        // 5 fixed columns, the first month is 7.
        int order = fieldsMetadata.keySet().size() + 1;

        for (Object value : metaDataMesesVlrTotal) {
            HashMap<String, Object> metaDataMesVlrTotal = (HashMap) value;
            // An ANOMES that is not in yyyyMM form throws ParseException out of this method.
            metaDataMesVlrTotal.put("description", dfmmmyyyy.format(df.parse((String) metaDataMesVlrTotal.get("name"))));
            ++order;
            metaDataMesVlrTotal.put("order", order);
            fieldsMetadata.put((String) metaDataMesVlrTotal.get("name"), metaDataMesVlrTotal);

            for (String tipMov : entity.keySet()) {
                Map<String, Object> entityMap = (Map) entity.get(tipMov);
                // Every TIPMOV in entity has a month map, because both are filled in the same
                // loop. Months without sales get 0.0, so every row carries every month column.
                if (mapTipoMovimentoVlrTotalMes.get(tipMov).get((String) metaDataMesVlrTotal.get("name")) != null) {
                    entityMap.put((String) metaDataMesVlrTotal.get("name"), mapTipoMovimentoVlrTotalMes.get(tipMov).get((String) metaDataMesVlrTotal.get("name")));
                } else {
                    entityMap.put((String) metaDataMesVlrTotal.get("name"), 0.0);
                }
            }
        }

        result.put("fieldsMetadata", fieldsMetadata);
        result.put("entity", entity);
    }

    /**
     * This fills the map with the distinct note count per TIPMOV and returns their sum.
     */
    private Long buildDetalhesGiroQtdNotasConsolidado(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, Map<String, Long> mapTipoMovimentoQtdNotas) throws Exception {
        // The note count is built with the consolidated table switched off, so it reads detail
        // rows. The flag is then set back to true, not to whatever value it held before.
        this.filtersGOL.setUsaTabelaConsolidada(false);
        // Items that have a TGFVAR row whose origin is the same note and the same sequence are
        // left out of the distinct note count.
        NativeSql sql = this.loadQueMargem(config, "TGFTOP.TIPMOV, COUNT (DISTINCT TGFCAB.NUNOTA) AS QTDNOTAS", "AND (NOT EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA))", null, "TGFTOP.TIPMOV");
        this.filtersGOL.setUsaTabelaConsolidada(true);

        Long qtdNotasTotal = 0L;
        try {
            // The range runs from the start of the first day to the end of the last, so the whole
            // final day is included.
            sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtIni.getTime())));
            sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFim));
            sql.setNamedParameter("COMTGFDIN", MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N");
            ResultSet rsQtdNotas = sql.executeQuery();

            while(rsQtdNotas.next()) {
                String tipMov = rsQtdNotas.getString("TIPMOV");
                Long qtdNotas = rsQtdNotas.getLong("QTDNOTAS");
                qtdNotasTotal = qtdNotasTotal + qtdNotas;
                mapTipoMovimentoQtdNotas.put(tipMov, qtdNotas);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }

        return qtdNotasTotal;
    }

    private void buildGraficoEvolutivoResultSet(Map<String, Map> result, ResultSet rs, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        Map<String, Object> entity = new LinkedHashMap<>();
        // The result set must be scrollable. It is rewound because it may already have been read.
        rs.beforeFirst();

        while(rs.next()) {
            Map<String, Object> data = new LinkedHashMap<>();
            // The DESCTIPMOV column is used as the code here. Its value is stored under TIPMOV and
            // looked up in tipoMovimento.
            String fieldName = rs.getString("DESCTIPMOV");
            String anoMes = rs.getString("ANOMES");
            data.put("TIPMOV", fieldName);
            data.put("DESCTIPMOV", tipoMovimento.containsKey(fieldName) ? (String) tipoMovimento.get(fieldName) : fieldName);
            data.put("ANOMES", rs.getString("ANOMES"));
            data.put("VLRTOTAL", rs.getDouble("VLRTOTAL"));
            // There is one entry per code and month. A later row with the same key replaces the
            // earlier one.
            entity.put(fieldName + '_' + anoMes, data);
        }

        result.put("entity", entity);
    }

    /**
     * This reads from the current cursor position without rewinding.
     */
    private void buildGraficoEvolutivoResultSetConsolidado(Map<String, Map> result, ResultSet rs) throws Exception {
        Map<String, Object> entity = new LinkedHashMap<>();

        while(rs.next()) {
            Map<String, Object> data = new LinkedHashMap<>();
            String fieldName = rs.getString("TIPMOV");
            String anoMes = rs.getString("ANOMES");
            data.put("ANOMES", rs.getString("ANOMES"));
            data.put("VLRTOTAL", rs.getDouble("VLRTOTAL"));
            data.put("TIPMOV", fieldName);
            data.put("DESCTIPMOV", tipoMovimento.containsKey(fieldName) ? (String) tipoMovimento.get(fieldName) : fieldName);
            entity.put(fieldName + '_' + anoMes, data);
        }

        result.put("entity", entity);
    }

    /**
     * Fixed columns keep their result-set position as order. Months continue from column count +
     * 2, because i ends at count + 1 and is pre-incremented. The cursor is left past the last row.
     */
    private Map<String, Object> getDetalhesGiroMetadata(ResultSet rs) throws Exception {
        ResultSetMetaData rsMeta = rs.getMetaData();
        Map<String, Object> fieldsMetadata = new LinkedHashMap<>();

        int i;
        String columnLabel;
        for(i = 1; i <= rsMeta.getColumnCount(); ++i) {
            columnLabel = rsMeta.getColumnLabel(i);
            if (fieldDesempProd.containsKey(columnLabel)) {
                Map<String, Object> data = new HashMap<>();
                data.put("name", columnLabel);
                data.put("description", fieldDesempProd.get(columnLabel));
                data.put("userType", this.getUserType(rsMeta.getColumnType(i), rsMeta.getScale(i), rsMeta.getColumnClassName(i)));
                data.put("order", i);
                fieldsMetadata.put(columnLabel, data);
            }
        }

        DateFormat df = new SimpleDateFormat("yyyyMM");
        DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");
        rs.beforeFirst();

        // Each distinct year/month becomes an extra column, ordered after the fixed ones
        while(rs.next()) {
            columnLabel = rs.getString("ANOMES");
            if (!fieldsMetadata.containsKey(columnLabel)) {
                Map<String, Object> data = new HashMap<>();
                data.put("name", columnLabel);
                data.put("description", dfmmmyyyy.format(df.parse(columnLabel)));
                data.put("userType", "F");
                ++i;
                data.put("order", i);
                fieldsMetadata.put(columnLabel, data);
            }
        }

        return fieldsMetadata;
    }

    private Map<String, Object> getDetalhesGiroMetadataConsolidado(ResultSet rs) throws Exception {
        ResultSetMetaData rsMeta = rs.getMetaData();
        Map<String, Object> fieldsMetadata = new LinkedHashMap<>();

        int i;
        for(i = 1; i <= rsMeta.getColumnCount(); ++i) {
            String columnLabel = rsMeta.getColumnLabel(i);
            if (fieldDesempProd.containsKey(columnLabel)) {
                Map<String, Object> data = new HashMap<>();
                data.put("name", columnLabel);
                data.put("description", fieldDesempProd.get(columnLabel));
                // QTDNOTAS is always typed I, whatever its SQL type.
                if ("QTDNOTAS".equals(columnLabel)) {
                    data.put("userType", "I");
                } else {
                    data.put("userType", this.getUserType(rsMeta.getColumnType(i), rsMeta.getScale(i), rsMeta.getColumnClassName(i)));
                }

                data.put("order", i);
                fieldsMetadata.put(columnLabel, data);
            }
        }

        return fieldsMetadata;
    }

    private String getUserType(int sqlType, int escala, String className) {
        String userType;
        switch (sqlType) {
            case -6:
            case 5:
                userType = escala != 0 || "java.lang.Double".equals(className) ? "F" : "I";
                break;
            case 2:
            case 3:
            case 4:
            case 6:
            case 8:
                // A BigDecimal from non-online data is always F, even at scale 0.
                if ("java.math.BigDecimal".equals(className) && !this.filtersGOL.isDadosOnline()) {
                    userType = "F";
                } else {
                    userType = escala != 0 || "java.lang.Double".equals(className) ? "F" : "I";
                }
                break;
            case 91:
            case 92:
            case 93:
                userType = "H";
                break;
            default:
                userType = "S";
        }

        return userType;
    }

    private void groupVendasGrupoGiroProdutos(NativeSql sql, String agrupamentoGrupoProduto, String[] sumColumns, String resultColumns) throws Exception {
        String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
        int counterNiveisMascara = BuilderHierarqUtil.buildMascara(mascaraGrupoProduto).length;
        // A null grouping counts as 0 levels, so the query is wrapped with as many joins as the
        // mask has levels.
        int counterNiveisAgrupamento = agrupamentoGrupoProduto != null ? BuilderHierarqUtil.buildMascara(agrupamentoGrupoProduto).length : 0;
        if (counterNiveisMascara != counterNiveisAgrupamento) {
            if (this.filtersGOL.isDadosOnline()) {
                // The inner query returns raw CODPARC and groups by it, so the outer query can
                // count distinct partners after merging subgroups. Summing inner distinct counts
                // would count a partner once for each subgroup it bought from.
                StringUtils.replaceString("COUNT(DISTINCT TGFCAB.CODPARC) AS QTDPARCATEND", "TGFCAB.CODPARC", sql.getSqlBuf());
                StringUtils.replaceString("GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFCAB.CODPARC", sql.getSqlBuf());
            } else {
                StringUtils.replaceString("COUNT(DISTINCT TGFMGC.CODPARC) AS QTDPARCATEND", "TGFMGC.CODPARC", sql.getSqlBuf());
                StringUtils.replaceString("GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFMGC.CODPARC", sql.getSqlBuf());
            }

            // The inner ORDER BY is dropped because the query becomes a subquery. Ordering is
            // applied by the wrapper.
            StringUtils.replaceString("ORDER BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "", sql.getSqlBuf());
            // This is one join per level between the full mask and the requested grouping.
            // Example: a 3-level mask grouped at 1 level gives 2 joins and the code expression
            // nullValue(G3.CODGRUPOPROD, nullValue(G2.CODGRUPOPROD, X.CODGRUPOPROD)).
            int numeroJoins = counterNiveisMascara - counterNiveisAgrupamento;
            StringBuffer sqlWrapper = new StringBuffer();
            StringBuffer sqlGroupByExpressionCodigo = new StringBuffer();
            StringBuffer sqlGroupByExpressionDesc = new StringBuffer();
            sqlWrapper.append("SELECT ");

            // Nested nullValue(...) picks the group at the requested level, walking up via CODGRUPAI
            for(int i = numeroJoins + 1; i > 1; --i) {
                sqlGroupByExpressionCodigo.append(" nullValue(G").append(i).append(".CODGRUPOPROD, ");
                sqlGroupByExpressionDesc.append(" nullValue(G").append(i).append(".DESCRGRUPOPROD, ");
            }

            sqlGroupByExpressionCodigo.append("X.CODGRUPOPROD");
            sqlGroupByExpressionDesc.append("X.DESCRGRUPOPROD");

            for(int i = 0; i < numeroJoins; ++i) {
                sqlGroupByExpressionCodigo.append(")");
                sqlGroupByExpressionDesc.append(")");
            }

            String groupByCodigo = sqlGroupByExpressionCodigo.toString();
            String groupByDesc = sqlGroupByExpressionDesc.toString();
            sqlWrapper.append(groupByCodigo);
            sqlWrapper.append(" CODGRUPOPROD ");
            sqlWrapper.append(",").append(groupByDesc).append(" DESCRGRUPOPROD ");

            for (String columnValue : sumColumns) {
                sqlWrapper.append(" , SUM(").append(columnValue).append(") AS ").append(columnValue);
            }

            sqlWrapper.append(", COUNT (DISTINCT CODPARC) AS QTDPARCATEND ");
            if (resultColumns != null) {
                sqlWrapper.append(" , ").append(resultColumns);
            }

            sqlWrapper.append(" FROM ( ");
            sqlWrapper.append(sql.getSqlBuf());
            sqlWrapper.append(" ) X ");
            sqlWrapper.append(" LEFT JOIN TGFGRU G1 ON (G1.CODGRUPOPROD = X.CODGRUPOPROD) ");

            for(int i = 1; i <= numeroJoins; ++i) {
                sqlWrapper.append("  LEFT JOIN TGFGRU G").append(i + 1).append(" ON (G").append(i + 1).append(".CODGRUPOPROD = G").append(i).append(".CODGRUPAI)");
            }

            // The group and order clauses repeat the full expressions rather than the CODGRUPOPROD
            // and DESCRGRUPOPROD aliases.
            sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(",").append(groupByDesc);
            sqlWrapper.append(" ORDER BY ").append(groupByCodigo);
            // The wrapped text replaces the buffer in place, so the same NativeSql now runs the
            // regrouped query.
            sql.resetSqlBuf();
            sql.getSqlBuf().append(sqlWrapper);
        }
    }

    /**
     * A missing key gives 0.0. A stored null is returned as null, and a non-Double value fails the
     * cast.
     */
    private Double getDouble(Map<String, Object> data, String field) {
        return data.containsKey(field) ? (Double) data.get(field) : 0.0;
    }

    /**
     * A null or zero total gives 0.0. For example, 25 of 200 gives 12.5.
     */
    private Double getPercentage(Double value, Double total) {
        if (total != null && total != 0.0) {
            return value / total * 100.0;
        } else {
            return 0.0;
        }
    }

    /**
     * If either value is zero or missing, the result is 0.0 instead of a division.
     */
    private Double getAverage(Map<String, Object> data, String fieldVlr, String fieldTotal) {
        Double vlr = this.getDouble(data, fieldVlr);
        Double total = this.getDouble(data, fieldTotal);
        return vlr != 0.0 && total != 0.0 ? vlr / total : 0.0;
    }

    public void setAnaliseGiroProduto(boolean isAnaliseGiroProduto) {
        this.isAnaliseGiroProduto = isAnaliseGiroProduto;
    }

    public void setTipoAnalise(VendasGOLSPBean.TipoAnalise tipoAnalise) {
        this.tipoAnalise = tipoAnalise;
    }
}
