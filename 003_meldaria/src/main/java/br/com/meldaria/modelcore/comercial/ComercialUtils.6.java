package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SystemEnvironmentStats;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.FinderException;

public class ComercialUtils {

	private static MathContext mathCtx;

	/**
	 * Holder for the product tax data kept in the session cache, one instance per company and
	 * product.
	 */
	public static class InfoProdutoEmpresa {
		public String tipSubst;
		public String temIcms;
		public BigDecimal grupoIcms;
		public BigDecimal grupoIcms2;
		public String usoProd;
		public BigDecimal codIcmsFast;
		public BigDecimal mvaPadrao;
		public BigDecimal aliquotaGeral;
		public BigDecimal codEspecSt;
		public String temIpiCompra;
		public String temIpiVenda;
		public BigDecimal cstIpiEnt;
		public BigDecimal cstIpiSai;
		public BigDecimal codEnqIpiEnt;
		public BigDecimal codEnqIpiSai;
	}

	public static BigDecimal getDescontoMaximoGrupoProduto(BigDecimal codEmp, BigDecimal codGrupoProd, Timestamp data, BigDecimal nuTab) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queDescMaxGrupo = new NativeSql(jdbc);
			queDescMaxGrupo.appendSql(" SELECT DESCMAX");
			queDescMaxGrupo.appendSql(" FROM TGFDMG");
			queDescMaxGrupo.appendSql(" WHERE CODEMP = :CODEMP");
			queDescMaxGrupo.appendSql(" AND CODGRUPOPROD = :CODGRUPOPROD");
			// The lowest CODTAB under the given NUTAB is used. Sorting ascending makes the
			// smallest DESCMAX among overlapping date ranges win, and no row or a null value gives
			// zero.
			queDescMaxGrupo.appendSql(" AND CODTAB = (SELECT MIN(CODTAB) FROM TGFTAB WHERE NUTAB = :NUTAB)");
			queDescMaxGrupo.appendSql(" AND DTINICIAL <= :DTNEG");
			queDescMaxGrupo.appendSql(" AND DTFINAL >= :DTNEG");
			queDescMaxGrupo.appendSql(" ORDER BY DESCMAX");
			queDescMaxGrupo.setNamedParameter("CODEMP", codEmp);
			queDescMaxGrupo.setNamedParameter("CODGRUPOPROD", codGrupoProd);
			queDescMaxGrupo.setNamedParameter("NUTAB", nuTab);
			queDescMaxGrupo.setNamedParameter("DTNEG", data);
			ResultSet rset = queDescMaxGrupo.executeQuery();
			BigDecimal result = BigDecimal.ZERO;

			if (rset.next()) {
				result = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
			}

			return result;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static Timestamp getDataVigorParaPrecoTabela(DynamicVO cabVO) throws Exception {
		String campo = null;
		// 1 picks DTENTSAI, 2 picks DTMOV, 3 picks DTFATUR, and any other value falls back to
		// DTNEG. An empty chosen field throws.
		int dtPDtVigor = MGECoreParameter.getParameterAsInt("com.campo.calculo.data.vigor.tab.preco");
		switch(dtPDtVigor) {
		case 1:
			campo = "DTENTSAI";
			break;
		case 2:
			campo = "DTMOV";
			break;
		case 3:
			campo = "DTFATUR";
			break;
		default:
			campo = "DTNEG";
		}

		Timestamp dtVigor = cabVO.asTimestamp(campo);
		if (dtVigor == null) {
			throw new Exception(new StringBuilder("O campo \"").append(campo).append("\" deve ser informado.").toString());
		} else {
			return dtVigor;
		}
	}

	public static BigDecimal getEmpresaParaCusto(BigDecimal codEmpresa, BigDecimal codEmpresaNegociacao, String tipoMovimento) throws Exception {
		boolean custoPorEmpresa = (Boolean)MGECoreParameter.getParameter("controla.custo.empresa");
		if (custoPorEmpresa) {
			boolean custoPorEmpresaTransf = (Boolean)MGECoreParameter.getParameter("controla.custo.empresa.trans");
			// The transfer check ignores case. The negotiation company is used only when transfer
			// costing is also enabled.
			return "T".equals(tipoMovimento.toUpperCase()) && custoPorEmpresaTransf ? codEmpresaNegociacao : codEmpresa;
		} else {
			// With cost per company off, every company's cost goes to company 1.
			return BigDecimalUtil.valueOf(1L);
		}
	}

	public static BigDecimal getGrupoICMSParceiro(BigDecimal codEmp, BigDecimal codParc) throws Exception {
		boolean paramImpostosPorEmpresa = (Boolean)MGECoreParameter.getParameter("com.impostos.por.empresa");
		DynamicVO paemVO = null;

		try {
			// A missing row raises FinderException and is ignored here, giving zero, as does the
			// parameter being off.
			paemVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ParceiroEmpresGrupoIcms", new Object[]{codEmp, codParc});
		} catch (FinderException e) {
		}

		return paemVO != null && paramImpostosPorEmpresa
				? BigDecimalUtil.getValueOrZero(paemVO.asBigDecimal("GRUPOICMS")) : BigDecimal.ZERO;
	}

	public static Object getInfoProdutoEmpresa(int tipo, int codEmp, BigDecimal codProd) throws Exception {
		return getInfoProdutoEmpresa(tipo, codEmp, codProd, null);
	}

	public static Object getInfoProdutoEmpresa(int tipo, int codEmp, DynamicVO produtoVO) throws Exception {
		return getInfoProdutoEmpresa(tipo, codEmp, null, produtoVO);
	}

	public static Object getInfoProdutoEmpresa(int tipo, int codEmp, BigDecimal codProd, DynamicVO produtoVO) throws Exception {
		ComercialUtils.InfoProdutoEmpresaParam param = new ComercialUtils.InfoProdutoEmpresaParam();
		param.codEmp = codEmp;
		param.tipo = tipo;
		param.codProd = codProd;
		param.produtoVO = produtoVO;
		// These overloads never force per-company taxes, so the per-company query runs only when
		// the global parameter is set.
		param.usarImpostosPorEmpresa = false;
		return getInfoProdutoEmpresa(param);
	}

	public static boolean usaCacheICMS() throws Exception {
		int paramUsaCacheCalcImp = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.utilizar.cache.para.calculo.de.impostos")).intValue();
		// Value 1 always uses the cache and value 3 uses it only while hasEnoughHeap(3000L) holds.
		// Any other value, or null read as 0, disables it.
		return paramUsaCacheCalcImp == 1 || paramUsaCacheCalcImp == 3 && SystemEnvironmentStats.hasEnoughHeap(3000L);
	}

	public static Object getInfoProdutoEmpresa(ComercialUtils.InfoProdutoEmpresaParam param) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		ComercialUtils.InfoProdutoEmpresa infoProdutoEmpresa = null;
		int tipo = param.tipo;
		int codEmp = param.codEmp;
		BigDecimal codProd = param.codProd;
		DynamicVO produtoVO = param.produtoVO;
		boolean usarImpostosPorEmpresa = param.usarImpostosPorEmpresa;
		// The session cache key holds only the company and the product code, with produtoVO's
		// CODPROD taking precedence and a null codProd counting as 0. Results cached under one
		// value of usarImpostosPorEmpresa are reused for calls made with the other.
		String cacheKey = new StringBuilder("getInfoProdutoEmpresa.session.cache@").append(codEmp).append(":").append(produtoVO != null ? produtoVO.asLong("CODPROD") : BigDecimalUtil.getValueOrZero(codProd).longValue()).toString();
		if (JapeSession.hasCurrentSession()) {
			infoProdutoEmpresa = (ComercialUtils.InfoProdutoEmpresa)JapeSession.getProperty(cacheKey);
		}

		if (infoProdutoEmpresa == null) {
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();
				PreparedStatement pstm = null;
				ResultSet rs = null;
				if (produtoVO != null) {
					codProd = produtoVO.asBigDecimal("CODPROD");
				}

				boolean paramImpostosPorEmpresa = (Boolean)MGECoreParameter.getParameter("com.impostos.por.empresa");
				if (paramImpostosPorEmpresa || usarImpostosPorEmpresa) {
					try {
						if (usaCacheICMS()) {
							rs = getInfoProdutoEmpresaInCache(jdbcWrapper, BigDecimal.valueOf(codEmp), codProd);
						} else {
							pstm = getStatementFromCache(jdbcWrapper, ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa1.sql");
							pstm.setBigDecimal(1, BigDecimalUtil.valueOf(codEmp));
							// The product code is bound to two placeholders. The in-memory variant
							// binds -1 to both slots and then filters rows by CODPROD itself.
							pstm.setBigDecimal(2, BigDecimalUtil.getValueOrZero(codProd));
							pstm.setBigDecimal(3, BigDecimalUtil.getValueOrZero(codProd));
							rs = pstm.executeQuery();
						}

						// Only the first row is read. The IPI fields are filled only by this
						// per-company query, and both fallbacks leave them null.
						if (rs.next()) {
							infoProdutoEmpresa = new ComercialUtils.InfoProdutoEmpresa();
							infoProdutoEmpresa.tipSubst = rs.getString("TIPSUBST");
							infoProdutoEmpresa.temIcms = rs.getString("TEMICMS");
							infoProdutoEmpresa.grupoIcms = rs.getBigDecimal("GRUPOICMS");
							infoProdutoEmpresa.grupoIcms2 = rs.getBigDecimal("GRUPOICMS2");
							infoProdutoEmpresa.usoProd = rs.getString("USOPROD");
							infoProdutoEmpresa.codIcmsFast = rs.getBigDecimal("CODICMSFAST");
							infoProdutoEmpresa.mvaPadrao = rs.getBigDecimal("MVAPADRAO");
							infoProdutoEmpresa.aliquotaGeral = rs.getBigDecimal("ALIQGERAL");
							infoProdutoEmpresa.codEspecSt = rs.getBigDecimal("CODESPECST");
							infoProdutoEmpresa.temIpiCompra = rs.getString("TEMIPICOMPRA");
							infoProdutoEmpresa.temIpiVenda = rs.getString("TEMIPIVENDA");
							infoProdutoEmpresa.cstIpiEnt = rs.getBigDecimal("CSTIPIENT");
							infoProdutoEmpresa.cstIpiSai = rs.getBigDecimal("CSTIPISAI");
							infoProdutoEmpresa.codEnqIpiEnt = rs.getBigDecimal("CODENQIPIENT");
							infoProdutoEmpresa.codEnqIpiSai = rs.getBigDecimal("CODENQIPISAI");
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				}

				// With no per-company row, the caller's product VO is preferred over a database
				// lookup. Null numbers become zero here, except CODESPECST.
				if (infoProdutoEmpresa == null && produtoVO != null) {
					infoProdutoEmpresa = new ComercialUtils.InfoProdutoEmpresa();
					infoProdutoEmpresa.tipSubst = produtoVO.asString("TIPSUBST");
					infoProdutoEmpresa.temIcms = produtoVO.asString("TEMICMS");
					infoProdutoEmpresa.grupoIcms = produtoVO.asBigDecimalOrZero("GRUPOICMS");
					infoProdutoEmpresa.grupoIcms2 = produtoVO.asBigDecimalOrZero("GRUPOICMS2");
					infoProdutoEmpresa.usoProd = produtoVO.asString("USOPROD");
					infoProdutoEmpresa.codIcmsFast = produtoVO.asBigDecimalOrZero("CODICMSFAST");
					infoProdutoEmpresa.mvaPadrao = produtoVO.asBigDecimalOrZero("MVAPADRAO");
					infoProdutoEmpresa.aliquotaGeral = produtoVO.asBigDecimalOrZero("ALIQGERAL");
					infoProdutoEmpresa.codEspecSt = produtoVO.asBigDecimal("CODESPECST");
				} else if (infoProdutoEmpresa == null && BigDecimalUtil.getValueOrZero(codProd).compareTo(BigDecimal.ZERO) != 0) {
					pstm = getStatementFromCache(jdbcWrapper, ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa2.sql");
					pstm.setBigDecimal(1, BigDecimalUtil.getValueOrZero(codProd));

					try {
						rs = pstm.executeQuery();
						if (rs.next()) {
							infoProdutoEmpresa = new ComercialUtils.InfoProdutoEmpresa();
							infoProdutoEmpresa.tipSubst = rs.getString("TIPSUBST");
							infoProdutoEmpresa.temIcms = rs.getString("TEMICMS");
							infoProdutoEmpresa.grupoIcms = rs.getBigDecimal("GRUPOICMS");
							infoProdutoEmpresa.grupoIcms2 = rs.getBigDecimal("GRUPOICMS2");
							infoProdutoEmpresa.usoProd = rs.getString("USOPROD");
							infoProdutoEmpresa.codIcmsFast = rs.getBigDecimal("CODICMSFAST");
							infoProdutoEmpresa.mvaPadrao = rs.getBigDecimal("MVAPADRAO");
							infoProdutoEmpresa.aliquotaGeral = rs.getBigDecimal("ALIQGERAL");
							infoProdutoEmpresa.codEspecSt = rs.getBigDecimal("CODESPECST");
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				}

				// A null result is stored too. It reads back the same as a miss, so a product
				// found nowhere is queried again on every call.
				if (JapeSession.hasCurrentSession()) {
					JapeSession.putProperty(cacheKey, infoProdutoEmpresa);
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}

		if (infoProdutoEmpresa != null) {
			// Tipo 2 and 4 turn null into zero and tipo 5 returns the whole holder. Any other
			// tipo, or no data at all, returns null.
			switch(tipo) {
			case 0:
				return infoProdutoEmpresa.tipSubst;
			case 1:
				return infoProdutoEmpresa.temIcms;
			case 2:
				return BigDecimalUtil.getValueOrZero(infoProdutoEmpresa.grupoIcms);
			case 3:
				return infoProdutoEmpresa.usoProd;
			case 4:
				return BigDecimalUtil.getValueOrZero(infoProdutoEmpresa.codIcmsFast);
			case 5:
				return infoProdutoEmpresa;
			default:
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * With a ReusableConnection, statements are kept on the connection by query name. A reused one
	 * has its old parameters cleared before binding.
	 */
	private static PreparedStatement getStatementFromCache(JdbcWrapper jdbcWrapper, Class baseClass, String queryName) throws Exception {
		PreparedStatement pstm = null;
		Connection c = jdbcWrapper.getConnection();
		if (c instanceof ReusableConnection) {
			pstm = (PreparedStatement)((ReusableConnection)c).getStatementFromCache(queryName);
			if (pstm == null) {
				pstm = jdbcWrapper.getPreparedStatementForSearch(getSqlInfoProdutoEmpresa(baseClass, queryName).toString());
				((ReusableConnection)c).addStatementToCache(queryName, (AutoCloseableStatement)pstm);
			} else {
				pstm.clearParameters();
				pstm.clearWarnings();
			}
		} else {
			pstm = jdbcWrapper.getPreparedStatementForSearch(getSqlInfoProdutoEmpresa(baseClass, queryName).toString());
		}

		return pstm;
	}

	private static String getSqlInfoProdutoEmpresa(Class baseClass, String queryName) throws Exception {
		return NativeSql.loadSQLFromResource(baseClass, queryName);
	}

	public static ResultSet getInfoProdutoEmpresaInCache(JdbcWrapper jdbcWrapper, final BigDecimal codEmp, final BigDecimal codProd) throws Exception {
		// One dataset is cached per company, holding every row the query returns for that company.
		// The product is picked out afterwards by the in-memory filter.
		String cacheKey = new StringBuilder(String.valueOf(ComercialUtils.class.getName())).append(":getInfoProdutoEmpresaInCache_cache@").append(codEmp).toString();
		InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey, jdbcWrapper, new InMemoryDataSet.DatasetPreparer() {
			public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {
				sql.loadSql(ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa1.sql");
				sql.addParameter(codEmp);
				sql.addParameter(BigDecimal.ONE.negate());
				sql.addParameter(BigDecimal.ONE.negate());
				ds.addObservingTable("TGFPEM");
			}
		});
		InMemoryDataSet.Query q = mds.query();
		return q.filter(new InMemoryDataSet.Filter() {
			public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
				// A null CODPROD on either side counts as 0, so a null codProd matches rows whose
				// CODPROD is null or 0.
				BigDecimal rowCodProd = BigDecimalUtil.getValueOrZero(r.asBigDecimal("CODPROD"));
				return rowCodProd.compareTo(BigDecimalUtil.getValueOrZero(codProd)) == 0;
			}
		}).sortedBy(new String[]{"CODEMP", "CODPROD"}).exec();
	}

	public static BigDecimal getLocalParaCusto(BigDecimal codLocal) throws Exception {
		boolean custoPorLocal = (Boolean)MGECoreParameter.getParameter("controla.custo.local");
		return custoPorLocal ? codLocal : BigDecimalUtil.ZERO_VALUE;
	}

	public static BigDecimal getMenorLocalComEstoque(BigDecimal codTipOper, BigDecimal codProd, BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			StringBuffer menorLocalbuf = new StringBuffer();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer restricoesBuf = new StringBuffer();
			restricoesBuf.append(" SELECT *");
			restricoesBuf.append(" FROM TGFREP");
			restricoesBuf.append(" WHERE CODTIPOPER = ?");
			restricoesBuf.append(" AND TIPREST = 'B'");
			sql.addParameter(codTipOper);
			ResultSet rset = sql.executeQuery(restricoesBuf);
			String tipoRestricao = null;
			StringBuffer locaisRestricaoBuf = new StringBuffer();

			while(rset.next()) {
				if (tipoRestricao == null) {
					tipoRestricao = rset.getString("RESTRICAO");
				}

				if (locaisRestricaoBuf.length() > 0) {
					locaisRestricaoBuf.append(",");
				}

				locaisRestricaoBuf.append(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODCOLREST")).toString());
			}

			sql.cleanParameters();
			menorLocalbuf.append(" SELECT");
			// Locations with no TGFOSL order for this operation get 32000, so they sort after the
			// ordered ones.
			menorLocalbuf.append(" CASE WHEN OSL.ORDEM IS NULL THEN 32000 ELSE OSL.ORDEM END AS ORDEM");
			menorLocalbuf.append(" , EST.CODLOCAL");
			menorLocalbuf.append(" , (EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
			menorLocalbuf.append(" FROM TGFEST EST");
			menorLocalbuf.append(" LEFT JOIN TGFOSL OSL ON OSL.CODTIPOPER = ? AND OSL.CODLOCAL = EST.CODLOCAL");
			menorLocalbuf.append(" WHERE EST.CODPROD = ?");
			// Stock is matched for the company itself and for the codes 500 above and 500 below
			// it, with codEmp bound three times.
			menorLocalbuf.append(" AND EST.CODEMP IN (?, ? + 500, ? - 500)");
			menorLocalbuf.append(" AND EST.ATIVO = 'S'");
			sql.addParameter(codTipOper);
			sql.addParameter(codProd);
			sql.addParameter(codEmp);
			sql.addParameter(codEmp);
			sql.addParameter(codEmp);
			if (locaisRestricaoBuf.length() > 0) {
				// The first restriction row's RESTRICAO decides the filter: "S" keeps only the
				// listed locations, and anything else excludes them. The list holds numbers
				// formatted by BigDecimal.
				menorLocalbuf.append(" AND EST.CODLOCAL ").append("S".equals(tipoRestricao) ? "IN(" : "NOT IN(").append(locaisRestricaoBuf.toString()).append(')');
			}

			menorLocalbuf.append(" ORDER BY 1, 2");
			rset = sql.executeQuery(menorLocalbuf);
			int codLocalPrimeiro = -1;
			int codLocal = 0;

			// Prefers the first location in order with positive stock; otherwise the first location found
			while(rset.next() && codLocal == 0) {
				if (codLocalPrimeiro == -1) {
					codLocalPrimeiro = rset.getInt("CODLOCAL");
				}

				if (rset.getDouble("ESTOQUE") > 0.0D) {
					codLocal = rset.getInt("CODLOCAL");
				}
			}

			if (codLocal == 0 && codLocalPrimeiro != -1) {
				codLocal = codLocalPrimeiro;
			}

			return BigDecimalUtil.valueOf(codLocal);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static BigDecimal getMultiplicadorQuantidade(BigDecimal codProd, String codVol, String controle) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO prodVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
		BigDecimal result = null;
		// If the requested unit is the product's own, the result is null rather than 1. Null is
		// also returned when no alternative unit is found.
		if (!codVol.equals(prodVO.asString("CODVOL"))) {
			DynamicVO voaVO = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVol, controle);
			if (voaVO != null) {
				if ("M".equals(voaVO.asString("DIVIDEMULTIPLICA"))) {
					// For "M", a QUANTIDADE of 12 gives 1/12. Any other value returns 12
					// unchanged.
					result = BigDecimal.ONE.divide(voaVO.asBigDecimal("QUANTIDADE"), mathCtx);
				} else {
					result = voaVO.asBigDecimal("QUANTIDADE");
				}
			}
		}

		return result;
	}

	public static BigDecimal getNumeroUnicoTabela(BigDecimal codEmp, BigDecimal codParc, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor) throws Exception {
		// The table type comes from a system parameter and is passed to the overload that takes it
		// explicitly.
		int tipoTabela = ((BigDecimal)MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		return getNumeroUnicoTabela(codEmp, codParc, codVendedor, codTipoVenda, codLocal, dataVigor, tipoTabela);
	}

}
