package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class DesempenhoProdutosComprasVendas implements MargemContribuicaoConfigurable {

    /**
     * Supplies the SQL expressions for sales value, costs, margin and profit, and the base query
     * used by buildDadosOnlineDaConsolidacao; the constructor links it back to this instance.
     */
    private MargemContribuicaoHelper mcHelper;
    /**
     * Read on every call: isDadosOnline chooses live items or TGFMGC, and getAgrupamentoMascara
     * sets how far product groups are rolled up toward their parents.
     */
    private FiltersGOL filtersGOL;
    /**
     * True for purchases, which get no cost, margin or profit columns, add an average net weight,
     * and have their GOLSINAL filter flipped from -1 to 1.
     */
    private boolean isCompras;

    public DesempenhoProdutosComprasVendas(MargemContribuicaoHelper margemHelper, FiltersGOL filtersGOL, boolean isCompras) {
        this.mcHelper = margemHelper;
        this.filtersGOL = filtersGOL;
        this.isCompras = isCompras;

        // Registers this instance with the helper as soon as it is built, so the helper is linked
        // to it before any of its methods is used.
        margemHelper.setMargemContribuicaoConfigurable(this);
    }

    @Override
    public void editQueryMC(NativeSql sql, GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, VendasGOLSPBean.TipoAnalise tipoAnalise, String groupBy) throws Exception {

        // The gerencial cost, margin and profit builders of the helper receive whether the
        // database dialect code differs from 1.
        boolean usarSubselect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
        StringBuilder buffer = new StringBuilder();

        // The grouping expression is aliased MARCA so buildResult can read the brand by that name
        // whatever expression was passed, such as trim(TGFPRO.MARCA).
        if (tipoAnalise == VendasGOLSPBean.TipoAnalise.MARCA) {
            buffer.append(groupBy + " AS MARCA ");
        } else if (tipoAnalise == VendasGOLSPBean.TipoAnalise.FORNECEDOR_PREFERENCIAL) {
            // The preferred supplier's name comes from a correlated subselect aliased
            // FORNPREFDESC, which buildResult uses as the description column.
            buffer.append(groupBy)
                    .append(", (SELECT NOMEPARC FROM TGFPAR PAR2 WHERE PAR2.CODPARC =  TGFPRO.CODPARCFORN) FORNPREFDESC ");
        } else {
            buffer.append(groupBy);
        }

        if (filtersGOL.isDadosOnline()) {

            // For product-group analysis removeSqlAggregator strips the aggregate, so each inner
            // row stays at item level and the outer wrapper built by groupVendasGrupoProdutos does
            // the summing per rolled-up group.
            buffer.append(", ").append(removeSqlAggregator(mcHelper.buildVenda(), tipoAnalise));
            buffer.append(", ").append(removeSqlAggregator("COUNT(1) AS QTDREGISTROS", tipoAnalise));

            if (isCompras) {
                // Only purchases get PESOLIQMEDIO; sales get the four cost, margin and profit
                // expressions from the helper instead.
                buffer.append(", ").append(removeSqlAggregator("AVG(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG * TGFTOP.GOLDEV) AS PESOLIQMEDIO", tipoAnalise));
            } else {
                buffer.append(", ").append(removeSqlAggregator(mcHelper.buildCustoVariavel(), tipoAnalise));
                buffer.append(", ").append(removeSqlAggregator(mcHelper.buildCustoGerencial(usarSubselect), tipoAnalise));
                buffer.append(", ").append(removeSqlAggregator(mcHelper.buildMargem(usarSubselect), tipoAnalise));
                buffer.append(", ").append(removeSqlAggregator(mcHelper.buildLucro(usarSubselect), tipoAnalise));
            }

            buffer.append(", ").append(removeSqlAggregator("SUM(ITE.QTDNEG * TGFTOP.GOLDEV) AS QTDNEG", tipoAnalise));
            buffer.append(", ").append(removeSqlAggregator("AVG(ITE.QTDNEG * TGFTOP.GOLDEV) AS QTDNEGMEDIA", tipoAnalise));
            buffer.append(", ").append(removeSqlAggregator("SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG * TGFTOP.GOLDEV) AS PESOLIQ", tipoAnalise));
            buffer.append(", ").append(removeSqlAggregator("SUM(nullvalue(TGFPRO.PESOBRUTO, 0) * ITE.QTDNEG * TGFTOP.GOLDEV) AS PESOBRUTO", tipoAnalise));

            // Distinct counts cannot be summed by the outer wrapper, so for product groups the raw
            // NUNOTA and CODPARC are exposed and counted distinct in the wrapper's extra columns.
            if (tipoAnalise != VendasGOLSPBean.TipoAnalise.GRUPO_PRODUTO) {
                buffer.append(", ").append("(COUNT(DISTINCT TGFCAB.NUNOTA)) AS QTDNOTAS");

                if (isVendas()) {
                    buffer.append(", ").append("(COUNT(DISTINCT TGFCAB.CODPARC)) AS QTDCLIENTES");
                    // Distinct customers over the count of active customer partners, with the
                    // multiplication by 1.0 forcing a decimal division: 25 customers out of 200
                    // gives 0.125, times 100 is 12.5.
                    buffer.append(", ").append("(COUNT(DISTINCT TGFCAB.CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES");
                    // Net weight divided by the distinct customers of the same group, e.g. 500 kg
                    // over 20 customers gives 25.
                    buffer.append(", ").append("SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG * TGFTOP.GOLDEV) / (COUNT(DISTINCT TGFCAB.CODPARC)) AS PESOLIQPORCLIENTE");
                }

            } else {
                // busca campos da nota para no tratamento por resultset não ter que realizar o select distinct
                buffer.append(", ").append("TGFCAB.NUNOTA NUNOTA");
                buffer.append(", ").append("TGFCAB.CODPARC CODPARC");
            }

        } else {
            // Consolidated branch: the same column names are read from TGFMGC so buildResult can
            // handle both sources alike.
            buffer.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.VALORVENDA ) AS VALORVENDA ", tipoAnalise));

            if (isVendas()) {
                buffer.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.CUSTOVAR ) AS CUSTOVARIAVEL ", tipoAnalise));
                buffer.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.CUSTOGER ) AS CUSTOGERENCIAL ", tipoAnalise));
                buffer.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.MARGEMCONTRIB ) AS MARGEMCONTRIB ", tipoAnalise));
                buffer.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.LUCRO ) AS LUCRO ", tipoAnalise));
            }

            buffer.append(" , ").append(removeSqlAggregator("SUM(TGFMGC.QTDNEGTOTAL * TGFMGC.GOLDEV) AS QTDNEG", tipoAnalise));
            buffer.append(" , ").append(removeSqlAggregator("AVG(TGFMGC.QTDNEGTOTAL * TGFMGC.GOLDEV) AS QTDNEGMEDIA", tipoAnalise));
            buffer.append(" , ").append(removeSqlAggregator("SUM(nullvalue(TGFMGC.PESOLIQTOTAL,0) * TGFMGC.GOLDEV) AS PESOLIQ", tipoAnalise));
            buffer.append(" , ").append(removeSqlAggregator("SUM(nullvalue(TGFMGC.PESOBRUTOTOTAL, 0) * TGFMGC.GOLDEV) AS PESOBRUTO", tipoAnalise));
            // TGFMGC gives no note count here, so it is a constant 0; buildResult takes the real
            // count from buildDadosOnlineDaConsolidacao.
            buffer.append(" , ").append("0 AS QTDNOTAS ");

            if (isVendas()) {
                // For product groups the partner code is kept raw so the outer wrapper can count
                // customers distinct.
                if (tipoAnalise != VendasGOLSPBean.TipoAnalise.GRUPO_PRODUTO) {
                    buffer.append(", ").append("(COUNT(DISTINCT TGFMGC.CODPARC)) AS QTDCLIENTES");
                    buffer.append(", ").append("SUM(nullvalue(TGFMGC.PESOLIQTOTAL,0)) / (COUNT(DISTINCT TGFMGC.CODPARC)) AS PESOLIQPORCLIENTE");
                } else {
                    buffer.append(", ").append("TGFMGC.CODPARC CODPARC");
                }
            }

            // Appended before any GROUP BY, so these conditions extend the existing filter: only
            // TGFMGC rows with RECDESP zero and a positive negotiated quantity are read.
            sql.appendSql(" AND TGFMGC.RECDESP = 0  AND TGFMGC.QTDNEGTOTAL > 0 ");

        }

        // The placeholder must exist in the helper's SQL; without it the select list is never
        // inserted.
        StringUtils.replaceString("/* ${campos} */", buffer.toString(), sql.getSqlBuf(), false);

        // Product-group analysis gets its GROUP BY and ORDER BY from the wrapper instead, since
        // the inner rows must stay ungrouped.
        if (tipoAnalise != VendasGOLSPBean.TipoAnalise.GRUPO_PRODUTO) {
            sql.appendSql(" GROUP BY " + groupBy);
            sql.appendSql(" ORDER BY " + groupBy);
        }

        // sumColumns are summed per rolled-up group, and extraColumns compute the distinct counts,
        // averages and per-customer values that a plain sum would distort.
        if (tipoAnalise == VendasGOLSPBean.TipoAnalise.GRUPO_PRODUTO) {

            if (filtersGOL.isDadosOnline()) {

                if (isCompras) {
                    String[] sumColumns = {"VALORVENDA", "QTDNEG", "PESOLIQ", "PESOBRUTO", "QTDREGISTROS"};
                    String extraColumns = " COUNT (DISTINCT NUNOTA) AS QTDNOTAS, AVG(QTDNEG) QTDNEGMEDIA, AVG(PESOLIQMEDIO) PESOLIQMEDIO ";
                    groupVendasGrupoProdutos(sql, filtersGOL.getAgrupamentoMascara(), sumColumns, extraColumns);
                } else {
                    String[] sumColumns = {"VALORVENDA", "CUSTOVARIAVEL", "CUSTOGERENCIAL", "MARGEMCONTRIB", "LUCRO", "QTDNEG", "PESOLIQ", "PESOBRUTO", "QTDREGISTROS"};
                    String extraColumns = " COUNT (DISTINCT NUNOTA) AS QTDNOTAS, AVG(QTDNEG) QTDNEGMEDIA, COUNT (DISTINCT CODPARC) AS QTDCLIENTES, SUM (nullValue (PESOLIQ, 0)) /  COUNT (DISTINCT CODPARC) AS PESOLIQPORCLIENTE, (COUNT(DISTINCT CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES ";
                    groupVendasGrupoProdutos(sql, filtersGOL.getAgrupamentoMascara(), sumColumns, extraColumns);
                }

            } else {

                if (isCompras) {
                    String[] sumColumns = {"VALORVENDA", "QTDNOTAS", "QTDNEG", "QTDNEGMEDIA", "PESOLIQ", "PESOBRUTO"};
                    groupVendasGrupoProdutos(sql, filtersGOL.getAgrupamentoMascara(), sumColumns, null);
                } else {
                    String[] sumColumns = {"VALORVENDA", "CUSTOVARIAVEL", "CUSTOGERENCIAL", "MARGEMCONTRIB", "LUCRO", "QTDNOTAS", "QTDNEG", "QTDNEGMEDIA", "PESOLIQ", "PESOBRUTO"};
                    String extraColumns = "  COUNT (DISTINCT CODPARC) AS QTDCLIENTES, SUM (nullValue (PESOLIQ, 0)) /  COUNT (DISTINCT CODPARC) AS PESOLIQPORCLIENTE ";
                    groupVendasGrupoProdutos(sql, filtersGOL.getAgrupamentoMascara(), sumColumns, extraColumns);
                }
            }
        }

        // Runs after any wrapping, so the inner query is changed too; the swap needs the exact
        // text including its spacing and leaves the SQL unchanged if that text is absent.
        if (isCompras) {
            StringUtils.replaceString("AND TGFTOP.GOLSINAL = -1", "AND TGFTOP.GOLSINAL = 1", sql.getSqlBuf());
            StringUtils.replaceString(" TGFMGC.GOLSINAL = -1", " TGFMGC.GOLSINAL = 1", sql.getSqlBuf());
        }
    }

    private boolean isVendas() {
        return !isCompras;
    }

    /**
     * The greedy pattern removes the first SUM, AVG or COUNT keyword and keeps the rest of the
     * text: "SUM(ITE.QTDNEG * TGFTOP.GOLDEV) AS QTDNEG" becomes "(ITE.QTDNEG * TGFTOP.GOLDEV) AS
     * QTDNEG". Other analysis types get the text back unchanged.
     */
    private String removeSqlAggregator(String select, VendasGOLSPBean.TipoAnalise tipoAnalise) {
        if (tipoAnalise == VendasGOLSPBean.TipoAnalise.GRUPO_PRODUTO) {
            return select.replaceAll("(SUM|AVG|COUNT)(.*)", "$2");
        }
        return select;
    }

    @Override
    public void buildResult(Map<String, Map> result, ResultSet rset, Timestamp dtInicial, Timestamp dtFinal, GerenteOnLineConfig config, VendasGOLSPBean.TipoAnalise tipoAnalise, String groupBy) throws Exception {
        // The first comma-separated item of groupBy, passed through SQLUtils.removeAlias, is the
        // key column and the second, when present, the description column.
        String key = SQLUtils.removeAlias(groupBy.split(",")[0]);
        String descricao = groupBy.contains(",") ? SQLUtils.removeAlias(groupBy.split(",")[1]) : null;

        // These overrides match the aliases editQueryMC gave the brand and supplier-name columns.
        if (tipoAnalise == VendasGOLSPBean.TipoAnalise.MARCA) {
            key = "MARCA";
        } else if (tipoAnalise == VendasGOLSPBean.TipoAnalise.FORNECEDOR_PREFERENCIAL) {
            descricao = "FORNPREFDESC";
        }

        // Sales accumulate margin, profit and unit margin, purchases accumulate quantity and
        // weights, and both accumulate sales value and notes; the percentages need these full
        // totals, hence the second loop after the rows.
        BigDecimal grandTotalVrVenda = BigDecimal.ZERO;
        BigDecimal grandTotalMargemContrib = BigDecimal.ZERO;
        BigDecimal grandTotalMargemContribUnit = BigDecimal.ZERO;
        BigDecimal grandTotalLucro = BigDecimal.ZERO;
        BigDecimal grandTotalQtdNeg = BigDecimal.ZERO;
        BigDecimal grandTotalPesoLiq = BigDecimal.ZERO;
        BigDecimal grandTotalPesoBruto = BigDecimal.ZERO;
        Long grandTotalQtdNotas = 0L;

        Map<String, Map<String, Object>> dadosOnlineDaConsolidacao = null;
        if (!filtersGOL.isDadosOnline()) {
            // Only in consolidated mode: live counts keyed by the same entity string the rows
            // carry.
            dadosOnlineDaConsolidacao = buildDadosOnlineDaConsolidacao(config, dtInicial, dtFinal, tipoAnalise);
        }

        while (rset.next()) {
            Map<String, Object> onlineData = null;
            if (dadosOnlineDaConsolidacao != null) {
                // The key value must equal the alias value stored by
                // buildDadosOnlineDaConsolidacao; an entity missing there gets zero counts and
                // averages below.
                onlineData = dadosOnlineDaConsolidacao.get(rset.getString(key));
            }
            Map<String, Object> data = new HashMap<>();
            data.put("VALORVENDA", rset.getBigDecimal("VALORVENDA"));

            if (isCompras) {
                if (filtersGOL.isDadosOnline()) {
                    data.put("PESOLIQMEDIO", rset.getBigDecimal("PESOLIQMEDIO"));
                }
            } else {
                data.put("CUSTOVARIAVEL", rset.getBigDecimal("CUSTOVARIAVEL"));
                data.put("CUSTOGERENCIAL", rset.getBigDecimal("CUSTOGERENCIAL"));
                data.put("MARGEMCONTRIB", rset.getBigDecimal("MARGEMCONTRIB"));
                // Defaults to zero and is replaced just below when the quantity is non-zero.
                data.put("MARGEMCONTRIBUNIT", BigDecimal.ZERO);
                data.put("LUCRO", rset.getBigDecimal("LUCRO"));
            }

            // Unit margin is margin over quantity, e.g. a margin of 300 on 150 units gives 2; a
            // null or zero quantity keeps the zero default.
            if (rset.getBigDecimal("QTDNEG") != null && BigDecimal.ZERO.compareTo(rset.getBigDecimal("QTDNEG")) != 0 && isVendas())
                data.put("MARGEMCONTRIBUNIT", rset.getBigDecimal("MARGEMCONTRIB").divide(rset.getBigDecimal("QTDNEG"), BigDecimalUtil.MATH_CTX));

            if (filtersGOL.isDadosOnline()) {
                data.put("QTDNEGMEDIA", rset.getBigDecimal("QTDNEGMEDIA"));
                data.put("QTDNOTAS", rset.getLong("QTDNOTAS"));
                data.put("QTDREGISTROS", rset.getInt("QTDREGISTROS"));

                if (isVendas()) {
                    data.put("PERCQTDCLIENTES", rset.getBigDecimal("PERCQTDCLIENTES"));
                }

                grandTotalQtdNotas += rset.getLong("QTDNOTAS");
            } else {
                data.put("QTDNOTAS", (onlineData != null) ? onlineData.get("QTDNOTAS") : Long.valueOf(0));
                data.put("QTDNEGMEDIA", (onlineData != null) ? onlineData.get("QTDNEGMEDIA") : BigDecimal.ZERO);
                data.put("QTDREGISTROS", (onlineData != null) ? onlineData.get("QTDREGISTROS") : Integer.valueOf(0));

                if (isCompras) {
                    data.put("PESOLIQMEDIO", (onlineData != null) ? onlineData.get("PESOLIQMEDIO") : BigDecimal.ZERO);
                } else {
                    //Quando em histórico, é realizado o cálculo, pois este atributo não é carregado da tabela TGFMGC
                    data.put("PERCQTDCLIENTES", (onlineData != null) ? rset.getBigDecimal("QTDCLIENTES").divide((BigDecimal) onlineData.get("QTDCLIENTESTOTAL"), BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE) : BigDecimal.ZERO);
                }

                // A missing entity or a null count adds nothing to the notes total.
                grandTotalQtdNotas += (onlineData != null && onlineData.get("QTDNOTAS") != null) ? (Long) onlineData.get("QTDNOTAS") : 0;
            }

            data.put("QTDNEG", rset.getBigDecimal("QTDNEG"));
            data.put("PESOLIQ", rset.getBigDecimal("PESOLIQ"));
            data.put("PESOBRUTO", rset.getBigDecimal("PESOBRUTO"));

            if (isCompras) {
                BigDecimal pesoLiq = rset.getBigDecimal("PESOLIQ");
                // Average quantity over total net weight, e.g. 10 over 4 gives 2.5; a zero weight
                // stores zero to avoid dividing by it.
                if (pesoLiq.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal qtdNegMedia = (BigDecimal) data.get("QTDNEGMEDIA");
                    BigDecimal qtdNegMediaPorPesoLiq = qtdNegMedia.divide(pesoLiq, BigDecimalUtil.MATH_CTX);
                    data.put("QTDNEGMEDIAPORPESOLIQ", qtdNegMediaPorPesoLiq);
                } else {
                    data.put("QTDNEGMEDIAPORPESOLIQ", BigDecimal.ZERO);
                }
            } else {
                data.put("QTDCLIENTES", rset.getBigDecimal("QTDCLIENTES"));
                data.put("PESOLIQPORCLIENTE", rset.getBigDecimal("PESOLIQPORCLIENTE"));
            }

            if (tipoAnalise == VendasGOLSPBean.TipoAnalise.MARCA) {
                data.put("DESCRICAO", getMarca(rset));
                // Brand rows are keyed by the raw brand text, while the description is escaped or
                // replaced by getMarca.
                result.put(rset.getString("MARCA"), data);
            } else {
                // getLong returns 0 for SQL NULL, so only preferred-supplier analysis checks
                // wasNull and turns a missing supplier into a null code.
                Long codigo = rset.getLong(key);
                if (tipoAnalise == VendasGOLSPBean.TipoAnalise.FORNECEDOR_PREFERENCIAL && rset.wasNull()) {
                    codigo = null;
                }
                data.put("CODIGO", codigo);

                if (codigo == null) {
                    data.put("DESCRICAO", "&lt;SEM FORNECEDOR PREFERENCIAL ITEM&gt;");
                } else {
                    data.put("DESCRICAO", rset.getString(descricao));
                }
                // Rows without a supplier are stored under an empty key; a repeated key replaces
                // the earlier row's map.
                result.put((codigo == null) ? "" : String.valueOf(codigo), data);
            }

            grandTotalVrVenda = grandTotalVrVenda.add(rset.getBigDecimal("VALORVENDA"));
            if (isVendas()) {
                grandTotalMargemContrib = grandTotalMargemContrib.add(rset.getBigDecimal("MARGEMCONTRIB"));
                grandTotalLucro = grandTotalLucro.add(rset.getBigDecimal("LUCRO"));
                grandTotalMargemContribUnit = grandTotalMargemContribUnit.add((BigDecimal) data.get("MARGEMCONTRIBUNIT"));
            } else {
                grandTotalQtdNeg = grandTotalQtdNeg.add(rset.getBigDecimal("QTDNEG"));
                grandTotalPesoLiq = grandTotalPesoLiq.add(rset.getBigDecimal("PESOLIQ"));
                grandTotalPesoBruto = grandTotalPesoBruto.add(rset.getBigDecimal("PESOBRUTO"));
            }
        }

        // % valor venda, os totais foram acumulados no grandTotal*
        for (String codEntity : result.keySet()) {
            Map<String, Object> data = result.get(codEntity);
            data.put("PERCVALORVENDA", calcPercentValue((BigDecimal) data.get("VALORVENDA"), grandTotalVrVenda));
            // Note counts are stored as Long, so they are converted before computing their share
            // of the notes total.
            data.put("PERCQTDNOTAS", calcPercentValue(data.get("QTDNOTAS") != null ? BigDecimal.valueOf(((Long) data.get("QTDNOTAS"))) : null, BigDecimal.valueOf(grandTotalQtdNotas)));

            if (isVendas()) {
                data.put("PERCMARGEMCONTRIB", calcPercentValue((BigDecimal) data.get("MARGEMCONTRIB"), grandTotalMargemContrib));
                data.put("PERCLUCRO", calcPercentValue((BigDecimal) data.get("LUCRO"), grandTotalLucro));
                data.put("PERCMARGEMCONTRIBUNIT", calcPercentValue((BigDecimal) data.get("MARGEMCONTRIBUNIT"), grandTotalMargemContribUnit));
            } else {
                data.put("PERCQTDNEG", calcPercentValue((BigDecimal) data.get("QTDNEG"), grandTotalQtdNeg));
                data.put("PERCPESOLIQ", calcPercentValue((BigDecimal) data.get("PESOLIQ"), grandTotalPesoLiq));
                data.put("PERCPESOBRUTO", calcPercentValue((BigDecimal) data.get("PESOBRUTO"), grandTotalPesoBruto));
            }
        }
    }

    @Override
    public Map<String, Boolean> getConfigJoinsMC(VendasGOLSPBean.TipoAnalise tipoAnalise) throws Exception {
        return null;
    }

    /**
     * Wraps the current SQL as subquery X and regroups it by an ancestor product group. The number
     * of parent joins is the mask's level count minus the grouping mask's, or all levels when no
     * grouping is chosen. With 4 mask levels and a 2-level grouping there are 2 joins, G2 on
     * G1.CODGRUPAI and G3 on G2.CODGRUPAI, and the code expression is nullValue(G3.CODGRUPOPROD,
     * nullValue(G2.CODGRUPOPROD, X.CODGRUPOPROD)), taking the highest ancestor found and falling
     * back level by level. The inner query must expose CODGRUPOPROD and DESCRGRUPOPROD.
     */
    private void groupVendasGrupoProdutos(NativeSql sql, String agrupamentoGrupoProduto, String[] sumColumns, String resultColumns) throws Exception {
        String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");

        int counterNiveisMascara = BuilderHierarqUtil.buildMascara(mascaraGrupoProduto).length;
        int counterNiveisAgrupamento = (agrupamentoGrupoProduto != null) ? BuilderHierarqUtil.buildMascara(agrupamentoGrupoProduto).length : 0;
        int numeroJoins = counterNiveisMascara - counterNiveisAgrupamento;

        StringBuilder sqlWrapper = new StringBuilder();
        StringBuilder sqlGroupByExpressionCodigo = new StringBuilder();
        StringBuilder sqlGroupByExpressionDesc = new StringBuilder();

        sqlWrapper.append("SELECT ");
        // Opens one nullValue per joined ancestor, from the highest down to G2; the closing
        // parentheses are added after X's column.
        for (int i = numeroJoins + 1; i > 1; i--) {
            sqlGroupByExpressionCodigo.append(" nullValue(G").append(i).append(".CODGRUPOPROD, ");
            sqlGroupByExpressionDesc.append(" nullValue(G").append(i).append(".DESCRGRUPOPROD, ");
        }

        sqlGroupByExpressionCodigo.append("X.CODGRUPOPROD");
        sqlGroupByExpressionDesc.append("X.DESCRGRUPOPROD");

        for (int i = 0; i < numeroJoins; i++) {
            sqlGroupByExpressionCodigo.append(")");
            sqlGroupByExpressionDesc.append(")");
        }
        String groupByCodigo = sqlGroupByExpressionCodigo.toString();
        String groupByDesc = sqlGroupByExpressionDesc.toString();

        sqlWrapper.append(groupByCodigo);
        sqlWrapper.append(" CODGRUPOPROD ");
        sqlWrapper.append(",").append(groupByDesc).append(" DESCRGRUPOPROD ");

        // Callers pass null to get only the grouping columns and the extra columns.
        if (sumColumns != null) {
            for (String columnValue : sumColumns) {
                sqlWrapper.append(" , SUM(").append(columnValue).append(") AS ").append(columnValue);
            }
        }
        if (resultColumns != null) {
            sqlWrapper.append(" , ").append(resultColumns);
        }

        sqlWrapper.append(" FROM ( ");
        sqlWrapper.append(sql.getSqlBuf());
        sqlWrapper.append(" ) X ");
        // G1 is the row's own group and every later join climbs one parent, matching the count
        // used in the nullValue chain.
        sqlWrapper.append(" LEFT JOIN TGFGRU G1 ON (G1.CODGRUPOPROD = X.CODGRUPOPROD) ");
        for (int i = 1; i <= numeroJoins; i++) {
            sqlWrapper.append("  LEFT JOIN TGFGRU G").append(i + 1).append(" ON (G").append(i + 1).append(".CODGRUPOPROD = G").append(i).append(".CODGRUPAI)");
        }
        sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(",").append(groupByDesc);
        sqlWrapper.append(" ORDER BY ").append(groupByCodigo);

        // Replaces the buffer in place, so the same NativeSql, with any parameters already set on
        // it, now runs the wrapped query.
        sql.resetSqlBuf();
        sql.getSqlBuf().append(sqlWrapper);
    }

    /**
     * Brand text is HTML-escaped for < and >, and an empty brand gets an escaped placeholder
     * label.
     */
    private String getMarca(ResultSet rset) throws SQLException {
        String marca = rset.getString("MARCA");

        if (StringUtils.isEmpty(marca)) {
            marca = "&lt;SEM MARCA&gt;";
        } else {
            marca = marca.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        }

        return marca;
    }

    private Object calcPercentValue(BigDecimal value, BigDecimal grandTotalValue) {
        // The total is checked through longValue, so any total that truncates to zero, such as
        // 0.5, also yields zero.
        if (grandTotalValue == null || grandTotalValue.longValue() == 0) {
            return BigDecimal.ZERO;
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }

        // Ratio times CEM_VALUE: a value of 25 against a total of 200 gives a ratio of 0.125
        // before scaling.
        return value.divide(grandTotalValue, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE);

    }

    @Override
    public JsonObject buildJsonObject(Map<String, Map> mc, VendasGOLSPBean.TipoAnalise tipoAnalise) throws Exception {
        JsonObject entities = new JsonObject();
        JsonArray lista = new JsonArray();
        String mascaraGrupo = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");

        for (String codEntity : mc.keySet()) {
            JsonObject entity = new JsonObject();
            for (Object columnEntity : mc.get(codEntity).keySet()) {

                String columnEntityName = (String) columnEntity;
                Object value = mc.get(codEntity).get(columnEntity);

                if (value != null) {
                    entity.add(columnEntityName, new JsonPrimitive(value.toString()));
                }
            }

            // quando o agrupamento for por grupo produto, formata o código para usar a máscara
            if (tipoAnalise == VendasGOLSPBean.TipoAnalise.GRUPO_PRODUTO && mascaraGrupo != null) {
                // For product groups CODIGO is replaced by its masked form, which assumes the
                // stored code is a Long.
                entity.add("CODIGO", new JsonPrimitive(formatCodGrupoProduto((Long) mc.get(codEntity).get("CODIGO"), mascaraGrupo, filtersGOL)));
            }

            lista.add(entity);
        }

        entities.add("entity", lista);

        return entities;
    }

    /**
     * Masks the group code and cuts it to the length of the chosen grouping mask, so only the
     * parent levels are shown; if the masked key were 01.02.003 and the grouping mask five
     * characters long, the result would be 01.02. With no grouping mask, or a shorter masked key,
     * the plain code is returned.
     */
    private static String formatCodGrupoProduto(Long codGrupoProd, String mascaraGrupo, FiltersGOL filtersGOL) throws Exception {
        String maskedKey = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo, new BigDecimal(codGrupoProd));

        // a descrição + códigos dos grupos pais seram mostrados conforme nível selecionado no combo de agrupar por
        if (filtersGOL != null && filtersGOL.getAgrupamentoMascara() != null && maskedKey.length() >= filtersGOL.getAgrupamentoMascara().length()) {
            return maskedKey.substring(0, filtersGOL.getAgrupamentoMascara().length());
        }

        return String.valueOf(codGrupoProd);
    }

    /**
     * Monta os dados utilizados para os cálculos de percentuais estão "zerados" quando são dados de histório, ou seja, não podemos calculá-los através das informações da tabela TGFMGC. Quantidade de clientes, notas e Quantidade negociada média são dados que nao estão nesta tabela.
     */
    private Map<String, Map<String, Object>> buildDadosOnlineDaConsolidacao(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, VendasGOLSPBean.TipoAnalise tipoAnalise) throws Exception {
        Map<String, Map<String, Object>> result = new HashMap<>();

        String groupBy = null;
        String alias = null;
        // Each alias must be the column buildResult reads as key for that analysis type; any other
        // type leaves both null.
        switch (tipoAnalise) {
            case VENDEDOR:
                groupBy = "TGFCAB.CODVEND";
                alias = "CODVEND";
                break;

            case PRODUTO:
                groupBy = "TGFPRO.CODPROD";
                alias = "CODPROD";
                break;

            case GRUPO_PRODUTO:
                groupBy = "TGFGRU.DESCRGRUPOPROD, TGFPRO.CODGRUPOPROD";
                alias = "CODGRUPOPROD";
                break;

            case MARCA:
                groupBy = "trim(TGFPRO.MARCA)";
                alias = "MARCA";
                break;

            case FORNECEDOR_PREFERENCIAL:
                groupBy = "TGFPRO.CODPARCFORN";
                alias = "CODPARCFORN";
                break;

            default:
                break;
        }

        // Forces the helper's query onto live documents; the finally block sets the flag back to
        // true whatever it held before.
        filtersGOL.setUsaTabelaConsolidada(false);
        // Items whose USOPROD is 'D' are excluded from these counts.
        NativeSql sql = mcHelper.loadQueMargem(config, "", "AND ITE.USOPROD <> 'D'", null, groupBy);
        try {
            // The range is widened to the start of the first day and the end of the last day.
            sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtIni.getTime())));
            sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFim));
            sql.setNamedParameter("COMTGFDIN", (MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc")) ? "S" : "N");

            if (tipoAnalise == VendasGOLSPBean.TipoAnalise.GRUPO_PRODUTO) {
                // For product groups the raw item rows are selected and the wrapper counts
                // distinct notes and averages per rolled-up group, matching the main query's
                // grouping.
                StringUtils.replaceString("/* ${campos} */", groupBy + " " + alias + ", TGFCAB.NUNOTA NUNOTA,ITE.QTDNEG * TGFTOP.GOLDEV QTDNEG, TGFPRO.PESOLIQ PESOLIQ ", sql.getSqlBuf(), false);
                groupVendasGrupoProdutos(sql, filtersGOL.getAgrupamentoMascara(), null, " COUNT (DISTINCT X.NUNOTA) AS QTDNOTAS, AVG (X.QTDNEG) AS QTDNEGMEDIA, AVG(nullvalue(X.PESOLIQ, 0) * X.QTDNEG) AS PESOLIQMEDIO, (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S') QTDCLIENTESTOTAL, COUNT(1) QTDREGISTROS ");
            } else {
                StringUtils.replaceString("/* ${campos} */", groupBy + " " + alias + ", COUNT (DISTINCT TGFCAB.NUNOTA) AS QTDNOTAS, AVG (ITE.QTDNEG * TGFTOP.GOLDEV) QTDNEGMEDIA, AVG(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG * TGFTOP.GOLDEV) AS PESOLIQMEDIO, (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S') QTDCLIENTESTOTAL, COUNT(1) QTDREGISTROS ", sql.getSqlBuf(), false);
                sql.appendSql("  GROUP BY " + groupBy);
            }

            // Only the live TGFTOP filter is flipped for purchases, as this query never reads
            // TGFMGC.
            if (isCompras) {
                StringUtils.replaceString("AND TGFTOP.GOLSINAL = -1", "AND TGFTOP.GOLSINAL = 1", sql.getSqlBuf());
            }

            ResultSet rsQtdNotas = sql.executeQuery();
            while (rsQtdNotas.next()) {
                Map<String, Object> itemData = new HashMap<>();
                itemData.put("QTDNOTAS", rsQtdNotas.getLong("QTDNOTAS"));
                itemData.put("QTDNEGMEDIA", rsQtdNotas.getBigDecimal("QTDNEGMEDIA"));
                itemData.put("PESOLIQMEDIO", rsQtdNotas.getBigDecimal("PESOLIQMEDIO"));
                itemData.put("QTDCLIENTESTOTAL", rsQtdNotas.getBigDecimal("QTDCLIENTESTOTAL"));
                itemData.put("QTDREGISTROS", rsQtdNotas.getInt("QTDREGISTROS"));
                // Keyed by the alias column's text, the same value buildResult looks up with its
                // key column.
                result.put(rsQtdNotas.getString(alias), itemData);
            }
        } finally {
            NativeSql.releaseResources(sql);
            filtersGOL.setUsaTabelaConsolidada(true);
        }

        return result;
    }
}
