package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.comissao.ComissaoFormulaHelper;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.facades.VendasGOLSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MargemContribuicaoHelper {
	
	private JdbcWrapper jdbc;
	
	private VendasGOLSPBean.TipoAnalise tipoAnalise;
	
	
	
	private BigDecimal paramTipoCustoFixo;
	private BigDecimal paramPercCustoFixo;
	private BigDecimal paramDataMargem;
	private BigDecimal paramRateio;

    private FiltersGOL filtersGOL;
    private boolean agrupamentoDiario = false;
	private boolean buscarVendas = true;
	private boolean buscarCompras = false;
	private boolean isAnaliseGiroProduto;
	private String filtroDesempenhoProdutos;
	private MargemContribuicaoConfigurable margemContribuicaoConfigurable;

	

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
		
		if (groupBy == null) {
			StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES", (date + " DATA"), sql.getSqlBuf());
		} else {
			StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
		}
		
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
				String camposGroupBy = "trim(TGFPRO.MARCA)".equals(groupBy) ? "trim(TGFPRO.MARCA) as MARCA" : groupBy;
				
				StringUtils.replaceString("/* ${campos} */", ((isAnaliseGiroProduto ? "" : ", ") + camposGroupBy + "/* ${campos} */"), sql.getSqlBuf(), false);
				
				if (groupBy != null && groupBy.contains("CODPARCFORN")) {
					StringUtils.replaceString("/* ${campos} */", ", (SELECT NOMEPARC FROM TGFPAR PAR2 WHERE PAR2.CODPARC =  TGFPRO.CODPARCFORN) FORNPREFDESC /* ${campos} */", sql.getSqlBuf(), false);
				}
				
				if (isAnaliseGiroProduto) {
					StringBuffer giroProdutoFields = buildGiroProdutosFieldsConsolidado();
					StringUtils.replaceString("/* ${campos} */", ", " + giroProdutoFields + "/* ${campos} */", sql.getSqlBuf(), false);
					sql.appendSql(filtroDesempenhoProdutos);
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
	
	public void setBuscarCompras(boolean buscarCompras) {
		this.buscarCompras = buscarCompras;
	}
	
	public void setBuscarVendas(boolean buscarVendas) {
		this.buscarVendas = buscarVendas;
	}

	public MargemContribuicaoConfigurable getMargemContribuicaoConfigurable() {
		return margemContribuicaoConfigurable;
	}
	public void setMargemContribuicaoConfigurable(MargemContribuicaoConfigurable margemContribuicaoConfigurable) {
		this.margemContribuicaoConfigurable = margemContribuicaoConfigurable;
	}
}
