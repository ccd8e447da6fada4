package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean.TipoAnalise;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and runs the contribution-margin queries from the queMargem.sql template, and reshapes
 * their rows into maps and JSON.
 */
public class MargemContribuicaoHelper {

	private JdbcWrapper jdbc;

	private TipoAnalise tipoAnalise;

	private boolean paramUsaComissaoMultipla;

	private BigDecimal paramTemComissao;

	private FiltersGOL filtersGOL;

	private boolean buscarCompras = false;

	private boolean isAnaliseGiroProduto;

	private MargemContribuicaoConfigurable margemContribuicaoConfigurable;

	/**
	 * Returns the sale value of one note, or 0 when the note matches no row.
	 */
	public double getVlrVenda(BigDecimal nuNota) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		arrumarQueryCusto(sql.getSqlBuf(), true);
		preparaQueMargemSQLServer(sql);
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(), sql.getSqlBuf(), false);
		// Removing these bracket markers turns the template sections they wrap into active SQL.
		StringUtils.replaceString("[*/", "", sql.getSqlBuf(), true);
        StringUtils.replaceString("/*]", "", sql.getSqlBuf(), true);
        
		StringUtils.replaceString("/* ${campos} */", buildVenda(), sql.getSqlBuf(), false);
		StringUtils.replaceString("/* dtPAtuaCusto */", getDtPAtuaCusto(), sql.getSqlBuf(), false);
		// These conditions are appended to the loaded query's WHERE clause. The sale type is
		// matched by both code and change date.
		sql.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA");
		sql.appendSql(" AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
		sql.appendSql(" AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
		// AuthenticationInfo.getCurrent() must be set, because its user drives the
		// certification-center filter.
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", AuthenticationInfo.getCurrent().getUserID()); 
		
		atualizarQuery(sql);
		sql.setNamedParameter("NUNOTA", nuNota);
		ResultSet rs = sql.executeQuery();
		double vlrVenda = 0;
		if (rs.next()) {
			vlrVenda = rs.getDouble(1);
		}
		return vlrVenda;
	}

	/**
	 * Returns the margin of one note. The TGFCCM join is enabled only when commissions are on and
	 * multiple commission is in use.
	 */
	public BigDecimal getMargemNota(BigDecimal nuNota) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queMargem.sql");
		// Com comissão múltipla ativa, inclui o join da comissão na consulta
		if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(), sql.getSqlBuf(), false);
		StringUtils.replaceString("[*/", "", sql.getSqlBuf(), true);
        StringUtils.replaceString("/*]", "", sql.getSqlBuf(), true);
        
		StringUtils.replaceString("/* ${campos} */", buildMargem(), sql.getSqlBuf(), false);
		StringUtils.replaceString("/* dtPAtuaCusto */", getDtPAtuaCusto(), sql.getSqlBuf(), false);
		sql.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA");
		arrumarQueryCustoPor(sql);
		preparaQueMargemSQLServer(sql);
		// Both the table in the FROM list and its join predicate are removed. The replaced text
		// must match the template exactly.
		if (podeEliminarTGFVEN()) {
			StringUtils.replaceString(", TGFVEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
		}
		sql.setNamedParameter("NUNOTA", nuNota);
		ResultSet rs = sql.executeQuery();
		BigDecimal margem = BigDecimal.ZERO;
		if (rs.next()) {
			// A SQL NULL margin comes back as null, not zero. Zero is returned only when no row
			// exists.
			margem = rs.getBigDecimal(1);
		}
		return margem;
	}

	/**
	 * Returns the TOTAL_MC totals, or an empty map when nothing is found.
	 */
	public Map<String, Double> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal)
			throws Exception {
		Map<String, Map> result = getMargemContribuicao(config, dtInicial, dtFinal, "TOTAL_MC");
		if (result != null && result.size() > 0) {
			return result.get("TOTAL_MC");
		}

		return new HashMap<String, Double>();
	}

	public Map<String, Map> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal,
			String tipoAgrupamento) throws Exception {
		return getMargemContribuicao(config, dtInicial, dtFinal, tipoAgrupamento, null);
	}

	public Map<String, Map> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipoAgrupamento, String groupBy)
			throws Exception {
		return getMargemContribuicao(config, dtInicial, dtFinal, tipoAgrupamento, groupBy, false);
	}

	/**
	 * Assembles the select list for the requested grouping, runs the query over the given days and
	 * fills the result map. Its shape depends on the grouping and the analysis type.
	 */
	public Map<String, Map> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipoAgrupamento, String groupBy, boolean vendasGOL) throws Exception {
		Map<String, Map> result = new LinkedHashMap<>();

		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		String dtQueryCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra());
		String dtQueryDevCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra());

		// Any dialect other than 1 makes the gerencial cost, margin and profit builders use their
		// sub-select form.
		boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;

		StringBuffer fieldsBuff = new StringBuffer();
		if (groupBy != null) {
			// Group-by expressions mentioning MARCA are aliased MARCA so the readers can find the
			// column by name.
			if (groupBy.contains("MARCA")) {
				fieldsBuff.append(groupBy).append(" AS MARCA");
			} else {
				fieldsBuff.append(groupBy);
			}
		} else if ("MES".equals(tipoAgrupamento)) {
			// Return rows, where GOLSINAL = -1 and GOLDEV = -1, are dated by the return date type.
			// All other rows use the sale date type.
			fieldsBuff.append("truncMonth(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
			fieldsBuff.append(" ELSE ").append(dtQuery).append(" END ) AS DATA");
		} else if (config.isConsolidacao()) {
			fieldsBuff.append("onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
			// Purchase and purchase-return dates are distinguished only when purchases are being
			// fetched.
			if (buscarCompras) {
				fieldsBuff.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDevCompra);
				fieldsBuff.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV =  1 THEN ").append(dtQueryCompra);
			}
			fieldsBuff.append(" ELSE ").append(dtQuery).append(" END ) AS DATA");
			
			
			// The group-by fields string is appended with no separator, so it must begin with its
			// own comma.
			fieldsBuff.append(config.getGroupByFieldsAsString());
			
			fieldsBuff.append(", COUNT(DISTINCT TGFCAB.NUNOTA) QTDNOTAS");
			fieldsBuff.append(", SUM(ITE.QTDNEG) AS QTDNEG");

			fieldsBuff.append(", SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) AS PESO");
			fieldsBuff.append(", SUM(nullvalue(TGFPRO.PESOBRUTO, 0) * ITE.QTDNEG) AS PESOBRUTO");
		} else {
			fieldsBuff.append("onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
			fieldsBuff.append(" ELSE ").append(dtQuery).append(" END ) AS DATA");
		}
		// Without groupBy, the four cost and margin columns are selected. With groupBy, only the
		// sign column is selected, and giro analysis skips even that.
		if (groupBy == null) {
			fieldsBuff.append(", ").append(buildCustoVariavel());
			fieldsBuff.append(", ").append(buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(buildCustoFixo());
			fieldsBuff.append(", ").append(buildMargem(usarSubSelect));
		} else {
			if (!isAnaliseGiroProduto) {
				fieldsBuff.append(", TGFTOP.GOLSINAL ");
			}
		}

		if (isAnaliseGiroProduto) {
			fieldsBuff.append(buildGiroProdutosFields(tipoAgrupamento, groupBy));
		} else {
			fieldsBuff.append(", ").append(buildVenda());
			fieldsBuff.append(", ").append(buildLucro(usarSubSelect));
			if (buscarCompras) {
				fieldsBuff.append(", ").append(buildCompra());
			}
		}

		// Consolidation expects these columns, so they are filled with zero.
		if (config.isConsolidacao()) {
			fieldsBuff.append(", 0 ").append(" RECDESP ");
			fieldsBuff.append(", 0 ").append(" PIS ");
			fieldsBuff.append(", 0 ").append(" COFINS ");
		}

		NativeSql sql = loadQueMargem(config, fieldsBuff.toString(), "", tipoAgrupamento, groupBy);
		if (margemContribuicaoConfigurable != null) {
			margemContribuicaoConfigurable.editQueryMC(sql, config, dtInicial, dtFinal, tipoAnalise, groupBy);
		}

		// These fragments extend the loaded query's trailing GROUP BY clause. GRAFICO_EVOLUTIVO
		// also orders by month, and the other giro analyses order by groupBy.
		if (isAnaliseGiroProduto) {
			if (tipoAnalise == TipoAnalise.TIPO_MOVIMENTO) {
				sql.getSqlBuf().append(", yearMonth(TGFCAB.DTNEG) ");
			} else if (tipoAnalise == TipoAnalise.GRAFICO_EVOLUTIVO) {
				sql.appendSql(" , yearMonth(TGFCAB.DTNEG) ORDER BY yearMonth(TGFCAB.DTNEG) ");
			} else {
				sql.appendSql(" ORDER BY " + groupBy);
			}

			if (tipoAnalise == TipoAnalise.GRUPO_PRODUTO) {
				String[] camposGeral = new String[] { "VALORCOMPRA", "QTDNEGCOMPRA", "VALORDEVCOMPRA", "QTDDEVCOMPRA", "PESOCOMPRA", "PESODEVCOMPRA", "VALORVENDA", "QTDNEGVENDA", "VALORDEVVENDA", "QTDDEVVENDA", "PESOVENDA", "PESODEVVENDA" };
				// PERCQTDCLIENTES is the share of active customers reached. For example, 30
				// distinct partners out of 120 active customers gives 25.
				groupVendasGrupoGiroProdutos(sql , filtersGOL.getAgrupamentoMascara(), camposGeral, " (COUNT(DISTINCT CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES ");
			}
		}

        // When this parameter is on, the PARAM-CONSKITTOPGOL-TRUE block is enabled. When it is
        // off, the FALSE block is enabled only outside vendasGOL, so vendasGOL calls with the
        // parameter off get neither block.
        Boolean paramConsKitTop = MGECoreParameter.getParameterAsBoolean("com.gol.considera.tipoimpkit.tgftop");

        if (paramConsKitTop) 
        	sql.removeSQLComment("PARAM-CONSKITTOPGOL-TRUE");
        else if(!vendasGOL)
        	sql.removeSQLComment("PARAM-CONSKITTOPGOL-FALSE");
        
		try {
			// The period covers whole days, from the start of the first day to the end of the
			// last.
			sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtInicial.getTime())));
			sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFinal));
			sql.setNamedParameter("COMTGFDIN", MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N");
			if (isAnaliseGiroProduto) {
				sql.setScrollableResult(true);
			}
			geraLogConsolidacaoGol(sql);
			ResultSet rset = sql.executeQuery();
			if (isAnaliseGiroProduto) {
				// Dispatch order matters: giro analysis wins first, then a configurable builder,
				// then TOTAL_MC, DIA, MES and groupBy. If nothing matches, the result is returned
				// empty.
				switch (tipoAnalise) {
				case GRAFICO_EVOLUTIVO:
					buildGraficoEvolutivoResultSet(result, rset, dtInicial, dtFinal);
					break;
				case TIPO_MOVIMENTO:
					buildDetalhesGiroResultSet(result, rset);
					break;
				default:
					buildGiroProdutosResultSet(result, rset, config.isConsolidacao(), groupBy);
					break;
				}
			} else if (margemContribuicaoConfigurable != null) {
				margemContribuicaoConfigurable.buildResult(result, rset, dtInicial, dtFinal, config, tipoAnalise, groupBy);
			} else if ("TOTAL_MC".equals(tipoAgrupamento)) {

				double custoVariavel = 0;
				double custoMercadoriaVendida = 0;
				double participacaoGastoFixo = 0;
				double faturamento = 0;
				double lucro = 0;
				double margemContribuicao = 0;
				while (rset.next()) {
					custoVariavel += rset.getDouble("CUSTOVARIAVEL");
					custoMercadoriaVendida += rset.getDouble("CUSTOGERENCIAL");
					margemContribuicao += rset.getDouble("MARGEMCONTRIB");
					faturamento += rset.getDouble("VALORVENDA");
					participacaoGastoFixo += rset.getDouble("PARTCUSTOFIXO");
					lucro += rset.getDouble("LUCRO");
				}
				// Profit and the fixed-cost share are adjusted against the period totals only
				// after every row is summed. Rounding to two places comes last.
				lucro = ajustarValor(config, dtInicial, dtFinal, faturamento, margemContribuicao, lucro, true);
				participacaoGastoFixo = ajustarValor(config, dtInicial, dtFinal, faturamento, margemContribuicao, participacaoGastoFixo, false);
				Map<String, Double> data = new HashMap<>();
				data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
				data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
				data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
				data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
				data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
				data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));
				result.put("TOTAL_MC", data);
			} else if ("DIA".equals(tipoAgrupamento)) {
				getMargemContribuicaoDia(config, dtInicial, dtFinal, result, rset);
			} else if ("MES".equals(tipoAgrupamento)) {
				getMargemContribuicaoMes(config, dtInicial, dtFinal, result, rset);
			} else if (groupBy != null) {
				processMargemContribuicaoGroupBy(config, dtInicial, dtFinal, result, rset, groupBy); 
			}
		} finally {
			// Resources are released even when building the result fails.
			NativeSql.releaseResources(sql);
		}
		return result;
	}

	/**
	 * Builds the JSON grid from online or consolidated data, as filtersGOL selects.
	 */
	public JsonObject getGiroProdutosGrid(BigDecimal codUsu, Timestamp dtInicial, Timestamp dtFinal, String groupBy) throws Exception {
		GerenteOnLineConfig golConfig = GerenteOnLineConfig.buildConfig(codUsu);
		JsonObject entities = new JsonObject();
		Map<String, Map> mc = null;
		if (filtersGOL.isDadosOnline()) {
			mc = getMargemContribuicao(golConfig, dtInicial, dtFinal, "", groupBy);
		} else {
			mc = getMargemContribuicaoConsolidada(dtInicial, dtFinal, codUsu, groupBy);
		}

		if (tipoAnalise == TipoAnalise.TIPO_MOVIMENTO) {
			JsonArray fieldsMetadata = new JsonArray();
			JsonArray rows = new JsonArray();

			// The TIPO_MOVIMENTO result must contain an "entity" map.
			List<Map.Entry<String, Map>> entries = new ArrayList<Map.Entry<String, Map>>(mc.get("entity").entrySet());
			final Map<String, Integer> sortOrder = new HashMap<String, Integer>();
			sortOrder.put("O", 1);
			sortOrder.put("C", 2);
			sortOrder.put("E", 3);
			sortOrder.put("P", 4);
			sortOrder.put("V", 5);
			sortOrder.put("D", 6);

			// Keys follow the order O, C, E, P, V, D, and keys outside this table sort after the
			// listed ones.
			Collections.sort(entries, new Comparator<Map.Entry<String, Map>>() {
				public int compare(Map.Entry<String, Map> a, Map.Entry<String, Map> b) {
					if (b != null && sortOrder.containsKey(b.getKey())) {
						if (a != null && sortOrder.containsKey(a.getKey())) {
							return sortOrder.get(a.getKey()) - sortOrder.get(b.getKey());
						} else {
							return 1;
						}
					} else {
						return -1;
					}
				}
			});

			Map<String, Map> sortedMap = new LinkedHashMap<>();
			for (Map.Entry<String, Map> entry : entries) {
				sortedMap.put(entry.getKey(), entry.getValue());
			}
			mc.put("entity", sortedMap);

			for (Map.Entry<String, Map> cod : mc.entrySet()) {

				String elem = cod.getKey();
				for (Iterator iterator = cod.getValue().entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, Map> entryData = (Map.Entry<String, Map>) iterator.next();

					if (elem == "fieldsMetadata") {
						JsonObject metadata = new JsonObject();

						for (Iterator metadataIterator = entryData.getValue().entrySet().iterator(); metadataIterator.hasNext();) {
							Map.Entry<String, Object> data = (Map.Entry<String, Object>) metadataIterator.next();
							metadata.add(data.getKey(), new JsonPrimitive(data.getValue().toString()));
						}
						fieldsMetadata.add(metadata);
					}
					if (elem == "entity") {
						JsonArray row = new JsonArray();
						for (Iterator rowIterator = entryData.getValue().entrySet().iterator(); rowIterator.hasNext();) {
							Map.Entry<String, Object> data = (Map.Entry<String, Object>) rowIterator.next();
							row.add(new JsonPrimitive(data.getValue().toString()));
						}
						rows.add(row);
					}
				}
			}
			entities.add("fieldsMetadata", fieldsMetadata);
			entities.add("rows", rows);
		} else {
			JsonArray lista = new JsonArray();
			for (Map.Entry<String, Map> cod : mc.entrySet()) {
				JsonObject entity = new JsonObject();
				String descricao = cod.getKey();
				if (tipoAnalise == TipoAnalise.MARCA || tipoAnalise == TipoAnalise.FORNECEDOR_PREFERENCIAL) {
					if (StringUtils.isEmpty(descricao)) {
						// Descriptions are HTML-escaped, and empty ones get an already escaped
						// placeholder.
						descricao = (tipoAnalise == TipoAnalise.MARCA ? "&lt;SEM MARCA&gt;" : "&lt;SEM FORNECEDOR PREFERENCIAL ITEM&gt;");
					} else {
						descricao = descricao.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
					}
				} else if (tipoAnalise == TipoAnalise.GRUPO_PRODUTO) {
					// The description is read from the entry's own map. For product groups this
					// happens only with consolidated data.
					if (!filtersGOL.isDadosOnline()) {
						descricao = (String) mc.get(descricao).get("DESCRGRUPOPROD");
					}
				} else if (tipoAnalise == TipoAnalise.PRODUTO) {
					descricao = (String) mc.get(descricao).get("DESCRPROD");
				}
				entity.add("DESCRICAO", new JsonPrimitive(descricao));
				for (Iterator fieldIterator = cod.getValue().entrySet().iterator(); fieldIterator.hasNext();) {
					Map.Entry entryData = (Map.Entry) fieldIterator.next();
					String fieldName = (String) entryData.getKey();
					// Null values are sent as empty strings.
					Object value = entryData.getValue() != null ? entryData.getValue() : "";
					entity.add(fieldName, new JsonPrimitive(value.toString()));
				}
				lista.add(entity);
			}
			entities.add("entity", lista);
		}
		return entities;
	}
}
