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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ComercialUtils {

	private static MathContext mathCtx;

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
		public BigDecimal percRedBaseIcmsEfet;
		public BigDecimal aliqIcmsIntEfd;
	}

	/**
	 * Looks up a product's tax data once per session and returns one field of it, picked by
	 * param.tipo: 0 TIPSUBST, 1 TEMICMS, 2 GRUPOICMS (zero if null), 3 USOPROD, 4 CODICMSFAST
	 * (zero if null), 5 the whole InfoProdutoEmpresa. Any other tipo, or no data found, returns
	 * null.
	 */
	public static Object getInfoProdutoEmpresa(InfoProdutoEmpresaParam param) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		InfoProdutoEmpresa infoProdutoEmpresa = null;
		int tipo = param.tipo;
		int codEmp = param.codEmp;
		BigDecimal codProd = param.codProd;
		DynamicVO produtoVO = param.produtoVO;
		boolean usarImpostosPorEmpresa = param.usarImpostosPorEmpresa;

		// The session key holds only company and product, so every tipo for the same pair shares
		// one lookup.
		String cacheKey = "getInfoProdutoEmpresa.session.cache@" + codEmp + ":" + (produtoVO != null ? produtoVO.asLong("CODPROD") : BigDecimalUtil.getValueOrZero(codProd).longValue());


		if(JapeSession.hasCurrentSession()) {
			// A null from the session counts as a miss, so a product with no data found is queried
			// again on every call.
			infoProdutoEmpresa = (InfoProdutoEmpresa) JapeSession.getProperty(cacheKey);
		}

		if(infoProdutoEmpresa == null) {
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbcWrapper.openSession();

				PreparedStatement pstm = null;
				ResultSet rs = null;

				if(produtoVO != null) {
					// The VO's product code wins over param.codProd, so the queries below use the
					// same product as the fallback VO.
					codProd = produtoVO.asBigDecimal("CODPROD");
				}

				boolean paramImpostosPorEmpresa = (boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");

				// Only this per-company path fills the IPI fields; both fallbacks below leave them
				// null.
				if(paramImpostosPorEmpresa || usarImpostosPorEmpresa) {
					try {
						if(usaCacheICMS()) {
							// Query 1 is bound here by company and product; the cached variant
							// loads it once per company and filters the product in memory.
							rs = getInfoProdutoEmpresaInCache(jdbcWrapper, BigDecimal.valueOf(codEmp), codProd);
						} else {
							pstm = getStatementFromCache(jdbcWrapper, ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa1.sql");
							pstm.setBigDecimal(1, BigDecimalUtil.valueOf(codEmp));
							pstm.setBigDecimal(2, BigDecimalUtil.getValueOrZero(codProd));
							pstm.setBigDecimal(3, BigDecimalUtil.getValueOrZero(codProd));
							rs = pstm.executeQuery();		
						}

						if(rs.next()) {
							infoProdutoEmpresa = new InfoProdutoEmpresa();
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
							infoProdutoEmpresa.percRedBaseIcmsEfet = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PERCREDBASEICMSEFET"));
							infoProdutoEmpresa.aliqIcmsIntEfd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ALIQICMSINTEFD"));	
						}			
					} finally {
						JdbcUtils.closeResultSet(rs);
					}		
				}

				// Fallback to the product VO when there is no per-company row. CODESPECST stays
				// nullable here while the other numbers become zero.
				if(infoProdutoEmpresa == null && produtoVO != null) {
					infoProdutoEmpresa = new InfoProdutoEmpresa();
					infoProdutoEmpresa.tipSubst = produtoVO.asString("TIPSUBST");
					infoProdutoEmpresa.temIcms = produtoVO.asString("TEMICMS");
					infoProdutoEmpresa.grupoIcms = produtoVO.asBigDecimalOrZero("GRUPOICMS");
					infoProdutoEmpresa.grupoIcms2 = produtoVO.asBigDecimalOrZero("GRUPOICMS2");
					infoProdutoEmpresa.usoProd = produtoVO.asString("USOPROD");					
					infoProdutoEmpresa.codIcmsFast = produtoVO.asBigDecimalOrZero("CODICMSFAST");
					infoProdutoEmpresa.mvaPadrao = produtoVO.asBigDecimalOrZero("MVAPADRAO");
					infoProdutoEmpresa.aliquotaGeral = produtoVO.asBigDecimalOrZero("ALIQGERAL");
					infoProdutoEmpresa.codEspecSt = produtoVO.asBigDecimal("CODESPECST");
					infoProdutoEmpresa.percRedBaseIcmsEfet = produtoVO.asBigDecimalOrZero("PERCREDBASEICMSEFET");
					infoProdutoEmpresa.aliqIcmsIntEfd = produtoVO.asBigDecimalOrZero("ALIQICMSINTEFD");	
				} else if(infoProdutoEmpresa == null && BigDecimalUtil.getValueOrZero(codProd).compareTo(BigDecimal.ZERO) != 0) {
					pstm = getStatementFromCache(jdbcWrapper, ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa2.sql");
					pstm.setBigDecimal(1, BigDecimalUtil.getValueOrZero(codProd));

					try {
						rs = pstm.executeQuery();

						if(rs.next()) {
							infoProdutoEmpresa = new InfoProdutoEmpresa();
							infoProdutoEmpresa.tipSubst = rs.getString("TIPSUBST");
							infoProdutoEmpresa.temIcms = rs.getString("TEMICMS");
							infoProdutoEmpresa.grupoIcms = rs.getBigDecimal("GRUPOICMS");
							infoProdutoEmpresa.grupoIcms2 = rs.getBigDecimal("GRUPOICMS2");
							infoProdutoEmpresa.usoProd = rs.getString("USOPROD");
							infoProdutoEmpresa.codIcmsFast = rs.getBigDecimal("CODICMSFAST");
							infoProdutoEmpresa.mvaPadrao = rs.getBigDecimal("MVAPADRAO");
							infoProdutoEmpresa.aliquotaGeral = rs.getBigDecimal("ALIQGERAL");
							infoProdutoEmpresa.codEspecSt = rs.getBigDecimal("CODESPECST");
							infoProdutoEmpresa.percRedBaseIcmsEfet = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PERCREDBASEICMSEFET"));
							infoProdutoEmpresa.aliqIcmsIntEfd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("ALIQICMSINTEFD"));
						}
					} finally {
						JdbcUtils.closeResultSet(rs);
					}				
				}

				if(JapeSession.hasCurrentSession()) {
					JapeSession.putProperty(cacheKey, infoProdutoEmpresa);
				}

			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}

		if(infoProdutoEmpresa != null) {
			switch (tipo) {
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
				return (InfoProdutoEmpresa) infoProdutoEmpresa;
			}	
		}

		return null;
	}

	/**
	 * Keeps one prepared statement per query name on a reusable connection. A reused statement
	 * must have its old bindings and warnings cleared before the caller sets new ones.
	 */
	private static PreparedStatement getStatementFromCache(JdbcWrapper jdbcWrapper, Class baseClass, String queryName) throws Exception {
		PreparedStatement pstm = null;
		Connection c = jdbcWrapper.getConnection();
		if (c instanceof ReusableConnection) {
			pstm = (PreparedStatement) ((ReusableConnection) c).getStatementFromCache(queryName);
			if (pstm == null) {
				pstm = jdbcWrapper.getPreparedStatementForSearch(getSqlInfoProdutoEmpresa(baseClass, queryName).toString());
				((ReusableConnection) c).addStatementToCache(queryName, (AutoCloseableStatement) pstm);
			} else {
				pstm.clearParameters();
				pstm.clearWarnings();
			}
		} else {
			pstm = jdbcWrapper.getPreparedStatementForSearch(getSqlInfoProdutoEmpresa(baseClass, queryName).toString());
		}
		return pstm;
	}

	private static String getSqlInfoProdutoEmpresa(Class baseClass, String query) throws Exception {
		return NativeSql.loadSQLFromResource(baseClass, query);
	}

	/**
	 * Builds one in-memory dataset per company from query 1, binding -1 in both product slots, and
	 * registers TGFPEM as an observed table. Each call then returns only the rows whose CODPROD
	 * equals codProd, where a null on either side counts as zero.
	 */
	public static ResultSet getInfoProdutoEmpresaInCache(JdbcWrapper jdbcWrapper, final BigDecimal codEmp, final BigDecimal codProd) throws Exception {
		String cacheKey = ComercialUtils.class.getName() + ":getInfoProdutoEmpresaInCache_cache@" + codEmp;
		InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey, jdbcWrapper, new InMemoryDataSet.DatasetPreparer() {
			@Override
			public void prepare(NativeSql sql, InMemoryDataSet mds) throws Exception {
				sql.loadSql(ComercialUtils.class, "ComercialUtils_queInfoProdutoEmpresa1.sql");
				sql.addParameter(codEmp);
				sql.addParameter(BigDecimal.ONE.negate());
				sql.addParameter(BigDecimal.ONE.negate());
				mds.addObservingTable("TGFPEM");
			}
		});

		InMemoryDataSet.Query q = mds.query();
		return q.filter(new InMemoryDataSet.Filter() {
			@Override
			public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
				BigDecimal rowCodProd = BigDecimalUtil.getValueOrZero(r.asBigDecimal("CODPROD"));
				return rowCodProd.compareTo(BigDecimalUtil.getValueOrZero(codProd)) == 0;
			}
		}).sortedBy(new String[] { "CODEMP", "CODPROD" }).exec();
	}

	/**
	 * Returns zero instead of the location when cost is not controlled per location.
	 */
	public static BigDecimal getLocalParaCusto(BigDecimal codLocal) throws Exception {
		boolean custoPorLocal = (boolean) MGECoreParameter.getParameter("controla.custo.local");
		return custoPorLocal ? codLocal : BigDecimalUtil.ZERO_VALUE;
	}

	/**
	 * Obtém o local com estoque disponível de menor ordem (TGFOSL) para uma
	 * dada empresa, produto e operação, respeitando as restrições de local do
	 * tipo de operação (TGFREP).
	 * 
	 * Se nenhum local tiver estoque, é retornado o primeiro local encontrado.
	 */
	public static BigDecimal getMenorLocalComEstoque(BigDecimal codTipOper, BigDecimal codProd, BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			StringBuffer menorLocalbuf = new StringBuffer();
			NativeSql sql = new NativeSql(jdbc);

			// CONSULTA SE ALGUM LOCAL FOI INFORMADO NA RESTRIÇÃO (TGFREP)
			StringBuffer restricoesBuf = new StringBuffer();
			restricoesBuf.append(" SELECT *");
			restricoesBuf.append(" FROM TGFREP");
			restricoesBuf.append(" WHERE CODTIPOPER = ?");
			restricoesBuf.append(" AND TIPREST = 'B'");

			sql.addParameter(codTipOper);

			ResultSet rset = sql.executeQuery(restricoesBuf);

			String tipoRestricao = null;
			StringBuffer locaisRestricaoBuf = new StringBuffer();

			// Only the first row's RESTRICAO decides the filter: 'S' keeps only the listed
			// locations, and any other value excludes them. A null CODCOLREST is listed as 0.
			while (rset.next()) {
				if (tipoRestricao == null) {
					tipoRestricao = rset.getString("RESTRICAO");
				}

				if (locaisRestricaoBuf.length() > 0) {
					locaisRestricaoBuf.append(",");
				}

				locaisRestricaoBuf.append(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODCOLREST")).toString());
			}

			sql.cleanParameters();

			String paramFilEmpLocEst = MGECoreParameter.getParameterAsString("mgecom.filtro.empresa.local.est");

			menorLocalbuf.append(" SELECT");
			// Locations with no order for this operation get 32000, so they sort after every
			// ordered location.
			menorLocalbuf.append(" CASE WHEN OSL.ORDEM IS NULL THEN 32000 ELSE OSL.ORDEM END AS ORDEM");
			menorLocalbuf.append(" , EST.CODLOCAL");
			// Available stock is stock minus reserved.
			menorLocalbuf.append(" , (EST.ESTOQUE - EST.RESERVADO) AS ESTOQUE");
			menorLocalbuf.append(" FROM TGFEST EST");
			menorLocalbuf.append(" LEFT JOIN TGFOSL OSL ON OSL.CODTIPOPER = ? AND OSL.CODLOCAL = EST.CODLOCAL");
			menorLocalbuf.append(" WHERE EST.CODPROD = ?");

			sql.addParameter(codTipOper);
			sql.addParameter(codProd);

			// When the parameter is set, its text goes into the SQL as is, with {alias} replaced
			// by EST and {emp} by the company code; codEmp must not be null there. Otherwise the
			// company is bound as a parameter after operation and product, matching the
			// placeholder order.
			if ((StringUtils.getEmptyAsNull(paramFilEmpLocEst)) != null) {

				StringBuffer buf = new StringBuffer();
				buf.append(paramFilEmpLocEst);
				StringUtils.replaceString("{alias}", "EST", buf, true);
				StringUtils.replaceString("{emp}", codEmp.toString(), buf, true);
				menorLocalbuf.append(" AND EST.CODEMP IN(").append(buf.toString()).append(")");
			} else {
				menorLocalbuf.append(" AND EST.CODEMP = ?");
				sql.addParameter(codEmp);
			}

			menorLocalbuf.append(" AND EST.ATIVO = 'S'");

			if (locaisRestricaoBuf.length() > 0) {
				menorLocalbuf.append(" AND EST.CODLOCAL ").append("S".equals(tipoRestricao) ? "IN(" : "NOT IN(").append(locaisRestricaoBuf.toString()).append(')');
			}

			menorLocalbuf.append(" ORDER BY 1, 2");

			rset = sql.executeQuery(menorLocalbuf);

			long codLocalPrimeiro = -1;
			long codLocal = 0;

			// Stops at the first row with positive stock in ORDER BY 1, 2 order. For example, rows
			// (1, 10, 0), (1, 20, 5), (32000, 5, 8) give 20. If no row has positive stock, the
			// first location, 10, is used. With no rows at all, 0 is returned.
			while (rset.next() && codLocal == 0) {
				if (codLocalPrimeiro == -1) {
					codLocalPrimeiro = rset.getLong("CODLOCAL");
				}

				if (rset.getDouble("ESTOQUE") > 0) {
					codLocal = rset.getLong("CODLOCAL");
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

	/**
	 * Returns null when codVol is the product's main unit or it has no alternate volume. A 'M'
	 * alternate volume yields 1/QUANTIDADE, so a QUANTIDADE of 4 gives 0.25; any other value
	 * yields QUANTIDADE itself.
	 */
	public static BigDecimal getMultiplicadorQuantidade(BigDecimal codProd, String codVol, String controle) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		BigDecimal result = null;
		if (!codVol.equals(prodVO.asString("CODVOL"))) {
			DynamicVO voaVO = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVol, controle);
			if (voaVO != null) {
				if ("M".equals(voaVO.asString("DIVIDEMULTIPLICA"))) {
					result = BigDecimal.ONE.divide(voaVO.asBigDecimal("QUANTIDADE"), mathCtx);
				} else {
					result = voaVO.asBigDecimal("QUANTIDADE");
				}
			}
		}
		return result;
	}

	public static BigDecimal getNumeroUnicoTabela(BigDecimal codEmp, BigDecimal codParc, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor)
			throws Exception {

		int tipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();

		return getNumeroUnicoTabela(codEmp, codParc, codVendedor, codTipoVenda, codLocal, dataVigor, tipoTabela);
	}

	public static BigDecimal getNumeroUnicoTabela(BigDecimal codEmp, BigDecimal codParcOuRegOuPerf, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, Timestamp dataVigor, int tipoTabela)
			throws Exception {
		// A table code set in the session property overrides the one resolved from company,
		// partner, seller and so on.
		BigDecimal codTabela = JapeSession.getPropertyAsBigDecimal("usa.tabela.preco.alternativa");
		if (codTabela == null) {
			codTabela = getCodTabelaPreco(codEmp, codParcOuRegOuPerf, codVendedor, codTipoVenda, codLocal, dataVigor, tipoTabela);
		}

		return getNumeroUnicoTabela(dataVigor, codTabela);
	}

	public static BigDecimal getNumeroUnicoTabela(JdbcWrapper jdbc, Timestamp dataVigor, BigDecimal codTabela) throws Exception {
		// The cache key keeps only the day, so calls with the same table on the same day share one
		// result, including a null one.
		String txCacheKey = TimeUtils.formataDDMMYYYY(dataVigor) + ":" + codTabela;
		JapeSession.TXCacheEntry tce = JapeSession.getFromTXCache(txCacheKey);
		if (tce != null) {
			return (BigDecimal) tce.get();
		}

		BigDecimal result = null;

		int tipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		// For table types 7 and 8, a missing table means no table. This return is not cached.
		if (codTabela == null && (tipoTabela == 7 || tipoTabela == 8)) {
			return null;
		}

		// For other types, a missing table is looked up as code 0, and a missing date means today.
		codTabela = BigDecimalUtil.getValueOrZero(codTabela);
		dataVigor = (dataVigor == null) ? new Timestamp(TimeUtils.getToday()) : dataVigor;

		NativeSql sql = new NativeSql(jdbc);

		StringBuffer buf = new StringBuffer();
		buf.append("SELECT T.NUTAB ");
		buf.append("FROM TGFTAB T ");
		buf.append("WHERE T.CODTAB = ? ");
		buf.append("AND T.DTVIGOR <= ? ");
		// Picks the NUTAB whose DTVIGOR is the latest one on or before the date. If several rows
		// share that date, the first row returned is used.
		buf.append("AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
		buf.append("FROM TGFTAB M ");
		buf.append("WHERE M.CODTAB = ? ");
		buf.append("AND M.DTVIGOR <= ?)");

		sql.addParameter(codTabela);
		sql.addParameter(dataVigor);
		sql.addParameter(codTabela);
		sql.addParameter(dataVigor);

		ResultSet rset = sql.executeQuery(buf);
		if (rset.next()) {
			result = rset.getBigDecimal(1);
		}

		rset.close();
		NativeSql.releaseResources(sql);
		JapeSession.putOnTXCache(txCacheKey, result);
		return result;

	}

	public static BigDecimal getNumeroUnicoTabela(Timestamp dataVigor, BigDecimal codTabela) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			return getNumeroUnicoTabela(jdbc, dataVigor, codTabela);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * True only when the note's operation generates GNRE, the company's financial record does too,
	 * the origin operation does not, and the GNRE partner check passes. When the note's operation
	 * does not generate GNRE, this returns false.
	 */
	public static boolean apenasNotaComGNRE(DynamicVO cabOrigemVO, DynamicVO cabVO) throws Exception {
		boolean ehNotaComGNRE = cabVO.asBoolean("TipoOperacao.GERAGNRE");
		if (ehNotaComGNRE) {
			DynamicVO empFinVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");

			boolean ehPedidoComGNRE = cabOrigemVO.asBoolean("TipoOperacao.GERAGNRE");
			boolean ehEmpresaComGRE = (empFinVO!=null && empFinVO.asBoolean("GERAGNRE"));

			BigDecimal parceiroGNRE = getParceiroGNRE(cabVO);
			return (parceiroGNRE != BigDecimal.ZERO) && ehEmpresaComGRE && !ehPedidoComGNRE;
		}
		return ehNotaComGNRE;
	}

	/**
	 * The partner is the one recorded on the origin city's state, and only when both the operation
	 * and the company's financial record generate GNRE; otherwise zero.
	 */
	public static BigDecimal getParceiroGNRECte(DynamicVO cabVO) throws Exception {
		DynamicVO empVO = (DynamicVO) cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
		DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		if (topVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE")) {
			return cabVO.asBigDecimalOrZero("CidadeOrigem.UnidadeFederativa.CODPARCSECRECEST");
		} else {
			return BigDecimal.ZERO;
		}
	}

}
