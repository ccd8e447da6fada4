package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MargemContribuicaoHelper {

    private VendasGOLSPBean.TipoAnalise tipoAnalise;
    private BigDecimal paramTipoCustoFixo;
    private BigDecimal paramRateio;
    private FiltersGOL filtersGOL;

    /**
     * While false, every row is treated as a sale.
     */
    private boolean buscarCompras = false;

    private boolean isAnaliseGiroProduto;

    private String filtroDesempenhoProdutos;

    /**
     * Fixed-cost figures by category. The daily apportionment in this class reads only
     * totalPontoEquilibrio.
     */
    private static class DadosGastoFixo {
        public double totalPontoEquilibrio;
        public double totalServico;
        public double totalFabricacaoPropria;
        public double totalOutros;
        public double totalComum;
        public double gastoFixoComum;
        public double depreciacaoComum;
        public double provisaoComum;
        public double gastoFixoServico;
        public double depreciacaoServico;
        public double provisaoServico;
        public double gastoFixoFabricacaoPropria;
        public double depreciacaoFabricacaoPropria;
        public double provisaoFabricacaoPropria;
        public double gastoFixoOutros;
        public double depreciacaoOutros;
        public double provisaoOutros;
    }

    /**
     * Rebuilds the SQL fragment appended to the product-performance query. Empty tipoAnalise, or
     * MARCA with an empty code, leaves it empty. An unknown tipoAnalise name makes valueOf throw
     * IllegalArgumentException. Numeric codes go through toNumeroSql and text codes have quotes
     * doubled before concatenation.
     */
    public void setFiltroDesempenhoProdutos(String tipoAnalise, String codigoTipoAnalise, String agrupador, String codigoAgrupador) throws Exception {
        filtroDesempenhoProdutos = "";
        if(StringUtils.isEmpty(tipoAnalise) || ("MARCA".equals(tipoAnalise) && (StringUtils.isEmpty(codigoTipoAnalise)))) {
            return;
        }

        switch (VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise)) {
            case TIPO_MOVIMENTO:
                filtroDesempenhoProdutos = "AND TGFTOP.TIPMOV IN (" + toListaLiteraisSql(codigoTipoAnalise) + ")";
                if(agrupador != null) {
                    if ("MARCA".equals(agrupador)) {
                        if(codigoAgrupador.contains("SEM MARCA")) {
                            filtroDesempenhoProdutos += "AND nullValue(trim(TGFPRO.MARCA),' ') = ' '";
                        } else {
                            filtroDesempenhoProdutos += " AND TGFPRO.MARCA = '" + codigoAgrupador.replace("'", "''") + "'";
                        }
                    } else if ("FORNECEDOR_PREFERENCIAL".equals(agrupador)) {
                        if (codigoAgrupador == null) {
                            filtroDesempenhoProdutos += " AND TGFPRO.CODPARCFORN IS NULL ";
                        } else {
                            filtroDesempenhoProdutos += " AND TGFPRO.CODPARCFORN = " + toNumeroSql(codigoAgrupador);
                        }
                    } else if ("GRUPO_PRODUTO".equals(agrupador)) {
                        // Leading zeros and dots are stripped before parsing, so "01.02" becomes
                        // "102". The result must be numeric or BigDecimal throws.
                        String grupo = codigoAgrupador.replaceAll("^0*", "").replace(".", "");
                        filtroDesempenhoProdutos += " AND TGFPRO.CODGRUPOPROD BETWEEN " + filtersGOL.getPrefixoGrupoProdutoSintetico(new BigDecimal(grupo)) + " AND " + filtersGOL.getPrefixoFinGrupoProdutoSintetico(new BigDecimal(grupo));
                    } else if (filtersGOL.isDadosOnline()) {
                        filtroDesempenhoProdutos += " AND TGFPRO.CODPROD = " + toNumeroSql(codigoAgrupador);
                    } else {
                        filtroDesempenhoProdutos += " AND TGFMGC.CODPROD = " + toNumeroSql(codigoAgrupador);
                    }
                }
                break;
            case PRODUTO:
                filtroDesempenhoProdutos = "AND TGFPRO.CODPROD = " + toNumeroSql(codigoTipoAnalise);
                break;
            case VENDEDOR:
                filtroDesempenhoProdutos = "AND TGFCAB.CODVEND = " + toNumeroSql(codigoTipoAnalise);
                break;
            case MARCA:
                if(!StringUtils.isEmpty(codigoTipoAnalise) && !codigoTipoAnalise.contains("SEM MARCA")) {
                    filtroDesempenhoProdutos = "AND TGFPRO.MARCA LIKE '%" + StringUtils.replaceHtmlEntities(codigoTipoAnalise).replace("'", "''") + "%'";
                }else {
                    filtroDesempenhoProdutos = "AND nullValue(trim(TGFPRO.MARCA),' ') = ' '";
                }
                break;
            case GRUPO_PRODUTO:
                // Same normalization as the grouper case: "01.02" becomes "102" before the
                // synthetic-group bounds are looked up.
                String grupo = codigoTipoAnalise.replaceAll("^0*", "").replace(".", "");
                filtroDesempenhoProdutos = " AND TGFPRO.CODGRUPOPROD BETWEEN " + filtersGOL.getPrefixoGrupoProdutoSintetico(new BigDecimal(grupo)) + " AND " + filtersGOL.getPrefixoFinGrupoProdutoSintetico(new BigDecimal(grupo));
                break;
            case FORNECEDOR_PREFERENCIAL:
                if (codigoTipoAnalise == null) {
                    filtroDesempenhoProdutos = "AND TGFPRO.CODPARCFORN IS NULL ";
                } else {
                    filtroDesempenhoProdutos = "AND TGFPRO.CODPARCFORN = " + toNumeroSql(codigoTipoAnalise);
                }
                break;
            default:
                break;
        }
    }

    private static String toNumeroSql(String valor) {
        // Parses the text as a number so only digits, sign and decimal point reach the SQL;
        // toPlainString turns "1E+3" into "1000". Non-numeric text throws NumberFormatException.
        return new BigDecimal(valor.trim()).toPlainString();
    }

    /**
     * Turns a comma list into quoted SQL literals: one pair of surrounding quotes is removed and
     * inner quotes are doubled, so "V, 'C', O'K" becomes "'V','C','O''K'". Items cannot contain
     * commas, since the split happens before any quote handling.
     */
    private static String toListaLiteraisSql(String lista) {
        StringBuilder sb = new StringBuilder();
        for (String item : lista.split(",")) {
            String valor = item.trim();
            if (valor.length() >= 2 && valor.startsWith("'") && valor.endsWith("'")) {
                valor = valor.substring(1, valor.length() - 1);
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("'").append(valor.replace("'", "''")).append("'");
        }
        return sb.toString();
    }

    public String getFiltroDesempenhoProdutos() {
        return filtroDesempenhoProdutos;
    }

    /**
     * A null groupBy returns without reading the result set. Product-turnover analysis is sent to
     * one of three builders chosen by tipoAnalise.
     */
    private void processMargemContribuicaoGroupBy(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, Map<String, Map> result, ResultSet rset, String groupBy) throws Exception {
        if (groupBy == null) {
            return;
        }

        if (isAnaliseGiroProduto) {
            if (tipoAnalise == VendasGOLSPBean.TipoAnalise.TIPO_MOVIMENTO) {
                buildDetalhesGiroResultSetConsolidado(result, config, dtIni, dtFim, rset);
            } else if (tipoAnalise == VendasGOLSPBean.TipoAnalise.GRAFICO_EVOLUTIVO) {
                buildGraficoEvolutivoResultSetConsolidado(result, rset);
            } else {
                buildGiroProdutosResultSetConsolidado(result, rset, groupBy);
            }
            return;
        }

        double faturamento = 0.0;
        double lucro = 0.0;
        while (rset.next()) {
            String key = generateKeyGroupBy(rset, groupBy);
            faturamento = rset.getDouble("VALORVENDA");
            lucro = rset.getDouble("LUCRO");

            // Rows sharing a key reuse one map, so a sale row and a purchase row for the same key
            // end up together. A second row of the same kind overwrites the values instead of
            // adding to them.
            Map<String, Double> data = result.get(key);
            if (data == null) {
                data = new HashMap<>();
            }

            // With buscarCompras off, every row counts as a sale. Otherwise GOLSINAL -1 marks a
            // sale and any other value marks a purchase.
            boolean isVenda = !buscarCompras || rset.getInt("GOLSINAL") == -1;
            if (!filtersGOL.isDadosOnline()) {
                if (isVenda) {
                    data.put("FATURAMENTO", faturamento);
                    data.put("LUCRO", lucro);
                } else {
                    // Offline data carries the purchase amount in VALORVENDA. Online data reads it
                    // from VALORCOMPRA below.
                    data.put("COMPRA", faturamento);
                }
                result.put(key, data);
                continue;
            }

            if (isVenda) {
                data.put("FATURAMENTO", faturamento);
                data.put("LUCRO", lucro);
            } else {
                faturamento = rset.getDouble("VALORCOMPRA");
                data.put("COMPRA", faturamento);
            }

            result.put(key, data);
        }
    }

    /**
     * Builds one entry per row keyed by product, brand, preferred supplier or group. The checks
     * run in order, so a groupBy naming CODPROD wins over the others. If no branch matches, the
     * key stays "" and every row lands on the same entry.
     */
    private void buildGiroProdutosResultSetConsolidado(Map<String, Map> result, ResultSet rset, String groupBy) throws Exception {
        Map<String, Object> data;
        String key;
        Map<Integer, Map<String, Object>> codigos = new LinkedHashMap<>();
        Double totalVenda = 0.0;
        Double totalCompra = 0.0;
        Double totalDevCompra = 0.0;
        Double totalDevVenda = 0.0;
        int totalClientesAtendidos = 0;

        while (rset.next()) {
            key = "";
            data = new HashMap<>();
            if (groupBy.indexOf("CODPROD") > -1) {
                key = rset.getString("CODPROD");
                data.put("CODIGO", rset.getInt("CODPROD"));
                data.put("DESCRPROD", rset.getString("DESCRPROD"));
            } else if (groupBy.indexOf("TGFPRO.MARCA") > -1) {
                key = rset.getString("MARCA");
            } else if (groupBy.indexOf("CODPARCFORN") > -1) {
                data.put("CODIGO", rset.getInt("CODPARCFORN"));
                if(rset.wasNull()){
                    data.put("CODIGO", null);
                }
                key = rset.getString("FORNPREFDESC");
            } else if (groupBy.indexOf("CODGRUPOPROD") > -1) {
                data.put("DESCRGRUPOPROD", rset.getString("DESCRGRUPOPROD"));
                key = rset.getString("CODGRUPOPROD");

                String maskedKey = "";
                String mascaraGrupo = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
                if (mascaraGrupo != null) {
                    maskedKey = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo, rset.getBigDecimal("CODGRUPOPROD"));
                    // The masked group code is cut to the length of the grouping mask. For
                    // example, "01.02.003" with grouping mask "99.99" becomes "01.02", so rows
                    // group at that level.
                    if(!maskedKey.equals("") && filtersGOL != null && filtersGOL.getAgrupamentoMascara() != null){
                        maskedKey = maskedKey.substring(0, filtersGOL.getAgrupamentoMascara().length());
                    }
                }
                data.put("CODIGO", maskedKey);
            }

            data.put("VALORVENDA", 0.0);
            data.put("VALORDEVVENDA", 0.0);
            data.put("VALORCOMPRA", 0.0);
            data.put("VALORDEVCOMPRA", 0.0);
            // Percentages stay 0.0 whenever the matching total is zero, because the loop below
            // skips that division.
            data.put("PERCVALORVENDA", 0.0);
            data.put("PERCDEVVENDA", 0.0);
            data.put("PERCVALORCOMPRA", 0.0);
            data.put("PERCDEVCOMPRA", 0.0);

            data.put("VALORDEVVENDA", rset.getDouble("VALORDEVVENDA"));
            totalDevVenda += rset.getDouble("VALORDEVVENDA");
            data.put("VALORVENDA", rset.getDouble("VALORVENDA"));
            totalVenda += rset.getDouble("VALORVENDA");
            data.put("VALORDEVCOMPRA", rset.getDouble("VALORDEVCOMPRA"));
            totalDevCompra += rset.getDouble("VALORDEVCOMPRA");
            data.put("VALORCOMPRA", rset.getDouble("VALORCOMPRA"));
            totalCompra += rset.getDouble("VALORCOMPRA");

            data.put("QTDNEGCOMPRA", rset.getDouble("QTDNEGCOMPRA"));
            data.put("QTDNEGVENDA", rset.getDouble("QTDNEGVENDA"));
            data.put("QTDDEVCOMPRA", rset.getDouble("QTDDEVCOMPRA"));
            data.put("QTDDEVVENDA", rset.getDouble("QTDDEVVENDA"));

            data.put("PESOCOMPRA", rset.getDouble("PESOCOMPRA"));
            data.put("PESOVENDA", rset.getDouble("PESOVENDA"));
            data.put("PESODEVCOMPRA", rset.getDouble("PESODEVCOMPRA"));
            data.put("PESODEVVENDA", rset.getDouble("PESODEVVENDA"));

            if (data.get("QTDPARCATEND") == null) {
                data.put("QTDPARCATEND", rset.getDouble("QTDPARCATEND"));
            } else {
                data.put("QTDPARCATEND", ((Double) data.get("QTDPARCATEND") + rset.getDouble("QTDPARCATEND")));
            }
            totalClientesAtendidos += rset.getInt("QTDPARCATEND");

            result.put(key, data);
        }

        Map<String, Double> dataTmp;

        // Computes each entry's share of the period totals. For example, VALORVENDA 250 against
        // totalVenda 1000 gives PERCVALORVENDA 25.0.
        for (String keyDataTotal : result.keySet()) {
            dataTmp = result.get(keyDataTotal);

            dataTmp.put("PERCPARCATEND", dataTmp.get("PERCQTDCLIENTES"));

            if (totalVenda != 0) {
                dataTmp.put("PERCVALORVENDA", (((dataTmp.get("VALORVENDA")) / totalVenda) * 100));
            }

            if (totalDevVenda != 0) {
                dataTmp.put("PERCDEVVENDA", (dataTmp.get("VALORDEVVENDA") * 100) / totalDevVenda);
            }

            if (totalCompra != 0) {
                dataTmp.put("PERCVALORCOMPRA", (dataTmp.get("VALORCOMPRA") * 100) / totalCompra);
            }

            if (totalDevCompra != 0) {
                dataTmp.put("PERCDEVCOMPRA", (dataTmp.get("VALORDEVCOMPRA") * 100) / totalDevCompra);
            }
        }
    }

    private String generateKeyGroupBy(ResultSet rset, String groupBy) throws Exception {
        // Builds the row key from the group-by columns. Mask checks compare the column text before
        // the alias is removed, so the column must be written exactly as "TGFPAR.CODTIPPARC" or
        // "TGFPRO.CODGRUPOPROD" to be masked.
        String key = null;
        String[] columns = groupBy.split(",");
        if (columns.length == 1) {
            key = rset.getString(SQLUtils.removeAlias(columns[0]));
        } else {
            for (int i = 0; i < columns.length - 1; i++) {
                key = rset.getString(SQLUtils.removeAlias(columns[i]));
                if ("TGFPAR.CODTIPPARC".equals(columns[i])) {
                    String mascaraPerfil = (String) MGECoreParameter.getParameter("mge.mascara.perfil");
                    if (mascaraPerfil != null) {
                        key = AplicaMascaraUtils.aplicaMascaraPerfil(mascaraPerfil, new BigDecimal(key));
                    }
                } else if ("TGFPRO.CODGRUPOPROD".equals(columns[i])) {
                    String mascaraGrupo = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
                    if (mascaraGrupo != null) {
                        key = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo, new BigDecimal(key));
                    }
                }
                // The separator is added only after a non-empty value.
                if (key != null && !key.equals("")) {
                    key = key + " - ";
                }
            }
            key = key + rset.getString(SQLUtils.removeAlias(columns[columns.length - 1]));
            // Drops a null last column from the key, e.g. "10 - null" becomes "10 " with the
            // trailing space kept.
            key = key.replace("- null", "");
        }

        return key;
    }

    private void getMargemContribuicaoMes(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map> result, ResultSet rset) throws Exception {
        Timestamp dtInicioMes;
        Timestamp dtFimMes;

        Timestamp dt = null;
        double custoVariavel;
        double custoMercadoriaVendida;
        double margemContribuicao;
        double faturamento;
        double lucro;
        double participacaoGastoFixo;

        // Keys use the default locale's month abbreviation. Two rows for the same month replace
        // each other.
        DateFormat df = new SimpleDateFormat("MMM/yyyy");
        while (rset.next()) {
            dt = rset.getTimestamp("DATA");
            custoVariavel = rset.getDouble("CUSTOVARIAVEL");
            custoMercadoriaVendida = rset.getDouble("CUSTOGERENCIAL");
            margemContribuicao = rset.getDouble("MARGEMCONTRIB");
            faturamento = rset.getDouble("VALORVENDA");
            participacaoGastoFixo = rset.getDouble("PARTCUSTOFIXO");
            lucro = rset.getDouble("LUCRO");

            // The month is clipped to the requested period at both ends. A row for a month
            // starting on the 1st, in a period starting on the 10th, is adjusted only from the
            // 10th on.
            dtInicioMes = dt;
            if (dtInicioMes.before(dtInicial)) {
                dtInicioMes = dtInicial;
            }

            dtFimMes = new Timestamp(TimeUtils.getMonthEnd(dt.getTime()));
            if (dtFimMes.after(dtFinal)) {
                dtFimMes = dtFinal;
            }

            // Adjustment uses unrounded values; rounding to two places happens only when storing.
            lucro = ajustarValor(config, dtInicioMes, dtFimMes, faturamento, margemContribuicao, lucro, true);
            participacaoGastoFixo = ajustarValor(config, dtInicioMes, dtFimMes, faturamento, margemContribuicao, participacaoGastoFixo, false);

            Map<String, Double> data = new HashMap<>();
            data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
            data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
            data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
            data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
            data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
            data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));
            result.put(df.format(dt), data);
        }
    }

    private void getMargemContribuicaoDia(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map> result, ResultSet rset) throws Exception, Exception {
        Timestamp dia;
        double custoVariavel = 0.0;
        double custoMercadoriaVendida = 0.0;
        double participacaoGastoFixo = 0.0;
        double faturamento = 0.0;
        double faturamentoTotal = 0.0;
        double lucro = 0.0;
        double margemContribuicao = 0.0;

        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

        Date dtIni = new Date(dtInicial.getTime());
        Date dtFin = new Date(dtFinal.getTime());
        GregorianCalendar gcal = new GregorianCalendar();
        gcal.setTime(dtIni);

        // Pre-fills every day of the period with zeros so days without movement still appear
        while (!gcal.getTime().after(dtFin) && !(config.isConsolidacao())) {
            String dia2 = df.format(gcal.getTime());

            Map<String, Double> data = new HashMap<>();
            data.put("CUSTOVARIAVEL", 0.0);
            data.put("CUSTOGERENCIAL", 0.0);
            data.put("FATURAMENTO", 0.0);
            data.put("MARGEMCONTRIB", 0.0);
            data.put("PARTCUSTOFIXO", 0.0);
            data.put("LUCRO", 0.0);

            result.put(dia2, data);
            gcal.add(Calendar.DAY_OF_MONTH, 1);
        }

        int rowId = 0;
        while (rset.next()) {
            dia = rset.getTimestamp("DATA");
            custoVariavel = rset.getDouble("CUSTOVARIAVEL");
            custoMercadoriaVendida = rset.getDouble("CUSTOGERENCIAL");
            margemContribuicao = rset.getDouble("MARGEMCONTRIB");
            faturamento = rset.getDouble("VALORVENDA");
            participacaoGastoFixo = rset.getDouble("PARTCUSTOFIXO");
            lucro = rset.getDouble("LUCRO");

            // Only sales add to faturamentoTotal, which drives the revenue-proportional
            // apportionment. Purchase rows show VALORCOMPRA in FATURAMENTO.
            boolean isVenda = !buscarCompras || rset.getInt("GOLSINAL") == -1;
            if (isVenda) {
                faturamentoTotal += faturamento;
            } else {
                faturamento = rset.getDouble("VALORCOMPRA");
            }

            Map data = new HashMap();
            data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
            data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
            data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
            data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
            // When fixed cost is apportioned (type above zero, no consolidation), these two fields
            // are left for calculaRateioGastoFixoDia to fill.
            if ((paramTipoCustoFixo.intValue() == 0) || (config.isConsolidacao())) {

                data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
                data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));
            }

            // Consolidation keys rows by a running counter ("0", "1", ...) so no row is lost.
            // Otherwise the dd/MM/yyyy key replaces the pre-filled zero day, and two rows on the
            // same day replace each other.
            if (config.isConsolidacao()) {
                data.put("REFERENCIA", dia);
                data.put("GOLSINAL", rset.getInt("GOLSINAL"));
                data.put("GOLDEV", rset.getInt("GOLDEV"));
                data.put("RECDESP", rset.getInt("RECDESP"));
                data.put("PIS", rset.getBigDecimal("PIS"));
                data.put("COFINS", rset.getBigDecimal("COFINS"));
                data.put("QTDNOTASTOTAL", rset.getBigDecimal("QTDNOTASTOTAL"));
                data.put("QTDNEGTOTAL", rset.getBigDecimal("QTDNEGTOTAL"));
                data.put("PESOLIQTOTAL", rset.getBigDecimal("PESOLIQTOTAL"));
                data.put("PESOBRUTOTOTAL", rset.getBigDecimal("PESOBRUTOTOTAL"));

                // Group-by values are copied by column name without alias. Nulls are skipped,
                // BigDecimal is rounded to two places and anything else is stored as text.
                for (String groupByField : config.getGroupByFields()) {
                    groupByField = SQLUtils.removeAlias(groupByField);
                    Object value = rset.getObject(groupByField);
                    if (value == null) {
                        continue;
                    } else if (value instanceof BigDecimal) {
                        data.put(groupByField, BigDecimalUtil.getRoundedDouble(((BigDecimal) value).doubleValue(), 2));
                    } else {
                        data.put(groupByField, value.toString());
                    }
                }
                result.put(String.valueOf(rowId), data);
                rowId++;
            } else {
                result.put(df.format(dia), data);
            }
        }

        if (paramTipoCustoFixo.intValue() > 0 && !config.isConsolidacao()) {
            calculaRateioGastoFixoDia(config, dtInicial, dtFinal, result, faturamentoTotal, df);
        }
    }

    /**
     * Spreads the period's break-even fixed cost over the daily entries, then recomputes LUCRO for
     * every day.
     */
    private void calculaRateioGastoFixoDia(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map> result,
                                           double faturamentoTotal, DateFormat df) throws Exception {

        DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);

        // 0: proportional to each day's revenue; 1: equal share per day; 2: equal share on business days only
        if (paramRateio.intValue() == 0) {
            // Share of fixed cost per unit of revenue. For example, 3000 of fixed cost over 60000
            // of revenue gives 0.05, so a day with 2000 of revenue takes 100. With zero revenue,
            // every day takes 0.
            double perc = 0.0;
            if (faturamentoTotal != 0) {
                perc = dadosGF.totalPontoEquilibrio / faturamentoTotal;
            }

            for (Iterator<String> iter = result.keySet().iterator(); iter.hasNext(); ) {
                String dia = iter.next();
                result.get(dia).put("PARTCUSTOFIXO", ((Double) result.get(dia).get("FATURAMENTO") * perc));
            }
        } else if (paramRateio.intValue() == 1 || paramRateio.intValue() == 2) {
            int qtdDias = getQtdDias(dtInicial, dtFinal);
            // The same amount goes to every day counted by getQtdDias; in mode 2, days that fail
            // isDiaUtil get 0 instead.
            double participacaoGastoFixoDia = dadosGF.totalPontoEquilibrio / qtdDias;
            for (Iterator<String> iter = result.keySet().iterator(); iter.hasNext(); ) {
                String dia = iter.next();
                if ((paramRateio.intValue() == 2) && !isDiaUtil(dia, df)) {
                    result.get(dia).put("PARTCUSTOFIXO", 0.0);
                } else {
                    result.get(dia).put("PARTCUSTOFIXO", participacaoGastoFixoDia);
                }
            }
        }

        double lucro;
        for (Iterator<String> iter = result.keySet().iterator(); iter.hasNext(); ) {
            String dia = iter.next();
            // LUCRO is overwritten for every day as margin minus the apportioned cost, e.g. 500 -
            // 100 = 400, and is not rounded here.
            lucro = (Double) result.get(dia).get("MARGEMCONTRIB") - (Double) result.get(dia).get("PARTCUSTOFIXO");
            result.get(dia).put("LUCRO", lucro);
        }
    }
}
