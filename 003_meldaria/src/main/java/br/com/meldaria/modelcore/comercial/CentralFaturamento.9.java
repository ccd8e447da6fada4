package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFaturamento {

	/**
	 * 64 digits with HALF_UP keeps the quantity × price product effectively exact, so only the
	 * later 2-decimal step changes the value.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;
	private Map<BigDecimal, BigDecimal> topConsignacaoPorEmpresa;
	private Map<BigDecimal, DynamicVO> topsPorCodTipOper;
	private Map<BigDecimal, DynamicVO> tpvsPorCodTipVenda;
	private String paramTopsConsignacaoCompra;
	private String paramTopsConsignacaoVenda;
	private boolean paramImpFiscalTrunca;
	private boolean paramTaxaBolTpv;
	private double paramPercAjusteVendaIntercompany;
	private int paramDecVlrVolAlt;

	private void gerarPedidoCortes(BigDecimal nuNota, boolean usaTopCorte) throws Exception {
		Collection<?> itensPedidoCorte = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.QTDCONFERIDA > 0 AND this.FATURAR = 'N'", new Object[] { nuNota }));

		// Nothing is done unless some item has QTDCONFERIDA > 0 and FATURAR = 'N'.
		if (itensPedidoCorte.isEmpty()) return;

		DynamicVO cabPedidoCorteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		DynamicVO topOrigemVO = cabPedidoCorteVO.asDymamicVO("TipoOperacao");
		DynamicVO topCorteVO = null;
		if (usaTopCorte) {
			//Verifica se tem TOP associada a TOP origem para efetuar o corte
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
			where.append("	                      CODTIPOPER = ? AND ");
			where.append("                        TIPREST = 'D' AND ");
			where.append("                        CODTIPOPER <> 0 AND ");
			where.append("                        RESTRICAO = 'S' ");
			where.append("                   ) ");

			// Only active order-type TOPs without stock update, in their latest version, linked to
			// the origin TOP through TGFREP, qualify.
			FinderWrapper finder = new FinderWrapper("TipoOperacao", where.toString(), new Object[] { cabPedidoCorteVO.asBigDecimal("CODTIPOPER") });
			finder.setOrderBy("this.CODTIPOPER");

			Collection<?> topsCorte = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			if (!topsCorte.isEmpty()) {
				// Ordering by CODTIPOPER means the lowest matching code is used.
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

		if (tpvVO == null) {
			StringBuffer where = new StringBuffer();
			where.append("this.CODTIPVENDA = ? AND this.DHALTER = (");
			where.append(" SELECT MAX(TPV.DHALTER) AS DHALTER ");
			where.append(" FROM TGFTPV TPV ");
			where.append(" WHERE TPV.CODTIPVENDA = this.CODTIPVENDA ");
			where.append(" AND TPV.DHALTER <= dbDate() )");

			// The latest version with DHALTER not after the current database date is used.
			Collection<?> tpvs = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", where.toString(), new Object[] { codTipVenda }));

			if (tpvs.isEmpty()) {
				throw new Exception("Tipo de negociação não encontrada: " + codTipVenda);
			}

			tpvVO = (DynamicVO) tpvs.iterator().next();

			// Cached for this instance's lifetime, so newer versions are not seen afterwards.
			tpvsPorCodTipVenda.put(codTipVenda, tpvVO);
		}

		return tpvVO.asTimestamp("DHALTER");
	}

	private int getDecVlrUnit(DynamicVO itemVO, DynamicVO prodVO) throws Exception {
		// An item sold in a unit other than the product's own uses the configured decimals.
		if (!itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL")))
			return paramDecVlrVolAlt;
		else
			return prodVO.asInt("DECVLR");
	}

	private BigDecimal getPrecoMedioVenda(BigDecimal codProd, Collection<BigDecimal> notasSelecao) throws Exception {
		// The selection cannot be empty, since an empty IN list would not be valid SQL.
		if (notasSelecao.isEmpty())
			throw new Exception("Ao menos uma nota deve ser selecionada para realizar esta operação.");

		NativeSql sql = new NativeSql(jdbcWrapper);
		StringBuffer queItensInterCompany = new StringBuffer();

		queItensInterCompany.append("SELECT ");
		queItensInterCompany.append("  CODPROD, ");
		queItensInterCompany.append("  AVG(VLRTOT - VLRDESC)  AS MEDIA ");
		queItensInterCompany.append("FROM TGFITE ");
		queItensInterCompany.append("WHERE ");

		// A single note binds with "=", while several notes get one "?" per note inside IN.
		if (notasSelecao.size() != 1) {
			queItensInterCompany.append("NUNOTA in ( ");
			Iterator<BigDecimal> ite = notasSelecao.iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = ite.next();
				queItensInterCompany.append("?");
				if (ite.hasNext())
					queItensInterCompany.append(",");
			}
			queItensInterCompany.append(") ");
		} else
			queItensInterCompany.append("NUNOTA = ? ");

		sql.addParameter(notasSelecao);
		queItensInterCompany.append(" AND CODPROD = ? ");
		sql.addParameter(codProd);

		queItensInterCompany.append("GROUP BY CODPROD ");

		sql.appendSql(queItensInterCompany.toString());

		ResultSet rset = sql.executeQuery();

		if (rset.next()) {
			// The average is raised by a percentage, e.g. MEDIA 200 with 5 gives 200 + 10 = 210.
			// It is computed in double, so binary rounding can show up in the result.
			return BigDecimal.valueOf(rset.getDouble("MEDIA") + ((rset.getDouble("MEDIA") * paramPercAjusteVendaIntercompany) / 100));
		}

		// This is zero when the product has no items in the selected notes.
		return BigDecimal.ZERO;
	}

	private BigDecimal getPrecoTabelaIntercompany(BigDecimal codProd, BigDecimal codLocal, String controle, Timestamp data) throws Exception {
		// The table version in force today is chosen, while the price itself is fetched for the
		// given data.
		Collection<?> tabsInterCompany = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco", "this.DTVIGOR = (SELECT MAX(TAB.DTVIGOR) FROM TGFTAB TAB WHERE TAB.CODTAB = this.CODTAB AND TAB.DTVIGOR <= ?) AND this.CODTAB = ?", new Object[] { new Timestamp(TimeUtils.getToday()), cfg.getCodTabPrecoInterCompany() }));
		if (tabsInterCompany.isEmpty())
			return BigDecimal.ZERO;

		DynamicVO tabInterCompanyVO = (DynamicVO) tabsInterCompany.iterator().next();

		return ComercialUtils.obtemPreco3(jdbcWrapper, tabInterCompanyVO.asBigDecimal("NUTAB"), codProd, codLocal, data, controle);
	}

	/**
	 * The order of checks matters. TIPATUALFIN 'P' forces "S" even for copies, copies otherwise
	 * get "N", and V or C movements not in status 'L' get "S".
	 */
	private String getProvisao(boolean copia, String tipMov, String statusNota) {
		if ("P".equals(topFaturaVO.asString("TIPATUALFIN"))) return "S";
		if (copia) return "N";
		if ("V".equals(tipMov) || "C".equals(tipMov)) {
			if (!"L".equals(statusNota)) return "S";
		}
		return "N";
	}

	private double getTaxaBoleta(BigDecimal nuNota) throws Exception {
		NativeSql queTaxaBoleta = new NativeSql(jdbcWrapper);
		queTaxaBoleta.loadSql(CentralFaturamento.class, "queTaxaBoleta.sql");
		// Removing the TAX_BOL comment marker enables that part of the query.
		if (paramTaxaBolTpv) queTaxaBoleta.removeSQLComment("TAX_BOL");
		queTaxaBoleta.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queTaxaBoleta.executeQuery();
		// The result is rounded to 2 decimals, and it is 0 when no row comes back.
		if (rset.next()) return BigDecimalUtil.getRoundedDouble(rset.getDouble(1), 2);
		return 0;
	}

	private DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		DynamicVO topVO = topsPorCodTipOper.get(codTipOper);

		if (topVO == null) {
			// A null result is not distinguishable in the cache and is looked up again on every
			// call.
			topVO = ComercialUtils.getTipoOperacao(codTipOper);
			topsPorCodTipOper.put(codTipOper, topVO);
		}

		return topVO;
	}

	private int getTopConsignacao() throws Exception {
		String tops;
		if ("V".equals(cfg.getTipMovDest()))
			tops = paramTopsConsignacaoVenda;
		else if ("C".equals(cfg.getTipMovDest()))
			tops = paramTopsConsignacaoCompra;
		else
			return 0;

		// An empty or null parameter means no consignment TOP, and no query runs.
		if (StringUtils.getEmptyAsNull(tops) == null) return 0;

		BigDecimal codEmp = cabOrigemVO.asBigDecimal("CODEMP");
		BigDecimal codTop = topConsignacaoPorEmpresa.get(codEmp);

		if (codTop == null) {
			// tops is spliced into the SQL text, so it must be a comma-separated list of operation
			// codes.
			Collection<?> restricoesTops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RestricaoTop", "this.TIPREST = ? and this.CODCOLREST = ? and this.CODTIPOPER IN (" + tops + ")", new Object[] { "E", codEmp }));
			if (restricoesTops.isEmpty()) {
				// Zero is cached so that companies without a consignment TOP are not queried
				// again, and later calls return 0.
				topConsignacaoPorEmpresa.put(codEmp, BigDecimal.ZERO);
				return 0;
			}
			DynamicVO topVO = (DynamicVO) restricoesTops.iterator().next();
			codTop = topVO.asBigDecimalOrZero("CODTIPOPER");
			topConsignacaoPorEmpresa.put(codEmp, codTop);
		}

		return codTop.intValue();
	}

	private BigDecimal getVlrBaixado(DynamicVO finVO) throws Exception {
		try {
			// The settled counterpart is stored under the negated NUFIN, e.g. 1500 is looked up as
			// -1500. When it is missing, the settled amount is zero.
			DynamicVO finBaixadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { finVO.asBigDecimalOrZero("NUFIN").multiply(BigDecimal.valueOf(-1L)) });
			return finBaixadoVO.asBigDecimalOrZero("VLRDESDOB");
		} catch (FinderException e) {
			return BigDecimal.ZERO;
		} catch (PersistenceException e) {
			return BigDecimal.ZERO;
		}
	}

	private BigDecimal getVlrTotal(DynamicVO cabVO, BigDecimal qtdNeg, BigDecimal vlrUnit) throws Exception {
		// Fiscal coupons truncate when paramImpFiscalTrunca is set; everything else rounds.
		// Example: 3 × 0.3333 = 0.9999 becomes 0.99 truncated but 1.00 rounded.
		if (paramImpFiscalTrunca && (ehCupomFiscal(cabVO) || ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO("TipoOperacao")))) {
			return BigDecimalUtil.truncateMGE(qtdNeg.multiply(vlrUnit, mathCtx), 2);
		}
		return BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, mathCtx), 2);
	}

	private void gravaNaTGFNum(BigDecimal nroLote, String arquivo) throws Exception {
		// Numbering is always kept under CODEMP 1.
		Collection<?> numeros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ControleNumeracao", "this.CODEMP = ? and this.ARQUIVO = ?", new Object[] { BigDecimal.ONE, arquivo }));

		if (numeros.isEmpty()) {
			DynamicVO numeroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleNumeracao");
			numeroVO.setProperty("ARQUIVO", arquivo);
			numeroVO.setProperty("CODEMP", BigDecimal.ONE);
			numeroVO.setProperty("NOMEARQ", "Nro Lote MP Autom.");
			numeroVO.setProperty("ULTCOD", nroLote);
			dwfEntityFacade.createEntity("ControleNumeracao", (EntityVO) numeroVO);
		} else {
			PersistentLocalEntity numeroEntity = (PersistentLocalEntity) numeros.iterator().next();
			DynamicVO numeroVO = (DynamicVO) numeroEntity.getValueObject();
			// ULTCOD is overwritten with nroLote without comparing it to the stored value.
			numeroVO.setProperty("ULTCOD", nroLote);
			numeroEntity.setValueObject((EntityVO) numeroVO);
		}
	}
}
