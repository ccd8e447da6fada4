/*
 * Computes contribution-margin figures (revenue, purchases, variable, managerial and fixed cost,
 * margin, profit) and product-turnover figures by assembling native SQL and folding the rows into
 * nested maps or Gson JSON. getMargemContribuicao joins SQL fragments from the build* methods,
 * which read expression fields such as icms, custo and multaCusFix, passes them to loadQueMargem
 * to fill the queMargem.sql template, then picks a row builder by tipoAgrupamento, groupBy and
 * tipoAnalise; the consolidated variant reads TGFMGC instead. processarGastoFixo sums financial
 * and ledger queries for ajustarValor and the daily rateio. inicializarParametros must run before
 * inicializarExpressoes, which reads its fields, and both before any query.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean.TipoAnalise;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import java.sql.ResultSetMetaData;
import java.text.ParseException;
import com.meldaria.util.SQLUtils;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import java.util.Collection;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.jape.dao.EntityDAO;
import java.sql.DatabaseMetaData;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.comissao.ComissaoFormulaHelper;
import java.util.Arrays;

/**
 * Holds mutable per-request state: the mode flags, filtersGOL, jdbc and the SQL fragments built
 * from parameters are read by almost every method. One instance should therefore be configured
 * through its setters before a query method runs.
 */
public class MargemContribuicaoHelper {

	/**
	 * Chooses the shape of a turnover (giro) analysis: which select columns
	 * buildGiroProdutosFields emits, which ORDER BY is appended and which result builder runs. It
	 * is compared with == and used in switch statements, so it must be set before any giro path
	 * runs, since switching on a null enum throws NullPointerException.
	 */
	private TipoAnalise tipoAnalise;

	/**
	 * Supplies joins, WHERE clauses, the online/consolidated choice (isDadosOnline), the
	 * product-group grouping mask and the consolidation configuration. The giro, consolidated and
	 * fixed-cost paths dereference it directly, so it must be set before they run.
	 */
	private FiltersGOL filtersGOL;
    /**
     * When true, purchase TOPs (GOLSINAL = 1) join sales in the query. The build* sums then zero
     * purchase rows through a CASE, VALORCOMPRA is computed instead of a constant 0, and the date
     * expression gains WHEN branches for purchase and purchase-return dates.
     */
    private boolean buscarCompras = false;

	/**
	 * Identifica se deve montar analise ciclo produto
	 */
	private boolean isAnaliseGiroProduto;

	/**
	 * When set, it may rewrite the finished query (editQueryMC) and fill the result itself
	 * (buildResult). loadQueMargem then leaves the ${campos} marker and the GROUP BY for it to
	 * supply.
	 */
	private MargemContribuicaoConfigurable margemContribuicaoConfigurable;

	/**
	 * Recupera as informacoes de margem de contribuicao para os criterios especificados
	 * @param TipoAgrupamento 
	 */
	public Map<String, Map> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipoAgrupamento) throws Exception {
		// Passing a null groupBy makes the query group by the date expression chosen by
		// tipoAgrupamento ("DIA", "MES" or "TOTAL_MC").
		return getMargemContribuicao(config, dtInicial, dtFinal, tipoAgrupamento, null);
	}

	/**
	 * Recupera as informacoes de margem de contribuicao para os criterios especificados
	 * @param TipoAgrupamento 
	 * @param groupBy campo de agrupamento
	 */
	public Map<String, Map> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipoAgrupamento, String groupBy) throws Exception {
		// A LinkedHashMap keeps keys in the order the rows arrive, which is the date ORDER BY
		// added by loadQueMargem, so callers iterate chronologically.
		Map<String, Map> result = new LinkedHashMap();

		// TIPO_DATA_QUERY turns each configured date type into a column expression. Sales, sale
		// returns, purchases and purchase returns can each be dated by a different column.
		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		String dtQueryCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra());
		String dtQueryDevCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra());

		// Dialect 1 cannot use the cost subselect. For every other dialect, custoSubSelect is used
		// in buildCustoGerencial, buildMargem and buildLucro, and loadQueMargem makes the same
		// choice independently.
		boolean usarSubSelect = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1);

		StringBuffer fieldsBuff = new StringBuffer();
		// With a groupBy, the select list starts with the raw grouping columns. A grouping that
		// contains MARCA gets the alias MARCA, e.g. "trim(TGFPRO.MARCA)" becomes
		// "trim(TGFPRO.MARCA) AS MARCA", so the builders can read rs.getString("MARCA").
		if(groupBy != null){
			if(groupBy.contains("MARCA")){
				fieldsBuff.append(groupBy).append(" AS MARCA");
			}else{
				fieldsBuff.append(groupBy);
			}
		}else if ("MES".equals(tipoAgrupamento)) {
			// Sale-return rows (GOLSINAL -1, GOLDEV -1) are dated by the return date column and
			// all other rows by the sale date; truncMonth folds both into one row per month.
			fieldsBuff.append("truncMonth(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
			fieldsBuff.append(" ELSE ").append(dtQuery).append(" END ) AS DATA");
		} else if (config.isConsolidacao()) {
			fieldsBuff.append("onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
			
			if(buscarCompras){
				fieldsBuff.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDevCompra);
				fieldsBuff.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV =  1 THEN ").append(dtQueryCompra);				
			}

			fieldsBuff.append(" ELSE ").append(dtQuery).append(" END ) AS DATA");
			fieldsBuff.append(config.getGroupByFieldsAsString());
			fieldsBuff.append(", COUNT(DISTINCT TGFCAB.NUNOTA) QTDNOTAS");
			fieldsBuff.append(", SUM(ITE.QTDNEG) AS QTDNEG");
			fieldsBuff.append(", SUM(nullvalue(TGFPRO.PESOLIQ, 0) * ITE.QTDNEG) AS PESO");
			fieldsBuff.append(", SUM(nullvalue(TGFPRO.PESOBRUTO, 0) * ITE.QTDNEG) AS PESOBRUTO");
		} else {
			fieldsBuff.append("onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
			fieldsBuff.append(" ELSE ").append(dtQuery).append(" END ) AS DATA");
		}
		// Cost and margin columns are emitted only for date groupings. A non-giro groupBy instead
		// selects GOLSINAL, which loadQueMargem also adds to the GROUP BY, so
		// processMargemContribuicaoGroupBy can tell sale rows from purchase rows.
		if(groupBy == null){
			fieldsBuff.append(", ").append(buildCustoVariavel());
			fieldsBuff.append(", ").append(buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(buildCustoFixo());	
			fieldsBuff.append(", ").append(buildMargem(usarSubSelect));
		}else if(!isAnaliseGiroProduto){
			fieldsBuff.append(", TGFTOP.GOLSINAL ");
		}

		// Giro analyses replace the revenue and profit columns with the turnover set for
		// tipoAnalise. Every other analysis always gets VALORVENDA and LUCRO, plus VALORCOMPRA
		// when purchases are included.
		if(isAnaliseGiroProduto){
			fieldsBuff.append(buildGiroProdutosFields(tipoAgrupamento, groupBy));
		} else {
			fieldsBuff.append(", ").append(buildVenda());
			fieldsBuff.append(", ").append(buildLucro(usarSubSelect));
			if(buscarCompras){
				fieldsBuff.append(", ").append(buildCompra());
			}
		}

		// The margin branch of the consolidation UNION ALL has no RECDESP, PIS or COFINS of its
		// own. Zero constants keep its column set aligned with the two PIS/COFINS branches, which
		// supply real values.
		if (config.isConsolidacao()) {
			fieldsBuff.append(", 0 ").append(" RECDESP ");
			fieldsBuff.append(", 0 ").append(" PIS ");
			fieldsBuff.append(", 0 ").append(" COFINS ");
		}

		// The TGFVAR condition is placed at the template's USOPROD marker. It drops an item when
		// TGFVAR holds a row for the same note with NUNOTAORIG equal to NUNOTA and SEQUENCIAORIG
		// equal to that item's sequence.
		NativeSql sql = loadQueMargem(config, fieldsBuff.toString(), "AND (NOT EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA))", tipoAgrupamento, groupBy);
		
		// Permite dar o Override na QueryMC
		if(margemContribuicaoConfigurable != null){
			margemContribuicaoConfigurable.editQueryMC(sql, config, dtInicial, dtFinal, tipoAnalise, groupBy);
		}

		// These fragments are appended after the "GROUP BY groupBy" that loadQueMargem wrote.
		// TIPO_MOVIMENTO extends the grouping with the year-month, GRAFICO_EVOLUTIVO also orders
		// by it, and the other analyses order by the grouping column.
		if(isAnaliseGiroProduto){
			if(tipoAnalise == TipoAnalise.TIPO_MOVIMENTO){
				sql.getSqlBuf().append(", yearMonth(TGFCAB.DTNEG) ");
			}else if(tipoAnalise == TipoAnalise.GRAFICO_EVOLUTIVO){
				sql.appendSql(" , yearMonth(TGFCAB.DTNEG) ORDER BY yearMonth(TGFCAB.DTNEG) ");
			}else{
				sql.appendSql(" ORDER BY " + groupBy);
			}

			//Agrupa os totais por grupo de produto
			if(tipoAnalise == TipoAnalise.GRUPO_PRODUTO){
				String[] camposGeral = new String[] {
						"VALORCOMPRA",
						"QTDNEGCOMPRA",
						"VALORDEVCOMPRA",
						"QTDDEVCOMPRA",
						"PESOCOMPRA",
						"PESODEVCOMPRA",
						"VALORVENDA",
						"QTDNEGVENDA",
						"VALORDEVVENDA",
						"QTDDEVVENDA",
						"PESOVENDA",
						"PESODEVVENDA"
				};

				// The share of active customers served: distinct partners divided by active
				// customer partners, times 100. For example, 25 distinct partners out of 200
				// active customers gives 12.5; the * 1.0 keeps the division from being integer
				// division.
				String resultColumns = " (COUNT(DISTINCT CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES ";
				groupVendasGrupoGiroProdutos(sql, filtersGOL.getAgrupamentoMascara(), camposGeral, resultColumns);
			}
		}

		try {
			// DTINI is moved to the start of the first day and DTFIN to the end of the last day,
			// so movements at any time on either boundary day are included.
			sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtInicial.getTime())));
			sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFinal));
			// COMTGFDIN is driven by the same parameter that inicializarParametros negates into
			// paramSemTGFDIN.
			sql.setNamedParameter("COMTGFDIN", MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N");


			if(isAnaliseGiroProduto){
				// The giro builders read the rows twice (a totals pass, then beforeFirst and a
				// detail pass), which needs a scrollable result set.
				sql.setScrollableResult(true);
			}
			ResultSet rset = sql.executeQuery();
			if (isAnaliseGiroProduto) {
				// Chart and movement-type analyses use their own builders. Group, brand, product
				// and supplier analyses share buildGiroProdutosResultSet, which picks the key
				// column from groupBy.
				switch(tipoAnalise){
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
			} else if(margemContribuicaoConfigurable != null){
				// Permite dar o Override no BuildResult
				margemContribuicaoConfigurable.buildResult(result, rset, dtInicial, dtFinal, config, tipoAnalise, groupBy);
			} else if ("TOTAL_MC".equals(tipoAgrupamento)) {
				double custoVariavel = 0.0;
				double custoMercadoriaVendida = 0.0;
				double participacaoGastoFixo = 0.0;
				double faturamento = 0.0;
				double lucro = 0.0;
				double margemContribuicao = 0.0;

				while (rset.next()) {
					custoVariavel += rset.getDouble("CUSTOVARIAVEL");
					custoMercadoriaVendida += rset.getDouble("CUSTOGERENCIAL");
					margemContribuicao += rset.getDouble("MARGEMCONTRIB");
					faturamento += rset.getDouble("VALORVENDA");
					participacaoGastoFixo += rset.getDouble("PARTCUSTOFIXO");

					lucro += rset.getDouble("LUCRO");
				}

				// Both adjustments receive the same summed revenue and margin, so profit equals
				// margin minus the fixed-cost share that the second call returns.
				lucro = ajustarValor(config, dtInicial, dtFinal, faturamento, margemContribuicao, lucro, true);
				participacaoGastoFixo = ajustarValor(config, dtInicial, dtFinal, faturamento, margemContribuicao, participacaoGastoFixo, false);

				Map<String, Double> data = new HashMap<String, Double>();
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
			}else if(groupBy != null) {
				processMargemContribuicaoGroupBy(config, dtInicial, dtFinal, result, rset,groupBy);
			}
		} finally {
			// Runs on success and on exception, so the statement and result set are released in
			// both cases.
			NativeSql.releaseResources(sql);
		}

		return result;
	}
	
	
	/**
	 * Builds grid JSON for a turnover analysis. Rows come from the live query when isDadosOnline
	 * is true and from the consolidated table otherwise. TIPO_MOVIMENTO yields "fieldsMetadata"
	 * plus positional "rows"; every other analysis yields an "entity" array of objects, each with
	 * a DESCRICAO.
	 */
	public JsonObject getGiroProdutosGrid(BigDecimal codUsu, Timestamp dtInicial, Timestamp dtFinal, String groupBy) throws Exception{
		GerenteOnLineConfig golConfig = GerenteOnLineConfig.buildConfig(codUsu);
		JsonObject entities = new JsonObject();
		Map<String, Map> mc = null;

		if (filtersGOL.isDadosOnline()) {
			// An empty tipoAgrupamento lets groupBy alone drive the grouping.
			mc = getMargemContribuicao(golConfig, dtInicial, dtFinal, "", groupBy);
		} else {
			mc = getMargemContribuicaoConsolidada(dtInicial,dtFinal, codUsu, groupBy);
		}

		if(tipoAnalise == TipoAnalise.TIPO_MOVIMENTO){

			JsonArray fieldsMetadata = new JsonArray();
			JsonArray rows = new JsonArray();

			// Both movement-type builders store the per-TIPMOV rows under "entity", so this lookup
			// finds them.
			List<Entry<String, Map>> entries = new ArrayList<Entry<String, Map>>(mc.get("entity").entrySet());
			// Movement letters sort by this fixed rank (O=1 through D=6), so D lands after O. A
			// key missing from the table compared with a known one is placed after it.
			final Map<String, Integer> sortOrder = new HashMap<String, Integer>();
			sortOrder.put("O", 1);
			sortOrder.put("C", 2);
			sortOrder.put("E", 3);
			sortOrder.put("P", 4);
			sortOrder.put("V", 5);
			sortOrder.put("D", 6);

			Collections.sort(entries, new Comparator<Map.Entry<String, Map>>() {
				public int compare(Map.Entry<String, Map> a, Map.Entry<String, Map> b) {

					if (b != null && sortOrder.containsKey(b.getKey())) {
						if(a != null && sortOrder.containsKey(a.getKey())){
							return sortOrder.get(a.getKey()) - sortOrder.get(b.getKey());
						}else{
							return 1;
						}
					} else {
						return -1;
					}
				}
			});

			// Collections.sort only orders the list, so the entries are copied into a new
			// LinkedHashMap to make the map iterate in the sorted order.
			Map<String, Map> sortedMap = new LinkedHashMap<String, Map>();
			for (Entry<String, Map> entry : entries) {
				sortedMap.put(entry.getKey(), entry.getValue());
			}

			mc.put("entity", sortedMap);

			// Metadata maps become JSON objects and entity maps become arrays. Each row's values
			// follow its map's insertion order, which the builders set from the metadata column
			// order.
			for(Entry<String, Map> cod : mc.entrySet()){
				String elem = cod.getKey();
				for(Entry<String, Map> entEntidade : ((Map<String, Map>) cod.getValue()).entrySet()){
					if(elem == "fieldsMetadata"){
						JsonObject metadata = new JsonObject();
						for(Entry<String, Object> data : ((Map<String, Object>) entEntidade.getValue()).entrySet()){
							metadata.add(data.getKey(), new JsonPrimitive(data.getValue().toString()));
						}
						fieldsMetadata.add(metadata);
					}
					if(elem == "entity"){
						JsonArray row = new JsonArray();
						for(Entry<String, Object> data : ((Map<String, Object>) entEntidade.getValue()).entrySet()){
							row.add(new JsonPrimitive(data.getValue().toString()));
						}
						rows.add(row);
					}
				}
			}

			entities.add("fieldsMetadata",fieldsMetadata);
			entities.add("rows",rows);

		}else{
			JsonArray lista = new JsonArray();

			for(Entry<String, Map> cod : mc.entrySet()){
				JsonObject entity = new JsonObject();

				String descricao = cod.getKey();
				// Brand and preferred-supplier keys are escaped so the grid shows < and > as text.
				// An empty key gets a placeholder that is already escaped.
				if(tipoAnalise == TipoAnalise.MARCA || tipoAnalise == TipoAnalise.FORNECEDOR_PREFERENCIAL){
					if(StringUtils.isEmpty(descricao)){
						descricao = tipoAnalise == TipoAnalise.MARCA ? "&lt;SEM MARCA&gt;" : "&lt;SEM FORNECEDOR PREFERENCIAL ITEM&gt;";
					}else{
						descricao = descricao.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
					}
				}else{
					// Online group keys are already the group description, while the consolidated
					// builder keys by CODGRUPOPROD, so only the consolidated case looks up
					// DESCRGRUPOPROD. Both product builders key by CODPROD, so DESCRPROD is always
					// looked up.
					if(tipoAnalise == TipoAnalise.GRUPO_PRODUTO){
						if(!filtersGOL.isDadosOnline()){
							//Consolidado
							descricao = (String) mc.get(descricao).get("DESCRGRUPOPROD");
						}
					}else if(tipoAnalise == TipoAnalise.PRODUTO){
						descricao = (String) mc.get(descricao).get("DESCRPROD");
					}
				}

				entity.add("DESCRICAO", new JsonPrimitive(descricao));

				// Every field of the row is copied as a string, with null values written as "".
				for(Entry entEntidade : ((Map<?, ?>) cod.getValue()).entrySet()){
					String fieldName = (String) entEntidade.getKey();
					Object value = entEntidade.getValue() != null ? entEntidade.getValue() : "";
					entity.add(fieldName, new JsonPrimitive(value.toString()));
				}
				lista.add(entity);
			}

			entities.add("entity", lista);
		}
		
		return entities;
	}
	
	/**
	 * Builds chart JSON with one row per movement type and month. ANOMES is reformatted from
	 * yyyyMM to MMM/yyyy. A copy of each row is kept so that, when the previous-year option is on,
	 * its VLRTOTAL can be replaced by a figure queried again for the matching earlier month.
	 */
	public JsonObject getGiroProdutosChart(BigDecimal codUsu, Timestamp dtInicial, Timestamp dtFinal, String groupBy) throws Exception{
        
        GerenteOnLineConfig golConfig = GerenteOnLineConfig.buildConfig(codUsu);
        
        JsonArray rows = new JsonArray();
        JsonArray rowsLastYear = new JsonArray();
        
        Map<String, Map> mc = null;

        if (filtersGOL.isDadosOnline()) {
            mc = getMargemContribuicao(golConfig, dtInicial, dtFinal, "", groupBy);
        } else {
            mc = getMargemContribuicaoConsolidada(dtInicial,dtFinal, codUsu, groupBy);
        }
        
        // Both formats use the default locale, so the MMM month abbreviation produced here parses
        // back with the "dd/MMM/yyyy" format further down.
        DateFormat mmmyyyy = new SimpleDateFormat("MMM/yyyy");
        DateFormat yyyyMM = new SimpleDateFormat("yyyyMM");
        
        
        for(Entry<String, Map> entities : mc.entrySet()){
            
            for(Entry entity : ((Map<?, ?>) entities.getValue()).entrySet() ){

                Map<String, Object> fields = (Map) entity.getValue();
    
                JsonObject row = new JsonObject();
                JsonObject rowLastYear = new JsonObject();
                for(Entry field : fields.entrySet() ){
    
                    String fieldName = (String) field.getKey();
                    Object value = field.getValue();
                    if("ANOMES".equals(fieldName)){
                        value =  mmmyyyy.format(yyyyMM.parse((String) value));
                    }
    
                    row.add(fieldName, new JsonPrimitive(value.toString()));
                    
                    rowLastYear.add(fieldName, new JsonPrimitive(value.toString()));
    
                }
    
                rows.add(row);
                
                rowsLastYear.add(rowLastYear);
                
            }
                
        }
        
        JsonObject result = new JsonObject();
        result.add("rows", rows);
        
        if(filtersGOL.isMostrarResultadoAnoAnterior()){
            
            for(int i = 0; i < rowsLastYear.size(); i++){
                
                SimpleDateFormat format = new SimpleDateFormat("dd/MMM/yyyy");
    
                // JsonElement.toString keeps the surrounding quotes of a string primitive, so they
                // are stripped before "01/" is prepended to make a parseable first day of the
                // month.
                Date data = format.parse("01/" + rowsLastYear.get(i).getAsJsonObject().get("ANOMES").toString().replace("\"", ""));
                
                //Recupera o resultado do ano anterior
                
                String vlrTotal = "0.0";
                
                // The date is moved back by TimeUtils.add, and the query runs again from that
                // instant to TimeUtils.getMonthEnd of the same month.
                data = new Date(TimeUtils.add(data.getTime(), -1, 1));
                Timestamp dataIni = new Timestamp(data.getTime());
                Timestamp dataFim = new Timestamp(TimeUtils.getMonthEnd(data.getTime()));
                
                if (filtersGOL.isDadosOnline()) {
                    mc = getMargemContribuicao(golConfig, dataIni, dataFim, "", groupBy);
                } else {
                    mc = getMargemContribuicaoConsolidada(dataIni ,dataFim, codUsu, groupBy);
                }
                
                // Only the first entity's VLRTOTAL is taken. If the earlier period returns no
                // rows, the value stays "0.0".
                if(mc.get("entity").size() > 0 ) {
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
	 * Maps a TIPMOV code to its display description. When a code has no entry, the raw code is
	 * shown instead.
	 */
	private static final Map<String, String> tipoMovimento;

	/**
	 * Maps the fixed movement-type metric columns to display names. Membership decides whether a
	 * result column is treated as a metric, as opposed to a year-month column.
	 */
	private static final Map<String, String> fieldDesempProd;

	/**
	 * Returns a select-list fragment that starts with ", " and depends only on tipoAnalise. Chart
	 * and movement-type analyses use the gross item value (VCA.INDITENSBRUTO). The default branch
	 * splits quantities, values and weights across the four sign pairs of GOLSINAL and GOLDEV.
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
				// These zero placeholders make the derived columns appear in the result set
				// metadata, so getDetalhesGiroMetadata lists them. buildDetalhesGiroResultSet then
				// computes their values in Java.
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
				// Purchase values use the net item value. Sale values are also multiplied by a
				// CASE that yields 0 on bonus TOPs, so free goods add quantity but no revenue.
				String compra = processImpostoRetidoNota(String.format(" %s ", "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)"));

				String venda = processImpostoRetidoNota(String.format(" %s * %s ", "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));

				// GOLSINAL 1 with GOLDEV 1 is a purchase and with GOLDEV -1 a purchase return;
				// GOLSINAL -1 with GOLDEV 1 is a sale and with GOLDEV -1 a sale return. This
				// matches the labels in adicionarFiltroPersonalizadoComprasVendasComData.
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

				// QTDPARCATEND counts distinct partners in the group. groupVendasGrupoGiroProdutos
				// replaces this exact text when it re-aggregates groups.
				fieldsBuff.append(", COUNT(DISTINCT TGFCAB.CODPARC) AS QTDPARCATEND");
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
	 * Consolidated counterpart of buildGiroProdutosFields over the pre-aggregated TGFMGC rows. It
	 * has no leading comma because getMargemContribuicaoConsolidada adds the separator. Return
	 * sums multiply VALORVENDA by GOLDEV (-1 on those rows), so a stored -150 becomes 150. Note
	 * counts are 0 because buildDetalhesGiroResultSetConsolidado fills them from a separate query.
	 */
	private StringBuffer buildGiroProdutosFieldsConsolidado() {
		StringBuffer fieldsBuff = new StringBuffer();
		switch (tipoAnalise) {
			case GRAFICO_EVOLUTIVO : {
				fieldsBuff.append(" TGFTOP.TIPMOV ");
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
	 * Makes two passes over a scrollable result. The first pass sums the four value columns; after
	 * beforeFirst, the second builds one map per row with every metric and its share of those
	 * totals. The key depends on the grouping column: product code, brand, group description or
	 * supplier name, otherwise null. A later row with the same key replaces the earlier one.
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

			if (groupBy.indexOf("CODPROD") > -1) {
				data.put("CODIGO", rs.getLong("CODPROD"));
				data.put("DESCRPROD", rs.getString("DESCRPROD"));
				KeyDescription = rs.getString("CODPROD");
			} else if (groupBy.indexOf("MARCA") > -1) {
				data.put("CODIGO", null);
				KeyDescription = rs.getString("MARCA");
			} else if (groupBy.indexOf("CODGRUPOPROD") > -1) {
				// With a group mask configured, the code is formatted and cut to the length of the
				// user's grouping mask. For example, a formatted code 01.02.003 with a
				// five-character grouping mask gives 01.02.
				BigDecimal key = rs.getBigDecimal("CODGRUPOPROD");
				String maskedKey = key.toString();
				if (mascaraGrupo != null) {

					maskedKey = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo, rs.getBigDecimal("CODGRUPOPROD"));
					if (filtersGOL != null && filtersGOL.getAgrupamentoMascara() != null && maskedKey.length() >= filtersGOL.getAgrupamentoMascara().length()) {
						maskedKey = maskedKey.substring(0, filtersGOL.getAgrupamentoMascara().length());
					}
				}

				data.put("CODIGO", maskedKey);
				KeyDescription = rs.getString("DESCRGRUPOPROD");
			} else if (groupBy.indexOf("CODPARCFORN") > -1) {
				data.put("CODIGO", rs.getLong("CODPARCFORN"));
				// getLong returns 0 for SQL NULL, so wasNull turns a product with no preferred
				// supplier into a null CODIGO instead of 0.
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

			// getPercentage returns 0.0 when a total is zero. For example, a sale value of 250
			// against a total of 1000 gives 25.0.
			data.put("PERCVALORCOMPRA", getPercentage((Double) data.get("VALORCOMPRA"), totalVlrCompra));
			data.put("PERCDEVCOMPRA", getPercentage((Double) data.get("VALORDEVCOMPRA"), totalDevCompra));
			data.put("PERCVALORVENDA", getPercentage((Double) data.get("VALORVENDA"), totalVlrVenda));
			data.put("PERCDEVVENDA", getPercentage((Double) data.get("VALORDEVVENDA"), totalDevVenda));

			result.put(KeyDescription, data);
		}
	}

	/**
	 * Produces one row per movement type, with fixed metrics plus one column per year-month. The
	 * first pass collects the overall value and note totals and the quantity per TIPMOV. The
	 * second pass merges all rows of a TIPMOV, adding each row's VLRTOTAL to its own month column
	 * and accumulating sums and shares.
	 */
	private void buildDetalhesGiroResultSet(Map<String, Map> result, ResultSet rs) throws Exception {
		Map<String, Object> fieldsMetadata = getDetalhesGiroMetadata(rs);
		Map<String, Object> entity = new LinkedHashMap<String, Object>();

		Double vlrTotal = 0.0;
		Double totalQtdNotas = 0.0;
		Map<String, Double> qtdNegPorTipMov = new HashMap<String, Double>();

		// getDetalhesGiroMetadata has already walked to the end to find the months, so the cursor
		// must be rewound before the totals pass.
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

			// Starting from the TIPMOV's previously merged map lets sums, shares and month columns
			// accumulate across that movement's month rows.
			if (entity.containsKey(fieldName)) {
				data.putAll((Map) entity.get(fieldName));
			}

			// Metrics are computed in metadata order, which follows the select order built by
			// buildGiroProdutosFields. VLRTOTAL, QTDNOTAS, PESOBRUTO and PESOLIQ are therefore
			// already updated for this row when the averages after them are computed.
			for (Map.Entry<String, Object> field : fieldsMetadata.entrySet()) {
				String column = field.getKey();

				if (fieldDesempProd.containsKey(column)) {
					if (column.equals("TIPMOV")) {
						data.put(column, fieldName);
					} else if (column.equals("DESCTIPMOV")) {
						data.put(column, (tipoMovimento.containsKey(fieldName)) ? (String) tipoMovimento.get(fieldName) : fieldName);
					} else if (column.equals("PERCTIPMOV")) {
						// Each row adds its own share, so the shares add up per movement. For
						// example, rows of 300 and 200 against a total of 1000 give 30 + 20 = 50.
						data.put(column, getDouble(data, column) + getPercentage(rs.getDouble("VLRTOTAL"), vlrTotal));
					} else if (column.equals("PERCQTDNOTAS")) {
						data.put(column, getDouble(data, column) + getPercentage(rs.getDouble("QTDNOTAS"), totalQtdNotas));
					} else if (column.equals("VLRMEDIO")) {
						data.put(column, getAverage(data, "VLRTOTAL", "QTDNOTAS"));
					} else if (column.equals("QTDNEGMEDIA")) {
						// The guard reads only the current row's note count, while the division
						// uses the count accumulated so far. When this row has no notes, 0 is
						// stored.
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
						// Average value per note divided by the movement's total quantity over the
						// whole result. A total quantity of zero yields 0.
						if (qtdNegPorTipMov.get(fieldName) != 0.0) {
							data.put(column, getDouble(data, "VLRMEDIO") / qtdNegPorTipMov.get(fieldName));
						} else {
							data.put(column, 0);
						}
					} else {
						// Any other fixed metric column is a plain running sum of the row values.
						data.put(column, getDouble(data, column) + rs.getDouble(column));
					}
				} else if (column.equals(anoMes)) {
					// Month columns hold the movement's VLRTOTAL for that month. Month columns not
					// matching this row keep their current value or become 0.0.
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

    /**
     * Consolidated movement-type detail. The note counts come from a live query, because the
     * TGFMGC select provides 0 for QTDNOTAS. Values per TIPMOV and month are collected in a side
     * map, and months are queued to become columns only after the loop. Averages and shares are
     * derived at the end from the totals instead of row by row.
     */
    private void buildDetalhesGiroResultSetConsolidado(Map<String, Map> result, GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, ResultSet rs) throws Exception {
        Map<String, Object> fieldsMetadata = getDetalhesGiroMetadataConsolidado(rs);
        Map<String, Object> entity = new LinkedHashMap<>();
        Double vlrTotal = 0.0;
        Long qtdNotasTotal = 0L;
        List<Object> metaDataMesesVlrTotal = new ArrayList<>();
        Map<String, Map<String, Double>> mapTipoMovimentoVlrTotalMes = new HashMap<>();
        Map<String, Long> mapTipoMovimentoQtdNotas = new HashMap<>();
        // Runs the separate note-count query before reading rows. It fills
        // mapTipoMovimentoQtdNotas and returns the sum used as the PERCQTDNOTAS base.
        qtdNotasTotal = this.buildDetalhesGiroQtdNotasConsolidado(config, dtIni, dtFim, mapTipoMovimentoQtdNotas);

        while(rs.next()) {
            Map<String, Object> columnMap = new LinkedHashMap<>();
            String anoMes = rs.getString("ANOMES");
            // fieldsMetadata gains month keys only after the loop, so months seen here are queued
            // in metaDataMesesVlrTotal for sorting.
            if (!fieldsMetadata.containsKey(anoMes)) {
                columnMap = new HashMap<>();
                columnMap.put("name", anoMes);
                columnMap.put("userType", "F");
                metaDataMesesVlrTotal.add(columnMap);
            }

            Map<String, Object> entityData = new LinkedHashMap<>();
            String tipMov = rs.getString("TIPMOV");
            if (entity.containsKey(tipMov)) {
                entityData.putAll((Map) entity.get(tipMov));
            }

            Map<String, Double> vlrTotalMes = mapTipoMovimentoVlrTotalMes.get(tipMov);
            if (vlrTotalMes == null) {
                vlrTotalMes = new HashMap<>();
                mapTipoMovimentoVlrTotalMes.put(tipMov, vlrTotalMes);
            }

            // Creates the month bucket at 0.0 the first time a TIPMOV and month pair appears, so
            // the addition below has a base value.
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

            // QTDNEGTOTAL is accumulated even when it is not a metadata column, because the
            // averages below need it. It is removed again before the result is returned.
            entityData.put("QTDNEGTOTAL", this.getDouble(entityData, "QTDNEGTOTAL") + rs.getDouble("QTDNEGTOTAL"));
            entity.put(tipMov, entityData);
        }

        // Derives note counts, averages and shares from each TIPMOV's totals. For example,
        // VLRTOTAL 1200 with 4 notes and quantity 60 gives VLRMEDIO 300, QTDNEGMEDIA 15 and
        // VLRMEDIOUNI 5; with 10 notes overall, PERCQTDNOTAS is 40.
        for (String key : entity.keySet()) {
            Map<String, Object> rowData = (Map) entity.get(key);
            if (qtdNotasTotal.longValue() != 0L) {
                Long qtdNotas = mapTipoMovimentoQtdNotas.containsKey(key) ? mapTipoMovimentoQtdNotas.get(key).longValue() : 0L;
                rowData.put("QTDNOTAS", qtdNotas);
                rowData.put("PERCQTDNOTAS", qtdNotas.longValue() * 100.0 / qtdNotasTotal.longValue());
                if (qtdNotas.longValue() != 0L) {
                    Double valorMedio = (Double) rowData.get("VLRTOTAL") / qtdNotas.longValue();
                    Double qtdNegTotal = (Double) rowData.get("QTDNEGTOTAL");
                    rowData.put("VLRMEDIO", valorMedio);
                    rowData.put("QTDNEGMEDIA", qtdNegTotal / qtdNotas.longValue());
                    Double pesoBruto = (Double) rowData.get("PESOBRUTO");
                    // A per-weight or per-unit average is written only when its divisor is present
                    // and non-zero; otherwise the accumulated value stays.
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
        DateFormat dfmmmyyyy = new SimpleDateFormat("MMM/yyyy");
        // Sorts the queued months chronologically by parsing their yyyyMM names. A name that fails
        // to parse compares as equal.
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
        // Month columns are numbered after the fixed ones; because of the +1 and the
        // pre-increment, with 12 fixed columns the first month gets order 14.
        int order = fieldsMetadata.keySet().size() + 1;

        for (Object value : metaDataMesesVlrTotal) {
            HashMap<String, Object> metaDataMesVlrTotal = (HashMap) value;
            metaDataMesVlrTotal.put("description", dfmmmyyyy.format(df.parse((String) metaDataMesVlrTotal.get("name"))));
            ++order;
            metaDataMesVlrTotal.put("order", order);
            fieldsMetadata.put((String) metaDataMesVlrTotal.get("name"), metaDataMesVlrTotal);

            // Every movement type receives every month column, with 0.0 where it had no value, so
            // all rows have the same columns.
            for (String tipMov : entity.keySet()) {
                Map<String, Object> entityMap = (Map) entity.get(tipMov);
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
     * Counts distinct notes per TIPMOV with a live query built by loadQueMargem, records each
     * count in the supplied map and returns their sum. usaTabelaConsolidada is switched off only
     * while the SQL is built, then switched back on, because the caller runs on the consolidated
     * table.
     */
    private Long buildDetalhesGiroQtdNotasConsolidado(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, Map<String, Long> mapTipoMovimentoQtdNotas) throws Exception {
        this.filtersGOL.setUsaTabelaConsolidada(false);
        NativeSql sql = this.loadQueMargem(config, "TGFTOP.TIPMOV, COUNT (DISTINCT TGFCAB.NUNOTA) AS QTDNOTAS", "AND (NOT EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA))", null, "TGFTOP.TIPMOV");
        this.filtersGOL.setUsaTabelaConsolidada(true);

        Long qtdNotasTotal = 0L;
        try {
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

    /**
     * Chart rows keyed by TIPMOV plus year-month, e.g. "V_" followed by yyyyMM. The DESCTIPMOV
     * column holds the raw TIPMOV code (see buildGiroProdutosFields), which is mapped to its
     * description here. The rewind requires the scrollable result set.
     */
    private void buildGraficoEvolutivoResultSet(Map<String, Map> result, ResultSet rs, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        Map<String, Object> entity = new LinkedHashMap<>();
        rs.beforeFirst();

        while(rs.next()) {
            Map<String, Object> data = new LinkedHashMap<>();
            String fieldName = rs.getString("DESCTIPMOV");
            String anoMes = rs.getString("ANOMES");
            data.put("TIPMOV", fieldName);
            data.put("DESCTIPMOV", tipoMovimento.containsKey(fieldName) ? (String) tipoMovimento.get(fieldName) : fieldName);
            data.put("ANOMES", rs.getString("ANOMES"));
            data.put("VLRTOTAL", rs.getDouble("VLRTOTAL"));
            entity.put(fieldName + '_' + anoMes, data);
        }

        result.put("entity", entity);
    }

    /**
     * Consolidated chart rows keyed the same way. Here the select exposes the code as TIPMOV, and
     * one forward pass is enough.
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
     * Lists the result columns found in fieldDesempProd, with their display name, user type and
     * column index as order. It then scans the rows and adds each new ANOMES as a numeric column
     * named by yyyyMM and described as MMM/yyyy, leaving the cursor at the end.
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
                // After the column loop, i equals the column count plus one. With 15 columns the
                // first month therefore gets order 17.
                ++i;
                data.put("order", i);
                fieldsMetadata.put(columnLabel, data);
            }
        }

        return fieldsMetadata;
    }

    /**
     * Consolidated variant that lists only the fixed metric columns; the caller adds the month
     * columns. QTDNOTAS is forced to "I" because the caller later replaces it with Long counts
     * from the live query.
     */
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

    /**
     * Maps a java.sql.Types code to a user type. Tiny and small integers are "F" when they have a
     * scale or are exposed as Double, otherwise "I". NUMERIC, DECIMAL, INTEGER, FLOAT and DOUBLE
     * follow the same rule, except that a BigDecimal on consolidated data is always "F". DATE,
     * TIME and TIMESTAMP give "H", and anything else gives "S".
     */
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

    /**
     * Re-aggregates product-group turnover to the level of the grouping mask. When the grouping
     * has fewer levels than the full mask, the inner query is regrouped per group and partner,
     * then wrapped in a query that climbs the group tree through CODGRUPAI. The replaced texts
     * must match exactly what buildGiroProdutosFields and the template produce.
     */
    private void groupVendasGrupoGiroProdutos(NativeSql sql, String agrupamentoGrupoProduto, String[] sumColumns, String resultColumns) throws Exception {
        String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
        int counterNiveisMascara = BuilderHierarqUtil.buildMascara(mascaraGrupoProduto).length;
        int counterNiveisAgrupamento = agrupamentoGrupoProduto != null ? BuilderHierarqUtil.buildMascara(agrupamentoGrupoProduto).length : 0;
        // Equal level counts mean the rows are already at the requested level, so the query is
        // left untouched. A null grouping mask counts as zero levels.
        if (counterNiveisMascara != counterNiveisAgrupamento) {
            if (this.filtersGOL.isDadosOnline()) {
                // The distinct-partner count is replaced by the raw partner column, and the
                // partner is added to the GROUP BY. This lets the wrapper count distinct partners
                // across the merged subgroups instead of adding per-subgroup counts.
                StringUtils.replaceString("COUNT(DISTINCT TGFCAB.CODPARC) AS QTDPARCATEND", "TGFCAB.CODPARC", sql.getSqlBuf());
                StringUtils.replaceString("GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFCAB.CODPARC", sql.getSqlBuf());
            } else {
                StringUtils.replaceString("COUNT(DISTINCT TGFMGC.CODPARC) AS QTDPARCATEND", "TGFMGC.CODPARC", sql.getSqlBuf());
                StringUtils.replaceString("GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFMGC.CODPARC", sql.getSqlBuf());
            }

            StringUtils.replaceString("ORDER BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "", sql.getSqlBuf());
            // For example, a 4-level mask grouped at 2 levels gives 2 joins and the expression
            // nullValue(G3.CODGRUPOPROD, nullValue(G2.CODGRUPOPROD, X.CODGRUPOPROD)): the
            // grandparent of the item's group, falling back to lower levels when an ancestor is
            // missing.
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
            // G1 is the item's own group and each G(i+1) is the parent of G(i), so the join chain
            // has one table per level climbed.
            sqlWrapper.append(" LEFT JOIN TGFGRU G1 ON (G1.CODGRUPOPROD = X.CODGRUPOPROD) ");

            for(int i = 1; i <= numeroJoins; ++i) {
                sqlWrapper.append("  LEFT JOIN TGFGRU G").append(i + 1).append(" ON (G").append(i + 1).append(".CODGRUPOPROD = G").append(i).append(".CODGRUPAI)");
            }

            sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(",").append(groupByDesc);
            sqlWrapper.append(" ORDER BY ").append(groupByCodigo);
            sql.resetSqlBuf();
            sql.getSqlBuf().append(sqlWrapper);
        }
    }

    /**
     * A missing field counts as 0.0. A present field must hold a Double, because of the cast.
     */
    private Double getDouble(Map<String, Object> data, String field) {
        return data.containsKey(field) ? (Double) data.get(field) : 0.0;
    }

    /**
     * A null or zero total yields 0.0 instead of a division by zero.
     */
    private Double getPercentage(Double value, Double total) {
        if (total != null && total != 0.0) {
            return value / total * 100.0;
        } else {
            return 0.0;
        }
    }

    /**
     * Returns 0.0 when either operand is zero; for example, 900 over 3 gives 300.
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

    /**
     * 0 takes the fixed cost as a percentage of each item's value, inside the SQL through
     * multaCusFix. Any value above 0 takes it from processarGastoFixo and spreads it through
     * ajustarValor or calculaRateioGastoFixoDia. 1 also moves the fixed-cost period back by a
     * month in executeQueDistGastoFixo. It is overwritten from the consolidation configuration
     * when one is present.
     */
    private BigDecimal paramTipoCustoFixo;

    /**
     * Chooses how the fixed cost is spread: 0 proportionally to revenue, 1 and 2 as an equal daily
     * share, where 2 counts only business days and gives other days 0. It is overwritten from the
     * consolidation configuration when one exists.
     */
    private BigDecimal paramRateio;

    /**
     * An SQL fragment beginning with AND that limits turnover queries to the selected drill-down.
     * It is reset to "" on every call to setFiltroDesempenhoProdutos and appended by both the live
     * and the consolidated query.
     */
    private String filtroDesempenhoProdutos;

    /**
     * Fixed-cost totals from processarGastoFixo. Each category total (common, service, own
     * manufacture, others) is the sum of its fixed-cost, depreciation and provision parts, and
     * totalPontoEquilibrio is the sum of all of them.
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
     * Turns the analysis type and the selected code into a WHERE fragment. Numeric codes go
     * through toNumeroSql and text codes have their single quotes doubled. An empty analysis type,
     * or MARCA without a code, leaves the filter empty. An unknown type name makes valueOf throw
     * IllegalArgumentException.
     */
    public void setFiltroDesempenhoProdutos(String tipoAnalise, String codigoTipoAnalise, String agrupador, String codigoAgrupador) throws Exception {
        filtroDesempenhoProdutos = "";
        if(StringUtils.isEmpty(tipoAnalise) || ("MARCA".equals(tipoAnalise) && (StringUtils.isEmpty(codigoTipoAnalise)))) {
            return;
        }

        switch (VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise)) {
            case TIPO_MOVIMENTO:
                // A movement-type drill-down can also be limited by the group the user came from:
                // brand, preferred supplier, product group, or otherwise a product code, read from
                // TGFPRO online and from TGFMGC on consolidated data.
                filtroDesempenhoProdutos = "AND TGFTOP.TIPMOV IN (" + toListaLiteraisSql(codigoTipoAnalise) + ")";
                if(agrupador != null) {
                    if ("MARCA".equals(agrupador)) {
                        // The "SEM MARCA" placeholder shown by the grid is matched as a blank or
                        // null brand.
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
                        // Leading zeros are stripped first, then dots, so "01.02" becomes "102".
                        // The BETWEEN bounds come from filtersGOL's synthetic group prefixes for
                        // that number.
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
                // Brands match by containment through LIKE. The code is first passed through
                // StringUtils.replaceHtmlEntities, since the grid sends brand descriptions with <
                // and > escaped.
                if(!StringUtils.isEmpty(codigoTipoAnalise) && !codigoTipoAnalise.contains("SEM MARCA")) {
                    filtroDesempenhoProdutos = "AND TGFPRO.MARCA LIKE '%" + StringUtils.replaceHtmlEntities(codigoTipoAnalise).replace("'", "''") + "%'";
                }else {
                    filtroDesempenhoProdutos = "AND nullValue(trim(TGFPRO.MARCA),' ') = ' '";
                }
                break;
            case GRUPO_PRODUTO:
                String grupo = codigoTipoAnalise.replaceAll("^0*", "").replace(".", "");
                filtroDesempenhoProdutos = " AND TGFPRO.CODGRUPOPROD BETWEEN " + filtersGOL.getPrefixoGrupoProdutoSintetico(new BigDecimal(grupo)) + " AND " + filtersGOL.getPrefixoFinGrupoProdutoSintetico(new BigDecimal(grupo));
                break;
            case FORNECEDOR_PREFERENCIAL:
                // A null supplier code selects products that have no preferred supplier.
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

    /**
     * Only a parsed BigDecimal reaches the SQL text: "  0042 " becomes "42" and "1E+3" becomes
     * "1000". Text that is not numeric throws NumberFormatException.
     */
    private static String toNumeroSql(String valor) {
        return new BigDecimal(valor.trim()).toPlainString();
    }

    /**
     * Splits on commas, trims each item, removes one pair of surrounding quotes and doubles any
     * inner quote before quoting the item again. For example, V, 'D', O'X becomes 'V','D','O''X'.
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
     * Fills one map per grouping key. Sale rows give FATURAMENTO and LUCRO, purchase rows give
     * COMPRA, and both sign rows of the same key merge into one map. A giro analysis is handed to
     * the consolidated builders instead.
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

            Map<String, Double> data = result.get(key);
            if (data == null) {
                data = new HashMap<>();
            }

            // Without purchases every row is a sale, and GOLSINAL is never read, so a query
            // without that column still works.
            boolean isVenda = !buscarCompras || rset.getInt("GOLSINAL") == -1;
            // Consolidated rows carry purchase values in the VALORVENDA column. Live rows read the
            // separate VALORCOMPRA column built by buildCompra.
            if (!filtersGOL.isDadosOnline()) {
                if (isVenda) {
                    data.put("FATURAMENTO", faturamento);
                    data.put("LUCRO", lucro);
                } else {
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
     * Single-pass consolidated counterpart of buildGiroProdutosResultSet. Each row's values are
     * stored under its grouping key while the four value totals accumulate. A second loop then
     * writes each key's share of those totals, skipping any total that is zero.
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
            // Products are keyed by code, brands by name, suppliers by name and groups by code. A
            // product-group row also keeps DESCRGRUPOPROD, which getGiroProdutosGrid shows as the
            // description.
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

        for (String keyDataTotal : result.keySet()) {
            dataTmp = result.get(keyDataTotal);

            dataTmp.put("PERCPARCATEND", dataTmp.get("PERCQTDCLIENTES"));

            // For example, a sale value of 200 against a total of 800 gives PERCVALORVENDA 25. A
            // zero total leaves the 0.0 placed earlier.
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

    /**
     * Builds the grouping key from the row. With one column the key is just that value. With
     * several, the earlier values are joined with " - ", a profile or product-group code is
     * masked, and the last value is appended. For example, "12" and "ABC" give "12 - ABC", while a
     * null last value leaves "12 ".
     */
    private String generateKeyGroupBy(ResultSet rset, String groupBy) throws Exception {
        String key = null;
        String[] columns = groupBy.split(",");
        if (columns.length == 1) {
            // SQLUtils.removeAlias turns the groupBy expression into the label the result set
            // exposes for it.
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
                if (key != null && !key.equals("")) {
                    key = key + " - ";
                }
            }
            key = key + rset.getString(SQLUtils.removeAlias(columns[columns.length - 1]));
            key = key.replace("- null", "");
        }

        return key;
    }

    /**
     * One entry per month row, keyed MMM/yyyy in the default locale and rounded to 2 decimals. The
     * month's bounds are clipped to the requested period before ajustarValor runs, so a first
     * month that starts on day 15 gets fixed costs only from day 15 to its end.
     */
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

        DateFormat df = new SimpleDateFormat("MMM/yyyy");
        while (rset.next()) {
            dt = rset.getTimestamp("DATA");
            custoVariavel = rset.getDouble("CUSTOVARIAVEL");
            custoMercadoriaVendida = rset.getDouble("CUSTOGERENCIAL");
            margemContribuicao = rset.getDouble("MARGEMCONTRIB");
            faturamento = rset.getDouble("VALORVENDA");
            participacaoGastoFixo = rset.getDouble("PARTCUSTOFIXO");
            lucro = rset.getDouble("LUCRO");

            dtInicioMes = dt;
            if (dtInicioMes.before(dtInicial)) {
                dtInicioMes = dtInicial;
            }

            dtFimMes = new Timestamp(TimeUtils.getMonthEnd(dt.getTime()));
            if (dtFimMes.after(dtFinal)) {
                dtFimMes = dtFinal;
            }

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

    /**
     * One entry per day keyed dd/MM/yyyy, or, on consolidation, one per row keyed by a running
     * index, because several rows can share a day. When fixed cost is not a percentage,
     * PARTCUSTOFIXO and LUCRO are left out here and calculaRateioGastoFixoDia fills every day
     * afterwards.
     */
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

            // Purchase rows show their VALORCOMPRA as FATURAMENTO and are left out of
            // faturamentoTotal, which the proportional rateio uses as its base.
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
            // Per-row fixed cost and profit are kept only where the SQL already computed them: the
            // percentage mode, or consolidation, where the rows are stored as they are.
            if ((paramTipoCustoFixo.intValue() == 0) || (config.isConsolidacao())) {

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

                // Each consolidation grouping field is copied under its unaliased name. BigDecimal
                // values become doubles rounded to 2 decimals, other values become strings, and
                // null values are skipped.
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

        // The rateio replaces PARTCUSTOFIXO and LUCRO on every key, including the zero-filled days
        // without movement.
        if (paramTipoCustoFixo.intValue() > 0 && !config.isConsolidacao()) {
            calculaRateioGastoFixoDia(config, dtInicial, dtFinal, result, faturamentoTotal, df);
        }
    }

    /**
     * Spreads processarGastoFixo's total over the day entries, then sets LUCRO to MARGEMCONTRIB
     * minus PARTCUSTOFIXO for every day.
     */
    private void calculaRateioGastoFixoDia(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map> result,
                                           double faturamentoTotal, DateFormat df) throws Exception {

        DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);

        // 0: proportional to each day's revenue; 1: equal share per day; 2: equal share on business days only
        if (paramRateio.intValue() == 0) {
            double perc = 0.0;
            if (faturamentoTotal != 0) {
                // For example, a fixed cost of 3000 on revenue of 60000 gives 0.05, so a day with
                // revenue 2000 carries 100. Zero revenue leaves every share at 0.
                perc = dadosGF.totalPontoEquilibrio / faturamentoTotal;
            }

            for (Iterator<String> iter = result.keySet().iterator(); iter.hasNext(); ) {
                String dia = iter.next();
                result.get(dia).put("PARTCUSTOFIXO", ((Double) result.get(dia).get("FATURAMENTO") * perc));
            }
        } else if (paramRateio.intValue() == 1 || paramRateio.intValue() == 2) {
            // For example, 3000 over 30 counted days gives 100 per day. With rateio 2 and 22
            // business days, each business day gets about 136.36 and the other days get 0.
            int qtdDias = getQtdDias(dtInicial, dtFinal);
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
            lucro = (Double) result.get(dia).get("MARGEMCONTRIB") - (Double) result.get(dia).get("PARTCUSTOFIXO");
            result.get(dia).put("LUCRO", lucro);
        }
    }

	/**
	 * Connection source for every NativeSql built here. It also supplies the dialect and the
	 * schema user name used to qualify database functions.
	 */
	private JdbcWrapper jdbc;

	/**
	 * "2" when the VGFCAB view has an INDITENS2 column, otherwise "". It is appended after
	 * VCA.INDITENS in buildImpostos.
	 */
	private String indItens;

	/**
	 * The vendor's variable-cost percentage column when that option is on, otherwise "0".
	 * buildImpostos sums it into custoExpr.
	 */
	private String cusVarVend;

	/**
	 * A partner and/or region variable-cost percentage expression, or "0". Its shape depends on
	 * the region mode and the dialect (see inicializarExpressoes).
	 */
	private String cusVarParc;

	/**
	 * The vendor-region variable-cost percentage, used only when the region is not resolved
	 * through the partner; otherwise "0".
	 */
	private String cusVarReg;

	/**
	 * Per-note title variable cost divided by the note value when that option is on, otherwise
	 * "0".
	 */
	private String cusVarTit;

	/**
	 * True when the tax-debit parameter is off. buildImpostos then always uses the configured
	 * percentages and adds no TGFDIN tax total.
	 */
	private boolean paramSemTGFDIN;

	/**
	 * When false, arrumarQueryCustoPor removes the company match between item and cost and binds
	 * ${EMP} to NULL. Controle and local follow the same rule.
	 */
	private boolean paramCustoPorEmpresa;

	private boolean paramControleCusto;

	private boolean paramUsaLocalCusto;

	/**
	 * Source of the commission percentage for buildComissao (0 to 4). It is -1 when there is no
	 * commission, and atualizarQuery keeps the TGFTPV join only for 4.
	 */
	private BigDecimal paramComissao;

	/**
	 * A percentage. It is divided by 100 both in multaCusFix and in getDistribuicaoGastoFixo.
	 */
	private BigDecimal paramPercCustoFixo;

	/**
	 * Day count for the equal-share rateio: TimeUtils.getDifference for rateio 1, business days
	 * from FeriadoUtil for anything else.
	 */
	private int getQtdDias(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		int qtdDias;
		if (this.paramRateio.intValue() == 1) {
			qtdDias = TimeUtils.getDifference(dtFinal, dtInicial);
		} else {
			qtdDias = FeriadoUtil.getDiasUteis(dtInicial, dtFinal);
		}
		return qtdDias;
	}

	/**
	 * Validar se um dia é útil, ou seja, não é folga nem feriado
	 * 
	 * @param dia  - Dia
	 * @param df - Formato
	 * @return boolean
	 */
	private boolean isDiaUtil(String dia, DateFormat df) throws Exception {
		// The key must be in the format that produced it (dd/MM/yyyy in getMargemContribuicaoDia);
		// any other text throws ParseException.
		Date date = df.parse(dia);
		return isDiaUtil(date);
	}

	/**
	 * Validar se um dia é útil, ou seja, não é folga nem feriado
	 * 
	 * @param date - Dia
	 * @return boolean
	 * @throws Exception 
	 */
	private boolean isDiaUtil(Date date) throws Exception {
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		// A day is a business day only when its weekday is not a day off and the date is not a
		// holiday.
		return !FeriadoUtil.isFolga(cal.get(GregorianCalendar.DAY_OF_WEEK)) && !FeriadoUtil.isFeriado(new Timestamp(date.getTime()));
	}

	/**
	 * Returns the fixed cost split into service, own manufacture, others and common. In the
	 * percentage mode it comes from margin queries run per product use. Otherwise the four totals
	 * come directly from processarGastoFixo.
	 */
	public Collection<Object[]> getDistribuicaoGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		double totalServico = 0;
		double totalFabricacaoPropria = 0;
		double totalOutros = 0;
		double totalComum = 0;
		if (this.paramTipoCustoFixo.intValue() == 0) {
			double custoFixo = this.paramPercCustoFixo.doubleValue() / 100;
			String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
			String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
			String dateExpression = new StringBuffer()
					.append(" onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ")
					.append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ").toString();
			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(dateExpression).append(" AS DATA");
			fieldsBuff.append(", ").append(buildCustoFixo());
			fieldsBuff.append(", ").append(buildVenda());
			// Serviço
			NativeSql sqlServico = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD = 'S'");
			// These queries bind the dates as given, without moving them to the start or end of
			// the day.
			sqlServico.setNamedParameter("DTINI", dtInicial);
			sqlServico.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetServico = sqlServico.executeQuery();
			while (rsetServico.next()) {
				// PARTCUSTOFIXO is value × (general % / 100 + category %), so subtracting value ×
				// general % leaves the category part. For example, a sale of 1000 with 5% general
				// and 3% service gives 80 − 50 = 30.
				totalServico += rsetServico.getDouble("PARTCUSTOFIXO") - (rsetServico.getDouble("VALORVENDA") * custoFixo);
			}
			// Fabricação Própria
			NativeSql sqlFabricacaoPropria = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD = 'V'");
			sqlFabricacaoPropria.setNamedParameter("DTINI", dtInicial);
			sqlFabricacaoPropria.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetFabricacaoPropria = sqlFabricacaoPropria.executeQuery();
			while (rsetFabricacaoPropria.next()) {
				totalFabricacaoPropria += rsetFabricacaoPropria.getDouble("PARTCUSTOFIXO") - (rsetFabricacaoPropria.getDouble("VALORVENDA") * custoFixo);
			}
			// Outros
			NativeSql sqlOutros = loadQueMargem(config, fieldsBuff.toString(), "AND ITE.USOPROD NOT IN ('S', 'V', 'D')");
			sqlOutros.setNamedParameter("DTINI", dtInicial);
			sqlOutros.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetOutros = sqlOutros.executeQuery();
			while (rsetOutros.next()) {
				totalOutros += rsetOutros.getDouble("PARTCUSTOFIXO") - (rsetOutros.getDouble("VALORVENDA") * custoFixo);
			}

			// Comum
			NativeSql sqlComum = loadQueMargem(config, fieldsBuff.toString(),
					"AND (NOT EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA))");
			sqlComum.setNamedParameter("DTINI", dtInicial);
			sqlComum.setNamedParameter("DTFIN", dtFinal);
			ResultSet rsetComum = sqlComum.executeQuery();
			while (rsetComum.next()) {
				totalComum += rsetComum.getDouble("PARTCUSTOFIXO");
			}
			// The common part is the whole fixed cost left after the three category-specific parts
			// are removed.
			totalComum -= totalServico + totalFabricacaoPropria + totalOutros;
		} else {
			DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);
			totalServico = dadosGF.totalServico;
			totalFabricacaoPropria = dadosGF.totalFabricacaoPropria;
			totalOutros = dadosGF.totalOutros;
			totalComum = dadosGF.totalComum;
		}
		// Rows hold code, label and rounded value in a fixed order. The codes S, FP, O and C are
		// the ones getDetalhamentoGastoFixo accepts.
		Collection<Object[]> data = new ArrayList<Object[]>();
		data.add(new Object[] { "S", "Serviço", BigDecimalUtil.getRoundedDouble(totalServico, 2) });
		data.add(new Object[] { "FP", "Fabricação Própria", BigDecimalUtil.getRoundedDouble(totalFabricacaoPropria, 2) });
		data.add(new Object[] { "O", "Outros", BigDecimalUtil.getRoundedDouble(totalOutros, 2) });
		data.add(new Object[] { "C", "Comum", BigDecimalUtil.getRoundedDouble(totalComum, 2) });
		return data;
	}

	/**
	 * Returns the fixed-cost, depreciation and provision amounts of one category. An unknown code
	 * returns an empty collection, although processarGastoFixo still runs.
	 */
	public Collection<Object[]> getDetalhamentoGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipo) throws Exception {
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

	/**
	 * A narrower variant of arrumarQueryCustoPor. It removes only the item-versus-cost join
	 * conditions and leaves the ${EMP}, ${CONTROLE} and ${LOCAL} placeholders untouched.
	 */
	private void arrumarQueryCusto(StringBuffer sql, boolean replaceAll) throws Exception {
		if (!this.paramCustoPorEmpresa) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", sql, replaceAll);
		}
		if (!this.paramControleCusto) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", sql, replaceAll);
		}
		if (!this.paramUsaLocalCusto) {
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", sql, replaceAll);
		}
	}

	/**
	 * For each cost dimension that is off (company, controle, local), the join conditions between
	 * item, cost and latest-cost tables are removed and the placeholder becomes NULL. When the
	 * dimension is on, the placeholder is bound to the item column; for example, ${EMP} becomes
	 * ITE.CODEMP.
	 */
	public void arrumarQueryCustoPor(StringBuffer sql, boolean replaceAll) throws Exception {
		if (!this.paramCustoPorEmpresa) {
			StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODEMP = CUS.CODEMP", "", sql, replaceAll);
			StringUtils.replaceString("${EMP}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${EMP}", "ITE.CODEMP", sql, replaceAll);
		}
		if (!this.paramControleCusto) {
			StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CONTROLE = CUS.CONTROLE", "", sql, replaceAll);
			StringUtils.replaceString("${CONTROLE}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${CONTROLE}", "ITE.CONTROLE", sql, replaceAll);
		}
		if (!this.paramUsaLocalCusto) {
			StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", "", sql, replaceAll);
			StringUtils.replaceString("AND CN.CODLOCAL = CUS.CODLOCAL", "", sql, replaceAll);
			StringUtils.replaceString("${LOCAL}", "NULL", sql, replaceAll);
		} else {
			StringUtils.replaceString("${LOCAL}", "ITE.CODLOCALORIG", sql, replaceAll);
		}

	}

	/**
	 * Removes the vendor join when no commission or variable-cost expression reads TGFVEN and the
	 * caller does not group by the vendor. Removes the negotiation-type join unless commission
	 * type 4 reads TGFTPV.COMISSAO. Several spellings of each join are tried in turn.
	 */
	public void atualizarQuery(NativeSql sql, boolean manterTGFVEN) {
		if (!manterTGFVEN && podeEliminarTGFVEN()) {
			StringUtils.replaceString(",TGFVEN VEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString(", TGFVEN VEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString(", TGFVEN", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND TGFCAB.CODVEND = VEN.CODVEND", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("AND ITE.CODVEND = TGFVEN.CODVEND", "", sql.getSqlBuf(), false);
		}
		if (this.paramComissao.intValue() != 4) {
			StringUtils.replaceString(",TGFTPV", "", sql.getSqlBuf(), true);
			StringUtils.replaceString(", TGFTPV", "", sql.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA", "", sql.getSqlBuf(), true);
			StringUtils.replaceString("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER", "", sql.getSqlBuf(), true);
		}
	}

	public void atualizarQuery(NativeSql sql) {
		atualizarQuery(sql, false);
	}

	/**
	 * Builds the SQL for an item's taxes and variable-cost percentages. Each tax percentage comes
	 * from CGM when the TOP applies that tax, but is 0 if the item already has a TGFDIN row for
	 * it. The percentage rule is forced when CGM.TEMPERCPARTSIMP = 'S' or paramSemTGFDIN. For
	 * example, with item value 1000, PIS 0.65 and COFINS 3, this gives 3650; with a variable cost
	 * of 2% it adds 2000, so the sum /100 is 56.5 before VLRSUBST, VLRIPI and the tax total.
	 */
	public String buildImpostos() throws Exception {
		String margemExpr = null;
		String impostosExpr = null;
		// With dialect 0 the TGFDIN checks are EXISTS subqueries. Other dialects read the TDIN
		// counts joined by getLeftJoinImpostos, where each tax column counts the item's TGFDIN
		// rows for that code.
		boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0;
		String pis = usarSubSelect
				? "CASE WHEN " + " EXISTS (SELECT(1)" + " FROM TGFDIN DIN" + " WHERE DIN.CODIMP = 6"
						+ " AND DIN.NUNOTA = ITE.NUNOTA" + " AND DIN.SEQUENCIA = ITE.SEQUENCIA)"
						+ " THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END"
				: "CASE WHEN nullValue((TDIN.PIS), 0) > 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END";
		String csl = usarSubSelect
				? "CASE WHEN " + " EXISTS (SELECT(1)" + " FROM TGFDIN DIN" + " WHERE DIN.CODIMP = 9"
						+ " AND DIN.NUNOTA = ITE.NUNOTA" + " AND DIN.SEQUENCIA = ITE.SEQUENCIA)"
						+ " THEN 0 WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END"
				: "CASE WHEN nullValue((TDIN.CSL), 0) > 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END";
		String cofins = usarSubSelect
				? "CASE WHEN " + " EXISTS (SELECT(1)" + " FROM TGFDIN DIN" + " WHERE DIN.CODIMP = 7"
						+ " AND DIN.NUNOTA = ITE.NUNOTA" + " AND DIN.SEQUENCIA = ITE.SEQUENCIA)"
						+ " THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END"
				: "CASE WHEN nullValue((TDIN.COFINS), 0) > 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END";
		String irpj = usarSubSelect
				? "CASE WHEN " + " EXISTS (SELECT(1)" + " FROM TGFDIN DIN" + " WHERE DIN.CODIMP = 10"
						+ " AND DIN.NUNOTA = ITE.NUNOTA" + " AND DIN.SEQUENCIA = ITE.SEQUENCIA)"
						+ " THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ, 0) ELSE 0 END"
				: "CASE WHEN nullValue((TDIN.IRPJ), 0) > 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ, 0) ELSE 0 END";
		String cpp = usarSubSelect
				? "CASE WHEN " + " EXISTS (SELECT(1)" + " FROM TGFDIN DIN" + " WHERE DIN.CODIMP = 11"
						+ " AND DIN.NUNOTA = ITE.NUNOTA" + " AND DIN.SEQUENCIA = ITE.SEQUENCIA)"
						+ " THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP, 0) ELSE 0 END"
				: "CASE WHEN nullValue((TDIN.CPP), 0) > 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP, 0) ELSE 0 END";
		String totimp = (usarSubSelect ? "(" + "nullValue((SELECT SUM(CASE WHEN DIN.CODIMP = 1"
				+ " THEN nullValue(DIN.VLRDIFALDEST,0) + nullValue(DIN.VLRDIFALREM,0) + nullValue(DIN.VLRFCP,0) + nullValue(DIN.VLRFCPINT,0)"
				+ " ELSE nullValue(DIN.VALOR,0) END)" + " FROM TGFDIN DIN" + " WHERE DIN.NUNOTA = ITE.NUNOTA"
				+ " AND DIN.SEQUENCIA = ITE.SEQUENCIA" + " AND DIN.CODIMP IN (1, 4, 5, 6, 7, 8, 9, 10, 11)), 0)) "
				: "${user.name}.Snk_GetVlrPisCofinsCSLL(TGFCAB.NUNOTA, ITE.SEQUENCIA)");
		String functionGetSomaPartilha = "SNK_GetSomaPartilha(ITE.NUNOTA, ITE.SEQUENCIA)";
		// Dialect 1 qualifies the function with the connection's user name as its schema.
		if (jdbc.getDialect() == 1) {
			functionGetSomaPartilha = jdbc.getConnection().getMetaData().getUserName() + "." + functionGetSomaPartilha;
		}
		// The Simples share is added only for rows whose CGM has TEMPERCPARTSIMP = 'S'.
		String percPartilhaSimples = String.format(
				"CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN nullValue(%s, 0 ) ELSE 0 END", functionGetSomaPartilha);
		String paramSQL = this.paramSemTGFDIN ? "1" : "0";
		margemExpr = String.format("((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED) * VCA.INDITENS%s * (%s + %s + %s + %s + %s + %s))",
				this.indItens,
				(String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END", pis)), 
				(String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END", csl)), 
				(String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END", cofins)), 
				(String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END", irpj)),
				(String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCCPP,0) ELSE 0 END", cpp)),
				(percPartilhaSimples));
		// Impostos
		impostosExpr = String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL, 0, totimp);
		String custoExpr = String.format("(%s * VCA.INDITENS%s * (nullValue(CGM.PERCCUSVAR,0) + nullValue(CGM.PERCMARGEM,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0)))",
				"(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)", this.indItens,
				this.cusVarVend, 
				this.cusVarParc, 
				this.cusVarReg, 
				this.cusVarTit);
		return String.format("( ((%s + %s) / 100.0000)" + " + ITE.VLRSUBST" + " + ITE.VLRIPI" + " + %s )",
				margemExpr, custoExpr, impostosExpr);
	}

	/**
	 * The ICMS amount expression built by inicializarExpressoes. It is subtracted in margin and
	 * profit and added in variable cost.
	 */
	private String icms;

	/**
	 * ICMS substitution to recover, capped at the item's ICMS, when the VGFULTCPASUBST view
	 * exists; "0" otherwise.
	 */
	private String substRecuperar;

	/**
	 * Cost column × quantity, read from the joined CUS row.
	 */
	private String custo;

	/**
	 * Cost read per item without the CUS join. It falls back to the item's net unit value when no
	 * cost row is found.
	 */
	private String custoSubSelect;

	/**
	 * The fixed-cost fraction applied to item value: the general percentage plus the CGM
	 * percentage of the item's product use, both divided by 100.
	 */
	private String multaCusFix;

	private boolean paramTemCusVarVend;

	private boolean paramTemCusVarReg;

	private boolean paramTemCusVarParc;

	private boolean paramTemCusVarTit;

	private boolean paramRegiaoPorVend;

	private boolean paramCalculaICMSCompra;

	private boolean paramICMSGastoVarVenda;

	private boolean paramExtraGastVar;

	private boolean paramRegimeEspecialApuracaoICMS;

	private boolean paramUsaComissaoMultipla;

	private boolean paramConsideraImpostoRetidoNota;

	private BigDecimal paramTemComissao;

	private BigDecimal paramPercComissao;

	private int paramTipoCusto;

	private int paramCampoDtAtualizacaoCusto;

	private BigDecimal paramDataMargem;

	private BigDecimal paramPercFabricacaoPropria;

	private BigDecimal paramEmpFabricacaoPropria;

	private DynamicVO notaParaCalculoComissaoVO;

	/**
	 * Spreads note-level extra costs over the items by their share of VCA.VLRITENS. For example, a
	 * 200 item on a 1000 note carries 10 of a freight of 50. The two parameter modes differ in how
	 * packaging ICMS and freight ICMS are netted.
	 */
	public String buildOutrosGastos() {
		StringBuffer outrosGastosBuff = new StringBuffer();

		if (paramExtraGastVar) {
			outrosGastosBuff.append("(").append("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");
			outrosGastosBuff.append(" * CASE WHEN VCA.VLRITENS = 0 THEN 0 ");
			outrosGastosBuff.append("ELSE ( VLREMB + IPIEMB - CASE WHEN TIPIPIEMB = 'I' THEN 0 ELSE VLRICMSEMB END + ");
			outrosGastosBuff.append(" VLRDESTAQUE + ");
			outrosGastosBuff.append(
					"CASE WHEN TIPFRETE =  'S' THEN VLRFRETE WHEN CIF_FOB IN ('C', 'R') THEN VLRFRETE - ICMSFRETE ELSE 0 END ) ");
			outrosGastosBuff.append(" / VCA.VLRITENS END ) ");
		} else {
			outrosGastosBuff.append("((").append("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");
			outrosGastosBuff.append(" * (CASE WHEN TIPIPIEMB = 'I' THEN VLREMB + IPIEMB + VLRICMSEMB ELSE 0 END + ");
			outrosGastosBuff.append("VLRDESTAQUE + ");
			outrosGastosBuff.append("CASE WHEN TIPFRETE =  'S' OR CIF_FOB IN ('C', 'R') THEN VLRFRETE ELSE 0 END)");
			// Dividing by 1 when VLRITENS is 0 avoids a division by zero.
			outrosGastosBuff.append("/ CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END) + ");

			outrosGastosBuff.append(" (").append("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");
			outrosGastosBuff.append(" * (CASE WHEN VCA.VLRITENS <> 0 AND TIPFRETE =  'N' AND CIF_FOB IN ('C', 'R') THEN ICMSFRETE * -1 ELSE 0 END) ");
			outrosGastosBuff.append(" / CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END ");
			// The freight-ICMS term is scaled by VLRNOTA over (VLRNOTA − VLRJURO + VLRDESCTOT −
			// VLRDESTAQUE), and by 1 when that denominator is 0.
			outrosGastosBuff.append(" * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) = 0 THEN 1 ELSE (VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)) END ) )");
		}

		return outrosGastosBuff.toString();
	}

	/**
	 * Builds the commission amount as item value × percentage / 100. For example, 500 at 3% gives
	 * 15. paramComissao picks the percentage source; without commission the expression is "0", and
	 * an unknown type throws a registered error.
	 */
	public String buildComissao() throws Exception {
		StringBuffer comissaoBuff = new StringBuffer();
		if (paramTemComissao.intValue() > 0) {
			comissaoBuff.append("((").append("((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)").append(" * ");
			switch (paramComissao.intValue()) {
			case 0:
				comissaoBuff.append("(").append(paramPercComissao.doubleValue()).append(")");
				break;
			case 1:
				if (paramUsaComissaoMultipla) {
					comissaoBuff.append("(nullValue(CCM.PERCCOM,0))");
				} else {
					if ((Boolean) MGECoreParameter.getParameter("com.atualiza.comissao.item")) {
						comissaoBuff.append("(nullValue(ABS(ITE.PERCCOM),0))");
					} else {
						BigDecimal percCom = null;
						if (notaParaCalculoComissaoVO != null && percCom == null) {
							// When a note is set for calculation, its computed percentage is
							// written into the SQL as a literal; otherwise the note header's
							// COMISSAO is used.
							percCom = calculaComissao(notaParaCalculoComissaoVO);
						}
						if (percCom != null) {
							comissaoBuff.append(percCom.abs());
						} else {
							comissaoBuff.append("(nullValue(ABS(TGFCAB.COMISSAO),0))");
						}
					}
				}
				break;
			case 2:
				comissaoBuff.append("(nullValue(TGFVEN.COMVENDA,0))");
				break;
			case 3:
				comissaoBuff.append("(nullValue(TGFPRO.COMVEND,0) + nullValue(TGFPRO.COMGER,0))");
				break;
			case 4:
				comissaoBuff.append("(nullValue(TGFTPV.COMISSAO,0))");
				break;
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05644", new Exception(
						"Valor desconhecido para o parâmetro 'GOL-COMISSAO': " + paramComissao.intValue()));
			}
			comissaoBuff.append(") / 100)");
		} else {
			comissaoBuff.append("0");
		}

		return comissaoBuff.toString();
	}

	public String buildMargem() throws Exception {
		return buildMargem(false);
	}

	/**
	 * MARGEMCONTRIB = (value × non-bonus factor) − (taxes + ICMS − substitution to recover + other
	 * costs + commission) − cost, multiplied by GOLDEV. For example, 1000 − (56.5 + 120 + 10 + 30)
	 * − 600 = 183.5, and a return row gives −183.5.
	 */
	public String buildMargem(boolean usarSubselect) throws Exception {
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String margem = processImpostoRetidoNota(
				String.format(" ((%s * %s) - (%s + %s - %s + %s + %s) - %s) * TGFTOP.GOLDEV ",
				"((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END", buildImpostos(),
				icms, substRecuperar, buildOutrosGastos(), buildComissao(), campoCusto));
		return buildFieldComCompras(margem, "MARGEMCONTRIB");
	}

	public String buildLucro() throws Exception {
		return buildLucro(false);
	}

	/**
	 * Same as the margin but also subtracts value × multaCusFix. For example, with 5% the margin
	 * of 183.5 above becomes 133.5.
	 */
	public String buildLucro(boolean usarSubselect) throws Exception {
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String lucro = processImpostoRetidoNota(String.format(
				"((%s * %s) - (%s + %s - %s + %s + %s + %s) - (%s * %s)) * TGFTOP.GOLDEV ",
				"((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)",
				"CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END", buildImpostos(), icms, substRecuperar, buildOutrosGastos(),
				campoCusto, buildComissao(), "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", multaCusFix));
		return buildFieldComCompras(lucro, "LUCRO");
	}

	public String buildCustoGerencial() {
		return buildCustoGerencial(false);
	}

	/**
	 * Cost × GOLDEV, so returned goods reduce the summed managerial cost.
	 */
	public String buildCustoGerencial(boolean usarSubselect) {
		String campoCusto = usarSubselect ? custoSubSelect : custo;
		String custoGerencial = String.format(" %s * TGFTOP.GOLDEV ", processImpostoRetidoNota(campoCusto));
		return buildFieldComCompras(custoGerencial, "CUSTOGERENCIAL");
	}

	/**
	 * Taxes, ICMS less recoverable substitution, other costs and commission, signed by GOLDEV.
	 * This is the subtraction term inside buildMargem without the cost.
	 */
	public String buildCustoVariavel() throws Exception {
		String custoVariavel = processImpostoRetidoNota(String.format(" (%s + %s - %s + %s + %s) * TGFTOP.GOLDEV ", buildImpostos(), icms, substRecuperar, buildOutrosGastos(), buildComissao()));
		return buildFieldComCompras(custoVariavel, "CUSTOVARIAVEL");
	}

	/**
	 * Value × multaCusFix for non-bonus TOPs, e.g. 1000 × 0.08 = 80. getDistribuicaoGastoFixo
	 * reads this column as PARTCUSTOFIXO.
	 */
	public String buildCustoFixo() throws Exception {
		String custoFixo = processImpostoRetidoNota(String.format(" %s * %s * %s * TGFTOP.GOLDEV ",
				"((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", multaCusFix,
				"CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));
		return buildFieldComCompras(custoFixo,"PARTCUSTOFIXO");
	}

	public String buildVenda() {
		String venda = processImpostoRetidoNota(String.format(" %s * %s * TGFTOP.GOLDEV ",
				"((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END"));
		return buildFieldComCompras(venda, "VALORVENDA");
	}

	/**
	 * Without purchases, a constant 0 keeps the VALORCOMPRA column present for code that reads it.
	 */
	public String buildCompra() {
		String compra = processImpostoRetidoNota(
				String.format(" %s * TGFTOP.GOLDEV ",
				"((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)"));
		if (buscarCompras) {
			compra = "SUM( CASE WHEN TGFTOP.GOLSINAL = -1 THEN 0 ELSE (" + compra + ") END )";
		} else {
			compra = " 0 ";
		}
		return compra + " AS VALORCOMPRA ";
	}

	/**
	 * Wraps an expression in SUM with the given alias. With purchases included, purchase rows
	 * count as 0, so cost and margin totals come from sales only.
	 */
	private String buildFieldComCompras(final String field, final String alias) {
		String fieldBuilded = field;
		if (buscarCompras) {
			fieldBuilded = "SUM( CASE WHEN TGFTOP.GOLSINAL = 1 THEN 0 ELSE (" + fieldBuilded + ") END )";
		} else {
			fieldBuilded = "SUM(" + fieldBuilded + ")";
		}
		return fieldBuilded + " AS " + alias;
	}

	/**
	 * Replaces VCA.INDITENS with VCA.INDITENSBRUTO in the text when the parameter says retained
	 * taxes are considered, so every build* expression switches index together.
	 */
	private String processImpostoRetidoNota(final String select) {
		if (paramConsideraImpostoRetidoNota) {
			return select.replace("VCA.INDITENS", "VCA.INDITENSBRUTO");
		} else {
			return select;
		}
	}

	/**
	 * Returns under "result" the products that have no TGFCUS row at all, skipping null and
	 * non-positive codes.
	 */
	public void getProdutosSemCusto(JsonObject requestBody) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		JsonArray produtos = new JsonArray();

		sql.appendSql("SELECT PRO.CODPROD, PRO.DESCRPROD");
		sql.appendSql(" FROM TGFPRO PRO");
		sql.appendSql(" WHERE PRO.CODPROD NOT IN (");
		sql.appendSql(" \tSELECT DISTINCT CN.CODPROD");
		sql.appendSql("\t\tFROM TGFCUS CN)");

		ResultSet rset = sql.executeQuery();

		while (rset.next()) {
			if ((rset.getBigDecimal("CODPROD") != null) && (rset.getBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) == 1)) {
				JsonObject produto = new JsonObject();
				produto.addProperty("codigo", rset.getString("CODPROD"));
				produto.addProperty("descricao", rset.getString("DESCRPROD"));
				produtos.add(produto);
			}
		}

		requestBody.add("result", produtos);
	}

	/**
	 * Creates zero-valued Custo records dated at a fixed baseline for products, or product
	 * combinations, with no cost at that date, and returns how many were created. A row whose
	 * creation throws is skipped, so the count covers only records that were created.
	 */
	public int atualizarCustos() throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		// When cost is kept per company, controle or local, queCustos.sql lists the combinations;
		// select columns of dimensions that are off are removed.
		if (paramCustoPorEmpresa || paramControleCusto || paramUsaLocalCusto) {
			sql.loadSql(this.getClass(), "queCustos.sql");
			arrumarQueryCustoPor(sql);

			if (!paramCustoPorEmpresa) {
				StringUtils.replaceString(",ITE.CODEMP", "", sql.getSqlBuf(), true);
			}

			if (!paramControleCusto) {
				StringUtils.replaceString(",ITE.CONTROLE", "", sql.getSqlBuf(), true);
			}

			if (!paramUsaLocalCusto) {
				StringUtils.replaceString(",ITE.CODLOCALORIG", "", sql.getSqlBuf(), true);
			}
		} else {
			sql.appendSql("SELECT PRO.CODPROD");
			sql.appendSql(" FROM TGFPRO PRO");
			sql.appendSql(" WHERE PRO.CODPROD NOT IN (");
			sql.appendSql(" \tSELECT DISTINCT CN.CODPROD");
			sql.appendSql("\t\tFROM TGFCUS CN");
			sql.appendSql("\t\tWHERE DTATUAL = :DTATUAL)");
		}

		Timestamp dtAtualizacao = TimeUtils.toTimestamp("01/01/1900");
		sql.setNamedParameter("DTATUAL", dtAtualizacao);
		ResultSet rset = sql.executeQuery();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO custoVO;
		int custos = 0;
		while (rset.next()) {
			 try {
					custoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Custo");
					custoVO.setProperty("CODPROD", rset.getBigDecimal("CODPROD"));
					// Dimensions not controlled get fixed values: company 1, controle " " and
					// local 0.
					custoVO.setProperty("CODEMP", paramCustoPorEmpresa ? rset.getBigDecimal("CODEMP") : BigDecimal.ONE);
					custoVO.setProperty("CONTROLE", (paramControleCusto && StringUtils.getEmptyAsNull(rset.getString("CONTROLE")) != null) ? rset.getString("CONTROLE") : " ");
					custoVO.setProperty("CODLOCAL", paramUsaLocalCusto ? rset.getBigDecimal("CODLOCALORIG") : BigDecimal.ZERO);
					custoVO.setProperty("DTATUAL", dtAtualizacao);
					custoVO.setProperty("CUSMEDICM", BigDecimal.ZERO);
					custoVO.setProperty("CUSSEMICM", BigDecimal.ZERO);
					custoVO.setProperty("CUSREP", BigDecimal.ZERO);
					custoVO.setProperty("CUSVARIAVEL", BigDecimal.ZERO);
					custoVO.setProperty("CUSGER", BigDecimal.ZERO);
					custoVO.setProperty("CUSMED", BigDecimal.ZERO);
					custoVO.setProperty("VLRVENDAFIXO", BigDecimal.ZERO);
					custoVO.setProperty("ENTRADACOMICMS", BigDecimal.ZERO);
					custoVO.setProperty("ENTRADASEMICMS", BigDecimal.ZERO);
					dwfEntityFacade.createEntity("Custo", (EntityVO) custoVO);
					custos++;
				} catch (Exception ignored) { }
		}

		return custos;
	}

	/**
	 * Loads every parameter field. Without a config, the remaining values are read from global
	 * parameters, with fixed-cost and commission percentages taken per user. With a config they
	 * come from it, with nulls read as zero. No commission sets paramComissao to -1.
	 */
	private void inicializarParametros(GerenteOnLineConfig config) throws Exception {
		paramSemTGFDIN = !((Boolean) MGECoreParameter.getParameter("com.gol.debito.impostos.mc"));
		paramCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		paramControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		paramUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		paramTemCusVarVend = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.vendedores");
		paramTemCusVarReg = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.regiao");
		paramTemCusVarParc = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros");
		paramTemCusVarTit = (Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit");
		paramRegiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
		paramCalculaICMSCompra = (Boolean) MGECoreParameter.getParameter("com.calcula.icms.st.compra.inter-estadual");
		paramICMSGastoVarVenda = (Boolean) MGECoreParameter.getParameter("com.icms.gasto.variavel.para.venda.fora.estado");
		paramExtraGastVar = (Boolean) MGECoreParameter.getParameter("com.extra.gasto.var");
		paramRegimeEspecialApuracaoICMS = (Boolean) MGECoreParameter.getParameter("fin.regime.especial.apuracao.icms");
		paramUsaComissaoMultipla = (Boolean) MGECoreParameter.getParameter("com.comissao.multipla");
		paramCampoDtAtualizacaoCusto = MGECoreParameter.getParameterAsInt("com.data.para.atualizar.custo");

		if (config == null) {
			paramTipoCusto = ((BigDecimal) MGECoreParameter.getParameter("com.tipo.custo")).intValue();
			paramTipoCustoFixo =(BigDecimal) MGECoreParameter.getParameter("com.gol.tipo.custo.fixo");
			paramDataMargem = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.margem");
			paramRateio = (BigDecimal) MGECoreParameter.getParameter("com.gol.rateio");
			paramConsideraImpostoRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");
			paramPercCustoFixo = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo", getUserID());
			paramTemComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao");
			if (paramTemComissao.intValue() > 0) {
				paramComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.comissao");
				paramPercComissao = (BigDecimal) MGECoreParameter.getParameter("com.per.comissao", getUserID());
			} else {
				paramComissao = BigDecimal.valueOf(-1);
			}
		} else {
			paramTipoCusto = config.getParamTipoCusto();
			paramTipoCustoFixo = BigDecimalUtil.getValueOrZero(config.getParamTipoCustoFixo());
			paramDataMargem = BigDecimalUtil.getValueOrZero(config.getParamDataMargem());
			paramRateio = BigDecimalUtil.getValueOrZero(config.getParamRateio());
			paramConsideraImpostoRetidoNota = config.isConsideraImpostoRetidoNota();
			paramPercCustoFixo = BigDecimalUtil.getValueOrZero(config.getParamPercCustoFixo());
			paramTemComissao = BigDecimalUtil.getValueOrZero(config.getParamTemComissao());
			if (paramTemComissao.intValue() > 0) {
				paramComissao = BigDecimalUtil.getValueOrZero(config.getParamComissao());
				paramPercComissao = BigDecimalUtil.getValueOrZero(config.getParamPercComissao());
			} else {
				paramComissao = BigDecimal.valueOf(-1);
			}
		}

		paramPercFabricacaoPropria = (BigDecimal) MGECoreParameter.getParameter("com.gol.perc.fabricacao.propria");
		paramEmpFabricacaoPropria = (BigDecimal) MGECoreParameter.getParameter("com.gol.emp.fabricacao.propria");
	}

	/**
	 * Returns 0 when there is no authentication context.
	 */
	private int getUserID() {
		int userID = 0;
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			userID = BigDecimalUtil.getValueOrZero(authInfo.getUserID()).intValue();
		}

		return userID;
	}

    /**
     * Maps paramTipoCusto to the cost column name used in custo and custoSubSelect.
     */
    private static final Map<Integer, String> tipoCusto;

    /**
     * A condition set only when ICMS is calculated on purchases and not treated as a variable sale
     * cost. It changes how the ICMS CASE in inicializarExpressoes ends.
     */
    private String icmsCFO;

    /**
     * The TGFFIN value column summed by buildQueGastoFixo, set together with filtroData from
     * paramDataMargem.
     */
    private String valor;

    private String filtroData;

    /**
     * Together with buscarCompras it decides the GOLSINAL filter: both give IN (-1,1), purchases
     * only give = 1, and sales only keep the template's -1.
     */
    private boolean buscarVendas = true;

    /**
     * Builds the reusable SQL fragments from parameters and database metadata. It reads
     * paramPercFabricacaoPropria, paramEmpFabricacaoPropria, paramTipoCusto, paramPercCustoFixo
     * and paramDataMargem, so inicializarParametros must run first.
     */
    private void inicializarExpressoes() throws Exception {
        DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
        ResultSet rs;
        substRecuperar = "0";

        String catalog = jdbc.getConnection().getCatalog();
        String schema = dbMetadata.getUserName();

        // Verifica se existe a view VGFULTCPASUBST (substituição tributária a recuperar)
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0) {
            rs = null;
            try {
                rs = dbMetadata.getTables(catalog, schema, "VGFULTCPASUBST", null);
                if (rs.next()) {
                    // The recoverable substitution is min(VLRSUBSTUNIT × QTDNEG, VLRICMS). For
                    // example, 2 × 10 = 20 against an ICMS of 15 gives 15.
                    substRecuperar = "CASE WHEN ITE.VLRICMS > 0 THEN nullValue((SELECT CASE WHEN VLRSUBSTUNIT * ITE.QTDNEG > ITE.VLRICMS THEN ITE.VLRICMS ELSE VLRSUBSTUNIT * ITE.QTDNEG END FROM VGFULTCPASUBST VS WHERE VS.CODPROD=ITE.CODPROD),0) ELSE 0 END";
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }

        // Verificando se tem campo INDITENS2 em VGFCAB
        rs = null;
        try {
            rs = dbMetadata.getColumns(catalog, schema, "VGFCAB", "INDITENS2");
            if (rs.next()) {
                indItens = "2";
            } else {
                indItens = "";
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }

        if (paramTemCusVarVend) {
            cusVarVend = "TGFVEN.PERCCUSVAR";
        } else {
            cusVarVend = "0";
        }

        cusVarParc = "0";
        cusVarReg = "0";

        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
        // When the region comes from the partner, the partner and region percentages combine in
        // cusVarParc. Otherwise cusVarReg reads the region through the vendor. Dialect 1 reads
        // joined TGFPAR/REG columns, enabled by preparaQueMargemSQLServer; other dialects use
        // correlated subqueries.
        if (paramTemCusVarReg && !paramRegiaoPorVend) {
            if (paramTemCusVarParc) {
                if (ehSQLServer) {
                    cusVarParc = "(nullValue(TGFPAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0))";
                } else {
                    cusVarParc = "(SELECT nullValue(PAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
                }
            } else {
                if (ehSQLServer) {
                    cusVarParc = "(nullValue(REG.PERCCUSVAR,0))";
                } else {
                    cusVarParc = "(SELECT nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
                }
            }
        } else {
            if (paramTemCusVarParc) {
                if (ehSQLServer) {
                    cusVarParc = "(TGFPAR.PERCCUSVAR)";
                } else {
                    cusVarParc = "(SELECT PAR.PERCCUSVAR FROM TGFPAR PAR WHERE PAR.CODPARC = TGFCAB.CODPARC)";
                }
            }
            if (paramTemCusVarReg) {
                if (ehSQLServer) {
                    cusVarReg = "(REG.PERCCUSVAR)";
                } else {
                    cusVarReg = "(SELECT PERCCUSVAR FROM TSIREG WHERE CODREG = TGFVEN.CODREG)";
                }
            }
        }

        if (paramTemCusVarTit) {
            cusVarTit = "(CUSVARTIT.VALOR) / TGFCAB.VLRNOTA";
        } else {
            cusVarTit = "0";
        }

        if (paramCalculaICMSCompra && !paramICMSGastoVarVenda) {
            icmsCFO = " (TGFPRO.GRUPOICMS IS NULL OR ITE.CODCFO < 6000) ";
        }

        // ICMS from TGFDIN net of its reduced part. Dialect 1 qualifies the function with the
        // schema user, and other dialects drop the placeholder prefix.
        String functionGetVlrTGFDIN = "({user.name}.SNK_getVlrTGFDIN(ITE.NUNOTA, ITE.SEQUENCIA, 1, 0, 'VALOR', 'S') - {user.name}.SNK_getVlrTGFDIN(ITE.NUNOTA, ITE.SEQUENCIA, 1, 0, 'VLRREPRED', 'S'))";

        if (jdbc.getDialect() == 1) {
            functionGetVlrTGFDIN = StringUtils.replaceString(functionGetVlrTGFDIN, "{user.name}", jdbc.getConnection().getMetaData().getUserName());
        } else {
            functionGetVlrTGFDIN = StringUtils.replaceString(functionGetVlrTGFDIN, "{user.name}.", "");
        }

        // The WHEN order matters: management ICMS off gives 0; a TGFDIN value gives that value; a
        // header ICMS of 0 gives 0; an own-manufacture company and USOPROD 'V' give ROUND(BASEICMS
        // × %); otherwise the item's ICMS is prorated.
        StringBuffer icmsBuff = new StringBuffer();
        icmsBuff.append("(CASE WHEN EMP.ICMSGERENCIA = 'N' OR (EMP.ICMSGERENCIA = 'P' AND TGFPRO.ICMSGERENCIA = 'N') THEN 0");
        icmsBuff.append(" WHEN ").append(functionGetVlrTGFDIN).append(" > 0");
        if (icmsCFO != null) {
            icmsBuff.append(" AND ").append(icmsCFO);
        }
        icmsBuff.append(" THEN ").append(functionGetVlrTGFDIN);
        icmsBuff.append(" WHEN TGFCAB.VLRICMS = 0 THEN 0");

        // For example, a parameter of 12 gives 0.12, producing ROUND(ITE.BASEICMS * 0.12,2).
        double percFabPropria = paramPercFabricacaoPropria.doubleValue() / 100.0;
        if (percFabPropria != 0) {
            icmsBuff.append(" WHEN TGFCAB.CODEMP = ").append(paramEmpFabricacaoPropria.intValue());
            icmsBuff.append(" AND TGFPRO.USOPROD = 'V' THEN ROUND(ITE.BASEICMS * ").append(percFabPropria).append(",2)");
        }

        if (icmsCFO == null) {
            icmsBuff.append(" ELSE ");
        } else {
            icmsBuff.append(" WHEN ").append(icmsCFO).append(" THEN ");
        }

        // No SQL Server o rateio é feito sem subquery no select.
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            icmsBuff.append(" ((ITE.VLRICMS - nullValue(ITE.VLRREPRED, 0)) * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)=0 THEN 1 ELSE VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) END )");
        } else {
            // The item's ICMS is scaled by header ICMS over the sum of item ICMS. For example, an
            // item of 30 out of 100 on a header of 90 gives 27.
            icmsBuff.append(" (ITE.VLRICMS - nullValue(ITE.VLRREPRED, 0)) * TGFCAB.VLRICMS / nullValue((");
            icmsBuff.append(    "SELECT CASE WHEN SUM(VLRICMS - nullValue(VLRREPRED, 0)) = 0 THEN TGFCAB.VLRICMS ELSE SUM(VLRICMS - nullValue(VLRREPRED, 0)) END FROM TGFITE WHERE NUNOTA = TGFCAB.NUNOTA AND SEQUENCIA > 0");
            icmsBuff.append(                   "), TGFCAB.VLRICMS)");
        }

        if (icmsCFO == null) {
            icmsBuff.append(" END)");
        } else {
            icmsBuff.append(" ELSE 0 END)");
        }

        // Under the special ICMS regime, the whole expression becomes an argument of SNK_getVlrREA
        // along with the item value.
        if (paramRegimeEspecialApuracaoICMS) {
            String functionGetVlrRea = String.format("SNK_getVlrREA(ITE.NUNOTA, ITE.SEQUENCIA, ITE.CODPROD, ITE.CODCFO, EMP.TEMREAICMS, %s, %s)",
                    "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", icmsBuff.toString());
            if (jdbc.getDialect() == 1) {
                icms = jdbc.getConnection().getMetaData().getUserName() + "." + functionGetVlrRea;
            } else {
                icms = functionGetVlrRea;
            }
        } else {
            icms = icmsBuff.toString();
        }

        // Verifica se o cálculo do custo será definido pelo custo especificado no parâmetro
        String campoCusto = tipoCusto.get(paramTipoCusto);

        StringBuffer custoBuff = new StringBuffer();
        // Unit cost from the joined cost row times the quantity.
        custoBuff.append("(").append(campoCusto).append("* ITE.QTDNEG)");
        custo = custoBuff.toString();

        StringBuffer custoSubSelectBuff = new StringBuffer();

        // Dialect 1 calls getCustoProduto with the dimension placeholders. Other dialects read the
        // cost from the latest TGFCUS row not after the negotiation date, matched on product,
        // controle, local and company.
        if (jdbc.getDialect() == 1) {
            custoSubSelectBuff.append(" nullValue(((");
            custoSubSelectBuff.append(jdbc.getConnection().getMetaData().getUserName());
            custoSubSelectBuff.append(".getCustoProduto(ITE.CODPROD, TGFCAB.DTNEG,${CONTROLE},${LOCAL},${EMP},'");
            custoSubSelectBuff.append(campoCusto);
            custoSubSelectBuff.append("') ) ");
        } else {
            custoSubSelectBuff.append(" nullValue(((SELECT MAX(").append(campoCusto).append(")");
            custoSubSelectBuff.append("    FROM TGFCUS CUS");
            custoSubSelectBuff.append(" WHERE");
            custoSubSelectBuff.append(" CUS.CODPROD = ITE.CODPROD");
            custoSubSelectBuff.append(" AND ITE.CONTROLE = CUS.CONTROLE");
            custoSubSelectBuff.append(" AND ITE.CODLOCALORIG = CUS.CODLOCAL");
            custoSubSelectBuff.append(" AND ITE.CODEMP = CUS.CODEMP");
            custoSubSelectBuff.append(" AND CUS.DTATUAL =");
            custoSubSelectBuff.append(" (SELECT MAX (CN.DTATUAL)");
            custoSubSelectBuff.append(" \tFROM TGFCUS CN");
            custoSubSelectBuff.append(" \tWHERE CN.CODPROD = CUS.CODPROD");
            custoSubSelectBuff.append(" \tAND CN.DTATUAL <= TGFCAB.DTNEG");
            custoSubSelectBuff.append(" \tAND CN.CONTROLE = CUS.CONTROLE");
            custoSubSelectBuff.append(" \tAND CN.CODLOCAl = CUS.CODLOCAL");
            custoSubSelectBuff.append(" \tAND CN.CODEMP = CUS.CODEMP )) ");
        }

        // Without a cost row, the cost becomes the item's net value per unit times quantity. For
        // example, 1000 over 10 units gives 100 × 10 = 1000.
        custoSubSelectBuff.append(" ), (ITE.VLRTOT - ITE.VLRDESC + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENS / (CASE WHEN ITE.QTDNEG=0 THEN 1 ELSE ITE.QTDNEG END) ) * ITE.QTDNEG");

        // Applies the cost dimension rules to this fragment, removing the match conditions of
        // dimensions that are off and binding the placeholders.
        arrumarQueryCustoPor(custoSubSelectBuff, true);
        custoSubSelect = custoSubSelectBuff.toString();

        // For example, 5% general plus a CGM service percentage of 3 gives (0.05 + 3/100) = 0.08
        // on a service item.
        multaCusFix = String.format(" (%s + %s) ",
                paramPercCustoFixo.doubleValue() / 100.0,
                "(nullValue(CASE WHEN ITE.USOPROD = 'S' THEN CGM.PERCCFSERVICO WHEN ITE.USOPROD = 'V' THEN CGM.PERCCFFAB ELSE CGM.PERCCFOUTROS END,0) / 100)");

        // 0 dates fixed costs by negotiation date, 1 by entry/exit date falling back to
        // negotiation, and anything else by settlement date using the settled value.
        if (paramDataMargem.intValue() == 0) {
            valor = "VLRDESDOB";
            filtroData = " AND TGFFIN.DTNEG >= :DTINI AND TGFFIN.DTNEG <= :DTFIN";
        } else if (paramDataMargem.intValue() == 1) {
            valor = "VLRDESDOB";
            filtroData = " AND nullValue(TGFFIN.DTENTSAI , TGFFIN.DTNEG) >= :DTINI AND nullValue(TGFFIN.DTENTSAI , TGFFIN.DTNEG) <= :DTFIN";
        } else {
            valor = "VLRBAIXA";
            filtroData = " AND TGFFIN.DHBAIXA >= :DTINI AND TGFFIN.DHBAIXA <= :DTFIN";
        }

    }

    /**
     * TGFVEN can be dropped only when commission does not come from the vendor (type 2) and no
     * vendor or region variable cost is used.
     */
    private boolean podeEliminarTGFVEN() {
        return (paramComissao.intValue() != 2 && !paramTemCusVarVend && !paramTemCusVarReg);
    }

    /**
     * Shortcut for daily grouping with no groupBy, used by the fixed-cost distribution queries.
     */
    private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp) throws Exception {
        return loadQueMargem(config, fieldsExp, usoProdExp, "DIA", null);
    }

    public NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp, String tipoAgrupamento, String groupBy) throws Exception {
        // Dialect 1 never uses the cost subselect; the private overload checks this again.
        boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
        return loadQueMargem(config, fieldsExp, usoProdExp, tipoAgrupamento, usarSubSelect, groupBy);
    }

    /**
     * On dialect 1, enables the template's partner and region joins that the cusVarParc and
     * cusVarReg expressions read, following the same region mode as inicializarExpressoes.
     */
    private void preparaQueMargemSQLServer(NativeSql queMargem) throws Exception {
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            if (paramTemCusVarReg && !paramRegiaoPorVend) {
                queMargem.removeSQLComment("$INCLUIR_TGFPAR$");
                queMargem.removeSQLComment("$FROM_TSIREG$");
                queMargem.removeSQLComment("$WHERE_TSIREG$");
            } else {
                if (paramTemCusVarParc) {
                    queMargem.removeSQLComment("$INCLUIR_TGFPAR$");
                }
                if (paramTemCusVarReg) {
                    queMargem.removeSQLComment("$FROM_TSIREG$");
                    queMargem.removeSQLComment("$WHERE_TSIREG_POR_VENDEDOR$");
                }
            }
        }
    }

    /**
     * Loads queMargem.sql and fills it step by step: cost joins, cost dimension rules, product use
     * and cost date markers, tax join, filters, the GOLSINAL scope and unused joins. It then
     * either builds the consolidation union or inserts the fields, the drill-down filter and the
     * GROUP BY/ORDER BY.
     */
    private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp, String tipoAgrupamento, boolean usarSubselect, String groupBy) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(getClass(), "queMargem.sql");

        if (usarSubselect && EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            usarSubselect = false;
        }

        // remove a subselect do custo
        if (!usarSubselect) {
            // The FROM_TGFCUS and WHERE_TGFCUS markers are processed only without the subselect,
            // matching the CUS alias registered below only in that case.
            sql.removeSQLComment("FROM_TGFCUS");
            sql.removeSQLComment("WHERE_TGFCUS");
        }

        // habilita os joins de parceiro e região da query no SQL Server
        preparaQueMargemSQLServer(sql);
        // Multiple commission reads CCM.PERCCOM, so its join marker is processed only then.
        if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
            sql.removeSQLComment("LEF_JOIN_TGFCCM");
        }

        arrumarQueryCustoPor(sql);

        String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
        String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
        String dateExpression = new StringBuffer().append(" onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ").toString();
        String dateExpressionMonth = new StringBuffer().append(" truncMonth(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ").toString();

        StringUtils.replaceString("/* ${USOPROD} */", usoProdExp, sql.getSqlBuf(), false);

        StringUtils.replaceString("/* dtPAtuaCusto */", getDtPAtuaCusto(), sql.getSqlBuf(), false);

        if (paramTemCusVarTit) {
            StringUtils.replaceString("/* ${cusVarTit} */", getCusVarTit(), sql.getSqlBuf(), false);
        }

        // With the subselect, items are limited to products with some cost at or before the cost
        // date. Without it, the tax join is filtered by the sale date column; the TGFCAB prefix is
        // removed because that join aliases the header as C.
        if (usarSubselect) {
            adicionaExistsProdutoComCusto(sql);
        } else {
            // Acrescenta os left joins de impostos filtrados pelo período.
            StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(dtQuery.replace("TGFCAB.", ""), "DTINI", "DTFIN", true, false), sql.getSqlBuf(), false);
        }

        if (!config.isConsolidacao()) {
            GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());
        }
        if (filtersGOL != null) {
            // The partner join is needed for partner filters and for groupings that read TGFPAR
            // columns.
            if (filtersGOL.filtraPorParceiro() || (groupBy != null && groupBy.contains("TGFPAR."))) {
                sql.removeSQLComment("$INCLUIR_TGFPAR$");
            }

            filtersGOL.addJoinEstado(sql);
            Map<String, String> alias = new HashMap<String, String>();
            alias.put("TGFITE", "ITE");
            // Sets shared filter state so addWhere joins through the item alias. buildQueGastoFixo
            // saves and restores this flag around its own queries.
            filtersGOL.setFazJoinComTGFITE(true);
            filtersGOL.addWhere(sql.getSqlBuf(), alias, false, false);
            if (groupBy != null) {
                if (groupBy.contains("TGFPAR.CODTIPPARC") || groupBy.contains("MATRIZ.CODTIPPARC")) {
                    filtersGOL.joinWherePerfil(sql);
                } else if (groupBy.contains("TGFGRU.DESCRGRUPOPROD")) {
                    filtersGOL.joinWhereGrupoProduto(sql);
                }
            }

        }

        if (groupBy != null && groupBy.contains("CODPARCFORN")) {
            // agrupando pelo fornecedor preferencial, inclui também o nome dele
            fieldsExp = fieldsExp + ", (SELECT NOMEPARC FROM TGFPAR PAR2 WHERE PAR2.CODPARC =  TGFPRO.CODPARCFORN) FORNPREFDESC ";
        }

        // Maps the entity names used by saved filters to the aliases in the template. The cost
        // alias exists only when CUS is joined.
        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("ItemNota", "ITE");
        if (!usarSubselect) {
            manualAlias.put("Custo", "CUS");
        }
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("ViewCabecalhoNota", "VCA");
        manualAlias.put("EmpresaFinanceiro", "EMP");
        manualAlias.put("Vendedor", "TGFVEN");
        manualAlias.put("Produto", "TGFPRO");

        // Live groupings and consolidation include all four movement kinds, each filtered by its
        // own date. A live date query includes sales and sale returns only.
        if (!config.isConsolidacao()) {
            if (groupBy != null) {
                adicionarFiltroPersonalizadoComprasVendasComData(config, sql.getSqlBuf(), manualAlias);

                GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
            } else {
                adicionarFiltroPersonalizadoVendas(config, sql.getSqlBuf(), manualAlias);

                GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
            }
        } else {
            adicionarFiltroPersonalizadoComprasVendasComData(config, sql.getSqlBuf(), manualAlias);

            EntityDAO.CompiledCriteria filtroProdutos = config.loadFilter("_filtro.produtos", config.getCodConfigConsolidacao(), manualAlias);

            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroProdutos);
        }

        // Rewrites the template's sales-only GOLSINAL marker as described for buscarVendas.
        if ((buscarCompras) && (buscarVendas)) {
            StringUtils.replaceString("/*[*/AND TGFTOP.GOLSINAL = -1/*]*/", "/*[*/AND TGFTOP.GOLSINAL IN (-1,1)/*]*/", sql.getSqlBuf());
        } else if (buscarCompras) {
            StringUtils.replaceString("/*[*/AND TGFTOP.GOLSINAL = -1/*]*/", "/*[*/AND TGFTOP.GOLSINAL = 1/*]*/", sql.getSqlBuf());
        }

        boolean manterTGFVEN = (groupBy != null && groupBy.contains("TGFVEN.APELIDO"));
        atualizarQuery(sql, manterTGFVEN);

        // Consolidation returns the UNION ALL query built by adicionarPisCofinsQueMargem, which
        // supplies its own GROUP BY and ORDER BY.
        if (config.isConsolidacao()) {
            return adicionarPisCofinsQueMargem(sql, fieldsExp, config, manualAlias);
        }

        // Sem configuração própria, a query usa os campos informados
        if (margemContribuicaoConfigurable == null) {
            StringUtils.replaceString("/* ${campos} */", fieldsExp, sql.getSqlBuf(), false);

        }

        if (isAnaliseGiroProduto) {
            sql.appendSql(filtroDesempenhoProdutos);
        }

        // With a groupBy, live non-giro queries also group by GOLSINAL, matching the GOLSINAL
        // column added in getMargemContribuicao.
        if (groupBy != null) {
            if (margemContribuicaoConfigurable == null) {
                sql.appendSql(" GROUP BY ").appendSql(groupBy);
                if (!isAnaliseGiroProduto) {
                    sql.appendSql(" , TGFTOP.GOLSINAL ");
                }
            }
        } else if ("MES".equals(tipoAgrupamento)) {
            sql.appendSql(" GROUP BY ").appendSql(dateExpressionMonth);
            sql.appendSql(" ORDER BY ").appendSql(dateExpressionMonth);
        } else {
            sql.appendSql(" GROUP BY ").appendSql(dateExpression);
            sql.appendSql(" ORDER BY").appendSql(dateExpression);
        }

        return sql;
    }

	/**
	 * Columns present in both TGFFIN and TGFRAT. References to them in a saved filter are
	 * rewritten to the RAT alias for the rateio parts of the fixed-cost query.
	 */
	private static String[] colunasTGFRATeTGFFIN = new String[] { "CODCENCUS", "CODNAT", "CODPARC", "CODPROJ", "CODUSU", "DTALTER", "NUFIN", "NUMCONTRATO", "ORIGEM" };

	/**
	 * Applies the saved sales and sale-return filters without date bounds. Any TOP other than a
	 * sale passes unfiltered. Used on the PIS/COFINS query, which is dated separately.
	 */
	private void adicionarFiltroPersonalizadoComprasVendas(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {
		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);

		//TOP de venda que gera pedido de compra
		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1" );
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);
		//TOP de dev de venda que gera pedido de compra
		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1" );
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);
		//Pedido de compra
		sql.append(" ) OR (TGFTOP.GOLSINAL <> -1))");
	}

	/**
	 * Adds the four movement kinds as OR branches. Each branch has its own date column between
	 * DTINI and DTFIN and its own saved filter.
	 */
	public void adicionarFiltroPersonalizadoComprasVendasComData(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {
		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroCompras = config.loadFilter("_filtro.compras", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevCompras = config.loadFilter("_filtro.devCompras", config.getCodConfigConsolidacao(), manualAlias);

		//TOP de venda que gera pedido de compra
		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);
		//TOP de dev de venda que gera pedido de compra
		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);
		//TOP de compra
		sql.append(" ) OR (TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = 1");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroCompras);
		//TOP de dev de compra
		sql.append(" ) OR (TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevCompras);

		sql.append(" )) ");
	}

	/**
	 * Sales and sale returns only, each with its own date column and saved filter.
	 */
	public void adicionarFiltroPersonalizadoVendas(GerenteOnLineConfig config, StringBuffer sql, Map<String, String> manualAlias) throws Exception {
		EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", config.getCodConfigConsolidacao(), manualAlias);
		EntityDAO.CompiledCriteria filtroDevVendas = config.loadFilter("_filtro.devVendas", config.getCodConfigConsolidacao(), manualAlias);

		sql.append(" AND ((TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = 1" );
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);
		sql.append(" ) OR (TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()) + " >= :DTINI");
		sql.append(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()) + " <= :DTFIN");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);
		sql.append(" )) ");
	}

	/**
	 * Builds three queries whose results are joined with UNION ALL: the margin query grouped by
	 * day and consolidation fields; note PIS/COFINS dated by entry/exit date for TIPMOV O, C and D
	 * and by negotiation date otherwise; and financial PIS/COFINS dated by TGFFIN.DTNEG. When
	 * consolidation is not grouped by TOP, the TOP code becomes a constant 0 in the margin and
	 * financial select lists.
	 */
	private NativeSql adicionarPisCofinsQueMargem(NativeSql sql, String margemFieldsExp, GerenteOnLineConfig config, Map<String, String> manualAlias) throws Exception {
		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		String dtQueryCompra  = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra());
		String dtQueryDevCompra  = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra());
		StringBuffer queryMargem = new StringBuffer(sql.getSqlBuf());
		queryMargem.append("  GROUP BY onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev);
		if(buscarCompras) {
			queryMargem.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDevCompra);
			queryMargem.append(" WHEN TGFTOP.GOLSINAL = 1 AND TGFTOP.GOLDEV =  1 THEN ").append(dtQueryCompra);
		}
		queryMargem.append(" ELSE ").append(dtQuery).append(" END ) ");
		queryMargem.append(config.getGroupByFieldsAsString());

		//Query de PIS E COFINS a partir das notas
		StringBuffer queryPisCofins = new StringBuffer(NativeSql.loadSQLFromResource(this.getClass(),"quePisCofinsConsolidacao.sql"));
		queryPisCofins.append(" AND (( ");
		queryPisCofins.append(" (TGFCAB.TIPMOV IN ('O', 'C', 'D')) ");
		queryPisCofins.append(" AND nullValue(DTENTSAI,DTNEG) >= :DTINI");
		queryPisCofins.append(" AND nullValue(DTENTSAI,DTNEG) <= :DTFIN");
		queryPisCofins.append(" ) OR ( ");
		queryPisCofins.append(" (TGFCAB.TIPMOV NOT IN ('O', 'C', 'D')) ");
		queryPisCofins.append(" AND TGFCAB.DTNEG >= :DTINI");
		queryPisCofins.append(" AND TGFCAB.DTNEG <= :DTFIN");
		queryPisCofins.append(" )) ");
		adicionarFiltroPersonalizadoComprasVendas(config, queryPisCofins, manualAlias);
		EntityDAO.CompiledCriteria filtroProdutos = config.loadFilter("_filtro.produtos", config.getCodConfigConsolidacao(), manualAlias);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(queryPisCofins, filtroProdutos);

		//Query de PIS E COFINS a partir das receitas/despesas/devoluções de receita/devoluções de despesa
		StringBuffer queryPisCofinsRecDesp = new StringBuffer(NativeSql.loadSQLFromResource(this.getClass(),"quePisCofinsConsolidacaoFin.sql"));
		queryPisCofinsRecDesp.append(" AND TGFFIN.DTNEG >= :DTINI");
		queryPisCofinsRecDesp.append(" AND TGFFIN.DTNEG <= :DTFIN");
		String detalhesConsolidacao = config.getGroupByFieldsFinAsString().replaceAll("TGFFIN.CODEMP", "TGFFIN.CODEMP, 0 CODPROD, ' ' CONTROLE")
					.replaceAll("TGFFIN.CODLOCALORIG", " 0 CODLOCALORIG")
						.replaceAll("TGFFIN.CODTIPVENDA", " 0 CODTIPVENDA"); //Adiciona os campos que constam na queryMargem e que não estão disponiveis na query de RECDESP;
		String pisCofinsExp = "CASE WHEN (TGFCAB.TIPMOV IN ('O', 'C', 'D')) THEN onlydate(nullValue(DTENTSAI,DTNEG)) ELSE onlydate(DTNEG) END  " + config.getGroupByFieldsAsString() + ",";
		String pisCofinsExpFin = "onlydate(TGFFIN.DTNEG) AS DATA " + detalhesConsolidacao + ", ";
		if(!config.isAgrupaConsolidacaoPorTOP()){
			margemFieldsExp = margemFieldsExp.replace("TGFCAB.CODTIPOPER", "0 CODTIPOPER");
			pisCofinsExpFin = pisCofinsExpFin.replace("TGFTOP.CODTIPOPER", "0 CODTIPOPER");
		}
		StringUtils.replaceString("/* ${campos} */", margemFieldsExp, queryMargem, false);
		StringUtils.replaceString("/* ${campos} */", pisCofinsExp, queryPisCofins, false);
		StringUtils.replaceString("/* ${campos} */", pisCofinsExpFin, queryPisCofinsRecDesp, false);

		unionQueriesPisCofins(sql, config, queryMargem, queryPisCofins, queryPisCofinsRecDesp);

		return sql;
	}

	/**
	 * Sums each measure by alias over the three queries, grouped by DATA, RECDESP and the
	 * consolidation fields, ordered by date. The result replaces the query buffer. The aliases
	 * produced here are the ones getMargemContribuicaoDia reads.
	 */
	private void unionQueriesPisCofins(NativeSql sql, GerenteOnLineConfig config, StringBuffer queryMargem, StringBuffer queryPisCofins, StringBuffer queryPisCofinsFin) {
		/*SQL do UNION das querys.
		São adicionadas as descrições dos campos, caso o usuário altere a ordem da queryMargem, não influenciara aqui */
		StringBuffer unionSql = new StringBuffer(" SELECT  SUM(CUSTOVARIAVEL) CUSTOVARIAVEL ");
		unionSql.append(", SUM(CUSTOGERENCIAL) CUSTOGERENCIAL ");
		unionSql.append(", SUM(PARTCUSTOFIXO) PARTCUSTOFIXO ");
		unionSql.append(", SUM(VALORVENDA) VALORVENDA ");
		unionSql.append(", SUM(LUCRO) LUCRO ");
		unionSql.append(", SUM(MARGEMCONTRIB) MARGEMCONTRIB ");
		unionSql.append(", SUM(PIS) PIS ");
		unionSql.append(", SUM(COFINS) COFINS ");
		unionSql.append(", SUM(VALORCOMPRA) VALORCOMPRA ");
		unionSql.append(", SUM(QTDNEG) QTDNEGTOTAL ");
		unionSql.append(", SUM(PESO) PESOLIQTOTAL ");
		unionSql.append(", SUM(PESOBRUTO) PESOBRUTOTOTAL ");
		unionSql.append(", SUM(QTDNOTAS) QTDNOTASTOTAL ");
		unionSql.append(", RECDESP ");
		unionSql.append(", DATA ");
		for (String groupByField : config.getGroupByFields()) {
			groupByField = SQLUtils.removeAlias(groupByField);
			unionSql.append(" , ").append(groupByField);
		}
		unionSql.append(" FROM ( ");
		unionSql.append(queryMargem).append(" UNION ALL ").append(queryPisCofins).append(" UNION ALL ").append(queryPisCofinsFin);
		unionSql.append(" ) V ");
		unionSql.append(" GROUP BY DATA, RECDESP ");
		for (String groupByField : config.getGroupByFields()) {
			groupByField = SQLUtils.removeAlias(groupByField);
			unionSql.append(" , ").append(groupByField);
		}
		unionSql.append(" ORDER BY DATA ");

		sql.getSqlBuf().delete(0, sql.getSqlBuf().length()).append(unionSql);
	}

	/**
	 * The header date column named by the cost-update parameter, defaulting to TGFCAB.DTNEG.
	 */
	private String getDtPAtuaCusto() {
		String dtPAtuaCusto = ComercialUtils.getCampoParaAtuaCusto(paramCampoDtAtualizacaoCusto);
		if (StringUtils.isEmpty(dtPAtuaCusto)) {
			return "TGFCAB.DTNEG";
		} else {
			return "TGFCAB." + dtPAtuaCusto;
		}
	}

	/**
	 * Keeps only items whose product has a cost row dated on or before the cost date.
	 */
	private void adicionaExistsProdutoComCusto(NativeSql sql) {
		sql.appendSql(" AND EXISTS (");
		sql.appendSql("    SELECT 1 FROM TGFCUS CUS");
		sql.appendSql("             WHERE CUS.CODPROD = ITE.CODPROD ");
		sql.appendSql("              AND CUS.DTATUAL <= ").appendSql(getDtPAtuaCusto()).appendSql(") ");
	}

	/**
	 * Sums unsettled-provision expense titles in four UNION ALL parts so each title's value is
	 * counted once. Part one takes titles with no rateio and no automatic criterion at full value.
	 * The other parts take rateio shares by title, by originating note, and by automatic
	 * criterion, e.g. a title of 1000 split 60/40 gives 600 and 400. Each part has its own tables
	 * marker for the filter joins.
	 */
	private NativeSql buildQueGastoFixo(EntityDAO.CompiledCriteria filtro, GerenteOnLineConfig config) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		boolean fazJoinComTGFITE = filtersGOL.isFazJoinComTGFITE();
		filtersGOL.setFazJoinComTGFITE(false);
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(") AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		sql.appendSql("/* ${tabelas}[0] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE (RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN) OR (RE.ORIGEM = 'E' AND RE.NUFIN = TGFFIN.NUNOTA AND TGFFIN.NUNOTA IS NOT NULL))");
		sql.appendSql(" AND NOT EXISTS (SELECT CRI.CODNAT FROM TGFCRI CRI WHERE CRI.AUTOMATICO = 'S' AND CRI.CODNAT = TGFFIN.CODNAT AND CRI.CODCENCUS = TGFFIN.CODCENCUS AND CRI.CODPROJ = TGFFIN.CODPROJ)");

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${tabelas}[0] */");
			filtersGOL.addWhereGastoFixo(sql, true);
		}
		sql.appendSql(filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[0] */");
		sql.appendSql(" UNION ALL ");

		// After the first part, the filter's WHERE is rewritten to RAT columns on the passed
		// object itself, so the remaining parts, and the caller's filter, see the RAT version.
		if (filtro != null) {
			//Altera as referências de alias no Where do filtro
			String whereTGFRAT = this.replaceAliasFinToRat(filtro.getWhere());
			filtro.setWhere(whereTGFRAT);
		}

		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		sql.appendSql(" , TGFRAT RAT");
		sql.appendSql("/* ${tabelas}[1] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		sql.appendSql(" AND RAT.ORIGEM = 'F'");
		sql.appendSql(" AND RAT.NUFIN = TGFFIN.NUFIN");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${tabelas}[1] */");
			filtersGOL.addWhereGastoFixo(sql, true);
		}
		sql.appendSql(filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[1] */");
		sql.appendSql(" UNION ALL ");
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		sql.appendSql(", TGFRAT RAT");
		sql.appendSql("/* ${tabelas}[2] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		sql.appendSql(" AND TGFFIN.NUNOTA IS NOT NULL");
		sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN)");
		sql.appendSql(" AND RAT.ORIGEM = 'E'");
		sql.appendSql(" AND RAT.NUFIN = TGFFIN.NUNOTA");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${tabelas}[2] */");
			filtersGOL.addWhereGastoFixo(sql, true);
		}
		sql.appendSql(filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[2] */");
		sql.appendSql(" UNION ALL ");
		sql.appendSql("SELECT SUM(TGFFIN.").appendSql(valor).appendSql(" * RAT.PERCRATEIO / 100) AS TOTAL");
		sql.appendSql(" FROM TGFFIN");
		sql.appendSql(", TGFCRI CRI");
		sql.appendSql(", TGFRAT RAT");
		sql.appendSql("/* ${tabelas}[3] */");
		sql.appendSql(" WHERE TGFFIN.PROVISAO = 'N'");
		sql.appendSql(" AND TGFFIN.RECDESP = -1");
		sql.appendSql(" AND NOT EXISTS (SELECT RE.NUFIN FROM TGFRAT RE WHERE (RE.ORIGEM = 'F' AND RE.NUFIN = TGFFIN.NUFIN) OR (RE.ORIGEM = 'E' AND RE.NUFIN = TGFFIN.NUNOTA))");
		sql.appendSql(" AND CRI.AUTOMATICO = 'S'");
		sql.appendSql(" AND CRI.CODNAT = TGFFIN.CODNAT");
		sql.appendSql(" AND CRI.CODCENCUS = TGFFIN.CODCENCUS");
		sql.appendSql(" AND CRI.CODPROJ = TGFFIN.CODPROJ");
		sql.appendSql(" AND RAT.ORIGEM = 'C'");
		sql.appendSql(" AND RAT.NUFIN = CRI.CODCRITERIO");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFFIN", config.getUserID());
		if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${tabelas}[3] */");
			filtersGOL.addWhereGastoFixo(sql, true);
		}
		sql.appendSql(filtroData);
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro, "/* ${tabelas}[3] */");
		filtersGOL.setFazJoinComTGFITE(fazJoinComTGFITE);

		return sql;
	}

	private String replaceAliasFinToRat(String expression) {
		if (StringUtils.isEmpty(expression)) {
			return expression;
		}
		StringBuffer buf = new StringBuffer(expression);
		for (String column : colunasTGFRATeTGFFIN) {
			StringUtils.replaceString("TGFFIN." + column, "RAT." + column, buf);
		}
		return buf.toString();
	}

    /**
     * Sums accounting entries for the period with a sign per account group: in groups 01 to 03, an
     * 'R' entry counts positive and others negative, while group 04 is inverted. For example, a
     * non-'R' entry of 500 in group 04 gives +500. Company, cost center and project filters are
     * added when filtersGOL provides them.
     */
    private NativeSql buildQueDepreciacaoProvisao(EntityDAO.CompiledCriteria filtro) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuffer where = new StringBuffer();

        sql.appendSql("SELECT SUM(CASE ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '01' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '02' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '03' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '04' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * -1) ELSE (TCBLAN.VLRLANC * 1) END) ");
        sql.appendSql(" END) AS TOTAL");
        sql.appendSql(" FROM TCBLAN, TCBPLA PLA");
        sql.appendSql(" /* ${tabelas} */");
        sql.appendSql(" WHERE TCBLAN.REFERENCIA >= :DTINI AND TCBLAN.REFERENCIA <= :DTFIN");
        sql.appendSql("/* ${filtersGOL} */");
        sql.appendSql(" AND TCBLAN.CODCTACTB = PLA.CODCTACTB");

        if (filtersGOL.getEmpresas() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODEMP", filtersGOL.getEmpresas()));
        }

        if (filtersGOL.getCRs() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODCENCUS", filtersGOL.getCRs()));
        }

        if (filtersGOL.getProjetos() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODPROJ", filtersGOL.getProjetos()));
        }

        StringUtils.replaceString("/* ${filtersGOL} */", where.toString(), sql.getSqlBuf());

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro);

        return sql;
    }

    /**
     * Expands the period to whole months and sums every returned row. For example, a period from
     * mid month 3 to mid month 5 queries from the start of month 3 to the end of month 5. With
     * paramTipoCustoFixo 1 it queries month 2 through the day before month 5 starts.
     */
    private double executeQueDistGastoFixo(NativeSql sql, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        Timestamp dtIni = new Timestamp(TimeUtils.getMonthStart(dtInicial.getTime()));
        Timestamp dtFin = null;
        if (paramTipoCustoFixo.intValue() == 1) {
            // Tipo 1: o período é deslocado para o mês anterior
            Calendar cal = new GregorianCalendar();
            cal.setTime(dtIni);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            dtIni = new Timestamp(TimeUtils.getMonthStart(cal.getTimeInMillis()));

            cal.setTimeInMillis(TimeUtils.getMonthStart(dtFinal.getTime()));
            cal.add(Calendar.DAY_OF_MONTH, -1);
            dtFin = new Timestamp(cal.getTimeInMillis());
        } else {
            dtFin = new Timestamp(TimeUtils.getMonthEnd(dtFinal.getTime()));
        }
        sql.setNamedParameter("DTINI", dtIni);
        sql.setNamedParameter("DTFIN", dtFin);

        double total = 0;
        ResultSet rset = sql.executeQuery();
        while (rset.next()) {
            total += rset.getDouble(1);
        }

        return total;
    }

    /**
     * Runs the general fixed-cost query always and each other query only when its saved filter
     * exists. Each result is added to its category total and to totalPontoEquilibrio. Filters are
     * loaded for the consolidation configuration held by config.
     */
    private DadosGastoFixo processarGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        DadosGastoFixo dados = new DadosGastoFixo();

        Map<String, String> manualAliasGastoFixo = new HashMap<String, String>();
        manualAliasGastoFixo.put("RateioRecDesp", "RAT");
        manualAliasGastoFixo.put("CriterioRateio", "CRI");

        Map<String, String> manualAliasDepreciacao = new HashMap<String, String>();
        manualAliasDepreciacao.put("PlanoConta", "PLA");

        EntityDAO.CompiledCriteria filtroGastoFixo = config.loadFilter("_filtro.gasto.fixo", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroGastoFixoServicos = config.loadFilter("_filtro.gasto.fixo.servicos", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroGastoFixoFabricacaoPropria = config.loadFilter("_filtro.gasto.fixo.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroGastoFixoProdutosDeOutros = config.loadFilter("_filtro.gasto.fixo.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroDepreciacao = config.loadFilter("_filtro.depreciacao", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroDepreciacaoServicos = config.loadFilter("_filtro.depreciacao.servicos", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroDepreciacaoFabricacaoPropria = config.loadFilter("_filtro.depreciacao.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroDepreciacaoProdutosDeOutros = config.loadFilter("_filtro.depreciacao.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroProvisao = config.loadFilter("_filtro.provisao", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroProvisaoServicos = config.loadFilter("_filtro.provisao.servicos", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroProvisaoFabricacaoPropria = config.loadFilter("_filtro.provisao.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroProvisaoProdutosDeOutros = config.loadFilter("_filtro.provisao.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasDepreciacao);


        NativeSql sqlGastoFixo = buildQueGastoFixo(filtroGastoFixo, config);
        double resultadoGastoFixo = executeQueDistGastoFixo(sqlGastoFixo, dtInicial, dtFinal);

        dados.totalPontoEquilibrio += resultadoGastoFixo;
        dados.totalComum += resultadoGastoFixo;

        dados.gastoFixoComum = resultadoGastoFixo;

        if (filtroDepreciacao != null) {
            NativeSql sqlDepreciacao = buildQueDepreciacaoProvisao(filtroDepreciacao);
            double resultadoDepreciacao = executeQueDistGastoFixo(sqlDepreciacao, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacao;

            dados.totalComum += resultadoDepreciacao;

            dados.depreciacaoComum = resultadoDepreciacao;
        }

        if (filtroProvisao != null) {
            NativeSql sqlProvisao = buildQueDepreciacaoProvisao(filtroProvisao);
            double resultadoProvisao = executeQueDistGastoFixo(sqlProvisao, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisao;


            dados.totalComum += resultadoProvisao;
            dados.provisaoComum = resultadoProvisao;
        }

        if (filtroGastoFixoServicos != null) {
            NativeSql sqlGastoFixoServicos = buildQueGastoFixo(filtroGastoFixoServicos, config);
            double resultadoGastoFixoServicos = executeQueDistGastoFixo(sqlGastoFixoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoServicos;

            dados.totalServico += resultadoGastoFixoServicos;

            dados.gastoFixoServico = resultadoGastoFixoServicos;
        }

        if (filtroDepreciacaoServicos != null) {
            NativeSql sqlDepreciacaoServicos = buildQueDepreciacaoProvisao(filtroDepreciacaoServicos);
            double resultadoDepreciacaoServicos = executeQueDistGastoFixo(sqlDepreciacaoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacaoServicos;

            dados.totalServico += resultadoDepreciacaoServicos;

            dados.depreciacaoServico = resultadoDepreciacaoServicos;
        }

        if (filtroProvisaoServicos != null) {
            NativeSql sqlProvisaoServicos = buildQueDepreciacaoProvisao(filtroProvisaoServicos);
            double resultadoProvisaoServicos = executeQueDistGastoFixo(sqlProvisaoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisaoServicos;

            dados.totalServico += resultadoProvisaoServicos;

            dados.provisaoServico = resultadoProvisaoServicos;

        }

        if (filtroGastoFixoFabricacaoPropria != null) {
            NativeSql sqlFabricacaoPropria = buildQueGastoFixo(filtroGastoFixoFabricacaoPropria, config);
            double resultadoGastoFixoFabricacaoPropria = executeQueDistGastoFixo(sqlFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoFabricacaoPropria;

            dados.totalFabricacaoPropria += resultadoGastoFixoFabricacaoPropria;

            dados.gastoFixoFabricacaoPropria = resultadoGastoFixoFabricacaoPropria;
        }

        if (filtroDepreciacaoFabricacaoPropria != null) {
            NativeSql sqlDepreciacaoFabricacaoPropria = buildQueDepreciacaoProvisao(filtroDepreciacaoFabricacaoPropria);
            double resultadoDepreciacaoFabricacaoPropria = executeQueDistGastoFixo(sqlDepreciacaoFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacaoFabricacaoPropria;

            dados.totalFabricacaoPropria += resultadoDepreciacaoFabricacaoPropria;

            dados.depreciacaoFabricacaoPropria = resultadoDepreciacaoFabricacaoPropria;
        }

        if (filtroProvisaoFabricacaoPropria != null) {
            NativeSql sqlProvisaoFabricacaoPropria = buildQueDepreciacaoProvisao(filtroProvisaoFabricacaoPropria);
            double reultadoProvisaoFabricacaoPropria = executeQueDistGastoFixo(sqlProvisaoFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += reultadoProvisaoFabricacaoPropria;

            dados.totalFabricacaoPropria += reultadoProvisaoFabricacaoPropria;

            dados.provisaoFabricacaoPropria = reultadoProvisaoFabricacaoPropria;

        }

        if (filtroGastoFixoProdutosDeOutros != null) {
            NativeSql sqlGastoFixoProdutosOutros = buildQueGastoFixo(filtroGastoFixoProdutosDeOutros, config);
            double resultadoGastoFixoProdutosOutros = executeQueDistGastoFixo(sqlGastoFixoProdutosOutros, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoProdutosOutros;

            dados.totalOutros += resultadoGastoFixoProdutosOutros;

            dados.gastoFixoOutros = resultadoGastoFixoProdutosOutros;
        }

        if (filtroDepreciacaoProdutosDeOutros != null) {
            NativeSql sqlDepreciacaoProdutosDeOutros = buildQueDepreciacaoProvisao(filtroDepreciacaoProdutosDeOutros);
            double resultadoDepreciacaoProdutosOutros = executeQueDistGastoFixo(sqlDepreciacaoProdutosDeOutros, dtInicial, dtFinal);

            dados.totalPontoEquilibrio += resultadoDepreciacaoProdutosOutros;

            dados.totalOutros += resultadoDepreciacaoProdutosOutros;

            dados.depreciacaoOutros = resultadoDepreciacaoProdutosOutros;
        }

        if (filtroProvisaoProdutosDeOutros != null) {
            NativeSql sqlProvisaoProdutosDeOutros = buildQueDepreciacaoProvisao(filtroProvisaoProdutosDeOutros);
            double resultadoProvisaoProdutosOutros = executeQueDistGastoFixo(sqlProvisaoProdutosDeOutros, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisaoProdutosOutros;

            dados.totalOutros += resultadoProvisaoProdutosOutros;

            dados.provisaoOutros = resultadoProvisaoProdutosOutros;
        }

        return dados;

    }

    /**
     * Replaces profit or fixed-cost share only when fixed costs come from processarGastoFixo,
     * which is re-run on every call. Proportional rateio 0: profit = margin − revenue × (fixed /
     * revenue), so margin 5000 and fixed 3000 give 2000, and zero revenue gives margin with no
     * fixed cost. Any other rateio takes the whole fixed total.
     */
    public double ajustarValor(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, double faturamento, double margemContribuicao, double valorAjustado, boolean ehLucro) throws Exception {

        if (paramTipoCustoFixo.intValue() > 0) {

            DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);

            double perc = 0;
            if (!(paramRateio.intValue() == 1 || paramRateio.intValue() == 2)) {
                if (faturamento == 0) {
                    perc = 0;
                } else {
                    perc = (dadosGF.totalPontoEquilibrio / faturamento);
                }
            }

            if (ehLucro) { //Lucro = Margem Contribuição - Total Gasto fixo
                if (paramRateio.intValue() == 0) {
                    valorAjustado = margemContribuicao - (faturamento * perc);
                } else {
                    valorAjustado = margemContribuicao - dadosGF.totalPontoEquilibrio;
                }
            } else { //Gasto = faturamento * perc
                if (paramRateio.intValue() == 0) {
                    valorAjustado = faturamento * perc;
                } else {
                    valorAjustado = dadosGF.totalPontoEquilibrio;
                }
            }
        }
        return valorAjustado;
    }

    /**
     * Per-note title variable cost: percentage × installment value plus fixed value × 100.
     * Dividing by VLRNOTA and later by 100 in buildImpostos prorates it. For example, 2% of 1000
     * plus 5 gives 2500 / 1000 = 2.5, so an item of 400 carries 10.
     */
    public static String getCusVarTit() {
        StringBuffer sb = new StringBuffer();
        sb.append(" LEFT JOIN (SELECT FIN.NUNOTA, SUM((nullValue(TIT.PERCCUSVAR,0) * FIN.VLRDESDOB) + (nullValue(TIT.VLRCUSVAR,0) * 100)) AS VALOR");
        sb.append("\t  FROM TGFFIN FIN");
        sb.append("\t\t  ,TGFTIT TIT");
        sb.append("   WHERE FIN.CODTIPTIT = TIT.CODTIPTIT");
        sb.append("   GROUP BY FIN.NUNOTA) CUSVARTIT ON CUSVARTIT.NUNOTA = TGFCAB.NUNOTA ");
        return sb.toString();
    }

    public boolean getParamTemCusVarTit() {
        if (!paramTemCusVarTit) {
            return false;
        }
        return true;
    }

    public String getIcms() {
        return icms;
    }

    /**
     * A per-item left join holding counts of tax rows by code and the total of codes 4 to 11. It
     * can be limited by a header date column, optionally compared by day only. The DT.INI and
     * DT.FIN placeholders are meant to be renamed by the overload below.
     */
    public static String getLeftJoinImpostos(String nomeCampoData, boolean addFilterByDate, boolean useOnlyDate) {
        StringBuilder sb = new StringBuilder();
        sb.append(" LEFT JOIN ");
        sb.append(" (SELECT ");
        sb.append("     DIN.NUNOTA, ");
        sb.append(" \tDIN.SEQUENCIA, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 6 THEN 1 ELSE 0 END) AS PIS, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 7 THEN 1 ELSE 0 END) AS COFINS, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 9 THEN 1 ELSE 0 END) AS CSL, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 10 THEN 1 ELSE 0 END) AS IRPJ, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 11 THEN 1 ELSE 0 END) AS CPP, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP IN(4, 5, 6, 7, 8, 9, 10, 11) THEN DIN.VALOR ELSE 0 END) AS TOTIMP ");
        sb.append("  FROM TGFDIN DIN ");
        if (addFilterByDate) {
            sb.append("  INNER JOIN TGFCAB C ON(C.NUNOTA = DIN.NUNOTA) ");
            sb.append("  WHERE ");
            if (!useOnlyDate) {
                sb.append(" C.").append(nomeCampoData).append(" >= :DT.INI AND C.").append(nomeCampoData).append(" <= :DT.FIN ");
            } else {
                sb.append(" onlyDate(C.").append(nomeCampoData).append(") >= onlyDate(:DT.INI) AND onlyDate(C.").append(nomeCampoData).append(") <= onlyDate(:DT.FIN) ");
            }
            sb.append(" AND DIN.CODIMP IN(4, 5, 6, 7, 8, 9, 10, 11) ");
        }
        sb.append("  GROUP BY DIN.NUNOTA, DIN.SEQUENCIA ");
        sb.append(" ) TDIN ON(TDIN.NUNOTA = ITE.NUNOTA AND TDIN.SEQUENCIA = ITE.SEQUENCIA) ");
        return sb.toString();
    }

    /**
     * For example, passing "DTINI" turns ":DT.INI" into ":DTINI", so the join binds to the query's
     * named parameter.
     */
    public static String getLeftJoinImpostos(String nomeCampoData, String nomeCampoDtIni, String nomeCampoDtFin, boolean addFilterByDate, boolean useOnlyDate) {
        String leftJoin = getLeftJoinImpostos(nomeCampoData, addFilterByDate, useOnlyDate);
        return leftJoin.replace("DT.INI", nomeCampoDtIni).replace("DT.FIN", nomeCampoDtFin);
    }

    /**
     * Unfiltered variant; the date column is not read when the filter is off.
     */
    public static String getLeftJoinImpostos() {
        return getLeftJoinImpostos(null, false, false);
    }

    /**
     * Sums the commission percentages of all vendors on each note, exposed as CCM.PERCCOM for
     * buildComissao.
     */
    public static String getLeftJoinComissaoMultipla() {
        StringBuilder sb = new StringBuilder();
        sb.append(" LEFT JOIN ");
        sb.append(" \t( SELECT TGFCCM.NUNOTA, SUM(nullValue(TGFCCM.PERCCOM,0)) AS PERCCOM ");
        sb.append("\t      FROM TGFCCM ");
        sb.append("\t\t  GROUP by TGFCCM.NUNOTA");
        sb.append("\t\t ) CCM ON CCM.NUNOTA = TGFCAB.NUNOTA ");
        return sb.toString();
    }

    /**
     * Adds, for dialect 1, the partner and region tables that the cusVarParc and cusVarReg
     * expressions read, following the same region rule as preparaQueMargemSQLServer.
     */
    public void getFromCustoVariavel(NativeSql sql) throws Exception {
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            if ((paramTemCusVarReg) && (!paramRegiaoPorVend)) {
                sql.appendSql(", TGFPAR ");
                sql.appendSql(", TSIREG REG ");
            } else {
                if (paramTemCusVarParc) {
                    sql.appendSql(", TGFPAR ");
                }
                if (paramTemCusVarReg) {
                    sql.appendSql(", TSIREG REG ");
                }
            }
        }
    }

    /**
     * The matching join conditions: partner from the note, and region through the partner or
     * through the vendor.
     */
    public void getWhereCustoVariavel(NativeSql sql) throws Exception {
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            if ((paramTemCusVarReg) && (!paramRegiaoPorVend)) {
                sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
                sql.appendSql(" AND REG.CODREG = TGFPAR.CODREG ");

            } else {
                if (paramTemCusVarParc) {
                    sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
                }

                if (paramTemCusVarReg) {
                    sql.appendSql(" AND REG.CODREG = TGFVEN.CODREG ");
                }
            }
        }
    }

    /**
     * Chooses day or month grouping in the convenience method and in the consolidated query and
     * its result builder.
     */
    private boolean agrupamentoDiario = false;

	/**
	 * Runs the live query by day or month, then adds each entry's margin as a percentage of
	 * revenue. For example, 150 on 1000 gives 15; zero revenue gives 100.
	 */
	public Map<String, Map> getMargemContribuicao(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		
		Map<String, Map> result = null;
		
		result = this.getMargemContribuicao(config, dtIni, dtFim, (agrupamentoDiario ? "DIA" : "MES"));
		
		for (Map<String, Double> valores : result.values()) {
			double mc = valores.get("MARGEMCONTRIB");
			double faturamento = valores.get("FATURAMENTO");
			if (faturamento != 0D) {
				valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", (mc/faturamento)*100);
			} else {
				valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", 100D);
			}
		}
		
		return result;
	}

	public Map<String, Map> getMargemContribuicaoConsolidada(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		return getMargemContribuicaoConsolidada(dtIni, dtFim, codUsu, null);
	}

	/**
	 * Consolidated counterpart of getMargemContribuicao over TGFMGC. The consolidation
	 * configuration overrides the fixed-cost parameters, then the template is chosen, the date or
	 * grouping columns are set, filters are added, and the rows go to the same builders. The
	 * period is bound as given.
	 */
	public Map<String, Map> getMargemContribuicaoConsolidada(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu, String groupBy) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		DynamicVO configConsolidacao = filtersGOL.getConfigConsolidacaoVO();
		if (configConsolidacao != null) {
			config.setCodConfigConsolidacao(filtersGOL.getCodConfigConsolidacao().longValue());
			
			paramTipoCustoFixo = configConsolidacao.asBigDecimal("FORMGASTOFIX");
			paramPercCustoFixo = configConsolidacao.asBigDecimal("PERCUSTOFIX");
			paramRateio  = configConsolidacao.asBigDecimal("RATGASTOFIX");
			paramDataMargem  = configConsolidacao.asBigDecimal("TIPDTGASTOFIX");
			
		}

        	
		NativeSql sql = new NativeSql(jdbc);
		if (isAnaliseGiroProduto || margemContribuicaoConfigurable != null) {
			sql.loadSql(this.getClass(), "queGridVendConsolidadoAnaliseGiro.sql");
		} else {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
		}
		
		String date = null;
		if (agrupamentoDiario) {
			date = "onlydate(TGFMGC.REFERENCIA)";
		} else {
			date = "truncMonth(TGFMGC.REFERENCIA)";
		}
		
		// Without a groupBy, the template's year-month column becomes the day or month DATA
		// column; with one, it is removed together with its comma.
		if (groupBy == null) {
			StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES", (date + " DATA"), sql.getSqlBuf());
		} else {
			StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
		}
		
		// Left on after this call. buildDetalhesGiroQtdNotasConsolidado turns it off only while it
		// builds its live query.
		filtersGOL.setUsaTabelaConsolidada(true);
		
		if (margemContribuicaoConfigurable != null) {
			Map<String, Boolean> configJoins = margemContribuicaoConfigurable.getConfigJoinsMC(tipoAnalise);
			filtersGOL.setConfigJoins(configJoins);
		}
		
		filtersGOL.addJoins(sql);
		filtersGOL.addWhere(sql);
		filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
		
		sql.appendSql(" AND " ).appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DTINI ");
		sql.appendSql(" AND " ).appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DTFIN ");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
		
		if (groupBy != null) {
			if (groupBy.contains("TGFPAR")) {
				filtersGOL.addJoinWhereParceiro(sql);
			}
			if (groupBy.contains("CODPARCFORN")) {
				filtersGOL.addJoinWhereProduto(sql);
			}
			if (groupBy.contains("TGFPRO") || isAnaliseGiroProduto) {
				filtersGOL.addJoinWhereProduto(sql);
			}
			if (groupBy.contains("TGFGRU")) {
				filtersGOL.addJoinWhereGrupoProduto(sql);
			}
			if (groupBy.contains("TGFVEN") || filtersGOL.filtraPorGerente()) {
				filtersGOL.addJoinWhereVendedor(sql, filtersGOL.filtraPorGerente());
			}
			if (groupBy.contains("TGFTPP")) {
				filtersGOL.joinWherePerfil(sql);
			}
			
			filtersGOL.conditionalJoinWhereTop(sql);
			
			if (margemContribuicaoConfigurable != null) {
				margemContribuicaoConfigurable.editQueryMC(sql, config, dtIni, dtFim, tipoAnalise, groupBy);
			} else {
				// Plain brand grouping gets the alias MARCA, so the builders can read it by that
				// name.
				String camposGroupBy = "trim(TGFPRO.MARCA)".equals(groupBy) ? "trim(TGFPRO.MARCA) as MARCA" : groupBy;
				
				// The marker is appended again after each insert, so later insertions (supplier
				// name, giro fields) follow in order. Giro fields supply their own leading
				// separator after the grouping column.
				StringUtils.replaceString("/* ${campos} */", ((isAnaliseGiroProduto ? "" : ", ") + camposGroupBy + "/* ${campos} */"), sql.getSqlBuf(), false);
				
				if (groupBy != null && groupBy.contains("CODPARCFORN")) {
					StringUtils.replaceString("/* ${campos} */", ", (SELECT NOMEPARC FROM TGFPAR PAR2 WHERE PAR2.CODPARC =  TGFPRO.CODPARCFORN) FORNPREFDESC /* ${campos} */", sql.getSqlBuf(), false);
				}
				
				if (isAnaliseGiroProduto) {
					StringBuffer giroProdutoFields = buildGiroProdutosFieldsConsolidado();
					StringUtils.replaceString("/* ${campos} */", ", " + giroProdutoFields + "/* ${campos} */", sql.getSqlBuf(), false);
					sql.appendSql(filtroDesempenhoProdutos);
					// Turnover counts only product movement rows with positive quantity.
					sql.appendSql(" AND TGFMGC.RECDESP = 0 ");
					sql.appendSql(" AND TGFMGC.QTDNEGTOTAL > 0 ");

				}
			}
		}
		
		if (margemContribuicaoConfigurable == null) {
			if (groupBy == null) {
				sql.appendSql(" GROUP BY " + date);
				sql.appendSql(" ORDER BY " + date);
			} else {
				sql.appendSql(" GROUP BY " + groupBy);
			}
		}
		
		// With purchases, GOLSINAL is added to the grouping and to the select list, and the TGFMGC
		// sign filter is widened or switched to purchases.
		if (buscarCompras) {
			if (!isAnaliseGiroProduto) {
				sql.appendSql(", GOLSINAL ");
				StringUtils.replaceString("/* ${campos} */", ", GOLSINAL /* ${campos} */", sql.getSqlBuf(), false);
			}
			if (buscarVendas) {
				StringUtils.replaceString("TGFMGC.GOLSINAL = -1", "TGFMGC.GOLSINAL IN (-1, 1)", sql.getSqlBuf());
			} else {
				StringUtils.replaceString("TGFMGC.GOLSINAL = -1", "TGFMGC.GOLSINAL = 1", sql.getSqlBuf());
			}
		}
		
		if(isAnaliseGiroProduto) {
			if(tipoAnalise == VendasGOLSPBean.TipoAnalise.GRAFICO_EVOLUTIVO) {
				sql.appendSql(" ORDER BY yearMonth(TGFMGC.REFERENCIA) ");
			} else {
				sql.appendSql(" ORDER BY " + groupBy);
			}
			if(tipoAnalise == VendasGOLSPBean.TipoAnalise.GRUPO_PRODUTO) {
				String[] camposGeral = {"VALORCOMPRA", "QTDNEGCOMPRA", "VALORDEVCOMPRA", "QTDDEVCOMPRA", "PESOCOMPRA", "PESODEVCOMPRA", 
										"VALORVENDA", "QTDNEGVENDA", "VALORDEVVENDA", "QTDDEVVENDA", "PESOVENDA", "PESODEVVENDA"};
				// Same group-level roll-up as the live path, over the consolidated inner query.
				groupVendasGrupoGiroProdutos(sql, filtersGOL.getAgrupamentoMascara(), camposGeral, " (COUNT(DISTINCT CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES ");
			}
		}
		
		sql.setNamedParameter("DTINI", dtIni);
		sql.setNamedParameter("DTFIN", dtFim);
		ResultSet rset = sql.executeQuery();
		
		Map<String, Map> result = new LinkedHashMap<>();
		
        if (margemContribuicaoConfigurable != null) {
        	margemContribuicaoConfigurable.buildResult(result, rset, dtIni, dtFim, config, tipoAnalise, groupBy);
        } else if (groupBy != null) {
        	processMargemContribuicaoGroupBy(config, dtIni, dtFim, result, rset, groupBy);
        } else if (agrupamentoDiario) {
			this.getMargemContribuicaoDia(config, dtIni, dtFim, result, rset);
		} else {
			this.getMargemContribuicaoMes(config, dtIni, dtFim, result, rset);
		}
		
		
		// Grouped results have no MARGEMCONTRIB/FATURAMENTO pair per entry, so the percentage is
		// computed only for date entries.
		if (groupBy != null) {
			return result;
		}
		
		for (Map<String, Double> valores : result.values()) {
			double mc = valores.get("MARGEMCONTRIB");
			double faturamento = valores.get("FATURAMENTO");
			if (faturamento != 0D) {
				valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", (mc/faturamento)*100);
			} else {
				valores.put("%MARGEMCONTRIB_PELO_FATURAMENTO", 100D);
			}
		}
		
		return result;
	}

	public Collection<Object[]> getDistribuicaoGF(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		return this.getDistribuicaoGastoFixo(config, dtIni, dtFim);
	}

	public Collection<Object[]> getDetalhamentoGF(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu, String tipo) throws Exception {
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		return this.getDetalhamentoGastoFixo(config, dtIni, dtFim, tipo);
	}

	/* *********************************************************************** *
	 * GETTERS E SETTERS
	 * *********************************************************************** */
	
	public void setAgrupamentoDiario(boolean agrupamentoDiario) {
		this.agrupamentoDiario = agrupamentoDiario;
	}

	/**
	 * Returns the note's COMISSAO when positive. Otherwise the TOP's ATUALCOM decides: "L"
	 * calculates for the note's vendor, "P" for the partner's vendor, and a value outside "L-P"
	 * returns null. The calculation runs ComissaoFormulaHelper in calculation-only mode for this
	 * one note and returns its percentage, or null when none is produced.
	 */
	private BigDecimal calculaComissao(DynamicVO notaVO) throws Exception {
		DynamicVO notaComComissaoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", notaVO.asBigDecimal("NUNOTA"));
		BigDecimal percCom = notaComComissaoVO.asBigDecimal("COMISSAO");
		if (percCom != null && percCom.doubleValue() > 0) {
			return percCom;
		}
		
		String tipoCalculo = notaVO.asString("TipoOperacao.ATUALCOM");
		Collection<ComissaoFormulaHelper.TipoVendedor> tipoVendedorCol = new ArrayList<ComissaoFormulaHelper.TipoVendedor>();
		if (!StringUtils.isEmpty(tipoCalculo) && "L-P".indexOf(tipoCalculo) >= 0) {
			if ("L".equals(tipoCalculo)) {
				tipoVendedorCol = Arrays.asList(ComissaoFormulaHelper.TipoVendedor.VENDEDOR_NOTA);
			} else if ("P".equals(tipoCalculo)) {
				tipoVendedorCol = Arrays.asList(ComissaoFormulaHelper.TipoVendedor.VENDEDOR_PARCEIRO);
			}
		} else {
			//NOTA SEM COMISSAO
			return null;
		}
		
			Collection<BigDecimal> numerosNotas = Arrays.asList(notaVO.asBigDecimal("NUNOTA"));
			ComissaoFormulaHelper helper = new ComissaoFormulaHelper();
			helper.setApenasCalculo(true);
			helper.setNotas(numerosNotas);
			helper.setTiposVendedores(tipoVendedorCol);
			// The period runs from Timestamp(0) to now, so the date range never excludes the note.
			helper.setPeriodo(new Timestamp(0), TimeUtils.getNow());
			Map<BigDecimal, ComissaoFormulaHelper.ComissaoNota> mc = helper.calcularComissoes();
			if (mc != null) {
				ComissaoFormulaHelper.ComissaoNota cm = mc.get(notaVO.asBigDecimal("NUNOTA"));
				if (cm != null) {
					return cm.percComissao;
				}
			}
		return null;
		
	}

	/**
	 * Also changes the GOLSINAL filters, the date expression, the GOLSINAL grouping and the
	 * sales-only CASE used by every build* sum; set it before building any query.
	 */
	public void setBuscarCompras(boolean buscarCompras) {
		this.buscarCompras = buscarCompras;
	}

	public void setBuscarVendas(boolean buscarVendas) {
		this.buscarVendas = buscarVendas;
	}

	public MargemContribuicaoConfigurable getMargemContribuicaoConfigurable() {
		return margemContribuicaoConfigurable;
	}

	/**
	 * Setting this hands field insertion, grouping and result building to the configurable object
	 * in both the live and the consolidated paths.
	 */
	public void setMargemContribuicaoConfigurable(MargemContribuicaoConfigurable margemContribuicaoConfigurable) {
		this.margemContribuicaoConfigurable = margemContribuicaoConfigurable;
	}
}
