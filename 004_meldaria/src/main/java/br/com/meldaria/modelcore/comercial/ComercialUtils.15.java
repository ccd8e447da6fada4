package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class ComercialUtils {
	private static MathContext mathCtx;

	private static class CacheTabelaCampoAD {
		private static final String KEY = "ComercialUtils.tabela.possui.campo.adicional";

		private static Boolean getFromCache(final String nomeTab, final String nomeCampo) {
			return (Boolean) JapeSession.getProperty(buildCacheKey(nomeTab, nomeCampo));
		}

		private static String buildCacheKey(final String nomeTab, final String nomeCampo) {
			StringBuilder sb = new StringBuilder();
			sb.append(KEY);
			sb.append(':');
			sb.append(nomeTab);
			sb.append(':');
			sb.append(nomeCampo);
			return sb.toString();
		}

		private static void putOnCache(final String nomeTab, final String nomeCampo, final Boolean value) {
			JapeSession.putProperty(buildCacheKey(nomeTab, nomeCampo), value);
		}
	}

	public static void preparaAtualizaoEstoqueTerceirosItemNota(DynamicVO itemVO, BigDecimal codParc,
			String atualEstTerc, EntityFacade dwfEntityFacade) throws Exception {

		boolean ignoraEstTerc = false;

		// Valida se há obrigação de validar o estoque de terceiros, e se cumpre os
		// requisitos de execução deste módulo.
		boolean validaEstoqueTerceiros = !MGECoreParameter.getParameterAsBoolean("ignora.validacao.baixa.estoque.terceiros");

		// Verifica se o uso do produto no item força a atualização do estoque de
		// terceiros.
		if (validaEstoqueTerceiros || !forcarAtualizacaoEstoqueTerceiro(dwfEntityFacade, itemVO)) {

			BigDecimal codLocal = itemVO.asBigDecimal("CODLOCALORIG");
			boolean temEstoqueTerceiros = temEstoqueTerceirosItemNota(itemVO, codParc, atualEstTerc,
					dwfEntityFacade);
			if (!temEstoqueTerceiros) {
				// A missing stock throws only when validation is on and the item's USOPROD is "T".
				// In every other case the item is marked to ignore third-party stock.
				if (validaEstoqueTerceiros && "T".equals(itemVO.asString("USOPROD"))) {
					String controle = trimControleEstoque(itemVO.asString("CONTROLE"));
					StringBuffer result = new StringBuffer("Empresa: " + itemVO.asBigDecimal("CODEMP"));
					result.append("\nProduto: " + itemVO.asBigDecimal("CODPROD"));
					// The local is added to the message only when it is non-null and non-zero.
					if (BigDecimalUtil.getValueOrZero(codLocal).compareTo(BigDecimal.ZERO) != 0) {
						result.append("\nLocal: " + codLocal);
					}
					if (!controle.equals("")) {
						result.append("\nControle: " + controle);
					}
					result.append("\nParc.: " + codParc);
					throw (EstoqueException) SKError.registry(TSLevel.ERROR, "CORE_E02684",
							new EstoqueException(I18nServerSideBundle.getString("naoHaEstTec", ComercialUtils.class)
									+ result.toString()));
				} else {
					ignoraEstTerc = true;
				}
			}
		}

		// When third-party stock is ignored, both flags are set to "N". Otherwise ATUALESTTERC
		// keeps the value that was passed in.
		itemVO.setProperty("TERCEIROS", ignoraEstTerc ? "N" : "S");
		itemVO.setProperty("ATUALESTTERC", ignoraEstTerc ? "N" : atualEstTerc);
	}

	private static boolean forcarAtualizacaoEstoqueTerceiro(final EntityFacade dwfEntityFacade,
			final DynamicVO itemVO) throws Exception {
		boolean atualizaEstoqueTerceiros = false;

		// A null item or a null or zero NUNOTA returns false without loading the header.
		if (itemVO != null && itemVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0) {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { itemVO.asBigDecimal("NUNOTA") });
			String usoProd = ComercialUtils.getUsoProd(itemVO.asBigDecimal("CODPROD"),
					itemVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"));
			atualizaEstoqueTerceiros = "T".equals(usoProd);
		}
		return atualizaEstoqueTerceiros;
	}

	public static boolean produtoEhEPI(BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql nativeSQL = new NativeSql(jdbc);
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT 1");
			sql.append(" FROM TGFEPI EPI");
			sql.append(" WHERE EPI.CODPROD = ?");

			nativeSQL.addParameter(codProd);
			ResultSet rs = nativeSQL.executeQuery(sql);

			// Any matching TGFEPI row makes the product count as EPI.
			return rs.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);

		}

	}

	public static void reservarEstoquePedidos(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		// This fails before any reservation when the load order has no pending orders.
		if (!temPedidosPendentesOrdemCarga(codEmp, ordemCarga)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02685",
					new Exception(I18nServerSideBundle.getString("naoHaPedidosParaReservarEst", ComercialUtils.class)));
		}

		reservarEstoquePorOrdemCarga(codEmp, ordemCarga);
	}

	public static boolean tabelaPossuiCampoAdicional(final String nomeTab, final String nomeCampo,
			final JdbcWrapper jdbc) throws Exception {
		// True and false results are both cached in the JapeSession under "key:table:field". A
		// null here means no lookup has been made yet.
		Boolean cachedValue = CacheTabelaCampoAD.getFromCache(nomeTab, nomeCampo);
		if (cachedValue != null) {
			return cachedValue;
		}

		DatabaseMetaData dbmd = jdbc.getConnection().getMetaData();
		// JDBC treats the table and column names as patterns, so '_' and '%' act as wildcards. The
		// search is limited to the schema of the connection's user.
		ResultSet rset = dbmd.getColumns(null, dbmd.getUserName(), nomeTab, nomeCampo);

		boolean result = rset.next();
		CacheTabelaCampoAD.putOnCache(nomeTab, nomeCampo, result);

		return result;
	}

	/**
	 * @return <code>true</code> se a tabela {@code nomeTab} possuir um campo
	 *         adicional chamado {@code nomeCampo}, <code>false</code> caso
	 *         contrário.
	 */
	public static boolean tabelaPossuiCampoAdicional(final String nomeTab, final String nomeCampo)
			throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			return tabelaPossuiCampoAdicional(nomeTab, nomeCampo, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static boolean temBaixaProvisao(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT COUNT(1) ");
			sql.appendSql("FROM TGFFIN ");
			sql.appendSql("WHERE NUNOTA = ? ");
			// Counts only the note's TGFFIN rows whose NUFIN is negative.
			sql.appendSql("AND NUFIN < 0 ");

			sql.addParameter(nuNota);
			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				if (rset.getInt(1) > 0) {
					return true;
				}
			}
			return false;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Valida o tamanho da coluna DESDOBRAMENTO de FINANCEIRO, garantindo que seja
	 * possível gravar no campo a quantidade de títulos integral.
	 */
	public static void validarTamanhoDesdobramento(EntityFacade dwfFacade) throws Exception {
		validarTamanhoDesdobramento(dwfFacade, 100);
	}

	/**
	 * Valida o tamanho da coluna DESDOBRAMENTO de FINANCEIRO, garantindo que seja
	 * possível gravar no campo a quantidade de títulos integral.
	 */
	public static void validarTamanhoDesdobramento(EntityFacade dwfFacade, int qtdParcelas)
			throws Exception {
		int tamanhoCampoDesdob = ((EntityPropertyDescriptor) dwfFacade.getDAOInstance("Financeiro")
				.getSQLProvider().getPersistentFieldsByColumn().get("Financeiro.DESDOBRAMENTO"))
						.getColumnMetadata().getColumnSize();
		// The check counts the digits of the installment count. The default 100 has three digits,
		// so a DESDOBRAMENTO column of size 2 is rejected.
		int tamanhoDesdobCorrente = String.valueOf(qtdParcelas).length();
		if (tamanhoCampoDesdob < tamanhoDesdobCorrente) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02686",
					new Exception(I18nServerSideBundle.getString("sistemaNaoPrepParaParcelar", ComercialUtils.class)
							+ qtdParcelas + " ou mais vezes."));
		}
	}

	public static DescontoPromocao temDescontoPorQuantidade(BigDecimal nuPromocao,
			ParametrosPercentualPromocao params, int finalidade) throws Exception {
		DescontoPromocao result = new DescontoPromocao();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> descontosVo = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("Desconto",
						"this.NUPROMOCAO = ?", new Object[] { nuPromocao }));
		if (!descontosVo.isEmpty()) {
			// Only the first Desconto row of the promotion is used.
			DynamicVO descontoVo = (DynamicVO) descontosVo.iterator().next();

			// These fields are reset only when a Desconto exists. Without one, the new
			// DescontoPromocao is returned unchanged.
			result.valor = BigDecimal.ZERO;
			result.codLocal = BigDecimal.ZERO;

			// The table rule is met when the discount has no CODTAB, when CODTAB equals
			// params.getCodTab(), or when it equals the table that getCodTab resolves.
			if (("S".equals(descontoVo.asString("USADESCQTD")))
					&& (("Q".equals(params.getTpvVO().asString("DESCPROM")))
							|| ("D".equals(params.getTpvVO().asString("DESCPROM"))))
					&& ((descontoVo.asBigDecimal("CODTAB") == null) || ((params.getCodTab() != null)
							&& (params.getCodTab().intValue() == descontoVo.asInt("CODTAB"))
							|| (descontoVo.asInt("CODTAB") == getCodTab(dwfEntityFacade, params))))) {
				FinderWrapper finder = new FinderWrapper("DescontoPorQuantidade",
						"this.NUPROMOCAO = ?",
						new Object[] { descontoVo.asBigDecimalOrZero("NUPROMOCAO") });
				finder.setOrderBy("this.QTDE");
				Collection<DynamicVO> descontosPorQuantidade = dwfEntityFacade
						.findByDynamicFinderAsVO(finder);

				if (!descontosPorQuantidade.isEmpty()) {
					result.descontoPorQuantidade = true;
				}

				DynamicVO lastDescontoQuantidadeVO = null;
				boolean econtrouDesconto = false;

				// This writes zero into the caller's params object, not just into a local copy.
				if (params.qtdNeg == null) {
					params.qtdNeg = BigDecimal.ZERO;
				}

				BigDecimal qtdNegLocal = params.getQtdNeg();
				DynamicVO volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(params.codProd,
						params.codVol, params.controle);

				// The quantity is converted to the alternative volume only when the parameter and
				// the session flag are both true, quantity tiers exist, and an alternative volume
				// is found. "D" multiplies by QUANTIDADE and any other value divides.
				if ((MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume"))
						&& (JapeSession.getPropertyAsBoolean("desc.por.volume.incluido.consulta.produto",
								Boolean.FALSE))) {
					if ((!descontosPorQuantidade.isEmpty()) && (volumeAlternativoVO != null)) {
						if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA"))) {
							qtdNegLocal = qtdNegLocal
									.multiply(volumeAlternativoVO.asBigDecimal("QUANTIDADE"));
						} else {
							qtdNegLocal = qtdNegLocal
									.divide(volumeAlternativoVO.asBigDecimal("QUANTIDADE"), mathCtx);
						}
					}

				}

				for (DynamicVO descontoQuantidadeVO : descontosPorQuantidade) {
					lastDescontoQuantidadeVO = descontoQuantidadeVO;

					// Tiers come sorted by QTDE, so the first tier whose QTDE is at least the
					// quantity wins. intValue truncates both sides, so with tiers 10 and 50 a
					// quantity of 10.7 matches tier 10, and 30 matches tier 50.
					if (qtdNegLocal.intValue() <= descontoQuantidadeVO.asBigDecimal("QTDE").intValue()) {
						result.valor = descontoQuantidadeVO.asBigDecimal("PERCDESC");
						result.tipo = ("P".equals(descontoQuantidadeVO.asString("TIPDESC"))) ? 1 : 0;
						econtrouDesconto = true;
						break;
					}
				}

				// A quantity above every tier, for example 70 with tiers 10 and 50, falls back to
				// the last and highest tier.
				if ((!econtrouDesconto) && (lastDescontoQuantidadeVO != null)) {
					result.valor = lastDescontoQuantidadeVO.asBigDecimal("PERCDESC");
					result.tipo = ("P".equals(lastDescontoQuantidadeVO.asString("TIPDESC"))) ? 1 : 0;
				}
			}

			// The local comes from the discount only when it has no quantity tiers and finalidade
			// is 1.
			if ((!result.descontoPorQuantidade) && (finalidade == 1)) {
				result.codLocal = descontoVo.asBigDecimal("CODLOCAL");
			}
		}

		return result;
	}

	public static boolean temICMS(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);

			boolean usaImpostosPorEmpresa = ((Boolean) MGECoreParameter
					.getParameter("com.impostos.por.empresa")).booleanValue();
			if (usaImpostosPorEmpresa) {
				nativeSql.appendSql(" SELECT TEMICMS");
				nativeSql.appendSql(" FROM TGFPEM");
				nativeSql.appendSql(" WHERE");
				nativeSql.appendSql(" \tCODPROD = ? AND");
				nativeSql.appendSql(" \tCODEMP = ?");

				nativeSql.addParameter(codProd);
				nativeSql.addParameter(codEmp);

				ResultSet rs = nativeSql.executeQuery();
				if (rs.next()) {
					return "S".equals(rs.getString(1));
				}
			}

			// This is reached when per-company taxes are off or TGFPEM has no row for the company.
			// Parameters and buffer are cleared so the next query binds only codProd.
			nativeSql.cleanParameters();
			nativeSql.resetSqlBuf();
			nativeSql.addParameter(codProd);
			ResultSet rs = nativeSql.executeQuery("SELECT TIPSUBST FROM TGFPEM WHERE CODPROD = ?");

			if (!rs.next()) {
				return false;
			}

			return "S".equals(rs.getString(1));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public static boolean temM2() throws Exception {
		try {
			// Considera M2 presente quando a permissão 1230080 existe.
			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("PermissaoAcesso",
					new Object[] { BigDecimal.ZERO, "1230080", BigDecimal.ZERO });

			return true;
		} catch (FinderException e) {
			return false;
		}
	}

	public static boolean temOrigem(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTemOrigem = new NativeSql(jdbcWrapper);
			queTemOrigem.loadSql(ComercialUtils.class, "queTemOrigem.sql");
			queTemOrigem.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTemOrigem = queTemOrigem.executeQuery();
			if (rsQueTemOrigem.next()) {
				if (rsQueTemOrigem.getInt(1) > 0) {
					return true;
				}
			}
			return false;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static boolean temOrigemPeloMenos1(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTemOrigem = new NativeSql(jdbcWrapper);
			queTemOrigem.loadSql(ComercialUtils.class, "queTemOrigem1.sql");
			queTemOrigem.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTemOrigem = queTemOrigem.executeQuery();

			if (rsQueTemOrigem.next()) {
				if (rsQueTemOrigem.getInt(1) > 0) {
					return true;
				}
			}
			return false;
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static void temOrigemParaTodosItens(BigDecimal nuNota, String tipMov, BigDecimal sequencia)
			throws Exception {
		JdbcWrapper jdbcWrapper = null;

		StringBuffer produtosFaltandoNotaOrigem = new StringBuffer();
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sqlTodosProdutosTemNotaOrigem = new NativeSql(jdbcWrapper);
			sqlTodosProdutosTemNotaOrigem.loadSql(ComercialUtils.class,
					"ComercialUtils_queTemOrigemParaTodosItens.sql");
			sqlTodosProdutosTemNotaOrigem.setNamedParameter("NUNOTA", nuNota);
			sqlTodosProdutosTemNotaOrigem.setNamedParameter("SEQUENCIA", sequencia);
			String newTipMov = getTipMovOrig(tipMov);

			// The replaced text must match the SQL file character for character. Otherwise the
			// replacement finds nothing and the :TIPMOV parameter is never bound.
			if (!"*".equals(newTipMov)) {
				StringUtils.replaceString("(:TIPMOV = '*' OR CAB.TIPMOV = :TIPMOV)",
						"CAB.TIPMOV IN (" + newTipMov + ")", sqlTodosProdutosTemNotaOrigem.getSqlBuf(), true);
			} else {
				sqlTodosProdutosTemNotaOrigem.setNamedParameter("TIPMOV",
						getTipMovOrigemPorTipMovDestino(tipMov));
			}

			ResultSet rs = sqlTodosProdutosTemNotaOrigem.executeQuery();

			boolean aceitaFaturarQtdMaiorOrigem = aceitaFatAcima(nuNota);

			while (rs.next()) {
				DynamicVO produto = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("Produto",
								BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPROD")));
				// The difference is rounded to the product's DECQTD decimals before any
				// comparison, so a leftover below that precision counts as zero.
				BigDecimal diferenca = BigDecimalUtil
						.getRounded(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDNEG"))
								.subtract(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("SOMA"))),
								produto.asInt("DECQTD"));

				// Worked example: QTDNEG 10 and SOMA 7 give a difference of 3, which is reported
				// as "falta adicionar 3" unless the operation type accepts invoicing above the
				// origin. QTDNEG 5 and SOMA 8 give -3, which goes to the else branch and is
				// reported as "falta ligar -3".
				if ((diferenca.doubleValue() == 0) || (rs.getDouble("QTDNEG") >= rs.getDouble("SOMA"))) {
					if (diferenca.doubleValue() > (double) (0)
							&& !aceitaFaturarQtdMaiorOrigem) {
						// The header is written only before the first message, so every problem
						// row shares a single header.
						if (produtosFaltandoNotaOrigem.length() == 0) {
							produtosFaltandoNotaOrigem
									.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
						}
						produtosFaltandoNotaOrigem
								.append(
										("Produto: '" + produto.asString("DESCRPROD") + "' falta adicionar "
												+ diferenca + " " + produto.asString("CODVOL")) + "\n");
					} else if (rs.getDouble("SOMA") <= (double) (0)
							&& aceitaFaturarQtdMaiorOrigem) {
						if (produtosFaltandoNotaOrigem.length() == 0) {
							produtosFaltandoNotaOrigem
									.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
						}

						produtosFaltandoNotaOrigem
								.append(("Produto: '" + produto.asString("DESCRPROD") + "' "
										+ I18nServerSideBundle.getString("naoPossuiOrig", ComercialUtils.class)));
					}
				} else {
					if (produtosFaltandoNotaOrigem.length() == 0) {
						produtosFaltandoNotaOrigem
								.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
					}

					produtosFaltandoNotaOrigem
							.append(
									("Produto: '" + produto.asString("DESCRPROD") + "' falta ligar " + diferenca + " "
											+ produto.asString("CODVOL")) + "\n");
				}

			}

			// All rows are checked first and then reported together in one IllegalStateException.
			if (produtosFaltandoNotaOrigem.length() > 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02687",
						new IllegalStateException(produtosFaltandoNotaOrigem.toString()));
			}

		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private static boolean aceitaFatAcima(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		return "S".equals(topVO.asString("ACEITAFATACIMA"));
	}

	public static boolean temTaxa(BigDecimal codTipVend) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql queTemAlgumaTaxa = new NativeSql(jdbc);
			queTemAlgumaTaxa.appendSql(" SELECT count(1) ");
			queTemAlgumaTaxa.appendSql(" FROM TGFTAX");
			// With a null codTipVend, both counts cover the whole table. Otherwise the same value
			// is bound once for each WHERE.
			if (codTipVend != null) {
				queTemAlgumaTaxa.appendSql(" WHERE CODTIPVENDA = ?");
				queTemAlgumaTaxa.addParameter(codTipVend);
			}

			queTemAlgumaTaxa.appendSql(" UNION");
			queTemAlgumaTaxa.appendSql(" SELECT count(1)");
			queTemAlgumaTaxa.appendSql(" FROM TGFTAXG");
			if (codTipVend != null) {
				queTemAlgumaTaxa.appendSql(" WHERE CODTIPVENDA = ?");
				queTemAlgumaTaxa.addParameter(codTipVend);
			}

			// UNION merges two equal counts into one row. DESC puts the larger count first, so
			// only the first row needs to be read.
			queTemAlgumaTaxa.appendSql(" ORDER BY 1 DESC");
			ResultSet rset = queTemAlgumaTaxa.executeQuery();

			if (rset.next()) {
				if (rset.getInt(1) > 0) {
					return true;
				}
			}
			return false;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static boolean temTaxaAlguma() throws Exception {
		return temTaxa(null);
	}

	public static boolean usaDescontoPromocional() throws Exception {
		JdbcWrapper jdbc = null;
		// The result, true or false, is cached for the current transaction, so TGFDES is counted
		// at most once per transaction.
		JapeSession.TXCacheEntry ce = JapeSession.getFromTXCache("ComercialUtils.usaDescontoPromocional");

		boolean usaDescontoPromocional = false;
		if (ce == null) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);

				sql.appendSql("SELECT COUNT(1) FROM TGFDES");
				ResultSet rset = sql.executeQuery();

				usaDescontoPromocional = rset.next() && rset.getInt(1) > 0;

				JapeSession.putOnTXCache("ComercialUtils.usaDescontoPromocional", usaDescontoPromocional);
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		} else {
			usaDescontoPromocional = (Boolean) ce.get();
		}

		return usaDescontoPromocional;
	}

}
