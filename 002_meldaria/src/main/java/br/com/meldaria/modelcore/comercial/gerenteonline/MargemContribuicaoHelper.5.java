package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean.TipoAnalise;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MargemContribuicaoHelper {

	private VendasGOLSPBean.TipoAnalise tipoAnalise;
	private boolean isAnaliseGiroProduto;
    private FiltersGOL filtersGOL;

	private boolean buscarCompras = false;
	
	private void groupVendasGrupoGiroProdutos(NativeSql sql, String agrupamentoGrupoProduto, String[] sumColumns, String resultColumns) throws Exception {
		String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		int counterNiveisMascara = BuilderHierarqUtil.buildMascara(mascaraGrupoProduto).length;
		int counterNiveisAgrupamento = agrupamentoGrupoProduto != null ? BuilderHierarqUtil.buildMascara(agrupamentoGrupoProduto).length : 0;
		if(counterNiveisMascara == counterNiveisAgrupamento) {
			return;
		}
		
		// The inner query must yield the raw CODPARC per group so the outer COUNT(DISTINCT
		// CODPARC) counts each partner once after groups are rolled up. Summing inner per-group
		// counts would count a partner in several child groups more than once.
		if(this.filtersGOL.isDadosOnline()) {
			StringUtils.replaceString("COUNT(DISTINCT TGFCAB.CODPARC) AS QTDPARCATEND", "TGFCAB.CODPARC", sql.getSqlBuf());	
			StringUtils.replaceString("GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFCAB.CODPARC", sql.getSqlBuf());
		} else {
			StringUtils.replaceString("COUNT(DISTINCT TGFMGC.CODPARC) AS QTDPARCATEND", "TGFMGC.CODPARC", sql.getSqlBuf());
			StringUtils.replaceString("GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "GROUP BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFMGC.CODPARC", sql.getSqlBuf());			
		}
		
		// The inner query becomes a subquery, so its ORDER BY is removed and ordering is applied
		// by the outer query.
		StringUtils.replaceString("ORDER BY TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD", "", sql.getSqlBuf());
		
		// The difference between the two counts sets how many parent joins are stacked; equal
		// counts return at line 36 with the query unchanged.
		int numeroJoins = counterNiveisMascara - counterNiveisAgrupamento;
		
		StringBuffer sqlWrapper = new StringBuffer();
		StringBuffer sqlGroupByExpressionCodigo = new StringBuffer(); 
		StringBuffer sqlGroupByExpressionDesc = new StringBuffer();;
		
		sqlWrapper.append("SELECT ");
	   	int i;
		// With numeroJoins = 2 this builds nullValue(G3.CODGRUPOPROD, nullValue(G2.CODGRUPOPROD,
		// X.CODGRUPOPROD)), taking the highest ancestor found and falling back level by level to
		// the row's own group. The closing parentheses come from the loop at line 65.
		for(i=numeroJoins+1; i>1; i--) {
			sqlGroupByExpressionCodigo.append(" nullValue(G").append(i).append(".CODGRUPOPROD, ");
			sqlGroupByExpressionDesc.append(" nullValue(G").append(i).append(".DESCRGRUPOPROD, ");
		}
		
		sqlGroupByExpressionCodigo.append("X.CODGRUPOPROD");
		sqlGroupByExpressionDesc.append("X.DESCRGRUPOPROD");
		for(i=0; i<numeroJoins; i++) {
			sqlGroupByExpressionCodigo.append(")");
			sqlGroupByExpressionDesc.append(")");
		}
		
		String groupByCodigo = sqlGroupByExpressionCodigo.toString();
		String groupByDesc = sqlGroupByExpressionDesc.toString();
		
		sqlWrapper.append(groupByCodigo);
		sqlWrapper.append(" CODGRUPOPROD "); 
		sqlWrapper.append(","+groupByDesc+" DESCRGRUPOPROD ");

		for (String columnValue : sumColumns) {
			sqlWrapper.append(" , SUM(").append(columnValue).append(") AS ").append(columnValue);
		}
		

		sqlWrapper.append(", COUNT (DISTINCT CODPARC) AS QTDPARCATEND ");

		
		if(resultColumns != null) {
			sqlWrapper.append(" , ").append(resultColumns);
		}
		
		// The inner text is copied here, so resetting the buffer at line 98 does not affect the
		// wrapper.
		sqlWrapper.append(" FROM ( ").append(sql.getSqlBuf()).append(" ) X ");
		sqlWrapper.append(" LEFT JOIN TGFGRU G1 ON (G1.CODGRUPOPROD = X.CODGRUPOPROD) ");
		
		// G1 is the row's group and each G(i+1) is the parent of G(i), so the joins climb
		// numeroJoins levels.
		for(i=1; i<=numeroJoins; i++) {
			sqlWrapper.append("  LEFT JOIN TGFGRU G").append(i+1).append(" ON (G").append(i+1).append(".CODGRUPOPROD = G").append(i).append(".CODGRUPAI)");
		}
		
		sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(",").append(groupByDesc);
		sqlWrapper.append(" ORDER BY ").append(groupByCodigo);
		sql.resetSqlBuf();
		sql.getSqlBuf().append(sqlWrapper);
	}
	
	/**
	 * Obtem o valor double. Se o map nao contiver o campo retorna 0.
	 */
	private Double getDouble(Map<String,Object> data, String field) {
		return data.containsKey(field) ? (Double)data.get(field) : 0d;
	}
	
	/**
	 * Retorna a porcentagem do valor em relacao ao total
	 */
	private Double getPercentage(Double value, Double total) {
		// A null or zero total gives 0 instead of dividing by zero.
		if(total == null || total == 0) {
			return 0d;
		}
		
		return (value/total)*100;
	}
	
	/**
	 * Calculo da media do valor em relacao ao total
	 */
	private Double getAverage(Map<String,Object> data, String fieldVlr, String fieldTotal) {
		Double vlr = getDouble(data, fieldVlr);
		Double total = getDouble(data, fieldTotal);
		// This returns a plain ratio, not a percentage; a missing or zero value or total gives 0.
		if(vlr == 0 || total == 0) {
			return 0d;
		}
		
		return (vlr/total);
	}

	
	/**
	 * Define se a analise e de giro de produtos
	 */
	public void setAnaliseGiroProduto(boolean isAnaliseGiroProduto) {
		this.isAnaliseGiroProduto = isAnaliseGiroProduto;
	}

	public void setTipoAnalise(TipoAnalise tipoAnalise) {
		this.tipoAnalise = tipoAnalise;
	}
	
	/**
	 * Monta o filtro para a analise GIRO PRODUTOS
	 * 
	 * @throws Exception
	 */
	public void setFiltroDesempenhoProdutos(String filtro, String valor, String agrupamento, String valorAgrupamento) throws Exception {
		// Cleared first so an earlier filter never survives a call that returns early or matches
		// no case.
		filtroDesempenhoProdutos = ""; 
				
		if(StringUtils.isEmpty(filtro) || ("MARCA".equals(filtro) && StringUtils.isEmpty(valor))) {
			return;
		}
		
		// An unknown name throws IllegalArgumentException from valueOf; known types without a case
		// keep the empty filter.
		switch (TipoAnalise.valueOf(filtro)) {
		case TIPO_MOVIMENTO:
			filtroDesempenhoProdutos = "AND TGFTOP.TIPMOV IN ("+listaLiterais(valor)+")";
			if(agrupamento != null) {
				if("MARCA".equals(agrupamento)) {
					if(valorAgrupamento.contains("SEM MARCA")) {
						/*
						 * MARCA pode estar em branco ou NULL.
						 * Utilizando nullValue(trim()) para buscar espacos em branco e NULL.
						 */
						filtroDesempenhoProdutos += "AND nullValue(trim(TGFPRO.MARCA),' ') = ' '";
					} else {
						filtroDesempenhoProdutos += " AND TGFPRO.MARCA = '" + valorAgrupamento.replace("'", "''") + "'";	
					}					
				} else if("FORNECEDOR_PREFERENCIAL".equals(agrupamento)) {
					if(valorAgrupamento == null) {
						filtroDesempenhoProdutos += " AND TGFPRO.CODPARCFORN IS NULL ";
					} else {
						filtroDesempenhoProdutos += " AND TGFPRO.CODPARCFORN = "+numero(valorAgrupamento);
					}
				} else if("GRUPO_PRODUTO".equals(agrupamento)) {
					// Leading zeros and dots are stripped before parsing, so "001.05" becomes
					// "1.05" and then "105".
					String grupo = valorAgrupamento.replaceAll("^0*", "").replace(".", "");
					filtroDesempenhoProdutos += " AND TGFPRO.CODGRUPOPROD BETWEEN " + this.filtersGOL.getPrefixoGrupoProdutoSintetico(new BigDecimal(grupo)) + " AND " + this.filtersGOL.getPrefixoFinGrupoProdutoSintetico(new BigDecimal(grupo));
				} else {
					if(this.filtersGOL.isDadosOnline()) {
						filtroDesempenhoProdutos += " AND TGFPRO.CODPROD = "+numero(valorAgrupamento);
					} else {
						filtroDesempenhoProdutos += " AND TGFMGC.CODPROD = "+numero(valorAgrupamento);
					}					
				}
			}
			break;
		case PRODUTO:
			filtroDesempenhoProdutos = "AND TGFPRO.CODPROD = "+numero(valor);
			break;
		case VENDEDOR:
			filtroDesempenhoProdutos = "AND TGFCAB.CODVEND = "+numero(valor);
			break;
		case MARCA:
			if(StringUtils.isEmpty(valor) || valor.contains("SEM MARCA")) {
				/*
				 * MARCA pode estar em branco ou NULL.
				 * Utilizando nullValue(trim()) para buscar espacos em branco e NULL.
				 */
				filtroDesempenhoProdutos = "AND nullValue(trim(TGFPRO.MARCA),' ') = ' '";
			} else {
				filtroDesempenhoProdutos = "AND TGFPRO.MARCA LIKE '%"+StringUtils.replaceHtmlEntities(valor).replace("'", "''")+"%'";	
			}
			break;
		case GRUPO_PRODUTO:
			String grupo = valor.replaceAll("^0*", "").replace(".", "");
			filtroDesempenhoProdutos = " AND TGFPRO.CODGRUPOPROD BETWEEN " + this.filtersGOL.getPrefixoGrupoProdutoSintetico(new BigDecimal(grupo)) + " AND " + this.filtersGOL.getPrefixoFinGrupoProdutoSintetico(new BigDecimal(grupo));
			break;
		case FORNECEDOR_PREFERENCIAL:
			if(valor == null) {
				filtroDesempenhoProdutos = "AND TGFPRO.CODPARCFORN IS NULL ";
			} else {
				filtroDesempenhoProdutos = "AND TGFPRO.CODPARCFORN = "+numero(valor);
			}
			break;
		}
	}
	
	/**
	 * Parsing through BigDecimal ensures only numeric text is concatenated into SQL; anything else
	 * throws NumberFormatException. toPlainString avoids exponent notation, so "1E+3" becomes
	 * "1000".
	 */
	private String numero(String valor) {
		return new BigDecimal(valor.trim()).toPlainString();
	}
	
	/**
	 * Each comma-separated item loses one pair of surrounding quotes, has inner quotes doubled,
	 * and is requoted, so "'V', P" becomes "'V','P'". An empty input yields "''".
	 */
	private String listaLiterais(String valor) {
		StringBuilder lista = new StringBuilder();
		for (String item : valor.split(",")) {
			String literal = item.trim();
			if (literal.length() >= 2 && literal.startsWith("'") && literal.endsWith("'")) {
				literal = literal.substring(1, literal.length() - 1);
			}
			if (lista.length() > 0) {
				lista.append(",");
			}
			lista.append("'").append(literal.replace("'", "''")).append("'");
		}
		return lista.toString();
	}
	
	private String filtroDesempenhoProdutos;

	public String getFiltroDesempenhoProdutos() {
		return filtroDesempenhoProdutos;
	}

	/**
	 * Processa o groupBy
	 * 
	 * @throws Exception
	 */
	private void processMargemContribuicaoGroupBy(GerenteOnLineConfig config, Timestamp dtIni, Timestamp dtFim, Map<String, Map> result, ResultSet rset, String groupBy) throws Exception {
		// A null groupBy leaves the result set unread.
		if(groupBy == null) { return; }

		if(isAnaliseGiroProduto) {			
			if(this.tipoAnalise == TipoAnalise.TIPO_MOVIMENTO) {
				buildDetalhesGiroResultSetConsolidado(result, config, dtIni, dtFim, rset);
			} else if(this.tipoAnalise == TipoAnalise.GRAFICO_EVOLUTIVO) {
				buildGraficoEvolutivoResultSetConsolidado(result, rset);
			} else {
				buildGiroProdutosResultSetConsolidado(result, rset, groupBy);
			}
			
			return;
		}
		
		String key;
		double faturamento = 0;
		double lucro = 0;
		Map<String, Double> data;
		while(rset.next()) {			
			key = generateKeyGroupBy(rset, groupBy);
			faturamento = rset.getDouble("VALORVENDA");
			lucro = rset.getDouble("LUCRO");
			
			data = result.get(key);
			if(data==null) {
				data = new HashMap<String, Double>();
			}
			
			/*
			 * GOLSINAL == -1 = Venda 
			 */
			boolean isVenda = !buscarCompras || rset.getInt("GOLSINAL") == -1; 
			
			// Offline rows carry the purchase amount in VALORVENDA; online rows carry it in
			// VALORCOMPRA.
			if (!filtersGOL.isDadosOnline())
			{
				if (isVenda)
				{
					data.put("FATURAMENTO", faturamento);                		
					data.put("LUCRO", lucro);
				}
				else
					data.put("COMPRA", faturamento);                		
				
				// Rows sharing a key write into the same map, so sale and purchase figures for one
				// key end up together, and a later row replaces an earlier value of the same
				// field.
				result.put(key, data);
				continue;
			}
			
			// Faturamento
			if(isVenda) {		
				data.put("FATURAMENTO", faturamento);                		
				data.put("LUCRO", lucro);
			} else {
				// Compra
				faturamento = rset.getDouble("VALORCOMPRA");
				data.put("COMPRA", faturamento);                		
			}
			
			result.put(key, data);
		}
	}
	
	/**
	 * Monta o resultSet da analise de giro por produto
	 * 
	 * @throws Exception
	 */
	private void buildGiroProdutosResultSetConsolidado(Map<String, Map> result, ResultSet rset, String groupBy) throws Exception {
		String key;
		Map<String, Object> data;
		LinkedHashMap<String, BigDecimal> keys = new LinkedHashMap<String, BigDecimal>();
		Double totalVenda = 0d;
		Double totalCompra = 0d;
		Double totalDevCompra = 0d;;
		Double totalDevVenda  = 0d;
		
		int totalClientesAtendidos = 0;
		
		while(rset.next()) {
			key = "";
			data = new HashMap<String, Object>();
			
			if(groupBy.indexOf("CODPROD") > -1) {
				key = rset.getString("CODPROD"); 
				data.put("CODIGO", rset.getInt("CODPROD"));
				data.put("DESCRPROD", rset.getString("DESCRPROD"));
				
			} else if(groupBy.indexOf("TGFPRO.MARCA") > -1) {
				key = rset.getString("MARCA");
				
			} else if(groupBy.indexOf("CODPARCFORN") > -1) {
				data.put("CODIGO", rset.getInt("CODPARCFORN"));
				// getInt returns 0 for SQL NULL, so wasNull restores null for products without a
				// preferred supplier.
				if(rset.wasNull()) {
					data.put("CODIGO", null);
				}
				key = rset.getString("FORNPREFDESC");
			} else if(groupBy.indexOf("CODGRUPOPROD") > -1) {
				data.put("DESCRGRUPOPROD", rset.getString("DESCRGRUPOPROD"));
				key = rset.getString("CODGRUPOPROD");
				String maskedKey = "";
				String mascaraGrupo = (String)MGECoreParameter.getParameter("mge.mascara.grupoproduto");
				if(mascaraGrupo != null) {
					maskedKey = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo,rset.getBigDecimal("CODGRUPOPROD"));
					if(!maskedKey.equals("") && filtersGOL != null && filtersGOL.getAgrupamentoMascara()!= null){
						// The masked code is cut to the length of the grouping mask, so the code
						// shows only the levels being grouped.
						maskedKey = maskedKey.substring(0, filtersGOL.getAgrupamentoMascara().length());
					}
				}
				data.put("CODIGO", maskedKey);
			}
			
			// Percentages default to 0 and stay 0 when the matching total is zero.
			data.put("VALORVENDA", 0d);
			data.put("VALORDEVVENDA", 0d);
			data.put("VALORCOMPRA", 0d);
			data.put("VALORDEVCOMPRA", 0d);
			
			data.put("PERCVALORVENDA", 0d);
			data.put("PERCDEVVENDA", 0d);
			data.put("PERCVALORCOMPRA", 0d);
			data.put("PERCDEVCOMPRA", 0d);
			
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
			
			if(data.get("QTDPARCATEND") == null) {
				data.put("QTDPARCATEND", rset.getDouble("QTDPARCATEND"));
			} else {
				data.put("QTDPARCATEND" , ((Double)data.get("QTDPARCATEND") + rset.getDouble("QTDPARCATEND")));
			}
			
			totalClientesAtendidos += rset.getInt("QTDPARCATEND");
			
			result.put(key, data);
		}
		
		// Percentages need the grand totals, which are known only after every row is read, hence
		// the second pass. A sale of 25 out of a total of 200 gives 12.5.
		for (String key2 : result.keySet()) {
			data = result.get(key2);
			data.put("PERCPARCATEND", data.get("PERCQTDCLIENTES"));
			
			if (totalVenda != 0) {
				data.put("PERCVALORVENDA", ((Double) data.get("VALORVENDA") / totalVenda) * 100);
			}
			
			if (totalDevVenda != 0) {
				data.put("PERCDEVVENDA", (((Double) data.get("VALORDEVVENDA") * 100) / totalDevVenda));
			}
			
			if (totalCompra != 0) {
				data.put("PERCVALORCOMPRA", (((Double) data.get("VALORCOMPRA") * 100) / totalCompra));
			}
			
			if (totalDevCompra != 0) {
				data.put("PERCDEVCOMPRA", (((Double) data.get("VALORDEVCOMPRA") * 100) / totalDevCompra));
			}
		}
	}
	
	/**
	 * Gera a chave do groupBy
	 * 
	 * @throws Exception
	 */
	private String generateKeyGroupBy(ResultSet rset, String groupBy) throws Exception {
		String key = null;
		String[] columns = groupBy.split(",");
		// A single column is used as read; with several, the grouping columns are masked and
		// joined with " - ".
		if(columns.length == 1) {
			key = rset.getString(SQLUtils.removeAlias(columns[0]));
		} else {			
			for(int i = 0; i < columns.length-1; i++) {
				key = rset.getString(SQLUtils.removeAlias(columns[i]));
				
				// The comparison uses the full column text from groupBy, while reading uses the
				// name without alias.
				if("TGFPAR.CODTIPPARC".equals(columns[i])) {
					String mascaraPerfil = (String)MGECoreParameter.getParameter("mge.mascara.perfil");									
					
					if(mascaraPerfil != null) {
						key = AplicaMascaraUtils.aplicaMascaraPerfil(mascaraPerfil,new BigDecimal(key));											
					}					
				} else if("TGFPRO.CODGRUPOPROD".equals(columns[i])) {
					String mascaraGrupo = (String)MGECoreParameter.getParameter("mge.mascara.grupoproduto");							
					
					if(mascaraGrupo != null) {
						key = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascaraGrupo,new BigDecimal(key));											
					}									
				}
				
				if(key != null && !key.equals("")){
					key = key + " - ";
				}
			}
			
			key += rset.getString(SQLUtils.removeAlias(columns[columns.length-1]));
			// A null last column leaves "10 - null", which this turns into "10 ".
			key = key.replace("- null", "");
		}
		return key;
	}
	
	
	/**
	 * Margem de contribuicao por mes
	 * 
	 * @throws Exception
	 */
	private void getMargemContribuicaoMes(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, Map<String, Map> result, ResultSet rset) throws Exception {
		Timestamp mes = null;
		DateFormat df = new SimpleDateFormat("MMM/yyyy");
		while(rset.next()) {
			mes = rset.getTimestamp("DATA");
			double custoVariavel = rset.getDouble("CUSTOVARIAVEL");            
			double custoMercadoriaVendida = rset.getDouble("CUSTOGERENCIAL");
			double margemContribuicao = rset.getDouble("MARGEMCONTRIB");
			double faturamento = rset.getDouble("VALORVENDA");
			double participacaoGastoFixo = rset.getDouble("PARTCUSTOFIXO");
			double lucro = rset.getDouble("LUCRO");
					
			// The month is clamped to the requested period, so the first and last months are
			// adjusted only over the days that fall inside it.
			Timestamp dtInicioMes = mes;
			if(dtInicioMes.before(dtInicial)) { 
				/*
				 * Limita o inicio do mes ao inicio do periodo
				 */
				dtInicioMes = dtInicial;
			}
			Timestamp dtFimMes = new Timestamp(TimeUtils.getMonthEnd(mes.getTime()));
			if(dtFimMes.after(dtFinal)) {
				dtFimMes = dtFinal;
			}				
	
			// Adjustment uses the raw values; rounding to two places happens only when storing.
			lucro = ajustarValor(config, dtInicioMes, dtFimMes, faturamento, margemContribuicao, lucro, true);
			participacaoGastoFixo = ajustarValor(config, dtInicioMes, dtFimMes, faturamento, margemContribuicao, participacaoGastoFixo, false);
			
			Map<String, Double> data = new HashMap<String, Double>();
			data.put("CUSTOVARIAVEL", BigDecimalUtil.getRoundedDouble(custoVariavel, 2));
			data.put("CUSTOGERENCIAL", BigDecimalUtil.getRoundedDouble(custoMercadoriaVendida, 2));
			data.put("FATURAMENTO", BigDecimalUtil.getRoundedDouble(faturamento, 2));
			data.put("MARGEMCONTRIB", BigDecimalUtil.getRoundedDouble(margemContribuicao, 2));
			data.put("PARTCUSTOFIXO", BigDecimalUtil.getRoundedDouble(participacaoGastoFixo, 2));
			data.put("LUCRO", BigDecimalUtil.getRoundedDouble(lucro, 2));                		
			// The key is the month in MMM/yyyy using the default locale; two rows in the same
			// month overwrite each other.
			result.put(df.format(mes), data);
		}
	}
}
