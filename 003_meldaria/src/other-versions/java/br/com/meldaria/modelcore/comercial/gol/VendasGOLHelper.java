/*
 * Builds monthly sales breakdowns for a dashboard by seller or manager, partner, product, brand,
 * product group and sale subtype, and builds note and item detail as JDOM elements. Each public
 * query method gets a NativeSql, either loaded from a .sql resource and edited here or built by
 * VendasGadgetHelper or VendasHelper. It runs the query and folds the rows through a
 * processResultSet variant into a map of DataProviderGOL keyed by entity code, holding month
 * columns plus "total" and "percTotal". When consolidated tables are in use, topEntities then
 * folds every entity past the configured top N into one OUTROS entry. The config, filtersGOL and
 * usaTabelaConsolidada set by the constructor are shared by every query on the instance and by the
 * inner DataProviderGOL objects.
 */
package br.com.meldaria.modelcore.comercial.gol;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.comercial.gerenteonline.VendasHelper;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.dashboard.VendasGadgetHelper;
import br.com.meldaria.modelcore.util.AplicaMascaraUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class VendasGOLHelper {
	/**
	 * TIPO codes returned by the telemarketing queries in getVendasPorVendedorTelemarketing. Codes
	 * 1 to 3 come from the total-calls query and codes 4 to 6 come from the partners query.
	 */
	private static final int VENDAS_VENDEDOR_COLUNA_ATIVA = 1;
	private static final int VENDAS_VENDEDOR_COLUNA_RECPTIVA = 2;
	private static final int VENDAS_VENDEDOR_COLUNA_TOTAL = 3;
	private static final int VENDAS_VENDEDOR_COLUNA_PARCATIVO = 4;
	private static final int VENDAS_VENDEDOR_COLUNA_PARCINATIVO = 5;
	private static final int VENDAS_VENDEDOR_COLUNA_PARCNOVO = 6;
	/**
	 * Key and label of the aggregated "others" row. topEntities stores its summary under this key,
	 * processResultSetMarca maps a brand named OUTROS (any case) to it, getNotasVendasVendedor
	 * sends this code to the other-sellers query, and DataProviderGOL labels it "Outros" without
	 * an entity lookup.
	 */
	public static final BigDecimal COD_OUTROS = BigDecimalUtil.valueOf("999999");
	public static final String DESC_OUTROS = "OUTROS";
	/**
	 * Connection wrapper that every NativeSql in this class is built on.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Per-user dashboard settings: date types, top-N counts, per-item seller flag, custom filters
	 * and the user id.
	 */
	private GerenteOnLineConfig config;
	/**
	 * Dashboard filters, shared and mutated by several methods (join flags, aliases, the
	 * other-sellers flag). Both the single-argument constructor and the (jdbc, codUsu) constructor
	 * leave it null.
	 */
	private FiltersGOL filtersGOL;
	/**
	 * Fixed at construction. When true, descriptions are read from the result rows instead of
	 * entity lookups, and topEntities truncates results.
	 */
	private boolean usaTabelaConsolidada;

	/**
	 * Sets only the connection, leaving config and filtersGOL null. This suits lookups that need
	 * nothing else, such as getVendedores, getParceiros or getProdutosNota.
	 */
	public VendasGOLHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
	}

	/**
	 * Builds config for the user with no consolidation settings. Filters stay null and
	 * usaTabelaConsolidada stays false.
	 */
	public VendasGOLHelper(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		this(jdbc, null, codUsu);
	}

	/**
	 * The consolidation settings are passed to buildConfig only when filters exist. The
	 * consolidated flag is read once here and is not refreshed if the filters object changes
	 * later.
	 */
	public VendasGOLHelper(JdbcWrapper jdbc, FiltersGOL filtersGOL, BigDecimal codUsu) throws Exception {
		this.jdbc = jdbc;
		this.filtersGOL = filtersGOL;
		this.config = GerenteOnLineConfig.buildConfig(codUsu,
				(filtersGOL != null) ? filtersGOL.getConfigConsolidacaoVO() : null);
		this.usaTabelaConsolidada = (filtersGOL != null) && (filtersGOL.isUsaTabelaConsolidada());
	}

	/**
	 * Returns monthly sales per seller, or per manager when the filters do not group by seller,
	 * keyed by that code. The consolidated path delegates fully. The other path edits the
	 * queGridVendGOL.sql template in a fixed order before binding the dates.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasPorVendedor(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		ResultSet rs = null;
		ResultSet rsVendasTotal = null;
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		try {
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();

			NativeSql sql = new NativeSql(this.jdbc);
			
			// Returns before the template is loaded, so none of the text edits below apply to the
			// consolidated query.
			if(usaTabelaConsolidada) {
				return getVendasVendedorFaturamento(dtInicio, dtFim);
			}
			
			sql.loadSql(this.getClass(), "queGridVendGOL.sql");
			
			// When this parameter is on, every VCA.INDITENS reference in the template is replaced
			// with VCA.INDITENSBRUTO before any other edit.
			if(MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
				StringUtils.replaceString("VCA.INDITENS", "VCA.INDITENSBRUTO", sql.getSqlBuf(), true);
			}
			
			// The configured date type picks one expression from TIPO_DATA_QUERY. The same text
			// fills the placeholder and the GROUP BY below, so rows are grouped by the same date
			// they are filtered on.
			String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda());
			
			StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", dataVenda, sql.getSqlBuf());
			// The item join and the ITE alias must be registered before adicionarFiltrosGOL runs,
			// because the product filters it adds refer to the item table.
			if (filtersGOL!=null) {
				filtersGOL.setFazJoinComTGFITE(true);
				filtersGOL.addJoinProduto(sql);
				filtersGOL.addTableAlias("TGFITE", "ITE");
			}
			// Filters and the sale/return date window are appended before the GROUP BY, which has
			// to be the last clause added.
			adicionarFiltrosGOL(sql);
			// When grouping by seller, the code column stays TGFCAB.CODVEND. Otherwise the
			// selected code is rewritten to the seller's TGFVEN.CODGER, so rows aggregate per
			// manager. This reads filtersGOL without a null check.
			if (this.filtersGOL.isAgrupamentoPorVendedor()) {				
				sql.appendSql(new StringBuilder(" GROUP BY TGFCAB.CODVEND, yearMonth(").append(dataVenda).append(") ").toString());
			} else {
				StringUtils.replaceString("TGFCAB.CODVEND CODIGO", "TGFVEN.CODGER CODIGO", sql.getSqlBuf());			
				sql.appendSql(new StringBuilder(" GROUP BY TGFVEN.CODGER, yearMonth(").append(dataVenda).append(") ").toString());
			}
			// Runs after the GROUP BY is appended, so every TGFCAB.CODVEND, including the one just
			// added to the grouping, is redirected to the item's seller.
			if (this.config.isVendedorItem()) {
				StringUtils.replaceString("TGFCAB.CODVEND", "ITE.CODVEND", sql.getSqlBuf());
			}
				
			// These bind every :DTINI and :DTFIM placeholder, including the ones
			// adicionarFiltrosGOL appended for both the sale and the return windows.
			sql.setNamedParameter("DTINI", dtInicio);
			sql.setNamedParameter("DTFIM", dtFim);

			rs = sql.executeQuery();
			// CODIGO becomes the map key and MES the month column. APELIDO is read from the row
			// only in consolidated mode; otherwise it names the attribute DataProviderGOL reads
			// from the seller entity.
			processResultSet("CODIGO", "MES", "TOTAL", "Vendedor", "APELIDO", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rsVendasTotal);
			JdbcUtils.closeResultSet(rs);
		}

		return result;
	}

	/**
	 * Returns value as a percentage of total using BigDecimalUtil.MATH_CTX for the division, or
	 * zero when total is null or zero. Example: value 25 and total 200 give 0.125 × 100 = 12.5.
	 */
	private BigDecimal getPercentage(BigDecimal value, BigDecimal total) {
		if ((total == null) || (total.compareTo(BigDecimal.ZERO) == 0)) {
			return BigDecimal.ZERO;
		}
		return value.divide(total, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE);
	}

	/**
	 * Maps every seller code to its nickname. A repeated code keeps the last row read.
	 */
	public Map<Integer, String> getVendedores() throws Exception {
		ResultSet rs = null;
		Map<Integer, String> result = null;
		try {
			NativeSql sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT TGFVEN.CODVEND, TGFVEN.APELIDO FROM TGFVEN");
			rs = sql.executeQuery();
			result = new HashMap<Integer, String>();
			while (rs.next()) {
				result.put(Integer.valueOf(rs.getInt("CODVEND")), rs.getString("APELIDO"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}
	
	/**
	 * Same mapping as getVendedores, but only for sellers whose TIPVEND is 'G'.
	 */
	public Map<Integer, String> getGerentes() throws Exception {
		ResultSet rs = null;
		Map<Integer, String> result = null;
		try {
			NativeSql sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT TGFVEN.CODVEND, TGFVEN.APELIDO FROM TGFVEN WHERE TIPVEND = 'G'");
			rs = sql.executeQuery();
			result = new HashMap<Integer, String>();
			while (rs.next()) {
				result.put(Integer.valueOf(rs.getInt("CODVEND")), rs.getString("APELIDO"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Maps each partner code to NOMEPARC for every row of TGFPAR.
	 */
	public Map<Integer, String> getParceiros() throws Exception {
		ResultSet rs = null;
		Map<Integer, String> result = null;
		try {
			NativeSql sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT CODPARC, NOMEPARC FROM TGFPAR");
			rs = sql.executeQuery();
			result = new HashMap<Integer, String>();
			while (rs.next()) {
				result.put(Integer.valueOf(rs.getInt("CODPARC")), rs.getString("NOMEPARC"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Keeps only partners whose CODPARC equals their own CODPARCMATRIZ.
	 */
	public Map<Integer, String> getParceirosMatriz() throws Exception {
		ResultSet rs = null;
		Map<Integer, String> result = null;
		try {
			NativeSql sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT CODPARC, NOMEPARC FROM TGFPAR WHERE CODPARC = CODPARCMATRIZ");
			rs = sql.executeQuery();
			result = new HashMap<Integer, String>();
			while (rs.next()) {
				result.put(Integer.valueOf(rs.getInt("CODPARC")), rs.getString("NOMEPARC"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Monthly sales per partner, from a query built by VendasGadgetHelper with the shared filters.
	 * The description column follows getLabelParceiro, and the result is cut to
	 * config.getQtdParceiros() entries by topEntities.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasParceiroFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;
		try {
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			NativeSql sql = VendasGadgetHelper.getVendasParceiroFaturamento(this.jdbc, codUsu, dtIni, dtFim, this.filtersGOL);
			rs = sql.executeQuery();
			processResultSet("CODPARC", "ANOMES", "VALORVENDA", "Parceiro", getLabelParceiro(), result, rs);
		} finally {
			JdbcUtils.closeResultSet(rsTotal);
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdParceiros());
	}

	/**
	 * Chooses which partner column supplies descriptions from the
	 * fin.apresenta.nome.ou.razao.social parameter. It returns NOMEPARC only in the branch below
	 * and RAZAOSOCIAL otherwise, including when the parameter is unset.
	 */
	private String getLabelParceiro() throws Exception {
		BigDecimal nomeRazaoParc = (BigDecimal)MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		if ((nomeRazaoParc != null) && (nomeRazaoParc == BigDecimal.ZERO)) {
			return "NOMEPARC";
		}
		return "RAZAOSOCIAL";
	}

	/**
	 * Ranks by the "total" column and sums no cost or margin columns into OUTROS.
	 */
	private Map<Long, VendasGOLHelper.DataProviderGOL> topEntities(Map<Long, VendasGOLHelper.DataProviderGOL> result, int topEntities) {
		return topEntities(result, topEntities, null, false);
	}

	/**
	 * Only acts when consolidated tables are used and the limit is positive; otherwise the
	 * unordered input map comes back unchanged. The kept entries are in sortByValue order, and
	 * OUTROS is appended last because it is a new key in the LinkedHashMap.
	 */
	private Map<Long, VendasGOLHelper.DataProviderGOL> topEntities(Map<Long, VendasGOLHelper.DataProviderGOL> result, int topEntities, String columnName, boolean extraColumns) {
		if (columnName == null) {
			columnName = "total";
		}
		// Example: five entities and a limit of 3. The three highest totals stay in order, the
		// fourth and fifth are removed, and their columnName totals, percTotal values and month
		// columns are summed into OUTROS under key 999999.
		if ((this.usaTabelaConsolidada) && (topEntities > 0)) {
			result = sortByValue(result);
			int count = 0;

			BigDecimal totalOutros = BigDecimal.ZERO;
			BigDecimal totalPercOutros = BigDecimal.ZERO;

			BigDecimal totalCustoGerOutros = BigDecimal.ZERO;
			BigDecimal totalCustoVarOutros = BigDecimal.ZERO;
			BigDecimal totalMcOutros = BigDecimal.ZERO;
			BigDecimal totalLucroOutros = BigDecimal.ZERO;

			// Entities beyond the top N are removed and summed into a single OUTROS entry
			VendasGOLHelper.DataProviderGOL dataProviderOutros = new VendasGOLHelper.DataProviderGOL("OUTROS");
			for (Iterator<Map.Entry<Long, VendasGOLHelper.DataProviderGOL>> it = result.entrySet().iterator(); it
					.hasNext();) {
				
				// The counter is raised before the check, so the first entry counts as 1 and
				// exactly topEntities entries pass through untouched.
				++count;
				VendasGOLHelper.DataProviderGOL value = (VendasGOLHelper.DataProviderGOL) ((Map.Entry) it.next())
						.getValue();
				
				if(count <= topEntities) {
					continue;
				}
				
				// percTotal is only added when the entity also has the ranking column, so an
				// entity without it adds nothing to either total.
				if (value.getColumnValueMap().get(columnName) != null) {
					totalOutros = totalOutros.add((BigDecimal) value.getColumnValueMap().get(columnName));
					
					if (value.getColumnValueMap().get("percTotal") != null) {
						totalPercOutros = totalPercOutros.add((BigDecimal) value.getColumnValueMap().get("percTotal"));
					}
				}

				// Cost, margin and profit totals are only collected for the "Geral" callers, which
				// pass extraColumns true with VALORVENDA as columnName.
				if(extraColumns) {
					if (value.getColumnValueMap().get("CUSTOGERENCIAL") != null) {
						totalCustoGerOutros = totalCustoGerOutros.add((BigDecimal)value.getColumnValueMap().get("CUSTOGERENCIAL"));
					}
					if (value.getColumnValueMap().get("CUSTOVARIAVEL") != null) {
						totalCustoVarOutros = totalCustoVarOutros.add((BigDecimal)value.getColumnValueMap().get("CUSTOVARIAVEL"));
					}
					if (value.getColumnValueMap().get("MARGEMCONTRIB") != null) {
						totalMcOutros = totalMcOutros.add((BigDecimal)value.getColumnValueMap().get("MARGEMCONTRIB"));
					}
					if (value.getColumnValueMap().get("LUCRO") != null) {
						totalLucroOutros = totalLucroOutros.add((BigDecimal)value.getColumnValueMap().get("LUCRO"));
					}
				}
				
				Map<String, BigDecimal> columnValueMap = value.getColumnValueMap();
				// Only keys made of exactly six digits are treated as month columns and summed per
				// month. Keys like total, percTotal, CUSTOGERENCIAL or %LUCRO are skipped here
				// because they are handled separately.
				for (String anoMes : columnValueMap.keySet()) {
					if (anoMes.matches("\\d{6}")) {
						// The first time a month appears in OUTROS it is seeded with zero, so the
						// add below always has a value to add to.
						if (dataProviderOutros.getColumnValueMap().get(anoMes) == null) {
							dataProviderOutros.putColumn(anoMes, BigDecimal.ZERO);
						}
						dataProviderOutros.putColumn(anoMes, ((BigDecimal) dataProviderOutros.getColumnValueMap().get(anoMes))
								.add((BigDecimal) columnValueMap.get(anoMes)));
					}
				}
				// Removing through the iterator keeps the loop valid. Calling result.remove inside
				// this loop would raise ConcurrentModificationException.
				it.remove();
			}
			
			// Written unconditionally, so OUTROS always has columnName and percTotal, even at
			// zero.
			dataProviderOutros.getColumnValueMap().put(columnName, totalOutros);
			dataProviderOutros.getColumnValueMap().put("percTotal", totalPercOutros);
			
			if(extraColumns) {
				dataProviderOutros.getColumnValueMap().put("CUSTOGERENCIAL", totalCustoGerOutros);
				dataProviderOutros.getColumnValueMap().put("CUSTOVARIAVEL", totalCustoVarOutros);
				dataProviderOutros.getColumnValueMap().put("MARGEMCONTRIB", totalMcOutros);
				dataProviderOutros.getColumnValueMap().put("LUCRO", totalLucroOutros);
				
				BigDecimal cem = BigDecimalUtil.CEM_VALUE;
				
				BigDecimal percMc = BigDecimal.ZERO;
				BigDecimal percLucro = BigDecimal.ZERO;
				
				// OUTROS percentages are recomputed from the summed amounts, not by adding each
				// entity's percentages. Example: margin 30 on sales 200 gives 30 × 100 / 200 =
				// 15.00, rounded HALF_UP to two places. With zero sales, both stay 0.
				if(totalOutros.compareTo(BigDecimal.ZERO) != 0) {
					percMc = totalMcOutros.multiply(cem).divide(totalOutros, 2, RoundingMode.HALF_UP);
					percLucro = totalLucroOutros.multiply(cem).divide(totalOutros, 2, RoundingMode.HALF_UP);
				} 
				
				dataProviderOutros.getColumnValueMap().put("%LUCRO", percLucro);
				dataProviderOutros.getColumnValueMap().put("%MARGEMCONTRIB", percMc);
			}

			// Added whenever this branch runs, even if no entity was past the limit. In that case
			// OUTROS carries zero totals.
			result.put(Long.valueOf(COD_OUTROS.longValue()), dataProviderOutros);
			return result;
		}
		return result;
	}

	/**
	 * Copies the entries into a list, sorts them by "total" in descending order, and rebuilds a
	 * LinkedHashMap so the order survives. Example: key 7 with 50, key 3 with 80 and key 2 with 50
	 * come out as 3, 2, 7.
	 */
	public static Map<Long, VendasGOLHelper.DataProviderGOL> sortByValue(Map<Long, VendasGOLHelper.DataProviderGOL> map) {
		List<Map.Entry<Long, VendasGOLHelper.DataProviderGOL>> list = new LinkedList<Map.Entry<Long, VendasGOLHelper.DataProviderGOL>>(
				map.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<Long, VendasGOLHelper.DataProviderGOL>>() {
			public int compare(Map.Entry<Long, VendasGOLHelper.DataProviderGOL> o1, Map.Entry<Long, VendasGOLHelper.DataProviderGOL> o2) {
				VendasGOLHelper.DataProviderGOL dpA = o1.getValue();
				VendasGOLHelper.DataProviderGOL dpB = o2.getValue();
				// A null provider or one without "total" is ordered ahead of the other entry, so
				// such entries gather at the front.
				if ((dpB == null) || (dpB.getColumnValueMap().get("total") == null)) {
					return 1;
				}
				if ((dpA == null) || (dpA.getColumnValueMap().get("total") == null)) {
					return -1;
				}
				BigDecimal totalA = (BigDecimal) dpA.getColumnValueMap().get("total");
				BigDecimal totalB = (BigDecimal) dpB.getColumnValueMap().get("total");
				int cmp = totalA.compareTo(totalB);
				if (cmp == 0) {
					// Equal totals fall back to ascending key order, using the key difference
					// narrowed to int.
					return (int) ((o1.getKey()).longValue() - (o2.getKey()).longValue());
				}
				// Negating the comparison turns BigDecimal's ascending order into descending.
				return -1 * cmp;
			}
		});
		Map<Long, VendasGOLHelper.DataProviderGOL> result = new LinkedHashMap<Long, VendasGOLHelper.DataProviderGOL>();
		for (Map.Entry<Long, VendasGOLHelper.DataProviderGOL> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}

	/**
	 * Monthly contribution margin per partner, limited to the configured number of partners.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasParceiroMC(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			NativeSql sql = VendasGadgetHelper.getVendasParceiroMargemContribuicao(this.jdbc, codUsu, dtIni, dtFim,
					this.filtersGOL);
			rs = sql.executeQuery();
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			processResultSet("CODPARC", "ANOMES", "MARGEMCONTRIB", "Parceiro", getLabelParceiro(), result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdParceiros());
	}

	/**
	 * Monthly profit per partner, limited the same way as the other partner breakdowns.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasParceiroLucro(Timestamp dtIni, Timestamp dtFim,
			BigDecimal codUsu) throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			NativeSql sql = VendasGadgetHelper.getVendasParceiroLucro(this.jdbc, codUsu, dtIni, dtFim, this.filtersGOL);
			rs = sql.executeQuery();

			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			processResultSet("CODPARC", "ANOMES", "LUCRO", "Parceiro", getLabelParceiro(), result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdParceiros());
	}

	/**
	 * Folds rows of (entity, month, value) into one provider per entity. A repeated month for the
	 * same entity overwrites the earlier value rather than adding to it. Example: A has 100 and 50
	 * in two months and B has 50, so the totals are 150 and 50 out of 200, and percTotal is 75 and
	 * 25.
	 */
	private void processResultSet(String columnKey1, String columnKey2, String columnValue, String entityName,
			String descColumnName, Map<Long, VendasGOLHelper.DataProviderGOL> result, ResultSet rs, boolean isVendaProduto)
			throws Exception {
		Map<Long, BigDecimal> totalPorKey1 = new HashMap<Long, BigDecimal>();
		BigDecimal totalGeral = BigDecimal.ZERO;

		while (rs.next()) {
			Long key1 = Long.valueOf(rs.getLong(columnKey1));
			String key2 = rs.getString(columnKey2);
			BigDecimal value = rs.getBigDecimal(columnValue);
			if (result.get(key1) == null) {
				VendasGOLHelper.DataProviderGOL dataProvider = new VendasGOLHelper.DataProviderGOL(key1.longValue(), entityName,
						this.usaTabelaConsolidada ? rs.getString(descColumnName) : descColumnName);
				
				result.put(key1, dataProvider);
				totalPorKey1.put(key1, BigDecimal.ZERO);
				
				// Brand and complement come from the first row of each entity only, with null
				// turned into an empty string.
				if (isVendaProduto) {
					String marca = rs.getString("MARCA") != null ? rs.getString("MARCA") : "";
					String complemento = rs.getString("COMPLDESC") != null ? rs.getString("COMPLDESC") : "";
					dataProvider.setMarca(marca);
					dataProvider.setComplemento(complemento);
				}
			}

			((VendasGOLHelper.DataProviderGOL) result.get(key1)).putColumn(key2, value);
			// The grand total covers every row, so percTotal below is each entity's share of the
			// whole result.
			totalGeral = totalGeral.add(value);

			BigDecimal totalPorKey1Novo = ((BigDecimal) totalPorKey1.get(key1)).add(value);
			totalPorKey1.put(key1, totalPorKey1Novo);
		}

		// Runs after all rows are read, because each share needs the finished grand total.
		for (Long key1 : result.keySet()) {
			BigDecimal totalKey1 = (BigDecimal) totalPorKey1.get(key1);
			((VendasGOLHelper.DataProviderGOL) result.get(key1)).putColumn("total", totalKey1);
			((VendasGOLHelper.DataProviderGOL) result.get(key1)).putColumn("percTotal", getPercentage(totalKey1, totalGeral));
		}
	}

	/**
	 * Groups rows by integer subtype and month, storing each value minus the optional subtract
	 * column. Example: TOTAL 120 and TOTALITENSTERC 20 store 100, and that net amount feeds the
	 * subtype total and the grand total.
	 */
	private void processResultSetVendasSubtipo(String columnKey1, String columnKey2, String columnValue,
			String columnValueToSubtract, Map<Integer, Map<String, BigDecimal>> result, ResultSet rs)
			throws Exception {
		BigDecimal totalGeral = BigDecimal.ZERO;
		Map<Integer, BigDecimal> totalPorSubtipo = new HashMap<Integer, BigDecimal>();

		while (rs.next()) {
			Integer key1 = Integer.valueOf(rs.getInt(columnKey1));
			String key2 = rs.getString(columnKey2);
			BigDecimal value = rs.getBigDecimal(columnValue);
			BigDecimal valueToSubtract = BigDecimal.ZERO;
			// With no subtract column the deduction stays zero, so the raw value is stored.
			if (columnValueToSubtract != null) {
				valueToSubtract = rs.getBigDecimal(columnValueToSubtract);
			}
			if (result.get(key1) == null) {
				result.put(key1, new HashMap<String, BigDecimal>());
				totalPorSubtipo.put(key1, BigDecimal.ZERO);
			}

			BigDecimal totalSubtipoMes = value.subtract(valueToSubtract);
			totalGeral = totalGeral.add(totalSubtipoMes);

			((Map<String, BigDecimal>) result.get(key1)).put(key2, totalSubtipoMes);

			BigDecimal novoTotalSubtipo = ((BigDecimal) totalPorSubtipo.get(key1)).add(totalSubtipoMes);
			totalPorSubtipo.put(key1, novoTotalSubtipo);
		}

		for (Integer subtipo : result.keySet()) {
			BigDecimal totalSubtipo = (BigDecimal) totalPorSubtipo.get(subtipo);
			((Map<String, BigDecimal>) result.get(subtipo)).put("total", totalSubtipo);
			((Map<String, BigDecimal>) result.get(subtipo)).put("percTotal", getPercentage(totalSubtipo, totalGeral));
		}
	}

	/**
	 * Same as the variant below with brand and complement capture turned off.
	 */
	private void processResultSet(String columnKey1, String[] columnValues, String entityName, String descColumnName, Map<Long, VendasGOLHelper.DataProviderGOL> result,
			ResultSet rs) throws Exception {
		processResultSet(columnKey1, columnValues, entityName, descColumnName, result, rs, false);
	}
	
	/**
	 * Builds one provider per row from the listed columns. When a key repeats, for example one row
	 * per month, the new provider is merged into the first with add, which sums only columns
	 * already present and non-null on both. No total or percTotal is produced here.
	 */
	private void processResultSet(String columnKey1, String[] columnValues, String entityName, String descColumnName, Map<Long, VendasGOLHelper.DataProviderGOL> result,
			ResultSet rs, boolean isVendaProduto) throws Exception {
		while (rs.next()) {
			Long key1 = Long.valueOf(rs.getLong(columnKey1));

			// Built for every row, so the description lookup also runs for rows that are then
			// merged and discarded.
			VendasGOLHelper.DataProviderGOL dataProvider = new VendasGOLHelper.DataProviderGOL(key1.longValue(), entityName,
					this.usaTabelaConsolidada ? rs.getString(descColumnName) : descColumnName);
			for (String column : columnValues) {
				dataProvider.putColumn(column, rs.getBigDecimal(column));
			}
			if (isVendaProduto) {
				String marca = rs.getString("MARCA") != null ? rs.getString("MARCA") : "";
				String complemento = rs.getString("COMPLDESC") != null ? rs.getString("COMPLDESC") : "";
				dataProvider.setMarca(marca);
				dataProvider.setComplemento(complemento);
			}

			// The first row's provider is kept, so its description, brand and complement win for
			// the merged entity.
			if (result.get(key1) == null)
				result.put(key1, dataProvider);
			else
				((VendasGOLHelper.DataProviderGOL) result.get(key1)).add(dataProvider);
		}
	}

	/**
	 * Same folding as the eight-argument variant without brand capture, except that a repeated
	 * month is added to the earlier value instead of replacing it. Example: two rows for month M
	 * with 40 and 60 store 100.
	 */
	private void processResultSet(String columnKey1, String columnKey2, String columnValue, String entityName,
			String descColumnName, Map<Long, VendasGOLHelper.DataProviderGOL> result, ResultSet rs) throws Exception {
		BigDecimal totalGeral = BigDecimal.ZERO;
		Map<Long, BigDecimal> totalPorKey1 = new HashMap<Long, BigDecimal>();

		while (rs.next()) {
			Long key1 = Long.valueOf(rs.getLong(columnKey1));
			String key2 = rs.getString(columnKey2);
			BigDecimal value = rs.getBigDecimal(columnValue);
			if (result.get(key1) == null) {
				result.put(key1,
						new VendasGOLHelper.DataProviderGOL(key1.longValue(), entityName,
								this.usaTabelaConsolidada ? rs.getString(descColumnName) : descColumnName));
				totalPorKey1.put(key1, BigDecimal.ZERO);
			}

			totalGeral = totalGeral.add(value);

			BigDecimal totalPorKey1Novo = ((BigDecimal) totalPorKey1.get(key1)).add(value);
			totalPorKey1.put(key1, totalPorKey1Novo);
			if (((VendasGOLHelper.DataProviderGOL) result.get(key1)).getColumnValueMap().get(key2) == null) {
				((VendasGOLHelper.DataProviderGOL) result.get(key1)).putColumn(key2, value);
			} else {
				BigDecimal valueAnt = (BigDecimal) ((VendasGOLHelper.DataProviderGOL) result.get(key1))
						.getColumnValueMap().get(key2);
				((VendasGOLHelper.DataProviderGOL) result.get(key1)).putColumn(key2, valueAnt.add(value));
			}
		}

		for (Long codigoEntity : result.keySet()) {
			BigDecimal totalKey1 = (BigDecimal) totalPorKey1.get(codigoEntity);
			((VendasGOLHelper.DataProviderGOL) result.get(codigoEntity)).putColumn("total", totalKey1);
			((VendasGOLHelper.DataProviderGOL) result.get(codigoEntity)).putColumn("percTotal", getPercentage(totalKey1, totalGeral));
		}
	}

	/**
	 * Returns the NOTAS element listing the sale notes behind one dashboard row. Code 999999
	 * stands for the OUTROS row and switches to the other-sellers query. codigo must not be null
	 * because compareTo is called with it.
	 */
	public Element getNotasVendasVendedor(Timestamp dtIni, Timestamp dtFim, BigDecimal codigo)
			throws Exception {
		ResultSet rs = null;
		Element notasElem = null;
		try {
			NativeSql sql;
			if (COD_OUTROS.compareTo(codigo) == 0) {
				sql = getNotasVendasOutrosVendedores(dtIni, dtFim);
			} else {
				sql = getNotasVendasPorVendedor(dtIni, dtFim, codigo);
			}
			rs = sql.executeQuery();
			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return notasElem;
	}

	/**
	 * Turns each row into a NOTA element with fixed attribute names. The partner column is read
	 * once before the loop and decides whether NOMEPARC or RAZAOSOCIAL supplies nomeParc.
	 */
	private Element buildDetalhesNotasVendas(ResultSet rs) throws Exception {
		Element notasElem = new Element("NOTAS");
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;
		while (rs.next()) {
			Element nota = new Element("NOTA");
			// The partner column follows the same parameter as getLabelParceiro. Angle brackets
			// are replaced by &lsaquo; and &rsaquo;.
			if ((nomeRazaoParc != null) && (nomeRazaoParc == BigDecimal.ZERO)) {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC")).replaceAll("<", "&lsaquo;")
						.replaceAll(">", "&rsaquo;");
			} else {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL")).replaceAll("<", "&lsaquo;")
						.replaceAll(">", "&rsaquo;");
			}
			// These four attributes bypass the null-to-empty helper and take the raw column text.
			nota.setAttribute("nuNota", rs.getString("NUNOTA"));
			nota.setAttribute("numNota", rs.getString("NUMNOTA"));
			nota.setAttribute("valor", rs.getString("VLRNOTA"));
			nota.setAttribute("valorRetido", rs.getString("VLRRETIDO"));
			setAttribute("vlrDescTot", rs.getString("VLRDESCTOT"), nota);
			setAttribute("ordemCarga", rs.getString("ORDEMCARGA"), nota);
			setAttribute("codEmp", rs.getString("CODEMP"), nota);
			setAttribute("codEmpOc", rs.getString("CODEMPOC"), nota);
			// The raw TIPMOV code is replaced by its description from TipoMovimentoUtil before
			// storing.
			setAttribute("tipMov", TipoMovimentoUtil.getDescricao(rs.getString("TIPMOV")), nota);
			setAttribute("nomeFantasia", rs.getString("NOMEFANTASIA"), nota);
			setAttribute("codParc", rs.getString("CODPARC"), nota);
			setAttribute("nomeParc", parceiroNormalized, nota);
			setAttribute("codTipOper", rs.getString("CODTIPOPER"), nota);
			setAttribute("descrOper", rs.getString("DESCROPER"), nota);
			setAttribute("codTipVenda", rs.getString("CODTIPVENDA"), nota);
			setAttribute("descrTipVenda", rs.getString("DESCRTIPVENDA"), nota);
			setAttribute("codVend", rs.getString("CODVEND"), nota);
			setAttribute("apelido", rs.getString("APELIDO"), nota);
			// The negotiation date is formatted with TimeUtils.formataDDMMYYYY instead of being
			// sent as raw column text.
			setAttribute("data", TimeUtils.formataDDMMYYYY(rs.getDate("DTNEG")), nota);
			setAttribute("pesoTotal", rs.getString("PESOTOTAL"), nota);
			setAttribute("m3Total", rs.getString("M3TOTAL"), nota);
			setAttribute("qtdItem", rs.getString("QTDITEM"), nota);
			notasElem.addContent(nota);
		}
		return notasElem;
	}

	/**
	 * Writes an empty string instead of skipping the attribute, so every NOTA and PRODUTO element
	 * carries the same set of attributes.
	 */
	private void setAttribute(String attribute, String value, Element nota) throws SQLException {
		if (value != null)
			nota.setAttribute(attribute, value);
		else
			nota.setAttribute(attribute, "");
	}

	/**
	 * Builds, but does not run, the note-detail query for one seller or manager. The date window
	 * comes from the sale date type, the seller filter follows the grouping mode, and the per-item
	 * seller setting rewrites the text after the filters have been added.
	 */
	public NativeSql getNotasVendasPorVendedor(Timestamp dtInicio, Timestamp dtFim, BigDecimal codigoVendedor)
			throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		sql.loadSql(getClass(), "queGridNotasVendGOL2.sql");		
		
		// removeSQLComment is called for the NOVO_GOL_DETALHES block of the template only when
		// filters were given.
		if (this.filtersGOL != null) {
			sql.removeSQLComment("NOVO_GOL_DETALHES");
		}
		
		String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda());
		StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", dataVenda, sql.getSqlBuf());
		// This window uses the sale date type. adicionarFiltrosGOL adds its own sale and return
		// windows bound to the same two parameters.
		sql.appendSql(" AND ").appendSql(dataVenda).appendSql(" >= :DTINI");
		sql.appendSql(" AND ").appendSql(dataVenda).appendSql(" <= :DTFIM");
		// A null code adds no seller condition, and the binding below is skipped to match. A
		// non-null code reads filtersGOL without a null check.
		if (codigoVendedor != null) {
			if (this.filtersGOL.isAgrupamentoPorVendedor()) {
				sql.appendSql(" AND TGFVEN.CODVEND = :VENDEDOR");
			} else {
				sql.appendSql(" AND TGFVEN.CODGER = :VENDEDOR");
			}
		}

		// When the configuration sums others, removeSQLComment is called for the SOMA_OUTROS
		// block.
		if (this.config.isSomaOutros()) {
			sql.removeSQLComment("SOMA_OUTROS");
		}
		adicionarFiltrosGOL(sql);
		
		// Runs after adicionarFiltrosGOL so the CODVEND references the filters added are
		// redirected too. The placeholder is re-emitted after the new table so later replacements
		// can still find it.
		if (this.config.isVendedorItem()) {
			StringUtils.replaceString("/* ${tabelas} */", ", TGFITE ITE /* ${tabelas} */", sql.getSqlBuf());
			sql.appendSql(" AND TGFCAB.NUNOTA = ITE.NUNOTA");
			StringUtils.replaceString("TGFCAB.CODVEND", "ITE.CODVEND", sql.getSqlBuf());
			sql.removeSQLComment("DISTINCT");
		}
		sql.setNamedParameter("DTINI", dtInicio);
		sql.setNamedParameter("DTFIM", dtFim);
		if (codigoVendedor != null) {
			sql.setNamedParameter("VENDEDOR", codigoVendedor);
		}
		return sql;
	}

	/**
	 * Note-detail query for the OUTROS row: the same template and date window, with no seller
	 * code.
	 */
	public NativeSql getNotasVendasOutrosVendedores(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		sql.loadSql(getClass(), "queGridNotasVendGOL2.sql");
		
		if (this.filtersGOL!=null) {
			sql.removeSQLComment("NOVO_GOL_DETALHES");
		}
		
		String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda());
		
		StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", dataVenda, sql.getSqlBuf());
		sql.appendSql(" AND ").appendSql(dataVenda).appendSql(" >= :DTINI");
		sql.appendSql(" AND ").appendSql(dataVenda).appendSql(" <= :DTFIM");
		
		if (this.config.isSomaOutros()) {
			sql.removeSQLComment("SOMA_OUTROS");
		}

		// The flag is set on the shared filters object before the filters are added, and it stays
		// set for later calls that use the same filters.
		this.filtersGOL.setOutrosVendedores(true);
		adicionarFiltrosGOL(sql);
		sql.setNamedParameter("DTINI", dtInicio);
		sql.setNamedParameter("DTFIM", dtFim);
		return sql;
	}

	/**
	 * Lists the items of one note, excluding rows with USOPROD 'D', in sequence order, as PRODUTO
	 * elements.
	 */
	public Element getProdutosNota(BigDecimal nuNota) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		sql.loadSql(getClass(), "queGridProdutos.sql");
		sql.appendSql(" AND TGFITE.USOPROD <> 'D' ");
		sql.appendSql(" AND TGFITE.NUNOTA  = :NUNOTA");
		sql.appendSql(" ORDER BY TGFITE.NUNOTA, TGFITE.SEQUENCIA ");
		sql.setNamedParameter("NUNOTA", nuNota);
		Element result = new Element("PRODUTOS");
		ResultSet rs = null;
		try {
			rs = sql.executeQuery();
			while (rs.next()) {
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
				// The quantity is read as an int for this check, so zero or a fraction below 1
				// writes "0". Otherwise the net unit value is float division: VLRTOTLIQ 90 and
				// quantity 4 give "22.5".
				if (rs.getInt("qtdNeg") == 0)
					setAttribute("vlrUnitLiq", String.valueOf(0), produto);
				else {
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
	 * Appends the dashboard filters and the combined sale/return condition to a query that must
	 * already contain a WHERE, because everything added begins with AND. It needs filtersGOL to be
	 * non-null.
	 */
	private void adicionarFiltrosGOL(NativeSql sql) throws Exception {
		// Maps entity names used in the stored custom filters to the table aliases this query
		// uses, so the filters can be rendered against it.
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");

		// The state and partner joins are added only when the query text does not already mention
		// TSICID or TGFPAR anywhere. Any mention, even in a comment, suppresses the join.
		if (!sql.getSqlBuf().toString().contains("TSICID")) {
			this.filtersGOL.addJoinEstado(sql);
		}

		if (!sql.getSqlBuf().toString().contains("TGFPAR")) {
			this.filtersGOL.addJoinParceiro(sql);
		}
		this.filtersGOL.addWhere(sql.getSqlBuf(), null, false, true);

		// Produces AND ((TGFTOP.GOLDEV = -1 within the return-date window plus the return filter)
		// OR (TGFTOP.GOLDEV = 1 within the sale-date window plus the sale filter)). Returns and
		// sales can therefore be dated by different date types.
		sql.appendSql(" AND (");
		sql.appendSql(" (TGFTOP.GOLDEV = -1");
		sql.appendSql(" AND ")
				.appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda()))
				.appendSql(" >= :DTINI");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda()))
				.appendSql(" <= :DTFIM");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, this.config.loadFilter("_filtro.devVendas", manualAlias));
		sql.appendSql(")");
		sql.appendSql(" OR ");
		sql.appendSql(" (TGFTOP.GOLDEV = 1");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda()))
				.appendSql(" >= :DTINI");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda()))
				.appendSql(" <= :DTFIM");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, this.config.loadFilter("_filtro.vendas", manualAlias));
		sql.appendSql(")");
		sql.appendSql(")");
		// The certification-centre restriction for the configured user is appended last, outside
		// the OR group.
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());
	}

	/**
	 * Monthly totals per sale subtype. The TOTALITENSTERC column is subtracted from TOTAL for each
	 * row, and each subtype gets total and percTotal.
	 */
	public Map<Integer, Map<String, BigDecimal>> getVendasSubTipo(BigDecimal codUsu, Timestamp dtIni, Timestamp dtFim)
			throws Exception {
		NativeSql sql = VendasGadgetHelper.getVendasSubTipoPorMes(this.jdbc, codUsu, dtIni, dtFim, this.filtersGOL);
		// removeSQLComment is called for the TOTALITENSTERC block before running, because
		// processResultSetVendasSubtipo reads that column.
		sql.removeSQLComment("TOTALITENSTERC");
		ResultSet rs = sql.executeQuery();
		Map<Integer, Map<String, BigDecimal>> result = new HashMap<Integer, Map<String, BigDecimal>>();
		processResultSetVendasSubtipo("SUBTIPOVENDA", "ANOMES", "TOTAL", "TOTALITENSTERC", result, rs);
		return result;
	}

	/**
	 * Consolidated monthly sales per seller or manager from VendasHelper with monthly grouping. It
	 * is reached directly or from getVendasPorVendedor and is not cut to a top N.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasVendedorFaturamento(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasVendedorFaturamento(dtIni, dtFim);
			rs = sql.executeQuery();
			
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			// CODVEND keys the map only when consolidated and grouped by seller; every other case
			// uses CODGER.
			String columnCodigo = ((this.filtersGOL.isUsaTabelaConsolidada()
					&& (this.filtersGOL.isAgrupamentoPorVendedor())) ? "CODVEND" : "CODGER");
			processResultSet(columnCodigo, "ANOMES", "VALORVENDA", "Vendedor", "APELIDO", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Monthly contribution margin per seller or manager, using the VendasHelper margin query with
	 * monthly grouping.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasPorVendedorMC(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasVendedorMargemContribuicao(dtIni, dtFim);
			rs = sql.executeQuery();
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			// Opposite default to the sales method: CODGER keys the map only when consolidated and
			// not grouped by seller; otherwise CODVEND does.
			String columnCodigo = ((this.filtersGOL.isUsaTabelaConsolidada()
					&& (!this.filtersGOL.isAgrupamentoPorVendedor())) ? "CODGER" : "CODVEND");
			
			processResultSet(columnCodigo, "ANOMES", "MARGEMCONTRIB", "Vendedor", "APELIDO", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Monthly profit per seller or manager, keyed the same way as the margin method.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasPorVendedorLucro(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasVendedorLucro(dtIni, dtFim);
			rs = sql.executeQuery();
			String columnCodigo = ((this.filtersGOL.isUsaTabelaConsolidada()
					&& (!this.filtersGOL.isAgrupamentoPorVendedor())) ? "CODGER" : "CODVEND");
			
			processResultSet(columnCodigo, "ANOMES", "LUCRO", "Vendedor", "APELIDO", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Sales, costs, margin, profit and fixed-cost share per seller. Rows for the same code are
	 * merged column by column, and then margin and profit are turned into percentages of sales.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasPorVendedorGeral(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();

			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);

			NativeSql sql = helper.getVendasVendedorGeralFaturamento(dtIni, dtFim);
			rs = sql.executeQuery();
			String[] camposGeral = { "VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO",
					"PARTCUSTOFIXO" };
			
			// CODGER keys the map only when consolidated and not grouped by seller; otherwise
			// CODVEND does.
			String columnCodigo = (this.filtersGOL.isUsaTabelaConsolidada() && !this.filtersGOL.isAgrupamentoPorVendedor() ? "CODGER" : "CODVEND");
			
			processResultSet(columnCodigo, camposGeral, "Vendedor", "APELIDO", result, rs);
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			for (Long vendedor : result.keySet()) {
				Map<String, BigDecimal> columnValueMap = ((VendasGOLHelper.DataProviderGOL) result.get(vendedor))
						.getColumnValueMap();

				BigDecimal total = columnValueMap.get("VALORVENDA") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("VALORVENDA");
				BigDecimal mc = columnValueMap.get("MARGEMCONTRIB") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("MARGEMCONTRIB");
				BigDecimal lucro = columnValueMap.get("LUCRO") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("LUCRO");

				// Example: sales 2000, margin 500 and profit 150 give %MARGEMCONTRIB 25.00 and
				// %LUCRO 7.50, rounded HALF_UP to two places. With zero sales neither key is
				// added.
				if (total.doubleValue() != 0.0D) {
					BigDecimal percMc = mc.multiply(cem).divide(total, 2, RoundingMode.HALF_UP);
					BigDecimal percLucro = lucro.multiply(cem).divide(total, 2, RoundingMode.HALF_UP);

					columnValueMap.put("%MARGEMCONTRIB", percMc);
					columnValueMap.put("%LUCRO", percLucro);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * The partner version of the general breakdown. The description column follows
	 * getLabelParceiro, and the result is limited with VALORVENDA as the summed column, along with
	 * the cost, margin and profit columns.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasParceiroGeral(Timestamp dtIni, Timestamp dtFim)
			throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();

			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);

			NativeSql sql = helper.getVendasParceiroGeralFaturamento(dtIni, dtFim);
			rs = sql.executeQuery();
			String[] camposGeral = { "VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO",
					"PARTCUSTOFIXO" };
			processResultSet("CODPARC", camposGeral, "Parceiro", getLabelParceiro(), result, rs);
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			for (Long parceiro : result.keySet()) {
				Map<String, BigDecimal> columnValueMap = ((VendasGOLHelper.DataProviderGOL) result.get(parceiro))
						.getColumnValueMap();

				BigDecimal total = columnValueMap.get("VALORVENDA") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("VALORVENDA");
				BigDecimal mc = columnValueMap.get("MARGEMCONTRIB") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("MARGEMCONTRIB");
				BigDecimal lucro = columnValueMap.get("LUCRO") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("LUCRO");

				// Percentages are left out when sales are zero, to avoid dividing by zero.
				if (total.doubleValue() != 0.0D) {
					BigDecimal percMc = mc.multiply(cem).divide(total, 2, RoundingMode.HALF_UP);
					BigDecimal percLucro = lucro.multiply(cem).divide(total, 2, RoundingMode.HALF_UP);

					columnValueMap.put("%MARGEMCONTRIB", percMc);
					columnValueMap.put("%LUCRO", percLucro);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdParceiros(), "VALORVENDA", true);
	}

	/**
	 * Detail notes for one partner, using the VendasHelper query and the shared NOTA builder.
	 */
	public Element getNotasParceiroFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codParc) throws Exception {
		Element notasElem = null;
		ResultSet rs = null;
		try {
			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			NativeSql sql = helper.getDetalhesNotasVendasParceiroFaturamento(dtIni, dtFim, codParc);
			rs = sql.executeQuery();

			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return notasElem;
	}

	/**
	 * Builds the telemarketing panel keyed by integer seller code. Five queries fill separate
	 * columns in turn, and a seller missing from earlier queries is created the first time it
	 * appears. The goal percentages depend on the two totals maps filled before the goal query.
	 */
	public Map<Integer, VendasGOLHelper.DataProviderGOL> getVendasPorVendedorTelemarketing(Timestamp dtIni,
			Timestamp dtFim) throws Exception {
		Map<Integer, VendasGOLHelper.DataProviderGOL> result = new HashMap<Integer, VendasGOLHelper.DataProviderGOL>();
		// Sixteen significant digits with HALF_UP apply to every division in this method.
		MathContext mathCtx = new MathContext(16, RoundingMode.HALF_UP);

		VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);

		NativeSql sql = helper.getVendasVendedorTelemarketingTotalLigacoes(dtIni, dtFim);
		ResultSet rs = sql.executeQuery();
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			int coluna = rs.getInt("TIPO");
			BigDecimal qtd = rs.getBigDecimal("QTD");

			if (!result.containsKey(Integer.valueOf(vendedor))) {
				result.put(Integer.valueOf(vendedor), new VendasGOLHelper.DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
			}
			VendasGOLHelper.DataProviderGOL dataProvider = (VendasGOLHelper.DataProviderGOL) result.get(Integer.valueOf(vendedor));
			// Only TIPO 1 to 3 are stored from this query; any other code is read and ignored.
			switch (coluna) {
			case VENDAS_VENDEDOR_COLUNA_ATIVA:
				dataProvider.putColumn("ATIVA", qtd);
				break;
			case VENDAS_VENDEDOR_COLUNA_RECPTIVA:
				dataProvider.putColumn("RECPTIVA", qtd);
				break;
			case VENDAS_VENDEDOR_COLUNA_TOTAL:
				dataProvider.putColumn("TOTAL", qtd);
			}
		}

		JdbcUtils.closeResultSet(rs);

		sql = helper.getVendasVendedorTelemarketingParceiros(dtIni, dtFim);
		rs = sql.executeQuery();
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			int coluna = rs.getInt("TIPO");
			BigDecimal qtd = rs.getBigDecimal("QTD");

			if (!result.containsKey(Integer.valueOf(vendedor))) {
				result.put(Integer.valueOf(vendedor), new VendasGOLHelper.DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
			}
			VendasGOLHelper.DataProviderGOL dataProvider = (VendasGOLHelper.DataProviderGOL) result.get(Integer.valueOf(vendedor));
			// Only TIPO 4 to 6 are stored from the partners query.
			switch (coluna) {				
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

			if (!result.containsKey(Integer.valueOf(vendedor))) {
				result.put(Integer.valueOf(vendedor), new VendasGOLHelper.DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
			}
			((VendasGOLHelper.DataProviderGOL) result.get(Integer.valueOf(vendedor))).putColumn("ITECPA", qtd);
		}

		JdbcUtils.closeResultSet(rs);

		sql = helper.getVendasVendedorTelemarketingFat(dtIni, dtFim);
		rs = sql.executeQuery();
		Map<Integer, BigDecimal> vendedorTotalMap = new HashMap<Integer, BigDecimal>();

		// %MC is the margin over sales as a percentage, skipped when sales are null or zero. The
		// sales total is recorded for every seller, even when it is null, for the monthly goal
		// below.
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			BigDecimal total = rs.getBigDecimal("TOTAL");
			BigDecimal mc = rs.getBigDecimal("MARGEMCONTRIB");

			if (!result.containsKey(Integer.valueOf(vendedor)))
				result.put(Integer.valueOf(vendedor), new VendasGOLHelper.DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
			if ((total != null) && (total.doubleValue() != 0.0D)) {
				BigDecimal percMc = mc.divide(total, mathCtx).multiply(BigDecimalUtil.CEM_VALUE);
				((VendasGOLHelper.DataProviderGOL) result.get(Integer.valueOf(vendedor))).putColumn("%MC", percMc);
			}
			vendedorTotalMap.put(Integer.valueOf(vendedor), total);
		}
		JdbcUtils.closeResultSet(rs);

		// Sales for the single day dtFim, keyed by seller, used for the daily goal.
		sql = helper.getVendasVendedorTelemarketingFatDia(dtFim);
		rs = sql.executeQuery();

		Map<Integer, BigDecimal> vendedorTotalDiaMap = new HashMap<Integer, BigDecimal>();
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			BigDecimal total = rs.getBigDecimal("TOTAL");

			vendedorTotalDiaMap.put(Integer.valueOf(vendedor), total);
		}

		JdbcUtils.closeResultSet(rs);

		// Both business-day counts start at the first day of dtFim's month, whatever dtIni is.
		long finalMes = TimeUtils.getMonthEnd(dtFim.getTime());
		long inicioMes = TimeUtils.getMonthStart(dtFim.getTime());
		BigDecimal diasUtilMes = BigDecimal.valueOf(FeriadoUtil.getDiasUteis(new Timestamp(inicioMes), new Timestamp(finalMes)));
		BigDecimal diasUtilData = BigDecimal.valueOf(FeriadoUtil.getDiasUteis(new Timestamp(inicioMes), dtFim));
		sql = helper.getVendasVendedorTelemarketingMeta(dtIni, dtFim);
		rs = sql.executeQuery();
		while (rs.next()) {
			int vendedor = rs.getInt("CODVEND");
			BigDecimal meta = rs.getBigDecimal("METPREVISTA");

			if (vendedorTotalDiaMap.containsKey(Integer.valueOf(vendedor))) {
				BigDecimal total = (BigDecimal) vendedorTotalDiaMap.get(Integer.valueOf(vendedor));
				// Daily goal = day sales / (monthly goal / business days in month) × 100. Example:
				// goal 22000 over 22 days is 1000 a day, so 800 sold gives 80%.
				BigDecimal percMeta = total.divide(meta.divide(diasUtilMes, mathCtx), mathCtx)
						.multiply(BigDecimalUtil.CEM_VALUE);
				if (!result.containsKey(Integer.valueOf(vendedor))) {
					result.put(Integer.valueOf(vendedor), new VendasGOLHelper.DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
				}
				((VendasGOLHelper.DataProviderGOL) result.get(Integer.valueOf(vendedor))).putColumn("%METADIA", percMeta);
			}

			if (vendedorTotalMap.containsKey(Integer.valueOf(vendedor))) {
				BigDecimal total = (BigDecimal) vendedorTotalMap.get(Integer.valueOf(vendedor));
				// Month-to-date goal = sales / (daily goal × business days elapsed) × 100.
				// Example: 1000 a day over 10 elapsed days expects 10000, so 12000 sold gives
				// 120%.
				BigDecimal percMeta = total
						.divide(meta.divide(diasUtilMes, mathCtx).multiply(diasUtilData), mathCtx)
						.multiply(BigDecimalUtil.CEM_VALUE);

				if (!result.containsKey(Integer.valueOf(vendedor))) {
					result.put(Integer.valueOf(vendedor), new VendasGOLHelper.DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
				}
				((VendasGOLHelper.DataProviderGOL) result.get(Integer.valueOf(vendedor))).putColumn("%METAMES", percMeta);
			}
		}

		JdbcUtils.closeResultSet(rs);

		return result;
	}

	/**
	 * Maps each product code to its description.
	 */
	public Map getProdutos() throws Exception {
		ResultSet rs = null;
		Map<Long, String> result = null;
		try {
			NativeSql sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT CODPROD, DESCRPROD FROM TGFPRO");
			rs = sql.executeQuery();
			result = new HashMap<Long, String>();
			while (rs.next()) {
				result.put(Long.valueOf(rs.getLong("CODPROD")), rs.getString("DESCRPROD"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Collects the distinct non-null brands, numbered from 1 in row order. The query has no ORDER
	 * BY, so a number does not identify the same brand across calls.
	 */
	public Map<Integer, String> getMarcas() throws Exception {
		ResultSet rs = null;
		Map<Integer, String> result = null;
		try {
			NativeSql sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT");
			sql.appendSql("		MARCA ");
			sql.appendSql("FROM TGFPRO ");
			sql.appendSql("WHERE MARCA IS NOT NULL ");
			sql.appendSql("GROUP BY MARCA");
			rs = sql.executeQuery();
			result = new HashMap<Integer, String>();
			int rowId = 1;
			while (rs.next()) {
				result.put(rowId, rs.getString("MARCA"));
				rowId++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Monthly sales per product, with brand and complement captured from each product's first row
	 * and the result limited to the configured number of products.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasProdutoFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
			throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;
		try {
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			NativeSql sql = VendasGadgetHelper.getVendasProdutoFaturamento(this.jdbc, codUsu, dtIni, dtFim,
					this.filtersGOL);
			rs = sql.executeQuery();
			processResultSet("CODPROD", "ANOMES", "VALORVENDA", "Produto", "DESCRPROD", result, rs, true);
		} finally {
			JdbcUtils.closeResultSet(rsTotal);
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdProdutos());
	}

	/**
	 * Monthly sales per brand. Brands have no code, so processResultSetMarca assigns keys and the
	 * result is limited to the configured number of brands.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasMarcaFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
			throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;
		try {
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			NativeSql sql = VendasGadgetHelper.getVendasMarcaFaturamento(this.jdbc, codUsu, dtIni, dtFim,
					this.filtersGOL);
			rs = sql.executeQuery();

			processResultSetMarca("ANOMES", "MARCA", "VALORVENDA", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rsTotal);
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdMarcas());
	}

	/**
	 * Monthly contribution margin per brand, keyed and limited the same way as brand sales.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasMarcaMC(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
			throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			NativeSql sql = VendasGadgetHelper.getVendasMarcaMargemContribuicao(this.jdbc, codUsu, dtIni, dtFim,
					this.filtersGOL);
			rs = sql.executeQuery();
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			processResultSetMarca("ANOMES", "MARCA", "MARGEMCONTRIB", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdMarcas());
	}

	/**
	 * Monthly profit per brand, keyed and limited the same way as brand sales.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasMarcaLucro(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
			throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			NativeSql sql = VendasGadgetHelper.getVendasMarcaLucro(this.jdbc, codUsu, dtIni, dtFim, this.filtersGOL);
			rs = sql.executeQuery();

			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			processResultSetMarca("ANOMES", "MARCA", "LUCRO", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdMarcas());
	}

	/**
	 * General per-brand breakdown with margin and profit percentages, limited by VALORVENDA along
	 * with the cost, margin and profit columns.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasMarcaGeral(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();

			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);

			NativeSql sql = helper.getVendasMarcaGeralFaturamento(dtIni, dtFim);
			rs = sql.executeQuery();

			String[] camposGeral = { "VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO",
					"PARTCUSTOFIXO" };
			processResultSetMarca("MARCA", camposGeral, result, rs);

			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			for (Long produto : result.keySet()) {
				Map<String, BigDecimal> columnValueMap = ((VendasGOLHelper.DataProviderGOL) result.get(produto)).getColumnValueMap();

				BigDecimal total = columnValueMap.get("VALORVENDA") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("VALORVENDA");
				BigDecimal mc = columnValueMap.get("MARGEMCONTRIB") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("MARGEMCONTRIB");
				BigDecimal lucro = columnValueMap.get("LUCRO") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("LUCRO");

				// Zero sales leave the brand without percentage columns.
				if (total.doubleValue() != 0.0D) {
					BigDecimal percMc = mc.multiply(cem).divide(total, 2, RoundingMode.HALF_UP);
					BigDecimal percLucro = lucro.multiply(cem).divide(total, 2, RoundingMode.HALF_UP);

					columnValueMap.put("%MARGEMCONTRIB", percMc);
					columnValueMap.put("%LUCRO", percLucro);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdMarcas(), "VALORVENDA", true);
	}

	/**
	 * Each row gets a fresh key in row order (0, 1, 2, ...) except a row named OUTROS in any case,
	 * which takes 999999. Rows with the same description are not merged. No total or percTotal is
	 * produced.
	 */
	private void processResultSetMarca(String columnDescription, String[] columnValues, Map<Long, VendasGOLHelper.DataProviderGOL> result, ResultSet rs) throws Exception {
		long randomPK = 0L;
		Long pkValue = null;
		String description = null;
		while (rs.next()) {
			description = rs.getString(columnDescription);
			VendasGOLHelper.DataProviderGOL dataProvider = new VendasGOLHelper.DataProviderGOL(description);
			for (String column : columnValues) {
				dataProvider.putColumn(column, rs.getBigDecimal(column));
			}

			if ("OUTROS".equalsIgnoreCase(description)) {
				pkValue = Long.valueOf(COD_OUTROS.longValue());
			} else {
				pkValue = Long.valueOf(randomPK++);
			}

			result.put(pkValue, dataProvider);
		}
	}

	/**
	 * Keys are assigned per distinct description, so the same brand keeps one key across months.
	 * Example: rows (A, m1), (B, m1), (A, m2) give A key 0 and B key 1, with A holding two month
	 * columns. A repeated month for one brand replaces the stored value.
	 */
	private void processResultSetMarca(String columnMes, String columnDescription, String columnValue,
			Map<Long, VendasGOLHelper.DataProviderGOL> result, ResultSet rs) throws Exception {
		Map<Long, BigDecimal> totalPorPK = new HashMap<Long, BigDecimal>();
		BigDecimal totalGeral = BigDecimal.ZERO;

		Map<String, Long> randomPKMap = new HashMap<String, Long>();
		long randomPK = 0L;

		Long pkValue = null;
		String description = null;

		while (rs.next()) {
			description = rs.getString(columnDescription);
			pkValue = (Long) randomPKMap.get(description);

			if (pkValue == null) {
				// A brand called OUTROS takes the shared others key, so topEntities later treats
				// it like its own summary row.
				if ("OUTROS".equalsIgnoreCase(description)) {
					pkValue = Long.valueOf(COD_OUTROS.longValue());
				} else {
					pkValue = Long.valueOf(randomPK++);
				}
				randomPKMap.put(description, pkValue);
			}

			BigDecimal value = rs.getBigDecimal(columnValue);
			if (result.get(pkValue) == null) {
				result.put(pkValue, new VendasGOLHelper.DataProviderGOL(description));
				totalPorPK.put(pkValue, BigDecimal.ZERO);
			}

			((VendasGOLHelper.DataProviderGOL) result.get(pkValue)).putColumn(rs.getString(columnMes), value);

			totalGeral = totalGeral.add(value);

			BigDecimal totalPorPKNovo = ((BigDecimal) totalPorPK.get(pkValue)).add(value);
			totalPorPK.put(pkValue, totalPorPKNovo);
		}

		for (Long pk : result.keySet()) {
			BigDecimal totalPK = (BigDecimal) totalPorPK.get(pk);
			((VendasGOLHelper.DataProviderGOL) result.get(pk)).putColumn("total", totalPK);
			((VendasGOLHelper.DataProviderGOL) result.get(pk)).putColumn("percTotal", getPercentage(totalPK, totalGeral));
		}
	}

	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasProdutoMC(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
			throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			NativeSql sql = VendasGadgetHelper.getVendasProdutoMargemContribuicao(this.jdbc, codUsu, dtIni, dtFim,
					this.filtersGOL);
			rs = sql.executeQuery();
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();

			processResultSet("CODPROD", "ANOMES", "MARGEMCONTRIB", "Produto", "DESCRPROD", result, rs, true);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return topEntities(result, this.config.getQtdProdutos());
	}

	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasProdutoLucro(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
			throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			NativeSql sql = VendasGadgetHelper.getVendasProdutoLucro(this.jdbc, codUsu, dtIni, dtFim, this.filtersGOL);
			rs = sql.executeQuery();
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			processResultSet("CODPROD", "ANOMES", "LUCRO", "Produto", "DESCRPROD", result, rs, true);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return topEntities(result, this.config.getQtdProdutos());
	}

	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasProdutoGeral(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();

			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasProdutoGeralFaturamento(dtIni, dtFim);
			rs = sql.executeQuery();

			String[] camposGeral = { "VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO",
					"PARTCUSTOFIXO" };
			processResultSet("CODPROD", camposGeral, "Produto", "DESCRPROD", result, rs, true);
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			for (Long produto : result.keySet()) {
				Map<String, BigDecimal> columnValueMap = ((VendasGOLHelper.DataProviderGOL) result.get(produto)).getColumnValueMap();

				BigDecimal total = columnValueMap.get("VALORVENDA") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("VALORVENDA");
				BigDecimal mc = columnValueMap.get("MARGEMCONTRIB") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("MARGEMCONTRIB");
				BigDecimal lucro = columnValueMap.get("LUCRO") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("LUCRO");

				if (total.doubleValue() != 0.0D) {
					BigDecimal percMc = mc.multiply(cem).divide(total, 2, RoundingMode.HALF_UP);
					BigDecimal percLucro = lucro.multiply(cem).divide(total, 2, RoundingMode.HALF_UP);

					columnValueMap.put("%MARGEMCONTRIB", percMc);
					columnValueMap.put("%LUCRO", percLucro);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdProdutos(), "VALORVENDA", true);
	}

	public Element getNotasProdutoFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codProd) throws Exception {
		Element notasElem = null;
		ResultSet rs = null;
		try {
			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			NativeSql sql = helper.getDetalhesNotasVendasProdutoFaturamento(dtIni, dtFim, codProd);
			rs = sql.executeQuery();

			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return notasElem;
	}

	public Element getNotasMarcaFaturamento(Timestamp dtIni, Timestamp dtFim, String marca) throws Exception {
		Element notasElem = null;
		ResultSet rs = null;
		try {
			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			NativeSql sql = helper.getDetalhesNotasVendasMarcaFaturamento(dtIni, dtFim, marca);
			rs = sql.executeQuery();
			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return notasElem;
	}

	/**
	 * Maps each product group at the requested level to its masked code, " - " and its
	 * description. The number of levels in nivelGrupoProduto, as counted by buildMascara, is
	 * matched against TGFGRU.GRAU.
	 */
	public Map<Integer, String> getGrupoProdutos(String nivelGrupoProduto) throws Exception {
		ResultSet rs = null;
		Map<Integer, String> result = null;
		try {
			String mascara = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
			int nivelMascara = BuilderHierarqUtil.buildMascara(nivelGrupoProduto).length;

			NativeSql sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT CODGRUPOPROD, DESCRGRUPOPROD FROM TGFGRU WHERE GRAU = :NIVEL_MASCARA ");
			sql.setNamedParameter("NIVEL_MASCARA", nivelMascara);

			rs = sql.executeQuery();

			result = new HashMap<Integer, String>();
			while (rs.next()) {
				String descricao = String.valueOf(
						AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascara, rs.getBigDecimal("CODGRUPOPROD")))
						+ " - " + rs.getString("DESCRGRUPOPROD");

				result.put(Integer.valueOf(rs.getInt("CODGRUPOPROD")), descricao);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Monthly sales per product group, rolled up to the grouping level chosen in the filters.
	 * There is no top-N limit.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasGrupoFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
			throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;
		try {
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			NativeSql sql = VendasGadgetHelper.getVendasGrupoFaturamento(this.jdbc, codUsu, dtIni, dtFim, this.filtersGOL);

			// Must run before executeQuery, because it replaces the query text with the rolled-up
			// version.
			groupVendasGrupo(sql, this.filtersGOL.getAgrupamentoGrupoProduto(), "VALORVENDA");
			rs = sql.executeQuery();
			processResultSet("CODGRUPOPROD", "ANOMES", "VALORVENDA", "GrupoProduto", "DESCRGRUPOPROD", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rsTotal);
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Wraps the group query so each row's group is replaced by its ancestor at the requested
	 * level, and sums the value per ancestor and month. It leaves the query untouched when the
	 * grouping level equals the full mask depth.
	 */
	private void groupVendasGrupo(NativeSql sql, String agrupamentoGrupoProduto, String columnValue) throws Exception {
		String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		int counterNiveisMascara = BuilderHierarqUtil.buildMascara(mascaraGrupoProduto).length;
		int counterNiveisAgrupamento = BuilderHierarqUtil.buildMascara(agrupamentoGrupoProduto).length;
		if (counterNiveisMascara == counterNiveisAgrupamento)
			return;
		// Wraps the query and walks up the group hierarchy (TGFGRU.CODGRUPAI) to the requested level
		int numeroJoins = counterNiveisMascara - counterNiveisAgrupamento;
		// The inner ordering is removed because the query becomes a subquery; the wrapper orders
		// by ANOMES at the end instead.
		StringUtils.replaceString("ORDER BY ANOMES", "", sql.getSqlBuf());

		StringBuffer sqlWrapper = new StringBuffer();
		StringBuffer sqlGroupByExpressionCodigo = new StringBuffer();
		StringBuffer sqlGroupByExpressionDesc = new StringBuffer();
		sqlWrapper.append("SELECT ");

		// Opens one nullValue per ancestor, from the highest down to G2, and the inner row's own
		// code closes the chain.
		for (int i = numeroJoins + 1; i > 1; i--) {
			sqlGroupByExpressionCodigo.append(" nullValue(G").append(i).append(".CODGRUPOPROD, ");
			if (this.usaTabelaConsolidada) {
				sqlGroupByExpressionDesc.append(" nullValue(G").append(i).append(".DESCRGRUPOPROD, ");
			}
		}
		sqlGroupByExpressionCodigo.append("X.CODGRUPOPROD");

		if (this.usaTabelaConsolidada) {
			sqlGroupByExpressionDesc.append("X.DESCRGRUPOPROD");
		}

		// Closing parentheses also go into the description buffer when it was not filled, but that
		// buffer is only read in consolidated mode.
		for (int i = 0; i < numeroJoins; i++) {
			sqlGroupByExpressionCodigo.append(")");
			sqlGroupByExpressionDesc.append(")");
		}

		String groupByCodigo = sqlGroupByExpressionCodigo.toString();
		String groupByDesc = null;

		if (this.usaTabelaConsolidada) {
			groupByDesc = sqlGroupByExpressionDesc.toString();
		}

		sqlWrapper.append(groupByCodigo);
		sqlWrapper.append(" CODGRUPOPROD, ");

		// The description column is only selected and grouped in consolidated mode, where
		// DataProviderGOL reads it from the row.
		if (this.usaTabelaConsolidada) {
			sqlWrapper.append(groupByDesc);
			sqlWrapper.append(" DESCRGRUPOPROD, ");
		}

		sqlWrapper.append("ANOMES, SUM(").append(columnValue).append(") ").append(columnValue).append(" FROM ( ");
		sqlWrapper.append(sql.getSqlBuf());
		sqlWrapper.append(" ) X ");
		sqlWrapper.append(" LEFT JOIN TGFGRU G1 ON (G1.CODGRUPOPROD = X.CODGRUPOPROD) ");

		for (int i = 1; i <= numeroJoins; i++) {
			sqlWrapper.append("  LEFT JOIN TGFGRU G").append(i + 1).append(" ON (G").append(i + 1)
					.append(".CODGRUPOPROD = G").append(i).append(".CODGRUPAI)");
		}

		if (this.usaTabelaConsolidada) {
			sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(",").append(groupByDesc).append(" , ANOMES ");
		} else {
			sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(" , ANOMES ");
		}
		sqlWrapper.append("  ORDER BY ANOMES ");

		// The rebuilt text replaces the original buffer, since the original is now embedded as
		// subquery X.
		sql.resetSqlBuf();
		sql.getSqlBuf().append(sqlWrapper);
	}

	/**
	 * The general version of the roll-up. It always carries the description and sums every listed
	 * column, with no month column or ordering, so each ancestor group yields one row.
	 */
	private void groupVendasGrupoGeral(NativeSql sql, String agrupamentoGrupoProduto, String[] columnValues)
			throws Exception {
		String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		int counterNiveisMascara = BuilderHierarqUtil.buildMascara(mascaraGrupoProduto).length;
		int counterNiveisAgrupamento = BuilderHierarqUtil.buildMascara(agrupamentoGrupoProduto).length;
		if (counterNiveisMascara == counterNiveisAgrupamento)
			return;
		int numeroJoins = counterNiveisMascara - counterNiveisAgrupamento;

		StringBuffer sqlWrapper = new StringBuffer();
		StringBuffer sqlGroupByExpressionCodigo = new StringBuffer();
		StringBuffer sqlGroupByExpressionDesc = new StringBuffer();
		sqlWrapper.append("SELECT ");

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

		for (String columnValue : columnValues) {
			sqlWrapper.append(" , SUM(").append(columnValue).append(") ").append(columnValue);
		}
		sqlWrapper.append(" FROM ( ");
		sqlWrapper.append(sql.getSqlBuf());
		sqlWrapper.append(" ) X ");
		sqlWrapper.append(" LEFT JOIN TGFGRU G1 ON (G1.CODGRUPOPROD = X.CODGRUPOPROD) ");

		for (int i = 1; i <= numeroJoins; i++) {
			sqlWrapper.append("  LEFT JOIN TGFGRU G").append(i + 1).append(" ON (G").append(i + 1)
					.append(".CODGRUPOPROD = G").append(i).append(".CODGRUPAI)");
		}

		sqlWrapper.append(" GROUP BY ").append(groupByCodigo).append(",").append(groupByDesc);

		sql.resetSqlBuf();
		sql.getSqlBuf().append(sqlWrapper);
	}

	/**
	 * Monthly contribution margin per product group, rolled up to the grouping level before
	 * running.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasGrupoMC(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
			throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			NativeSql sql = VendasGadgetHelper.getVendasGrupoMargemContribuicao(this.jdbc, codUsu, dtIni, dtFim,
					this.filtersGOL);
			groupVendasGrupo(sql, this.filtersGOL.getAgrupamentoGrupoProduto(), "MARGEMCONTRIB");
			rs = sql.executeQuery();
			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();
			processResultSet("CODGRUPOPROD", "ANOMES", "MARGEMCONTRIB", "GrupoProduto", "DESCRGRUPOPROD", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Monthly profit per product group, rolled up the same way.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasGrupoLucro(Timestamp dtIni, Timestamp dtFim, BigDecimal codUsu)
			throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			NativeSql sql = VendasGadgetHelper.getVendasGrupoLucro(this.jdbc, codUsu, dtIni, dtFim, this.filtersGOL);
			groupVendasGrupo(sql, this.filtersGOL.getAgrupamentoGrupoProduto(), "LUCRO");
			rs = sql.executeQuery();

			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();

			processResultSet("CODGRUPOPROD", "ANOMES", "LUCRO", "GrupoProduto", "DESCRGRUPOPROD", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * General per-group breakdown with margin and profit percentages, using the roll-up without
	 * months.
	 */
	public Map<Long, VendasGOLHelper.DataProviderGOL> getVendasGrupoGeral(Timestamp dtIni, Timestamp dtFim) throws Exception {
		Map<Long, VendasGOLHelper.DataProviderGOL> result = null;
		ResultSet rs = null;
		try {
			String[] camposGeral = { "VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO",
					"PARTCUSTOFIXO" };

			result = new HashMap<Long, VendasGOLHelper.DataProviderGOL>();

			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasGrupoGeralFaturamento(dtIni, dtFim);

			groupVendasGrupoGeral(sql, this.filtersGOL.getAgrupamentoGrupoProduto(), camposGeral);
			rs = sql.executeQuery();

			processResultSet("CODGRUPOPROD", camposGeral, "GrupoProduto", "DESCRGRUPOPROD", result, rs);
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			for (Long grupo : result.keySet()) {
				Map<String, BigDecimal> columnValueMap = ((VendasGOLHelper.DataProviderGOL) result.get(grupo)).getColumnValueMap();

				BigDecimal total = columnValueMap.get("VALORVENDA") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("VALORVENDA");
				BigDecimal mc = columnValueMap.get("MARGEMCONTRIB") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("MARGEMCONTRIB");
				BigDecimal lucro = columnValueMap.get("LUCRO") == null ? BigDecimal.ZERO
						: (BigDecimal) columnValueMap.get("LUCRO");

				if (total.doubleValue() != 0.0D) {
					BigDecimal percMc = mc.multiply(cem).divide(total, 2, RoundingMode.HALF_UP);
					BigDecimal percLucro = lucro.multiply(cem).divide(total, 2, RoundingMode.HALF_UP);

					columnValueMap.put("%MARGEMCONTRIB", percMc);
					columnValueMap.put("%LUCRO", percLucro);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Detail notes for one product group, through VendasHelper and the shared NOTA builder.
	 */
	public Element getNotasGrupoFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		Element notasElem = null;
		ResultSet rs = null;
		try {
			VendasHelper helper = new VendasHelper(this.jdbc, this.config, this.filtersGOL);

			NativeSql sql = helper.getDetalhesNotasVendasGrupoFaturamento(dtIni, dtFim, codGrupoProd);
			rs = sql.executeQuery();

			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return notasElem;
	}

	/**
	 * One dashboard row: description, optional brand and complement, and a map of named numeric
	 * columns, with month keys alongside total, percTotal and cost keys. It is an inner class, so
	 * the coded constructor reads the helper's consolidation flag and filters.
	 */
	public class DataProviderGOL {
		private String descricao;
		private String marca;
		private String complemento;
		private Map<String, BigDecimal> columnValueMap;

		/**
		 * In consolidated mode descEntity is the description itself. Otherwise it is the attribute
		 * read from the entity found by primary key codigo. Code 999999 skips both and becomes
		 * "Outros".
		 */
		public DataProviderGOL(long codigo, String entityName, String descEntity) throws Exception {
			if (VendasGOLHelper.COD_OUTROS.intValue() != codigo) {
				String descricao = null;
				if( VendasGOLHelper.this.usaTabelaConsolidada ) {
					descricao = descEntity;
				} else {
					DynamicVO entityVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, new Object[]{Long.valueOf(codigo)});
					descricao = entityVO.asString(descEntity);
				}
			
				// Product groups are labelled with their masked code. When a grouping level is
				// set, the code is cut to that string's length; for example, a 5-character
				// grouping keeps the first 5 characters.
				if( "GrupoProduto".equals(entityName) ) {
					String mascaraFormatada = MGEUtils.applyMask((String)MGECoreParameter.getParameter("mge.mascara.grupoproduto"), BigDecimal.valueOf(codigo));
					
					if(VendasGOLHelper.this.filtersGOL != null && VendasGOLHelper.this.filtersGOL.getAgrupamentoGrupoProduto() != null) {
						mascaraFormatada = mascaraFormatada.substring(0, VendasGOLHelper.this.filtersGOL.getAgrupamentoGrupoProduto().length());
					}
					
					this.descricao = (mascaraFormatada + " - " + descricao);
				} else {
					this.descricao = descricao;					
					// Non-group entities with no description get an empty string.
					if(this.descricao == null) {
						this.descricao = "";
					}
				}
			} else {
				this.descricao = "Outros";
			}
			
			this.columnValueMap = new HashMap<String, BigDecimal>();
		}

		/**
		 * Adds the other provider's values into this one only for columns this map already has and
		 * both sides hold non-null. Columns found only in the other provider are ignored.
		 */
		public void add(VendasGOLHelper.DataProviderGOL dataProvider) {
			for (String columnName : this.columnValueMap.keySet())
				if ((this.columnValueMap.get(columnName) != null)
						&& (dataProvider.getColumnValueMap().get(columnName) != null))
					this.columnValueMap.put(columnName,
							((BigDecimal) this.columnValueMap.get(columnName)).add((BigDecimal) dataProvider
									.getColumnValueMap().get(columnName)));
		}

		/**
		 * Used where there is no entity to look up, such as brands and the OUTROS summary.
		 */
		public DataProviderGOL(String descricao) {
			this.descricao = descricao;
			this.columnValueMap = new HashMap<String, BigDecimal>();
		}

		/**
		 * Keeps the given map itself, so changes made through either reference are seen by both.
		 */
		public DataProviderGOL(String descricao, Map<String, BigDecimal> columnValueMap) {
			this.descricao = descricao;
			this.columnValueMap = columnValueMap;
		}
		
		public void setMarca( String marca ) {
			this.marca = marca;
		}
		
		public void setComplemento( String complemento ) {
			this.complemento = complemento;
		}

		/**
		 * Returns the live map. topEntities and the general breakdowns write totals and
		 * percentages straight into it.
		 */
		public Map<String, BigDecimal> getColumnValueMap() {
			return this.columnValueMap;
		}

		/**
		 * Replaces any value already stored under the same column name.
		 */
		public void putColumn(String column, BigDecimal value) {
			this.columnValueMap.put(column, value);
		}
	}
}
