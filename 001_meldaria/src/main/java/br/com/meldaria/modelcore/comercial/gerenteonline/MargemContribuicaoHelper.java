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

public class MargemContribuicaoHelper {

	private TipoAnalise tipoAnalise;

	private FiltersGOL filtersGOL;
	private boolean buscarCompras = false;

	/**
	 * Identifica se deve montar analise ciclo produto
	 */
	private boolean isAnaliseGiroProduto;

	private MargemContribuicaoConfigurable margemContribuicaoConfigurable;

	/**
	 * Recupera as informacoes de margem de contribuicao para os criterios especificados
	 * @param TipoAgrupamento 
	 */
	public Map<String, Map> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipoAgrupamento) throws Exception {
		return getMargemContribuicao(config, dtInicial, dtFinal, tipoAgrupamento, null);
	}

	/**
	 * Recupera as informacoes de margem de contribuicao para os criterios especificados
	 * @param TipoAgrupamento 
	 * @param groupBy campo de agrupamento
	 */
	public Map<String, Map> getMargemContribuicao(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, String tipoAgrupamento, String groupBy) throws Exception {
		Map<String, Map> result = new LinkedHashMap();

		String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
		String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		String dtQueryCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra());
		String dtQueryDevCompra = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra());

		boolean usarSubSelect = (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1);

		StringBuffer fieldsBuff = new StringBuffer();
		if(groupBy != null){
			if(groupBy.contains("MARCA")){
				fieldsBuff.append(groupBy).append(" AS MARCA");
			}else{
				fieldsBuff.append(groupBy);
			}
		}else if ("MES".equals(tipoAgrupamento)) {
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
		if(groupBy == null){
			fieldsBuff.append(", ").append(buildCustoVariavel());
			fieldsBuff.append(", ").append(buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(buildCustoFixo());	
			fieldsBuff.append(", ").append(buildMargem(usarSubSelect));
		}else if(!isAnaliseGiroProduto){
			fieldsBuff.append(", TGFTOP.GOLSINAL ");
		}

		if(isAnaliseGiroProduto){
			fieldsBuff.append(buildGiroProdutosFields(tipoAgrupamento, groupBy));
		} else {
			fieldsBuff.append(", ").append(buildVenda());
			fieldsBuff.append(", ").append(buildLucro(usarSubSelect));
			if(buscarCompras){
				fieldsBuff.append(", ").append(buildCompra());
			}
		}

		if (config.isConsolidacao()) {
			fieldsBuff.append(", 0 ").append(" RECDESP ");
			fieldsBuff.append(", 0 ").append(" PIS ");
			fieldsBuff.append(", 0 ").append(" COFINS ");
		}

		NativeSql sql = loadQueMargem(config, fieldsBuff.toString(), "AND (NOT EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA))", tipoAgrupamento, groupBy);
		
		// Permite dar o Override na QueryMC
		if(margemContribuicaoConfigurable != null){
			margemContribuicaoConfigurable.editQueryMC(sql, config, dtInicial, dtFinal, tipoAnalise, groupBy);
		}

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

				String resultColumns = " (COUNT(DISTINCT CODPARC) * 1.0 / (SELECT COUNT(1) FROM TGFPAR WHERE ATIVO = 'S' AND CLIENTE = 'S'))*100 AS PERCQTDCLIENTES ";
				groupVendasGrupoGiroProdutos(sql, filtersGOL.getAgrupamentoMascara(), camposGeral, resultColumns);
			}
		}

		try {
			sql.setNamedParameter("DTINI", new Timestamp(TimeUtils.getDayStart(dtInicial.getTime())));
			sql.setNamedParameter("DTFIN", GerenteOnLineHelper.getDayEnd(dtFinal));
			sql.setNamedParameter("COMTGFDIN", MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N");


			if(isAnaliseGiroProduto){
				sql.setScrollableResult(true);
			}
			ResultSet rset = sql.executeQuery();
			if (isAnaliseGiroProduto) {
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
			NativeSql.releaseResources(sql);
		}

		return result;
	}
	
	
	public JsonObject getGiroProdutosGrid(BigDecimal codUsu, Timestamp dtInicial, Timestamp dtFinal, String groupBy) throws Exception{
		GerenteOnLineConfig golConfig = GerenteOnLineConfig.buildConfig(codUsu);
		JsonObject entities = new JsonObject();
		Map<String, Map> mc = null;

		if (filtersGOL.isDadosOnline()) {
			mc = getMargemContribuicao(golConfig, dtInicial, dtFinal, "", groupBy);
		} else {
			mc = getMargemContribuicaoConsolidada(dtInicial,dtFinal, codUsu, groupBy);
		}

		if(tipoAnalise == TipoAnalise.TIPO_MOVIMENTO){

			JsonArray fieldsMetadata = new JsonArray();
			JsonArray rows = new JsonArray();

			List<Entry<String, Map>> entries = new ArrayList<Entry<String, Map>>(mc.get("entity").entrySet());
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

			Map<String, Map> sortedMap = new LinkedHashMap<String, Map>();
			for (Entry<String, Map> entry : entries) {
				sortedMap.put(entry.getKey(), entry.getValue());
			}

			mc.put("entity", sortedMap);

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
				if(tipoAnalise == TipoAnalise.MARCA || tipoAnalise == TipoAnalise.FORNECEDOR_PREFERENCIAL){
					if(StringUtils.isEmpty(descricao)){
						descricao = tipoAnalise == TipoAnalise.MARCA ? "&lt;SEM MARCA&gt;" : "&lt;SEM FORNECEDOR PREFERENCIAL ITEM&gt;";
					}else{
						descricao = descricao.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
					}
				}else{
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
    
                Date data = format.parse("01/" + rowsLastYear.get(i).getAsJsonObject().get("ANOMES").toString().replace("\"", ""));
                
                //Recupera o resultado do ano anterior
                
                String vlrTotal = "0.0";
                
                data = new Date(TimeUtils.add(data.getTime(), -1, 1));
                Timestamp dataIni = new Timestamp(data.getTime());
                Timestamp dataFim = new Timestamp(TimeUtils.getMonthEnd(data.getTime()));
                
                if (filtersGOL.isDadosOnline()) {
                    mc = getMargemContribuicao(golConfig, dataIni, dataFim, "", groupBy);
                } else {
                    mc = getMargemContribuicaoConsolidada(dataIni ,dataFim, codUsu, groupBy);
                }
                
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
}
