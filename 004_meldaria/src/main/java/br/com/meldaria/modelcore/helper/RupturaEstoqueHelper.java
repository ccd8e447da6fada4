/*
 * Builds the JSON data for a set of dashboard gadgets from the current service request.
 * mountGadgetsData reads the "gadgets" names and "filters" from the request's "params" object and
 * stores the start and end dates in a shared filter map. For each known gadget name, it runs a
 * native SQL query through the injected JdbcWrapper and adds the shaped result to the context's
 * JSON response under that gadget name. Every gadget result carries "success" plus either
 * "hasData" and "chartData" or an "error" message. The filter map must be rebuilt before any query
 * runs, because every query binds all of its entries as named parameters.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.ws.ServiceContext;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class RupturaEstoqueHelper {
    private ServiceContext ctx = null;
    private JdbcWrapper jdbc = null;
    private EntityFacade dwfFacade = null;

    public static final String RUPTURA_MIX_PRODUTOS = "rupturaMixProdutos";
    public static final String RUPTURA_MES_A_MES = "rupturaMesAMes";
    public static final String RUPTURA_MAIOR_TEMPO = "rupturaMaiorTempo";

    /**
     * Keys are the SQL named parameters. builfFilters only fills DTINICIO and DTFIM, so CODPROD
     * and CODEMP stay null here.
     */
    private Map<String, Object> filtersRupturaEstoque = new HashMap<>();

    /**
     * Plain holder for the three collaborators. The constructor copies the references into the
     * helper's fields as they are.
     */
    public static class RupturaEstoqueHelperParams {
        public ServiceContext serviceContext;
        public JdbcWrapper jdbcWrapeer;
        public EntityFacade entityFacade;
    }

    public RupturaEstoqueHelper(RupturaEstoqueHelperParams params) {
        this.ctx = params.serviceContext;
        this.jdbc = params.jdbcWrapeer;
        this.dwfFacade = params.entityFacade;
    }

    private JsonObject getRequestParams() {
        JsonObject requestBody = this.ctx.getJsonRequestBody();
        return JsonUtils.getJsonObject(requestBody, "params");
    }

    /**
     * The first gadget creates the root response object and later gadgets add members to it.
     * Gson's add replaces an existing member, so a gadget name repeated in the request keeps only
     * the last result.
     */
    private void addJsonResponse(String key, JsonObject response) {
        JsonObject currentResponse = this.ctx.getJsonResponse();

        if (currentResponse == null) {
            JsonObject jsonResponse = new JsonObject();
            jsonResponse.add(key, response);
            this.ctx.setJsonResponse(jsonResponse);
            return;
        }

        currentResponse.add(key, response);
        this.ctx.setJsonResponse(currentResponse);
    }

    /**
     * Clearing first stops values from an earlier call leaking into this one. Putting every key
     * with a null value ensures each named parameter is still bound when the request sends no
     * filters.
     */
    private void initRequiredFilters() {
        this.filtersRupturaEstoque.clear();
        this.filtersRupturaEstoque.put("CODPROD", null);
        this.filtersRupturaEstoque.put("CODEMP", null);
        this.filtersRupturaEstoque.put("DTINICIO", null);
        this.filtersRupturaEstoque.put("DTFIM", null);
    }

    /**
     * When filters is null, all four parameters stay null after initRequiredFilters.
     */
    private void builfFilters(JsonObject filters) {
        initRequiredFilters();
        if (filters == null) {
            return;
        }

        Timestamp startDate = JsonUtils.getTimestamp(filters, "dtInicio");
        Timestamp endDate = JsonUtils.getTimestamp(filters, "dtFim");

        // Período de busca entre data inicial e final
        this.filtersRupturaEstoque.put("DTINICIO", startDate);
        this.filtersRupturaEstoque.put("DTFIM", endDate);
    }

    /**
     * The filter map is built once, before the loop, so every gadget in one request sees the same
     * date range. Names not matched by the switch are skipped without adding anything to the
     * response.
     */
    public void mountGadgetsData() {
        JsonObject params = this.getRequestParams();
        JsonArray gadgets = JsonUtils.getJsonArray(params, "gadgets");
        JsonObject filters = JsonUtils.getJsonObject(params, "filters");

        this.builfFilters(filters);

        // Obtem os dados separados do json para cada gadget
        for (JsonElement item: gadgets) {
            switch (item.getAsString()) {
                case RupturaEstoqueHelper.RUPTURA_MIX_PRODUTOS: {
                    JsonObject rupturaMixProdutos = getDataRupturaMixProdutos();
                    this.addJsonResponse(RupturaEstoqueHelper.RUPTURA_MIX_PRODUTOS, rupturaMixProdutos);
                    break;
                }
                case RupturaEstoqueHelper.RUPTURA_MES_A_MES: {
                    JsonObject rupturaMesAMes = getDataRupturaMesAMes();
                    this.addJsonResponse(RupturaEstoqueHelper.RUPTURA_MES_A_MES, rupturaMesAMes);
                    break;
                }
                case RupturaEstoqueHelper.RUPTURA_MAIOR_TEMPO: {
                    JsonObject rupturaMaiorTempo = getDataRupturaMaiorTempo();
                    this.addJsonResponse(RupturaEstoqueHelper.RUPTURA_MAIOR_TEMPO, rupturaMaiorTempo);
                    break;
                }
            }
        }
    }

    /**
     * Groups rows by the month of DTMOV and serializes the grouping with Jackson. Each list keeps
     * the query's descending date order, but groupingBy collects into a HashMap, so the month keys
     * come out in no set order. Jackson writes the DTO's public fields, and DTMOV is written as
     * epoch milliseconds under its default settings. The read method logs and swallows its own
     * errors, so a failed query shows up here as success with hasData false.
     */
    private JsonObject getDataRupturaMesAMes() {
        JsonObject response = new JsonObject();

        try {
            Collection<RupturaDTO> rupturaData = this.readRupturaMesAMesSQL();

            // Agrupar os registros de ruptura por yearMonth
            Map<YearMonth, List<RupturaDTO>> groupedByYearMonth = rupturaData.stream()
                    .collect(Collectors.groupingBy(ruptura -> YearMonth.from(ruptura.getYearMonth()), Collectors.toList()));

            String parsedJson = new ObjectMapper().writeValueAsString(groupedByYearMonth);
            JsonElement chartData = new JsonParser().parse(parsedJson);

            response.addProperty("success", true);
            response.addProperty("hasData", rupturaData.size() > 0);
            response.add("chartData", chartData);

        } catch(Exception exception) {
            response.addProperty("success", false);
            response.addProperty("error", exception.getMessage());
            Logger.getLogger(RupturaEstoqueHelper.class.getSimpleName())
                    .log(Level.SEVERE, exception.getMessage(), exception);
        }

        return response;
    }

    /**
     * chartData is an array of objects with CODPROD, DIAS and DESCRPROD in query order. A failed
     * read yields an empty array, so the result reports success with hasData false.
     */
    private JsonObject getDataRupturaMaiorTempo() {
        JsonObject response = new JsonObject();

        try {
            JsonArray chartData = this.readRupturaMaiorTempoSQL();

            response.addProperty("success", true);
            response.addProperty("hasData", chartData.size() > 0);
            response.add("chartData", chartData);

        } catch(Exception exception) {
            response.addProperty("success", false);
            response.addProperty("error", exception.getMessage());
            Logger.getLogger(RupturaEstoqueHelper.class.getSimpleName())
                    .log(Level.SEVERE, exception.getMessage(), exception);
        }

        return response;
    }

    /**
     * Percentages come from the latest snapshot's counts. For example, RUPTURA 7 and TOTAL 40
     * gives 7/40 = 0.175, which rounds to 0.18 at scale 2 and multiplies to 18.00. withStock then
     * gets amount 33 and percentage 82.00. hasData uses the integer part of TOTAL, so a total of 0
     * returns zeros instead of dividing by zero.
     */
    private JsonObject getDataRupturaMixProdutos() {
        JsonObject response = new JsonObject();

        try {
            JsonObject result = this.readRupturaMixProdutosSQL();
            BigDecimal totalProductsRupture = result.get("RUPTURA").getAsBigDecimal();
            BigDecimal totalProducts = result.get("TOTAL").getAsBigDecimal();
            Boolean hasData = totalProducts.intValue() > 0;

            JsonObject outOfStock = new JsonObject();
            outOfStock.addProperty("amount", totalProductsRupture);

            BigDecimal rupturaPercentage = hasData ?
                    totalProductsRupture.divide(totalProducts, 2, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100))
                    : BigDecimal.ZERO;
            outOfStock.addProperty("percentage", rupturaPercentage);

            JsonObject withStock = new JsonObject();
            withStock.addProperty("amount", hasData ? totalProducts.subtract(totalProductsRupture) : BigDecimal.ZERO);
            withStock.addProperty("percentage", hasData ? BigDecimal.valueOf(100).subtract(rupturaPercentage) : BigDecimal.ZERO);

            JsonObject chartData = new JsonObject();
            chartData.add("outOfStock", outOfStock);
            chartData.add("withStock", withStock);

            response.addProperty("success", true);
            response.addProperty("hasData", hasData);
            response.add("chartData", chartData);

        } catch(Exception exception) {
            response.addProperty("success", false);
            response.addProperty("error", exception.getMessage());
            Logger.getLogger(RupturaEstoqueHelper.class.getSimpleName())
                    .log(Level.SEVERE, exception.getMessage(), exception);
        }

        return response;
    }

    /**
     * Maps six columns per row into a DTO. An error stops the loop and is logged, and the rows
     * read before it are still returned. This method is only called from readTGFRUP.
     */
    private Collection<RupturaDTO> parseResultSet(ResultSet resultSet) {
        Collection<RupturaDTO> itens = new ArrayList<>();

        try {
            while (resultSet.next()) {
                RupturaDTO dto = new RupturaDTO();

                dto.NURUP = resultSet.getBigDecimal("NURUP");
                dto.DTMOV = resultSet.getDate("DTMOV");
                dto.CODEMP = resultSet.getBigDecimal("CODEMP");
                dto.CODPROD = resultSet.getBigDecimal("CODPROD");
                dto.CODLOCAL = resultSet.getBigDecimal("CODLOCAL");
                dto.CONTROLE = resultSet.getString("CONTROLE");

                itens.add(dto);
            }
        } catch (Exception exception) {
            Logger.getLogger(RupturaEstoqueHelper.class.getSimpleName())
                    .log(Level.SEVERE, exception.getMessage(), exception);
        }

        return itens;
    }

    /**
     * Binds every map entry, including null ones, whether or not the query text references that
     * name.
     */
    private void applyParameters(NativeSql query) {
        for (Map.Entry<String, Object> entry : this.filtersRupturaEstoque.entrySet()) {
            Object value = entry.getValue();

            query.setNamedParameter(entry.getKey(), value);
        }
    }

    /**
     * TOTAL and RUPTURA start at zero so the caller's get calls always find a value, even when no
     * row matches or the query fails. The SQL looks only at the latest DTMOV in TGFRUP and has no
     * named parameters, so the date range does not affect this gadget.
     */
    private JsonObject readRupturaMixProdutosSQL() {
        NativeSql queryMixProdutos = null;
        ResultSet resultSet = null;

        JsonObject result = new JsonObject();
        result.addProperty("TOTAL", BigDecimal.ZERO);
        result.addProperty("RUPTURA", BigDecimal.ZERO);

        try {
            queryMixProdutos = new NativeSql(jdbc);
            queryMixProdutos.appendSql("SELECT COUNT(DISTINCT RUP.CODPROD) AS RUPTURA, QTDPROD.QTDPRODTOTAL AS TOTAL, QTDPROD.DTMOV ");
            queryMixProdutos.appendSql("FROM TGFRUP RUP INNER JOIN TGFRUPQTDPROD QTDPROD ON QTDPROD.DTMOV = RUP.DTMOV ");
            queryMixProdutos.appendSql("WHERE RUP.DTMOV = ( SELECT MAX(DTMOV) FROM TGFRUP) ");
            // Grouping by the snapshot's total can yield more than one row for that date. The loop
            // below then keeps the values of the last row read.
            queryMixProdutos.appendSql("GROUP BY QTDPROD.DTMOV, QTDPROD.QTDPRODTOTAL ");

            applyParameters(queryMixProdutos);

            resultSet = queryMixProdutos.executeQuery();

            while (resultSet.next()) {
                result.addProperty("TOTAL", resultSet.getBigDecimal("TOTAL"));
                result.addProperty("RUPTURA", resultSet.getBigDecimal("RUPTURA"));
                result.addProperty("DTMOV", resultSet.getString("DTMOV"));
            }

        } catch (Exception exception) {
            Logger.getLogger(RupturaEstoqueHelper.class.getSimpleName())
                    .log(Level.SEVERE, exception.getMessage(), exception);
        } finally {
            JdbcUtils.closeResultSet(resultSet);
            NativeSql.releaseResources(queryMixProdutos);
        }

        return result;
    }

    /**
     * Returns one row per product and movement date inside the inclusive date range, newest first.
     * DTMOV is read as a Timestamp so RupturaDTO.getYearMonth can convert it to a month. On
     * failure, the rows collected so far are returned.
     */
    private Collection<RupturaDTO> readRupturaMesAMesSQL() {
        NativeSql query = null;
        ResultSet resultSet = null;
        Collection<RupturaDTO> list = new ArrayList<>();

        try {
            query = new NativeSql(jdbc);
            query.appendSql("SELECT RUP.DTMOV, RUP.CODPROD ");
            query.appendSql("FROM TGFRUP RUP WHERE 1=1 ");
            query.appendSql("AND RUP.DTMOV BETWEEN :DTINICIO AND :DTFIM ");
            query.appendSql("GROUP BY RUP.DTMOV, RUP.CODPROD ");
            query.appendSql("ORDER BY RUP.DTMOV DESC ");

            this.applyParameters(query);

            resultSet = query.executeQuery();

            while (resultSet.next()) {
                RupturaDTO dto = new RupturaDTO();

                dto.DTMOV = resultSet.getTimestamp("DTMOV");
                dto.CODPROD = resultSet.getBigDecimal("CODPROD");

                list.add(dto);
            }
        } catch (Exception exception) {
            Logger.getLogger(RupturaEstoqueHelper.class.getSimpleName())
                    .log(Level.SEVERE, exception.getMessage(), exception);
        } finally {
            JdbcUtils.closeResultSet(resultSet);
            NativeSql.releaseResources(query);
        }

        return list;
    }

    /**
     * The SQL text is loaded from the RupturaEstoque_MaiorTempo.sql resource relative to this
     * class. Returning from inside the try still runs the finally block, so the result set and
     * query are released before the caller gets the array.
     */
    private JsonArray readRupturaMaiorTempoSQL() {
        NativeSql query = null;
        ResultSet resultSet = null;

        try {
            query = new NativeSql(jdbc);
            query.loadSql(this.getClass(), "RupturaEstoque_MaiorTempo.sql");
            this.applyParameters(query);
            resultSet = query.executeQuery();

            JsonArray rupturaPorTempo = new JsonArray();

            while (resultSet.next()) {
                JsonObject result = new JsonObject();

                result.addProperty("CODPROD", resultSet.getBigDecimal("CODPROD"));
                result.addProperty("DIAS", resultSet.getBigDecimal("DIAS"));
                result.addProperty("DESCRPROD", resultSet.getString("DESCRPROD"));

                rupturaPorTempo.add(result);
            }

            return rupturaPorTempo;
        } catch (Exception exception) {
            Logger.getLogger(RupturaEstoqueHelper.class.getSimpleName())
                    .log(Level.SEVERE, exception.getMessage(), exception);
        } finally {
            JdbcUtils.closeResultSet(resultSet);
            NativeSql.releaseResources(query);
        }

        // Reached only after an exception, so callers never receive null.
        return new JsonArray();
    }

    /**
     * Loads RupturaEstoque_TGFRUP.sql and calls removeSQLComment with "ORACLE" or "SQLSERVER",
     * chosen by the connection dialect, before binding the filters. The rows are mapped by
     * parseResultSet. Any error is logged and an empty list is returned.
     */
    private Collection<RupturaDTO> readTGFRUP() {
        NativeSql query = null;
        ResultSet resultSet = null;

        try {
            query = new NativeSql(jdbc);
            query.loadSql(this.getClass(), "RupturaEstoque_TGFRUP.sql");
            query.removeSQLComment(this.isOraclDb() ? "ORACLE" : "SQLSERVER");

            this.applyParameters(query);

            resultSet = query.executeQuery();
            return this.parseResultSet(resultSet);
        } catch (Exception exception) {
            Logger.getLogger(RupturaEstoqueHelper.class.getSimpleName())
                    .log(Level.SEVERE, exception.getMessage(), exception);
        } finally {
            JdbcUtils.closeResultSet(resultSet);
            NativeSql.releaseResources(query);
        }

        return new ArrayList<>();
    }

    /**
     * Treats dialect code 0 as Oracle and every other code as SQL Server for the choice in
     * readTGFRUP.
     */
    private boolean isOraclDb() throws Exception {
        return (jdbc.getDialect() == 0);
    }

    /**
     * Non-static inner class, so each instance is tied to a helper instance. Its public fields are
     * what Jackson writes for it.
     */
    public class RupturaDTO {
        public BigDecimal NURUP;
        public Date DTMOV;
        public BigDecimal CODPROD;
        public BigDecimal CODEMP;
        public BigDecimal CODLOCAL;
        public String CONTROLE;

        /**
         * Converts through the JVM's default time zone, so a timestamp near midnight at a month's
         * end can fall into either month depending on the server zone. A null DTMOV throws, which
         * getDataRupturaMesAMes reports as success false.
         */
        YearMonth getYearMonth() {
            LocalDate localDate = DTMOV.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return YearMonth.from(localDate);
        }

        /**
         * Field visibility is set to ANY so Jackson reads fields directly rather than relying on
         * getters. Serialization errors are logged under the DTO's class name instead of being
         * thrown.
         */
        JsonElement toJSON() {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
                String parsed = mapper.writeValueAsString(this);
                return new JsonParser().parse(parsed);
            } catch (Exception exception) {
                Logger.getLogger(RupturaDTO.class.getSimpleName()).log(Level.SEVERE, exception.getMessage(), exception);
            }
            return new JsonParser().parse("");
        }
    }
}
