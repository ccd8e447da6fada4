package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class ComercialUtils {

	/**
	 * Holds the out parameters of Stp_Valida_Estoque40; the fields are set only by validaEstoque.
	 */
	public static class ResultadoValidaEstoque {
		BigDecimal qtdEst;
		String valEst;
		
		public BigDecimal getQtdEst() {
			return qtdEst;
		}
		
		public String getValEst() {
			return valEst;
		}
		
	}
	
	/**
	 * Caches the column-existence answer in JapeSession properties, under a key made from KEY, the
	 * table and the field. A null value means the answer is not cached yet.
	 */
	private static class CacheTabelaCampoAD {
		private static final String KEY = "ComercialUtils.tabela.possui.campo.adicional";
		
		private static Boolean getFromCache(String nomeTab, String nomeCampo){
			return (Boolean) JapeSession.getProperty(buildCacheKey(nomeTab, nomeCampo));
		}

		private static String buildCacheKey(String nomeTab, String nomeCampo) {
			return KEY + ":" + nomeTab + ":" + nomeCampo;
		}
		
		private static void putOnCache(String nomeTab, String nomeCampo, Boolean value) {
			JapeSession.putProperty(buildCacheKey(nomeTab, nomeCampo), value);
		}
		
	}
	
	
	/**
	 * Serve para identificar se um produto é uma EPI, sem considerar registro para a empresa.
	 */
	public static boolean produtoEhEPI(BigDecimal codProd) throws Exception {
		// True if the product has any row in TGFEPI, whatever the company.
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

			return rs.next();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Método que reserva estoques de uma carga
	 * 
	 * @param codEmp
	 * @param ordemCarga
	 * @throws Exception
	 */
	public static void reservarEstoquePedidos(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		// Consulta se a carga possui pedidos pendentes
		if (!temPedidosPendentesOrdemCarga(codEmp, ordemCarga)) {
			// The reservation is refused when the load has no pending orders.
			throw new Exception("N\u00e3o h\u00e1 pedidos para reservar estoque.");
		}

		// Realiza a reserva do estoque
		reservarEstoquePorOrdemCarga(codEmp, ordemCarga);
	}

	/**
	 * Verifica se uma tabela possui campo adicional
	 * 
	 * @param nomeTab
	 * @param nomeCampo
	 * @param jdbc
	 * @return
	 * @throws Exception
	 */
	public static boolean tabelaPossuiCampoAdicional(String nomeTab, String nomeCampo, JdbcWrapper jdbc) throws Exception {
		// Both true and false are cached. A column added later is not seen while this session
		// property lives.
		Boolean cachedValue = CacheTabelaCampoAD.getFromCache(nomeTab, nomeCampo);
		if (cachedValue != null) {
			return cachedValue;
		}
		
		DatabaseMetaData dbmd = jdbc.getConnection().getMetaData();
		// getColumns treats the table and column names as patterns, so "_" and "%" in them act as
		// wildcards. The lookup is limited to the schema named after the connection user.
		ResultSet rset = dbmd.getColumns(null, dbmd.getUserName(), nomeTab, nomeCampo);
		boolean result = rset.next();
		CacheTabelaCampoAD.putOnCache(nomeTab, nomeCampo, result);
		return result;
	}

	public static boolean tabelaPossuiCampoAdicional(String nomeTab, String nomeCampo) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			return tabelaPossuiCampoAdicional(nomeTab, nomeCampo, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Verifica se a nota tem baixa de provisão
	 * 
	 * @param nuNota
	 * @return
	 * @throws Exception
	 */
	public static boolean temBaixaProvisao(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT COUNT(1) ");
			sql.appendSql("FROM TGFFIN ");
			sql.appendSql("WHERE NUNOTA = ? ");
			// Only financial rows with a negative NUFIN are counted.
			sql.appendSql("AND NUFIN < 0 ");
			sql.addParameter(nuNota);
			ResultSet rset = sql.executeQuery();
			if (rset.next()) {
				if (rset.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public static void validarTamanhoDesdobramento(EntityFacade dwfFacade) throws Exception {
		// The default of 100 requires the column to hold at least three characters.
		validarTamanhoDesdobramento(dwfFacade, 100);
	}

	public static void validarTamanhoDesdobramento(EntityFacade dwfFacade, int qtdParcelas) throws Exception {
		// Derived example: qtdParcelas 100 has three digits, so a DESDOBRAMENTO column of size 2
		// throws.
		int tamanhoCampoDesdob = ((EntityPropertyDescriptor) dwfFacade.getDAOInstance("Financeiro").getSQLProvider().getPersistentFieldsByColumn().get("Financeiro.DESDOBRAMENTO")).getColumnMetadata().getColumnSize();
		int tamanhoDesdobCorrente = String.valueOf(qtdParcelas).length();
		if (tamanhoCampoDesdob < tamanhoDesdobCorrente) {
			throw new Exception("O sistema n\u00e3o est\u00e1 preparado para parcelar em " + qtdParcelas + " ou mais vezes.");
		}
	}

	/**
	 *
	 * @param nuPromocao
	 * @param params
	 * @param finalidade
	 *            1 - também preenche o local quando não é desconto por quantidade
	 * @return
	 */
	public static DescontoPromocao temDescontoPorQuantidade(BigDecimal nuPromocao, ParametrosPercentualPromocao params, int finalidade) throws Exception {
		DescontoPromocao result = new DescontoPromocao();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Only the first Desconto row returned is used.
		Collection<DynamicVO> descontosVo = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Desconto", "this.NUPROMOCAO = ?", new Object[] { nuPromocao }));
		if (!descontosVo.isEmpty()) {
			DynamicVO descontoVo = descontosVo.iterator().next();

			// These fields become zero only when a Desconto row exists; otherwise the result is
			// returned as constructed.
			result.valor = BigDecimal.ZERO;
			result.codLocal = BigDecimal.ZERO;

			// Because of short-circuit evaluation, getCodTab is queried only when CODTAB is set
			// and does not equal params.getCodTab().
			if ("S".equals(descontoVo.asString("USADESCQTD"))
					&& ("Q".equals(params.getTpvVO().asString("DESCPROM")) || "D".equals(params.getTpvVO().asString("DESCPROM")))
					&& (descontoVo.asBigDecimal("CODTAB") == null
							|| (params.getCodTab() != null && params.getCodTab().intValue() == descontoVo.asInt("CODTAB"))
							|| descontoVo.asInt("CODTAB") == ComercialUtils.getCodTab(dwfEntityFacade, params))) {

				FinderWrapper finder = new FinderWrapper("DescontoPorQuantidade", "this.NUPROMOCAO = ?", new Object[] { descontoVo.asBigDecimalOrZero("NUPROMOCAO") });
				finder.setOrderBy("this.QTDE");
				Collection<DynamicVO> descontosPorQuantidade = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				if (!descontosPorQuantidade.isEmpty()) {
					result.descontoPorQuantidade = true;
				}

				DynamicVO lastDescontoQuantidadeVO = null;
				boolean econtrouDesconto = false;
				// This writes zero back into params, so the caller sees the change.
				if (params.qtdNeg == null) {
					params.qtdNeg = BigDecimal.ZERO;
				}
				for (DynamicVO descontoQuantidadeVO : descontosPorQuantidade) {
					lastDescontoQuantidadeVO = descontoQuantidadeVO;

					// Both sides are cut to whole numbers by intValue, so 2.9 compares as 2. With
					// tiers QTDE 10, 20 and 50 and qtdNeg 15, the first tier that is at least 15
					// wins, which is 20.
					if (params.getQtdNeg().intValue() <= descontoQuantidadeVO.asBigDecimal("QTDE").intValue()) {
						result.valor = descontoQuantidadeVO.asBigDecimal("PERCDESC");
						// tipo is 1 only for TIPDESC "P", otherwise 0.
						result.tipo = "P".equals(descontoQuantidadeVO.asString("TIPDESC")) ? 1 : 0;
						econtrouDesconto = true;
						break;
					}
				}

				// When qtdNeg is above every tier, the last row is used. Because rows are ordered
				// by QTDE, that is the largest tier.
				if ((!econtrouDesconto) && (lastDescontoQuantidadeVO != null)) {
					result.valor = lastDescontoQuantidadeVO.asBigDecimal("PERCDESC");
					result.tipo = "P".equals(lastDescontoQuantidadeVO.asString("TIPDESC")) ? 1 : 0;
				}

			}

			// The location is filled only when the promotion has no quantity tiers and finalidade
			// is 1; otherwise it stays zero.
			if ((!result.descontoPorQuantidade) && (finalidade == 1)) {
				result.codLocal = descontoVo.asBigDecimal("CODLOCAL");
			}
		}
		return result;
	}

	/**
	 * Verifica se o produto tem ICMS (por empresa, quando configurado) ou substituição tributária.
	 * 
	 * @param codEmp
	 * @param codProd
	 * @return
	 * @throws Exception
	 */
	public static boolean temICMS(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);

			// The parameter is cast to Boolean and unboxed, so a null value throws
			// NullPointerException.
			boolean usaImpostosPorEmpresa = (Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");

			if (usaImpostosPorEmpresa) {

				nativeSql.appendSql(" SELECT TEMICMS");
				nativeSql.appendSql(" FROM TGFPEM");
				nativeSql.appendSql(" WHERE");
				nativeSql.appendSql(" \tCODPROD = ? AND");
				nativeSql.appendSql(" \tCODEMP = ?");

				nativeSql.addParameter(codProd);
				nativeSql.addParameter(codEmp);

				ResultSet rs = nativeSql.executeQuery();

				// A matching company row decides from TEMICMS. Without one, the check falls back
				// to TIPSUBST.
				if (rs.next()) {
					return "S".equals(rs.getString(1));
				}
			}

			// The buffer and parameters are cleared first; otherwise the second query would be
			// appended to the first and take extra parameters.
			nativeSql.cleanParameters();
			nativeSql.resetSqlBuf();

			nativeSql.addParameter(codProd);

			// This query takes the first row for the product from any company.
			ResultSet rs = nativeSql.executeQuery("SELECT TIPSUBST FROM TGFPEM WHERE CODPROD = ?");

			if (rs.next())
				return "S".equals(rs.getString(1));

			return false;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Verifica se existe a permissão de acesso ao recurso 1230080.
	 */
	public static boolean temM2() throws Exception {
		try {
			// Only FinderException means no permission; any other exception propagates.
			EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("PermissaoAcesso", new Object[] { BigDecimal.ZERO, "1230080", BigDecimal.ZERO });
			return true;
		} catch (FinderException e) {
			return false;
		}
	}

	/**
	 * Método que verifica se a nota possui origem de um pedido.
	 * 
	 * @param nuNota
	 * @throws Exception
	 */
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
				} else {
					return false;
				}
			} else {
				return false;
			}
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
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Método que verifica se a nota possui origem de um pedido para todos os itens
	 */
	public static void temOrigemParaTodosItens(BigDecimal nuNota, String tipMov, BigDecimal sequencia) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		StringBuffer produtosFaltandoNotaOrigem = new StringBuffer();
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sqlTodosProdutosTemNotaOrigem = new NativeSql(jdbcWrapper);
			sqlTodosProdutosTemNotaOrigem.loadSql(ComercialUtils.class, "ComercialUtils_queTemOrigemParaTodosItens.sql");
			sqlTodosProdutosTemNotaOrigem.setNamedParameter("NUNOTA", nuNota);
			sqlTodosProdutosTemNotaOrigem.setNamedParameter("SEQUENCIA", sequencia);

			String newTipMov = getTipMovOrig(tipMov);

			if (!"*".equals(newTipMov)) {
				// The replaced text must match the loaded SQL file verbatim. The IN list is built
				// from newTipMov, and the TIPMOV parameter is then left unset.
				StringUtils.replaceString("(:TIPMOV = '*' OR CAB.TIPMOV = :TIPMOV)", new StringBuilder("CAB.TIPMOV IN (").append(newTipMov).append(")").toString(), sqlTodosProdutosTemNotaOrigem.getSqlBuf(),
						true);
			} else {
				sqlTodosProdutosTemNotaOrigem.setNamedParameter("TIPMOV", getTipMovOrigemPorTipMovDestino(tipMov));
			}

			ResultSet rs = sqlTodosProdutosTemNotaOrigem.executeQuery();

			boolean aceitaFaturarQtdMaiorOrigem = aceitaFatAcima(nuNota);
			while (rs.next()) {
				// A null CODPROD is looked up as product zero.
				DynamicVO produto = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPROD")));
				final double diferenca = rs.getDouble("QTDNEG") - rs.getDouble("SOMA");

				// Here diferenca is negative; for example, QTDNEG 10 and SOMA 12 report -2.
				if (rs.getDouble("QTDNEG") < rs.getDouble("SOMA")) {
					if (produtosFaltandoNotaOrigem.length() == 0)
						produtosFaltandoNotaOrigem.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
					produtosFaltandoNotaOrigem.append("Produto: '" + produto.asString("DESCRPROD") + "' falta ligar " + (diferenca) + " " + produto.asString("CODVOL") + "\n");
				} else if (diferenca > 0d && !aceitaFaturarQtdMaiorOrigem) {
					if (produtosFaltandoNotaOrigem.length() == 0)
						produtosFaltandoNotaOrigem.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
					produtosFaltandoNotaOrigem.append("Produto: '" + produto.asString("DESCRPROD") + "' falta adicionar " + (diferenca) + " " + produto.asString("CODVOL") + "\n");
				} else if (rs.getDouble("SOMA") <= 0d && aceitaFaturarQtdMaiorOrigem) {
					if (produtosFaltandoNotaOrigem.length() == 0)
						produtosFaltandoNotaOrigem.append("<b>A TOP Exige atendimento completo do pedido:</b> \n");
					produtosFaltandoNotaOrigem.append("Produto: '" + produto.asString("DESCRPROD") + "' n\u00e3o possui origem.\n");
				}
			}
			// All products are collected first, so one exception lists every product with a
			// problem.
			if (produtosFaltandoNotaOrigem.length() > 0) {
				throw new IllegalStateException(produtosFaltandoNotaOrigem.toString());
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	private static boolean aceitaFatAcima(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		// The TOP is reached through the TipoOperacao relation of the note header.
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		return "S".equals(topVO.asString("ACEITAFATACIMA"));
	}

	/**
	 * Verifica se tem use taxa
	 *
	 * @param codTipVend
	 * @return boolean
	 */
	public static boolean temTaxa(BigDecimal codTipVend) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql queTemAlgumaTaxa = new NativeSql(jdbc);

			queTemAlgumaTaxa.appendSql(" SELECT count(1) ");
			queTemAlgumaTaxa.appendSql(" FROM TGFTAX");
			// When codTipVend is null, no WHERE is added and every row of both tables is counted.
			// Parameters are added in the same order as the placeholders.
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
			queTemAlgumaTaxa.appendSql(" ORDER BY 1 DESC");

			ResultSet rset = queTemAlgumaTaxa.executeQuery();
			if (rset.next()) {
				if (rset.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);

		}
	}

	/**
	 * Verifica se tem alguma tabela de taxa
	 */
	public static boolean temTaxaAlguma() throws Exception {
		// A null codTipVend counts every row of both tax tables.
		return temTaxa(null);
	}

	public static boolean usaDescontoPromocional() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TGFDES");
			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				return rset.getInt(1) > 0;
			} else {
				return false;
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static ResultadoValidaEstoque validaEstoque(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle, String statusLote) throws Exception {
		return validaEstoque(codEmp, codLocal, codProd, controle, statusLote, false);
	}

	public static ResultadoValidaEstoque validaEstoque(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle, String statusLote, boolean ehTopReserva) throws Exception {
		JdbcWrapper jdbc = null;
		CallableStatement cstmAgrupaLocValEst = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			// Marca o agrupamento de locais enquanto a validação de reserva é feita
			if (ehTopReserva) {
				// The flag is set to "S" for the duration of the validation. The finally block
				// sets it back to "N" only if prepareCall succeeded.
				cstmAgrupaLocValEst = jdbc.getConnection().prepareCall("{call Stp_AgrupaLocValEst(?)}");
				cstmAgrupaLocValEst.setString(1, "S");
				cstmAgrupaLocValEst.execute();
			}

			CallableStatement cstm = jdbc.getConnection().prepareCall("{call Stp_Valida_Estoque40(?,?,?,?,?,?,?,?)}");
			// Each call is limited to 60 seconds.
			cstm.setQueryTimeout(60);
			cstm.setBigDecimal(1, codEmp);
			cstm.setBigDecimal(2, codLocal);
			// A blank or null controle is sent as a single space, never as null.
			cstm.setString(3, StringUtils.getEmptyAsNull(controle) == null ? " " : controle);
			cstm.setBigDecimal(4, codProd);
			cstm.setString(5, EstoqueHelpper.getStatusLote(statusLote));
			cstm.setString(6, getSoEstoque());
			cstm.registerOutParameter(7, java.sql.Types.FLOAT);
			cstm.registerOutParameter(8, java.sql.Types.VARCHAR);
			cstm.execute();

			ResultadoValidaEstoque result = new ResultadoValidaEstoque();
			// The FLOAT out value is rounded to 12 decimals only when that changes it, so binary
			// noise such as 0.30000000000000004 becomes 0.3. Other values are kept as they are.
			if (BigDecimalUtil.getRoundedDouble(cstm.getDouble(7), 12) != cstm.getDouble(7)) {
				result.qtdEst = BigDecimalUtil.getRounded(cstm.getDouble(7), 12);
			} else {
				result.qtdEst = BigDecimalUtil.valueOf(cstm.getDouble(7));
			}
			result.valEst = cstm.getString(8);
			return result;
		} finally {
			// The reset runs before the session is closed, because it uses the same connection.
			if (cstmAgrupaLocValEst != null && ehTopReserva) {
				// Reseta Marca
				cstmAgrupaLocValEst.setString(1, "N");
				cstmAgrupaLocValEst.execute();
			}

			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	public static void setTipoValidacaoEstoque(BigDecimal tipoEmpresa, BigDecimal tipoReserva) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			CallableStatement cstm = jdbc.getConnection().prepareCall("{call Stp_Set_Valida_Estoque_Pkg40(?,?)}");
			cstm.setQueryTimeout(60);
			cstm.setBigDecimal(1, tipoEmpresa);
			cstm.setBigDecimal(2, tipoReserva);
			cstm.execute();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
