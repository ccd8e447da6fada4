package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.FeriadoUtil;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds daily contribution margin, fixed-cost apportionment and SQL adjustments, driven by the
 * cost, commission and fixed-cost parameter fields below.
 */
public class MargemContribuicaoHelper {

	/**
	 * Usa Custo por Empresa.
	 */
	private boolean paramCustoPorEmpresa;

	/**
	 * Usa Controle no Custo.
	 */
	private boolean paramControleCusto;

	/**
	 * Usa Local no Custo.
	 */
	private boolean paramUsaLocalCusto;

	/**
	 * Tipo de comissão; somente o tipo 4 mantém o relacionamento com TGFTPV.
	 */
	private BigDecimal paramComissao;

	/**
	 * Rateio do "Custo Fixo" (por dia):
	 *  - 0 Proporcional ao faturamento do dia
	 *  - 1 Linear (todos os dias)
	 *  - 2 Linear (somente nos dias úteis)
	 */
	private BigDecimal paramRateio;

	/**
	 * Tipo do "Custo Fixo":
	 * - 0 Por percentual de custo fixo
 	 * - maior que 0 Por ponto de equilíbrio.
	 */
	private BigDecimal paramTipoCustoFixo;

	/**
	 * Percentual de Custo Fixo.
	 */
	private BigDecimal paramPercCustoFixo;
	
	/**
	 * When true, rows whose GOLSINAL is not -1 are treated as purchases, not as sales.
	 */
	private boolean buscarCompras = false;

	private void getMargemContribuicaoDia(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map> result, ResultSet rset) throws Exception, Exception {
		// inicializa campos auxiliares
		double custoVariavel = 0.0d;
		double custoMercadoriaVendida = 0.0d;
		double participacaoGastoFixo = 0.0d;
		double faturamento = 0.0d;
		double faturamentoTotal = 0.0d;
		double lucro = 0.0d;
		double margemContribuicao = 0.0d;

		// inicializa previamente todos os dias
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		Date dtIni = new Date(dtInicial.getTime());
		Date dtFin = new Date(dtFinal.getTime());
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTime(dtIni);
		// Creates a zeroed map for every day from dtInicial to dtFinal inclusive, so days without
		// movement still appear. Consolidation skips this because its rows are keyed by row index,
		// not by date.
		while(!gcal.getTime().after(dtFin) && !config.isConsolidacao()) {
			String dia = df.format(gcal.getTime());
			Map<String, Double> data = new HashMap<String, Double>();

			data.put("CUSTOVARIAVEL", 0.0);
			data.put("CUSTOGERENCIAL", 0.0);
			data.put("FATURAMENTO", 0.0);
			data.put("MARGEMCONTRIB", 0.0);
			data.put("PARTCUSTOFIXO", 0.0);
			data.put("LUCRO", 0.0);

			result.put(dia, data);		// adiciona o resultado do dia

			gcal.add(Calendar.DAY_OF_MONTH, +1);
		}

		// preenche os dados (somente para os dias que possuem movimentação)
		int rowId = 0;
		while (rset.next()) {
			Timestamp dia = rset.getTimestamp("DATA");
			
			// custos e margem
			custoVariavel = rset.getDouble("CUSTOVARIAVEL");
			custoMercadoriaVendida = rset.getDouble("CUSTOGERENCIAL");
			margemContribuicao = rset.getDouble("MARGEMCONTRIB");

			// vendas ou devoluções de vendas
			faturamento = rset.getDouble("VALORVENDA");
			participacaoGastoFixo = rset.getDouble("PARTCUSTOFIXO");
			lucro = rset.getDouble("LUCRO");
			// When buscarCompras is false every row counts as a sale; otherwise only rows with
			// GOLSINAL -1 do, and all others are treated as purchases.
			boolean isVenda = !buscarCompras || rset.getInt("GOLSINAL") == -1;
			if (isVenda) {
				faturamentoTotal += faturamento;
			} else {
				// Purchase rows show their purchase value as FATURAMENTO but add nothing to
				// faturamentoTotal, so proportional apportionment (rateio 0) still gives them a
				// share based on that value.
				faturamento = rset.getDouble("VALORCOMPRA"); //compras entram apenas com o valor de compra, sem somar ao faturamento total
			}

			// acumula o resultado do dia
			Map data = new HashMap();

			data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
			data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
			data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
			data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
			// Otherwise this map has no PARTCUSTOFIXO or LUCRO; calculaRateioGastoFixoDia fills
			// both afterwards, since it runs whenever the type is above 0 outside consolidation.
			if (paramTipoCustoFixo.intValue() == 0 || config.isConsolidacao()) {
				data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
				data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));
			}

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
				// Aliases are stripped so the name matches the result-set column. Null values are
				// left out of the map, BigDecimal values become doubles rounded to 2 places, and
				// anything else becomes a string.
				for (String groupByField : config.getGroupByFields()) {
					groupByField = SQLUtils.removeAlias(groupByField);
					Object value = rset.getObject(groupByField);
					if (value == null) continue;
					if (value instanceof BigDecimal) {
						data.put(groupByField, BigDecimalUtil.getRoundedDouble(((BigDecimal)value).doubleValue(), 2));
					} else {
						data.put(groupByField, value.toString());
					}
				}
				// In consolidation the keys are sequential row indexes ("0", "1", ...), and each
				// row keeps its own date in REFERENCIA.
				result.put(String.valueOf(rowId), data);
				++rowId;
			} else {
				// The key uses the same dd/MM/yyyy format as the prefill, so this row replaces
				// that day's zeroed map. A second row for the same day replaces the first, and
				// isDiaUtil later parses these keys back.
				result.put(df.format(dia), data);
			}
		}

		// calcula o rateio apenas se o custo fixo não for por percentual
		if (paramTipoCustoFixo.intValue() > 0 && !config.isConsolidacao()) {
			calculaRateioGastoFixoDia(config, dtInicial, dtFinal, result, faturamentoTotal, df);
		}
	}

	private void calculaRateioGastoFixoDia(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map> result, double faturamentoTotal, DateFormat df) throws Exception {
		// atualiza o gasto fixo por dia/etc
		DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);

		// distribui o gasto fixo (participação custo fixo)
		if (paramRateio.intValue() == 0) {
			// distribui o gasto fixo pelo percentual de participação
			double perc = 0.0d;
			// With no sales, perc stays 0 and every day gets zero fixed cost instead of a division
			// by zero.
			if (faturamentoTotal != 0.0d) {
				// Example: a break-even total of 1000 and sales of 5000 give perc 0.2, so a day
				// with FATURAMENTO 800 gets 160.
				perc = dadosGF.totalPontoEquilibrio / faturamentoTotal;
			}
			for (String dia : result.keySet()) {
				result.get(dia).put("PARTCUSTOFIXO", ((Double)result.get(dia).get("FATURAMENTO")) * perc);
			}
		} else if (paramRateio.intValue() == 1 || paramRateio.intValue() == 2) {
			int qtdDias = getQtdDias(dtInicial, dtFinal);

			// distribui o gasto fixo por quantidade de dias
			double participacaoGastoFixoDia = dadosGF.totalPontoEquilibrio / qtdDias;
			for (String dia : result.keySet()) {
				if (paramRateio.intValue() == 2) {
					if (!isDiaUtil(dia, df)) {
						result.get(dia).put("PARTCUSTOFIXO", 0.0d);
						continue;
					}
				}
				result.get(dia).put("PARTCUSTOFIXO", participacaoGastoFixoDia);
			}
		}

		// preenche dados calculado do lucro
		for (String dia : result.keySet()) {
			// Overwrites any LUCRO already present. Unlike values taken from the query, this
			// result is not rounded.
			result.get(dia).put("LUCRO",
					((Double)result.get(dia).get("MARGEMCONTRIB") - (Double)result.get(dia).get("PARTCUSTOFIXO")));
		}
	}

	/**
	 * Called only for rateio 1 or 2. It supplies the divisor for spreading the fixed cost evenly.
	 */
	private int getQtdDias(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		int qtdDias;
		if (paramRateio.intValue() == 1) { // Linear todos os dias
			qtdDias = TimeUtils.getDifference(dtFinal, dtInicial);
		} else { // Linear somente dias úteis
			qtdDias = FeriadoUtil.getDiasUteis(dtInicial, dtFinal);
		}
		return qtdDias;
	}

	private boolean isDiaUtil(String dia, DateFormat df) throws Exception {
		Date date = df.parse(dia);
		return isDiaUtil(date);
	}

	/**
	 * A day counts as a working day only if its weekday is not a day off and the date is not a
	 * holiday.
	 */
	private boolean isDiaUtil(Date date) throws Exception {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		return !FeriadoUtil.isFolga(cal.get(Calendar.DAY_OF_WEEK)) && !FeriadoUtil.isFeriado(new Timestamp(date.getTime()));
	}

	/**
	 * Totais e componentes do gasto fixo por tipo de produto.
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


	public Collection<Object[]> getDistribuicaoGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		double totalServico = 0.0d;
		double totalFabricacaoPropria = 0.0d;
		double totalOutros = 0.0d;
		double totalComum = 0.0d;
		if (paramTipoCustoFixo.intValue() == 0) {

			// The parameter is a percentage, so 5 becomes 0.05.
			double custoFixo = paramPercCustoFixo.doubleValue() / 100;

			String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
			String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
			// Rows with both GOLSINAL and GOLDEV equal to -1 are dated by the return date type;
			// all other rows use the sale date type.
			String dateExpression =  new StringBuffer()
					.append(" onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ")
					.append(dtQueryDev)
					.append(" ELSE ")
					.append(dtQuery)
					.append(" END ) ")
					.toString();

			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(dateExpression).append(" AS DATA");
			fieldsBuff.append(", ").append(buildCustoFixo());
			fieldsBuff.append(", ").append(buildVenda());

			// soma todos os valores de serviço
			NativeSql sqlServico = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD = 'S'");
			sqlServico.setNamedParameter("DTINI", dtInicial);
			sqlServico.setNamedParameter("DTFIN", dtFinal);

			Boolean paramConsKitTop = MGECoreParameter.getParameterAsBoolean("com.gol.considera.tipoimpkit.tgftop");
			if (paramConsKitTop) {
				sqlServico.removeSQLComment("PARAM-CONSKITTOPGOL-TRUE");
			} else {
				sqlServico.removeSQLComment("PARAM-CONSKITTOPGOL-FALSE");
			}

			ResultSet rsetServico = sqlServico.executeQuery();
			while (rsetServico.next()) {
				// Each category keeps the fixed cost left after subtracting the percentage applied
				// to its sales value. Example: PARTCUSTOFIXO 120 on sales of 2000 at 0.05 adds 20.
				totalServico += (rsetServico.getDouble("PARTCUSTOFIXO") - (rsetServico.getDouble("VALORVENDA") * custoFixo));
			}

			// soma todos os valores de fabricação própria
			NativeSql sqlFabricacaoPropria = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD = 'V'");
			sqlFabricacaoPropria.setNamedParameter("DTINI", dtInicial);
			sqlFabricacaoPropria.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetFabricacaoPropria = sqlFabricacaoPropria.executeQuery();
			while (rsetFabricacaoPropria.next()) {
				totalFabricacaoPropria += (rsetFabricacaoPropria.getDouble("PARTCUSTOFIXO") - (rsetFabricacaoPropria.getDouble("VALORVENDA") * custoFixo));
			}

			// soma todos os valores de outros
			NativeSql sqlOutros = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD NOT IN ('S', 'V', 'D')");
			sqlOutros.setNamedParameter("DTINI", dtInicial);
			sqlOutros.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetOutros = sqlOutros.executeQuery();
			while (rsetOutros.next()) {
				totalOutros += (rsetOutros.getDouble("PARTCUSTOFIXO") - (rsetOutros.getDouble("VALORVENDA") * custoFixo));
			}

			// soma todos os valores comuns
			NativeSql sqlComum = loadQueMargem(config, fieldsBuff.toString(), "");
			sqlComum.setNamedParameter("DTINI", dtInicial);
			sqlComum.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetComum = sqlComum.executeQuery();
			while (rsetComum.next()) {
				totalComum += (rsetComum.getDouble("PARTCUSTOFIXO"));
			}

			// Common is the fixed cost over all items minus the three category totals.
			totalComum -= (totalServico + totalFabricacaoPropria + totalOutros);
		} else {
			// atualiza o gasto fixo por dia/etc
			DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);
			totalServico = dadosGF.totalServico;
			totalFabricacaoPropria = dadosGF.totalFabricacaoPropria;
			totalOutros = dadosGF.totalOutros;
			totalComum = dadosGF.totalComum;
		}

		Collection<Object[]> data = new ArrayList<Object[]>();

		// The codes S, FP, O and C are the values getDetalhamentoGastoFixo accepts as tipo.
		data.add(new Object[] { "S",  "Serviço", BigDecimalUtil.getRoundedDouble(totalServico, 2) });
		data.add(new Object[] { "FP", "Fabricação Própria", BigDecimalUtil.getRoundedDouble(totalFabricacaoPropria, 2) });
		data.add(new Object[] { "O",  "Outros", BigDecimalUtil.getRoundedDouble(totalOutros, 2) });
		data.add(new Object[] { "C",  "Comum", BigDecimalUtil.getRoundedDouble(totalComum, 2) });
		return data;
	}

	/**
	 * Any other tipo returns an empty collection, but processarGastoFixo still runs.
	 */
	public Collection<Object[]> getDetalhamentoGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipo) throws Exception {
		// atualiza o gasto fixo por dia/etc
		DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);

		Collection<Object[]> data = new ArrayList<Object[]>();
		if ("S".equals(tipo)) {

			data.add(new Object[] { "Gasto Fixo Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoServico, 2) });
			data.add(new Object[] { "Depreciação Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoServico, 2) });
			data.add(new Object[] { "Provisão Serviço", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoServico, 2) });

		} else if ("FP".equals(tipo)) {

			data.add(new Object[] { "Gasto Fixo Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoFabricacaoPropria, 2) });
			data.add(new Object[] { "Depreciação Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoFabricacaoPropria, 2) });
			data.add(new Object[] { "Provisão Fabricação Própria", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoFabricacaoPropria, 2) });
		} else if ("O".equals(tipo)) {

			data.add(new Object[] { "Gasto Fixo Outros", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoOutros, 2) });
			data.add(new Object[] { "Depreciação Outros", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoOutros, 2) });
			data.add(new Object[] { "Provisão Outros", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoOutros, 2) });

		} else if ("C".equals(tipo)) {

			data.add(new Object[] { "Gasto Fixo Comum", BigDecimalUtil.getRoundedDouble(dadosGF.gastoFixoComum, 2) });
			data.add(new Object[] { "Depreciação Comum", BigDecimalUtil.getRoundedDouble(dadosGF.depreciacaoComum, 2) });
			data.add(new Object[] { "Provisão Comum", BigDecimalUtil.getRoundedDouble(dadosGF.provisaoComum, 2) });

		}
		return data;
	}

	public void arrumarQueryCustoPor(NativeSql sql) throws Exception {
		arrumarQueryCustoPor(sql.getSqlBuf(), false);
	}

	private void arrumarQueryCusto(StringBuffer sql, boolean replaceAll) throws Exception {
		if (!paramCustoPorEmpresa) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", sql, replaceAll);
		}

		if (!paramControleCusto) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", sql, replaceAll);
		}

		if (!paramUsaLocalCusto){
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", sql, replaceAll);
		}
	}

	/**
	 * Join conditions on cost columns are dropped when the matching parameter is off. The ${EMP},
	 * ${CONTROLE} and ${LOCAL} placeholders are always replaced, with NULL or with the item
	 * column.
	 */
	public void arrumarQueryCustoPor(StringBuffer sql, boolean replaceAll) throws Exception {
		if (!paramCustoPorEmpresa) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("${EMP}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${EMP}", "ITE.CODEMP", sql, replaceAll);
		}

		if (!paramControleCusto) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("${CONTROLE}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${CONTROLE}", "ITE.CONTROLE", sql, replaceAll);
		}

		if (!paramUsaLocalCusto){
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("${LOCAL}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${LOCAL}", "ITE.CODLOCALORIG", sql, replaceAll);
		}
	}

	/**
	 * When manterTGFVEN is true, the TGFVEN joins are kept no matter what podeEliminarTGFVEN
	 * returns.
	 */
	public void atualizarQuery(NativeSql sql, boolean manterTGFVEN){
		// elimina o relacionamento com TGFVEN
		if (!manterTGFVEN && podeEliminarTGFVEN()) {
			// The aliased forms must be removed before ", TGFVEN"; removing that shorter text
			// first would leave a dangling " VEN" in the FROM list.
			StringUtils.replaceString(",TGFVEN VEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString(", TGFVEN VEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString(", TGFVEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND TGFCAB.CODVEND = VEN.CODVEND", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND ITE.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
		}

		// elimina o relacionamento com TGFTPV quando a comissão não é do tipo 4
		if (paramComissao.intValue() != 4){
			StringUtils.replaceString(",TGFTPV", "", sql.getSqlBuf(), true);
			StringUtils.replaceString(", TGFTPV", "", sql.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA", "", sql.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER", "", sql.getSqlBuf(), true);
		}
	}

	public void atualizarQuery(NativeSql sql) {
		atualizarQuery(sql, false);
	}

	public String buildImpostos() throws Exception {
		return buildImpostos(false);
	}

}
