/*
 * Builds the data behind the sales charts, grids and drill-downs: monthly series per seller,
 * partner, product, brand and product group, ranking and turnover charts, telemarketing
 * indicators, and note and item details. Each public method either composes SQL itself or takes a
 * NativeSql from VendasGadgetHelper, VendasHelper or MargemContribuicaoHelper, runs it, and folds
 * the rows into maps of DataProviderGOL keyed by entity code. The processResultSet variants turn
 * rows into month columns plus "total" and "percTotal". topEntities then keeps the leading N
 * entries and merges the rest into an OUTROS row keyed 999999. The config and filtersGOL set at
 * construction are shared by every call, usaTabelaConsolidada decides whether descriptions come
 * from the rows or from entity lookups, and forceTopEntities, once switched on, stays on for the
 * instance.
 */
package br.com.meldaria.modelcore.comercial.gol;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.gerenteonline.DesempenhoProdutosComprasVendas;
import br.com.meldaria.modelcore.comercial.gerenteonline.DesempenhoProdutosComprasVendasDetalhes;
import br.com.meldaria.modelcore.comercial.gerenteonline.DesempenhoProdutosComprasVendasEvolutivo;
import br.com.meldaria.modelcore.comercial.gerenteonline.DesempenhoProdutosComprasVendasFilter;
import br.com.meldaria.modelcore.comercial.gerenteonline.DesempenhoProdutosPerfilMix;
import br.com.meldaria.modelcore.comercial.gerenteonline.DesempenhoProdutosPerfilMixDetalhes;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoConfigurable;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.VendasHelper;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.dashboard.VendasGadgetHelper;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Helper para fornecer os dados do gráfico de vendas do consolidador
 */
public class VendasGOLHelper {
	 
	/**
	 * Values of the TIPO column in the telemarketing queries. Values 1 to 3 arrive from the
	 * call-count query and 4 to 6 from the partner query, and getVendasPorVendedorTelemarketing
	 * maps each one to its own column name; a TIPO outside the expected three of a query is
	 * ignored.
	 */
	private static final int VENDAS_VENDEDOR_COLUNA_ATIVA = 1;
	private static final int VENDAS_VENDEDOR_COLUNA_RECEPTIVA = 2;
	private static final int VENDAS_VENDEDOR_COLUNA_TOTAL = 3;
	private static final int VENDAS_VENDEDOR_COLUNA_PARCATIVO = 4;
	private static final int VENDAS_VENDEDOR_COLUNA_PARCINATIVO = 5;
	private static final int VENDAS_VENDEDOR_COLUNA_PARCNOVO = 6;
	
	/**
	 * Key of the aggregate row. topEntities stores its folded row under the same number as a Long,
	 * getNotasVendasVendedor reads a code equal to it as a request for every seller outside the
	 * top list, and the DataProviderGOL constructor labels that code "Outros" without any entity
	 * lookup.
	 */
	public static final BigDecimal COD_OUTROS = BigDecimalUtil.valueOf("999999");
	/**
	 * Brand descriptions equal to this text, ignoring case, are given the COD_OUTROS key in both
	 * processResultSetMarca variants; topEntities also uses it as the description of the row it
	 * builds.
	 */
	public static final String DESC_OUTROS = "OUTROS";
	
	/**
	 * Connection wrapper handed to every NativeSql and helper built here; nothing in this class
	 * closes it, only the result sets read from it.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Per-user settings: date kinds, top-N sizes, custom filters and flags. It stays null when the
	 * single-argument constructor is used, so any method that reads it needs one of the other
	 * constructors.
	 */
	private GerenteOnLineConfig config;
	/**
	 * Filters of the current request. Several methods also change it (TGFITE join flag, table
	 * alias, TGFTOP join flag), and those changes stay on the object for every later call that
	 * uses it.
	 */
	private FiltersGOL filtersGOL;
	/**
	 * True when the filters ask for consolidated data. Descriptions are then read from result
	 * columns instead of looked up, topEntities trims every result, and the product-group wrapper
	 * also groups by description.
	 */
	private boolean usaTabelaConsolidada;
	/**
	 * Once a method sets this, topEntities trims every later result of this instance as well, even
	 * for data that is not consolidated; every assignment in this class sets it to true.
	 */
	private boolean forceTopEntities;
		
	/**
	 * Leaves config and filtersGOL null, so only the methods that read jdbc and global parameters
	 * alone can be used, such as getVendedores, getGerentes, getParceiros, getProdutos, getMarcas,
	 * getGrupoProdutos and getProdutosNota.
	 */
	public VendasGOLHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
	}

	/**
	 * Construtor com userID.
	 * @param codUsu
	 * Código do usuário
	 * @throws Exception 
	 */
	public VendasGOLHelper(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		// Delegates with null filters: the config is built for codUsu with no consolidation
		// settings, and usaTabelaConsolidada ends up false.
		this(jdbc, null, codUsu);
	}
	
	/**
	 * Construtor com o codUsu e filters.
	 * @param codUsu
	 * Código do usuário
	 * @throws Exception
	 */
	public VendasGOLHelper(JdbcWrapper jdbc, FiltersGOL filtersGOL, BigDecimal codUsu) throws Exception {
		this.jdbc = jdbc;
		this.filtersGOL = filtersGOL;
		// When filters are present, their consolidation settings go into buildConfig along with
		// codUsu; without filters buildConfig receives null for them.
		this.config = GerenteOnLineConfig.buildConfig(codUsu, filtersGOL != null ? filtersGOL.getConfigConsolidacaoVO() : null);
		// False without filters, so DataProviderGOL then looks each description up by entity key.
		this.usaTabelaConsolidada = (filtersGOL != null && filtersGOL.isUsaTabelaConsolidada());
	}
	
	/**
	 * Obtém os dados de vendas por vendedor no período e mês informados.
	 * @param dtInicio
	 * @param dtFim
	 * @return
	 * Map indexado pelo código do vendedor.
	 * @throws Exception
	 */
	public Map<Long,DataProviderGOL> getVendasPorVendedor(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		
		ResultSet rs = null;
		ResultSet rsVendasTotal = null;
		Map<Long,DataProviderGOL> result = null;
		
		try {

			result = new HashMap<Long,DataProviderGOL>();
						
			NativeSql sql = new NativeSql(jdbc);
			
			// Consolidated data skips the dynamic query. getVendasVendedorFaturamento builds the
			// query through VendasHelper and trims with topEntities itself, so on this path the
			// forceTopEntities assignment below is not reached.
			if (usaTabelaConsolidada) {
				/* consolidada */
				return getVendasVendedorFaturamento(dtInicio, dtFim);
				
			} else {
				
				/* dynamic */
				sql.loadSql(getClass(),"queGridVendGOL.sql");
				
				// With this parameter on, the template's VCA.INDITENS reference is rewritten to
				// VCA.INDITENSBRUTO before any other change to the text.
				if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
					StringUtils.replaceString("VCA.INDITENS","VCA.INDITENSBRUTO",sql.getSqlBuf(),true);
				}

				String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
				String dataDevVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
				// The query date is the column chosen by getTipoDataDevVenda for operations whose
				// TGFTOP.GOLDEV is -1, and the one chosen by getTipoDataVenda otherwise.
				// TIPO_DATA_QUERY maps each configured type to its SQL column expression.
				String dateExpression = "CASE WHEN TGFTOP.GOLDEV = -1 THEN " + dataDevVenda + " ELSE " + dataVenda + " END";

				// The template's month column is built from the same CASE expression, so the month
				// a row falls in matches the date used for the range.
				StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", dateExpression, sql.getSqlBuf());
				
				// The TGFITE join is switched on and aliased ITE before adicionarFiltrosGOL runs,
				// so the filter SQL and the later ITE.CODVEND rewrite both find the item table
				// under that alias.
				if (filtersGOL != null) {
					filtersGOL.setFazJoinComTGFITE(true);
					filtersGOL.addJoinProduto(sql);
					filtersGOL.addTableAlias("TGFITE", "ITE");
				}
				
				// Filters and the GOLDEV date conditions end up in the WHERE part, so they must be
				// appended before the GROUP BY below. This call also reads filtersGOL.
				adicionarFiltrosGOL(sql);
				
				// Grouping by seller keeps TGFCAB.CODVEND as CODIGO. Otherwise the CODIGO column
				// is switched to TGFVEN.CODGER and rows are summed per CODGER and month.
				if(filtersGOL.isAgrupamentoPorVendedor()){
					sql.appendSql(" GROUP BY TGFCAB.CODVEND, yearMonth(" + dateExpression + ") ");
				} else {
					StringUtils.replaceString("TGFCAB.CODVEND CODIGO", "TGFVEN.CODGER CODIGO", sql.getSqlBuf());
					sql.appendSql(" GROUP BY TGFVEN.CODGER, yearMonth(" + dateExpression + ") ");
				}
				
				// Runs after the GROUP BY is appended, so the grouping column TGFCAB.CODVEND is
				// rewritten to ITE.CODVEND together with the select list and the filters.
				if(config.isVendedorItem()){
					StringUtils.replaceString("TGFCAB.CODVEND", "ITE.CODVEND", sql.getSqlBuf());
				}
				
				// Both names are also used by the GOLDEV conditions added in adicionarFiltrosGOL,
				// so the two values bind the whole query.
				sql.setNamedParameter("DTINI", dtInicio);
				sql.setNamedParameter("DTFIM", dtFim);
								
				rs = sql.executeQuery();
				// CODIGO becomes the map key, MES the month column and TOTAL the value.
				// usaTabelaConsolidada is false on this path, so the description is read from the
				// Vendedor entity's APELIDO field.
				processResultSet("CODIGO", "MES", "TOTAL", "Vendedor", "APELIDO", result, rs);
				
			}
			
		} finally {
			JdbcUtils.closeResultSet(rsVendasTotal);
			JdbcUtils.closeResultSet(rs);
		}
		
		// Set before trimming so topEntities cuts this non-consolidated result to
		// getParamQtdVendedores entries; it also stays on for later calls on this instance.
		forceTopEntities = true;
		
		return topEntities(result, config.getParamQtdVendedores());
		
	}

	/**
	 * Gives value as a share of total, scaled by CEM_VALUE. Example: value 30 and total 120 give a
	 * ratio of 0.25, which is then multiplied by CEM_VALUE. A null or zero total returns zero
	 * instead of dividing.
	 */
	private BigDecimal getPercentage(BigDecimal value, BigDecimal total) {
		
		if (total == null || total.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO; // Não faz sentido mostrar quando não tiver base para a proporção
		}
		
		return value.divide(total, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE);
		
	}

	/**
	 * Obtém o nome dos vendedores cadastrados
	 * @return Map indexado pelo CodVend com valor sendo o Apelido.
	 * @throws Exception
	 */
	public Map<java.math.BigDecimal,String> getVendedores() throws Exception {
		ResultSet rs = null;
		Map<java.math.BigDecimal,String> result = null;
		try {
			NativeSql sql = new NativeSql(jdbc);
			// No WHERE clause, so every TGFVEN row is read, and each CODVEND maps to its APELIDO.
			sql.appendSql("SELECT TGFVEN.CODVEND, TGFVEN.APELIDO FROM TGFVEN");
			rs = sql.executeQuery();

			result = new HashMap<java.math.BigDecimal,String>();

			while(rs.next()){
				result.put(rs.getBigDecimal("CODVEND"), rs.getString("APELIDO"));
			}

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}
	
	/**
     * Obtém o nome dos gerentes cadastrados
     * @return Map indexado pelo CodVend com valor sendo o Apelido.
     * @throws Exception
     */
    public Map<java.math.BigDecimal,String> getGerentes() throws Exception {
        ResultSet rs = null;
        Map<java.math.BigDecimal,String> result = null;
        try {
            NativeSql sql = new NativeSql(jdbc);
            // Same shape as getVendedores but limited to TGFVEN rows whose TIPVEND is 'G'.
            sql.appendSql("SELECT TGFVEN.CODVEND, TGFVEN.APELIDO FROM TGFVEN WHERE TIPVEND = 'G'");
            rs = sql.executeQuery();

            result = new HashMap<java.math.BigDecimal,String>();

            while(rs.next()){
                result.put(rs.getBigDecimal("CODVEND"), rs.getString("APELIDO"));
            }

        } finally {
            JdbcUtils.closeResultSet(rs);
        }
        return result;
    }
	
	/**
	 * Obtém o nome dos parceiros cadastrados
	 * @return Map indexado pelo CodParc com valor sendo o NomeParc.
	 * @throws Exception
	 */
	public Map<BigDecimal,String> getParceiros() throws Exception {
		ResultSet rs = null;
		Map<BigDecimal,String> result = null;
		// The chosen column name is used both in the select list and to read the value back, so
		// the two stay in step whichever label the parameter picks.
		String descrParc = getLabelParceiro();
		
		try {
			NativeSql sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT CODPARC, " + descrParc + " FROM TGFPAR");
			rs = sql.executeQuery();

			result = new HashMap<BigDecimal,String>();

			while(rs.next()){
				result.put(rs.getBigDecimal("CODPARC"), rs.getString(descrParc));
			}

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}
	
	
	
	public Map<BigDecimal,String> getParceirosMatriz() throws Exception {
		ResultSet rs = null;
		Map<BigDecimal,String> result = null;
		String descrParc = getLabelParceiro();
		
		try {
			NativeSql sql = new NativeSql(jdbc);
			
			// Keeps only partners whose CODPARC equals their own CODPARCMATRIZ.
			sql.appendSql("SELECT CODPARC, " + descrParc + " FROM TGFPAR WHERE CODPARC = CODPARCMATRIZ");
			rs = sql.executeQuery();

			result = new HashMap<BigDecimal,String>();

			while(rs.next()){
				result.put(rs.getBigDecimal("CODPARC"), rs.getString(descrParc));
			}

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}
	
	public Map<Long,DataProviderGOL> getVendasParceiroFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;
		
		try {

			result = new HashMap<Long,DataProviderGOL>();

			// The query comes fully built from VendasGadgetHelper with the current filters.
			// topEntities trims the result to getQtdParceiros only when the data is consolidated
			// or an earlier call on this instance set forceTopEntities.
			NativeSql sql = VendasGadgetHelper.getVendasParceiroFaturamento(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			rs = sql.executeQuery();
			
			// The label column is passed as the description column: with consolidated data its
			// value is read from each row, otherwise it names the field read from the Parceiro
			// entity.
			processResultSet("CODPARC","ANOMES","VALORVENDA","Parceiro",getLabelParceiro(),result,rs);
			
		} finally {
			JdbcUtils.closeResultSet(rsTotal);
			JdbcUtils.closeResultSet(rs);
		}
		
		return topEntities(result, config.getQtdParceiros());
	}

	/**
	 * Parameter fin.apresenta.nome.ou.razao.social picks the partner label: null or any non-zero
	 * value gives RAZAOSOCIAL, and only zero gives NOMEPARC. Example: a value of 1 gives
	 * RAZAOSOCIAL.
	 */
	private String getLabelParceiro() throws Exception {
		BigDecimal nomeRazaoParc = (BigDecimal)MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		if(nomeRazaoParc == null || BigDecimal.ZERO.compareTo(nomeRazaoParc) !=0){
			return "RAZAOSOCIAL";
		} else {
			return "NOMEPARC";
		}
	}

	/**
	 * Exibe apenas os top registros, calculando "outros" para o agrupamento das entidades
	 * que ficaram fora do top.
	 * @param result Map com os resultados
	 * @param topEntities quantidade de registros no top
	 * @return Map contendo os top registros
	 */
	private Map<Long, DataProviderGOL> topEntities(Map<Long, DataProviderGOL> result, int topEntities) {
		// Ranks on the "total" column and folds no extra cost or margin columns.
		return topEntities(result, topEntities, null, false);		
	}
	
	/**
	 * Exibe apenas os top registros com base em uma coluna (decrescente), calculando "outros" para o agrupamento das 
	 * entidades que ficaram fora do top.
	 * @param result Map com os resultados
	 * @param topEntities quantidade de registros no top
	 * @param columnName Nome da coluna a ser usada como base para escolher o top
	 * @param extraColumns indica se serão exibidas outras colunas
	 * @return Map contendo os top registros
	 */
	private Map<Long, DataProviderGOL> topEntities(Map<Long, DataProviderGOL> result,
			int topEntities, String columnName, boolean extraColumns) {

		if (columnName == null) {
			// "total" is the column written by the month-based processResultSet variants.
			columnName = "total";
		}
		
		// With neither flag on, or with a limit of zero or less, the map is returned unsorted with
		// every entry and no OUTROS row.
		if ((usaTabelaConsolidada || forceTopEntities) && topEntities > 0) {
			
			// Returns a sorted LinkedHashMap, so the loop below visits entries in descending order
			// of the ranking column.
			result = sortByValue(result, columnName);
			
			int count = 0;
			BigDecimal totalOutros = BigDecimal.ZERO;
			BigDecimal totalPercOutros = BigDecimal.ZERO;
			BigDecimal totalCustoGerOutros = BigDecimal.ZERO;
			BigDecimal totalCustoVarOutros = BigDecimal.ZERO;
			BigDecimal totalMcOutros = BigDecimal.ZERO;
			BigDecimal totalLucroOutros = BigDecimal.ZERO;
			
			DataProviderGOL dataProviderOutros = new DataProviderGOL(DESC_OUTROS);

			Iterator<Map.Entry<Long, DataProviderGOL>> it = result.entrySet().iterator();
			while(it.hasNext()){
				// count starts at 1, so entries 1 to topEntities stay and every later one is
				// folded into OUTROS and removed. Example: totals 50, 40, 30, 20 and 10 with a
				// limit of 3 keep the first three and give OUTROS a total of 30.
				count++;
				Map.Entry<Long, DataProviderGOL> entry = it.next();
				DataProviderGOL value = entry.getValue();
				
				if(count > topEntities){

					if(value.getColumnValueMap().get(columnName) != null){
						
						totalOutros = totalOutros.add(value.getColumnValueMap().get(columnName));
						
						// percTotal is summed only for entries whose ranking column is present, so
						// the OUTROS share is the combined share of those folded entries.
						if(value.getColumnValueMap().get("percTotal") != null) {
							totalPercOutros = totalPercOutros.add(value.getColumnValueMap().get("percTotal"));
						}
					}

					// Cost, margin and profit are summed whether or not the ranking column was
					// present on the entry.
					if (extraColumns) {
						if (value.getColumnValueMap().get("CUSTOGERENCIAL") != null) {
							totalCustoGerOutros = totalCustoGerOutros.add(value.getColumnValueMap().get("CUSTOGERENCIAL"));
						}
						
						if (value.getColumnValueMap().get("CUSTOVARIAVEL") != null) {
							totalCustoVarOutros = totalCustoVarOutros.add(value.getColumnValueMap().get("CUSTOVARIAVEL"));
						}
						
						if (value.getColumnValueMap().get("MARGEMCONTRIB") != null) {
							totalMcOutros = totalMcOutros.add(value.getColumnValueMap().get("MARGEMCONTRIB"));
						}
						
						if (value.getColumnValueMap().get("LUCRO") != null) {
							totalLucroOutros = totalLucroOutros.add(value.getColumnValueMap().get("LUCRO"));
						}
					}
						
					Map<String, BigDecimal> columnValueMap = value.getColumnValueMap();
					for (String anoMes : columnValueMap.keySet()) {
						// Only keys of six digits are treated as month columns; total, percTotal
						// and the named extra columns are skipped. Each month starts at zero in
						// OUTROS and adds the folded entry's value.
						if (anoMes.matches("\\d{6}")) {
							
							if (dataProviderOutros.getColumnValueMap().get(anoMes) == null) {
								dataProviderOutros.putColumn(anoMes, BigDecimal.ZERO);
							}
							
							dataProviderOutros.putColumn(anoMes, dataProviderOutros.getColumnValueMap().get(anoMes).add(columnValueMap.get(anoMes)));
						}
					}
					
					// Removal must go through the iterator; removing through the map while
					// iterating would throw ConcurrentModificationException.
					it.remove();
				}
			}
			
			// These keys are written even when nothing was folded, so OUTROS then carries zeros.
			dataProviderOutros.getColumnValueMap().put(columnName, totalOutros);
			dataProviderOutros.getColumnValueMap().put("percTotal", totalPercOutros);
			
			if (extraColumns) {	
				dataProviderOutros.getColumnValueMap().put("CUSTOGERENCIAL", totalCustoGerOutros);
				dataProviderOutros.getColumnValueMap().put("CUSTOVARIAVEL", totalCustoVarOutros);
				dataProviderOutros.getColumnValueMap().put("MARGEMCONTRIB", totalMcOutros);
				dataProviderOutros.getColumnValueMap().put("LUCRO", totalLucroOutros);
				
				BigDecimal cem = BigDecimalUtil.CEM_VALUE;
				BigDecimal percMc = BigDecimal.ZERO;
				BigDecimal percLucro = BigDecimal.ZERO;
				// The OUTROS percentages are recomputed from the summed figures, at two decimals
				// HALF_UP, instead of adding the entries' percentages. Example: MC 30 over a total
				// of 120 is 30 times CEM_VALUE divided by 120. A zero total leaves both at zero.
				if (totalOutros.compareTo(BigDecimal.ZERO) != 0) {
					
					percMc = totalMcOutros.multiply(cem)
									.divide(totalOutros, 2, RoundingMode.HALF_UP);
					percLucro = totalLucroOutros.multiply(cem)
									.divide(totalOutros, 2, RoundingMode.HALF_UP);
					
				}

				dataProviderOutros.getColumnValueMap().put("%LUCRO", percLucro);
				dataProviderOutros.getColumnValueMap().put("%MARGEMCONTRIB", percMc);
			}

			/* Deverá sempre existir a linha de OUTROS no Map */
			result.put(Long.valueOf("999999"), dataProviderOutros);

		}

		return result;
	}
	
	/**
	 * Ordena os resultados baseando-se na coluna informada, de forma decrescente
	 * @param map
	 * @param column coluna que servirá de base para a ordenação
	 * @return Resultados ordenados
	 */
	public static Map<Long, DataProviderGOL> sortByValue(Map<Long, DataProviderGOL> map, final String column)
	{
		// Entries are copied into a list for sorting, and the map is rebuilt as a LinkedHashMap
		// whose iteration order is the sorted order; the input map is left as it was.
		List<Map.Entry<Long, DataProviderGOL>> list = new LinkedList<Map.Entry<Long, DataProviderGOL>>(
				map.entrySet());

		Collections.sort(list, new Comparator<Map.Entry<Long, DataProviderGOL>>()
				{
			public int compare(Map.Entry<Long, DataProviderGOL> o1, Map.Entry<Long, DataProviderGOL> o2)
			{
				DataProviderGOL dpA = o1.getValue();
				DataProviderGOL dpB = o2.getValue();
				if (dpB != null && dpB.getColumnValueMap().get(column) != null) {
					if (dpA != null && dpA.getColumnValueMap().get(column) != null) {
						
						BigDecimal totalA = dpA.getColumnValueMap().get(column);
						BigDecimal totalB = dpB.getColumnValueMap().get(column);

						// Values are compared in descending order, and equal values fall back to
						// ascending key. Example: C with key 9 at 80, B with key 3 at 50 and A
						// with key 7 at 50 come out C, B, A.
						int cmp = totalA.compareTo(totalB);
						if (cmp == 0) {
							return (int)(o1.getKey().longValue() - o2.getKey().longValue());
						} else {
							return -1 * cmp;
						}
					} else {
						return -1;
					}
				} else {
					return 1;
				}
			}
				});

		Map<Long, DataProviderGOL> result = new LinkedHashMap<Long, DataProviderGOL>();
		for (Map.Entry<Long, DataProviderGOL> entry : list)
		{
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
	
	public Map<Long,DataProviderGOL> getVendasParceiroMC(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			// Same flow as getVendasParceiroFaturamento, with MARGEMCONTRIB as the monthly value.
			NativeSql sql = VendasGadgetHelper.getVendasParceiroMargemContribuicao(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			rs = sql.executeQuery();

			result = new HashMap<Long,DataProviderGOL>();

			processResultSet("CODPARC","ANOMES","MARGEMCONTRIB", "Parceiro", getLabelParceiro(),result,rs);

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return topEntities(result, config.getQtdParceiros());
	}
	
	
	public Map<Long,DataProviderGOL> getVendasParceiroLucro(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			// Same flow as getVendasParceiroFaturamento, with LUCRO as the monthly value.
			NativeSql sql = VendasGadgetHelper.getVendasParceiroLucro(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			rs = sql.executeQuery();

			result = new HashMap<Long,DataProviderGOL>();

			processResultSet("CODPARC","ANOMES","LUCRO","Parceiro",getLabelParceiro(),result,rs);

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return topEntities(result, config.getQtdParceiros());

	}
	
	/**
	 * Pivots (key, month, value) rows into one DataProviderGOL per key with a column per month,
	 * then adds "total" and "percTotal" for each key. Example: key 10 with 100 and 50 and key 20
	 * with 50 give totals of 150 and 50 and ratios of 0.75 and 0.25 before CEM_VALUE.
	 */
	private void processResultSet(String columnKey1, String columnKey2,
			String columnValue, String entityName, String descColumnName, Map<Long, DataProviderGOL> result, ResultSet rs, boolean isVendaProduto)
					throws Exception {

		Map<Long, BigDecimal> totalPorKey1 = new HashMap<Long, BigDecimal>();
		BigDecimal totalGeral = BigDecimal.ZERO;

		while(rs.next()){
			Long key1 = rs.getLong(columnKey1);
			String key2 = rs.getString(columnKey2);
			BigDecimal value = rs.getBigDecimal(columnValue);

			if(result.get(key1) == null){
			
				// With consolidated data the description is read from this row's column; otherwise
				// the column name is passed on and the constructor looks the value up by key.
				DataProviderGOL dataProvider = new DataProviderGOL(
						key1, 
						entityName,
						usaTabelaConsolidada ? rs.getString(descColumnName) : descColumnName);
				
				result.put(key1, dataProvider);
				totalPorKey1.put(key1, BigDecimal.ZERO);
				
				// MARCA and COMPLDESC are read only for products, only from the first row of each
				// key, with nulls stored as empty strings.
				if (isVendaProduto) {
					String marca = rs.getString("MARCA") != null ? rs.getString("MARCA") : "";
					String complemento = rs.getString("COMPLDESC") != null ? rs.getString("COMPLDESC") : "";
					
					dataProvider.setMarca(marca);
					dataProvider.setComplemento(complemento);
				}
				
			}

			result.get(key1).putColumn(key2, value);
			
			totalGeral = totalGeral.add(value);
			
			BigDecimal totalPorKey1Novo = totalPorKey1.get(key1).add(value);
			
			totalPorKey1.put(key1, totalPorKey1Novo);
			
		}
		
		// Totals and shares are written only after every row is read, since percTotal needs the
		// grand total.
		for (Long key1 : result.keySet()) {
			
			BigDecimal totalKey1 = totalPorKey1.get(key1);
		
			result.get(key1).putColumn("total", totalKey1);
			result.get(key1).putColumn("percTotal", getPercentage(totalKey1, totalGeral));
			
		}

	}
	
	/**
	 * Same pivot for subtypes, into plain maps keyed by subtype. Each month value is the row's
	 * value minus columnValueToSubtract when that column is named. Example: TOTAL 500 and
	 * TOTALITENSTERC 120 store 380, and the totals and shares use the net figures.
	 */
	private void processResultSetVendasSubtipo(String columnKey1, String columnKey2, String columnValue, String columnValueToSubtract,
			Map<Integer, Map<String, BigDecimal>> result, ResultSet rs) throws Exception {
		
		BigDecimal totalGeral = BigDecimal.ZERO;
		Map<Integer, BigDecimal> totalPorSubtipo = new HashMap<Integer, BigDecimal>();

		while(rs.next()){
			// getInt reads a SQL NULL as 0, so rows without a subtype are grouped under key 0.
			Integer key1 = rs.getInt(columnKey1);
			String key2 = rs.getString(columnKey2);
			BigDecimal value = rs.getBigDecimal(columnValue);
			BigDecimal valueToSubtract = BigDecimal.ZERO;
			
			if (columnValueToSubtract != null) {
				valueToSubtract = rs.getBigDecimal(columnValueToSubtract);
			}

			if (result.get(key1) == null) {
				
				result.put(key1, new HashMap<String, BigDecimal>());
				totalPorSubtipo.put(key1, BigDecimal.ZERO);
				
			}
			
			BigDecimal totalSubtipoMes = value.subtract(valueToSubtract);
			
			totalGeral = totalGeral.add(totalSubtipoMes);
			
			result.get(key1).put(key2, totalSubtipoMes);
			
			BigDecimal novoTotalSubtipo = totalPorSubtipo.get(key1).add(totalSubtipoMes);
			
			totalPorSubtipo.put(key1, novoTotalSubtipo);
			
		}
		
		for (Integer subtipo : result.keySet()) {
			
			BigDecimal totalSubtipo = totalPorSubtipo.get(subtipo);
			
			result.get(subtipo).put("total", totalSubtipo);
			result.get(subtipo).put("percTotal", getPercentage(totalSubtipo, totalGeral));
			
		}

	}
		
	private void processResultSet(String columnKey1, String[] columnValues, String entityName, String descColumnName, Map<Long, DataProviderGOL> result, ResultSet rs) throws Exception {
		
		// Delegates with isVendaProduto false, so no MARCA or COMPLDESC columns are read.
		processResultSet(columnKey1, columnValues, entityName, descColumnName, result, rs, false);
		
	}
	
	/**
	 * Builds one provider per row with each listed column copied as read, nulls included. A second
	 * row for a key already in the map is merged through DataProviderGOL.add, which sums only
	 * columns present and non-null on both. The description lookup runs for every row, including
	 * merged ones.
	 */
	private void processResultSet(String columnKey1, String[] columnValues, String entityName, String descColumnName, Map<Long, DataProviderGOL> result, ResultSet rs, boolean isVendaProduto) throws Exception {
		
		while (rs.next()) {
			Long key1 = rs.getLong(columnKey1);
			
			DataProviderGOL dataProvider = 
					new DataProviderGOL(key1, 
										entityName,
										usaTabelaConsolidada ? rs.getString(descColumnName) : descColumnName);	
			
			for (String column : columnValues) {
				BigDecimal value = rs.getBigDecimal(column);
				dataProvider.putColumn(column, value);
			}
			
			if (isVendaProduto) {
				String marca = rs.getString("MARCA") != null ? rs.getString("MARCA") : "";
				String complemento = rs.getString("COMPLDESC") != null ? rs.getString("COMPLDESC") : "";
				
				dataProvider.setMarca(marca);
				dataProvider.setComplemento(complemento);
			}
			
			if (result.get(key1) == null) {
				result.put(key1, dataProvider);
			} else {
				result.get(key1).add(dataProvider);
			}
		}
	}
	
	/**
	 * Month pivot for non-product entities. A repeated key and month pair is added to the existing
	 * cell. Example: two rows for key 5 in the same month with 40 and 60 give a cell of 100 and a
	 * total of 100.
	 */
	private void processResultSet(String columnKey1, String columnKey2, String columnValue, String entityName, String descColumnName, Map<Long, DataProviderGOL> result, ResultSet rs) throws Exception {

		BigDecimal totalGeral = BigDecimal.ZERO;
		Map<Long, BigDecimal> totalPorKey1 = new HashMap<Long, BigDecimal>();
		
		while (rs.next()) {
			Long key1 = rs.getLong(columnKey1);
			String key2 = rs.getString(columnKey2);
			BigDecimal value = rs.getBigDecimal(columnValue);

			if (result.get(key1) == null) {
				// Description handling is the same as in the product variant: the row value when
				// consolidated, otherwise the column name, which the constructor resolves.
				result.put(key1, new DataProviderGOL(key1, 
							entityName,
							usaTabelaConsolidada ? rs.getString(descColumnName) : descColumnName));
								
				totalPorKey1.put(key1, BigDecimal.ZERO);
			}

			totalGeral = totalGeral.add(value);
			
			BigDecimal totalPorKey1Novo = totalPorKey1.get(key1).add(value);
			
			totalPorKey1.put(key1, totalPorKey1Novo);
			
			if (result.get(key1).getColumnValueMap().get(key2) == null) {
				result.get(key1).putColumn(key2, value);
			} else {
				BigDecimal valueAnt = result.get(key1).getColumnValueMap().get(key2);
				result.get(key1).putColumn(key2, valueAnt.add(value));
			}
		}
		
		// Totals and shares are written after the loop, once the grand total is known.
		for (Long codigoEntity : result.keySet()) {
			DataProviderGOL dpGOL = result.get(codigoEntity);
	
			BigDecimal totalKey1 = totalPorKey1.get(codigoEntity);
			
			dpGOL.putColumn("total", totalKey1);
			dpGOL.putColumn("percTotal", getPercentage(totalKey1, totalGeral));

		}
		
	}
	
	/**
	 * Obtêm os detalhes de notas de venda de um determinado vendedor
	 * @param dtInicio
	 * Data de início da pesquisa
	 * @param dtFim
	 * Data de término da pesquisa
	 * @param codigo
	 * Código do vendedor
	 * @return
	 * Element representando a lista de notas do vendedor.
	 * @throws Exception
	 */
	public Element getNotasVendasVendedor(Timestamp dtInicio, Timestamp dtFim, BigDecimal codigo) throws Exception {
		ResultSet rs = null;
		Element notasElem = null;
		try {
			
			NativeSql sql;
			
			// A code equal to COD_OUTROS, the chart's aggregate row, asks for notes of every
			// seller outside the top list. Any other code filters on that seller or manager.
			// codigo must not be null, since compareTo is called on it.
			if (COD_OUTROS.compareTo(codigo) == 0) {
				/* Outros vendedores OUTROS */
				sql = getNotasVendasOutrosVendedores(dtInicio, dtFim);
			} else {
				/* Vendedor específico */
				sql = getNotasVendasPorVendedor(dtInicio, dtFim, codigo);
			}
			
			rs = sql.executeQuery();

			// The element is built before the finally block closes the result set.
			notasElem = buildDetalhesNotasVendas(rs);

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return notasElem;
	}

	/**
	 * Turns each row into a NOTA element under NOTAS. The partner label follows the same parameter
	 * rule as getLabelParceiro and is read once before the loop. Every column read below must be
	 * present in the query.
	 */
	public static Element buildDetalhesNotasVendas(ResultSet rs) throws Exception {
		Element notasElem;
		notasElem = new Element("NOTAS");

		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;
		
		while(rs.next()){

			Element nota = new Element("NOTA");			
						
			// A null or non-zero parameter shows RAZAOSOCIAL, and zero shows NOMEPARC.
			if(nomeRazaoParc == null || BigDecimal.ZERO.compareTo(nomeRazaoParc) != 0){
				// Angle brackets in the name become &lsaquo; and &rsaquo; entities, so the name is
				// not read as markup where it is shown. A null name becomes empty.
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			} else {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			}
			
			// These four attributes go straight to Element.setAttribute rather than through the
			// helper that turns null into an empty string.
			nota.setAttribute("nuNota",rs.getString("NUNOTA"));
			nota.setAttribute("numNota", rs.getString("NUMNOTA"));
			nota.setAttribute("valor", rs.getString("VLRNOTA"));
			nota.setAttribute("valorRetido", rs.getString("VLRRETIDO"));
			setAttribute("vlrDescTot", rs.getString("VLRDESCTOT"), nota);
			setAttribute("ordemCarga", rs.getString("ORDEMCARGA"), nota);
			setAttribute("codEmp", rs.getString("CODEMP"), nota);
			setAttribute("codEmpOc", rs.getString("CODEMPOC"), nota);
			// The stored TIPMOV code is replaced by the text TipoMovimentoUtil returns for it.
			setAttribute("tipMov", TipoMovimentoUtil.getDescricao(rs.getString("TIPMOV")), nota);
			setAttribute("nomeFantasia", rs.getString("NOMEFANTASIA"), nota);

			setAttribute("codParc",rs.getString("CODPARC"), nota);
			setAttribute("nomeParc", parceiroNormalized, nota );
			
			setAttribute("codTipOper", rs.getString("CODTIPOPER"), nota);
			setAttribute("descrOper", rs.getString("DESCROPER"), nota);
		
			setAttribute("codTipVenda", rs.getString("CODTIPVENDA"), nota);
			setAttribute("descrTipVenda", rs.getString("DESCRTIPVENDA"), nota);
			
			setAttribute("codVend", rs.getString("CODVEND"), nota);
			setAttribute("apelido",rs.getString("APELIDO"), nota);
			
			// DTNEG is formatted by TimeUtils.formataDDMMYYYY before the helper writes it.
			setAttribute("data",TimeUtils.formataDDMMYYYY(rs.getDate("DTNEG")), nota);
			
			setAttribute("pesoTotal",rs.getString("PESOTOTAL"), nota);
			setAttribute("m3Total",rs.getString("M3TOTAL"), nota);
			setAttribute("qtdItem",rs.getString("QTDITEM"), nota);
			notasElem.addContent(nota);
		}
		return notasElem;
	}

	/**
	 * Writes an empty string for null, so every attribute listed by the callers is present on the
	 * element. The body itself throws no SQLException.
	 */
	private static void setAttribute(String attribute, String value, Element nota) throws SQLException {
		if (value != null) { 
			nota.setAttribute(attribute, value);
		} else {
			nota.setAttribute(attribute, "");
		}
	}

	/**
	 * Obtém a Query para trazer os detalhes das notas de vendas do período e vendedor informados
	 * @param dtInicio
	 * @param dtFim
	 * @param codigoVendedor
	 * Código do vendedor. Se não for informado, traz todas as notas do período.
	 * @return
	 * NativeSql configurado.
	 * @throws Exception
	 */
	public NativeSql getNotasVendasPorVendedor(Timestamp dtInicio, Timestamp dtFim, BigDecimal codigoVendedor) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);

		sql.loadSql(getClass(),"queGridNotasVendGOL2.sql");
		
		if (filtersGOL != null) {
			// The NOVO_GOL_DETALHES marker is processed only when filters exist, yet the grouping
			// check and adicionarFiltrosGOL below read filtersGOL regardless.
			sql.removeSQLComment("NOVO_GOL_DETALHES");
		}
		
		String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
		String dataDevVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
		// Wrapped in parentheses because it is appended straight after AND and compared with >=
		// and <=.
		String dateExpression = "(CASE WHEN TGFTOP.GOLDEV = -1 THEN " + dataDevVenda + " ELSE " + dataVenda + " END)";
		
		StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", dateExpression, sql.getSqlBuf());

		// These bounds use the combined CASE expression. adicionarFiltrosGOL then adds per-GOLDEV
		// bounds on the separate date columns, so a note must pass both.
		sql.appendSql(" AND ").appendSql(dateExpression).appendSql(" >= :DTINI");
		sql.appendSql(" AND ").appendSql(dateExpression).appendSql(" <= :DTFIM");
		if(codigoVendedor != null){
			// Same switch as getVendasPorVendedor: with grouping by seller the code is a CODVEND,
			// otherwise a CODGER, so the drill-down matches the chart's key.
			if(filtersGOL.isAgrupamentoPorVendedor()){
				sql.appendSql(" AND TGFVEN.CODVEND = :VENDEDOR");
			} else {
				sql.appendSql(" AND TGFVEN.CODGER = :VENDEDOR");
			}
		}
		
		if(config.isSomaOutros()){
			// The SOMA_OUTROS marker is processed only when config.isSomaOutros is on.
			sql.removeSQLComment("SOMA_OUTROS");
		}

		adicionarFiltrosGOL(sql);

		if(config.isVendedorItem()){
			// Acrescenta o join na TGFITE
			StringUtils.replaceString("/* ${tabelas} */", ", TGFITE ITE /* ${tabelas} */", sql.getSqlBuf());
			sql.appendSql(" AND TGFCAB.NUNOTA = ITE.NUNOTA");
			StringUtils.replaceString("TGFCAB.CODVEND", "ITE.CODVEND", sql.getSqlBuf());
		}
		
		// The DISTINCT marker is processed after every other rewrite of the text.
		sql.removeSQLComment("DISTINCT");
		
		sql.setNamedParameter("DTINI", dtInicio);
		sql.setNamedParameter("DTFIM", dtFim);
		// The VENDEDOR parameter is bound only when its clause was appended.
		if(codigoVendedor != null){
			sql.setNamedParameter("VENDEDOR", codigoVendedor);
		}

		return sql;
	}
	
	/**
	 * Obtém a Query para trazer os detalhes das notas de vendas do período, desconsiderando aquelas feitas pelos maiores vendedores.
	 * @param dtInicio
	 * @param dtFim
	 * @return
	 * NativeSql configurado.
	 * @throws Exception
	 */
	public NativeSql getNotasVendasOutrosVendedores(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);

		sql.loadSql(getClass(),"queGridNotasVendGOL2.sql");
		
		if (filtersGOL != null) {
			sql.removeSQLComment("NOVO_GOL_DETALHES");
		}
		
		String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
		
		// Only the date chosen by getTipoDataVenda is used here, without the GOLDEV CASE of the
		// per-seller query.
		StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", dataVenda, sql.getSqlBuf());

		sql.appendSql(" AND ").appendSql(dataVenda).appendSql(" >= :DTINI");
		sql.appendSql(" AND ").appendSql(dataVenda).appendSql(" <= :DTFIM");
		
		if(config.isSomaOutros()){
			sql.removeSQLComment("SOMA_OUTROS");
		}

		adicionarFiltrosGOL(sql);
		
		sql.removeSQLComment("DISTINCT");
		
		sql.setNamedParameter("DTINI", dtInicio);
		sql.setNamedParameter("DTFIM", dtFim);
		
		// Excludes the seller codes that loadQueVendedores ranks highest for the same period. When
		// the configured seller count is zero, no exclusion is added and every note in range is
		// returned.
		Collection<BigDecimal> vendedores = getVendedores(dtInicio, dtFim);
		if(vendedores != null){
			sql.appendSql(" AND (").appendSql(SQLUtils.buildINClauseByValues("TGFCAB.CODVEND NOT", vendedores));
			sql.appendSql(")");
		}

		return sql;
	}
	
	/**
	 * Retorna uma coleção de códigos de Vendedores.
	 * @param dtIni
	 * Data inicial
	 * @param dtFin
	 * Data final
	 * @return Coleção de códigos de Vendedores.
	 * @throws Exception
	 */
	private Collection<BigDecimal> getVendedores(Timestamp dtIni, Timestamp dtFin) throws Exception {
		// Returns null rather than an empty list when no ranking query is configured, which tells
		// the caller to skip the NOT IN clause. Codes are read from the first column in ranking
		// order.
		NativeSql sql = loadQueVendedores();
		
		if (sql == null) {
			return null;
		}
		
		sql.setNamedParameter("DTINI", dtIni);
		sql.setNamedParameter("DTFIM", dtFin);

		ResultSet rset = sql.executeQuery();
		
		Collection<BigDecimal> vendedores = new ArrayList<BigDecimal>();
		while (rset.next()) {
			vendedores.add(rset.getBigDecimal(1));
		}
		
		return vendedores;
	}
	
	/**
	 * Carrega a query para obtenção do vendedor.
	 * @return NativeSql com a query configurada.
	 * 
	 * @throws Exception
	 */
	private NativeSql loadQueVendedores() throws Exception {
		// A seller count of zero means there is no top list to exclude.
		if(config.getParamQtdVendedores() == 0) {
			return null;
		}
		
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(getClass(), "queGridVendGOL.sql");
		// The month column is replaced by a constant 0, so rows group only per seller.
		StringUtils.replaceString("yearMonth(/* ${TIPO_DATA_VENDA} */) AS MES","0",sql.getSqlBuf());
		
		if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
			StringUtils.replaceString("VCA.INDITENS","VCA.INDITENSBRUTO",sql.getSqlBuf(),true);
		}
		
		// Same TGFITE join and ITE alias as the chart query, so the ranking sees the same rows.
		filtersGOL.setFazJoinComTGFITE(true);
		filtersGOL.addJoinProduto(sql);
		filtersGOL.addTableAlias("TGFITE", "ITE");
		
		adicionarFiltrosGOL(sql);
		// setMaxRows keeps only the first N rows of the ORDER BY TOTAL DESC ranking, which are the
		// N sellers with the largest totals.
		sql.setMaxRows(config.getParamQtdVendedores());
		sql.appendSql(" GROUP BY TGFCAB.CODVEND ORDER BY TOTAL DESC");

		return sql;
	}
	
	/**
	 * Obtém os produtos de uma nota.
	 * @param nuNota
	 * Número da nota.
	 * @return
	 * Element JDOM com a lista de produtos.
	 * @throws Exception
	 */
	public Element getProdutosNota(BigDecimal nuNota) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(getClass(), "queGridProdutos.sql");

		// Items whose USOPROD is 'D' are left out; the rest come ordered by note and sequence.
		sql.appendSql(" AND TGFITE.USOPROD <> 'D' ");
		sql.appendSql(" AND TGFITE.NUNOTA  = :NUNOTA");
		sql.appendSql(" ORDER BY TGFITE.NUNOTA, TGFITE.SEQUENCIA ");
		sql.setNamedParameter("NUNOTA", nuNota);

		Element result = new Element("PRODUTOS");
		ResultSet rs = null;
		try {

			rs = sql.executeQuery();

			while(rs.next()){

				Element produto = new Element("PRODUTO");
				
				setAttribute("qtdNeg", rs.getString("QTDNEG"), produto);
				setAttribute("codProd", rs.getString("CODPROD"), produto);
				setAttribute("descrProd", rs.getString("DESCRPROD"), produto);
				setAttribute("complDesc", rs.getString("COMPLDESC"), produto);
				setAttribute("marca", rs.getString("MARCA"), produto);
				setAttribute("sequencia", rs.getString("SEQUENCIA"), produto);
				setAttribute("decVlr", rs.getString("DECVLR"), produto);
				setAttribute("pesoBruto", rs.getString("PESOBRUTO"), produto);
				setAttribute("m3", rs.getString("M3"), produto);
				setAttribute("referencia", rs.getString("REFERENCIA"), produto);
				setAttribute("vlrDesc", rs.getString("VLRDESC"), produto);
				setAttribute("controle", rs.getString("CONTROLE"), produto);
				setAttribute("qtdEntregue", rs.getString("QTDENTREGUE"), produto);
				setAttribute("vlrUnit", rs.getString("VLRUNIT"), produto);
				setAttribute("vlrTot", rs.getString("VLRTOT"), produto);
				setAttribute("descrVol", rs.getString("DESCRVOL"), produto);	
				setAttribute("vlrTotLiq", rs.getString("VLRTOTLIQ"), produto);

				/* Dividindo VLRTOTLIQ por QTDNEG, chega-se ao vlrUnit líquido unitário */
				if (rs.getInt("qtdNeg") == 0) {
					setAttribute("vlrUnitLiq", "0", produto);
				} else {
					setAttribute("vlrUnitLiq", String.valueOf(rs.getFloat("VLRTOTLIQ") / rs.getFloat("qtdNeg")), produto);
				}

				result.addContent(produto);
			}

		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return result;
	}
	
	/**
	 * Adiciona os filtros definidos pelo gerente
	 * @param sql NativeSql onde serão adicionados os filtros.
	 * @throws Exception
	 */
	private void adicionarFiltrosGOL(NativeSql sql) throws Exception {
		// Passed to loadFilter as manual aliases, mapping the entity names CabecalhoNota,
		// TipoNegociacao and TipoOperacao to their tables.
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		
		// Each join is added only when the SQL text does not already contain the table name. This
		// is a plain substring test, so any mention of the name counts.
		if (!sql.getSqlBuf().toString().contains("TSICID")) {
			filtersGOL.addJoinEstado(sql);
		}
		
		if(!sql.getSqlBuf().toString().contains("TGFPAR")){
			filtersGOL.addJoinParceiro(sql);
		}
		
		filtersGOL.addWhere(sql.getSqlBuf(), null, false, true);
		
		// Appends AND ((GOLDEV = -1 within the getTipoDataDevVenda date range plus its custom
		// filter) OR (GOLDEV = 1 within the getTipoDataVenda range plus its custom filter)), so
		// other GOLDEV values are excluded. The caller must bind DTINI and DTFIM.
		sql.appendSql(" AND (");
		
		sql.appendSql(" (TGFTOP.GOLDEV = -1");
		sql.appendSql(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" >= :DTINI");
		sql.appendSql(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" <= :DTFIM");
		
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.devVendas", manualAlias));
		sql.appendSql(")");
		
		sql.appendSql(" OR ");
		
		sql.appendSql(" (TGFTOP.GOLDEV = 1");
		sql.appendSql(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DTINI");
		sql.appendSql(" AND " + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DTFIM");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
		sql.appendSql(")");
		
		sql.appendSql(")");		
		
		// adicionarFiltroCentalCertificacao is applied last, with TGFCAB and the config's user ID.
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID( ));
	}

	/**
	 * Obtém os dados das vendas por de subtipo de negociação, para contrução do gráfico.
	 * @param codUsu Código do usuário
	 * @param dtIni Data inicial para filtro
	 * @param dtFim Data final para filtro
	 * @return Map indexado por subtipo de negociação, onde os valores dos Maps internos são os totais por mês.
	 * @throws Exception
	 */
	public Map<Integer, Map<String, BigDecimal>> getVendasSubTipo(BigDecimal codUsu, Timestamp dtIni, Timestamp dtFim) throws Exception {
				
		NativeSql sql = VendasGadgetHelper.getVendasSubTipoPorMes(jdbc, codUsu, dtIni, dtFim, filtersGOL);
		
		// The TOTALITENSTERC marker is processed before the query runs, because that column is
		// read and subtracted from TOTAL for each row.
		sql.removeSQLComment("TOTALITENSTERC");
		
		ResultSet rs = sql.executeQuery();
		
		Map<Integer, Map<String, BigDecimal>> result = new HashMap<Integer, Map<String, BigDecimal>>();
		
		processResultSetVendasSubtipo("SUBTIPOVENDA", "ANOMES", "TOTAL", "TOTALITENSTERC", result, rs);

		return result;
	}
	
	/**
	 * Obtém as vendas por vendedores. 
	 * @param dtIni Data inicial para filtro
	 * @param dtFim Data final para filtro
	 * @return Map indexado pelo identificador do item (vendedor), onde os valores dos Maps internos são os totais por mês.
	 * @throws Exception
	 */
	public Map<Long, DataProviderGOL> getVendasVendedorFaturamento(Timestamp dtIni,
			Timestamp dtFim) throws Exception {
				
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
	    
	    try {

	    	VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
	    	// Grouping by month is switched on for the helper; the rows are then read with ANOMES
	    	// as the month column.
	    	helper.setAgruparPorMes(true);
	    	NativeSql sql = helper.getVendasVendedorFaturamento(dtIni, dtFim);
				
			rs = sql.executeQuery();
			
			result = new HashMap<Long,DataProviderGOL>();
			
		    // CODGER is the key unless the data is consolidated and grouped by seller, in which
		    // case it is CODVEND.
		    String columnCodigo = "CODGER";
			if (filtersGOL.isUsaTabelaConsolidada() && filtersGOL.isAgrupamentoPorVendedor()) {
				columnCodigo = "CODVEND"; 
			}

			processResultSet(columnCodigo, "ANOMES", "VALORVENDA", "Vendedor", "APELIDO", result,rs);
			
	    } finally {
			JdbcUtils.closeResultSet(rs);
		}
	    
	    // Trims only when the data is consolidated or forceTopEntities is already on; this method
	    // does not set the flag.
	    return topEntities(result, config.getParamQtdVendedores());
	    
	}

	/**
	 * Obtém as vendas por vendedores. 
	 * @param dtIni Data inicial para filtro
	 * @param dtFim Data final para filtro
	 * @return Map indexado pelo identificador do item (vendedor), onde os valores dos Maps internos são os totais por mês.
	 * @throws Exception
	 */
	public Map<Long, DataProviderGOL> getVendasPorVendedorMC(Timestamp dtIni, Timestamp dtFim) throws Exception {
		
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
	    try {

	    	VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
	    	helper.setAgruparPorMes(true);
	    	NativeSql sql = helper.getVendasVendedorMargemContribuicao(dtIni, dtFim);
			
			rs = sql.executeQuery();
			
			result = new HashMap<Long,DataProviderGOL>();

			// The default here is the reverse of getVendasVendedorFaturamento: CODVEND, switching
			// to CODGER only for consolidated data not grouped by seller.
			String columnCodigo = "CODVEND";
			if (filtersGOL.isUsaTabelaConsolidada() && !filtersGOL.isAgrupamentoPorVendedor()) {
				columnCodigo = "CODGER"; 
			}

			processResultSet(columnCodigo, "ANOMES","MARGEMCONTRIB", "Vendedor", "APELIDO", result,rs);
			
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	    
		// Forces trimming to getParamQtdVendedores whatever the data source.
		forceTopEntities = true;
	    
	    return topEntities(result, config.getParamQtdVendedores());
	
	}	
	
	/**
	 * Obtém as vendas por vendedores. 
	 * @param dtIni Data inicial para filtro
	 * @param dtFim Data final para filtro
	 * @return Map indexado pelo identificador do item (vendedor), onde os valores dos Maps internos são os totais por mês.
	 * @throws Exception
	 */
	public Map<Long, DataProviderGOL> getVendasPorVendedorLucro(Timestamp dtIni, Timestamp dtFim) throws Exception {
		
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
	    try {
	    	
	    	result = new HashMap<Long,DataProviderGOL>();
	    	
	    	VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
	    	helper.setAgruparPorMes(true);
	    	NativeSql sql = helper.getVendasVendedorLucro(dtIni, dtFim);
			
			rs = sql.executeQuery();
			
			// Same key rule as getVendasPorVendedorMC, with LUCRO as the monthly value.
			String columnCodigo = "CODVEND";
			if (filtersGOL.isUsaTabelaConsolidada() && !filtersGOL.isAgrupamentoPorVendedor()) {
				columnCodigo = "CODGER"; 
			}

			processResultSet(columnCodigo, "ANOMES", "LUCRO", "Vendedor", "APELIDO", result,rs);
			
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	    
		forceTopEntities = true;
	    
	    return topEntities(result, config.getParamQtdVendedores());
	
	}	
	
	/**
	 * Obtém as vendas por vendedores.
	 * 
	 * @param dtIni Data inicial para filtro
	 * @param dtFim Data final para filtro
	 * @return Map indexado pelo identificador do item (vendedor), onde os valores dos Maps internos são os totais por mês.
	 * @throws Exception
	 */
	public Map<Long, DataProviderGOL> getVendasPorVendedorGeral( Timestamp dtIni, Timestamp dtFim ) throws Exception {

		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;

		try {

			result = new HashMap<Long, DataProviderGOL>( );

			VendasHelper helper = new VendasHelper( jdbc, config, filtersGOL );
			helper.setAgruparPorMes( true );
			NativeSql sql = helper.getVendasVendedorGeralFaturamento( dtIni, dtFim );

			rs = sql.executeQuery( );

			// Six value columns are copied from each row; the percentage columns are derived from
			// them afterwards.
			String camposGeral[ ] = { "VALORVENDA",
					"CUSTOGERENCIAL",
					"CUSTOVARIAVEL",
					"MARGEMCONTRIB",
					"LUCRO",
					"PARTCUSTOFIXO" };

			String columnCodigo = "CODVEND";
			if ( filtersGOL.isUsaTabelaConsolidada( ) && !filtersGOL.isAgrupamentoPorVendedor( ) ) {
				columnCodigo = "CODGER";
			}
			processResultSet( columnCodigo, camposGeral, "Vendedor", "APELIDO", result, rs );
			
			// Calcula o %Lucro e o %Margem de Contribuição
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			
			// Percentages use two decimals HALF_UP and are added only when VALORVENDA is present
			// and non-zero; otherwise the keys stay absent. Example: VALORVENDA 200 and
			// MARGEMCONTRIB 25 give 25 times CEM_VALUE divided by 200.
			for ( Long vendedor : result.keySet( ) ) {
				Map<String, BigDecimal> columnValueMap = result.get( vendedor ).getColumnValueMap( );

				BigDecimal total = columnValueMap.get( "VALORVENDA" ) == null ? BigDecimal.ZERO : columnValueMap.get( "VALORVENDA" );
				BigDecimal mc = columnValueMap.get( "MARGEMCONTRIB" ) == null ? BigDecimal.ZERO : columnValueMap.get( "MARGEMCONTRIB" );
				BigDecimal lucro = columnValueMap.get( "LUCRO" ) == null ? BigDecimal.ZERO : columnValueMap.get( "LUCRO" );

				if ( total.doubleValue( ) != 0 ) {

					BigDecimal percMc = mc.multiply( cem ).divide( total, 2, RoundingMode.HALF_UP );
					BigDecimal percLucro = lucro.multiply( cem ).divide( total, 2, RoundingMode.HALF_UP );

					columnValueMap.put( "%MARGEMCONTRIB", percMc );
					columnValueMap.put( "%LUCRO", percLucro );
				}
			}

		} finally {
			JdbcUtils.closeResultSet( rs );
		}

		forceTopEntities = true;

		// Ranks on VALORVENDA with extra columns, so OUTROS gets summed costs, margin and profit
		// with recomputed percentages. These rows hold no six-digit keys, so no month columns are
		// folded.
		return topEntities( result, config.getParamQtdVendedores( ), "VALORVENDA", true );

	}

	/**
	 * Obtém as vendas por parceiro.
	 * 
	 * @param dtIni Data inicial para filtro
	 * @param dtFim Data final para filtro
	 * @return Map indexado pelo identificador do item (parceiro), onde os valores dos Maps internos são os totais por mês.
	 * @throws Exception
	 */
	public Map<Long, DataProviderGOL> getVendasParceiroGeral( Timestamp dtIni, Timestamp dtFim ) throws Exception {

		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;

		try {

			result = new HashMap<Long, DataProviderGOL>( );

			VendasHelper helper = new VendasHelper( jdbc, config, filtersGOL );
			helper.setAgruparPorMes( true );
			NativeSql sql = helper.getVendasParceiroGeralFaturamento( dtIni, dtFim );

			rs = sql.executeQuery( );

			String camposGeral[ ] = { "VALORVENDA",
					"CUSTOGERENCIAL",
					"CUSTOVARIAVEL",
					"MARGEMCONTRIB",
					"LUCRO",
					"PARTCUSTOFIXO" };

			// Partners are keyed by CODPARC, with the label column chosen by getLabelParceiro.
			processResultSet( "CODPARC", camposGeral, "Parceiro", getLabelParceiro( ), result, rs );
			
			// Calcula o %Lucro e o %Margem de Contribuição
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			
			for ( Long parceiro : result.keySet( ) ) {
				Map<String, BigDecimal> columnValueMap = result.get( parceiro ).getColumnValueMap( );

				BigDecimal total = columnValueMap.get( "VALORVENDA" ) == null ? BigDecimal.ZERO : columnValueMap.get( "VALORVENDA" );
				BigDecimal mc = columnValueMap.get( "MARGEMCONTRIB" ) == null ? BigDecimal.ZERO : columnValueMap.get( "MARGEMCONTRIB" );
				BigDecimal lucro = columnValueMap.get( "LUCRO" ) == null ? BigDecimal.ZERO : columnValueMap.get( "LUCRO" );

				if ( total.doubleValue( ) != 0 ) {

					BigDecimal percMc = mc.multiply( cem ).divide( total, 2, RoundingMode.HALF_UP );
					BigDecimal percLucro = lucro.multiply( cem ).divide( total, 2, RoundingMode.HALF_UP );

					columnValueMap.put( "%MARGEMCONTRIB", percMc );
					columnValueMap.put( "%LUCRO", percLucro );

				}
			}
		} finally {
			JdbcUtils.closeResultSet( rs );
		}

		// Unlike the seller variant, this method does not set forceTopEntities, so trimming
		// depends on consolidation or an earlier call.
		return topEntities( result, config.getQtdParceiros( ), "VALORVENDA", true );

	}
	
	/**
	 * Obtêm os detalhes de notas de venda de um determinado parceiro.
	 * @param dtIni
	 * Data de início da pesquisa
	 * @param dtFim
	 * Data de término da pesquisa
	 * @param codParc
	 * Código do parceiro
	 * @return
	 * Element representando a lista de notas do parceiro.
	 * @throws Exception
	 */
	public Element getNotasParceiroFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codParc) throws Exception {
		
		Element notasElem = null;
		ResultSet rs = null;
		
		try {
			
			VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
			// VendasHelper builds the detail query for this partner, and the rows become the same
			// NOTA elements as in the seller drill-down.
			NativeSql sql = helper.getDetalhesNotasVendasParceiroFaturamento(dtIni, dtFim, codParc);
				
			rs = sql.executeQuery();
			
			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return notasElem;
		
	}
	
	/**
	 * Obtém os dados do gráfico de vendas por vendedor telemarketing.
	 * @param dtIni Data inicial
	 * @param dtFim Data final
	 * @return Map indexado pelo código do vendedor, onde o map interno são as colunas do gráfico.
	 * @throws Exception
	 */
	public Map<Integer, DataProviderGOL> getVendasPorVendedorTelemarketing(Timestamp dtIni, Timestamp dtFim) throws Exception {
		
		Map<Integer, DataProviderGOL> result = new HashMap<Integer, DataProviderGOL>();
		// Divisions use a 16-digit HALF_UP context; without one, BigDecimal.divide throws on a
		// result that does not terminate.
		MathContext mathCtx = new MathContext(16, RoundingMode.HALF_UP);
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		// Six queries run in turn on one VendasHelper. Each one adds columns to the same
		// per-seller providers and creates a provider the first time any query returns a seller.
		VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
		
		sql = helper.getVendasVendedorTelemarketingTotalLigacoes(dtIni, dtFim);

		rs = sql.executeQuery();
		
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			int coluna = rs.getInt("TIPO");
			BigDecimal qtd = rs.getBigDecimal("QTD");
			
			if (!result.containsKey(vendedor)) {
				result.put(vendedor, new DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
			}
			
			DataProviderGOL dataProvider = result.get(vendedor);
			
			// TIPO picks the column: 1 ATIVA, 2 RECEPTIVA and 3 TOTAL; other values add nothing.
			switch(coluna) {
			case VENDAS_VENDEDOR_COLUNA_ATIVA: 
				dataProvider.putColumn("ATIVA", qtd);
				break;
			case VENDAS_VENDEDOR_COLUNA_RECEPTIVA: 
				dataProvider.putColumn("RECEPTIVA", qtd);
				break;
			case VENDAS_VENDEDOR_COLUNA_TOTAL: 
				dataProvider.putColumn("TOTAL", qtd);
			}
			
		}
		
		// Closed before rs is reused for the next query.
		JdbcUtils.closeResultSet(rs);
		
		sql = helper.getVendasVendedorTelemarketingParceiros(dtIni, dtFim);
		
		rs = sql.executeQuery();
		
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			int coluna = rs.getInt("TIPO");
			BigDecimal qtd = rs.getBigDecimal("QTD");
			
			if (!result.containsKey(vendedor)) {
				result.put(vendedor, new DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
			}
			
			DataProviderGOL dataProvider = result.get(vendedor);
			
			// TIPO 4 is PARCATIVO, 5 is PARCINATIVO and 6 is PARCNOVO; other values add nothing.
			switch(coluna) {
			case VENDAS_VENDEDOR_COLUNA_PARCATIVO: 
				dataProvider.putColumn("PARCATIVO", qtd);
				break;
			case VENDAS_VENDEDOR_COLUNA_PARCINATIVO: 
				dataProvider.putColumn("PARCINATIVO", qtd);
				break;
			case VENDAS_VENDEDOR_COLUNA_PARCNOVO: 
				dataProvider.putColumn("PARCNOVO", qtd);
			}
		}
		
		JdbcUtils.closeResultSet(rs);
		
		sql = helper.getVendasVendedorTelemarketingItensVendidos(dtIni, dtFim);
		
		rs = sql.executeQuery();
		
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			BigDecimal qtd = rs.getBigDecimal("QTD");
			
			if (!result.containsKey(vendedor)) {
				result.put(vendedor, new DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
			}
			
			DataProviderGOL dataProvider = result.get(vendedor);
			
			// Each seller's item quantity goes into the ITECPA column.
			dataProvider.putColumn("ITECPA", qtd);
		}

		
		JdbcUtils.closeResultSet(rs);
		
		sql = helper.getVendasVendedorTelemarketingFat(dtIni, dtFim);
		
		rs = sql.executeQuery();
		
		Map<Integer, BigDecimal> vendedorTotalMap = new HashMap<Integer, BigDecimal>();
		
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			BigDecimal total = rs.getBigDecimal("TOTAL");
			BigDecimal mc = rs.getBigDecimal("MARGEMCONTRIB");
			
			if (!result.containsKey(vendedor)) {
				result.put(vendedor, new DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
			}
			
			// %MC is the margin over the total, scaled by CEM_VALUE, and is written only for a
			// non-zero total. Example: MARGEMCONTRIB 30 and TOTAL 120 give 0.25 before scaling.
			if (total != null && total.doubleValue() != 0) {

				BigDecimal percMc = mc.divide(total, mathCtx).multiply(BigDecimalUtil.CEM_VALUE);
				
				result.get(vendedor).putColumn("%MC", percMc);
				
			}
			
			// The total is kept for the month-goal ratio below whether or not %MC was written.
			vendedorTotalMap.put(vendedor, total);
		}
		
		JdbcUtils.closeResultSet(rs);
		
		// Only dtFim is passed: these rows hold each seller's total for that day.
		sql = helper.getVendasVendedorTelemarketingFatDia(dtFim);
		
		rs = sql.executeQuery();
		
		Map<Integer, BigDecimal> vendedorTotalDiaMap = new HashMap<Integer, BigDecimal>();
		
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			BigDecimal total = rs.getBigDecimal("TOTAL");
			
			vendedorTotalDiaMap.put(vendedor, total);
		}
		
		JdbcUtils.closeResultSet(rs);
		
		// Business days are counted by FeriadoUtil from the first day of dtFim's month to the
		// month's end and to dtFim itself; dtIni plays no part here.
		long finalMes = TimeUtils.getMonthEnd(dtFim.getTime());
		long inicioMes = TimeUtils.getMonthStart(dtFim.getTime());
		BigDecimal diasUtilMes = BigDecimal.valueOf(FeriadoUtil.getDiasUteis(new Timestamp(inicioMes), new Timestamp(finalMes)));
		BigDecimal diasUtilData = BigDecimal.valueOf(FeriadoUtil.getDiasUteis(new Timestamp(inicioMes), dtFim));
		
		sql = helper.getVendasVendedorTelemarketingMeta(dtIni, dtFim);
			
		rs = sql.executeQuery();
		
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			BigDecimal meta = rs.getBigDecimal("METPREVISTA");
			
			// A seller with a goal but no row in the day query gets no %METADIA.
			if (vendedorTotalDiaMap.containsKey(vendedor)) {
				BigDecimal total = vendedorTotalDiaMap.get(vendedor);
				// %METADIA compares the day's total with the daily goal, that is the goal divided
				// by the month's business days. Example: a goal of 2200 over 22 days is 100 a day,
				// and a day total of 80 gives 0.8 before CEM_VALUE.
				BigDecimal percMeta = total.divide(meta.divide(diasUtilMes, mathCtx), mathCtx).multiply(BigDecimalUtil.CEM_VALUE);
				
				if (!result.containsKey(vendedor)) {
					result.put(vendedor, new DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
				}
				
				result.get(vendedor).putColumn("%METADIA", percMeta);
			}
			
			if (vendedorTotalMap.containsKey(vendedor)) {
				BigDecimal total = vendedorTotalMap.get(vendedor);
				// %METAMES compares the period total with the goal prorated to the business days
				// elapsed. Example: 100 a day over 10 elapsed days expects 1000, and a total of
				// 900 gives 0.9 before CEM_VALUE.
				BigDecimal percMeta = total.divide(meta.divide(diasUtilMes, mathCtx).multiply(diasUtilData), mathCtx).multiply(BigDecimalUtil.CEM_VALUE);
				
				if (!result.containsKey(vendedor)) {
					result.put(vendedor, new DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
				}
				
				result.get(vendedor).putColumn("%METAMES", percMeta);
			}
		}
		
		JdbcUtils.closeResultSet(rs);
		
		return result;
		
	}

	/**
	 * Obtém o código/nome dos produtos cadastrados
	 * @return Map indexado pelo CodProd com valor sendo a descrição.
	 * @throws Exception
	 */
	public Map getProdutos() throws Exception {
		ResultSet rs = null;
		Map<Long,String> result = null;
		
		try {
			NativeSql sql = new NativeSql(jdbc);
			
			// Reads every product, keyed by CODPROD as a Long.
			sql.appendSql("SELECT CODPROD, DESCRPROD FROM TGFPRO");
			rs = sql.executeQuery();

			result = new HashMap<Long,String>();

			while(rs.next()){
				result.put(rs.getLong("CODPROD"), rs.getString("DESCRPROD"));
			}

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Obtém o nome das marcas cadastradas
	 * @return Map indexado por um ID (BigDecimal) com valor sendo a Marca.
	 * @throws Exception
	 */
	public Map<BigDecimal,String> getMarcas() throws Exception {
		ResultSet rs = null;
		Map<BigDecimal,String> result = null;
		try {
			NativeSql sql = new NativeSql(jdbc);
			// Brands are trimmed and grouped, so values that differ only by surrounding spaces
			// become one entry, and null brands are left out.
			sql.appendSql("SELECT");
			sql.appendSql("		TRIM(MARCA) AS MARCA ");
			sql.appendSql("FROM TGFPRO ");
			sql.appendSql("WHERE MARCA IS NOT NULL ");
			sql.appendSql("GROUP BY TRIM(MARCA)");
			rs = sql.executeQuery();

			result = new HashMap<BigDecimal,String>();

			// Keys are row positions starting at 1, not stored codes. With no ORDER BY, a brand's
			// position depends on the order the database returns.
			int rowId = 1;
			while(rs.next()){
				result.put(new BigDecimal(rowId), rs.getString("MARCA"));
				rowId++;
			}

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}
	
	/**
	 * Obtém as vendas dos produtos no período informado.
	 * @param dtIni
	 * @param dtFim
	 * @param codUsu
	 * @return
	 * Map indexado pelo código do produto.
	 * @throws Exception
	 */
	public Map<Long,DataProviderGOL> getVendasProdutoFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;
		
		try {

			result = new HashMap<Long,DataProviderGOL>();

			NativeSql sql = VendasGadgetHelper.getVendasProdutoFaturamento(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			rs = sql.executeQuery();
			
			// The product variant also stores MARCA and COMPLDESC; descriptions come from
			// DESCRPROD.
			processResultSet("CODPROD", "ANOMES", "VALORVENDA", "Produto","DESCRPROD", result, rs, true);
			
		} finally {
			JdbcUtils.closeResultSet(rsTotal);
			JdbcUtils.closeResultSet(rs);
		}
		
		return topEntities(result, config.getQtdProdutos());
	}
	
	public Map<Long,DataProviderGOL> getVendasMarcaFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;
		
		try {

			result = new HashMap<Long,DataProviderGOL>();

			NativeSql sql = VendasGadgetHelper.getVendasMarcaFaturamento(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			rs = sql.executeQuery();
			
			// Brands have no numeric code, so processResultSetMarca assigns keys from the
			// description text.
			processResultSetMarca("ANOMES","MARCA","VALORVENDA",result,rs);
			
		} finally {
			JdbcUtils.closeResultSet(rsTotal);
			JdbcUtils.closeResultSet(rs);
		}
		
		return topEntities(result, config.getQtdMarcas());
	}
	
	public Map<Long,DataProviderGOL> getVendasMarcaMC(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			NativeSql sql = VendasGadgetHelper.getVendasMarcaMargemContribuicao(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			rs = sql.executeQuery();

			result = new HashMap<Long,DataProviderGOL>();

			// Same brand pivot, with MARGEMCONTRIB as the monthly value.
			processResultSetMarca("ANOMES","MARCA","MARGEMCONTRIB",result,rs);

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return topEntities(result, config.getQtdMarcas());
	}
	
	public Map<Long,DataProviderGOL> getVendasMarcaLucro(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			NativeSql sql = VendasGadgetHelper.getVendasMarcaLucro(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			rs = sql.executeQuery();
			
			result = new HashMap<Long,DataProviderGOL>();
			
			// Same brand pivot, with LUCRO as the monthly value.
			processResultSetMarca("ANOMES","MARCA","LUCRO",result,rs);
			
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return topEntities(result, config.getQtdMarcas());
		
	}
	
	public Map<Long, DataProviderGOL> getVendasMarcaGeral(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {

			result = new HashMap<Long, DataProviderGOL>();

			VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasMarcaGeralFaturamento(dtIni, dtFim);

			rs = sql.executeQuery();

			String camposGeral[] = { "VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO", "PARTCUSTOFIXO" };
			// One provider per row keyed by position; a brand named OUTROS takes key 999999.
			processResultSetMarca("MARCA", camposGeral, result, rs);
			
			// Calcula o %Lucro e o %Margem de Contribuição
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			
			for ( Long produto : result.keySet( ) ) {
				Map<String, BigDecimal> columnValueMap = result.get( produto ).getColumnValueMap( );

				BigDecimal total = columnValueMap.get( "VALORVENDA" ) == null ? BigDecimal.ZERO : columnValueMap.get( "VALORVENDA" );
				BigDecimal mc = columnValueMap.get( "MARGEMCONTRIB" ) == null ? BigDecimal.ZERO : columnValueMap.get( "MARGEMCONTRIB" );
				BigDecimal lucro = columnValueMap.get( "LUCRO" ) == null ? BigDecimal.ZERO : columnValueMap.get( "LUCRO" );

				if ( total.doubleValue( ) != 0 ) {

					BigDecimal percMc = mc.multiply( cem ).divide( total, 2, RoundingMode.HALF_UP );
					BigDecimal percLucro = lucro.multiply( cem ).divide( total, 2, RoundingMode.HALF_UP );

					columnValueMap.put( "%MARGEMCONTRIB", percMc );
					columnValueMap.put( "%LUCRO", percLucro );

				}
			}

		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return topEntities(result, config.getQtdMarcas(), "VALORVENDA", true);
		
	}
	
	/**
	 * Keys count up from 0, one per row in read order. Rows are not merged, so two rows with the
	 * same description get two keys.
	 */
	private void processResultSetMarca(String columnDescription, String[] columnValues, Map<Long, DataProviderGOL> result, ResultSet rs) throws Exception {

		long	randomPK		= 0;
		Long	pkValue			= null;
		String	description		= null;

		while(rs.next()) {

			description = rs.getString(columnDescription);

			DataProviderGOL dataProvider = new DataProviderGOL(description);
			
			for (String column : columnValues) {
				BigDecimal value = rs.getBigDecimal(column);
				dataProvider.putColumn(column, value);
			}

			if (DESC_OUTROS.equalsIgnoreCase(description)) {
				pkValue = COD_OUTROS.longValue();				
			} else {
				pkValue = randomPK++;
			}

			result.put(pkValue, dataProvider);
		}

	}

	/**
	 * A description-to-key map gives one key per distinct description across months, counting up
	 * from 0 in first-seen order. Example: rows A, B, A give A key 0 and B key 1, and both A
	 * months land on one provider.
	 */
	private void processResultSetMarca(String columnMes, String columnDescription, String columnValue, Map<Long, DataProviderGOL> result, ResultSet rs) throws Exception {

		Map<Long, BigDecimal>	totalPorPK		= new HashMap<Long, BigDecimal>();
		BigDecimal				totalGeral		= BigDecimal.ZERO;
		Map<String, Long>		randomPKMap		= new HashMap<String, Long>();
		long					randomPK		= 0;
		Long					pkValue			= null;
		String					description		= null;
		
		while(rs.next()){
			
			description = rs.getString(columnDescription);

			pkValue = randomPKMap.get(description);

			if (pkValue == null) {
				
				if (DESC_OUTROS.equalsIgnoreCase(description)) {
					pkValue = COD_OUTROS.longValue();
				} else {
					pkValue = randomPK++;
				}

				randomPKMap.put(description, pkValue);
			}

			BigDecimal value = rs.getBigDecimal(columnValue);
			
			if(result.get(pkValue) == null){
				result.put(pkValue, new DataProviderGOL(description));
				totalPorPK.put(pkValue, BigDecimal.ZERO);
			}

			result.get(pkValue).putColumn(rs.getString(columnMes), value);
			
			totalGeral = totalGeral.add(value);
			
			BigDecimal totalPorPKNovo = totalPorPK.get(pkValue).add(value);
			
			totalPorPK.put(pkValue, totalPorPKNovo);
			
		}
		
		// As in the other pivots, totals and shares are written after every row is read.
		for (Long pk : result.keySet()) {
			
			BigDecimal totalPK = totalPorPK.get(pk);
		
			result.get(pk).putColumn("total", totalPK);
			result.get(pk).putColumn("percTotal", getPercentage(totalPK, totalGeral));
			
		}
		

	}
	
	public Map<Long,DataProviderGOL> getVendasProdutoMC(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			NativeSql sql = VendasGadgetHelper.getVendasProdutoMargemContribuicao(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			rs = sql.executeQuery();

			result = new HashMap<Long,DataProviderGOL>();

			// Product pivot with MARGEMCONTRIB, including MARCA and COMPLDESC.
			processResultSet("CODPROD","ANOMES","MARGEMCONTRIB", "Produto", "DESCRPROD", result,rs, true);

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return topEntities(result, config.getQtdProdutos());
	}
	
	
	public Map<Long,DataProviderGOL> getVendasProdutoLucro(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			NativeSql sql = VendasGadgetHelper.getVendasProdutoLucro(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			rs = sql.executeQuery();

			result = new HashMap<Long,DataProviderGOL>();

			// Product pivot with LUCRO, including MARCA and COMPLDESC.
			processResultSet("CODPROD","ANOMES","LUCRO","Produto","DESCRPROD",result,rs, true);

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return topEntities(result, config.getQtdProdutos());

	}
	
	public Map<Long, DataProviderGOL> getVendasProdutoGeral(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;

		try {

			result = new HashMap<Long, DataProviderGOL>();

			VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasProdutoGeralFaturamento(dtIni, dtFim);

			rs = sql.executeQuery();

			String camposGeral[] = { "VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO", "PARTCUSTOFIXO" };
			// The array variant with the product flag, so each provider also gets MARCA and
			// COMPLDESC.
			processResultSet( "CODPROD", camposGeral, "Produto", "DESCRPROD", result, rs, true );
			
			// Calcula o %Lucro e o %Margem de Contribuição
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			
			for ( Long produto : result.keySet( ) ) {
				Map<String, BigDecimal> columnValueMap = result.get( produto ).getColumnValueMap( );

				BigDecimal total = columnValueMap.get( "VALORVENDA" ) == null ? BigDecimal.ZERO : columnValueMap.get( "VALORVENDA" );
				BigDecimal mc = columnValueMap.get( "MARGEMCONTRIB" ) == null ? BigDecimal.ZERO : columnValueMap.get( "MARGEMCONTRIB" );
				BigDecimal lucro = columnValueMap.get( "LUCRO" ) == null ? BigDecimal.ZERO : columnValueMap.get( "LUCRO" );

				if ( total.doubleValue( ) != 0 ) {

					BigDecimal percMc = mc.multiply( cem ).divide( total, 2, RoundingMode.HALF_UP );
					BigDecimal percLucro = lucro.multiply( cem ).divide( total, 2, RoundingMode.HALF_UP );

					columnValueMap.put( "%MARGEMCONTRIB", percMc );
					columnValueMap.put( "%LUCRO", percLucro );

				}
			}

		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return topEntities(result, config.getQtdProdutos(), "VALORVENDA", true);

	}
	
	/**
	 * Obtêm os detalhes de notas de venda de um determinado produto.
	 * @param dtIni
	 * Data de início da pesquisa
	 * @param dtFim
	 * Data de término da pesquisa
	 * @param codProd
	 * Código do produto
	 * @return
	 * Element representando a lista de notas do produto.
	 * @throws Exception
	 */
	public Element getNotasProdutoFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codProd) throws Exception {
		
		Element notasElem = null;
		ResultSet rs = null;
		
		try {
			
			VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
			// VendasHelper builds the detail query for this product, and the rows are turned into
			// NOTA elements.
			NativeSql sql = helper.getDetalhesNotasVendasProdutoFaturamento(dtIni, dtFim, codProd);
				
			rs = sql.executeQuery();
			
			notasElem = buildDetalhesNotasVendas(rs);
			
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return notasElem;
		
	}
	
	/**
	 * Obtêm os detalhes de notas de venda de uma determinada marca.
	 * @param dtIni
	 * Data de início da pesquisa
	 * @param dtFim
	 * Data de término da pesquisa
	 * @param marca
	 * Marca de produtos
	 * @return
	 * Element representando a lista de notas da marca.
	 * @throws Exception
	 */
	public Element getNotasMarcaFaturamento(Timestamp dtIni, Timestamp dtFim, String marca) throws Exception {
		
		Element notasElem = null;
		ResultSet rs = null;
		
		try {
			
			VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
			// Brands are matched by their text; the helper builds the query from the given marca.
			NativeSql sql = helper.getDetalhesNotasVendasMarcaFaturamento(dtIni, dtFim, marca);
				
			rs = sql.executeQuery();
			
			notasElem = buildDetalhesNotasVendas(rs);
			
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return notasElem;
		
	}
	
	/**
	 * Obtém o código/nome dos grupos de produtos cadastrados
	 * @return Map indexado pelo CodGrupoProd com valor sendo a descrição.
	 * @throws Exception
	 */
	public Map<BigDecimal,String> getGrupoProdutos(String nivelGrupoProduto) throws Exception {
		ResultSet rs = null;
		Map<BigDecimal,String> result = null;

		try {
			String mascara = (String)MGECoreParameter.getParameter("mge.mascara.grupoproduto");
			// The level is the number of parts buildMascara finds in the given level mask, and
			// only groups with that GRAU are returned. Example: a mask split into 3 parts selects
			// GRAU 3.
			int nivelMascara = BuilderHierarqUtil.buildMascara(nivelGrupoProduto).length;
			
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODGRUPOPROD, DESCRGRUPOPROD FROM TGFGRU WHERE GRAU = :NIVEL_MASCARA ");
			sql.setNamedParameter("NIVEL_MASCARA", nivelMascara);
			rs = sql.executeQuery();

			result = new HashMap<BigDecimal,String>();

			while(rs.next()){
				// Each description is the code formatted with the global product-group mask, then
				// " - ", then DESCRGRUPOPROD.
				String descricao = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascara, rs.getBigDecimal("CODGRUPOPROD"))
						+ " - " + rs.getString("DESCRGRUPOPROD");
				result.put(rs.getBigDecimal("CODGRUPOPROD"), descricao);
			}

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}
	
	/**
	 * Obtém as vendas de cada grupo de produto
	 * @param dtIni Data inicial
	 * @param dtFim Data final
	 * @param codUsu Código do usuário
	 * @return Map indexado pelo código do grupo de produto
	 * @throws Exception
	 */
	public Map<Long,DataProviderGOL> getVendasGrupoFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;
		
		try {

			result = new HashMap<Long,DataProviderGOL>();

			NativeSql sql = VendasGadgetHelper.getVendasGrupoFaturamento(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			// The helper query is wrapped so its rows roll up to the filters' grouping level. This
			// must happen before executeQuery, since it replaces the SQL text.
			groupVendasGrupo(sql, filtersGOL.getAgrupamentoMascara(), "VALORVENDA");
			
			rs = sql.executeQuery();
			
			processResultSet("CODGRUPOPROD","ANOMES","VALORVENDA","GrupoProduto","DESCRGRUPOPROD",result,rs);
			
		} finally {
			JdbcUtils.closeResultSet(rsTotal);
			JdbcUtils.closeResultSet(rs);
		}
		
		forceTopEntities = true;
		
		return topEntities(result, config.getParamQtdGrupos());
		
	}
	
	/**
	 * Wraps the query in an outer SELECT that climbs the TGFGRU parent chain and re-sums one value
	 * column per group code and month.
	 */
	private void groupVendasGrupo(NativeSql sql, String agrupamentoGrupoProduto, String columnValue) throws Exception {
		
		String mascaraGrupoProduto = (String)MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		int counterNiveisMascara = BuilderHierarqUtil.buildMascara(mascaraGrupoProduto).length;
		// Both level counts come from buildMascara: one for the global product-group mask and one
		// for the grouping mask of the filters.
		int counterNiveisAgrupamento = BuilderHierarqUtil.buildMascara(agrupamentoGrupoProduto).length;
		
		// já está agrupado
		if (counterNiveisMascara == counterNiveisAgrupamento) { 
			return;
		}

		// One parent join is needed per level between the two masks. Example: a 4-level mask
		// grouped at level 2 needs 2 joins.
		int numeroJoins = counterNiveisMascara - counterNiveisAgrupamento;
		
		// The inner ORDER BY is dropped, because the inner query becomes a derived table; the
		// wrapper adds ORDER BY ANOMES on the outer query.
		StringUtils.replaceString("ORDER BY ANOMES","",sql.getSqlBuf());
		
		StringBuffer sqlWrapper = new StringBuffer();
		
		StringBuffer sqlGroupByExpressionCodigo = new StringBuffer();
		StringBuffer sqlGroupByExpressionDesc = new StringBuffer();
		sqlWrapper.append("SELECT ");
		
		// Builds nested nullValue calls from the farthest join down. Example with 2 joins:
		// nullValue(G3.CODGRUPOPROD, nullValue(G2.CODGRUPOPROD, X.CODGRUPOPROD)).
		for (int i=numeroJoins+1; i>1; i--) {
			
			sqlGroupByExpressionCodigo.append(" nullValue(G").append(i).append(".CODGRUPOPROD, ");
			
			// The description expression is needed only when descriptions are read from the rows;
			// otherwise DataProviderGOL looks them up from the code.
			if (usaTabelaConsolidada) {
				sqlGroupByExpressionDesc.append(" nullValue(G").append(i).append(".DESCRGRUPOPROD, ");
			}
		}
		
		sqlGroupByExpressionCodigo.append("X.CODGRUPOPROD");

		if (usaTabelaConsolidada) {
			sqlGroupByExpressionDesc.append("X.DESCRGRUPOPROD");
		}
		
		// One closing parenthesis per join balances the nesting. The description buffer gets them
		// too even when it goes unused.
		for (int i=0; i<numeroJoins; i++) {
			sqlGroupByExpressionCodigo.append(")");
			sqlGroupByExpressionDesc.append(")");
		}
		
		String groupByCodigo = sqlGroupByExpressionCodigo.toString();
		String groupByDesc = null; 
		
		if (usaTabelaConsolidada) {
			groupByDesc = sqlGroupByExpressionDesc.toString();
		}
		
		sqlWrapper.append(groupByCodigo);
		sqlWrapper.append(" CODGRUPOPROD, ");

		if (usaTabelaConsolidada) {
			sqlWrapper.append(groupByDesc);
			sqlWrapper.append(" DESCRGRUPOPROD, ");
		}
		
		// The outer select returns the rolled-up code, the optional description, ANOMES and the
		// sum of the value column under its original name.
		sqlWrapper.append("ANOMES, SUM(").append(columnValue).append(") ").append(columnValue).append(" FROM ( ");
		
		sqlWrapper.append(sql.getSqlBuf());
		sqlWrapper.append(" ) X ");
		// G1 is the row's own group, and each G(i+1) is the parent of G(i) through CODGRUPAI.
		// Example: with 2 joins, G3 is the grandparent.
		sqlWrapper.append(" LEFT JOIN TGFGRU G1 ON (G1.CODGRUPOPROD = X.CODGRUPOPROD) ");

		for (int i=1; i<=numeroJoins; i++) {
			
			sqlWrapper.append("  LEFT JOIN TGFGRU G").append(i+1).append(" ON (G")
					  .append(i+1).append(".CODGRUPOPROD = G").append(i).append(".CODGRUPAI)");
			
		}
		
		// The grouping repeats the same expressions, with ANOMES, so the month columns stay
		// separate.
		if (usaTabelaConsolidada) {
			sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(",").append(groupByDesc).append(" , ANOMES ");
		} else {
			sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(" , ANOMES ");
		}

		sqlWrapper.append("  ORDER BY ANOMES ");

		// The original text now sits inside the wrapper, so the buffer is cleared and refilled
		// with the wrapped query.
		sql.resetSqlBuf();
		sql.getSqlBuf().append(sqlWrapper);
		
	}
	
	/**
	 * Same parent-chain wrapper for the multi-column query. It always groups by description, sums
	 * each listed column, has no month grouping, and does not strip any ORDER BY.
	 */
	private void groupVendasGrupoGeral( NativeSql sql, String agrupamentoGrupoProduto, String[ ] columnValues ) throws Exception {

		String mascaraGrupoProduto = (String) MGECoreParameter.getParameter( "mge.mascara.grupoproduto" );
		int counterNiveisMascara = BuilderHierarqUtil.buildMascara( mascaraGrupoProduto ).length;
		int counterNiveisAgrupamento = BuilderHierarqUtil.buildMascara( agrupamentoGrupoProduto ).length;

		// já está agrupado
		if ( counterNiveisMascara == counterNiveisAgrupamento ) {
			return;
		}

		int numeroJoins = counterNiveisMascara - counterNiveisAgrupamento;
		
		StringBuffer sqlWrapper = new StringBuffer( );

		StringBuffer sqlGroupByExpressionCodigo = new StringBuffer( );
		StringBuffer sqlGroupByExpressionDesc = new StringBuffer( );
		sqlWrapper.append( "SELECT " );

		for ( int i = numeroJoins + 1; i > 1; i-- ) {

			sqlGroupByExpressionCodigo.append( " nullValue(G" )
									  .append( i )
									  .append( ".CODGRUPOPROD, " );

			sqlGroupByExpressionDesc.append( " nullValue(G" )
									.append( i )
									.append( ".DESCRGRUPOPROD, " );

		}

		sqlGroupByExpressionCodigo.append( "X.CODGRUPOPROD" );
		
		sqlGroupByExpressionDesc.append( "X.DESCRGRUPOPROD" );

		for ( int i = 0; i < numeroJoins; i++ ) {
			sqlGroupByExpressionCodigo.append( ")" );
			sqlGroupByExpressionDesc.append( ")" );
		}

		String groupByCodigo = sqlGroupByExpressionCodigo.toString( );
		
		String groupByDesc = sqlGroupByExpressionDesc.toString( );

		sqlWrapper.append( groupByCodigo );
		sqlWrapper.append( " CODGRUPOPROD " );
		sqlWrapper.append( "," ).append( groupByDesc ).append( " DESCRGRUPOPROD " );
		
		// Each value column is summed under its own name, so processResultSet can read the same
		// names afterwards.
		for ( String columnValue : columnValues ) {
			sqlWrapper.append( " , SUM(" ).append( columnValue ).append( ") " ).append( columnValue );
		}

		sqlWrapper.append( " FROM ( " );

		sqlWrapper.append( sql.getSqlBuf( ) );
		sqlWrapper.append( " ) X " );
		sqlWrapper.append( " LEFT JOIN TGFGRU G1 ON (G1.CODGRUPOPROD = X.CODGRUPOPROD) " );

		for ( int i = 1; i <= numeroJoins; i++ ) {

			sqlWrapper.append( "  LEFT JOIN TGFGRU G" ).append( i + 1 )
					  .append( " ON (G" )
					  .append( i + 1 )
					  .append( ".CODGRUPOPROD = G" )
					  .append( i )
					  .append( ".CODGRUPAI)" );

		}
		
		sqlWrapper.append( " GROUP BY " ).append( groupByCodigo ).append( "," ).append( groupByDesc );

		sql.resetSqlBuf( );
		sql.getSqlBuf( ).append( sqlWrapper );
	}
	
	
	public Map<Long,DataProviderGOL> getVendasGrupoMC(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			NativeSql sql = VendasGadgetHelper.getVendasGrupoMargemContribuicao(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			// Rolled up on MARGEMCONTRIB before execution, as in getVendasGrupoFaturamento.
			groupVendasGrupo(sql, filtersGOL.getAgrupamentoMascara(), "MARGEMCONTRIB");
			
			
			rs = sql.executeQuery();

			result = new HashMap<Long,DataProviderGOL>();

			processResultSet("CODGRUPOPROD","ANOMES","MARGEMCONTRIB", "GrupoProduto", "DESCRGRUPOPROD", result,rs);
			
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		forceTopEntities = true;
		
		return topEntities(result, config.getParamQtdGrupos());
	}
	
	public Map<Long,DataProviderGOL> getVendasGrupoLucro(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long,DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			NativeSql sql = VendasGadgetHelper.getVendasGrupoLucro(jdbc, codUsu, dtIni, dtFim, filtersGOL);
			
			// Rolled up on LUCRO before execution, as in getVendasGrupoFaturamento.
			groupVendasGrupo(sql, filtersGOL.getAgrupamentoMascara(), "LUCRO");
			
			rs = sql.executeQuery();

			result = new HashMap<Long,DataProviderGOL>();

			processResultSet("CODGRUPOPROD","ANOMES","LUCRO","GrupoProduto", "DESCRGRUPOPROD", result,rs);

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		forceTopEntities = true;
		
		return topEntities(result, config.getParamQtdGrupos());
	}
	
	public Map<Long, DataProviderGOL> getVendasGrupoGeral( Timestamp dtIni, Timestamp dtFim ) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;

		try {

			String camposGeral[] = { "VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO", "PARTCUSTOFIXO" };
			
			result = new HashMap<Long, DataProviderGOL>();
			
			VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasGrupoGeralFaturamento(dtIni, dtFim);

			// The same six columns are passed to the wrapper and to processResultSet, so the
			// summed names match the ones read.
			groupVendasGrupoGeral(sql, filtersGOL.getAgrupamentoMascara(), camposGeral);
			
			rs = sql.executeQuery();
			processResultSet("CODGRUPOPROD", camposGeral, "GrupoProduto","DESCRGRUPOPROD", result, rs);
			
			// Calcula o %Lucro e o %Margem de Contribuição
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			
			for ( Long grupo : result.keySet( ) ) {
				Map<String, BigDecimal> columnValueMap = result.get( grupo ).getColumnValueMap( );

				BigDecimal total = columnValueMap.get( "VALORVENDA" ) == null ? BigDecimal.ZERO : columnValueMap.get( "VALORVENDA" );
				BigDecimal mc = columnValueMap.get( "MARGEMCONTRIB" ) == null ? BigDecimal.ZERO : columnValueMap.get( "MARGEMCONTRIB" );
				BigDecimal lucro = columnValueMap.get( "LUCRO" ) == null ? BigDecimal.ZERO : columnValueMap.get( "LUCRO" );

				if ( total.doubleValue( ) != 0 ) {

					BigDecimal percMc = mc.multiply( cem ).divide( total, 2, RoundingMode.HALF_UP );
					BigDecimal percLucro = lucro.multiply( cem ).divide( total, 2, RoundingMode.HALF_UP );

					columnValueMap.put( "%MARGEMCONTRIB", percMc );
					columnValueMap.put( "%LUCRO", percLucro );

				}
			}

		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		forceTopEntities = true;
		
		return topEntities(result, config.getParamQtdGrupos(), "VALORVENDA", true);

	}
	
	/**
	 * Obtêm os detalhes de notas de venda de um determinado grupo de produtos.
	 * @param dtIni
	 * Data de início da pesquisa
	 * @param dtFim
	 * Data de término da pesquisa
	 * @param codGrupoProd
	 * Código do grupo de produtos
	 * @return
	 * Element representando a lista de notas do grupo de produtos.
	 * @throws Exception
	 */
	public Element getNotasGrupoFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		
		Element notasElem = null;
		ResultSet rs = null;
		
		try {
			
			VendasHelper helper = new VendasHelper(jdbc, config, filtersGOL);
			// VendasHelper builds the detail query for this group code, and the rows are turned
			// into NOTA elements.
			NativeSql sql = helper.getDetalhesNotasVendasGrupoFaturamento(dtIni, dtFim, codGrupoProd);
				
			rs = sql.executeQuery();
			
			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return notasElem;
		
	}
	
	/**
	 * Obtém os dados do gráfico para as colunas ranking e lucro
	 * @param dtIni Data inicial
	 * @param dtFim Data final limite
	 * @param tipoAnalise Tipo de análise a ser realizado {PRODUTO, MARCA, GRUPO_PRODUTO, VENDEDOR, PERFIL_CLIENTE, FORNECEDOR}
	 * @param orderByField Coluna a ser usada na ordenação (Faturamento, Compra, Lucro)
	 * @param codUsu Código do usuário
	 * @return Map com o resultado do gráfico.
	 * Deverá ter pelo menos os campos "series" e "categories".
	 * @throws Exception
	 */
	public Map<String,Object> getRankingProdutos(Timestamp dtIni, Timestamp dtFim, String tipoAnalise, String orderByField, BigDecimal codUsu) throws Exception {
		
		MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);
		
		// This local config is built from codUsu alone and hides the field, so the limits and
		// title numbers here ignore the consolidation settings of the filters.
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
 		
		Map<String,Object> chartData = new HashMap<String,Object>();
		
		int qtdMax = 10;
		
		String groupBy = null;
		String title = null;
		
		// valueOf throws IllegalArgumentException for a name that is not an enum constant. Each
		// handled case sets the grouping, the title with its limit, and whether purchases or sales
		// are fetched.
		switch (VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise)) {
			case PRODUTO: {
				groupBy = "TGFPRO.CODPROD, TGFPRO.DESCRPROD";
				// qtdMax is assigned inside the format call, so the title and the cut-off use the
				// same number.
				title = String.format("TOP '%d' - Produtos", qtdMax = config.getQtdProdutos());
				margemHelper.setBuscarCompras(true);
				break;
			}
			case MARCA: {
				groupBy = "TGFPRO.MARCA";
				title = String.format("TOP '%d' - Marcas", qtdMax = config.getQtdMarcas());
				margemHelper.setBuscarCompras(true);
				break;
			}
			case GRUPO_PRODUTO: {
				groupBy = "TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD";
				title = String.format("TOP '%d' - Grupos", qtdMax = config.getParamQtdGrupos());
				margemHelper.setBuscarCompras(true);
				break;
			}
			case VENDEDOR: {
				groupBy = "TGFVEN.CODVEND, TGFVEN.APELIDO";
				title = String.format("TOP '%d' - Vendedores", qtdMax = config.getParamQtdVendedores());
				break;
			}
			case PERFIL_CLIENTE: {
				// Both branches give the same grouping.
				groupBy = (usaTabelaConsolidada) ? "TGFPAR.CODTIPPARC, TGFTPP.DESCRTIPPARC" : "TGFPAR.CODTIPPARC, TGFTPP.DESCRTIPPARC";
				title = String.format("TOP '%d' - Perfil de cliente", qtdMax = config.getParamQtdPerfis());
				break;	
			}
			case FORNECEDOR: {
				groupBy = "TGFPAR.CODPARC";
				// Suppliers use the same label rule as getLabelParceiro, and only purchases are
				// fetched for them.
				BigDecimal nomeRazaoParc = (BigDecimal)MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
				groupBy += nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 
						? ",TGFPAR.NOMEPARC" : ",TGFPAR.RAZAOSOCIAL";
				title = String.format("TOP '%d' - Fornecedores", qtdMax = config.getQtdParceiros());
				margemHelper.setBuscarCompras(true);
				margemHelper.setBuscarVendas(false);
				break;
			}
			default: throw SKError.registry(TSLevel.ERROR, "CORE_E05645", new Exception("Tipo de análise não suportada: " + tipoAnalise));
				
		}
		
		Map<String,Map> margem = null;
		// Online data is computed live with the TOTAL_AGRUPADO mode; otherwise the consolidated
		// margin is read for this user.
		if (filtersGOL.isDadosOnline()) {
			margem = margemHelper.getMargemContribuicao(config, dtIni, dtFim, "TOTAL_AGRUPADO", groupBy);
		} else {
			margem = margemHelper.getMargemContribuicaoConsolidada(dtIni, dtFim, codUsu, groupBy); 
		}
		
		List<String> categories = new ArrayList<String>();
		List<Double> faturamento = new ArrayList<Double>();
		List<Double> lucro = new ArrayList<Double>();
		List<Double> compra = new ArrayList<Double>();
		
		List<RankingData> rankingDataList = new ArrayList<RankingData>();

		// Each group key becomes one RankingData. Missing figures become 0, and present ones are
		// cast to Double, so the helper's maps must hold Double values there.
		for (String cod : margem.keySet()) {
			
			RankingData rankingData = new RankingData();
			rankingData.category = cod;
			rankingData.faturamento = (margem.get(cod).get("FATURAMENTO") != null ? (Double)margem.get(cod).get("FATURAMENTO") : 0d);
			
			// A null brand key gets a fixed label that is already written with entity escapes.
			if (VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) == VendasGOLSPBean.TipoAnalise.MARCA && cod == null) {
				rankingData.category = "&lt;SEM MARCA&gt;";
			}
			
			// Angle brackets in the category become &lt; and &gt; so the label is not read as
			// markup.
			rankingData.category = rankingData.category != null ? rankingData.category.replaceAll("<", "&lt;").replaceAll(">", "&gt;") : null;
			rankingData.lucro = (Double)(margem.get(cod).get("LUCRO") != null ? margem.get(cod).get("LUCRO") : 0d);
			rankingData.compra = (Double)(margem.get(cod).get("COMPRA") != null ? margem.get(cod).get("COMPRA") : 0d);
		 
			rankingDataList.add(rankingData);
		}
		
		Collections.sort(rankingDataList, buildComparatorRankingData(orderByField));
		
		// The list is cut and gets an OUTROS entry only when it is longer than the limit; a limit
		// of 0 keeps every entry.
		if (qtdMax != 0 && qtdMax < rankingDataList.size()) {
			addOutros(qtdMax, rankingDataList);
		}
				
		if (qtdMax == 0) {
			// With no limit the quoted number is dropped from the title. Example: "TOP '0' -
			// Produtos" becomes "TOP - Produtos".
			title = title.replaceAll(" '\\d*'", "");
		}
		
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		
		double totalFaturamento = 0;
		double totalLucro = 0;
		double totalCompra = 0;
		
		categories = new ArrayList<String>();
		faturamento = new ArrayList<Double>();
		for (RankingData rankingData : rankingDataList) {
			categories.add(rankingData.category);
				
			faturamento.add(rankingData.faturamento);
			lucro.add(rankingData.lucro);
			 
			if (VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) != VendasGOLSPBean.TipoAnalise.VENDEDOR
					&& VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) != VendasGOLSPBean.TipoAnalise.PERFIL_CLIENTE) {
				compra.add(rankingData.compra);
			}
			
			totalFaturamento += rankingData.faturamento;
			totalLucro += rankingData.lucro;
			totalCompra += rankingData.compra;
			
			// The axis range covers all three figures of every entry, including purchases even
			// when their series is not shown.
			min = Math.min(Math.min(rankingData.faturamento, rankingData.lucro), Math.min(rankingData.compra, min));
			max = Math.max(Math.max(rankingData.faturamento, rankingData.lucro), Math.max(rankingData.compra, max));
											
		}
			 
		chartData.put("categories", categories);
		chartData.put("title", title);
		
		chartData.put("totalFaturamento", totalFaturamento);
		chartData.put("totalLucro", totalLucro);
		chartData.put("totalCompra", totalCompra);
				
		chartData.put("yMin", min);
		chartData.put("yMax", max);
		
        List<Map<String,Object>> series = new ArrayList<Map<String,Object>>();
        List<Double> seriesTotal = new ArrayList<Double>();
		// Supplier charts show only the purchase series; every other type shows turnover and
		// profit.
		if (VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) != VendasGOLSPBean.TipoAnalise.FORNECEDOR){
        	series.add(createSerie("Faturamento", "#426a99",faturamento));
        	series.add(createSerie("Lucro", "#5283bd", lucro));
			seriesTotal.add(totalFaturamento);
			seriesTotal.add(totalLucro);
        } 
        // Seller and customer-profile charts have no purchase series; seriesTotal follows the same
        // order as series.
        if (VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) != VendasGOLSPBean.TipoAnalise.VENDEDOR
	 			&& VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) != VendasGOLSPBean.TipoAnalise.PERFIL_CLIENTE) {
	 		series.add(createSerie("Compra", "#aabad9", compra));        		
	 		seriesTotal.add(totalCompra);
	 	}
        chartData.put("series", series);
        chartData.put("seriesTotal", seriesTotal);
        
        return chartData;
		
	}

	/**
	 * Obtém um Comparator que irá usar a coluna informada como parâmetro como base para 
	 * ordenação.
	 * @param orderByField Coluna que será usada para ordenação.
	 * @return Comparator para ser usado em uma chamada de Sort.
	 */
	private Comparator<RankingData> buildComparatorRankingData(final String orderByField) {
		
		// Sorts in descending order of the chosen figure, and an element with a value goes before
		// one without. An unknown field name gives 0 for every element, so all compare equal and
		// the stable Collections.sort keeps the input order.
		return new Comparator<RankingData>() {

			@Override
			public int compare(RankingData o1, RankingData o2) {
				if (o1 != null && o1.getValue(orderByField) != null) {
					if (o2 != null && o2.getValue(orderByField) != null) {
						
						if (o1.getValue(orderByField) > o2.getValue(orderByField)) {
							return -1;
						} else if (o1.getValue(orderByField) < o2.getValue(orderByField)) {
							return 1;
						} else {
							return 0;
						}
					} else {
						return -1;
					}
				} else {
					return 1;
				}
			}
			
		};
	}

	// Montador da série
	private Map<String,Object> createSerie(String name, String color, List<Double> data) {
		 
	 	// The returned map holds the given list itself, so later changes to that list show in the
	 	// series.
	 	Map<String,Object> serie = new HashMap<String,Object>();
		 serie.put("name", name);
		 serie.put("color",color);
		 serie.put("data", data);
		 return serie;
		 
	}
	
	/**
	 * Keeps the first qtdMax entries, sums the rest into one OUTROS entry and appends it at the
	 * end. Example: a limit of 3 on 5 entries folds the 4th and 5th, and the list ends with 4
	 * entries.
	 */
	private void addOutros(int qtdMax, List<RankingData> rankingDataList) {
		
		int count = 0;
		BigDecimal totalOutrosFaturamento = BigDecimal.ZERO;
		BigDecimal totalOutrosLucro = BigDecimal.ZERO;
		BigDecimal totalOutrosCompra = BigDecimal.ZERO;
		
		Iterator<RankingData> it = rankingDataList.iterator();
		
		while (it.hasNext()) {
			
			RankingData value = it.next();
			
			// count is checked before it is incremented, so positions 0 to qtdMax - 1 stay.
			if (count >= qtdMax) {
				
				if (value.faturamento != null) {
					
					// Doubles are summed through BigDecimal.valueOf and turned back into double
					// for the OUTROS entry.
					totalOutrosFaturamento = totalOutrosFaturamento.add(BigDecimal.valueOf(value.faturamento));
				}
				if (value.lucro != null) {
					
					totalOutrosLucro = totalOutrosLucro.add(BigDecimal.valueOf(value.lucro));
				}
				if (value.compra != null) {
					
					totalOutrosCompra = totalOutrosCompra.add(BigDecimal.valueOf(value.compra));
				}					
				
				
				it.remove();
			}
			
			count++;
			
			
		}
		
		RankingData outros = new RankingData();
		
		outros.category = "OUTROS";
		outros.faturamento = totalOutrosFaturamento.doubleValue();
		outros.lucro = totalOutrosLucro.doubleValue();
		outros.compra = totalOutrosCompra.doubleValue();

		rankingDataList.add(outros);
			
		
	}
	
		/**
		 * Inner class whose private fields are read and written directly by the enclosing methods.
		 */
		class RankingData {
			
			private String category;

			private Double faturamento;
			private Double lucro;
			private Double compra;
			
			/**
			 * Field names are case-sensitive: "Faturamento", "Lucro" and "Compra". Any other name
			 * returns 0.
			 */
			public Double getValue(String field) {
				if ("Faturamento".equals(field)) {
					return faturamento;
				} else if ("Lucro".equals(field)) {
					return lucro;
				} else if ("Compra".equals(field)) {
					return compra;
				}
				return 0d;
			}
			
		}
		
		/**
		 * Sets up a MargemContribuicaoHelper for the turnover analysis with the given filter
		 * pairs, picks the grouping for tipoAnalise, and returns either the evolution chart or the
		 * grid as JSON.
		 */
		public JsonObject getGiroProdutos(Timestamp dtIni, Timestamp dtFim, VendasGOLSPBean.TipoAnalise tipoAnalise, BigDecimal codUsu, String field, String value, String field2, String value2) throws Exception {
			
			MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);

			margemHelper.setAnaliseGiroProduto(true);
			margemHelper.setTipoAnalise(tipoAnalise);
			margemHelper.setFiltroDesempenhoProdutos(field, value, field2, value2);
			margemHelper.setBuscarCompras(true);
			
			JsonObject result = new JsonObject();					
			
			String groupBy = null;
			
			switch (tipoAnalise) {
				case PRODUTO: {
					// Both branches give the same grouping.
					groupBy = (usaTabelaConsolidada) ? "TGFPRO.CODPROD, TGFPRO.DESCRPROD" : "TGFPRO.CODPROD, TGFPRO.DESCRPROD";
					break;
				}
				case MARCA: {
					groupBy = (usaTabelaConsolidada) ? "trim(TGFPRO.MARCA)" : "trim(TGFPRO.MARCA)";
					break;
				}
				case GRUPO_PRODUTO: {
					groupBy = (usaTabelaConsolidada) ? "TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD" : "TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD";
					break;	
				}
				case FORNECEDOR: {
					groupBy = "TGFPAR.CODPARC";
					BigDecimal nomeRazaoParc = (BigDecimal)MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
					groupBy = (usaTabelaConsolidada) ? groupBy + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 
							? ", TGFPAR.NOMEPARC" 
							: ", TGFPAR.RAZAOSOCIAL") :
						groupBy + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 
							? ", TGFPAR.NOMEPARC" 
							: ", TGFPAR.RAZAOSOCIAL");
					// Suppliers fetch purchases only.
					margemHelper.setBuscarVendas(false);
					break;
				}					
				case FORNECEDOR_PREFERENCIAL: {
					groupBy = "TGFPRO.CODPARCFORN";
					break;
				}
				case TIPO_MOVIMENTO: {
					groupBy = "TGFTOP.TIPMOV";
					
					// Without online data, rows are also grouped by month of TGFMGC.REFERENCIA,
					// and the TGFTOP join flag is set on the shared filters, where it stays for
					// later use.
					if (!filtersGOL.isDadosOnline()) {
						groupBy += ", yearMonth(TGFMGC.REFERENCIA)";
						filtersGOL.setAdicionarJoinComTGFTOP(true);
					}
					break;
				}
				
				case GRAFICO_EVOLUTIVO: {
					groupBy = "TGFTOP.TIPMOV";
					
					if (!filtersGOL.isDadosOnline()) {
						filtersGOL.setAdicionarJoinComTGFTOP(true);
						groupBy += ", yearMonth(TGFMGC.REFERENCIA)";
					}
					break;
				}
	
				default: throw SKError.registry(TSLevel.ERROR, "CORE_E05646", new Exception("Tipo de análise não suportada: " + tipoAnalise));
					
			}
				
			// Only the evolution type goes to the chart builder; every other type builds the grid.
			if (tipoAnalise == VendasGOLSPBean.TipoAnalise.GRAFICO_EVOLUTIVO) {
				result = margemHelper.getGiroProdutosChart(codUsu, dtIni, dtFim, groupBy);
			} else {
				result = margemHelper.getGiroProdutosGrid(codUsu, dtIni, dtFim, groupBy);
			}

			return result;

		}
		
		/**
		 * Inner class, so each instance reads usaTabelaConsolidada and filtersGOL from the helper
		 * that created it. Its column map holds month keys, "total", "percTotal" and named value
		 * columns.
		 */
		public class DataProviderGOL {
			
			private String descricao;
			private String marca;
			private String complemento;
			private Map<String,BigDecimal> columnValueMap;			
			
			public DataProviderGOL(long codigo, String entityName, String descEntity) throws Exception {
				
				// The OUTROS code gets the label "Outros" and skips any lookup.
				if (COD_OUTROS.intValue() != codigo) {
					
					String descricao = null;
					
					if (usaTabelaConsolidada) {
						descricao = descEntity;
					} else {
						
						// The entity is looked up by its code as primary key through the DWF
						// facade, and the field named by descEntity is read from it.
						DynamicVO entityVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().
								findEntityByPrimaryKeyAsVO(entityName, new Object[] { codigo });
						
						descricao = entityVO.asString(descEntity);
					}
					
					if ("GrupoProduto".equals(entityName)) {
						
						// Máscara dos grupos de produto
						String mascaraFormatada = MGEUtils.applyMask(
								(String)MGECoreParameter.getParameter("mge.mascara.grupoproduto"), BigDecimal.valueOf(codigo));
						
						// Limita a máscara ao nível de agrupamento da consolidação
						if (filtersGOL != null && filtersGOL.getAgrupamentoMascara() != null) { 
							// The formatted code is cut to the length of the grouping mask text.
							// Example: a 9-character code with a 5-character grouping mask keeps
							// its first 5 characters.
							mascaraFormatada = mascaraFormatada.substring(0, filtersGOL.getAgrupamentoMascara().length());
						}
					
						this.descricao = mascaraFormatada + " - " + descricao;
					} else {
						this.descricao = descricao;
						// A missing description becomes an empty string for every entity type
						// except product groups.
						if (this.descricao == null) { this.descricao = ""; }
					}
					
				} else {
					this.descricao = "Outros";
				}
				
				columnValueMap = new HashMap<String, BigDecimal>();
							
			}
			
			/**
			 * Adds the other provider's values only into columns this one already holds with a
			 * non-null value. Columns present only in the other provider are dropped. Example: 10
			 * plus 5 in "total" gives 15.
			 */
			public void add(DataProviderGOL dataProvider) {
				
				for (String columnName : columnValueMap.keySet()) {
					if (columnValueMap.get(columnName) != null) {
						if (dataProvider.getColumnValueMap().get(columnName) != null) {
							columnValueMap.put(columnName, columnValueMap.get(columnName).add(dataProvider.getColumnValueMap().get(columnName)));
						}
					}
				}
				
			}		
			
			/**
			 * For rows without a numeric code, such as brands and OUTROS; no lookup is made.
			 */
			public DataProviderGOL(String descricao) {
				this.descricao = descricao;
				this.columnValueMap = new HashMap<String, BigDecimal>(); 
			}
			
			/**
			 * Uses the given map as it is, so the caller and this provider share it.
			 */
			public DataProviderGOL(String descricao, Map<String, BigDecimal> columnValueMap) {
				this.descricao = descricao;
				this.columnValueMap = columnValueMap;
			}
			
			public void setMarca(String marca) {
				this.marca = marca;
			}
		
			public void setComplemento(String complemento) {
				this.complemento = complemento;
			}
						
			public Map<String,BigDecimal> getColumnValueMap() {
				return this.columnValueMap;
			}
			
			public void putColumn(String column, BigDecimal value) {
				this.columnValueMap.put(column, value);
			}			

		}		
		
		/**
		 * Obtém informações de desempenho de produtos por compras ou vendas
		 * @param dtIni 
		 * @param dtFim  
		 * @param tipoAnalise
		 * @param isCompras
		 * @param codUsu 
		 * @return JsonObject
		 * @throws Exception 
		 */
		public JsonObject getDesempenhoProdutosComprasVendas(Timestamp dtIni,
				Timestamp dtFim,
				VendasGOLSPBean.TipoAnalise tipoAnalise,
				boolean isCompras,
				BigDecimal codUsu) throws Exception {
			
			// Picks the grouping for tipoAnalise; suppliers fetch purchases only. The result is
			// built by DesempenhoProdutosComprasVendas.
			MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);		
			
			margemHelper.setTipoAnalise(tipoAnalise);

			String groupBy = null;
			switch (tipoAnalise) {
			case PRODUTO: {
				groupBy = "TGFPRO.CODPROD, TGFPRO.DESCRPROD";
				break;
			}
			case MARCA: {
				groupBy = "trim(TGFPRO.MARCA)";
				break;
			}
			case GRUPO_PRODUTO: {
				groupBy = "TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD";
				break;
			}
			case VENDEDOR: {
				groupBy = "TGFVEN.CODVEND, TGFVEN.APELIDO";
				break;
			}
			case FORNECEDOR: {
				groupBy = "TGFPAR.CODPARC";
				BigDecimal nomeRazaoParc = (BigDecimal)MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
				groupBy = groupBy + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 
						? ", TGFPAR.NOMEPARC" 
						: ", TGFPAR.RAZAOSOCIAL");
				margemHelper.setBuscarVendas(false);
				break;
			}
			case FORNECEDOR_PREFERENCIAL: {
				groupBy = "TGFPRO.CODPARCFORN";
				break;
			}
			default: throw SKError.registry(TSLevel.ERROR, "CORE_E05647", new Exception("Tipo de análise não suportada: " + tipoAnalise));
			}
				
			return getDesempenhoProdutos(margemHelper, codUsu, dtIni, dtFim, groupBy, tipoAnalise,
					new DesempenhoProdutosComprasVendas(margemHelper, filtersGOL, isCompras));
		}

		/**
		 * Obtém as informações para o gráfico Desempenho de Produtos
		 * @param margemHelper
		 * @param codUsu 
		 * @param dtInicial 
		 * @param dtFinal
		 * @param groupBy
		 * @param tipoAnalise
		 * @param margemContribuicaoConfigurable 
		 * @return JsonObject
		 * @throws Exception 
		 */
		private JsonObject getDesempenhoProdutos(MargemContribuicaoHelper margemHelper,
				BigDecimal codUsu,
				Timestamp dtInicial, Timestamp dtFinal, String groupBy,
				VendasGOLSPBean.TipoAnalise tipoAnalise, MargemContribuicaoConfigurable margemContribuicaoConfigurable) throws Exception {
							
			// This config is built from codUsu alone, as in getRankingProdutos.
			GerenteOnLineConfig golConfig = GerenteOnLineConfig.buildConfig(codUsu);						
			
			@SuppressWarnings("rawtypes")
			Map<String, Map> mc = null;

			// Online data is computed live with an empty mode string; otherwise the consolidated
			// margin is read. The configurable object then turns the map into JSON.
			if (this.filtersGOL.isDadosOnline()) {
				mc = margemHelper.getMargemContribuicao(golConfig, dtInicial, dtFinal, "", groupBy);
			} else {
				mc = margemHelper.getMargemContribuicaoConsolidada(dtInicial, dtFinal, codUsu, groupBy);
			}

			return margemContribuicaoConfigurable.buildJsonObject(mc, tipoAnalise);
		}
		
		/**
		 * Obtém informações de desempenho de produtos por parceiros, empresas, cidades, estados, grupo econômico e tipo de operação
		 * @param dtIni
		 * @param dtFim
		 * @param tipoAnalise
		 * @param codUsu
		 * @param desempenhoProdutosVendasFilter
		 * @param isChart 
		 * @param isCompras
		 * @return JsonObject
		 * @throws Exception 
		 */
		public JsonObject getDesempenhoProdutosComprasVendasDetalhes(Timestamp dtIni,
				Timestamp dtFim,
				VendasGOLSPBean.TipoAnalise tipoAnalise,
				BigDecimal codUsu,
				DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter,
				boolean isChart,
				boolean isCompras) throws Exception {		
			
			MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);

			margemHelper.setTipoAnalise(tipoAnalise);
			
			String groupBy = null;
			
			// Read once, because three of the cases choose between NOMEPARC and RAZAOSOCIAL of
			// different table aliases by the same rule as getLabelParceiro.
			BigDecimal nomeRazaoParc = (BigDecimal)MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
			
			switch (tipoAnalise) {
				case PARCEIRO: {
					groupBy = "TGFPAR.CODPARC" + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ? ", TGFPAR.NOMEPARC" : ", TGFPAR.RAZAOSOCIAL");
					break;
				}
				case PARCEIRO_MATRIZ: {
					groupBy = "TGFPAR.CODPARCMATRIZ" + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ? ", MATRIZ.NOMEPARC" : ", MATRIZ.RAZAOSOCIAL");
					break;
				}
				case EMPRESA: {
					groupBy = "TSIEMP.CODEMP, TSIEMP.NOMEFANTASIA";
					break;			
				}
				case CIDADE: {
					groupBy = "TGFPAR.CODCID, TSICID.NOMECID";
					break;	
				}
				case ESTADO: {
					 groupBy = "TSICID.UF, TSIUFS.DESCRICAO";
					 break;	
				}
				case GRUPO_ECONOMICO: {
					groupBy = "TGFPAR.CODPARCGRUECONOMICO" + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ? ", GRUPOECONOMICO.NOMEPARC" : ", GRUPOECONOMICO.RAZAOSOCIAL");
					break;	
				}
				case TIPO_OPERACAO: {
					groupBy = "TGFTOP.CODTIPOPER, TGFTOP.DESCROPER";
					break;	
				}
				case SUBTIPO_NEGOCIACAO: {
					groupBy = "TGFTPV.SUBTIPOVENDA";
					break;	
				}
				default: throw SKError.registry(TSLevel.ERROR, "CORE_E05648", new Exception("Tipo de análise não suportada: " + tipoAnalise));
			}
			
			MargemContribuicaoConfigurable margemContribuicaoConfigurable = null;
			
			// The chart uses the evolution builder, which also receives jdbc; the grid uses the
			// details builder.
			if (isChart) {
				margemContribuicaoConfigurable = new DesempenhoProdutosComprasVendasEvolutivo(margemHelper, desempenhoProdutosVendasFilter, filtersGOL, jdbc, isCompras);
			} else {
				margemContribuicaoConfigurable = new DesempenhoProdutosComprasVendasDetalhes(margemHelper, desempenhoProdutosVendasFilter, filtersGOL, isCompras);
			}
			
			return getDesempenhoProdutos(margemHelper, codUsu, dtIni, dtFim, groupBy,
					tipoAnalise, margemContribuicaoConfigurable);
		}

		/**
		 * Obtém informações de desempenho de produtos por perfis de cliente
		 * @param dtIni
		 * @param dtFim
		 * @param tipoAnalise
		 * @param codUsu
		 * @return JsonObject
		 * @throws Exception 
		 */
		public JsonObject getDesempenhoProdutosPerfilMix(Timestamp dtIni, Timestamp dtFim, VendasGOLSPBean.TipoAnalise tipoAnalise, BigDecimal codUsu) throws Exception {
			MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);		
			
			margemHelper.setTipoAnalise(tipoAnalise);
			
			String groupBy = null;
			
			// Groups by customer profile, economic group or the profile of the partner's MATRIZ,
			// and builds the JSON with DesempenhoProdutosPerfilMix.
			switch (tipoAnalise) {
				case PERFIL_CLIENTE: {
					groupBy = "TGFPAR.CODTIPPARC, TGFTPP.DESCRTIPPARC";
					break;
				}
				case GRUPO_ECONOMICO: {
					BigDecimal nomeRazaoParc = (BigDecimal)MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
					groupBy = "TGFPAR.CODPARCGRUECONOMICO" + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ? ", GRUPOECONOMICO.NOMEPARC" : ", GRUPOECONOMICO.RAZAOSOCIAL");
					break;	
				}
				case PERFIL_CLIENTE_MATRIZ: {
					groupBy = "MATRIZ.CODTIPPARC, TGFTPP.DESCRTIPPARC";
					break;
				}
				default: throw SKError.registry(TSLevel.ERROR, "CORE_E05649", new Exception("Tipo de análise não suportada: " + tipoAnalise));
			}
			
			MargemContribuicaoConfigurable margemContribuicaoConfigurable = new DesempenhoProdutosPerfilMix(margemHelper, filtersGOL, jdbc);
			
			return getDesempenhoProdutos(margemHelper, codUsu, dtIni, dtFim, groupBy, tipoAnalise, margemContribuicaoConfigurable);
		}
		
		/**
		 * Obtém informações de desempenho de produtos por compras ou vendas por produto
		 * @param dtIni
		 * @param dtFim
		 * @param tipoAnalise
		 * @param codUsu
		 * @param desempenhoProdutosVendasFilter
		 * @param isChart
		 * @return JsonObject
		 * @throws Exception 
		 */
		public JsonObject getDesempenhoProdutosPerfilMixDetalhes(Timestamp dtIni, Timestamp dtFim, VendasGOLSPBean.TipoAnalise tipoAnalise, BigDecimal codUsu,
				DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter, boolean isChart) throws Exception {
	
			MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);
	
			margemHelper.setTipoAnalise(tipoAnalise);
			
			MargemContribuicaoConfigurable margemContribuicaoConfigurable = null;
			
			// The chart reuses the evolution builder with isCompras false. The grid uses the mix
			// details builder, and both group by TGFPRO.MARCA.
			if (isChart) {
				margemContribuicaoConfigurable = new DesempenhoProdutosComprasVendasEvolutivo(margemHelper, desempenhoProdutosVendasFilter, filtersGOL, jdbc, false);
			} else {
				margemContribuicaoConfigurable = new DesempenhoProdutosPerfilMixDetalhes(margemHelper, desempenhoProdutosVendasFilter, filtersGOL);
			}
			
			return getDesempenhoProdutos(margemHelper, codUsu, dtIni, dtFim, "TGFPRO.MARCA", tipoAnalise, margemContribuicaoConfigurable);
		}

		/**
		 * Returns the config built in the constructor, or null after the single-argument
		 * constructor.
		 */
		public GerenteOnLineConfig getConfig() {
			return config;
		}
		
		
}
