package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds product turnover chart data, either live from the notes or from the consolidated TGFMGC
 * table. tipoAnalise and filtersGOL must be set before use; filtersGOL is read without a null
 * check in getGiroProdutosChart.
 */
public class MargemContribuicaoHelper {
	private VendasGOLSPBean.TipoAnalise tipoAnalise;
	private FiltersGOL filtersGOL;

	/**
	 * Returns {"rows": [...]}, plus "rowsLastYear" when the previous-result filter is on. That
	 * comparison costs one extra query per row.
	 */
	public JsonObject getGiroProdutosChart(BigDecimal codUsu, Timestamp dtInicial, Timestamp dtFinal, final String groupBy) throws Exception {
    	GerenteOnLineConfig golConfig = GerenteOnLineConfig.buildConfig(codUsu);
		JsonArray rows = new JsonArray();
		JsonArray rowsLastYear = new JsonArray();
		Map<String, Map> mc = null;
		// verifica se é analise em tempo real ou nao
	    if (filtersGOL.isDadosOnline()){
			mc = getMargemContribuicao(golConfig, dtInicial, dtFinal, "", groupBy);
		} else {
		    mc = getMargemContribuicaoConsolidada(dtInicial, dtFinal, codUsu, groupBy);
        }

	    DateFormat mmmyyyy = new SimpleDateFormat("MMM/yyyy");
	    DateFormat yyyyMM = new SimpleDateFormat("yyyyMM");
	    for (Map.Entry<String, Map> entities : mc.entrySet()) {
			for (Iterator iterator = entities.getValue().entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entity = (Map.Entry) iterator.next();

				Map<String, Object> fields = (Map) entity.getValue();

				JsonObject row = new JsonObject();
				JsonObject rowLastYear = new JsonObject();

				for (Map.Entry field : fields.entrySet()) {
					String fieldName = (String) field.getKey();
					Object value = field.getValue();
					if("ANOMES".equals(fieldName)){
						// ANOMES arrives as yyyyMM and is shown as month and year, e.g. "202403"
						// becomes "Mar/2024", with the month name in the default locale.
						value = mmmyyyy.format(yyyyMM.parse((String) value));
					}
					row.add(fieldName, new JsonPrimitive(value.toString()));
					// rowLastYear starts as a copy of the current row; only its VLRTOTAL is
					// replaced later.
					rowLastYear.add(fieldName, new JsonPrimitive(value.toString()));
				}

				rows.add(row);
				rowsLastYear.add(rowLastYear);
			}
		}

	    JsonObject result = new JsonObject();
	    result.add("rows", rows);

		if (filtersGOL.isMostrarResultadoAnoAnterior()){
			for (int i = 0; i < rowsLastYear.size(); i++) {
				SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy");
				// toString on a JsonElement keeps the JSON quotes, hence the replace. "Mar/2024"
				// becomes "01/Mar/2024"; both this format and the one that wrote ANOMES use the
				// default locale, so they must stay alike for the parse to succeed.
				Date data = format.parse("01/" + rowsLastYear.get(i).getAsJsonObject().get("ANOMES").toString().replace("\"","" ));
				String vlrTotal = "0.0";
				data = new Date(TimeUtils.add(data.getTime(), -1, 1));
				Timestamp dataIni = new Timestamp(data.getTime());
				// The comparison period runs from the shifted date to the end of that date's
				// month.
				Timestamp dataFim = new Timestamp(TimeUtils.getMonthEnd(data.getTime()));
				if (filtersGOL.isDadosOnline()){
					mc = getMargemContribuicao(golConfig, dataIni, dataFim, "", groupBy);
				} else {
					mc = getMargemContribuicaoConsolidada(dataIni, dataFim, codUsu, groupBy);
				}

				// Only the first entry under "entity" supplies VLRTOTAL; with no entries the row
				// keeps "0.0".
				if (mc.get("entity").size() > 0) {
					JsonObject mcReg = (JsonObject) new Gson().toJsonTree(mc.get("entity").values().toArray()[0]);
					vlrTotal = mcReg.get("VLRTOTAL").toString();
				}
				rowsLastYear.get(i).getAsJsonObject().add("VLRTOTAL", new JsonPrimitive(vlrTotal));
			}
			result.add("rowsLastYear", rowsLastYear);
		}
		
		return result;
	}

    /**
     * Online fragments start with ", " so they follow columns already in the select list.
     */
    private StringBuffer buildGiroProdutosFields(String tipoAgrupamento, String groupBy) throws Exception {
        StringBuffer fieldsBuff = new StringBuffer();

        switch (this.tipoAnalise) {
            case GRAFICO_EVOLUTIVO:
                fieldsBuff.append(", TGFTOP.TIPMOV AS DESCTIPMOV");
                fieldsBuff.append(", SUM((((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENSBRUTO))) AS VLRTOTAL");
                fieldsBuff.append(", yearMonth(TGFCAB.DTNEG) AS ANOMES ");
                break;
            case TIPO_MOVIMENTO:
                fieldsBuff.append(", TGFTOP.TIPMOV AS DESCTIPMOV");
                // Same aliases in the same order as the consolidated TIPO_MOVIMENTO list, so both
                // sources yield rows of one shape.
                fieldsBuff.append(", CAST(SUM((((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENSBRUTO) )) AS FLOAT) AS VLRTOTAL");
                fieldsBuff.append(", COUNT(DISTINCT TGFCAB.NUNOTA) AS QTDNOTAS");
                fieldsBuff.append(", 0.0 AS PERCQTDNOTAS");
                fieldsBuff.append(", 0.0 AS VLRMEDIO");
                fieldsBuff.append(", 0.0 AS QTDNEGMEDIA");
                fieldsBuff.append(", CAST(SUM(nullvalue(TGFPRO.PESOBRUTO, 0) * ITE.QTDNEG) AS FLOAT) AS PESOBRUTO");
                fieldsBuff.append(", CAST(SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) AS FLOAT) AS PESOLIQ");
                fieldsBuff.append(", 0.0 AS VLRMEDIOPESOBRUTO");
                fieldsBuff.append(", 0.0 AS VLRMEDIOPESOLIQ");
                fieldsBuff.append(", 0.0 AS VLRMEDIOUNI");
                fieldsBuff.append(", SUM(ITE.QTDNEG) AS QTDNEGTOTAL");
                fieldsBuff.append(", 0.0 AS PERCTIPMOV");
                fieldsBuff.append(", yearMonth(TGFCAB.DTNEG) AS ANOMES ");
                break;
            default:
                String compra = processImpostoRetidoNota(String.format(" %s ", getTOT_ITE()));
                // venda zeroes items of bonification operations (BONIFICACAO = 'S'); compra still
                // counts them.
                String venda = processImpostoRetidoNota(String.format(" %s * %s ", getTOT_ITE(), "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));

                // GOLSINAL and GOLDEV pick the bucket: 1/1 purchase, 1/-1 purchase return, -1/1
                // sale, -1/-1 sale return. Return values in this branch are not multiplied by
                // GOLDEV.
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1 THEN (ITE.QTDNEG) ELSE 0 END) AS QTDNEGCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1 THEN (" + compra + ") ELSE 0 END) AS VALORCOMPRA ");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1 THEN (" + compra + ") ELSE 0 END) AS VALORDEVCOMPRA ");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLDEV = -1 AND TGFTOP.GOLSINAL = 1 THEN (ITE.QTDNEG) ELSE 0 END) AS QTDDEVCOMPRA");

                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1 THEN (ITE.QTDNEG) ELSE 0 END) AS QTDNEGVENDA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1 THEN (" + venda + ") ELSE 0 END ) AS VALORVENDA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN (" + venda + ") ELSE 0 END ) AS VALORDEVVENDA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLDEV = -1 AND TGFTOP.GOLSINAL = -1 THEN ((ITE.QTDNEG)) ELSE 0 END) AS QTDDEVVENDA");

                fieldsBuff.append(", COUNT(DISTINCT TGFCAB.CODPARC) AS QTDPARCATEND");
                fieldsBuff.append(", (COUNT(DISTINCT TGFCAB.CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES");

                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1 THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESOCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL =-1 AND TGFTOP.GOLDEV = 1  THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESOVENDA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1  THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESODEVCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESODEVVENDA");
                break;
        }

        return fieldsBuff;
    }

    /**
     * Consolidated fragments start without a comma, so they must open the select list.
     */
    private StringBuffer buildGiroProdutosFieldsConsolidado() {
        StringBuffer fieldsBuff = new StringBuffer();
        switch (this.tipoAnalise) {
            case GRAFICO_EVOLUTIVO:
                fieldsBuff.append(" TGFTOP.TIPMOV ");
                // Multiplying by GOLDEV makes returns subtract from VLRTOTAL.
                fieldsBuff.append(", (SUM(TGFMGC.VALORVENDA * TGFTOP.GOLDEV)) AS VLRTOTAL");
                fieldsBuff.append(", yearMonth(TGFMGC.REFERENCIA) AS ANOMES ");
                break;
            case TIPO_MOVIMENTO:
                fieldsBuff.append(" TGFTOP.TIPMOV AS DESCTIPMOV");
                fieldsBuff.append(", SUM(TGFMGC.VALORVENDA * TGFTOP.GOLDEV) AS VLRTOTAL");
                fieldsBuff.append(", 0 AS QTDNOTAS");
                fieldsBuff.append(", 0.0 AS PERCQTDNOTAS");
                fieldsBuff.append(", 0.0 AS VLRMEDIO");
                fieldsBuff.append(", 0.0 AS QTDNEGMEDIA");
                fieldsBuff.append(", SUM(TGFMGC.PESOBRUTOTOTAL) AS PESOBRUTO");
                fieldsBuff.append(", SUM(TGFMGC.PESOLIQTOTAL) AS PESOLIQ");
                fieldsBuff.append(", 0.0 AS VLRMEDIOPESOBRUTO");
                fieldsBuff.append(", 0.0 AS VLRMEDIOPESOLIQ");
                fieldsBuff.append(", 0.0 AS VLRMEDIOUNI ");
                fieldsBuff.append(", SUM(TGFMGC.QTDNEGTOTAL) AS QTDNEGTOTAL");
                fieldsBuff.append(", 0.0 AS PERCTIPMOV");
                fieldsBuff.append(", yearMonth(TGFMGC.REFERENCIA) AS ANOMES ");
                break;
            default:
                fieldsBuff.append(" SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=1 THEN VALORVENDA ELSE 0 END) AS VALORCOMPRA ");
                // In these branches GOLDEV is -1, so return values come out negative; quantities
                // and weights are not negated.
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=1 THEN VALORVENDA * TGFMGC.GOLDEV ELSE 0 END) AS VALORDEVCOMPRA ");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = 1  AND TGFMGC.GOLSINAL=-1  THEN VALORVENDA ELSE 0 END) AS VALORVENDA  ");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=-1 THEN VALORVENDA * TGFMGC.GOLDEV ELSE 0 END) AS VALORDEVVENDA ");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=1 THEN QTDNEGTOTAL ELSE 0 END) AS QTDNEGCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=1 THEN QTDNEGTOTAL ELSE 0 END) AS QTDDEVCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = 1  AND TGFMGC.GOLSINAL=-1  THEN QTDNEGTOTAL ELSE 0 END) AS QTDNEGVENDA");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=-1 THEN QTDNEGTOTAL ELSE 0 END) AS QTDDEVVENDA");
                fieldsBuff.append(", COUNT(DISTINCT TGFMGC.CODPARC) AS QTDPARCATEND");
                fieldsBuff.append(", (COUNT(DISTINCT TGFMGC.CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=1 THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESOCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=-1  THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESOVENDA");
                fieldsBuff.append(", SUM(CASE WHEN  TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=1 THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESODEVCOMPRA");
                fieldsBuff.append(", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=-1 THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESODEVVENDA");
                break;
        }
        return fieldsBuff;
    }

	/**
	 * Fills result with one field map per row, adding each value's percentage of its column total
	 * over all rows.
	 */
	private void buildGiroProdutosResultSet(Map<String, Map> result, ResultSet rs, boolean usaTabelaConsolidada, String groupBy) throws Exception {
		String mascaraGrupo = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");

		Double totalVlrCompra = 0D;
		Double totalDevCompra = 0D;
		Double totalVlrVenda = 0D;
		Double totalDevVenda = 0D;
		Double totalParcAtendidos = 0D;

		while (rs.next()) {
			totalVlrCompra += rs.getDouble("VALORCOMPRA");
			totalDevCompra += rs.getDouble("VALORDEVCOMPRA");
			totalVlrVenda += rs.getDouble("VALORVENDA");
			totalDevVenda += rs.getDouble("VALORDEVVENDA");
			totalParcAtendidos += rs.getDouble("QTDPARCATEND");
		}
		// Two passes over the same rows: the first sums the column totals that the percentages in
		// the second pass divide by. Rewinding needs a scrollable ResultSet; a forward-only one
		// throws here.
		rs.beforeFirst();

		while (rs.next()) {
			Map<String, Object> data = new HashMap();
            String KeyDescription = "";
            // groupBy is matched by substring, and the first match wins in this order: product,
            // brand, group, supplier.
            if (groupBy.indexOf("CODPROD")>-1) {
                data.put("CODIGO", rs.getLong("CODPROD"));
                data.put("DESCRPROD", rs.getString("DESCRPROD"));
                KeyDescription  = rs.getString("CODPROD");
            } else if (groupBy.indexOf("MARCA")>-1) {
                data.put("CODIGO", null);
                KeyDescription  = rs.getString("MARCA");
            } else if (groupBy.indexOf("CODGRUPOPROD")>-1) { // Grupo de Produto
				BigDecimal key = rs.getBigDecimal("CODGRUPOPROD");
				String maskedKey = key.toString();

				if  (mascaraGrupo != null) {
					maskedKey = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo, rs.getBigDecimal("CODGRUPOPROD"));

					// The masked code is cut to the length of the grouping mask, so groups roll up
					// to that level; codes shorter than the mask stay whole.
					if (filtersGOL != null && filtersGOL.getAgrupamentoMascara() != null && maskedKey.length() >= filtersGOL.getAgrupamentoMascara().length()) {
						maskedKey = maskedKey.substring(0, filtersGOL.getAgrupamentoMascara().length());
					}
				}

				data.put("CODIGO", maskedKey);
                KeyDescription  = rs.getString("DESCRGRUPOPROD");
            } else if (groupBy.indexOf("CODPARCFORN")>-1) {
                data.put("CODIGO", rs.getLong("CODPARCFORN"));
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing supplier
                // apart from code 0.
                if (rs.wasNull()) {
                    data.put("CODIGO", null);
                }
                KeyDescription = rs.getString("FORNPREFDESC");
            } else {
                data.put("CODIGO", null);
				KeyDescription = null;
            }
			data.put("VALORCOMPRA", rs.getDouble("VALORCOMPRA"));
			data.put("QTDNEGCOMPRA", rs.getDouble("QTDNEGCOMPRA"));
			data.put("VALORDEVCOMPRA", rs.getDouble("VALORDEVCOMPRA"));
			data.put("QTDDEVCOMPRA", rs.getDouble("QTDDEVCOMPRA"));
			data.put("VALORVENDA", rs.getDouble("VALORVENDA"));
			data.put("QTDNEGVENDA", rs.getDouble("QTDNEGVENDA"));
			data.put("VALORDEVVENDA", rs.getDouble("VALORDEVVENDA"));
			data.put("QTDDEVVENDA", rs.getDouble("QTDDEVVENDA"));
			data.put("PESOCOMPRA", rs.getDouble("PESOCOMPRA"));
			data.put("PESOVENDA", rs.getDouble("PESOVENDA"));
			data.put("PESODEVCOMPRA", rs.getDouble("PESODEVCOMPRA"));
			data.put("PESODEVVENDA", rs.getDouble("PESODEVVENDA"));
			data.put("QTDPARCATEND", rs.getDouble("QTDPARCATEND"));
			data.put("PERCPARCATEND", rs.getDouble("PERCQTDCLIENTES"));

			data.put("PERCVALORCOMPRA", getPercentage((Double) data.get("VALORCOMPRA"), totalVlrCompra));
			data.put("PERCDEVCOMPRA", getPercentage((Double) data.get("VALORDEVCOMPRA"), totalDevCompra));
			data.put("PERCVALORVENDA", getPercentage((Double) data.get("VALORVENDA"), totalVlrVenda));
			data.put("PERCDEVVENDA", getPercentage((Double) data.get("VALORDEVVENDA"), totalDevVenda));

			// Rows are keyed by description, so a later row with the same description replaces an
			// earlier one. In the fallback branch the key is always null, so every row lands on
			// that one entry.
			result.put(KeyDescription, data);
		}
	}
}
