package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Drives billing (faturamento) of selected source notes into new notes, caching operation types
 * (TOPs), negotiation types (TPVs) and consignment TOPs per instance so repeated lookups hit the
 * database once.
 */
public class CentralFaturamento {

	/**
	 * Shared by every instance, so it is only touched while synchronized on the map itself.
	 */
	private static final Map faturamentosEmAndamento = new HashMap();

	private ConfiguracaoFaturamento cfg;

	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	/**
	 * The map key is the codigo empresa and the properties are codigo top
	 */
	private Map<BigDecimal, BigDecimal> topConsignacaoPorEmpresa;
	private Map<BigDecimal, DynamicVO> topsPorCodTipOper;
	private Map<BigDecimal, DynamicVO> tpvsPorCodTipVenda;
	private Map<BigDecimal, BigDecimal> notasPorParceiro;

	private String paramTopsConsignacaoCompra;
	private String paramTopsConsignacaoVenda;
	private boolean paramTaxaBolTpv;
	private boolean paramCalcularImpostosViaProcedure;

	private double paramPercAjusteVendaIntercompany;
	private int paramDecVlrVolAlt;

	private void processarFaturamentoComSeparacao(final Set<BigDecimal> setNotasGeradas, final Collection<BigDecimal> notasSelecao, String criterio) throws Exception {
		if (cfg.ehWizardFaturamento) {
			validaTpMovTOPDestino();
		}
		BigDecimal nuNotaNova = processaFaturamento(notasSelecao, criterio);
		// A null or zero number means no note was generated, and it must not enter the result set.
		if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
			setNotasGeradas.add(nuNotaNova);
		}
	}

	private void processaFaturamentoAgrupandoCNAE(Collection<BigDecimal> notasSelecao, Set<BigDecimal> notasGeradas, String usoProd) throws Exception, SQLException {
		// This template is kept unchanged and copied for each row, because replaceString edits the
		// buffer in place.
		StringBuffer filtroPorCNAE = new StringBuffer(StringUtils.getResourceAsString(getClass(), "filtroAgrupamentoPorCNAE.sql"));
		NativeSql itensPorCNAE = new NativeSql(jdbcWrapper, getClass(), "queAgrupaItensServicoPorCNAE.sql");
		StringUtils.replaceString("${NOTAS_SELECAO}", SQLUtils.buildINClauseByValues("I.NUNOTA", notasSelecao), itensPorCNAE.getSqlBuf());
		ResultSet itensPorCNAERset = itensPorCNAE.executeQuery();
		// Each distinct combination of CODLST, CNAE and CODTRIBMUNISS produces its own billing
		// run, and so possibly its own note.
		while (itensPorCNAERset.next()) {
			StringBuffer filtroBuf = new StringBuffer(filtroPorCNAE.toString());
			// Null values become IS NULL, because "= NULL" would never match in SQL.
			StringUtils.replaceString("&{CODLST}", (itensPorCNAERset.getBigDecimal("CODLST") != null ? " = " + itensPorCNAERset.getBigDecimal("CODLST") : " IS NULL "), filtroBuf);
			StringUtils.replaceString("${CNAE}", (itensPorCNAERset.getBigDecimal("CNAE") != null ? " = " + itensPorCNAERset.getBigDecimal("CNAE") : " IS NULL "), filtroBuf);
			StringUtils.replaceString("${CODTRIBMUNISS}", (itensPorCNAERset.getString("CODTRIBMUNISS") != null ? " = '" + itensPorCNAERset.getString("CODTRIBMUNISS") + "'" : " IS NULL "), filtroBuf);
			// A blank usoProd adds no condition; otherwise it must be a complete SQL predicate,
			// since it is joined with AND.
			if (StringUtils.getEmptyAsNull(usoProd) != null) {
				filtroBuf.append(" AND ").append(usoProd);
			}
			BigDecimal nuNotaNova = processaFaturamento(notasSelecao, filtroBuf.toString());
			if (BigDecimalUtil.getValueOrZero(nuNotaNova).intValue() != 0) {
				notasGeradas.add(nuNotaNova);
			}
		}
	}

	private void finalizaSessaoFaturamento(String id) throws Exception {
		synchronized (faturamentosEmAndamento) {
			faturamentosEmAndamento.remove(id);
		}
	}

	private void calcularICMS(DynamicVO cabVO, boolean forcarRecalculo, boolean forcarRecalculoIcmsZero, boolean forcarRecalculoIpiZero, boolean forcarRecalculoIssZero) throws Exception {
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
		if (paramCalcularImpostosViaProcedure) {
			// With the procedure path the persisted entity gets the in-memory values first, so the
			// tax calculation sees this VO's current state.
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
			cabEntity.setValueObject((EntityVO) cabVO);
			impostosHelpper.referenciarNota(cabVO, cabEntity);
		} else {
			impostosHelpper.carregarNota(cabVO);
		}
		impostosHelpper.setForcarRecalculo(forcarRecalculo);
		impostosHelpper.setForcarRecalculoIpiZero(forcarRecalculoIpiZero);
		impostosHelpper.setForcarRecalculoIcmsZero(forcarRecalculoIcmsZero);
		impostosHelpper.forcaRecalculoBaseISS(forcarRecalculoIssZero);
		impostosHelpper.calculaICMS(true);
	}

	private void geraFinanceiro(DynamicVO cabVO, Timestamp dtVencto, String provisao, Collection<?> financeiros, boolean umaNotaPorPedido) throws Exception {
		ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", cabVO.asBigDecimalOrZero("NUNOTA").toString());
		ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
				"CentralFaturamento.geraFinanceiro.dtVencto1: " + dtVencto);

		int recDesp = topFaturaVO.asInt("ATUALFIN");

		// A due date set in the configuration always replaces the one passed in.
		if (cfg.getDtVencimentoFinanceiro() != null) {
			dtVencto = cfg.getDtVencimentoFinanceiro();
			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", cabVO.asBigDecimalOrZero("NUNOTA").toString());
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
					"CentralFaturamento.geraFinanceiro.dtVencto2: " + dtVencto);
		}

		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(cabVO, cabOrigemVO);

		DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");
		// Financial entries are generated only when there are financial records or the negotiation
		// type has zero installments.
		if (!financeiros.isEmpty() || tpvVO.asInt("NROPARCELAS") == 0) {
			// Origin financial data is kept when the notes span more than one partner and the
			// origin partner is among them; otherwise the caller's umaNotaPorPedido decides.
			boolean manterDadosFinPedido = notasPorParceiro.size() > 1 && notasPorParceiro.containsKey(cabOrigemVO.asBigDecimalOrZero("CODPARC")) ? true : umaNotaPorPedido;
			centralFinanceiro.setUmaNotaPorPedido(manterDadosFinPedido);
			// Either configured account being non-zero counts as billing account information.
			boolean contaInfoFaturamento = BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue() != 0 || BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue() != 0;
			if (contaInfoFaturamento && MGECoreParameter.getParameterAsBoolean("mgecom.prioriza.conta.faturamento")) {
				centralFinanceiro.gerarFinanceiroComPPG(null, provisao, recDesp, cfg.getConta1());
			} else {
				centralFinanceiro.gerarFinanceiroComPPG(null, provisao, recDesp);
			}
			if (contaInfoFaturamento) {
				alterarContas(cabVO.asBigDecimal("NUNOTA"));
			} else if (MGECoreParameter.getParameterAsBoolean("mgecom.usa.conta.pedido")) {
				NativeSql queContaFinOrig = new NativeSql(jdbcWrapper);
				queContaFinOrig.loadSql(CentralFaturamento.class, "queContaFinOrig.sql");
				queContaFinOrig.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				ResultSet rset = queContaFinOrig.executeQuery();

				// Only an origin with exactly one financial entry takes the order's account; with
				// none or several nothing is changed.
				if (rset.next() && rset.getInt("CONT") == 1) {
					//Nota origem possui apenas um financeiro, atualizar esse financeiro com a contafin do pedido.
					atualizaComContaPedido(rset, cabVO);
				}
				JdbcUtils.closeResultSet(rset);
			}
		}

		// The simulations are copied before syncing, so the sync runs over the destination note's
		// own rows.
		if (cfg.isSincronizarSimulacaoFormaPagamento()) {
			copiarSimulacoesFormaPgto(this.cabOrigemVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUNOTA"));
			centralFinanceiro.sincronizaSimulacao(null);
		}
	}

	private void copiarSimulacoesFormaPgto(BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		FinderWrapper finderSim = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { nuNotaOrig });
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Iterator ite = dwfFacade.findByDynamicFinderAsVO(finderSim).iterator();
		while (ite.hasNext()) {
			DynamicVO vo = (DynamicVO) ite.next();
			vo.setProperty("NUNOTA", nuNotaDest);
			// Clearing the key makes createEntity insert a new row instead of reusing the origin's
			// key.
			vo.setPrimaryKey(null);
			dwfFacade.createEntity("SimulacaoFormaPagamento", (EntityVO) vo);
		}
	}

	private void gerarPedidoCortes(BigDecimal nuNota, boolean usaTopCorte) throws Exception {
		//Computa a quantidade conferida, e não faturada.
		Collection<?> itensPedidoCorte = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDCONFERIDA > 0 AND this.FATURAR = 'N'", new Object[] { nuNota }));
		// Only items that were checked (QTDCONFERIDA > 0) but are marked not to bill lead to a cut
		// order; with none, nothing is done.
		if (itensPedidoCorte.isEmpty()) {
			return;
		}
		DynamicVO cabPedidoCorteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		DynamicVO topOrigemVO = cabPedidoCorteVO.asDymamicVO("TipoOperacao");

		DynamicVO topCorteVO = null;
		// The cut TOP must be active, an order type (P), not update stock, be in its latest
		// version, and be linked to the origin TOP through a 'D' restriction.
		if (usaTopCorte) {
			StringBuffer where = new StringBuffer();
			where.append("this.ATIVO = 'S' AND ");
			where.append("this.TIPMOV = 'P' AND ");
			where.append("this.ATUALEST = 'N' AND ");
			where.append("this.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = this.CODTIPOPER ) AND ");
			where.append("this.CODTIPOPER IN ( ");
			where.append("                      SELECT ");
			where.append("                        CODCOLREST ");
			where.append("                      FROM ");
			where.append("                        TGFREP ");
			where.append("                      WHERE ");
			where.append("\t                      CODTIPOPER = ? AND ");
			where.append("                        TIPREST = 'D' AND ");
			where.append("                        CODTIPOPER <> 0 AND ");
			where.append("                        RESTRICAO = 'S' ");
			where.append("                   ) ");
			FinderWrapper finder = new FinderWrapper("TipoOperacao", where.toString(), new Object[] { cabPedidoCorteVO.asBigDecimal("CODTIPOPER") });
			// When several TOPs qualify, the lowest code is used.
			finder.setOrderBy("this.CODTIPOPER");
			Collection<?> topsCorte = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			if (!topsCorte.isEmpty()) {
				topCorteVO = (DynamicVO) topsCorte.iterator().next();
			}
		}

		if (topCorteVO != null) {
			topCorteVO.asInt("CODTIPOPER");
			topCorteVO.asTimestamp("DHALTER");
			topCorteVO.asString("ATUALEST");
			topCorteVO.asInt("ATUALFIN");
			topCorteVO.asString("TIPATUALFIN");
		} else {
			topOrigemVO.asInt("CODTIPOPER");
			topOrigemVO.asTimestamp("DHALTER");
			topOrigemVO.asString("ATUALEST");
			topOrigemVO.asInt("ATUALFIN");
			topOrigemVO.asString("TIPATUALFIN");
		}
	}

	private Timestamp getDataTpv(BigDecimal codTipVenda) throws Exception {
		DynamicVO tpvVO = tpvsPorCodTipVenda.get(codTipVenda);
		// Looked up once per code. Only the latest version not later than the database date is
		// taken, and a missing one is an error.
		if (tpvVO == null) {
			StringBuffer where = new StringBuffer();
			where.append("this.CODTIPVENDA = ? AND this.DHALTER = (");
			where.append(" SELECT MAX(TPV.DHALTER) AS DHALTER ");
			where.append(" FROM TGFTPV TPV ");
			where.append(" WHERE TPV.CODTIPVENDA = this.CODTIPVENDA ");
			where.append(" AND TPV.DHALTER <= dbDate() )");
			Collection<?> tpvs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", where.toString(), new Object[] { codTipVenda }));
			if (tpvs.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04654", new Exception("Tipo de negociação não encontrada: " + codTipVenda));
			}
			tpvVO = (DynamicVO) tpvs.iterator().next();
			tpvsPorCodTipVenda.put(codTipVenda, tpvVO);
		}
		return tpvVO.asTimestamp("DHALTER");
	}

	private int getDecVlrUnit(DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		// An item sold in a volume other than the product's base volume uses the parameter's
		// decimal places instead of the product's.
		if (!itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL"))) {
			return paramDecVlrVolAlt;
		}
		return prodVO.asInt("DECVLR");
	}

	/**
	 * Obtém o preço médio de venda de uma lista de notas selecionadas através do seu número único,
	 * acrescido do percentual de ajuste de venda intercompany.
	 * 
	 * @param codProd O código do produto a ter o preço médio obtido.
	 * @param notasSelecao Lista com o número único das notas a serem consideradas para o preço médio.
	 * @return Preço médio que o produto foi vendido nas notas selecionadas.
	 * @throws Exception
	 */
	private BigDecimal getPrecoMedioVenda(BigDecimal codProd, Collection<BigDecimal> notasSelecao) throws Exception {
		// An empty selection would produce an invalid IN clause, so it is rejected.
		if (notasSelecao.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04655",
					new Exception("Ao menos uma nota deve ser selecionada para realizar esta operação."));
		}
		NativeSql sql = new NativeSql(jdbcWrapper);
		StringBuffer queItensInterCompany = new StringBuffer();
		queItensInterCompany.append("SELECT ");
		queItensInterCompany.append("  CODPROD, ");
		// This averages each item row's net total, not a unit price.
		queItensInterCompany.append("  AVG(VLRTOT - VLRDESC)  AS MEDIA ");
		queItensInterCompany.append("FROM TGFITE ");
		queItensInterCompany.append("WHERE ");
		if (notasSelecao.size() == 1) {
			queItensInterCompany.append("NUNOTA = ? ");
		} else {
			queItensInterCompany.append("NUNOTA in ( ");
			Iterator<BigDecimal> ite = notasSelecao.iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = ite.next();
				queItensInterCompany.append("?");
				if (ite.hasNext()) {
					queItensInterCompany.append(",");
				}
			}
			queItensInterCompany.append(") ");
		}
		// The whole collection is passed as one parameter, whether the placeholder is a single "?"
		// or a list.
		sql.addParameter(notasSelecao);
		queItensInterCompany.append(" AND CODPROD = ? ");
		sql.addParameter(codProd);
		queItensInterCompany.append("GROUP BY CODPROD ");
		sql.appendSql(queItensInterCompany.toString());
		ResultSet rset = sql.executeQuery();

		if (rset.next()) {
			// The ajuste percentage is added on top of the mean. For example, a mean of 200.00
			// with 5 percent gives 210.00.
			return BigDecimal.valueOf(rset.getDouble("MEDIA") + rset.getDouble("MEDIA") * this.paramPercAjusteVendaIntercompany / 100.0D);
		}
		return BigDecimal.ZERO;
	}

	private BigDecimal getPrecoTabelaIntercompany(BigDecimal codProd, BigDecimal codLocal, String controle, Timestamp data) throws Exception {
		// The table version is the one in force today, even though the price lookup below uses the
		// given date.
		Collection<?> tabsInterCompany = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco",
				"this.DTVIGOR = (SELECT MAX(TAB.DTVIGOR) FROM TGFTAB TAB WHERE TAB.CODTAB = this.CODTAB AND TAB.DTVIGOR <= ?) AND this.CODTAB = ?",
				new Object[] { new Timestamp(TimeUtils.getToday()), this.cfg.getCodTabPrecoInterCompany() }));
		// A missing intercompany table gives a zero price, not an error.
		if (tabsInterCompany.isEmpty()) {
			return BigDecimal.ZERO;
		}
		DynamicVO tabInterCompanyVO = (DynamicVO) tabsInterCompany.iterator().next();
		return ComercialUtils.obtemPreco3(this.jdbcWrapper, tabInterCompanyVO.asBigDecimal("NUTAB"), codProd, codLocal, data, controle);
	}

	private String getProvisao(boolean copia, String tipMov, String statusNota) {
		Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);

		// Sales from PDV web depend only on whether the TOP's financial update type is provisional
		// (P).
		if (isFromPDVWeb) {
			if ("P".equals(this.topFaturaVO.asString("TIPATUALFIN")))
				return "S";
			else
				return "N";
		}
		if ("P".equals(this.topFaturaVO.asString("TIPATUALFIN")))
			return "S";
		// A copy, a movement other than sale or purchase, or status L gives no provision; every
		// other case gives one.
		if (copia || (!"V".equals(tipMov) && !"C".equals(tipMov)) || "L".equals(statusNota))
			return "N";
		return "S";
	}

	private double getTaxaBoleta(BigDecimal nuNota) throws Exception {
		NativeSql queTaxaBoleta = new NativeSql(jdbcWrapper);
		queTaxaBoleta.loadSql(CentralFaturamento.class, "queTaxaBoleta.sql");
		if (this.paramTaxaBolTpv) {
			// Removing the TAX_BOL comment turns on the part of the query that uses the TPV's
			// boleta rate.
			queTaxaBoleta.removeSQLComment("TAX_BOL");
		}
		queTaxaBoleta.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = queTaxaBoleta.executeQuery();

		if (rset.next()) {
			// Rounded to 2 decimals; with no row the rate is 0.
			return BigDecimalUtil.getRoundedDouble(rset.getDouble(1), 2);
		}
		return 0.0D;
	}

	private int getTopSeparacaoAsInt(DynamicVO topOrigemVO, DynamicVO cabOrigemVO, String criterio) throws Exception {
		if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO)) {
			DynamicVO topSeparacaoVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, cabOrigemVO);
			// 0 means no separation TOP exists.
			return (topSeparacaoVO != null) ? topSeparacaoVO.asInt("CODTIPOPER") : 0;
		}

		DynamicVO separacaoVO = ComercialUtils.getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"), criterio);
		return (separacaoVO != null) ? separacaoVO.asInt("TopSeparacao.CODTIPOPER") : 0;
	}

	private String getSerieSeparacao(DynamicVO topOrigemVO, DynamicVO cabOrigemVO, String criterio) throws Exception {
		if (ComercialUtils.isSeparacaoPorUsoProd(topOrigemVO)) {
			return ComercialUtils.getSerieSeparacao(topOrigemVO, cabOrigemVO, this.cfg.getSerieSeparacao());
		} else {
			DynamicVO separacaoVO = ComercialUtils.getSeparacaoFaturamentoVO(topOrigemVO.asBigDecimalOrZero("CODTIPOPER"), cabOrigemVO.asBigDecimalOrZero("CODEMP"), criterio);
			// Without a separation rule, the configured separation series is used.
			return (separacaoVO != null) ? separacaoVO.asString("SERIEDEST") : this.cfg.getSerieSeparacao();
		}
	}

	private DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		DynamicVO topVO = topsPorCodTipOper.get(codTipOper);
		if (topVO == null) {
			topVO = ComercialUtils.getTipoOperacao(codTipOper);
			topsPorCodTipOper.put(codTipOper, topVO);
		}
		return topVO;
	}

	private int getTopConsignacao() throws Exception {
		String tops;
		// Only sale (V) and purchase (C) destinations have consignment TOPs; any other
		// destination, or an empty parameter, gives 0.
		if ("V".equals(cfg.getTipMovDest())) {
			tops = paramTopsConsignacaoVenda;
		} else if ("C".equals(cfg.getTipMovDest())) {
			tops = paramTopsConsignacaoCompra;
		} else {
			return 0;
		}

		if (StringUtils.getEmptyAsNull(tops) == null) {
			return 0;
		}

		BigDecimal codEmp = cabOrigemVO.asBigDecimal("CODEMP");
		BigDecimal codTop = topConsignacaoPorEmpresa.get(codEmp);
		if (codTop == null) {
			Collection<?> restricoesTops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop",
					"this.TIPREST = ? and this.CODCOLREST = ? and this.CODTIPOPER IN (" + tops + ")", new Object[] { "E", codEmp }));
			if (restricoesTops.isEmpty()) {
				// Zero is cached as well, so a company with no consignment TOP is not queried
				// again.
				topConsignacaoPorEmpresa.put(codEmp, BigDecimal.ZERO);
				return 0;
			}
			DynamicVO topVO = (DynamicVO) restricoesTops.iterator().next();
			codTop = topVO.asBigDecimalOrZero("CODTIPOPER");
			topConsignacaoPorEmpresa.put(codEmp, codTop);
		}
		return codTop.intValue();
	}

}
