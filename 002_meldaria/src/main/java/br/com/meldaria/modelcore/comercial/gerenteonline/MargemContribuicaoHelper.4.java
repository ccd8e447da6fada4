package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.TimeUtils;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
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

public class MargemContribuicaoHelper {

    private final Map<String, String> tipoMovimento = new HashMap<>();

    private final Map<String,String> fieldDesempProd = new HashMap<>();
    private FiltersGOL filtersGOL;

    /**
     * Builds one row per TIPMOV with fixed indicator columns plus one column per ANOMES. It writes
     * "fieldsMetadata" and "entity" into result.
     */
    private void buildDetalhesGiroResultSet(Map<String, Map> result, ResultSet rs) throws Exception {

        Map<String, Object> fieldsMetadata = getDetalhesGiroMetadata(rs);
        Map<String, Object> entity = new LinkedHashMap<>();

        Double vlrTotal = 0D;
        Double totalQtdNotas = 0D;
        Map<String, Double> qtdNegPorTipMov = new HashMap<>();
        // Needs a scrollable result set. The first pass gathers the grand totals that the second
        // pass uses as percentage denominators.
        rs.beforeFirst();
        while (rs.next()) {
            vlrTotal += rs.getDouble("VLRTOTAL");
            totalQtdNotas += rs.getDouble("QTDNOTAS");
            String tipMov = rs.getString("TIPMOV");
            if(!qtdNegPorTipMov.containsKey(tipMov)){
                qtdNegPorTipMov.put(tipMov, 0D);
            }
            qtdNegPorTipMov.put(tipMov, (qtdNegPorTipMov.get(tipMov) + rs.getDouble("QTDNEGTOTAL")));
        }
        rs.beforeFirst();
        while (rs.next()) {
            Map<String, Object> data = new LinkedHashMap<>();
            String fieldName = rs.getString("TIPMOV");
            String anoMes = rs.getString("ANOMES");
            // Rows sharing a TIPMOV collapse into one entry. The earlier values are copied in and
            // this row's values are added to them, summing across months.
            if(entity.containsKey(fieldName)){
                data.putAll((Map)entity.get(fieldName));
            }
            for (Map.Entry<String, Object> field : fieldsMetadata.entrySet()) {
                String column = field.getKey();
                if(fieldDesempProd.containsKey(column)){
                    if(column.equals("TIPMOV")){
                        data.put(column, fieldName);
                    } else if(column.equals("DESCTIPMOV")){
                        data.put(column, (tipoMovimento.containsKey(fieldName) ? tipoMovimento.get(fieldName) : fieldName));
                    } else if(column.equals("PERCTIPMOV")){
                        data.put(column, getDouble(data, column) + getPercentage(rs.getDouble("VLRTOTAL"), vlrTotal));
                    } else if(column.equals("PERCQTDNOTAS")){
                        data.put(column, getDouble(data, column) + getPercentage(rs.getDouble("QTDNOTAS"), totalQtdNotas));
                    } else if(column.equals("VLRMEDIO")){
                        // VLRMEDIO reads VLRTOTAL and QTDNOTAS already accumulated in this row's
                        // map, so those columns must come earlier in the metadata order than
                        // VLRMEDIO, or the previous row's totals are used.
                        data.put(column, getAverage(data, "VLRTOTAL", "QTDNOTAS"));
                    } else if(column.equals("QTDNEGMEDIA")) {
                        if(rs.getDouble("QTDNOTAS") != 0){
                            data.put(column, qtdNegPorTipMov.get(fieldName) / getDouble(data, "QTDNOTAS"));
                        }else{
                            data.put(column, 0);
                        }
                    } else if(column.equals("VLRMEDIOPESOBRUTO")){
                        data.put(column, getAverage(data, "VLRMEDIO", "PESOBRUTO"));
                    } else if(column.equals("VLRMEDIOPESOLIQ")) {
                        data.put(column, getAverage(data, "VLRMEDIO", "PESOLIQ"));
                    } else if(column.equals("VLRMEDIOUNI")){
                        // The denominator is the quantity for this TIPMOV across the whole result
                        // set, not just the rows merged so far.
                        if(qtdNegPorTipMov.get(fieldName) != 0){
                            data.put(column, getDouble(data, "VLRMEDIO") / qtdNegPorTipMov.get(fieldName));
                        }else{
                            data.put(column, 0);
                        }

                    } else {
                        data.put(column, getDouble(data, column) + rs.getDouble(column));
                    }
                } else {
                    // Every column outside fieldDesempProd is a month key. Only the row's own
                    // ANOMES column receives its VLRTOTAL; the other months are written back with
                    // their current value, so each entry carries every month.
                    if (column.equals(anoMes)) {
                        data.put(column, getDouble(data, column) + rs.getDouble("VLRTOTAL"));
                    } else {
                        data.put(column, getDouble(data, column));
                    }
                }
            }
            entity.put(fieldName, data);
        }
        result.put("fieldsMetadata", fieldsMetadata);
        result.put("entity", entity);
    }

    /**
     * Builds one row per movement type with month columns. Note counts come from a separate query
     * rather than from rs.
     */
    private void buildDetalhesGiroResultSetConsolidado(Map<String, Map> result, GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, ResultSet rs) throws Exception {
        Map<String, Object> fieldsMetadata = getDetalhesGiroMetadataConsolidado(rs);
        Map<String, Object> entity = new LinkedHashMap<>();
        Double grandTotal = 0D;
        Long grandTotalQtdNotas = 0L;
        List<Object> monthColumnMetadata = new ArrayList<>();
        Map<String, Map<String, Double>> tipMovToMonthToValues = new HashMap<>();
        Map<String, Long> qtdNotasPorTipoMovimento = new HashMap<>();

        grandTotalQtdNotas = buildDetalhesGiroQtdNotasConsolidado(config, dtIni, dtFim, qtdNotasPorTipoMovimento);

        while (rs.next()) {
            Map<String, Object> monthMetadata = new LinkedHashMap<>();
            String anoMes = rs.getString("ANOMES");
            // fieldsMetadata holds only the fixed columns here, so a month entry is added for
            // every row and can repeat. Repeats collapse when they are put into fieldsMetadata by
            // name.
            if(!fieldsMetadata.containsKey(anoMes)){
                // Must stay a HashMap because the comparator and the later loop cast entries to
                // HashMap.
                monthMetadata = new HashMap<>();
                monthMetadata.put("name",anoMes);
                monthMetadata.put("userType","F");
                monthColumnMetadata.add(monthMetadata);
            }
            Map<String, Object> entityData = new LinkedHashMap<>();
            String tipMov = rs.getString("TIPMOV");
            if (entity.containsKey(tipMov)){
                entityData.putAll((Map)entity.get(tipMov));
            }

            Map<String,Double> monthToValues = tipMovToMonthToValues.get(tipMov);
            if (monthToValues == null){
                monthToValues = new HashMap<>();
                tipMovToMonthToValues.put(tipMov,monthToValues);
            }
            if(monthToValues.get(anoMes) == null){
                monthToValues.put(anoMes,0D);
            }
            monthToValues.put(anoMes,monthToValues.get(anoMes) + rs.getDouble("VLRTOTAL"));

            grandTotal += rs.getDouble("VLRTOTAL");

            for (Map.Entry<String, Object> field : fieldsMetadata.entrySet()) {
                String column = field.getKey();
                if(fieldDesempProd.containsKey(column)){
                    if(column.equals("TIPMOV")){
                        entityData.put(column, tipMov);
                    } else if(column.equals("DESCTIPMOV")){
                        entityData.put(column, (tipoMovimento.containsKey(tipMov)?tipoMovimento.get(tipMov):tipMov));
                    } else {
                        entityData.put(column, getDouble(entityData,column) + rs.getDouble(column));
                    }
                } else {
                    if (column.equals(anoMes)) {
                        entityData.put(column, getDouble(entityData, column) + rs.getDouble("VLRTOTAL"));
                    } else {
                        entityData.put(column, getDouble(entityData, column));
                    }
                }
            }
            // QTDNEGTOTAL is a working total that feeds QTDNEGMEDIA and VLRMEDIOUNI. It is removed
            // from each row once those are derived.
            entityData.put("QTDNEGTOTAL", getDouble(entityData, "QTDNEGTOTAL") + rs.getDouble("QTDNEGTOTAL"));
            entity.put(tipMov, entityData);
        }
        // For example, VLRTOTAL 1000 with 4 notes gives VLRMEDIO 250. A QTDNEGTOTAL of 20 then
        // gives QTDNEGMEDIA 5 and VLRMEDIOUNI 12.5, and 4 of 16 notes gives PERCQTDNOTAS 25.0.
        for (String key : entity.keySet()) {
            Map<String,Object> rowData = (Map<String,Object>)entity.get(key);
            // With no notes at all, QTDNOTAS and PERCQTDNOTAS are set to zero and no averages or
            // PERCTIPMOV are written.
            if(grandTotalQtdNotas != 0){
                // A movement type with values but no counted notes gets zero notes and skips the
                // averages.
                Long qtdNotas = qtdNotasPorTipoMovimento.containsKey(key) ? qtdNotasPorTipoMovimento.get(key) : 0;
                rowData.put("QTDNOTAS", qtdNotas);
                rowData.put("PERCQTDNOTAS", qtdNotas * 100D / grandTotalQtdNotas);
                if(qtdNotas != 0){
                    Double valorMedio = ((Double)rowData.get("VLRTOTAL"))/qtdNotas;
                    Double qtdNegTotal = (Double) rowData.get("QTDNEGTOTAL");
                    rowData.put("VLRMEDIO", valorMedio);
                    rowData.put("QTDNEGMEDIA", qtdNegTotal/qtdNotas);

                    Double pesoBruto = (Double) rowData.get("PESOBRUTO");
                    if(pesoBruto != null && pesoBruto != 0){
                        rowData.put("VLRMEDIOPESOBRUTO", valorMedio/pesoBruto);
                    }
                    Double pesoLiq = (Double) rowData.get("PESOLIQ");
                    if(pesoLiq != null && pesoLiq != 0){
                        rowData.put("VLRMEDIOPESOLIQ", valorMedio/pesoLiq);
                    }
                    if(qtdNegTotal != null && qtdNegTotal != 0){
                        rowData.put("VLRMEDIOUNI", valorMedio/qtdNegTotal);
                    }
                }
                if(grandTotal != 0) {
                    rowData.put("PERCTIPMOV", ((Double)rowData.get("VLRTOTAL")) * 100D / grandTotal);
                }
            } else {
                rowData.put("QTDNOTAS", 0);
                rowData.put("PERCQTDNOTAS", 0D);
            }
            rowData.remove("QTDNEGTOTAL");
        }
        DateFormat df = new SimpleDateFormat("yyyyMM");
        // Month abbreviations follow the JVM default locale.
        DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");

        // Sorts months chronologically by their yyyyMM name. Nulls go first, and a name that fails
        // to parse compares as equal.
        Collections.sort(monthColumnMetadata, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 == null)
                    return -1;
                if (o2 == null)
                    return 1;
                HashMap data1 = (HashMap) o1;
                HashMap data2 = (HashMap) o2;
                try {
                    Date month1 = df.parse((String)data1.get("name"));
                    Date month2 = df.parse((String)data2.get("name"));
                    return month1.compareTo(month2);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        // Month columns are numbered after the fixed columns, and the number is incremented before
        // use. With 5 fixed columns, the first month gets order 7.
        int order = fieldsMetadata.keySet().size() + 1;
        for (Object object : monthColumnMetadata){
            HashMap<String,Object> monthColumn = (HashMap) object;
            monthColumn.put("description", dfmmmyyyy.format(df.parse((String)monthColumn.get("name"))));
            order = order + 1;
            monthColumn.put("order", order);
            fieldsMetadata.put((String) monthColumn.get("name"),monthColumn);
            for (String tipMov : entity.keySet()) {
                Map<String, Object> entityMap = (Map<String, Object>) entity.get(tipMov);
                // Every movement type has a month map, because both maps are filled from the same
                // rows. A month with no rows for a type is filled with 0D.
                if(tipMovToMonthToValues.get(tipMov).get((String) monthColumn.get("name")) != null){
                    entityMap.put((String) monthColumn.get("name"),tipMovToMonthToValues.get(tipMov).get((String) monthColumn.get("name")));
                } else {
                    entityMap.put((String) monthColumn.get("name"),0D);
                }
            }
        }
        result.put("fieldsMetadata", fieldsMetadata);
        result.put("entity", entity);
    }

    /**
     * Fills qtdNotasPorTipoMovimento with distinct note counts per TIPMOV and returns their sum,
     * which serves as the denominator for PERCQTDNOTAS. Resources are released even when the query
     * fails.
     */
    private Long buildDetalhesGiroQtdNotasConsolidado(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, Map<String, Long> qtdNotasPorTipoMovimento) throws Exception {
        // The note count is built with the consolidated-table flag off so TGFCAB.NUNOTA can be
        // counted. The flag is switched back on before the query runs.
        filtersGOL.setUsaTabelaConsolidada(false);
        NativeSql sql = loadQueMargem(config, "TGFTOP.TIPMOV, COUNT (DISTINCT TGFCAB.NUNOTA) AS QTDNOTAS", "", null, "TGFTOP.TIPMOV");
        filtersGOL.setUsaTabelaConsolidada(true);
        Long grandTotalQtdNotas = 0L;
        try {
            // The range runs from the start of dtIni's day to the end of dtFim's day.
            sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtIni.getTime())));
            sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFim));
            sql.setNamedParameter("COMTGFDIN", (MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N"));
            Boolean paramConsKitTop = MGECoreParameter.getParameterAsBoolean("com.gol.considera.tipoimpkit.tgftop");
            // Exactly one of the two marked SQL blocks is enabled, depending on the parameter.
            if (paramConsKitTop){
                sql.removeSQLComment("PARAM-CONSKITTOPGOL-TRUE");
            } else{
                sql.removeSQLComment("PARAM-CONSKITTOPGOL-FALSE");
            }

            ResultSet rsQtdNotas = sql.executeQuery();
            while (rsQtdNotas.next()) {
                String tipMov = rsQtdNotas.getString("TIPMOV");
                Long qtdNotas = rsQtdNotas.getLong("QTDNOTAS");
                grandTotalQtdNotas +=  qtdNotas;
                qtdNotasPorTipoMovimento.put(tipMov, qtdNotas);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
        return grandTotalQtdNotas;
    }

    /**
     * The key joins type and month, so there is one entry per pair, and a repeated pair overwrites
     * the earlier entry.
     */
    private void buildGraficoEvolutivoResultSet(Map<String, Map> result, ResultSet rs, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        Map<String, Object> entity = new LinkedHashMap<>();
        rs.beforeFirst();
        while (rs.next()) {
            Map<String, Object> data = new LinkedHashMap<>();
            String fieldName = rs.getString("DESCTIPMOV");
            String anoMes = rs.getString("ANOMES");
            data.put("TIPMOV", fieldName);
            data.put("DESCTIPMOV", (tipoMovimento.containsKey(fieldName)?tipoMovimento.get(fieldName):fieldName));
            data.put("ANOMES", rs.getString("ANOMES"));
            data.put("VLRTOTAL", rs.getDouble("VLRTOTAL"));
            entity.put(fieldName + '_' + anoMes, data);
        }
        result.put("entity", entity);
    }

    private void buildGraficoEvolutivoResultSetConsolidado(Map<String, Map> result, ResultSet rs) throws Exception {
        Map<String, Object> entity = new LinkedHashMap<>();
        while (rs.next()) {
            Map<String, Object> data = new LinkedHashMap<>();
            String fieldName = rs.getString("TIPMOV");
            String anoMes = rs.getString("ANOMES");
            data.put("ANOMES", rs.getString("ANOMES"));
            data.put("VLRTOTAL", rs.getDouble("VLRTOTAL"));
            data.put("TIPMOV", fieldName);
            data.put("DESCTIPMOV", (tipoMovimento.containsKey(fieldName)?tipoMovimento.get(fieldName):fieldName));
            entity.put(fieldName + '_' + anoMes, data);
        }
        result.put("entity", entity);
    }
    /**
     * Fixed columns keep their result-set position as order. Month columns found in ANOMES follow,
     * starting at column count plus 2.
     */
    private Map<String, Object> getDetalhesGiroMetadata(ResultSet rs) throws Exception {
        ResultSetMetaData rsMeta = rs.getMetaData();
        Map<String, Object> fieldsMetadata = new LinkedHashMap<>();
        Map<String, Object> data = null;
        int i = 0;
        for(i = 1; i <= rsMeta.getColumnCount(); i++){
            String columnLabel = rsMeta.getColumnLabel(i);
            if(fieldDesempProd.containsKey(columnLabel)){
                data = new HashMap<>();
                data.put("name", columnLabel);
                data.put("description", fieldDesempProd.get(columnLabel));
                data.put("userType", getUserType(rsMeta.getColumnType(i), rsMeta.getScale(i), rsMeta.getColumnClassName(i)));
                data.put("order", i);
                fieldsMetadata.put(columnLabel, data);
            }
        }
        String columnName;
        DateFormat df = new SimpleDateFormat("yyyyMM");
        DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");
        // Rewinds for the month scan. ANOMES must be in yyyyMM form, or the ParseException
        // propagates.
        rs.beforeFirst();
        while (rs.next()) {
            columnName = rs.getString("ANOMES");
            if(!fieldsMetadata.containsKey(columnName)){
                data = new HashMap<>();
                data.put("name", columnName);
                data.put("description", dfmmmyyyy.format(df.parse(columnName)));
                data.put("userType", "F");
                i++;
                data.put("order", i);
                fieldsMetadata.put(columnName, data);
            }
        }
        return fieldsMetadata;
    }

    private Map<String, Object> getDetalhesGiroMetadataConsolidado(ResultSet rs) throws Exception {
        ResultSetMetaData rsMeta = rs.getMetaData();
        Map<String, Object> fieldsMetadata = new LinkedHashMap<>();
        Map<String, Object> data = null;
        int i = 0;
        for(i = 1; i <= rsMeta.getColumnCount(); i++){
            String columnLabel = rsMeta.getColumnLabel(i);
            if(fieldDesempProd.containsKey(columnLabel)){
                data = new HashMap<>();
                data.put("name", columnLabel);
                data.put("description", fieldDesempProd.get(columnLabel));
                // QTDNOTAS is forced to integer because its value comes from the separate count
                // query.
                if ("QTDNOTAS".equals(columnLabel)) {
                    data.put("userType", "I");
                } else {
                    data.put("userType", getUserType(rsMeta.getColumnType(i), rsMeta.getScale(i), rsMeta.getColumnClassName(i)));
                }
                data.put("order", i);
                fieldsMetadata.put(columnLabel, data);
            }
        }
        return fieldsMetadata;
    }

    /**
     * Returns "F" for decimal, "I" for integer, "H" for date or time, and "S" for anything else.
     */
    private String getUserType(int sqlType, int escala, String className) {
        String userType;
        switch (sqlType) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.FLOAT:
            case Types.DOUBLE:
                // BigDecimal numerics are decimal unless data is online. In that case the scale
                // decides.
                if ("java.math.BigDecimal".equals(className) && !this.filtersGOL.isDadosOnline()) {
                    userType = "F";
                    break;
                }
                // falls through to the scale-based check
            case Types.TINYINT:
            case Types.SMALLINT:
                // A scale of 0 means integer, unless the driver maps the column to Double.
                if(escala == 0 && !"java.lang.Double".equals(className)){
                    userType = "I";
                    break;
                }
                userType = "F";
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                userType = "H";
                break;
            default:
                userType = "S";
                break;
        }

        return userType;
    }
}
