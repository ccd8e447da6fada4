package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiraVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.VendedorVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;

public class ComercialUtils {

	/**
	 * Pairs a price table number with a sale value. The no-argument form leaves both null until a
	 * lookup fills them.
	 */
	public static class PrecoTabela {
		private BigDecimal nuTab;
		private BigDecimal valorVenda;

		public PrecoTabela() {
			this.nuTab = null;
			this.valorVenda = null;
		}

		public PrecoTabela(BigDecimal nuTab, BigDecimal valorVenda) {
			this.nuTab = nuTab;
			this.valorVenda = valorVenda;
		}

		public void setNuTab(BigDecimal nuTab) {
			this.nuTab = nuTab;
		}

		public void setValorVenda(BigDecimal valorVenda) {
			this.valorVenda = valorVenda;
		}

		public BigDecimal getNuTab() {
			return this.nuTab;
		}

		public BigDecimal getValorVenda() {
			return this.valorVenda;
		}

	}

	/**
	 * Preenche o centro de resultado (CODCENCUS) do cabeçalho, quando vazio, a partir do
	 * funcionário (requisições), do vendedor ou do usuário corrente, nesta ordem.
	 *
	 * @param cabVO
	 * @throws Exception
	 */
	public static void inicializaCentroResultado(DynamicVO cabVO) throws Exception {
		long codCenCus = cabVO.asLong("CODCENCUS");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// CODFUNC
		if ((codCenCus == 0) && (ehRequisicao(cabVO.asString("TIPMOV"))) && (cabVO.asInt("CODFUNC") != 0)) {
			// busca C.C. do funcionário
			Collection funcionarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Funcionario", "this.CODFUNC = ? AND this.CODEMP = ? AND this.SITUACAO <> 0", new Object[]{cabVO.getProperty("CODFUNC"), cabVO.getProperty("CODEMP")}));
			// Only the first active employee of the note's company is used. Its department's cost
			// center may itself be 0, which lets the next sources be tried.
			if (!funcionarios.isEmpty()) {
				DynamicVO departamentoVO = ((DynamicVO) funcionarios.iterator().next()).asDymamicVO("Departamento");
				codCenCus = departamentoVO.asLong("CODCENCUS");
			}
		}
		// CODVEND
		if ((codCenCus == 0) && (cabVO.asInt("CODVEND") > 0)) {
			// tenta C.C. do vendedor
			try {
				// A missing seller or user raises FinderException, which is ignored so the next
				// source, or the unchanged value, applies.
				DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{cabVO.getProperty("CODVEND")});
				codCenCus = vendedorVO.asLong("CODCENCUSPAD");
			} catch (FinderException e) {
			}
		}
		// usuário corrente
		if (codCenCus == 0) {
			// tenta C.C. do usuário
			try {
				DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});
				codCenCus = usuVO.asLong("CODCENCUSPAD");
			} catch (FinderException e) {
			}
		}
		// A nonzero CODCENCUS on entry is never replaced. If every source gives 0, the property is
		// left as it was.
		if (cabVO.asLong("CODCENCUS") != codCenCus) {
			cabVO.setProperty("CODCENCUS", BigDecimal.valueOf(codCenCus));
		}
	}

	/**
	 * @param usuario o gerente de estoque é o próprio Supremo (código 0) ou aquele que possuir o acesso "E" em CONTACESSO.
	 * @return
	 * @throws Exception
	 */
	public static boolean isGerenteEstoque(BigDecimal usuario) throws Exception {
		// Code 0 is accepted without a query; a null argument fails here.
		if (usuario.intValue() == 0)
			return true;

		String contaAcesso = (String) NativeSql.getColumnValue("CONTACESSO", "TSIUSU", "CODUSU=?", new Object[]{usuario});
		contaAcesso = StringUtils.getEmptyAsNull(contaAcesso) == null ? "" : contaAcesso;

		// Any "E" anywhere in CONTACESSO grants the role; null or empty access counts as none.
		return (contaAcesso.indexOf("E") != -1);
	}

	// Tabela financeira
	public static FinanceiraVO loadFinanceiraVO(BigDecimal codFinanceira) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Financeira", codFinanceira);
		} catch (FinderException e) {
		}

		// A FinderException and an absent entity end in the same registered
		// IllegalArgumentException. The other loaders follow this pattern with their own codes.
		if (entity == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02679", new IllegalArgumentException(I18nServerSideBundle.getString("financeiraNaoEnc", ComercialUtils.class)));

		return (FinanceiraVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiraVO.class);
	}

	// Financiamento
	public static FinanciamentoVO loadFinanciamentoVO(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Financiamento", nuNota);
		} catch (FinderException e) {
		}

		if (entity == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02680", new IllegalArgumentException(I18nServerSideBundle.getString("financiamentoNaoEnc", ComercialUtils.class)));

		return (FinanciamentoVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanciamentoVO.class);
	}

	public static CabecalhoNotaVO loadNotaVO(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		} catch (FinderException e) {
		}

		if (entity == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02681", new IllegalArgumentException(I18nServerSideBundle.getString("notaNaoEnc", ComercialUtils.class)));

		return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
	}

	public static VendedorVO loadVendedorVO(BigDecimal codVendedor) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Vendedor", codVendedor);
		} catch (FinderException e) {
		}

		if (entity == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02682", new IllegalArgumentException(I18nServerSideBundle.getString("vendNaoEnc", ComercialUtils.class)));

		return (VendedorVO) ((DynamicVO) entity.getValueObject()).wrapInterface(VendedorVO.class);
	}

	public static boolean notaTemFinanceiroBaixado(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		boolean temFinanceiroBaixado = false;

		NativeSql nativeSql = new NativeSql(jdbc);
		// Provisional entries (PROVISAO 'S') do not count even when settled; one matching row is
		// enough.
		nativeSql.appendSql("SELECT 1 FROM TGFFIN WHERE NUNOTA = :NUNOTA AND DHBAIXA IS NOT NULL AND PROVISAO <> 'S'");
		nativeSql.setNamedParameter("NUNOTA", nuNota);

		ResultSet rs = nativeSql.executeQuery();
		temFinanceiroBaixado = rs.next();
		NativeSql.releaseResources(nativeSql);

		return temFinanceiroBaixado;
	}

	public static boolean notaTemFinanceiroBaixado(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			return notaTemFinanceiroBaixado(nuNota, jdbc);
		} finally {
			// Closes the session obtained for this call even when the query throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static PrecoTabela obtemPreco(BigDecimal codEmp, BigDecimal codParceiro, BigDecimal codVendedor, BigDecimal codTipoNeg, BigDecimal codProduto, BigDecimal codLocal, Timestamp data, String controleEstoque, String tipMov, String cifFob) throws Exception {
		PrecoTabela result = new PrecoTabela();
		result.valorVenda = BigDecimalUtil.ZERO_VALUE;

		int tipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		boolean usaDescontoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob")).booleanValue();
		boolean usaPercDescontoRegiaoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob")).booleanValue();
		boolean paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
		BigDecimal usaTabPrecAlt = JapeSession.getPropertyAsBigDecimal("usa.tabela.preco.alternativa");
		boolean usaTabelaZero = tipoTabela == 0;

		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProduto});
		// Table zero is used only when the table type parameter is 0 and the session sets no
		// alternative table. Its result replaces the zero-initialised one.
		if (usaTabelaZero && usaTabPrecAlt == null) {// usa tabela "preco base" NUTAB = 0
			result = obtemPrecoTabelaZero(codProduto, codLocal, data, controleEstoque);
		} else {
			BigDecimal nuTab = getNumeroUnicoTabela(codEmp, codParceiro, codVendedor, codTipoNeg, codLocal, data);
			// When no table applies, the call ends with price zero and nuTab null, before any
			// discount or conversion.
			if (nuTab == null) {
				result.valorVenda = BigDecimal.ZERO;
				return result;
			}
			BigDecimal curPreco = obtemPreco3(nuTab, codProduto, codLocal, data, controleEstoque);
			// A zero price from the first table under table type 8 triggers a second lookup
			// passing 7. If that lookup finds no table, the method returns zero with nuTab null
			// instead of keeping the first table.
			if (curPreco.doubleValue() == 0d && tipoTabela == 8) {
				nuTab = getNumeroUnicoTabela(codEmp, codParceiro, codVendedor, codTipoNeg, codLocal, data, 7);
				if (nuTab == null) {
					result.valorVenda = BigDecimal.ZERO;
					return result;
				}
				curPreco = obtemPreco3(nuTab, codProduto, codLocal, data, controleEstoque);
			}
			result.nuTab = nuTab;
			result.valorVenda = curPreco;
		}

		// Desconto FOB
		if (ehVenda(tipMov) && isFreteFOB(cifFob) && !paramUsaPercDescFobVenda) {

			// Both FOB discounts apply only to sales with FOB freight, and only when the
			// percentage is not taken from the sales header parameter.
			if (usaDescontoFOB) {
				BigDecimal descontoFOB = getDescontoFOB(codEmp, ((BigDecimal) prodVO.asBigDecimal("CODGRUPOPROD")), codProduto);

				if (descontoFOB.doubleValue() > 0d) {
					// descontoFOB is a value per 1000 units of gross weight. A discount of 50 with
					// PESOBRUTO 20 subtracts 50 / 1000 * 20 = 1.0. Dividing by a power of ten
					// always terminates, so no rounding mode is needed; a divisor such as 3 would
					// make this unscaled divide throw ArithmeticException.
					result.valorVenda = result.valorVenda.subtract(descontoFOB.divide(BigDecimalUtil.valueOf(1000L)).multiply((BigDecimal) prodVO.asBigDecimal("PESOBRUTO")));
				}
			}

			if (usaPercDescontoRegiaoFOB) {
				BigDecimal percDescontoRegiaoFOB = getDescontoFOBRegiao(codParceiro);
				if (BigDecimalUtil.getValueOrZero(percDescontoRegiaoFOB).doubleValue() > 0d) {
					// The percentage is taken off the price already reduced by the weight
					// discount. A price of 200 with 10 becomes 200 - 200 * 10 / 100 = 180.
					result.valorVenda = result.valorVenda.subtract(result.valorVenda.multiply(percDescontoRegiaoFOB).divide(BigDecimalUtil.valueOf(100L)));
				}
			}

		}

		// Fim desconto FOB

		// Moeda
		if (prodVO.asInt("CODMOEDA") > 0) {
			// Currency conversion runs after the FOB discounts, so the discounts are scaled too.
			// Price 10, discount 1 and rate 5 give (10 - 1) * 5 = 45. A zero rate leaves the price
			// unconverted.
			BigDecimal cotacaoMoeda = getCotacaoMoeda((BigDecimal) prodVO.asBigDecimal("CODMOEDA"), data);
			if (cotacaoMoeda.doubleValue() != 0d) {
				result.valorVenda = result.valorVenda.multiply(cotacaoMoeda);
			}
		}

		return result;
	}

	public static BigDecimal obtemPreco2(JdbcWrapper jdbc, BigDecimal nuTab, BigDecimal codProd, Timestamp data) throws Exception {
		if (nuTab == null) {
			return BigDecimal.ZERO;
		}
		// The cache key keeps only the day, so any time on the same day reuses the first price
		// found in the transaction.
		String txCacheKey = nuTab + ":" + codProd + ":" + TimeUtils.formataDDMMYYYY(data);
		JapeSession.TXCacheEntry tce = JapeSession.getFromTXCache(txCacheKey);
		if (tce != null) {
			return (BigDecimal) tce.get();
		}

		BigDecimal result = BigDecimal.ZERO;
		jdbc.openSession();

		if (data == null) {
			data = new Timestamp(TimeUtils.getToday());
		}

		CallableStatement cstmt = jdbc.getConnection().prepareCall("{call STP_OBTEM_PRECO2(?,?,?,?)}");
		cstmt.setQueryTimeout(60);
		cstmt.setBigDecimal(1, nuTab);
		cstmt.setBigDecimal(2, codProd);
		cstmt.setTimestamp(3, data);
		cstmt.registerOutParameter(4, java.sql.Types.DOUBLE);
		cstmt.execute();
		result = cstmt.getBigDecimal(4);

		cstmt.close();

		result = BigDecimalUtil.getValueOrZero(result);
		// The value is coalesced to zero before caching, so a cached entry is never null.
		JapeSession.putOnTXCache(txCacheKey, result);

		return result;
	}

	public static BigDecimal obtemPreco2(BigDecimal nuTab, BigDecimal codProd, Timestamp data) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			if (nuTab == null) {
				return BigDecimal.ZERO;
			}
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			return obtemPreco2(jdbc, nuTab, codProd, data);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	public static BigDecimal obtemPreco3(JdbcWrapper jdbc, BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
		if (nuTab == null) {
			return BigDecimal.ZERO;
		}

		BigDecimal result = BigDecimal.ZERO;
		jdbc.openSession();
		if (data == null) {
			data = new Timestamp(TimeUtils.getToday());
		}
		boolean usaPrecoPorControle = ((Boolean) MGECoreParameter.getParameter("com.preco.por.controle")).booleanValue();
		boolean usaPrecoPorLocal = ((Boolean) MGECoreParameter.getParameter("com.preco.por.local")).booleanValue();
		// With neither parameter on, the cached two-key lookup is used. Otherwise the procedure
		// receives " " and 0 for each disabled dimension, so one call covers every combination.
		// This path does not cache.
		if (!(usaPrecoPorControle || usaPrecoPorLocal)) {
			result = obtemPreco2(jdbc, nuTab, codProd, data);
		} else {
			if (!usaPrecoPorControle || controleEstoque == null) {
				controleEstoque = " ";
			}
			if (!usaPrecoPorLocal || codLocal == null) {
				codLocal = BigDecimal.ZERO;
			}

			CallableStatement cstmt = jdbc.getConnection().prepareCall("{call STP_OBTEM_PRECO3(?,?,?,?,?,?)}");
			cstmt.setQueryTimeout(60);
			cstmt.setBigDecimal(1, nuTab);
			cstmt.setBigDecimal(2, codProd);
			cstmt.setBigDecimal(3, codLocal);
			cstmt.setString(4, controleEstoque);
			cstmt.setTimestamp(5, data);
			cstmt.registerOutParameter(6, java.sql.Types.DOUBLE);
			cstmt.execute();
			result = BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(6));
			cstmt.close();
		}
		return result;
	}

	public static BigDecimal obtemPreco3(BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			return obtemPreco3(jdbc, nuTab, codProd, codLocal, data, controleEstoque);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	public static BigDecimal obtemPrecoCusto(String usarPrecoCusto, String controle, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(ComercialUtils.class, "queTGFCUS.sql");
			sql.setNamedParameter("CODEMP", empresaCusto(codEmp));
			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("CODLOCAL", getCodLocal(codLocal));
			sql.setNamedParameter("CONTROLE", getControle(controle));

			ResultSet rset = sql.executeQuery();
			// Only the first row is read. An unknown letter, or no row, returns zero; a NULL
			// column returns null.
			if (rset.next()) {
				if ("R".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSREP");
				} else if ("E".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("ENTRADACOMICMS");
				} else if ("G".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSMED");
				} else if ("M".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSMEDICM");
				} else if ("L".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSGER");
				} else if ("Z".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSSEMICM");
				} else if ("S".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("ENTRADASEMICMS");
				} else if ("V".equals(usarPrecoCusto)) {
					return rset.getBigDecimal("CUSVARIAVEL");
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return BigDecimal.ZERO;
	}

	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProduto, BigDecimal codLocal, Timestamp data, String controleEstoque) throws Exception {
		return obtemPrecoTabelaZero(codProduto, codLocal, data, controleEstoque, null, null);
	}

}
