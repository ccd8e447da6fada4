package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MargemContribuicaoHelper {

	private static final Map<String, String> tipoMovimento;

	private static final Map<String, String> fieldDesempProd;
	private VendasGOLSPBean.TipoAnalise tipoAnalise;
	private FiltersGOL filtersGOL;

	/**
	 * Every fragment starts with ", ", so it must follow at least one column already in the select
	 * list. GOLSINAL 1 selects purchases and -1 sales. GOLDEV 1 selects normal movements and -1
	 * returns.
	 */
	private StringBuffer buildGiroProdutosFields(final String tipoAgrupamento, String groupBy) {
		StringBuffer fieldsBuff = new StringBuffer();
		switch (tipoAnalise) {
			case GRAFICO_EVOLUTIVO : {
				fieldsBuff.append(", TGFTOP.TIPMOV AS DESCTIPMOV");
				fieldsBuff.append(", SUM((((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENSBRUTO))) AS VLRTOTAL");
				fieldsBuff.append(", yearMonth(TGFCAB.DTNEG) AS ANOMES ");
				break;
			}
			case TIPO_MOVIMENTO : {
				final String QTDNOTAS = "COUNT(DISTINCT TGFCAB.NUNOTA)";

				fieldsBuff.append(", TGFTOP.TIPMOV AS DESCTIPMOV");
				fieldsBuff.append(
						", CAST(SUM((((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENSBRUTO) )) AS FLOAT) AS VLRTOTAL");
				fieldsBuff.append(", " + QTDNOTAS + " AS QTDNOTAS");
				fieldsBuff.append(", 0.0 AS PERCQTDNOTAS");
				fieldsBuff.append(", 0.0 AS VLRMEDIO");
				fieldsBuff.append(", 0.0 AS QTDNEGMEDIA");
				fieldsBuff.append(", " + "CAST(SUM(nullvalue(TGFPRO.PESOBRUTO, 0) * ITE.QTDNEG) AS FLOAT)" + " AS PESOBRUTO");
				fieldsBuff.append(", " + "CAST(SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) AS FLOAT)"
						+ " AS PESOLIQ");
				fieldsBuff.append(", 0.0 AS VLRMEDIOPESOBRUTO");
				fieldsBuff.append(", 0.0 AS VLRMEDIOPESOLIQ");
				fieldsBuff.append(", 0.0 AS VLRMEDIOUNI");
				fieldsBuff.append(", SUM(ITE.QTDNEG) AS QTDNEGTOTAL");
				fieldsBuff.append(", 0.0 AS PERCTIPMOV");
				fieldsBuff.append(", yearMonth(TGFCAB.DTNEG) AS ANOMES ");

				break;
			}

			default : {
				String compra = processImpostoRetidoNota(String.format(" %s ", "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)"));

				// Sales values are multiplied by 0 when the TOP is a bonus (BONIFICACAO = 'S'), so
				// bonus items add quantity and weight but no value. Purchase values have no such
				// factor.
				String venda = processImpostoRetidoNota(String.format(" %s * %s ", "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));

				fieldsBuff.append(
						", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1 THEN (ITE.QTDNEG) ELSE 0 END) AS QTDNEGCOMPRA");

				fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1 THEN (" + compra
						+ ") ELSE 0 END) AS VALORCOMPRA ");

				fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1 THEN (" + compra
						+ ") ELSE 0 END) AS VALORDEVCOMPRA ");

				fieldsBuff.append(
						", SUM(CASE WHEN TGFTOP.GOLDEV = -1 AND TGFTOP.GOLSINAL = 1 THEN (ITE.QTDNEG) ELSE 0 END) AS QTDDEVCOMPRA");

				fieldsBuff.append(
						", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1 THEN (ITE.QTDNEG) ELSE 0 END) AS QTDNEGVENDA");

				fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1 THEN ("
						+ venda + ") ELSE 0 END ) AS VALORVENDA");

				fieldsBuff.append(", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN (" + venda
						+ ") ELSE 0 END ) AS VALORDEVVENDA");

				fieldsBuff.append(
						", SUM(CASE WHEN TGFTOP.GOLDEV = -1 AND TGFTOP.GOLSINAL = -1 THEN ((ITE.QTDNEG)) ELSE 0 END) AS QTDDEVVENDA");

				fieldsBuff.append(", COUNT(DISTINCT TGFCAB.CODPARC) AS QTDPARCATEND");
				// The * 1.0 keeps the division from being done in integers. 25 partners served out
				// of 200 active clients gives 12.5.
				fieldsBuff.append(
						", (COUNT(DISTINCT TGFCAB.CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES");

				fieldsBuff.append(
						", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1 THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESOCOMPRA");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFTOP.GOLSINAL =-1 AND TGFTOP.GOLDEV = 1  THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESOVENDA");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1  THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESODEVCOMPRA");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN (nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) ELSE 0 END) AS PESODEVVENDA");
				break;

			}
		}
		return fieldsBuff;
	}

	/**
	 * Reads the precomputed TGFMGC table. The fragments start without a comma, so they must come
	 * first in the select list.
	 */
	private StringBuffer buildGiroProdutosFieldsConsolidado() {
		StringBuffer fieldsBuff = new StringBuffer();
		switch (tipoAnalise) {
			case GRAFICO_EVOLUTIVO : {
				fieldsBuff.append(" TGFTOP.TIPMOV ");
				// Multiplying by GOLDEV makes returns subtract from the total.
				fieldsBuff.append(", (SUM(TGFMGC.VALORVENDA * TGFTOP.GOLDEV)) AS VLRTOTAL");
				fieldsBuff.append(", yearMonth(TGFMGC.REFERENCIA) AS ANOMES ");
				break;
			}
			case TIPO_MOVIMENTO : {
				fieldsBuff.append(" TGFTOP.TIPMOV AS DESCTIPMOV");
				fieldsBuff.append(", SUM(TGFMGC.VALORVENDA * TGFTOP.GOLDEV) AS VLRTOTAL");
				fieldsBuff.append(", 0 AS QTDNOTAS");
				fieldsBuff.append(", 0.0 AS PERCQTDNOTAS");
				fieldsBuff.append(", 0.0 AS VLRMEDIO");
				fieldsBuff.append(", 0.0 AS QTDNEGMEDIA");
				fieldsBuff.append(", " + "SUM(TGFMGC.PESOBRUTOTOTAL)" + " AS PESOBRUTO");
				fieldsBuff.append(", " + "SUM(TGFMGC.PESOLIQTOTAL)" + " AS PESOLIQ");
				fieldsBuff.append(", 0.0 AS VLRMEDIOPESOBRUTO");
				fieldsBuff.append(", 0.0 AS VLRMEDIOPESOLIQ");
				fieldsBuff.append(", 0.0 AS VLRMEDIOUNI ");
				fieldsBuff.append(", SUM(TGFMGC.QTDNEGTOTAL) AS QTDNEGTOTAL");
				fieldsBuff.append(", 0.0 AS PERCTIPMOV");
				fieldsBuff.append(", yearMonth(TGFMGC.REFERENCIA) AS ANOMES ");
				break;
			}

			default : {
				fieldsBuff.append(
						" SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=1 THEN VALORVENDA ELSE 0 END) AS VALORCOMPRA ");
				// Return values are multiplied by GOLDEV (-1), so they come out with the opposite
				// sign of the stored VALORVENDA.
				fieldsBuff.append(
						", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=1 THEN VALORVENDA * TGFMGC.GOLDEV ELSE 0 END) AS VALORDEVCOMPRA ");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFMGC.GOLDEV = 1  AND TGFMGC.GOLSINAL=-1  THEN VALORVENDA ELSE 0 END) AS VALORVENDA  ");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=-1 THEN VALORVENDA * TGFMGC.GOLDEV ELSE 0 END) AS VALORDEVVENDA ");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=1 THEN QTDNEGTOTAL ELSE 0 END) AS QTDNEGCOMPRA");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=1 THEN QTDNEGTOTAL ELSE 0 END) AS QTDDEVCOMPRA");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFMGC.GOLDEV = 1  AND TGFMGC.GOLSINAL=-1  THEN QTDNEGTOTAL ELSE 0 END) AS QTDNEGVENDA");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=-1 THEN QTDNEGTOTAL ELSE 0 END) AS QTDDEVVENDA");
				fieldsBuff.append(", COUNT(DISTINCT TGFMGC.CODPARC) AS QTDPARCATEND");
				fieldsBuff.append(
						", (COUNT(DISTINCT TGFMGC.CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES");

				fieldsBuff.append(
						", SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=1 THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESOCOMPRA");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFMGC.GOLDEV = 1 AND TGFMGC.GOLSINAL=-1  THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESOVENDA");
				fieldsBuff.append(
						", SUM(CASE WHEN  TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=1 THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESODEVCOMPRA");
				fieldsBuff.append(
						", SUM(CASE WHEN TGFMGC.GOLDEV = -1 AND TGFMGC.GOLSINAL=-1 THEN (nullvalue(TGFMGC.PESOLIQTOTAL, 0) ) ELSE 0 END) AS PESODEVVENDA");
			}
		}
		return fieldsBuff;
	}

	/**
	 * Makes two passes over rs, so it must be scrollable. The first pass builds the totals the
	 * percentages divide by. Rows with the same key overwrite each other in result. In the
	 * fallback branch the key is null.
	 */
	private void buildGiroProdutosResultSet(Map<String, Map> result, ResultSet rs, boolean usaTabelaConsolidada, String groupBy) throws Exception {
		String mascaraGrupo = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");

		Double totalVlrCompra = 0.0;
		Double totalDevCompra = 0.0;
		Double totalVlrVenda = 0.0;
		Double totalDevVenda = 0.0;
		Double totalParcAtendidos = 0.0;
		while (rs.next()) {
			totalVlrCompra += rs.getDouble("VALORCOMPRA");
			totalDevCompra += rs.getDouble("VALORDEVCOMPRA");
			totalVlrVenda += rs.getDouble("VALORVENDA");
			totalDevVenda += rs.getDouble("VALORDEVVENDA");
			totalParcAtendidos += rs.getDouble("QTDPARCATEND");
		}
		rs.beforeFirst();
		while (rs.next()) {
			Map<String, Object> data = new HashMap<String, Object>();
			String KeyDescription = "";

			// Checked in this order, so a groupBy that holds more than one code is keyed by the
			// first match.
			if (groupBy.indexOf("CODPROD") > -1) {
				data.put("CODIGO", rs.getLong("CODPROD"));
				data.put("DESCRPROD", rs.getString("DESCRPROD"));
				KeyDescription = rs.getString("CODPROD");
			} else if (groupBy.indexOf("MARCA") > -1) {
				data.put("CODIGO", null);
				KeyDescription = rs.getString("MARCA");
			} else if (groupBy.indexOf("CODGRUPOPROD") > -1) {
				BigDecimal key = rs.getBigDecimal("CODGRUPOPROD");
				String maskedKey = key.toString();
				if (mascaraGrupo != null) {

					maskedKey = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo, rs.getBigDecimal("CODGRUPOPROD"));
					// Cuts the masked code to the length of the chosen grouping mask. "01.02.003"
					// with a mask of length 5 becomes "01.02".
					if (filtersGOL != null && filtersGOL.getAgrupamentoMascara() != null && maskedKey.length() >= filtersGOL.getAgrupamentoMascara().length()) {
						maskedKey = maskedKey.substring(0, filtersGOL.getAgrupamentoMascara().length());
					}
				}

				data.put("CODIGO", maskedKey);
				KeyDescription = rs.getString("DESCRGRUPOPROD");
			} else if (groupBy.indexOf("CODPARCFORN") > -1) {
				data.put("CODIGO", rs.getLong("CODPARCFORN"));
				// getLong returns 0 for SQL NULL, so the wasNull check keeps a missing supplier as
				// null rather than code 0.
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

			result.put(KeyDescription, data);
		}
	}

	/**
	 * Merges rows per TIPMOV into one entry of entity, with values summed across rows and a pivot
	 * column per ANOMES. The result gets "fieldsMetadata" and "entity". The ResultSet must be
	 * scrollable.
	 */
	private void buildDetalhesGiroResultSet(Map<String, Map> result, ResultSet rs) throws Exception {
		Map<String, Object> fieldsMetadata = getDetalhesGiroMetadata(rs);
		Map<String, Object> entity = new LinkedHashMap<String, Object>();

		Double vlrTotal = 0.0;
		Double totalQtdNotas = 0.0;
		Map<String, Double> qtdNegPorTipMov = new HashMap<String, Double>();

		// Restarts from the first row wherever the metadata call left the cursor.
		rs.beforeFirst();

		while (rs.next()) {
			vlrTotal += rs.getDouble("VLRTOTAL");
			totalQtdNotas += rs.getDouble("QTDNOTAS");
			String tipMov = rs.getString("TIPMOV");

			if (!qtdNegPorTipMov.containsKey(tipMov))
				qtdNegPorTipMov.put(tipMov, 0.0);

			qtdNegPorTipMov.put(tipMov, qtdNegPorTipMov.get(tipMov) + rs.getDouble("QTDNEGTOTAL"));
		}

		rs.beforeFirst();

		while (rs.next()) {
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			String fieldName = rs.getString("TIPMOV");
			String anoMes = rs.getString("ANOMES");

			if (entity.containsKey(fieldName)) {
				data.putAll((Map) entity.get(fieldName));
			}

			// Derived columns read values already stored in data, by this row or earlier rows. So
			// fieldsMetadata must list VLRTOTAL and QTDNOTAS before VLRMEDIO, and VLRMEDIO before
			// the VLRMEDIO* columns, or they use totals from the previous row.
			for (Map.Entry<String, Object> field : fieldsMetadata.entrySet()) {
				String column = field.getKey();

				if (fieldDesempProd.containsKey(column)) {
					if (column.equals("TIPMOV")) {
						data.put(column, fieldName);
					} else if (column.equals("DESCTIPMOV")) {
						// A TIPMOV with no description falls back to its raw code.
						data.put(column, (tipoMovimento.containsKey(fieldName)) ? (String) tipoMovimento.get(fieldName) : fieldName);
					} else if (column.equals("PERCTIPMOV")) {
						// Shares add up across the rows of one TIPMOV. Rows of 300 and 200 against
						// a grand total of 1000 give the shares of 300/1000 plus 200/1000.
						data.put(column, getDouble(data, column) + getPercentage(rs.getDouble("VLRTOTAL"), vlrTotal));
					} else if (column.equals("PERCQTDNOTAS")) {
						data.put(column, getDouble(data, column) + getPercentage(rs.getDouble("QTDNOTAS"), totalQtdNotas));
					} else if (column.equals("VLRMEDIO")) {
						data.put(column, getAverage(data, "VLRTOTAL", "QTDNOTAS"));
					} else if (column.equals("QTDNEGMEDIA")) {
						// The guard tests this row's QTDNOTAS, but the division uses the count
						// summed so far for the type.
						if (rs.getDouble("QTDNOTAS") != 0.00) {
							data.put(column, qtdNegPorTipMov.get(fieldName) / getDouble(data, "QTDNOTAS"));
						} else {
							data.put(column, 0);
						}
					} else if (column.equals("VLRMEDIOPESOBRUTO")) {
						data.put(column, getAverage(data, "VLRMEDIO", "PESOBRUTO"));
					} else if (column.equals("VLRMEDIOPESOLIQ")) {
						data.put(column, getAverage(data, "VLRMEDIO", "PESOLIQ"));
					} else if (column.equals("VLRMEDIOUNI")) {
						// qtdNegPorTipMov holds the quantity of the whole type over all rows, not
						// the amount summed so far.
						if (qtdNegPorTipMov.get(fieldName) != 0.0) {
							data.put(column, getDouble(data, "VLRMEDIO") / qtdNegPorTipMov.get(fieldName));
						} else {
							data.put(column, 0);
						}
					} else {
						data.put(column, getDouble(data, column) + rs.getDouble(column));
					}
				} else if (column.equals(anoMes)) {
					data.put(column, getDouble(data, column) + rs.getDouble("VLRTOTAL"));
				} else {
					data.put(column, getDouble(data, column));
				}
			}

			entity.put(fieldName, data);
		}

		result.put("fieldsMetadata", fieldsMetadata);
		result.put("entity", entity);
	}

}
