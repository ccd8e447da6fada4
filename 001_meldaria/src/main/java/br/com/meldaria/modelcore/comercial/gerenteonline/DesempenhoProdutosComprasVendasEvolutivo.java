/*
 * Builds a month-by-month chart of sales per grouping code, or of purchases when isCompras is set,
 * acting as the MargemContribuicaoConfigurable callback of a margin helper. The constructor
 * registers the instance with that helper. editQueryMC rewrites the helper's NativeSql template
 * and stores the finished SQL buffer and the date range in fields. buildResult reads the rows into
 * a map of month label to code to ChartData and, if the previous-year option is on, replays the
 * stored SQL for the period one year earlier. buildJsonObject turns that map into Gson-serialized
 * series, totals and axis bounds, so editQueryMC must run before the other two.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.dashboard.VendasGadgetHelper;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean.TipoAnalise;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class DesempenhoProdutosComprasVendasEvolutivo implements MargemContribuicaoConfigurable{
	private MargemContribuicaoHelper mcHelper;
	private DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter;
	private FiltersGOL filtersGOL;
	private Timestamp dtInicial;
	private Timestamp dtFinal;
	private boolean isCompras;

	private JdbcWrapper jdbc;

	/**
	 * Buffer returned by sql.getSqlBuf() at the end of editQueryMC; addResultAnoAnterior replays
	 * its text with fresh parameters.
	 */
	private StringBuffer query;

	public DesempenhoProdutosComprasVendasEvolutivo(MargemContribuicaoHelper margemHelper,
													DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter, FiltersGOL filtersGOL,
													JdbcWrapper jdbc, boolean isCompras)
	{
		this.mcHelper = margemHelper;
		this.desempenhoProdutosVendasFilter = desempenhoProdutosVendasFilter;
		this.filtersGOL = filtersGOL;
		this.jdbc = jdbc;
		mcHelper.setMargemContribuicaoConfigurable(this);
		this.isCompras = isCompras;
	}

	@Override
	public void editQueryMC(NativeSql sql, GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, TipoAnalise tipoAnalise, String groupBy) throws Exception {
		this.dtInicial = dtInicial;
		this.dtFinal = dtFinal;
		StringBuffer camposSelect = new StringBuffer();
		StringBuffer month = new StringBuffer();
		// Online data takes the month from the date expression chosen in config, switching to the
		// return-date type when both GOLSINAL and GOLDEV are -1. Otherwise it uses the precomputed
		// TGFMGC.REFERENCIA, limited to RECDESP = 0 and positive QTDNEGTOTAL.
		if (filtersGOL.isDadosOnline()){
			String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
			String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
			month.append("truncMonth(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev).append(" ELSE ")
					.append(dtQuery).append(" END ) ");
		} else {
			month.append("truncMonth(TGFMGC.REFERENCIA) ");
			sql.appendSql(" AND TGFMGC.RECDESP = 0  AND TGFMGC.QTDNEGTOTAL > 0 ");
		}

        camposSelect.append(month).append(" AS DATA ").append(", ");
		camposSelect.append(groupBy);
		if (filtersGOL.isDadosOnline()){
            camposSelect.append(", ").append(mcHelper.buildVenda());
        } else {
        	camposSelect.append(", ").append("SUM(TGFMGC.VALORVENDA) AS VALORVENDA");
		}
		
		desempenhoProdutosVendasFilter.addJoins(sql);
		desempenhoProdutosVendasFilter.addWhereConditions(sql);
		// For MARCA with the PERFIL_CLIENTE_MATRIZ filter, the TGFPAR marker in the FROM clause
		// becomes a left join to the parent partner aliased MATRIZ, so partners without a parent
		// still return rows.
		if ((tipoAnalise == TipoAnalise.MARCA) && ("PERFIL_CLIENTE_MATRIZ".equals(desempenhoProdutosVendasFilter.getFilterVendas()))){
			StringUtils.replaceString(", TGFPAR --$TGFPAR--", ", TGFPAR LEFT JOIN TGFPAR MATRIZ ON (TGFPAR.CODPARCMATRIZ = MATRIZ.CODPARC) ", sql.getSqlBuf());
		}
		StringUtils.replaceString("/* ${campos} */", camposSelect.toString(), sql.getSqlBuf(), false);
		// GROUP BY repeats the full month expression rather than the DATA alias, and ORDER BY DATA
		// delivers rows oldest month first.
		sql.appendSql(" GROUP BY ").appendSql(month.toString()).appendSql(" , ").appendSql(groupBy);
		sql.appendSql(" ORDER BY DATA ");

		// Runs after every other edit, so the sign flip from -1 to 1 also reaches conditions added
		// by the filter.
		if (isCompras){
			StringUtils.replaceString("AND TGFTOP.GOLSINAL = -1", "AND TGFTOP.GOLSINAL = 1", sql.getSqlBuf());
			StringUtils.replaceString(" TGFMGC.GOLSINAL = -1", " TGFMGC.GOLSINAL = 1", sql.getSqlBuf());
		}

		query = sql.getSqlBuf();
	}

	@Override
	public void buildResult(Map<String, Map> result, ResultSet rset, Timestamp dtInicial, Timestamp dtFinal,
							GerenteOnLineConfig config, TipoAnalise tipoAnalise, String groupBy) throws Exception {
		// For a groupBy such as "CODPROD, DESCRPROD", key is the first column and descricao the
		// second, both without alias. A groupBy with no comma leaves descricao null.
		String key = SQLUtils.removeAlias(groupBy.split(",")[0]);
		String descricao = groupBy.contains(",") ? SQLUtils.removeAlias(groupBy.split(",")[1]) : null;
		while(rset.next()){
            Timestamp mesTimestamp = rset.getTimestamp("DATA");
            String mes = getMesCategoryLabel(mesTimestamp);
			// All rows of one month share one insertion-ordered map keyed by code, and a repeated
			// code replaces the earlier entry.
			Map<String, Object> codigoToChartData = result.get(mes);
			if (codigoToChartData == null){
				codigoToChartData = new LinkedHashMap<String, Object>();
				result.put(mes, codigoToChartData);
			}

			ChartData data = new ChartData();
			data.codigo = rset.getString(key);
			data.valor = rset.getDouble("VALORVENDA");
			switch (tipoAnalise) {
				case SUBTIPO_NEGOCIACAO:
					data.descricao = VendasGadgetHelper.getLabelSubTipoVenda(rset.getString(key));
				break;
				// MARCA falls through into the next cases, reading the description from the MARCA
				// column. A null description sets the code to "0" and uses an HTML-escaped
				// placeholder label.
				case MARCA:
					descricao = "MARCA";
				case PARCEIRO_MATRIZ:
				case GRUPO_ECONOMICO:
					data.codigo = rset.getString(key);
					if (rset.getString(descricao) == null){
						data.codigo = "0";
						data.descricao = (tipoAnalise == TipoAnalise.PARCEIRO_MATRIZ ? "&lt;SEM MATRIZ&gt;" : (tipoAnalise == TipoAnalise.MARCA ? "&lt;SEM GRUPO MARCA&gt;" : "&lt;SEM GRUPO ECONÔMICO&gt;"));
					}else{
						data.descricao = rset.getString(descricao);	
					}
				break;
				default:
					if (descricao != null){
						data.descricao = rset.getString(descricao);
					}
				break;
			}
			codigoToChartData.put(data.codigo, data);
		}

		if ( this.filtersGOL.isMostrarResultadoAnoAnterior()){
			addResultAnoAnterior(result, dtInicial, dtFinal);
		}
	}


	/**
	 * Obtem o resultado do ano anterior, adicionando apenas nos meses onde existe o ano atual.
	 * 
	 * Estou obtendo os MESES do ano atual, somando 1 ano e comparando com o mes existente no resultset.
	 */
    @SuppressWarnings("unchecked")
	private void addResultAnoAnterior(Map<String, Map> result, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        // Both bounds are moved back with TimeUtils.add(..., -1, 1), and each returned month is
        // moved forward with the opposite amount so it matches a current label.
        dtInicial = new Timestamp(TimeUtils.add(dtInicial.getTime(), -1, 1));
        dtFinal = new Timestamp(TimeUtils.add(dtFinal.getTime(), -1, 1));

		NativeSql sql = new NativeSql(jdbc);

		try{
			sql.appendSql(query.toString());
			// Only the SQL text was stored, so the dates and the filter names and values are bound
			// again. The start is truncated to day start and the end extended to day end.
			sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtInicial.getTime())));
			sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFinal));
            sql.setNamedParameter("COMTGFDIN", MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N");

            sql.setNamedParameter(this.desempenhoProdutosVendasFilter.getFilterVendas(),
					this.desempenhoProdutosVendasFilter.getFilterVendasValue());
			sql.setNamedParameter(this.desempenhoProdutosVendasFilter.getFilterVendasDetalhes(),
					this.desempenhoProdutosVendasFilter.getFilterVendasDetalhesValue() );

			ResultSet rset = sql.executeQuery();

			//Preenche anos anteriores com valores ZERO para exibicao dos resultados no grafico
			for (String mes : result.keySet()) {
				ChartData data = (ChartData) result.get(mes).values().iterator().next();
				ChartData data2 = new ChartData();
				data2.codigo = data.codigo+"$_ANO_ANTERIOR$";
				data2.descricao = "Ano Anterior";
				data2.valor = 0;
				Map<String, Object> codigoToChartData = result.get(mes);
				codigoToChartData.put(data2.codigo, data2);
			}


			while (rset.next()) {
				Timestamp mesAnoAnterior = rset.getTimestamp("DATA");
				Timestamp mes = new Timestamp(TimeUtils.add(mesAnoAnterior.getTime(), 1, 1));
				// Previous-year months with no current-year counterpart are ignored.
				if (!result.containsKey(getMesCategoryLabel(mes))) {
					continue;
				} 

				// Every suffixed entry of the month receives this row's value. When several rows
				// map to the same month, the last row read is kept.
				for (Object codigoObject: result.get(getMesCategoryLabel(mes)).keySet()) {
					String codigo = (String) codigoObject;
					if (codigo.contains("$_ANO_ANTERIOR$")) {
						ChartData data = (ChartData) result.get(getMesCategoryLabel(mes)).get(codigo);
						data.valor = rset.getDouble("VALORVENDA");
					}
				}

			}
		} finally {
			NativeSql.releaseResources(sql);
		}
		
	}
	
	@Override
	public JsonObject buildJsonObject(Map<String, Map> mc, TipoAnalise tipoAnalise) throws Exception {
		Map<String, Object> chartData = new HashMap<String, Object>();
		Set<String> categories = new LinkedHashSet<String>();
		for (String mes : mc.keySet()) {
			categories.add(mes);
		}

		Map<String, String> serieNames = new HashMap<String, String>();

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String title = String.format("%s de %s a %s ", desempenhoProdutosVendasFilter.getFilterVendasLabel(), df.format(dtInicial), df.format(dtFinal));

        double totalFaturamento = 0;
		// The first value sets both bounds. With no data they stay at the extreme doubles.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		List<Map<String, Object>> series = new ArrayList<Map<String,Object>>();
		List<Double> seriesTotal = new ArrayList<Double>();

		Map<String, List<Double>> faturamentoSeries = new LinkedHashMap<String, List<Double>>();

		// size counts the months already handled. A code first seen in month k gets k leading
		// nulls, and codes missing from a month get a trailing null, so every list has one slot
		// per category. For example, code B present only in the second of three months becomes
		// [null, v, null].
		int size = 0;
		for (String mes : categories) {
			for (Object objectData: mc.get(mes).values()) {
				ChartData data = (ChartData) objectData;
				if (!faturamentoSeries.containsKey(data.codigo)) {
					faturamentoSeries.put(data.codigo, new ArrayList<Double>());
					serieNames.put(data.codigo, data.descricao);
					for (int i = 0; i < size; i++){
						faturamentoSeries.get(data.codigo).add(null);
					}
				}
				faturamentoSeries.get(data.codigo).add((Double) data.valor);

				min = Math.min(data.valor, min);
				max = Math.max(data.valor, max);
			}

			size++;
			for (String key : faturamentoSeries.keySet()){
				if (faturamentoSeries.get(key).size() < size){
					faturamentoSeries.get(key).add(null);
				}
			}
		}

		// Suffixed previous-year codes sort last. MARCA codes compare as text, and all other codes
		// as numbers, so "9" comes before "10". A non-numeric code there throws
		// NumberFormatException.
		Map<String, List<Double>> sortedFaturamentoSeries = new TreeMap<String, List<Double>>(
				new Comparator<String>(){
					@Override
					public int compare(String o1, String o2) {
						if (o1 == null || o1.contains("$_ANO_ANTERIOR$")){
							return 1;
						}
						if (o2 == null || o2.contains("$_ANO_ANTERIOR$")){
							return -1;
						}
						if (tipoAnalise == TipoAnalise.MARCA ){
							return o1.compareTo(o2);
						}
						return Double.valueOf(o1).compareTo(Double.valueOf(o2));
					}
				}
		);
		sortedFaturamentoSeries.putAll(faturamentoSeries);

		int totalSeries = 0;
		for (String codigo : sortedFaturamentoSeries.keySet()) {
			// Previous-year series are listed and totalled in seriesTotal but kept out of
			// totalFaturamento and totalSeries.
			series.add(createSerie(serieNames.get(codigo), faturamentoSeries.get(codigo), codigo, tipoAnalise));
			double sumSerie = sum(faturamentoSeries.get(codigo));
			seriesTotal.add(sumSerie);
			if (!codigo.contains("$_ANO_ANTERIOR$")){
				totalFaturamento += sumSerie;
				totalSeries++;
			}
		}

        chartData.put("categories", categories);
		chartData.put("title", title);
		if (!categories.isEmpty()) {
			// For example, a total of 500 over 3 months and 2 series gives valorMedio 100, and 4
			// months give percMedio 25. The emptiness check avoids dividing by zero.
			chartData.put("valorMedio", totalFaturamento/(categories.size() + totalSeries));
			chartData.put("percMedio", 100.0/categories.size());
		}
		chartData.put("yMin", min);
		chartData.put("yMax", max);
		chartData.put("series", series);
		chartData.put("seriesTotal", seriesTotal);
		// serializeNulls keeps the padding nulls as JSON null, so each point stays aligned with
		// its category.
		return (JsonObject) new GsonBuilder().serializeNulls().create().toJsonTree(chartData);
	}

	/**
	 * Null gaps are skipped, and an empty list sums to 0.
	 */
	private Double sum(List<Double> list){
		double sum = 0;
		for (Double d : list){
			if (d != null){
				sum += d;
			}
		}
		return sum;
	}
    /**
     * The same formatter pattern is used for both passes, so previous-year labels match current
     * ones. Month names follow the default locale.
     */
    private String getMesCategoryLabel(Timestamp timestamp) {
        DateFormat mmmyyyy = new SimpleDateFormat("MMM/yyyy");
        return mmmyyyy.format(timestamp);
    }

    /**
     * Each point carries y plus either a numeric CODIGO with the suffix stripped (0 when codigo is
     * null) or, for MARCA, the text DESCRICAO. The text is stored through a raw-map cast.
     */
    private Map<String, Object> createSerie(String name, List<Double> data, String codigo, TipoAnalise tipoAnalise){
		Map<String, Object> serie = new HashMap<String, Object>();
		serie.put("name", name);
		List<Map<String, Double>> seriesData = new ArrayList<Map<String,Double>>();
		for (Double y : data){
			Map<String, Double> yData = new HashMap<String, Double>();
			yData.put("y", y);
			if (TipoAnalise.MARCA != tipoAnalise){
				if (codigo != null){
					yData.put("CODIGO", Double.valueOf(codigo.replaceAll(Pattern.quote("$_ANO_ANTERIOR$"), "")));
				}else{
					yData.put("CODIGO", 0d);
				}
			}else{
				((Map) yData).put("DESCRICAO", codigo.replaceAll(Pattern.quote("$_ANO_ANTERIOR$"), ""));
			}
			seriesData.add(yData);
		}
		serie.put("data", seriesData);
		return serie;
	}

	/**
	 * One group's value for one month. codigo is the key in the month map and descricao becomes
	 * the series name.
	 */
	class ChartData {
		String codigo;
		String descricao;
		double valor;
	}

	/**
	 * Partner-based analyses return a map with TGFPAR set to false. Every other type returns null.
	 */
	@Override
	public Map<String, Boolean> getConfigJoinsMC(TipoAnalise tipoAnalise) throws Exception {
		if (tipoAnalise == TipoAnalise.GRUPO_ECONOMICO
				|| tipoAnalise == TipoAnalise.PARCEIRO_MATRIZ
				|| tipoAnalise == TipoAnalise.CIDADE
				|| tipoAnalise == TipoAnalise.ESTADO
				|| tipoAnalise == TipoAnalise.PARCEIRO){
			Map<String, Boolean> configJoins = new HashMap<String, Boolean>();
			configJoins.put("TGFPAR", false);
			return configJoins;
		}
		return null;
	}
}
