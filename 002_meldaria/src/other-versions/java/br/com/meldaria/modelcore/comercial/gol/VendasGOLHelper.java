/*
 * Builds the data behind the sales dashboards. Each query method gets SQL, either loaded from a
 * resource file next to this class or built by VendasGadgetHelper or VendasHelper, then switches
 * parts of it on by removing tagged comments, binds :DTINI and :DTFIM and runs it through
 * NativeSql. The rows are folded into maps of DataProviderGOL keyed by entity code, with month
 * columns plus "total" and "percTotal", and topEntities cuts each map to the configured top count
 * with an "OUTROS" entry. Other methods build JDOM elements for invoice and item drill-down, a
 * ranking chart map, and JSON from MargemContribuicaoHelper. The constructor sets jdbc, config,
 * filtersGOL and usaTabelaConsolidada, and these fields are shared by every method, as is
 * forceTopEntities.
 */
package br.com.meldaria.modelcore.comercial.gol;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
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
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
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
import java.util.Arrays;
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

public class VendasGOLHelper {

	/**
	 * Codes compared with the TIPO column of the telemarketing queries in
	 * getVendasPorVendedorTelemarketing. Codes 1 to 3 come from the call-count query and codes 4
	 * to 6 from the partner query. Any other TIPO value is ignored.
	 */
	private static final int VENDAS_VENDEDOR_COLUNA_ATIVA = 1;
	private static final int VENDAS_VENDEDOR_COLUNA_RECEPTIVA = 2;
	private static final int VENDAS_VENDEDOR_COLUNA_TOTAL = 3;
	private static final int VENDAS_VENDEDOR_COLUNA_PARCATIVO = 4;
	private static final int VENDAS_VENDEDOR_COLUNA_PARCINATIVO = 5;
	private static final int VENDAS_VENDEDOR_COLUNA_PARCNOVO = 6;
	/**
	 * Key of the grouped entry that topEntities adds, and the code getNotasVendasVendedor tests
	 * for to switch to the query that excludes the top sellers. The brand methods also map the
	 * DESC_OUTROS description to this key. It is the largest key the code uses, so with the key
	 * tie-break in sortByValue it sorts after other entries that have the same value.
	 */
	public static final BigDecimal COD_OUTROS = BigDecimalUtil.valueOf("999999");
	/**
	 * Description matched without case in processResultSetMarca to pick COD_OUTROS as the key. It
	 * is also the label of the grouped entry in topEntities and addOutros.
	 */
	public static final String DESC_OUTROS = "OUTROS";

	private JdbcWrapper jdbc;
	private GerenteOnLineConfig config;
	private FiltersGOL filtersGOL;
	/**
	 * True only when the three-argument constructor gets filters that ask for the consolidated
	 * table. Decides whether the vendor query is delegated to VendasHelper, whether descriptions
	 * are read from the row, and whether topEntities groups at all.
	 */
	private boolean usaTabelaConsolidada;
	/**
	 * Set to true by several query methods just before they call topEntities, and never set back
	 * to false here. After one of them has run, every later topEntities call on the same instance
	 * groups entries, even for methods that do not set it.
	 */
	private boolean forceTopEntities; /* força uso de top entidades (Ex: Outros) 
										em resultSet processado */
	private EntityFacade dwfFacade;

	/**
	 * Only jdbc is set. config and filtersGOL stay null, so only methods that read neither of
	 * them, such as getVendedores() or getProdutosNota, work after this constructor.
	 */
	public VendasGOLHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
	}

	/**
	 * Passes null filters, so usaTabelaConsolidada is false and config is built with no
	 * consolidation VO.
	 */
	public VendasGOLHelper(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		this(jdbc, null, codUsu);
	}

	/**
	 * config is built from the user code and from the consolidation settings carried by the
	 * filters, when there are any. Without filters the consolidated path is off.
	 */
	public VendasGOLHelper(JdbcWrapper jdbc, FiltersGOL filtersGOL, BigDecimal codUsu) throws Exception {
		this.jdbc = jdbc;
		this.filtersGOL = filtersGOL;
		this.config = GerenteOnLineConfig.buildConfig(codUsu, filtersGOL != null ? filtersGOL.getConfigConsolidacaoVO() : null);
		this.usaTabelaConsolidada = filtersGOL != null && filtersGOL.isUsaTabelaConsolidada();
	}

	/**
	 * Returns monthly sales per seller, or per manager, cut to the configured seller count. With
	 * the consolidated table it returns the result of getVendasVendedorFaturamento. Otherwise it
	 * edits queGridVendGOL.sql step by step, adds the GOL filters, groups by code and month, and
	 * folds the rows with processResultSet. In this method filtersGOL is dereferenced without a
	 * null check once the query is built.
	 */
	public Map<Long, DataProviderGOL> getVendasPorVendedor(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		ResultSet rs = null;
		ResultSet rsVendasTotal = null;
		Map<Long, DataProviderGOL> result = null;
		
		try {
			result = new HashMap<Long, DataProviderGOL>();
			NativeSql sql = new NativeSql(jdbc);

			// Returning here still runs the finally block. forceTopEntities is not set on this
			// path, but getVendasVendedorFaturamento calls topEntities while usaTabelaConsolidada
			// is true, so the result is cut anyway.
			if (usaTabelaConsolidada) {
				return getVendasVendedorFaturamento(dtInicio, dtFim);
			} else {
				sql.loadSql(this.getClass(), "queGridVendGOL.sql");
				
				// When retained taxes count for the invoice, the items value column of the loaded
				// SQL is replaced by its gross version before any other edit.
				if(MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")){
					StringUtils.replaceString("VCA.INDITENS", "VCA.INDITENSBRUTO", sql.getSqlBuf(), true);
				}
			}

			// usaTabelaConsolidada is always false at this point, because the true case returned
			// above. So the global parameter branch runs. Value 1 removes the comment around the
			// FAT_SEM_IPI_ICMS part and value 2 removes the one around FAT_LIQUIDO. Any other
			// value leaves both parts commented out.
			if (this.config != null && usaTabelaConsolidada) {
				if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.ONE) == 0)
					sql.removeSQLComment("FAT_SEM_IPI_ICMS");
				else if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.valueOf(2)) == 0)
					sql.removeSQLComment("FAT_LIQUIDO");
			} else {
				BigDecimal paramFatPersonalizado = (BigDecimal) MGECoreParameter
						.getParameter("com.gol.faturamento.personalizado");
				if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0)
					sql.removeSQLComment("FAT_SEM_IPI_ICMS");
				else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0)
					sql.removeSQLComment("FAT_LIQUIDO");
			}

			// Exactly one of the two kit tags is removed, so the query always carries one of the
			// two kit variants.
			Boolean paramConsKitTop = MGECoreParameter.getParameterAsBoolean("com.gol.considera.tipoimpkit.tgftop");
			if (paramConsKitTop)
				sql.removeSQLComment("PARAM-CONSKITTOPGOL-TRUE");
			else
				sql.removeSQLComment("PARAM-CONSKITTOPGOL-FALSE");

			// The date a row is counted by depends on the operation. For returns (GOLDEV = -1) it
			// is the column configured for returns, for other rows the one configured for sales.
			// Both columns come from TIPO_DATA_QUERY, and the CASE expression is reused below in
			// the GROUP BY so that rows group by the same month they were filtered on.
			String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda());
			String dataDevVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda());
			String dateExpression = "CASE WHEN TGFTOP.GOLDEV = -1 THEN " + dataDevVenda + " ELSE " + dataVenda + " END";
			StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", dateExpression, sql.getSqlBuf());

			// Joins the items as alias ITE. The product filter in adicionarFiltrosGOL and the
			// per-item seller replacement below both refer to ITE, so this must happen before
			// those steps.
			if (filtersGOL != null) {
				filtersGOL.setFazJoinComTGFITE(true);
				filtersGOL.addJoinProduto(sql);
				filtersGOL.addTableAlias("TGFITE", "ITE");
			}

			// Appends the WHERE conditions, including the date windows that use :DTINI and :DTFIM.
			// This has to come before the GROUP BY is appended.
			adicionarFiltrosGOL(sql);

			// Grouping by seller keeps TGFCAB.CODVEND as CODIGO. Otherwise the select column is
			// rewritten to the manager code, so each row totals every seller under one manager.
			if (filtersGOL.isAgrupamentoPorVendedor()) {
				sql.appendSql(" GROUP BY TGFCAB.CODVEND, yearMonth(" + dateExpression + ") ");
			} else {
				StringUtils.replaceString("TGFCAB.CODVEND CODIGO", "TGFVEN.CODGER CODIGO", sql.getSqlBuf());
				sql.appendSql(" GROUP BY TGFVEN.CODGER, yearMonth(" + dateExpression + ") ");
			}

			// This runs after the GROUP BY is appended, so every TGFCAB.CODVEND in the text
			// changes to the item seller, the select column and the grouping included.
			if(this.config.isVendedorItem())
				StringUtils.replaceString("TGFCAB.CODVEND", "ITE.CODVEND", sql.getSqlBuf());
			
			sql.setNamedParameter("DTINI", dtInicio);
			sql.setNamedParameter("DTFIM", dtFim);

			rs = sql.executeQuery();

			// The key is CODIGO, the month is MES and the value is TOTAL. "APELIDO" is passed as
			// the description column, and DataProviderGOL reads it from the Vendedor entity when
			// not consolidated.
			processResultSet("CODIGO", "MES", "TOTAL", "Vendedor", "APELIDO", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rsVendasTotal);
			JdbcUtils.closeResultSet(rs);
		}
		forceTopEntities = true;
		return topEntities(result, this.config.getParamQtdVendedores());
	}

	/**
	 * Returns value divided by total, times 100, using BigDecimalUtil.MATH_CTX. For example, 25 of
	 * 200 gives 12.5. A null or zero total gives 0 instead of a division error. value must not be
	 * null.
	 */
	private BigDecimal getPercentage(BigDecimal value, BigDecimal total) {
		return total != null && total.compareTo(BigDecimal.ZERO) != 0
				? (value.divide(total, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE))
				: BigDecimal.ZERO;
	}

	/**
	 * Maps every seller code to its nickname, with no filter. The private overload with dates
	 * returns the top-seller codes instead.
	 */
	public Map<BigDecimal, String> getVendedores() throws Exception {
		ResultSet rs = null;
		Map<BigDecimal, String> result = null;
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT TGFVEN.CODVEND, TGFVEN.APELIDO FROM TGFVEN");
			rs = sql.executeQuery();
			result = new HashMap<BigDecimal, String>();
			while (rs.next()) {
				result.put(rs.getBigDecimal("CODVEND"), rs.getString("APELIDO"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Same as getVendedores but only rows with TIPVEND = 'G', the codes that the manager grouping
	 * uses.
	 */
	public Map<BigDecimal, String> getGerentes() throws Exception {
		ResultSet rs = null;
		Map<BigDecimal, String> result = null;
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT TGFVEN.CODVEND, TGFVEN.APELIDO FROM TGFVEN WHERE TIPVEND = 'G'");
			rs = sql.executeQuery();
			result = new HashMap<BigDecimal, String>();
			while (rs.next()) {
				result.put(rs.getBigDecimal("CODVEND"), rs.getString("APELIDO"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * The selected column and the column read back are both the one getLabelParceiro picks, so the
	 * name follows the display parameter.
	 */
	public Map<BigDecimal, String> getParceiros() throws Exception {
		ResultSet rs = null;
		Map<BigDecimal, String> result = null;
		String descrParc = getLabelParceiro();
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODPARC, " + descrParc + " FROM TGFPAR");
			rs = sql.executeQuery();
			result = new HashMap<BigDecimal, String>();
			while (rs.next()) {
				result.put(rs.getBigDecimal("CODPARC"), rs.getString(descrParc));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}
	
	/**
	 * Keeps only partners whose code equals their head-office code.
	 */
	public Map<BigDecimal, String> getParceirosMatriz() throws Exception {
		ResultSet rs = null;
		Map<BigDecimal, String> result = null;
		String descrParc = getLabelParceiro();
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODPARC, " + descrParc + " FROM TGFPAR WHERE CODPARC = CODPARCMATRIZ");
			rs = sql.executeQuery();
			result = new HashMap<BigDecimal, String>();
			while (rs.next()) {
				result.put(rs.getBigDecimal("CODPARC"), rs.getString(descrParc));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * The SQL comes ready from VendasGadgetHelper and is only run here. Rows are folded by CODPARC
	 * and ANOMES on VALORVENDA. The cut to the partner count happens only when consolidated or
	 * when forceTopEntities was set by an earlier call.
	 */
	public Map<Long, DataProviderGOL> getVendasParceiroFaturamento(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;
		
		try {
			result = new HashMap<Long, DataProviderGOL>();
			NativeSql sql = VendasGadgetHelper.getVendasParceiroFaturamento(jdbc, codUsu, dtIni, dtFim,
					this.filtersGOL);

			rs = sql.executeQuery();
			processResultSet("CODPARC", "ANOMES", "VALORVENDA", "Parceiro", getLabelParceiro(), result, rs);
		} finally {
			JdbcUtils.closeResultSet(rsTotal);
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdParceiros());
	}
	
	/**
	 * A parameter value of zero selects NOMEPARC. A null value, or any other value, selects
	 * RAZAOSOCIAL. The returned name is used both as the SQL column and as the attribute
	 * DataProviderGOL reads.
	 */
	private String getLabelParceiro() throws Exception{
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter
				.getParameter("fin.apresenta.nome.ou.razao.social");
		if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
			return "NOMEPARC";
		} else {
			return "RAZAOSOCIAL";
		}
	}

	/* Returns only top entities (vendedores, produtos...), grouping others in one DataProvider */
	private Map<Long, DataProviderGOL> topEntities(Map<Long, DataProviderGOL> result, int topEntities) {
		// Ranks on the "total" column that processResultSet writes, with no cost or margin
		// columns.
		return topEntities(result, topEntities, null, false);
	}

	/* Returns only top entities (vendedores, produtos...), grouping others in one DataProvider */
	private Map<Long, DataProviderGOL> topEntities(Map<Long, DataProviderGOL> result, int topEntities,
			String columnName, boolean extraColumns) {
		// Callers of the four-argument form that pass null rank on "total". The general methods
		// pass VALORVENDA, because their rows have no "total".
		if (columnName == null) {
			columnName = "total";
		}

		// Nothing changes unless the data is consolidated or forceTopEntities is set, and the
		// count is positive. A count of 0 keeps every entry and adds no OUTROS.
		if ((usaTabelaConsolidada || forceTopEntities) 
				&& topEntities > 0) {
			// The map is replaced by a new LinkedHashMap in descending order, so the iteration
			// below meets entries by rank. Removing from it does not touch the caller's map.
			result = sortByValue(result, columnName);

			int count = 0;
			BigDecimal totalOutros = BigDecimal.ZERO;
			BigDecimal totalPercOutros = BigDecimal.ZERO;
			
			BigDecimal totalCustoGerOutros = BigDecimal.ZERO;
			BigDecimal totalCustoVarOutros = BigDecimal.ZERO;
			BigDecimal totalMcOutros = BigDecimal.ZERO;
			BigDecimal totalLucroOutros = BigDecimal.ZERO;
			
			DataProviderGOL dataProviderOutros = new DataProviderGOL(DESC_OUTROS);

			// count is raised before the test, so the first topEntities entries are kept. With a
			// limit of 3 and 5 entries, entries 4 and 5 are summed into OUTROS and removed.
			for (Iterator<Map.Entry<Long, DataProviderGOL>> i = result.entrySet().iterator(); i.hasNext();) {
				count++;
				DataProviderGOL value = i.next().getValue();

				if (count > topEntities) {
					// percTotal is added only when the ranked column is present, so the grouped
					// share stays consistent with the grouped total.
					if (value.getColumnValueMap().get(columnName) != null) {
						totalOutros = totalOutros.add((BigDecimal) value.getColumnValueMap().get(columnName));
						if (value.getColumnValueMap().get("percTotal") != null) {
							totalPercOutros = totalPercOutros.add((BigDecimal) value.getColumnValueMap().get("percTotal"));
						}
					}
					// The cost, margin and profit sums are built only when the caller's rows carry
					// these columns, which the general methods do.
					if(extraColumns){
						if(value.getColumnValueMap().get("CUSTOGERENCIAL") != null) {
							totalCustoGerOutros = totalCustoGerOutros.add((BigDecimal) value.getColumnValueMap().get("CUSTOGERENCIAL"));
						}
						if(value.getColumnValueMap().get("CUSTOVARIAVEL") != null) {
							totalCustoVarOutros = totalCustoVarOutros.add((BigDecimal) value.getColumnValueMap().get("CUSTOVARIAVEL"));
						}
						if(value.getColumnValueMap().get("MARGEMCONTRIB") != null) {
							totalMcOutros = totalMcOutros.add((BigDecimal) value.getColumnValueMap().get("MARGEMCONTRIB"));
						}
						if(value.getColumnValueMap().get("LUCRO") != null) {
							totalLucroOutros = totalLucroOutros.add((BigDecimal) value.getColumnValueMap().get("LUCRO"));
						}
					}
					Map<String, BigDecimal> columnValueMap = value.getColumnValueMap();
					// Only six-digit keys are summed month by month. These are the month columns
					// that processResultSet takes from ANOMES. Keys such as "total" or "percTotal"
					// are skipped, because they are handled above.
					for (String anoMes : columnValueMap.keySet()) {
						if (anoMes.matches("\\d{6}")) {
							if (dataProviderOutros.getColumnValueMap().get(anoMes) == null) {
								dataProviderOutros.putColumn(anoMes, BigDecimal.ZERO);
							}
							dataProviderOutros.putColumn(anoMes,
									((BigDecimal) dataProviderOutros.getColumnValueMap().get(anoMes))
											.add((BigDecimal) columnValueMap.get(anoMes)));
						}

					}

					// Removing through the iterator is needed here. Removing through the map would
					// break the ongoing iteration.
					i.remove();
				}
			}
			// The OUTROS entry is always added when this branch runs, even when no entry passed
			// the limit. In that case its totals are zero.
			dataProviderOutros.getColumnValueMap().put(columnName, totalOutros);
			dataProviderOutros.getColumnValueMap().put("percTotal", totalPercOutros);
			if(extraColumns){
				dataProviderOutros.getColumnValueMap().put("CUSTOGERENCIAL", totalCustoGerOutros);
				dataProviderOutros.getColumnValueMap().put("CUSTOVARIAVEL", totalCustoVarOutros);
				dataProviderOutros.getColumnValueMap().put("MARGEMCONTRIB", totalMcOutros);
				dataProviderOutros.getColumnValueMap().put("LUCRO", totalLucroOutros);
				BigDecimal cem = BigDecimalUtil.CEM_VALUE;
				BigDecimal percMc = BigDecimal.ZERO;
				BigDecimal percLucro = BigDecimal.ZERO;
				if(totalOutros.compareTo(BigDecimal.ZERO) != 0) {
					// The percentages use the grouped sales total as it is, with its sign. For
					// example, a margin of 30 over sales of 200 gives 15.00. A zero total leaves
					// both at 0.
					percMc = totalMcOutros.multiply(cem).divide(totalOutros, 2, RoundingMode.HALF_UP);
					percLucro = totalLucroOutros.multiply(cem).divide(totalOutros, 2, RoundingMode.HALF_UP);
				}

				dataProviderOutros.getColumnValueMap().put("%LUCRO", percLucro);
				dataProviderOutros.getColumnValueMap().put("%MARGEMCONTRIB", percMc);
			}
			// The entry is added last, so the LinkedHashMap yields it after the ranked entries.
			// Its key is 999999.
			result.put(Long.valueOf(COD_OUTROS.longValue()), dataProviderOutros);
		}

		return result;
	}

	/**
	 * Sorts entries by the given column in descending order and returns them in a LinkedHashMap
	 * that keeps that order. An entry with no value, or with no data provider, goes after those
	 * that have one. For example, with A at 100 and B at 300 the order is B, A.
	 */
	public static Map<Long, DataProviderGOL> sortByValue(Map<Long, DataProviderGOL> map, final String column) {

		List<Map.Entry<Long, DataProviderGOL>> list = new LinkedList<Map.Entry<Long, DataProviderGOL>>(map.entrySet());

		Collections.sort(list, new Comparator<Map.Entry<Long, DataProviderGOL>>() {
			@Override
			public int compare(Map.Entry<Long, DataProviderGOL> o1, Map.Entry<Long, DataProviderGOL> o2) {
				DataProviderGOL dpA = o1.getValue();
				DataProviderGOL dpB = o2.getValue();
				if (dpB == null || dpB.getColumnValueMap().get(column) == null) {
					return 1;
				} else if (dpA == null || dpA.getColumnValueMap().get(column) == null) {
					return -1;
				}

				BigDecimal totalA = (BigDecimal) dpA.getColumnValueMap().get(column);
				BigDecimal totalB = (BigDecimal) dpB.getColumnValueMap().get(column);
				int cmp = totalA.compareTo(totalB);
				if (cmp == 0) {
					// desempate pela chave, mantendo o "outros" (999999) depois dos demais
					return (int) (o1.getKey() - o2.getKey());
				} else {
					// A positive cmp means A is larger, so it is negated to put A first.
					return -1 * cmp;
				}
			}
		});

		Map<Long, DataProviderGOL> result = new LinkedHashMap<Long, DataProviderGOL>();
		for (Map.Entry<Long, DataProviderGOL> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Same flow as getVendasParceiroFaturamento but folds MARGEMCONTRIB instead of the sales
	 * value.
	 */
	public Map<Long, DataProviderGOL> getVendasParceiroMC(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			NativeSql sql = VendasGadgetHelper.getVendasParceiroMargemContribuicao(jdbc, codUsu,
					dtIni, dtFim, this.filtersGOL);
			rs = sql.executeQuery();
			result = new HashMap<Long, DataProviderGOL>();
			processResultSet("CODPARC", "ANOMES", "MARGEMCONTRIB", "Parceiro", getLabelParceiro(), result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdParceiros());
	}

	/**
	 * Same flow again, folding LUCRO. The cut uses the partner count from config.
	 */
	public Map<Long, DataProviderGOL> getVendasParceiroLucro(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			NativeSql sql = VendasGadgetHelper.getVendasParceiroLucro(jdbc, codUsu,
					dtIni, dtFim, this.filtersGOL);
			rs = sql.executeQuery();
			result = new HashMap<Long, DataProviderGOL>();
			processResultSet("CODPARC", "ANOMES", "LUCRO", "Parceiro", getLabelParceiro(), result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdParceiros());
	}

	/**
	 * Folds rows of (code, month, value) into one DataProviderGOL per code. Rows with the same
	 * code and month are added together. For example, rows (10, "202401", 5), (10, "202401", 3)
	 * and (20, "202402", 2) give code 10 a month value and total of 8 with percTotal 80, and code
	 * 20 a total of 2 with percTotal 20.
	 */
	private void processResultSet(String columnKey1, String columnKey2, String columnValue,
			String entityName, String descColumnName, Map<Long, DataProviderGOL> result, ResultSet rs, boolean isVendaProduto)
			throws Exception {
		Map<Long, BigDecimal> totalPorKey1 = new HashMap<Long, BigDecimal>();
		BigDecimal totalGeral = BigDecimal.ZERO;

		while (rs.next()) {
			Long key1 = rs.getLong(columnKey1);
			String key2 = rs.getString(columnKey2);
			BigDecimal value = rs.getBigDecimal(columnValue);

			// The first row of a code creates the provider. When consolidated, the description
			// column is read from that row. Otherwise the column name itself is passed, and
			// DataProviderGOL treats it as the attribute to read from the entity.
			if (result.get(key1) == null) {
				DataProviderGOL dataProvider = new DataProviderGOL(key1, entityName,
						usaTabelaConsolidada ? rs.getString(descColumnName) : descColumnName);

				result.put(key1, dataProvider);

				totalPorKey1.put(key1, BigDecimal.ZERO);

				// Brand and complement are read only from the first row of each code, and null
				// becomes an empty string.
				if (isVendaProduto) {
					String marca = rs.getString("MARCA") != null ? rs.getString("MARCA") : "";
					String complemento = rs.getString("COMPLDESC") != null ? rs.getString("COMPLDESC") : "";

					dataProvider.setMarca(marca);
					dataProvider.setComplemento(complemento);
				}
			}

			// A month key is created at zero so the addition below also works for the first row of
			// that month.
			if(result.get(key1).getColumnValueMap().get(key2) == null){
				result.get(key1).putColumn(key2, BigDecimal.ZERO);
			}
			BigDecimal totalKey2 = ((BigDecimal)result.get(key1).getColumnValueMap().get(key2)).add(value);
			result.get(key1).putColumn(key2, totalKey2);
			
			totalGeral = totalGeral.add(value);

			BigDecimal totalPorKey1Novo = ((BigDecimal) totalPorKey1.get(key1)).add(value);
			totalPorKey1.put(key1, totalPorKey1Novo);
		}

		// The grand total is known only after every row is read, so the total and share of each
		// code are written in a second pass.
		for (Long key1 : result.keySet()) {
			BigDecimal totalKey1 = (BigDecimal) totalPorKey1.get(key1);

			result.get(key1).putColumn("total", totalKey1);
			result.get(key1).putColumn("percTotal", getPercentage(totalKey1, totalGeral));
		}
	}

	/**
	 * Folds rows per sub-type code into a plain map of month to value, where each value is the
	 * value column minus the column to subtract, if one is given. For example, TOTAL 100 with
	 * TOTALITENSTERC 30 stores 70. A later row for the same sub-type and month replaces the month
	 * value instead of adding to it, while the sub-type total and the grand total still add every
	 * row.
	 */
	private void processResultSetVendasSubtipo(String columnKey1, String columnKey2, String columnValue, String columnValueToSubtract,
											   Map<Integer, Map<String, BigDecimal>> result, ResultSet rs) throws Exception {

		BigDecimal totalGeral = BigDecimal.ZERO;
		Map<Integer, BigDecimal> totalPorSubtipo = new HashMap<Integer, BigDecimal>();

		while (rs.next()) {
			Integer key1 = rs.getInt(columnKey1);
			String key2 = rs.getString(columnKey2);
			BigDecimal value = rs.getBigDecimal(columnValue);

			BigDecimal valueToSubtract = BigDecimal.ZERO;
			// With no column to subtract, zero is subtracted and the raw value is kept.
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

		// Totals and shares are written after the loop, once the grand total is final, like in
		// processResultSet.
		for (Integer subtipo : result.keySet()) {
			BigDecimal totalSubtipo = (BigDecimal) totalPorSubtipo.get(subtipo);

			result.get(subtipo).put("total", totalSubtipo);
			result.get(subtipo).put("percTotal", getPercentage(totalSubtipo, totalGeral));
		}

	}

	/**
	 * Multi-column fold without the brand and complement fields.
	 */
	private void processResultSet(String columnKey1, String[] columnValues,
			String entityName, String descColumnName, Map<Long, DataProviderGOL> result, ResultSet rs) throws Exception {
		processResultSet(columnKey1, columnValues, entityName, descColumnName, result, rs, false);
	}
	
	/**
	 * Each row becomes one provider holding every listed column, with no month key. When a code
	 * repeats, add() sums only the columns that are non-null in both. A column that is null on the
	 * first row of a code stays null.
	 */
	private void processResultSet(String columnKey1, String[] columnValues,
			String entityName, String descColumnName, Map<Long, DataProviderGOL> result, ResultSet rs, boolean isVendaProduto) throws Exception {
		while (rs.next()) {
			Long key1 = rs.getLong(columnKey1);
			DataProviderGOL dataProvider = new DataProviderGOL(key1, entityName,
					usaTabelaConsolidada ? rs.getString(descColumnName) : descColumnName);

			for (String column : columnValues) {
				dataProvider.putColumn(column, rs.getBigDecimal(column));
			}
			
			if (isVendaProduto) {
				String marca = rs.getString("MARCA") != null ? rs.getString("MARCA") : "";
				String complemento = rs.getString("COMPLDESC") != null ? rs.getString("COMPLDESC") : "";

				dataProvider.setMarca(marca);
				dataProvider.setComplemento(complemento);
			}

			if(result.get(key1) == null){
				result.put(key1, dataProvider);
			}else{
				result.get(key1).add(dataProvider);
			}
		}
	}

	/**
	 * Same accumulation as the eight-argument fold, without brand fields, but with its own rule
	 * for the description. The row column is read only when the data is consolidated and grouped
	 * by seller. In every other case the column name is passed on to DataProviderGOL.
	 */
	private void processResultSet(String columnKey1, String columnKey2, String columnValue,
			String entityName, String descColumnName, Map<Long, DataProviderGOL> result, ResultSet rs) throws Exception {

		BigDecimal totalGeral = BigDecimal.ZERO;
		Map<Long, BigDecimal> totalPorKey1 = new HashMap<Long, BigDecimal>();

		while (rs.next()) {
			Long key1 = rs.getLong(columnKey1);
			String key2 = rs.getString(columnKey2);
			BigDecimal value = rs.getBigDecimal(columnValue);

			if (result.get(key1) == null) {
				result.put(key1,
						new DataProviderGOL(key1, entityName,
								(usaTabelaConsolidada && !filtersGOL.isAgrupamentoPorVendedor()
								|| !usaTabelaConsolidada) ? descColumnName
								: rs.getString(descColumnName)));

				totalPorKey1.put(key1, BigDecimal.ZERO);
			}

			totalGeral = totalGeral.add(value);

			BigDecimal totalPorKey1Novo = ((BigDecimal) totalPorKey1.get(key1)).add(value);
			totalPorKey1.put(key1, totalPorKey1Novo);

			// The first value of a month is stored as it is, and later values for that month are
			// added to it.
			if(result.get(key1).getColumnValueMap().get(key2) == null)
				result.get(key1).putColumn(key2, value);
			else{
				BigDecimal valueAnt = (BigDecimal)result.get(key1).getColumnValueMap().get(key2);
				result.get(key1).putColumn(key2, valueAnt.add(value));
			}
		}

		// Writes "total" and the share of the grand total for every code, after all rows are read.
		for (Long codigoEntity : result.keySet()) {
			BigDecimal totalKey1 = (BigDecimal) totalPorKey1.get(codigoEntity);

			result.get(codigoEntity).putColumn("total", totalKey1);
			result.get(codigoEntity).putColumn("percTotal", getPercentage(totalKey1, totalGeral));
		}
	}

	/**
	 * Builds the invoice list behind one seller row of the grid. The OUTROS code switches to the
	 * query that excludes the top sellers. Any other code filters on that seller or manager. The
	 * ResultSet is closed even when building the element fails.
	 */
	public Element getNotasVendasVendedor(Timestamp dtIni, Timestamp dtFim,
			BigDecimal codigo) throws Exception {
		ResultSet rs = null;
		Element notasElem = null;

		try {
			NativeSql sql = null;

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
	 * Builds one NOTA element per row. The partner name follows the same parameter as
	 * getLabelParceiro, with < and > replaced by &lsaquo; and &rsaquo;. Null columns written
	 * through setAttribute become empty strings.
	 */
	public static Element buildDetalhesNotasVendas(ResultSet rs) throws Exception {
		// Every row becomes one NOTA child, in the order of the query.
		Element notasElem = new Element("NOTAS");

		// The parameter is read once per call, not once per row. Zero selects NOMEPARC, and any
		// other value, or null, selects RAZAOSOCIAL, like getLabelParceiro.
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter
				.getParameter("fin.apresenta.nome.ou.razao.social");
		String parceiroNormalized = null;

		while (rs.next()) {
			Element nota = new Element("NOTA");

			if (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0) {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("NOMEPARC"))
						.replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			} else {
				parceiroNormalized = StringUtils.getNullAsEmpty(rs.getString("RAZAOSOCIAL"))
						.replaceAll("<", "&lsaquo;").replaceAll(">", "&rsaquo;");
			}

			// These four columns are set directly, without the empty-string fallback of the
			// helper.
			nota.setAttribute("nuNota", rs.getString("NUNOTA"));
			nota.setAttribute("numNota", rs.getString("NUMNOTA"));
			nota.setAttribute("valor", rs.getString("VLRNOTA"));
			nota.setAttribute("valorRetido", rs.getString("VLRRETIDO"));
			// When the query has no such column, getString throws and the attribute is left out,
			// while the rest of the row is still written.
			try {
				nota.setAttribute("valorFatPersonalizado", rs.getString("VLRFATPERSONALIZADO"));
			} catch (Exception e) {
				// Coluna opcional.
			}
			setAttribute("vlrDescTot", rs.getString("VLRDESCTOT"), nota);
			setAttribute("ordemCarga", rs.getString("ORDEMCARGA"), nota);
			setAttribute("codEmp", rs.getString("CODEMP"), nota);
			setAttribute("codEmpOc", rs.getString("CODEMPOC"), nota);
			// The movement type code is turned into its description before it is stored.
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
			// The negotiation date is formatted through TimeUtils.formataDDMMYYYY instead of being
			// stored as a raw timestamp.
			setAttribute("data", TimeUtils.formataDDMMYYYY(rs.getDate("DTNEG")), nota);
			setAttribute("pesoTotal", rs.getString("PESOTOTAL"), nota);
			setAttribute("m3Total", rs.getString("M3TOTAL"), nota);
			setAttribute("qtdItem", rs.getString("QTDITEM"), nota);
			

			notasElem.addContent(nota);
		}

		return notasElem;
	}
	
	/**
	 * Writes an empty string for a null value, so every listed attribute appears on the element.
	 */
	private static void setAttribute(String attribute, String value, Element nota)
			throws SQLException {
		if (value != null)
			nota.setAttribute(attribute, value);
		else
			nota.setAttribute(attribute, "");
	}

	/**
	 * Builds, but does not run, the invoice query for one seller or manager code, or for all
	 * sellers when the code is null. Order matters: the date placeholder is filled before the date
	 * bounds, the filters are added before the GROUP BY is appended, and the SOMA_OUTROS tag is
	 * removed last, so it also takes effect inside that GROUP BY.
	 */
	public NativeSql getNotasVendasPorVendedor(Timestamp dtInicio, Timestamp dtFim,
			BigDecimal codigoVendedor) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queGridNotasVendGOL2.sql");

		// The NOVO_GOL_DETALHES part is switched on whenever filters exist.
		if (this.filtersGOL != null) {
			sql.removeSQLComment("NOVO_GOL_DETALHES");
		}

		if (this.config != null && usaTabelaConsolidada) {
			if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.ONE) == 0)
				sql.removeSQLComment("FAT_SEM_IPI_ICMS");
			else if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.valueOf(2)) == 0)
				sql.removeSQLComment("FAT_LIQUIDO");
		} else {
			BigDecimal paramFatPersonalizado = (BigDecimal) MGECoreParameter
					.getParameter("com.gol.faturamento.personalizado");
			if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0)
				sql.removeSQLComment("FAT_SEM_IPI_ICMS");
			else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0)
				sql.removeSQLComment("FAT_LIQUIDO");
		}

		Boolean paramConsKitTop = MGECoreParameter.getParameterAsBoolean("com.gol.considera.tipoimpkit.tgftop");
		if (paramConsKitTop)
			sql.removeSQLComment("PARAM-CONSKITTOPGOL-TRUE");
		else
			sql.removeSQLComment("PARAM-CONSKITTOPGOL-FALSE");

		String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda());
		String dataDevVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda());
		// Unlike the grid query, the CASE is wrapped in parentheses here, because it is followed
		// directly by comparison operators below.
		String dateExpression = "(CASE WHEN TGFTOP.GOLDEV = -1 THEN " + dataDevVenda + " ELSE " + dataVenda + " END)";
		StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", dateExpression, sql.getSqlBuf());

		// These bounds apply to the combined date, in addition to the per-branch date windows that
		// adicionarFiltrosGOL adds.
		sql.appendSql(" AND ").appendSql(dateExpression).appendSql(" >= :DTINI");
		sql.appendSql(" AND ").appendSql(dateExpression).appendSql(" <= :DTFIM");

		if (codigoVendedor != null) {
			// The filter column follows the same grouping choice as getVendasPorVendedor, so a
			// clicked row matches the invoices listed. filtersGOL must not be null when a code is
			// given.
			if (this.filtersGOL.isAgrupamentoPorVendedor()) {
				sql.appendSql(" AND TGFVEN.CODVEND = :VENDEDOR");
			} else {
				sql.appendSql(" AND TGFVEN.CODGER = :VENDEDOR");
			}
		}

		adicionarFiltrosGOL(sql);

		if(this.config.isVendedorItem())
			StringUtils.replaceString("TGFCAB.CODVEND", "ITE.CODVEND", sql.getSqlBuf());
		
		// DISTINCT is switched on only for this invoice-level query.
		sql.removeSQLComment("DISTINCT");
		sql.setNamedParameter("DTINI", dtInicio);
		sql.setNamedParameter("DTFIM", dtFim);

		if (codigoVendedor != null) {
			sql.setNamedParameter("VENDEDOR", codigoVendedor);
		}

		// The GROUP BY lists every selected invoice column. VLROUTROS sits inside the SOMA_OUTROS
		// comment and is grouped only when that tag is removed below.
		sql.appendSql(
				" GROUP BY TGFCAB.NUNOTA, TGFCAB.NUMNOTA, TGFCAB.DTNEG,TGFCAB.VLRNOTA, "
						+ "/*SOMA_OUTROS TGFCAB.VLROUTROS, SOMA_OUTROS*/ "
						+ "TGFTOP.GOLDEV,IRFRETIDO , VLRINSS , VLRIRF , ISSRETIDO, TGFCAB.VLRISS,"
						+ "TGFCAB.VLRDESCTOT, TGFCAB.ORDEMCARGA, TSIEMP.CODEMP, TGFCAB.TIPMOV,"
						+ "TSIEMP.NOMEFANTASIA, TGFTOP.CODTIPOPER,TGFTOP.DESCROPER,TGFTPV.DESCRTIPVENDA, "
						+ "TGFVEN.CODVEND,TGFVEN.APELIDO,TGFPAR.CODPARC,TGFPAR.NOMEPARC,TGFPAR.RAZAOSOCIAL,"
						+ "TGFCAB.CODEMP,TGFTPV.CODTIPVENDA");

		// This runs after the GROUP BY append, so the tagged column is switched on both in the
		// loaded query and in the appended text.
		if (config.isSomaOutros()) {
			sql.removeSQLComment("SOMA_OUTROS");
		}
		return sql;
	}

	/**
	 * Builds the invoice query behind the OUTROS seller row. It filters on the sales date column
	 * only, does not set the kit tags, and does not swap in the item seller.
	 */
	public NativeSql getNotasVendasOutrosVendedores(Timestamp dtInicio, Timestamp dtFim)
			throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queGridNotasVendGOL2.sql");

		if (this.filtersGOL != null) {
			sql.removeSQLComment("NOVO_GOL_DETALHES");
		}

		if (this.config != null && usaTabelaConsolidada) {
			if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.ONE) == 0)
				sql.removeSQLComment("FAT_SEM_IPI_ICMS");
			else if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.valueOf(2)) == 0)
				sql.removeSQLComment("FAT_LIQUIDO");
		} else {
			BigDecimal paramFatPersonalizado = (BigDecimal) MGECoreParameter
					.getParameter("com.gol.faturamento.personalizado");
			if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0)
				sql.removeSQLComment("FAT_SEM_IPI_ICMS");
			else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0)
				sql.removeSQLComment("FAT_LIQUIDO");
		}

		String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda());
		StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", dataVenda, sql.getSqlBuf());
		sql.appendSql(" AND ").appendSql(dataVenda).appendSql(" >= :DTINI");
		sql.appendSql(" AND ").appendSql(dataVenda).appendSql(" <= :DTFIM");

		adicionarFiltrosGOL(sql);

		sql.removeSQLComment("DISTINCT");
		sql.setNamedParameter("DTINI", dtInicio);
		sql.setNamedParameter("DTFIM", dtFim);

		// Excludes the sellers that fill the top list, through a NOT IN clause. When the
		// configured seller count is 0, there is no list and no exclusion is added.
		Collection<BigDecimal> vendedores = getVendedores(dtInicio, dtFim);
		if (vendedores != null) {
			sql.appendSql(" AND (").appendSql(SQLUtils.buildINClauseByValues("TGFCAB.CODVEND NOT", vendedores));
			sql.appendSql(")");
		}

		// Same GROUP BY as getNotasVendasPorVendedor, so both invoice queries return the same
		// columns to buildDetalhesNotasVendas.
		sql.appendSql(
				" GROUP BY TGFCAB.NUNOTA, TGFCAB.NUMNOTA, TGFCAB.DTNEG,TGFCAB.VLRNOTA, "
						+ "/*SOMA_OUTROS TGFCAB.VLROUTROS, SOMA_OUTROS*/ "
						+ "TGFTOP.GOLDEV,IRFRETIDO , VLRINSS , VLRIRF , ISSRETIDO, TGFCAB.VLRISS,"
						+ "TGFCAB.VLRDESCTOT, TGFCAB.ORDEMCARGA, TSIEMP.CODEMP, TGFCAB.TIPMOV,"
						+ "TSIEMP.NOMEFANTASIA, TGFTOP.CODTIPOPER,TGFTOP.DESCROPER,TGFTPV.DESCRTIPVENDA, "
						+ "TGFVEN.CODVEND,TGFVEN.APELIDO,TGFPAR.CODPARC,TGFPAR.NOMEPARC,TGFPAR.RAZAOSOCIAL,"
						+ "TGFCAB.CODEMP,TGFTPV.CODTIPVENDA");

		if (config.isSomaOutros()) {
			sql.removeSQLComment("SOMA_OUTROS");
		}

		return sql;
	}

	/**
	 * Runs the top-seller query and collects the first column of each row, which is the seller
	 * code. Returns null when loadQueVendedores returns null.
	 */
	private Collection<BigDecimal> getVendedores(Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = loadQueVendedores();

		if (sql == null)
			return null;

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
	 * Returns null when the configured seller count is 0. Otherwise it turns the grid query into a
	 * ranking by seller alone. The month expression becomes the constant 0, so there is no split
	 * by month, the row limit keeps the first N rows, and ORDER BY TOTAL DESC makes those the
	 * highest sellers. filtersGOL must not be null here.
	 */
	private NativeSql loadQueVendedores() throws Exception {
		if (this.config.getParamQtdVendedores() == 0)
			return null;

		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queGridVendGOL.sql");
		StringUtils.replaceString("yearMonth(/* ${TIPO_DATA_VENDA} */) AS MES", "0", sql.getSqlBuf());
		
		if(MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")){
			StringUtils.replaceString("VCA.INDITENS", "VCA.INDITENSBRUTO", sql.getSqlBuf(), true);
		}
		
		// The same item join and alias as getVendasPorVendedor, so the ranking counts the same
		// rows as the grid.
		filtersGOL.setFazJoinComTGFITE(true);
		filtersGOL.addJoinProduto(sql);
		filtersGOL.addTableAlias("TGFITE", "ITE");
		
		adicionarFiltrosGOL(sql);
		sql.setMaxRows(this.config.getParamQtdVendedores());
		sql.appendSql(" GROUP BY TGFCAB.CODVEND ORDER BY TOTAL DESC");
		return sql;
	}

	/**
	 * Lists the items of one invoice, skipping items whose USOPROD is 'D', in sequence order. The
	 * net unit value is the net total divided by the quantity, computed in float. For example, 150
	 * over 4 gives 37.5. A zero quantity gives "0" instead of a division.
	 */
	public Element getProdutosNota(BigDecimal nuNota) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queGridProdutos.sql");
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
				setAttribute("qtdNeg",rs.getString("QTDNEG"), produto);
				setAttribute("codProd",rs.getString("CODPROD"), produto);
				setAttribute("descrProd",rs.getString("DESCRPROD"), produto);
				setAttribute("complDesc",rs.getString("COMPLDESC"), produto);
				setAttribute("marca",rs.getString("MARCA"), produto);
				setAttribute("sequencia",rs.getString("SEQUENCIA"), produto);
				setAttribute("decVlr",rs.getString("DECVLR"), produto);
				setAttribute("pesoBruto",rs.getString("PESOBRUTO"), produto);
				setAttribute("m3",rs.getString("M3"), produto);
				setAttribute("referencia",rs.getString("REFERENCIA"), produto);
				setAttribute("vlrDesc",rs.getString("VLRDESC"), produto);
				setAttribute("controle",rs.getString("CONTROLE"), produto);
				setAttribute("qtdEntregue",rs.getString("QTDENTREGUE"), produto);
				setAttribute("vlrUnit",rs.getString("VLRUNIT"), produto);
				setAttribute("vlrTot",rs.getString("VLRTOT"), produto);
				setAttribute("descrVol",rs.getString("DESCRVOL"), produto);
				setAttribute("vlrTotLiq",rs.getString("VLRTOTLIQ"), produto);
				
				if (rs.getFloat("qtdNeg") == 0) {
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
	 * Appends the common WHERE conditions: joins the state and partner tables if their names are
	 * missing, adds the dashboard filters, then adds a product filter and two date-bounded
	 * branches, one for returns and one for sales, each with its own configured filter. Last comes
	 * the certification filter for the user. The caller must bind :DTINI and :DTFIM. The product
	 * filter refers to alias ITE.
	 */
	private void adicionarFiltrosGOL(NativeSql sql) throws Exception {
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");
		manualAlias.put("Vendedor", "TGFVEN");
		manualAlias.put("Produto", "TGFPRO");

		// The check is a plain substring search over the whole SQL text, so any mention of the
		// table name, even in a comment, skips the join.
		if (!sql.getSqlBuf().toString().contains("TSICID"))
			filtersGOL.addJoinEstado(sql);

		if (!sql.getSqlBuf().toString().contains("TGFPAR"))
			filtersGOL.addJoinParceiro(sql);

		filtersGOL.addWhere(sql.getSqlBuf(), null, false, true);

		EntityDAO.CompiledCriteria filtroDevVendas = this.config.loadFilter("_filtro.devVendas", manualAlias);
		EntityDAO.CompiledCriteria filtroVendas = this.config.loadFilter("_filtro.vendas", manualAlias);
		EntityDAO.CompiledCriteria filtroProduto = this.config.loadFilter("_filtro.produtos", manualAlias);

		// When both the returns filter and the sales filter have FROM parts, aliases listed in
		// both are dropped from the returns filter. For example, ",A,B" and ",B,C" leave the
		// returns filter with ",A", and the sales filter keeps B. The first character is cut
		// before splitting on commas, and the rebuilt list is sorted with a leading comma on each
		// alias.
		if (filtroDevVendas != null && filtroVendas != null && filtroDevVendas.getFrom() != null && filtroVendas.getFrom() != null) {
			StringBuffer fromFiltroDevVendas = new StringBuffer(filtroDevVendas.getFrom());
			StringBuffer fromFiltroVendas = new StringBuffer(filtroVendas.getFrom());

			ArrayList<String> aliasesDevVendas = new ArrayList<String>(
					Arrays.asList(fromFiltroDevVendas.substring(1, filtroDevVendas.getFrom().length()).split(",")));
			ArrayList<String> aliasesVendas = new ArrayList<String>(
					Arrays.asList(fromFiltroVendas.substring(1, filtroVendas.getFrom().length()).split(",")));
			ArrayList<String> aliasesDuplicates = new ArrayList<String>();

			Collections.sort(aliasesDevVendas);
			Collections.sort(aliasesVendas);

			for (String alias : aliasesDevVendas)
				for (String aliasV : aliasesVendas)
					if (alias.equals(aliasV)) {
						aliasesDuplicates.add(alias);
						break;
					}

			if (aliasesDuplicates.size() > 0) {
				for (String alias : aliasesDuplicates)
					aliasesDevVendas.remove(alias);
				
				fromFiltroDevVendas.setLength(0);//Limpa a variavel
				for (String alias : aliasesDevVendas)
					fromFiltroDevVendas.append(",").append(alias);

				filtroDevVendas.setFrom(fromFiltroDevVendas.toString());
			}
		}

		// The product filter is checked through EXISTS on the item's product, so it does not add
		// product rows to the main join.
		if (filtroProduto != null) {
			sql.appendSql(" AND EXISTS (SELECT 1 FROM TGFPRO WHERE ITE.CODPROD=TGFPRO.CODPROD AND " + filtroProduto.getWhere() + ")");
		}

		// Rows with GOLDEV = -1 must fall in the period by the returns date, and rows with GOLDEV
		// = 1 by the sales date. A row with any other GOLDEV matches neither branch and is
		// excluded.
		sql.appendSql(" AND (");

		sql.appendSql(" (TGFTOP.GOLDEV = -1");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda())).appendSql(" >= :DTINI");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda())).appendSql(" <= :DTFIM");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVendas);
		sql.appendSql(")");

		sql.appendSql(" OR ");

		sql.appendSql(" (TGFTOP.GOLDEV = 1");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" >= :DTINI");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" <= :DTFIM");
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVendas);
		sql.appendSql(")");

		sql.appendSql(")");

		// The certification filter is always added last, using TGFCAB and the user from config.
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());
	}

	/**
	 * Switches on TOTALITENSTERC and subtracts it from TOTAL for each sub-type and month. The
	 * result maps the sub-type code to months plus "total" and "percTotal".
	 */
	public Map<Integer, Map<String, BigDecimal>> getVendasSubTipo(BigDecimal codUsu, Timestamp dtIni, Timestamp dtFim)
			throws Exception {
		NativeSql sql = VendasGadgetHelper.getVendasSubTipoPorMes(jdbc, codUsu, dtIni, dtFim, this.filtersGOL);
		sql.removeSQLComment("TOTALITENSTERC");
		ResultSet rs = sql.executeQuery();
		Map<Integer, Map<String, BigDecimal>> result = new HashMap<Integer, Map<String, BigDecimal>>();
		processResultSetVendasSubtipo("SUBTIPOVENDA", "ANOMES", "TOTAL", "TOTALITENSTERC", result, rs);

		return result;
	}

	/**
	 * Used for the consolidated seller grid. The VendasHelper query is grouped by month, and the
	 * key column is CODVEND only for consolidated data grouped by seller. Otherwise it is CODGER.
	 */
	public Map<Long, DataProviderGOL> getVendasVendedorFaturamento(
			Timestamp dtIni, Timestamp dtFim) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			VendasHelper helper = new VendasHelper(jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasVendedorFaturamento(dtIni, dtFim);
			rs = sql.executeQuery();
			result = new HashMap<Long, DataProviderGOL>();
			String columnCodigo = filtersGOL.isUsaTabelaConsolidada() && filtersGOL.isAgrupamentoPorVendedor() ? "CODVEND" : "CODGER";
			processResultSet(columnCodigo, "ANOMES", "VALORVENDA", "Vendedor", "APELIDO", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getParamQtdVendedores());
	}
	
	public Map<Long, DataProviderGOL> getVendasPorVendedorMC(Timestamp dtIni,
			Timestamp dtFim) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			VendasHelper helper = new VendasHelper(jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasVendedorMargemContribuicao(dtIni, dtFim);
			rs = sql.executeQuery();
			result = new HashMap<Long, DataProviderGOL>();
			// The margin and profit queries choose the key the other way round: CODGER only for
			// consolidated data grouped by manager, and CODVEND in every other case.
			String columnCodigo = filtersGOL.isUsaTabelaConsolidada() && !filtersGOL.isAgrupamentoPorVendedor() ? "CODGER" : "CODVEND";
			processResultSet(columnCodigo, "ANOMES", "MARGEMCONTRIB", "Vendedor", "APELIDO", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		forceTopEntities = true;
		return topEntities(result, this.config.getParamQtdVendedores());
	}
	
	public Map<Long, DataProviderGOL> getVendasPorVendedorLucro(Timestamp dtIni,
			Timestamp dtFim) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			result = new HashMap<Long, DataProviderGOL>();
			VendasHelper helper = new VendasHelper(jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasVendedorLucro(dtIni, dtFim);
			rs = sql.executeQuery();
			String columnCodigo = filtersGOL.isUsaTabelaConsolidada() && !filtersGOL.isAgrupamentoPorVendedor() ? "CODGER" : "CODVEND";
			processResultSet(columnCodigo, "ANOMES", "LUCRO", "Vendedor", "APELIDO", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		forceTopEntities = true;
		return topEntities(result, this.config.getParamQtdVendedores());
	}
	
	/**
	 * One row per seller with sales, costs, margin, profit and fixed-cost share. Each row then
	 * gets margin and profit as a percentage of the absolute sales value, and ranking is by
	 * VALORVENDA.
	 */
	public Map<Long, DataProviderGOL> getVendasPorVendedorGeral(Timestamp dtIni,
			Timestamp dtFim) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			result = new HashMap<Long, DataProviderGOL>();
			
			VendasHelper helper = new VendasHelper(jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasVendedorGeralFaturamento(dtIni, dtFim);
			rs = sql.executeQuery();
			
			String[] camposGeral = {"VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO", "PARTCUSTOFIXO"};
			String columnCodigo = filtersGOL.isUsaTabelaConsolidada() && !filtersGOL.isAgrupamentoPorVendedor() ? "CODGER" : "CODVEND";
			processResultSet(columnCodigo, camposGeral, "Vendedor", "APELIDO", result, rs);
			
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			for (Long vendedor : result.keySet()) {
				Map<String, BigDecimal> columnValueMap = result.get(vendedor).getColumnValueMap();

				BigDecimal total = columnValueMap.get("VALORVENDA") == null ? BigDecimal.ZERO : columnValueMap.get("VALORVENDA");
				BigDecimal mc = columnValueMap.get("MARGEMCONTRIB") == null ? BigDecimal.ZERO : columnValueMap.get("MARGEMCONTRIB");
				BigDecimal lucro = columnValueMap.get("LUCRO") == null ? BigDecimal.ZERO : columnValueMap.get("LUCRO");

				// Rows with zero sales get no percentage columns. For other rows, for example with
				// sales of -200 and a margin of 30, %MARGEMCONTRIB is 30 × 100 / 200 = 15.00,
				// because the absolute value keeps the sign of the margin.
				if (total.doubleValue() != 0.0) {
					BigDecimal percMc = mc.multiply(cem).divide(total.abs(), 2, RoundingMode.HALF_UP);
					BigDecimal percLucro = lucro.multiply(cem).divide(total.abs(), 2, RoundingMode.HALF_UP);

					columnValueMap.put("%MARGEMCONTRIB", percMc);
					columnValueMap.put("%LUCRO", percLucro);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		forceTopEntities = true;
		return topEntities(result, this.config.getParamQtdVendedores(), "VALORVENDA", true);
	}
	
	/**
	 * Same as the seller version, but keyed by CODPARC with the partner label. It does not set
	 * forceTopEntities, so it is cut only when consolidated or after an earlier call set the flag.
	 */
	public Map<Long, DataProviderGOL> getVendasParceiroGeral(Timestamp dtIni,
			Timestamp dtFim) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			result = new HashMap<Long, DataProviderGOL>();
			
			VendasHelper helper = new VendasHelper(jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasParceiroGeralFaturamento(dtIni, dtFim);
			rs = sql.executeQuery();
			
			String[] camposGeral = {"VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO", "PARTCUSTOFIXO"};
			processResultSet("CODPARC", camposGeral, "Parceiro", getLabelParceiro(), result, rs);
			
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			for (Long parceiro : result.keySet()) {
				Map<String, BigDecimal> columnValueMap = result.get(parceiro).getColumnValueMap();

				BigDecimal total = columnValueMap.get("VALORVENDA") == null ? BigDecimal.ZERO : columnValueMap.get("VALORVENDA");
				BigDecimal mc = columnValueMap.get("MARGEMCONTRIB") == null ? BigDecimal.ZERO : columnValueMap.get("MARGEMCONTRIB");
				BigDecimal lucro = columnValueMap.get("LUCRO") == null ? BigDecimal.ZERO : columnValueMap.get("LUCRO");

				if (total.doubleValue() != 0.0) {
					BigDecimal percMc = mc.multiply(cem).divide(total.abs(), 2, RoundingMode.HALF_UP);
					BigDecimal percLucro = lucro.multiply(cem).divide(total.abs(), 2, RoundingMode.HALF_UP);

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
	 * The query comes from VendasHelper. Then the same billing tags are switched on as in the
	 * seller invoice query, before the shared element builder runs.
	 */
	public Element getNotasParceiroFaturamento(Timestamp dtIni, Timestamp dtFim,
			BigDecimal codParc) throws Exception {
		Element notasElem = null;
		ResultSet rs = null;

		try {
			VendasHelper helper = new VendasHelper(jdbc, this.config, this.filtersGOL);
			NativeSql sql = helper.getDetalhesNotasVendasParceiroFaturamento(dtIni, dtFim, codParc);
			if (this.config != null && usaTabelaConsolidada) {
				if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.ONE) == 0)
					sql.removeSQLComment("FAT_SEM_IPI_ICMS");
				else if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.valueOf(2)) == 0)
					sql.removeSQLComment("FAT_LIQUIDO");
			} else {
				BigDecimal paramFatPersonalizado = (BigDecimal) MGECoreParameter
						.getParameter("com.gol.faturamento.personalizado");
				if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0)
					sql.removeSQLComment("FAT_SEM_IPI_ICMS");
				else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0)
					sql.removeSQLComment("FAT_LIQUIDO");
			}
			rs = sql.executeQuery();
			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return notasElem;
	}

	/**
	 * Merges six telemarketing queries into one DataProviderGOL per seller code: partner counts,
	 * call counts, items sold, margin percentage on billing, and progress toward the goal for the
	 * last day and for the month so far. A seller found by any query gets a provider. Each
	 * ResultSet is closed right after its loop.
	 */
	public Map<Integer, DataProviderGOL> getVendasPorVendedorTelemarketing(
            Timestamp dtIni, Timestamp dtFim) throws Exception {
        Map<Integer, DataProviderGOL> result = new HashMap<Integer, DataProviderGOL>();
        
        NativeSql sql = null;
        ResultSet rs = null;
        
        // A 16-digit precision with half-up rounding keeps divisions that do not terminate, such
        // as 1/3, from throwing.
        MathContext mathCtx = new MathContext(16, RoundingMode.HALF_UP);
        VendasHelper helper = new VendasHelper(jdbc, this.config, this.filtersGOL);
        
        boolean showInativos = MGECoreParameter.getParameterAsBoolean("com.gol.vendas.parceiros.inativos.telemarketing");
        
        //Telemarketing vendas - PARCATIVO = 4,  PARCINATIVO = 5,  PARCNOVO = 6
        sql = helper.getVendasVendedorTelemarketingParceiros(dtIni, dtFim, showInativos);
        // The seller code is read as an int here, so it is widened to long when passed to
        // DataProviderGOL.
        rs = sql.executeQuery();
        while (rs.next()) {
            int vendedor = rs.getInt("CODVEND");
            int coluna = rs.getInt("TIPO");
            BigDecimal qtd = rs.getBigDecimal("QTD");
            
            if (!result.containsKey(vendedor)) {
                result.put(vendedor, new DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
            }
            
            DataProviderGOL dataProvider = result.get(vendedor);
            
            switch (coluna) {
            case VENDAS_VENDEDOR_COLUNA_PARCATIVO:
                dataProvider.putColumn("PARCATIVO", qtd);
                break;
                
            case VENDAS_VENDEDOR_COLUNA_PARCINATIVO:
                dataProvider.putColumn("PARCINATIVO", qtd);
                break;
                
            case VENDAS_VENDEDOR_COLUNA_PARCNOVO:
                dataProvider.putColumn("PARCNOVO", qtd);
                break;
            }
        }
        JdbcUtils.closeResultSet(rs);
        
        //Telemarketing vendas - ATIVA = 1,  RECEPTIVA = 2,  TOTAL = 3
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
            
            switch (coluna) {
            case VENDAS_VENDEDOR_COLUNA_ATIVA:
                dataProvider.putColumn("ATIVA", qtd);
                break;
                
            case VENDAS_VENDEDOR_COLUNA_RECEPTIVA:
                dataProvider.putColumn("RECEPTIVA", qtd);
                break;
                
            case VENDAS_VENDEDOR_COLUNA_TOTAL:
                dataProvider.putColumn("TOTAL", qtd);
                break;
            }
        }
        JdbcUtils.closeResultSet(rs);
        
        // Items sold go into the ITECPA column, one row per seller.
        sql = helper.getVendasVendedorTelemarketingItensVendidos(dtIni, dtFim);
        
        rs = sql.executeQuery();
        while (rs.next()) {
            int vendedor = rs.getInt("CODVEND");
            BigDecimal qtd = rs.getBigDecimal("QTD");
            
            if (!result.containsKey(vendedor)) {
                result.put(vendedor, new DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
            }
            result.get(vendedor).putColumn("ITECPA", qtd);
        }
        JdbcUtils.closeResultSet(rs);
        
        // Billing totals are kept per seller for the monthly goal below. %MC is the margin divided
        // by the total, times 100. For example, 25 over 200 gives 12.5, and a null or zero total
        // leaves %MC unset.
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
            
            if ((total != null) && (total.doubleValue() != 0.0)) {
                BigDecimal percMc = mc.divide(total, mathCtx).multiply(BigDecimalUtil.CEM_VALUE);
                result.get(vendedor).putColumn("%MC", percMc);
            }
            vendedorTotalMap.put(vendedor, total);
        }
        JdbcUtils.closeResultSet(rs);
        
        // Billing of the end date alone, per seller, used for the daily goal.
        sql = helper.getVendasVendedorTelemarketingFatDia(dtFim);
        rs = sql.executeQuery();
        Map<Integer, BigDecimal> vendedorTotalDiaMap = new HashMap<Integer, BigDecimal>();
        while (rs.next()) {
            int vendedor = rs.getInt("CODVEND");
            BigDecimal total = rs.getBigDecimal("TOTAL");
            vendedorTotalDiaMap.put(vendedor, total);
        }
        JdbcUtils.closeResultSet(rs);
        
        // Both counts start at the first day of the month of dtFim. One runs to the end of that
        // month and the other to dtFim itself, giving the working days of the month and the
        // working days elapsed.
        long finalMes = TimeUtils.getMonthEnd(dtFim.getTime());
        long inicioMes = TimeUtils.getMonthStart(dtFim.getTime());
        BigDecimal diasUtilMes = BigDecimal.valueOf(FeriadoUtil.getDiasUteis(new Timestamp(inicioMes), new Timestamp(finalMes)));
        BigDecimal diasUtilData = BigDecimal.valueOf(FeriadoUtil.getDiasUteis(new Timestamp(inicioMes), dtFim));
        
        sql = helper.getVendasVendedorTelemarketingMeta(dtIni, dtFim);
        rs = sql.executeQuery();
        while (rs.next()) {
            int vendedor = rs.getInt("CODVEND");
            BigDecimal meta = rs.getBigDecimal("METPREVISTA");
            
            if (vendedorTotalDiaMap.containsKey(vendedor)) {
                BigDecimal total = vendedorTotalDiaMap.get(vendedor);
                // Daily goal: the goal split over the working days of the month, compared with
                // that day's billing. For example, a goal of 2200 over 22 days gives 100 a day,
                // and billing of 80 gives 80%.
                BigDecimal percMeta = total.divide(meta.divide(diasUtilMes, mathCtx), mathCtx).multiply(BigDecimalUtil.CEM_VALUE);
                
                if (!result.containsKey(vendedor)) {
                    result.put(vendedor, new DataProviderGOL(vendedor, "Vendedor", "APELIDO"));
                }
                result.get(vendedor).putColumn("%METADIA", percMeta);
            }
            
            if (vendedorTotalMap.containsKey(vendedor)) {
                BigDecimal total = vendedorTotalMap.get(vendedor);
                // Monthly progress: the daily goal times the working days elapsed, compared with
                // the period billing. For example, 100 a day over 10 days expects 1000, and
                // billing of 900 gives 90%.
                BigDecimal percMeta = total.divide(meta.divide(diasUtilMes, mathCtx).multiply(diasUtilData), mathCtx)
                        .multiply(BigDecimalUtil.CEM_VALUE);
                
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
	 * Maps every product code to its description, with no filter.
	 */
	public Map getProdutos() throws Exception {
		ResultSet rs = null;
		Map<Long, String> result = null;
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODPROD, DESCRPROD FROM TGFPRO");
			rs = sql.executeQuery();
			result = new HashMap<Long, String>();
			while (rs.next()) {
				result.put(rs.getLong("CODPROD"), rs.getString("DESCRPROD"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * The keys are sequence numbers from 1 in query order, not stored codes, so they can differ
	 * between calls if the set of brands changes. Brands are trimmed and grouped, so values
	 * differing only in outer spaces appear once.
	 */
	public Map<BigDecimal, String> getMarcas() throws Exception {
		ResultSet rs = null;
		Map<BigDecimal, String> result = null;
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT");
			sql.appendSql("\t\tTRIM(MARCA) AS MARCA ");
			sql.appendSql("FROM TGFPRO ");
			sql.appendSql("WHERE MARCA IS NOT NULL ");
			sql.appendSql("GROUP BY TRIM(MARCA)");
			rs = sql.executeQuery();
			result = new HashMap<BigDecimal, String>();
			int rowId = 1;
			while (rs.next()) {
				result.put(new BigDecimal(rowId), rs.getString("MARCA"));
				rowId++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * Folds by CODPROD with brand and complement, via the eight-argument fold, and cuts to the
	 * product count.
	 */
	public Map<Long, DataProviderGOL> getVendasProdutoFaturamento(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;

		try {
			result = new HashMap<Long, DataProviderGOL>();
			NativeSql sql = VendasGadgetHelper.getVendasProdutoFaturamento(jdbc, codUsu, dtIni, dtFim,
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
	 * Brands have no numeric code, so processResultSetMarca creates the keys from the description.
	 */
	public Map<Long, DataProviderGOL> getVendasMarcaFaturamento(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;
		
		try {
			result = new HashMap<Long, DataProviderGOL>();
			NativeSql sql = VendasGadgetHelper.getVendasMarcaFaturamento(jdbc, codUsu, dtIni, dtFim,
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
	 * Same as the brand billing method, but on MARGEMCONTRIB.
	 */
	public Map<Long, DataProviderGOL> getVendasMarcaMC(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			NativeSql sql = VendasGadgetHelper.getVendasMarcaMargemContribuicao(
					jdbc, codUsu, dtIni, dtFim, this.filtersGOL);
			rs = sql.executeQuery();
			result = new HashMap<Long, DataProviderGOL>();
			processResultSetMarca("ANOMES", "MARCA", "MARGEMCONTRIB", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdMarcas());
	}
	
	/**
	 * Same as the brand billing method, but on LUCRO.
	 */
	public Map<Long, DataProviderGOL> getVendasMarcaLucro(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			NativeSql sql = VendasGadgetHelper.getVendasMarcaLucro(jdbc,
					codUsu, dtIni, dtFim, this.filtersGOL);
			rs = sql.executeQuery();
			result = new HashMap<Long, DataProviderGOL>();
			processResultSetMarca("ANOMES", "MARCA", "LUCRO", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdMarcas());
	}
	
	/**
	 * One row per brand with the general columns and the same percentages as the other general
	 * methods, cut by VALORVENDA.
	 */
	public Map<Long, DataProviderGOL> getVendasMarcaGeral(Timestamp dtIni,
			Timestamp dtFim) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			result = new HashMap<Long, DataProviderGOL>();
			
			VendasHelper helper = new VendasHelper(jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasMarcaGeralFaturamento(dtIni, dtFim);
			rs = sql.executeQuery();
			
			String[] camposGeral = {"VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO", "PARTCUSTOFIXO"};
			processResultSetMarca("MARCA", camposGeral, result, rs);
			
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			for (Long produto : result.keySet()) {
				Map<String, BigDecimal> columnValueMap = result.get(produto).getColumnValueMap();
				
				BigDecimal total = columnValueMap.get("VALORVENDA") == null ? BigDecimal.ZERO : columnValueMap.get("VALORVENDA");
				BigDecimal mc = columnValueMap.get("MARGEMCONTRIB") == null ? BigDecimal.ZERO : columnValueMap.get("MARGEMCONTRIB");
				BigDecimal lucro = columnValueMap.get("LUCRO") == null ? BigDecimal.ZERO : columnValueMap.get("LUCRO");
				
				if (total.doubleValue() != 0.0) {
					BigDecimal percMc = mc.multiply(cem).divide(total.abs(), 2, RoundingMode.HALF_UP);
					BigDecimal percLucro = lucro.multiply(cem).divide(total.abs(), 2, RoundingMode.HALF_UP);
					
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
	 * Each row becomes its own entry, keyed from 0 upward in row order. A description equal to
	 * OUTROS, in any case, gets COD_OUTROS instead. Rows with the same description are not merged.
	 */
	private void processResultSetMarca(String columnDescription, String[] columnValues,
			Map<Long, DataProviderGOL> result, ResultSet rs) throws Exception {
		long randomPK = 0;
		Long pkValue = null;
		String description = null;
		
		while (rs.next()) {
			description = rs.getString(columnDescription);
			DataProviderGOL dataProvider = new DataProviderGOL(description);
			
			for (String column : columnValues) {
				dataProvider.putColumn(column, rs.getBigDecimal(column));
			}
			
			if (DESC_OUTROS.equalsIgnoreCase(description)) {
				pkValue = COD_OUTROS.longValue();
			} else {
				pkValue = Long.valueOf(randomPK++);
			}
			
			result.put(pkValue, dataProvider);
		}
	}
	
	/**
	 * Gives each distinct description a stable key through randomPKMap. For example, A, OUTROS, B
	 * and then A again map to 0, 999999, 1 and 0, so every month of one brand lands in one entry.
	 * A later row for the same brand and month replaces the month value, but still adds to the
	 * totals.
	 */
	private void processResultSetMarca(String columnMes, String columnDescription,
			String columnValue, Map<Long, DataProviderGOL> result, ResultSet rs)
			throws Exception {
		
		Map<Long, BigDecimal> totalPorPK = new HashMap<Long, BigDecimal>();
		BigDecimal totalGeral = BigDecimal.ZERO;
		Map<String, Long> randomPKMap = new HashMap<String, Long>();
		
		long randomPK = 0;
		Long pkValue = null;
		String description = null;
		while (rs.next()) {
			description = rs.getString(columnDescription);
			
			pkValue = randomPKMap.get(description);
			if (pkValue == null) {
				if (DESC_OUTROS.equalsIgnoreCase(description)) {
					pkValue = COD_OUTROS.longValue();
				} else {
					pkValue = Long.valueOf(randomPK++);
				}
				randomPKMap.put(description, pkValue);
			}
			
			BigDecimal value = rs.getBigDecimal(columnValue);
			
			if (result.get(pkValue) == null) {
				result.put(pkValue, new DataProviderGOL(description));
				
				totalPorPK.put(pkValue, BigDecimal.ZERO);
			}
			
			result.get(pkValue).putColumn(rs.getString(columnMes), value);
			
			totalGeral = totalGeral.add(value);
			
			BigDecimal totalPorPKNovo = ((BigDecimal) totalPorPK.get(pkValue)).add(value);
			totalPorPK.put(pkValue, totalPorPKNovo);
		}
		
		for (Long pk : result.keySet()) {
			BigDecimal totalPK = (BigDecimal) totalPorPK.get(pk);
			
			result.get(pk).putColumn("total", totalPK);
			result.get(pk).putColumn("percTotal", getPercentage(totalPK, totalGeral));
		}
	}
	
	/**
	 * Folds by CODPROD on MARGEMCONTRIB, keeping brand and complement.
	 */
	public Map<Long, DataProviderGOL> getVendasProdutoMC(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			NativeSql sql = VendasGadgetHelper.getVendasProdutoMargemContribuicao(
					jdbc, codUsu, dtIni, dtFim, this.filtersGOL);
			rs = sql.executeQuery();
			result = new HashMap<Long, DataProviderGOL>();
			processResultSet("CODPROD", "ANOMES", "MARGEMCONTRIB", "Produto", "DESCRPROD", result, rs, true);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdProdutos());
	}

	/**
	 * Folds by CODPROD on LUCRO, keeping brand and complement.
	 */
	public Map<Long, DataProviderGOL> getVendasProdutoLucro(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			NativeSql sql = VendasGadgetHelper.getVendasProdutoLucro(jdbc,
					codUsu, dtIni, dtFim, this.filtersGOL);
			rs = sql.executeQuery();
			result = new HashMap<Long, DataProviderGOL>();
			processResultSet("CODPROD", "ANOMES", "LUCRO", "Produto", "DESCRPROD", result, rs, true);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdProdutos());
	}
	
	/**
	 * General columns per product, keeping brand and complement, plus the same percentage columns,
	 * cut by VALORVENDA.
	 */
	public Map<Long, DataProviderGOL> getVendasProdutoGeral(Timestamp dtIni,
			Timestamp dtFim) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			result = new HashMap<Long, DataProviderGOL>();
			VendasHelper helper = new VendasHelper(jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasProdutoGeralFaturamento(dtIni, dtFim);
			rs = sql.executeQuery();
			
			String[] camposGeral = {"VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO", "PARTCUSTOFIXO"};
			processResultSet("CODPROD", camposGeral, "Produto", "DESCRPROD", result, rs, true);
			
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			for (Long produto : result.keySet()) {
				Map<String, BigDecimal> columnValueMap = result.get(produto).getColumnValueMap();

				BigDecimal total = columnValueMap.get("VALORVENDA") == null ? BigDecimal.ZERO : columnValueMap.get("VALORVENDA");
				BigDecimal mc = columnValueMap.get("MARGEMCONTRIB") == null ? BigDecimal.ZERO : columnValueMap.get("MARGEMCONTRIB");
				BigDecimal lucro = columnValueMap.get("LUCRO") == null ? BigDecimal.ZERO : columnValueMap.get("LUCRO");

				if (total.doubleValue() != 0.0) {
					BigDecimal percMc = mc.multiply(cem).divide(total.abs(), 2, RoundingMode.HALF_UP);
					BigDecimal percLucro = lucro.multiply(cem).divide(total.abs(), 2, RoundingMode.HALF_UP);

					columnValueMap.put("%MARGEMCONTRIB", percMc);
					columnValueMap.put("%LUCRO", percLucro);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return topEntities(result, this.config.getQtdProdutos(), "VALORVENDA", true);
	}
	

	/**
	 * Invoice list for one product, with the same billing tag choice as the other drill-down
	 * methods.
	 */
	public Element getNotasProdutoFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codProd) throws Exception {
		Element notasElem = null;
		ResultSet rs = null;
		
		try {
			VendasHelper helper = new VendasHelper(jdbc, this.config,this.filtersGOL);
			NativeSql sql = helper.getDetalhesNotasVendasProdutoFaturamento(dtIni, dtFim, codProd);
			if (this.config != null && usaTabelaConsolidada) {
				if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.ONE) == 0) {
					sql.removeSQLComment("FAT_SEM_IPI_ICMS");
				} else if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.valueOf(2)) == 0) {
					sql.removeSQLComment("FAT_LIQUIDO");
				}
			} else {
				BigDecimal paramFatPersonalizado = (BigDecimal) MGECoreParameter
						.getParameter("com.gol.faturamento.personalizado");
				if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0) {
					sql.removeSQLComment("FAT_SEM_IPI_ICMS");
				} else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0) {
					sql.removeSQLComment("FAT_LIQUIDO");
				}
			}
			rs = sql.executeQuery();
			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return notasElem;
	}
	
	/**
	 * Invoice list for one brand, passed as text because brands have no code.
	 */
	public Element getNotasMarcaFaturamento(Timestamp dtIni, Timestamp dtFim,
			String marca) throws Exception {
		Element notasElem = null;
		ResultSet rs = null;

		try {
			VendasHelper helper = new VendasHelper(jdbc, this.config,
					this.filtersGOL);
			NativeSql sql = helper.getDetalhesNotasVendasMarcaFaturamento(
					dtIni, dtFim, marca);
			if (this.config != null && usaTabelaConsolidada) {
				if (this.config.getParamFatPersonalizado().compareTo(
						BigDecimal.ONE) == 0) {
					sql.removeSQLComment("FAT_SEM_IPI_ICMS");
				} else if (this.config.getParamFatPersonalizado().compareTo(
						BigDecimal.valueOf(2)) == 0) {
					sql.removeSQLComment("FAT_LIQUIDO");
				}
			} else {
				BigDecimal paramFatPersonalizado = (BigDecimal) MGECoreParameter
						.getParameter("com.gol.faturamento.personalizado");
				if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0) {
					sql.removeSQLComment("FAT_SEM_IPI_ICMS");
				} else if (paramFatPersonalizado.compareTo(BigDecimal
						.valueOf(2)) == 0) {
					sql.removeSQLComment("FAT_LIQUIDO");
				}
			}
			rs = sql.executeQuery();
			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return notasElem;
	}

	/**
	 * The level is the number of segments that buildMascara finds in the given mask, and only
	 * groups of that GRAU are listed. Each description is the masked code, " - " and the group
	 * name.
	 */
	public Map<BigDecimal, String> getGrupoProdutos(String nivelGrupoProduto) throws Exception {
		ResultSet rs = null;
		Map<BigDecimal, String> result = null;
		try {
			String mascara = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
			int nivelMascara = BuilderHierarqUtil.buildMascara(nivelGrupoProduto).length;
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODGRUPOPROD, DESCRGRUPOPROD FROM TGFGRU WHERE GRAU = :NIVEL_MASCARA ");
			sql.setNamedParameter("NIVEL_MASCARA", nivelMascara);
			rs = sql.executeQuery();
			result = new HashMap<BigDecimal, String>();
			while (rs.next()) {
				String descricao = AplicaMascaraUtils.aplicaMascaraGrupoProduto(mascara, rs.getBigDecimal("CODGRUPOPROD")) + " - " + rs.getString("DESCRGRUPOPROD");
				result.put(rs.getBigDecimal("CODGRUPOPROD"), descricao);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}

	/**
	 * groupVendasGrupo rewrites the query before it runs, so that subgroups roll up to the level
	 * chosen in the filters. Then the rows fold like any code and month result.
	 */
	public Map<Long, DataProviderGOL> getVendasGrupoFaturamento(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		ResultSet rsTotal = null;

		try {
			result = new HashMap<Long, DataProviderGOL>();
			NativeSql sql = VendasGadgetHelper.getVendasGrupoFaturamento(jdbc, codUsu, dtIni, dtFim,
					this.filtersGOL);
			groupVendasGrupo(sql, this.filtersGOL.getAgrupamentoMascara(), "VALORVENDA");
			rs = sql.executeQuery();
			processResultSet("CODGRUPOPROD", "ANOMES", "VALORVENDA", "GrupoProduto", "DESCRGRUPOPROD", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rsTotal);
			JdbcUtils.closeResultSet(rs);
		}
		forceTopEntities = true;
		return topEntities(result, this.config.getParamQtdGrupos());
	}

	/**
	 * Adds up the segment lengths that buildMascara returns. For example, segments {1, 2, 3} give
	 * 6 digits.
	 */
	private int maskLen(String mask) {
		int result = 0;
		int[] niveis = BuilderHierarqUtil.buildMascara(mask);
		for (int i = 0; i < niveis.length; i++) {
			result += niveis[i];
		}
		return result;
	}

	/**
	 * Wraps the query so that sales roll up to the grouping level. Each code is left-padded with
	 * zeros to the full mask length, cut to the grouping length, and right-padded with zeros
	 * again. For example, with a full length of 6 and a grouping length of 3, code 10203 becomes
	 * 010203, then 010, then 010000, its ancestor. When both lengths match, the query is left as
	 * it is.
	 */
	private void groupVendasGrupo(NativeSql sql, String agrupamentoGrupoProduto, String columnValue) throws Exception {
		//antes agrupar, é necessario aplicar a máscara do agrupamento (valor e grupo superior) nos dados consolidados
		String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		int tamanhoMascara = maskLen(mascaraGrupoProduto);
		int tamanhoAgrupamento = maskLen(agrupamentoGrupoProduto);
		if (tamanhoMascara == tamanhoAgrupamento)
			return;
		// The inner ORDER BY is removed because the query becomes a derived table, and the wrapper
		// adds its own ORDER BY ANOMES.
		StringUtils.replaceString("ORDER BY ANOMES", "", sql.getSqlBuf()); //limpar order by antes de agrupar
		StringBuffer sqlWrapper = new StringBuffer();
		StringBuffer sqlGroupByExpressionDesc = new StringBuffer();
		String group = null;
		// Oracle uses LPAD, SUBSTR and RPAD. The other branch builds the same string with
		// REPLICATE, RIGHT and LEFT, joined with +.
		if (jdbc.isOracle()) {
			group = "RPAD(SUBSTR(LPAD(X.CODGRUPOPROD, " + tamanhoMascara + ", '0'), 1, " + tamanhoAgrupamento + "), " + tamanhoMascara + ", '0') ";
		} else {
			group = "LEFT(SUBSTRING(RIGHT(REPLICATE('0', " + tamanhoMascara + ") + CONVERT(VARCHAR, X.CODGRUPOPROD), " + tamanhoMascara + "), 1, "
					+ tamanhoAgrupamento + ") + REPLICATE(0, " + tamanhoMascara + "), " + tamanhoMascara + ") ";
		}		
		String descrGroup = " (SELECT DESCRGRUPOPROD FROM TGFGRU WHERE CODGRUPOPROD = " + group + ") ";
		sqlWrapper.append("SELECT ");

		// The description is looked up for the rolled-up code only for consolidated data.
		// Otherwise DataProviderGOL reads it from the entity.
		if(usaTabelaConsolidada) {
			sqlGroupByExpressionDesc.append(descrGroup);
		}
		String groupByDesc = null;

		if(usaTabelaConsolidada)
			groupByDesc = sqlGroupByExpressionDesc.toString();

		sqlWrapper.append(group);
		sqlWrapper.append(" CODGRUPOPROD, ");

		if(usaTabelaConsolidada) {
			sqlWrapper.append(groupByDesc);
			sqlWrapper.append(" DESCRGRUPOPROD, ");
		}

		// SUM keeps the value column's name, so processResultSet reads the wrapped result with the
		// same column names.
		sqlWrapper.append("ANOMES, SUM(").append(columnValue).append(") ").append(columnValue).append(" FROM ( ");
		sqlWrapper.append(sql.getSqlBuf());
		sqlWrapper.append(" ) X ");
		sqlWrapper.append(" GROUP BY ").append(group);
		sqlWrapper.append(" , ANOMES ");
        sqlWrapper.append("  ORDER BY ANOMES ");
		// The inner text was already copied into the wrapper, so the buffer can be cleared and
		// refilled with the wrapped query.
		sql.resetSqlBuf();
		sql.getSqlBuf().append(sqlWrapper);
	}
	
	/**
	 * Multi-column version of groupVendasGrupo, without a month column. It always adds the
	 * description and sums every listed column. It does not strip an ORDER BY from the inner
	 * query.
	 */
	private void groupVendasGrupoGeral(NativeSql sql, String agrupamentoGrupoProduto, String[] columnValues) throws Exception {
		//antes agrupar, é necessario aplicar a máscara do agrupamento (valor e grupo superior) nos dados consolidados
		String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		int tamanhoMascara = maskLen(mascaraGrupoProduto);
		int tamanhoAgrupamento = maskLen(agrupamentoGrupoProduto);
		if (tamanhoMascara == tamanhoAgrupamento)
			return;
		StringBuffer sqlWrapper = new StringBuffer();
		String group = null;
		if (jdbc.isOracle()) {
			group = "RPAD(SUBSTR(LPAD(X.CODGRUPOPROD, " + tamanhoMascara + ", '0'), 1, " + tamanhoAgrupamento + "), " + tamanhoMascara + ", '0') ";
		} else {
			group = "LEFT(SUBSTRING(RIGHT(REPLICATE('0', " + tamanhoMascara + ") + CONVERT(VARCHAR, X.CODGRUPOPROD), " + tamanhoMascara + "), 1, "
					+ tamanhoAgrupamento + ") + REPLICATE(0, " + tamanhoMascara + "), " + tamanhoMascara + ") ";
		}		
		String descrGroup = " (SELECT DESCRGRUPOPROD FROM TGFGRU WHERE CODGRUPOPROD = " + group + ") ";
		sqlWrapper.append("SELECT ");

		sqlWrapper.append(group);
		sqlWrapper.append(" CODGRUPOPROD ");

		sqlWrapper.append(",").append(descrGroup).append(" DESCRGRUPOPROD ");
		for (String columnValue : columnValues) {
			sqlWrapper.append(" , SUM(").append(columnValue).append(") ").append(columnValue);
		}
		sqlWrapper.append(" FROM ( ");
		sqlWrapper.append(sql.getSqlBuf());
		sqlWrapper.append(" ) X ");
		sqlWrapper.append(" GROUP BY ").append(group);
		sql.resetSqlBuf();
		sql.getSqlBuf().append(sqlWrapper);
	}
	
	/**
	 * Rolls up MARGEMCONTRIB by group and month, then forces the cut to the group count.
	 */
	public Map<Long, DataProviderGOL> getVendasGrupoMC(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			NativeSql sql = VendasGadgetHelper.getVendasGrupoMargemContribuicao(jdbc, codUsu,
					dtIni, dtFim, this.filtersGOL);
			groupVendasGrupo(sql, this.filtersGOL.getAgrupamentoMascara(), "MARGEMCONTRIB");
			rs = sql.executeQuery();
			result = new HashMap<Long, DataProviderGOL>();
			processResultSet("CODGRUPOPROD", "ANOMES", "MARGEMCONTRIB", "GrupoProduto", "DESCRGRUPOPROD", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		forceTopEntities = true;
		return topEntities(result, this.config.getParamQtdGrupos());
	}

	/**
	 * Rolls up LUCRO by group and month, then forces the cut to the group count.
	 */
	public Map<Long, DataProviderGOL> getVendasGrupoLucro(Timestamp dtIni,
			Timestamp dtFim, BigDecimal codUsu) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;

		try {
			NativeSql sql = VendasGadgetHelper.getVendasGrupoLucro(jdbc, codUsu,
					dtIni, dtFim, this.filtersGOL);
			groupVendasGrupo(sql, this.filtersGOL.getAgrupamentoMascara(), "LUCRO");
			rs = sql.executeQuery();
			result = new HashMap<Long, DataProviderGOL>();
			processResultSet("CODGRUPOPROD", "ANOMES", "LUCRO", "GrupoProduto", "DESCRGRUPOPROD", result, rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		forceTopEntities = true;
		return topEntities(result, this.config.getParamQtdGrupos());
	}
	
	/**
	 * Rolls up every general column to the grouping level before reading, then adds the
	 * percentages and cuts by VALORVENDA.
	 */
	public Map<Long, DataProviderGOL> getVendasGrupoGeral(Timestamp dtIni,
			Timestamp dtFim) throws Exception {
		Map<Long, DataProviderGOL> result = null;
		ResultSet rs = null;
		
		try {
			String[] camposGeral = {"VALORVENDA", "CUSTOGERENCIAL", "CUSTOVARIAVEL", "MARGEMCONTRIB", "LUCRO", "PARTCUSTOFIXO"};
			result = new HashMap<Long, DataProviderGOL>();
			
			VendasHelper helper = new VendasHelper(jdbc, this.config, this.filtersGOL);
			helper.setAgruparPorMes(true);
			NativeSql sql = helper.getVendasGrupoGeralFaturamento(dtIni, dtFim);
			groupVendasGrupoGeral(sql, this.filtersGOL.getAgrupamentoMascara(), camposGeral);
			rs = sql.executeQuery();
			
			processResultSet("CODGRUPOPROD", camposGeral, "GrupoProduto", "DESCRGRUPOPROD", result, rs);
			
			BigDecimal cem = BigDecimalUtil.CEM_VALUE;
			for (Long grupo : result.keySet()) {
				Map<String, BigDecimal> columnValueMap = result.get(grupo).getColumnValueMap();

				BigDecimal total = columnValueMap.get("VALORVENDA") == null ? BigDecimal.ZERO : columnValueMap.get("VALORVENDA");
				BigDecimal mc = columnValueMap.get("MARGEMCONTRIB") == null ? BigDecimal.ZERO : columnValueMap.get("MARGEMCONTRIB");
				BigDecimal lucro = columnValueMap.get("LUCRO") == null ? BigDecimal.ZERO : columnValueMap.get("LUCRO");

				if (total.doubleValue() != 0.0) {
					BigDecimal percMc = mc.multiply(cem).divide(total.abs(), 2, RoundingMode.HALF_UP);
					BigDecimal percLucro = lucro.multiply(cem).divide(total.abs(), 2, RoundingMode.HALF_UP);

					columnValueMap.put("%MARGEMCONTRIB", percMc);
					columnValueMap.put("%LUCRO", percLucro);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		forceTopEntities = true;
		return topEntities(result, this.config.getParamQtdGrupos(), "VALORVENDA", true);
	}
	
	/**
	 * Invoice list for one product group, with the same billing tag choice.
	 */
	public Element getNotasGrupoFaturamento(Timestamp dtIni, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		Element notasElem = null;
		ResultSet rs = null;

		try {
			VendasHelper helper = new VendasHelper(jdbc, this.config,this.filtersGOL);
			NativeSql sql = helper.getDetalhesNotasVendasGrupoFaturamento(dtIni, dtFim, codGrupoProd);
			if (this.config != null && usaTabelaConsolidada) {
				if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.ONE) == 0)
					sql.removeSQLComment("FAT_SEM_IPI_ICMS");
				else if (this.config.getParamFatPersonalizado().compareTo(BigDecimal.valueOf(2)) == 0)
					sql.removeSQLComment("FAT_LIQUIDO");
			} else {
				BigDecimal paramFatPersonalizado = (BigDecimal) MGECoreParameter
						.getParameter("com.gol.faturamento.personalizado");
				if (paramFatPersonalizado.compareTo(BigDecimal.ONE) == 0)
					sql.removeSQLComment("FAT_SEM_IPI_ICMS");
				else if (paramFatPersonalizado.compareTo(BigDecimal.valueOf(2)) == 0)
					sql.removeSQLComment("FAT_LIQUIDO");
			}
			rs = sql.executeQuery();
			notasElem = buildDetalhesNotasVendas(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return notasElem;
	}

	/**
	 * Builds the chart map for the ranking. The analysis type sets the SQL grouping, the TOP count
	 * and title, and whether purchases and sales are fetched. Margin data comes from live or
	 * consolidated sources. Rows are sorted by the chosen field, cut to the TOP count plus OUTROS,
	 * and returned with categories, totals, y range and series.
	 */
	public Map<String, Object> getRankingProdutos(Timestamp dtIni, Timestamp dtFim,
			String tipoAnalise, final String orderByField, BigDecimal codUsu) throws Exception {
		MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);
		
		// This local config, built from codUsu alone, hides the instance config for the rest of
		// the method.
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(codUsu);
		
		Map<String, Object> chartData = new HashMap<String, Object>();

		// Every case that does not throw sets qtdMax from config inside its String.format call, so
		// the 10 is never used.
		int qtdMax = 10;
		String groupBy = null;
		String title = null;
		Map<String, Map> margem = null;
		
		switch (VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise)) {
			case PRODUTO:
				groupBy = "TGFPRO.CODPROD, TGFPRO.DESCRPROD";
				// The title reads like "TOP '12' - label", with the quotes around the number. The
				// quotes let the regex below remove the count when it is 0.
				title = String.format("TOP '%d' - %s", (qtdMax = config.getQtdProdutos()), I18nServerSideBundle.getString("lblProdutos", GerenteOnLineHelper.class));
				margemHelper.setBuscarCompras(true);
				break;
			
			case MARCA:
				groupBy = "TGFPRO.MARCA";
				title = String.format("TOP '%d' - %s", (qtdMax = config.getQtdMarcas()), I18nServerSideBundle.getString("lblMarcas", GerenteOnLineHelper.class));
				margemHelper.setBuscarCompras(true);
				break;
				
			case GRUPO_PRODUTO:
				groupBy = "TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD";
				title = String.format("TOP '%d' - %s", (qtdMax = config.getParamQtdGrupos()), I18nServerSideBundle.getString("lblGrupos", GerenteOnLineHelper.class));
				margemHelper.setBuscarCompras(true);
				break;
			
			case VENDEDOR:
				groupBy = "TGFVEN.CODVEND, TGFVEN.APELIDO";
				title = String.format("TOP '%d' - %s", (qtdMax = config.getParamQtdVendedores()), I18nServerSideBundle.getString("lblVendedores", GerenteOnLineHelper.class));
				break;
			
			case PERFIL_CLIENTE:
				groupBy = "TGFPAR.CODTIPPARC, TGFTPP.DESCRTIPPARC";
				title = String.format("TOP '%d' - %s", (qtdMax = config.getParamQtdPerfis()), I18nServerSideBundle.getString("lblPerfilCliente", GerenteOnLineHelper.class));
				break;
				
			// For suppliers, only purchases are fetched, and the name column follows the partner
			// display parameter.
			case FORNECEDOR:
				groupBy = "TGFPAR.CODPARC";
				BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter
						.getParameter("fin.apresenta.nome.ou.razao.social");
				groupBy += nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ?
							",TGFPAR.NOMEPARC" : ",TGFPAR.RAZAOSOCIAL";
				title = String.format("TOP '%d' - %s", (qtdMax = config.getQtdParceiros()), I18nServerSideBundle.getString("lblFornecedores", GerenteOnLineHelper.class));
				margemHelper.setBuscarCompras(true);
				margemHelper.setBuscarVendas(false);
				break;
			
			default:
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05645", new Exception(String.format("%s: %s", I18nServerSideBundle.getString("msgTipoAnaliseNaoSuportada", GerenteOnLineHelper.class), tipoAnalise)));
		}
		
		// Live data goes through getMargemContribuicao with the TOTAL_AGRUPADO mode. Otherwise the
		// consolidated margins are read.
		if(filtersGOL.isDadosOnline()){
			margem = margemHelper.getMargemContribuicao(config, dtIni, dtFim, "TOTAL_AGRUPADO", groupBy);
		}else{
			margem = margemHelper.getMargemContribuicaoConsolidada(dtIni, dtFim, codUsu, groupBy);
		}

		List<String> categories = new ArrayList<String>();
		List<Double> faturamento = new ArrayList<Double>();
		List<Double> lucro = new ArrayList<Double>();
		List<Double> compra = new ArrayList<Double>();
		List<RankingData> rankingDataList = new ArrayList<RankingData>();

		//Armazena todos os dados em uma lista
		for (String cod : margem.keySet()) {
			RankingData rankingData = new RankingData();
			rankingData.category = cod;
			// The casts require the margin maps to hold Double values, and a missing value counts
			// as 0.0.
			rankingData.faturamento = (Double) (margem.get(cod).get("FATURAMENTO") != null ? margem.get(cod).get("FATURAMENTO") : 0.0);
			
			// A null brand code is shown as the translated no-brand label between &lt; and &gt;.
			// The next line replaces only < and >, so those entities pass through unchanged.
			if (VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) == VendasGOLSPBean.TipoAnalise.MARCA && cod == null) {
				rankingData.category = "&lt;" + I18nServerSideBundle.getString("lblSemMarca", GerenteOnLineHelper.class) + "&gt;";
			}
			
			// Angle brackets in names become HTML entities before they reach the chart.
			rankingData.category = rankingData.category != null ? rankingData.category.replaceAll("<", "&lt;").replaceAll(">", "&gt;") : null;
			
			rankingData.lucro = (Double) (margem.get(cod).get("LUCRO") != null ? margem.get(cod).get("LUCRO") : 0.0);
			rankingData.compra = (Double) (margem.get(cod).get("COMPRA") != null ? margem.get(cod).get("COMPRA") : 0.0);
			
			rankingDataList.add(rankingData);
		}
		
		// Collections.sort is stable, so rows that compare equal keep the key order of the margin
		// map.
		Collections.sort(rankingDataList, buildComparatorRankingData(orderByField));
		
		// The cut happens only when there are more rows than the limit. OUTROS is appended after
		// sorting, so it comes last whatever its value.
		if (qtdMax != 0 && qtdMax < rankingDataList.size()) {
			addOutros(qtdMax, rankingDataList);
		}
		
		if (qtdMax == 0) {
			// With no limit, the count is removed from the title. For example, "TOP '0' - label"
			// becomes "TOP - label".
			title = title.replaceAll(" '\\d*'", "");
		}
		
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		double totalFaturamento = 0.0;
		double totalLucro = 0.0;
		double totalCompra = 0.0;
		
		categories = new ArrayList<String>();
		faturamento = new ArrayList<Double>();
		
		for (RankingData rankingData : rankingDataList) {
			categories.add(rankingData.category);
			faturamento.add(rankingData.faturamento);
			lucro.add(rankingData.lucro);
			// Purchases are charted for every type except seller and customer profile, where they
			// are left out.
			if (!(VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) == VendasGOLSPBean.TipoAnalise.VENDEDOR
					|| VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) == VendasGOLSPBean.TipoAnalise.PERFIL_CLIENTE)) {
				compra.add(rankingData.compra);
			}
			
			totalFaturamento += rankingData.faturamento;
			totalLucro += rankingData.lucro;
			// totalCompra adds every row, including for types whose purchase series is not
			// charted.
			totalCompra += rankingData.compra;
			
			// The y range spans all three values of every row, purchases included.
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
	
		List<Map<String, Object>> series = new ArrayList<Map<String, Object>>();
		List<Double> seriesTotal = new ArrayList<Double>();
		
		// Suppliers get only the purchase series. Every other type starts with billing and profit.
		if (VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) != VendasGOLSPBean.TipoAnalise.FORNECEDOR) {
			series.add(createSerie(I18nServerSideBundle.getString("lblFaturamento", GerenteOnLineHelper.class), "#426a99", faturamento));
			series.add(createSerie(I18nServerSideBundle.getString("lblLucro", GerenteOnLineHelper.class), "#5283bd", lucro));
			
			seriesTotal.add(totalFaturamento);
			seriesTotal.add(totalLucro);
		}
		
		if (!(VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) == VendasGOLSPBean.TipoAnalise.VENDEDOR
				|| VendasGOLSPBean.TipoAnalise.valueOf(tipoAnalise) == VendasGOLSPBean.TipoAnalise.PERFIL_CLIENTE)) {
			series.add(createSerie(I18nServerSideBundle.getString("lblCompra", GerenteOnLineHelper.class), "#aabad9", compra));
			seriesTotal.add(totalCompra);
		}
		
		chartData.put("series", series);
		chartData.put("seriesTotal", seriesTotal);
		
		return chartData;
	}

	/**
	 * Sorts in descending order by the named field. A null row or null value goes after the
	 * others. Field names other than the three known ones read 0.0 for every row, so they all
	 * compare equal and the order does not change.
	 */
	private Comparator<RankingData> buildComparatorRankingData(final String orderByField) {
		return new Comparator<RankingData>() {
			@Override
			public int compare(RankingData o1, RankingData o2) {
				if (o1 == null || o1.getValue(orderByField) == null) {
					return 1;
				}
				
				if (o2 == null || o2.getValue(orderByField) == null) {
					return -1;
				}
				
				if (o1.getValue(orderByField).doubleValue() > o2.getValue(orderByField).doubleValue()) {
					return -1;
				}
				else if (o1.getValue(orderByField).doubleValue() < o2.getValue(orderByField).doubleValue()) {
					return 1;
				}
				
				return 0;
			}
		};
	}

	/**
	 * Builds one chart series as a map with its name, color and values.
	 */
	private Map<String, Object> createSerie(String name, String color, List<Double> data) {
		Map<String, Object> serie = new HashMap<String, Object>();
		serie.put("name", name);
		serie.put("color", color);
		serie.put("data", data);
		return serie;
	}

	/**
	 * Keeps the first qtdMax rows and sums the rest into a new OUTROS row appended at the end. For
	 * example, with qtdMax 2 and 5 rows, rows 3 to 5 are summed and removed. The sums are done in
	 * BigDecimal and turned back into double at the end.
	 */
	private void addOutros(int qtdMax, List<RankingData> rankingDataList) {
		int count = 0;
		BigDecimal totalOutrosFaturamento = BigDecimal.ZERO;
		BigDecimal totalOutrosLucro = BigDecimal.ZERO;
		BigDecimal totalOutrosCompra = BigDecimal.ZERO;
		
		for (Iterator<RankingData> i = rankingDataList.iterator(); i.hasNext();) {
			RankingData value = i.next();
			// count is raised after the test, so >= keeps exactly qtdMax rows.
			if (count >= qtdMax) {
				
				if (value.faturamento != null) {
					totalOutrosFaturamento = totalOutrosFaturamento.add(BigDecimal.valueOf(value.faturamento));
				}
				
				if (value.lucro != null) {
					totalOutrosLucro = totalOutrosLucro.add(BigDecimal.valueOf(value.lucro));
				}
				
				if (value.compra != null) {
					totalOutrosCompra = totalOutrosCompra.add(BigDecimal.valueOf(value.compra));
				}
				
				i.remove();
			}
			count++;
		}
		
		RankingData outros = new RankingData();
		outros.category = DESC_OUTROS;
		outros.faturamento = totalOutrosFaturamento.doubleValue();
		outros.lucro = totalOutrosLucro.doubleValue();
		outros.compra = totalOutrosCompra.doubleValue();
		
		rankingDataList.add(outros);
	}
	
	/**
	 * One ranked row. The outer class reads and writes its private fields directly.
	 */
	class RankingData {
		private String category;
		private Double faturamento;
		private Double lucro;
		private Double compra;
		
		/**
		 * Only "Faturamento", "Lucro" and "Compra" match, case-sensitively. Any other name returns
		 * 0.0, not null.
		 */
		public Double getValue(String field) {
			if ("Faturamento".equals(field)) {
				return faturamento;
			}
			
			if ("Lucro".equals(field)) {
				return lucro;
			}
			
			if ("Compra".equals(field)) {
				return compra;
			}
			
			return 0.0;
		}
	}
	
	/**
	 * Sets up margemHelper for product turnover with the two field and value filters, picks the
	 * SQL grouping for the analysis type, and returns either the evolution chart JSON or the grid
	 * JSON.
	 */
	public JsonObject getGiroProdutos(Timestamp dtIni, Timestamp dtFim,
			VendasGOLSPBean.TipoAnalise tipoAnalise, BigDecimal codUsu, String field, String value,
			String field2, String value2) throws Exception {
		MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);
		margemHelper.setAnaliseGiroProduto(true);
		margemHelper.setTipoAnalise(tipoAnalise);
		margemHelper.setFiltroDesempenhoProdutos(field, value, field2, value2);
		margemHelper.setBuscarCompras(true);
		
		JsonObject result = new JsonObject();
		String groupBy = null;
		
		switch (tipoAnalise) {
		case PRODUTO : groupBy =  "TGFPRO.CODPROD, TGFPRO.DESCRPROD"; break;
		case MARCA : groupBy = "trim(TGFPRO.MARCA)"; break;
		case GRUPO_PRODUTO : groupBy = "TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD"; break;
		case FORNECEDOR : 
			groupBy = "TGFPAR.CODPARC";
			BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
			groupBy += nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ? ", TGFPAR.NOMEPARC" : ", TGFPAR.RAZAOSOCIAL";
			margemHelper.setBuscarVendas(false);
			break;
		case FORNECEDOR_PREFERENCIAL : groupBy = "TGFPRO.CODPARCFORN"; break;
		// With consolidated data, movement-type grouping also splits by the month of the reference
		// date and sets the TGFTOP join flag on the shared filters object, which later calls on it
		// will also see.
		case TIPO_MOVIMENTO : 
			groupBy =  "TGFTOP.TIPMOV";
			if(!filtersGOL.isDadosOnline()){
				groupBy += ", yearMonth(TGFMGC.REFERENCIA)";
				filtersGOL.setAdicionarJoinComTGFTOP(true);
			}
			break;
		case GRAFICO_EVOLUTIVO: 
			groupBy =  "TGFTOP.TIPMOV";
			if(!filtersGOL.isDadosOnline()){
				filtersGOL.setAdicionarJoinComTGFTOP(true);
				groupBy += ", yearMonth(TGFMGC.REFERENCIA)";
			}
			break;
		default : throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05646", new Exception(String.format("%s: %s", I18nServerSideBundle.getString("msgTipoAnaliseNaoSuportada", GerenteOnLineHelper.class), tipoAnalise)));
		}
		
		// Only the evolution chart uses the chart builder. Every other supported type gets the
		// grid.
		if (tipoAnalise == VendasGOLSPBean.TipoAnalise.GRAFICO_EVOLUTIVO)
			result = margemHelper.getGiroProdutosChart(codUsu, dtIni, dtFim, groupBy);
		else
			result = margemHelper.getGiroProdutosGrid(codUsu, dtIni, dtFim, groupBy);
		
		return result;
	}
	
	/**
	 * A non-static inner class: its constructor reads usaTabelaConsolidada and filtersGOL of the
	 * helper that created it. It holds a description, an optional brand and complement, and a map
	 * from column name to value.
	 */
	public class DataProviderGOL {
		private String descricao;
		private String marca;
		private String complemento;
		private Map<String, BigDecimal> columnValueMap;

		/**
		 * COD_OUTROS, compared as an int, gets the fixed label "Outros". For other codes, the
		 * description is read through the DWF facade, by looking up the entity by code and reading
		 * the descEntity attribute. That happens unless the data is consolidated and grouped by
		 * seller, where descEntity is already the description. Product groups get their masked
		 * code in front.
		 */
		public DataProviderGOL(long codigo, String entityName, String descEntity) throws Exception {
			if (VendasGOLHelper.COD_OUTROS.intValue() != codigo) {
				String descricao = null;

				if (usaTabelaConsolidada && !filtersGOL.isAgrupamentoPorVendedor() || !usaTabelaConsolidada) {
					DynamicVO entityVO = (DynamicVO) EntityFacadeFactory
							.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, new Object[] { Long.valueOf(codigo) });
					descricao = entityVO.asString(descEntity);
				} else {
					descricao = descEntity;
				}

				if ("GrupoProduto".equals(entityName)) {
					String mascaraFormatada = MGEUtils.applyMask(
							(String) MGECoreParameter.getParameter("mge.mascara.grupoproduto"),
							BigDecimal.valueOf(codigo));
					
					// The masked code is cut to as many characters as the grouping mask has, so it
					// matches the rolled-up level. For example, a 5-character grouping mask keeps
					// the first 5 characters.
					if(filtersGOL != null && filtersGOL.getAgrupamentoMascara() != null)
						mascaraFormatada = mascaraFormatada.substring(0, filtersGOL.getAgrupamentoMascara().length());
						
					this.descricao = mascaraFormatada + " - " + descricao;
				} else {
					this.descricao = descricao;
					// A missing description becomes an empty string, except for groups, whose text
					// always has the code in front.
					if (this.descricao == null)
						this.descricao = "";
				}
			} else {
				this.descricao = "Outros";
			}

			this.columnValueMap = new HashMap<String, BigDecimal>();
		}

		/**
		 * Adds the other provider's values into this one, but only for columns this one already
		 * has and that are non-null in both. Columns that only the other one has are ignored.
		 */
		public void add(DataProviderGOL dataProvider) {
			for (String columnName : this.columnValueMap.keySet()) {
				if (this.columnValueMap.get(columnName) != null && dataProvider.getColumnValueMap().get(columnName) != null) {
					this.columnValueMap.put(columnName,
							((BigDecimal) this.columnValueMap.get(columnName)).add((BigDecimal) dataProvider.getColumnValueMap().get(columnName)));
				}
			}
		}

		/**
		 * Used for OUTROS and for brands, which have no code to look up, so no entity lookup
		 * happens.
		 */
		public DataProviderGOL(String descricao) {
			this.descricao = descricao;
			this.columnValueMap = new HashMap<String, BigDecimal>();
		}
		
		/**
		 * The given map is stored as it is, so changes made through either reference are seen by
		 * both.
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

		/**
		 * Returns the live map. topEntities and the percentage loops write into it directly.
		 */
		public Map<String, BigDecimal> getColumnValueMap() {
			return this.columnValueMap;
		}

		public void putColumn(String column, BigDecimal value) {
			this.columnValueMap.put(column, value);
		}
		
	}

	/**
	 * @param isCompras se for igual a true significa que é desempenho de compras se for igual a false significa que e desempenho de produtos.
	 */
	public JsonObject getDesempenhoProdutosComprasVendas(Timestamp dtIni, Timestamp dtFim,
			VendasGOLSPBean.TipoAnalise tipoAnalise, boolean isCompras, BigDecimal codUsu) throws Exception {
		// Live margin data is fetched per the analysis type set here, and MargemContribuicaoHelper
		// keeps that setting for later calls.
		MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);
		margemHelper.setTipoAnalise(tipoAnalise);
        
		// Suppliers also switch off fetching sales. The other types leave the helper's defaults.
		String groupBy = null;
		
		switch (tipoAnalise) {
		case PRODUTO : groupBy = "TGFPRO.CODPROD, TGFPRO.DESCRPROD"; break;
		case MARCA : groupBy = "trim(TGFPRO.MARCA)"; break;
		case GRUPO_PRODUTO : groupBy = "TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD"; break;
		case VENDEDOR : groupBy = "TGFVEN.CODVEND, TGFVEN.APELIDO"; break;
		case FORNECEDOR : 
			groupBy = "TGFPAR.CODPARC";
			BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
			groupBy += nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ? ", TGFPAR.NOMEPARC" : ", TGFPAR.RAZAOSOCIAL";
			margemHelper.setBuscarVendas(false);
			break;
		case FORNECEDOR_PREFERENCIAL : groupBy = "TGFPRO.CODPARCFORN"; break;
		default : throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05647", new Exception(String.format("%s: %s", I18nServerSideBundle.getString("msgTipoAnaliseNaoSuportada", GerenteOnLineHelper.class), tipoAnalise)));
		}
		
		// The JSON builder receives the purchases-or-sales flag, so one query path serves both
		// views.
		return getDesempenhoProdutos(margemHelper, codUsu, dtIni, dtFim, groupBy, tipoAnalise,
				new DesempenhoProdutosComprasVendas(margemHelper, filtersGOL, isCompras));
	}

	/**
	 * @param margemContribuicaoConfigurable classe responsavel por configurar os dados de margem de contribuição de acordo com o tipo de edição.
	 */
	private JsonObject getDesempenhoProdutos(MargemContribuicaoHelper margemHelper,
			BigDecimal codUsu, Timestamp dtInicial, Timestamp dtFinal, String groupBy, 
			VendasGOLSPBean.TipoAnalise tipoAnalise, MargemContribuicaoConfigurable margemContribuicaoConfigurable) throws Exception {
		// Fetches the margin data once, from live or consolidated sources, and lets the given
		// configurable shape the JSON. The live call passes an empty mode and true, unlike the
		// ranking call.
		GerenteOnLineConfig golConfig = GerenteOnLineConfig.buildConfig(codUsu);
		
		Map<String, Map> mc = null;
		if(filtersGOL.isDadosOnline()){
			mc = margemHelper.getMargemContribuicao(golConfig, dtInicial, dtFinal, "", groupBy, true);
		}else{
			mc = margemHelper.getMargemContribuicaoConsolidada(dtInicial, dtFinal, codUsu, groupBy);
		}
		
		return margemContribuicaoConfigurable.buildJsonObject(mc, tipoAnalise);
	}

	/**
	 * Detail views group by partner, head office, company, city, state, economic group, operation
	 * or sub-type. The MATRIZ and GRUPOECONOMICO aliases must exist in the query that margemHelper
	 * builds.
	 */
	public JsonObject getDesempenhoProdutosComprasVendasDetalhes(Timestamp dtIni,
			Timestamp dtFim, VendasGOLSPBean.TipoAnalise tipoAnalise, BigDecimal codUsu,
			DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter, boolean isChart, boolean isCompras) throws Exception {
		
		MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);
		margemHelper.setTipoAnalise(tipoAnalise);
		
		String groupBy = null;
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		switch (tipoAnalise) {
		case PARCEIRO: groupBy = "TGFPAR.CODPARC" + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ? ", TGFPAR.NOMEPARC" : ", TGFPAR.RAZAOSOCIAL"); break;
		case PARCEIRO_MATRIZ: groupBy = "TGFPAR.CODPARCMATRIZ" + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ? ", MATRIZ.NOMEPARC" : ", MATRIZ.RAZAOSOCIAL"); break;
		case EMPRESA: groupBy = "TSIEMP.CODEMP, TSIEMP.NOMEFANTASIA"; break;
		case CIDADE: groupBy = "TGFPAR.CODCID, TSICID.NOMECID"; break;
		case ESTADO: groupBy = "TSICID.UF, TSIUFS.DESCRICAO"; break;
		case GRUPO_ECONOMICO: groupBy = "TGFPAR.CODPARCGRUECONOMICO" + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ? ", GRUPOECONOMICO.NOMEPARC" : ", GRUPOECONOMICO.RAZAOSOCIAL"); break;
		case TIPO_OPERACAO: groupBy = "TGFTOP.CODTIPOPER, TGFTOP.DESCROPER"; break;
		case SUBTIPO_NEGOCIACAO: groupBy = "TGFTPV.SUBTIPOVENDA"; break;
		default: throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05648", new Exception(String.format("%s: %s", I18nServerSideBundle.getString("msgTipoAnaliseNaoSuportada", GerenteOnLineHelper.class), tipoAnalise)));
		}
		
		MargemContribuicaoConfigurable margemContribuicaoConfigurable = null;
		// The chart uses the evolution builder, which also receives jdbc. The grid uses the detail
		// builder. Both receive the same filter object.
		if (isChart) {
			margemContribuicaoConfigurable = new DesempenhoProdutosComprasVendasEvolutivo(margemHelper, desempenhoProdutosVendasFilter, filtersGOL, jdbc, isCompras);
		} else {
			margemContribuicaoConfigurable = new DesempenhoProdutosComprasVendasDetalhes(margemHelper, desempenhoProdutosVendasFilter, filtersGOL, isCompras);
		}
		
		return getDesempenhoProdutos(margemHelper, codUsu, dtIni, dtFim, groupBy, tipoAnalise, margemContribuicaoConfigurable);
	}

	/**
	 * Customer-profile and economic-group views share the same mix builder. Only the grouping
	 * differs.
	 */
	public JsonObject getDesempenhoProdutosPerfilMix(Timestamp dtIni, Timestamp dtFim,
			VendasGOLSPBean.TipoAnalise tipoAnalise, BigDecimal codUsu) throws Exception {

		MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);
        margemHelper.setTipoAnalise(tipoAnalise);
        
        String groupBy = null;
        
        switch (tipoAnalise) {
            case PERFIL_CLIENTE: groupBy = "TGFPAR.CODTIPPARC, TGFTPP.DESCRTIPPARC"; break;
            case GRUPO_ECONOMICO: 
            	BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
            	groupBy = "TGFPAR.CODPARCGRUECONOMICO" + (nomeRazaoParc != null && BigDecimal.ZERO.compareTo(nomeRazaoParc) == 0 ? ", GRUPOECONOMICO.NOMEPARC" : ", GRUPOECONOMICO.RAZAOSOCIAL");
            	break; 
            case PERFIL_CLIENTE_MATRIZ: groupBy = "MATRIZ.CODTIPPARC, TGFTPP.DESCRTIPPARC"; break;
            default: throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05649", new Exception(String.format("%s: %s", I18nServerSideBundle.getString("msgTipoAnaliseNaoSuportada", GerenteOnLineHelper.class), tipoAnalise)));
        }
        
        MargemContribuicaoConfigurable margemContribuicaoConfigurable = new DesempenhoProdutosPerfilMix(margemHelper, filtersGOL, jdbc);
        
        return getDesempenhoProdutos(margemHelper, codUsu, dtIni, dtFim, groupBy, tipoAnalise, margemContribuicaoConfigurable);
	}

	/**
	 * Always groups by brand, whatever the analysis type. The chart variant passes false, so it
	 * shows sales, not purchases.
	 */
	public JsonObject getDesempenhoProdutosPerfilMixDetalhes(Timestamp dtIni,
			Timestamp dtFim, VendasGOLSPBean.TipoAnalise tipoAnalise, BigDecimal codUsu,
			DesempenhoProdutosComprasVendasFilter desempenhoProdutosVendasFilter, boolean isChart) throws Exception {
		MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbc, filtersGOL);
		margemHelper.setTipoAnalise(tipoAnalise);
		MargemContribuicaoConfigurable margemContribuicaoConfigurable = null;
		
		if (isChart) {
			margemContribuicaoConfigurable = new DesempenhoProdutosComprasVendasEvolutivo(margemHelper, desempenhoProdutosVendasFilter, filtersGOL, jdbc, false);
		} else {
			margemContribuicaoConfigurable = new DesempenhoProdutosPerfilMixDetalhes(margemHelper, desempenhoProdutosVendasFilter, filtersGOL);
		}
		return getDesempenhoProdutos(margemHelper, codUsu, dtIni, dtFim, "TGFPRO.MARCA", tipoAnalise, margemContribuicaoConfigurable);
	}
	
	/**
	 * Null when the single-argument constructor was used.
	 */
	public GerenteOnLineConfig getConfig() {
		return config;
	}
}
