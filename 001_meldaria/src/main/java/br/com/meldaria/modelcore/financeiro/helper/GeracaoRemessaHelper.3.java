package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;

public class GeracaoRemessaHelper {
	private EntityFacade dwfEntityFacade;
	private BigDecimal codContaBancaria;
	private BigDecimal codLayout;
	private BigDecimal codUsuLogado;
	private BigDecimal valorTotalCheque;
	private BigDecimal tipoTitulo;
	private BigDecimal numeroRemessa;
	private boolean agruparPagamentos;
	private boolean gerarNossoNum;
	private boolean gerarLinhaDigitavel;
	private boolean registrarBancoConta;
	private boolean validarTipoTituloInativo = true;
	private String nomeArquivo;
	private String nomeArquivoAgendador;
	private AvaliadorFormula avaliador;
	private boolean layoutUtilizaSeqInfor;
	private BigDecimal pkLogRemessa;
	EntityDAO.CompiledCriteria compiledCriteriaFiltro;
	private JdbcWrapper jdbc;
	private Timestamp dataGeracaoArquivo;

	public void setContaBancaria(BigDecimal conta) {
		this.codContaBancaria = conta;
	}

	public void setValorTotalCheque(BigDecimal valor) {
		this.valorTotalCheque = valor;
	}

	public void setCompiledCriteriaFiltro(EntityDAO.CompiledCriteria valor) {
		this.compiledCriteriaFiltro = valor;
	}

	public AvaliadorFormula getAvaliador() {
		return this.avaliador;
	}

	public void setCodLayout(BigDecimal layout) {
		this.codLayout = layout;
	}

	public void setCodUsuLogado(BigDecimal codUsu) {
		this.codUsuLogado = codUsu;
	}

	public void setAgruparPagamentos(boolean agrupar) {
		this.agruparPagamentos = agrupar;
	}

	public void setRegistrarBancoConta(boolean registrar) {
		this.registrarBancoConta = registrar;
	}

	public void setGerarNossoNum(boolean gerar) {
		this.gerarNossoNum = gerar;
	}

	public void setGerarLinhaDigitavel(boolean gerar) {
		this.gerarLinhaDigitavel = gerar;
	}

	public void setTipoTitulo(BigDecimal tipoTitulo) throws Exception {
		// Null is stored without a lookup. A code whose ATIVO is 'N' throws, and the field is left
		// unchanged.
		if (tipoTitulo != null) {
			DynamicVO titVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo",
					new Object[] { tipoTitulo });
			if ("N".equals(titVO.asString("ATIVO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00727",
						new Exception("Tipo de t\u00edtulo '" + titVO.asInt("CODTIPTIT") + "-"
								+ titVO.asString("DESCRTIPTIT") + "' n\u00e3o est\u00e1 ativo."));
			}
		}
		this.tipoTitulo = tipoTitulo;
	}

	private void gerarNumeroRemessa() throws Exception {
		PersistentLocalEntity contaRemessaEntity = null;
		DynamicVO contaRemessaVO = null;
		PersistentLocalEntity persistentLocalContaBancaria = this.dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria",
				new Object[] { this.codContaBancaria });
		DynamicVO contaBancariaVO = (DynamicVO) persistentLocalContaBancaria.getValueObject();
		boolean stpNumRemessa = MGECoreParameter.getParameterAsBoolean("mge.usa.stp.buscar.proximo.numremessa.nossonumero");
		// A non-zero CODCTABCOINTREM makes the counters come from that other account. The entity
		// that is updated is the other account's, not this one.
		if (contaBancariaVO.asInt("CODCTABCOINTREM") != 0) {
			contaRemessaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria",
					new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINTREM") });
			contaRemessaVO = (DynamicVO) contaRemessaEntity.getValueObject();
		} else {
			contaRemessaEntity = persistentLocalContaBancaria;
			contaRemessaVO = contaBancariaVO;
		}
		PersistentLocalEntity formatadorRemessaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("FormatadorRemessa",
				new Object[] { "B", this.codLayout });
		DynamicVO formatadorRemessaVO = (DynamicVO) formatadorRemessaEntity.getValueObject();
		// Layouts with UTILIZASEQINFO = 'S' number per layout in TSIREM, not per account, and also
		// record a LogRemessa row.
		this.layoutUtilizaSeqInfor = "S".equals(formatadorRemessaVO.asString("UTILIZASEQINFO"));
		if (this.layoutUtilizaSeqInfor) {
			if (stpNumRemessa) {
				this.numeroRemessa = gerarProximoNroStp("TSIREM", "SEQINFO", null, "MODULO = 'B' AND CODIGO = " + this.codLayout);
			} else {
				this.numeroRemessa = gerarProximoNro("TSIREM", "SEQINFO", null, "MODULO = :PK0 AND CODIGO = :PK1",
						new Object[] { "B", this.codLayout });
				// Only the non-procedure branch writes the new value back through the entity. The
				// procedure branch sets nothing here.
				formatadorRemessaVO.setProperty("SEQINFO", this.numeroRemessa);
				formatadorRemessaEntity.setValueObject((EntityVO) formatadorRemessaVO);
			}
			// A name set beforehand through setNomeArquivo is kept.
			if (this.nomeArquivo == null) {
				this.nomeArquivo = buildNomeArquivo();
			}
			DynamicVO logRemessaVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("LogRemessa");
			logRemessaVO.setProperty("NUREMESSA", this.numeroRemessa);
			logRemessaVO.setProperty("CODLAYOUT", this.codLayout);
			logRemessaVO.setProperty("CODUSU", this.codUsuLogado);
			logRemessaVO.setProperty("ARQUIVO", this.nomeArquivo);
			logRemessaVO.setProperty("CODCTABCOINT", this.codContaBancaria);
			// NUREM is read from the created entity, so later steps can refer to this log row.
			this.pkLogRemessa = ((DynamicVO) this.dwfEntityFacade.createEntity("LogRemessa",
					(EntityVO) logRemessaVO).getValueObject()).asBigDecimal("NUREM");
		} else if ("S".equals(formatadorRemessaVO.asString("UTILIZASEQALT"))) {
			if (stpNumRemessa) {
				this.numeroRemessa = gerarProximoNroStp("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = "
						+ contaRemessaVO.asBigDecimal("CODCTABCOINT"));
			} else {
				this.numeroRemessa = gerarProximoNro("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = :PK0",
						new Object[] { contaRemessaVO.asBigDecimal("CODCTABCOINT") });
				contaRemessaVO.setProperty("SEQREM2", this.numeroRemessa);
				contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
			}
		} else if (stpNumRemessa) {
			this.numeroRemessa = gerarProximoNroStp("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = "
					+ contaRemessaVO.asBigDecimal("CODCTABCOINT"));
		} else {
			this.numeroRemessa = gerarProximoNro("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = :PK0",
					new Object[] { contaRemessaVO.asBigDecimal("CODCTABCOINT") });
			contaRemessaVO.setProperty("SEQREM", this.numeroRemessa);
			contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
		}
	}

	private BigDecimal gerarProximoNro(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where,
			Object[] params) throws Exception {
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			// Dialect 0 is treated as Oracle. Both branches lock the counter row (UPDLOCK,HOLDLOCK
			// on SQL Server, FOR UPDATE on Oracle), so a concurrent caller waits until this
			// transaction ends instead of reading the same value.
			boolean ehOracle = jdbc.getDialect() == 0;
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ").appendSql(nomeCampo).appendSql(" + 1 AS PROX ")
					.appendSql(nomeCampoLimite != null ? ("," + nomeCampoLimite) : "")
					.appendSql(" FROM ").appendSql(nomeTabela);
			if (!ehOracle) {
				sql.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
			}
			sql.appendSql(" WHERE ").appendSql(where);
			if (ehOracle) {
				sql.appendSql(" FOR UPDATE OF ").appendSql(nomeCampo);
			}
			// Placeholders in the where clause must be named PK0, PK1, … in the same order as
			// params.
			for (int i = 0; i < params.length; i++) {
				sql.setNamedParameter("PK" + i, params[i]);
			}
			rset = sql.executeQuery();
			long proxNro = 0L;
			long limite = 0L;
			if (rset.next()) {
				proxNro = rset.getLong("PROX");
				if (nomeCampoLimite != null) {
					limite = rset.getLong(nomeCampoLimite);
					// A limit of 0 in the row means 999.
					if (limite == 0L) {
						limite = 999L;
					}
				}
				// Wraps around after the limit. For example, SEQREM 999 with REMFINAL 0 gives PROX
				// 1000, which is above 999, so 1 is returned. Without a limit column there is no
				// wrap.
				if ((nomeCampoLimite != null) && (proxNro > limite)) {
					proxNro = 1L;
				}
			} else {
				// A missing counter row is an error, never a silent 0.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00728",
						new Exception("Registro n\u00e3o encontrado para gerar pr\u00f3ximo nro. de remessa: tabela = '"
								+ nomeTabela));
			}
			return BigDecimal.valueOf(proxNro);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static BigDecimal gerarProximoNroStpSQLServer(final String nomeTabela, final String nomeCampo,
			final String nomeCampoLimite, final String where) throws Exception {
		final FinalWrapper<BigDecimal> result = new FinalWrapper();
		JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
			public Object run() throws Exception {
				JdbcWrapper jdbc = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					result.setWrapperReference(GeracaoRemessaHelper.gerarProximoNroStpCall(nomeTabela, nomeCampo,
							nomeCampoLimite, where, jdbc));

					return result;
				} finally {
					JdbcWrapper.closeSession(jdbc);
				}
			}
		});
		return (BigDecimal) result.getWrapperReference();
	}

	public static BigDecimal gerarProximoNroStp(String nomeTabela, String nomeCampo, String nomeCampoLimite,
			String where) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal result = null;
		ResourceLock.LockHandle lock = null;
		try {
			// Serializes stored-procedure numbering among callers that take this lock. It is
			// released in finally even when the call fails.
			lock = ResourceLock.getLock("GeracaoRemessaHelper.gerarProximoNroStp");
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			if (jdbc.getDialect() == 0) {
				result = gerarProximoNroStpCall(nomeTabela, nomeCampo, nomeCampoLimite, where, jdbc);
			} else {
				// Any dialect other than 0 runs the procedure in an autonomous transaction with
				// its own session.
				result = gerarProximoNroStpSQLServer(nomeTabela, nomeCampo, nomeCampoLimite, where);
			}
			return result;
		} finally {
			if (lock != null) {
				lock.release();
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static BigDecimal gerarProximoNroStpCall(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where, JdbcWrapper conn) throws Exception {
		CallableStatement cstmt = null;
		try {
			cstmt = conn.getConnection().prepareCall("{call STP_KEYGEN_NUMREMESSA(?,?,?,?,?)}");
			// The timeout comes from a system property, defaulting to 120 seconds. A value of 0 or
			// less leaves the driver default. A non-numeric value throws NumberFormatException.
			int timeout = Integer.parseInt(System.getProperty("sw.stp.keygen.timeout.secs", "120"));
			if (timeout > 0) {
				cstmt.setQueryTimeout(timeout);
			}
			cstmt.setString(1, nomeCampo);
			cstmt.setString(2, nomeCampoLimite);
			cstmt.setString(3, nomeTabela);
			cstmt.setString(4, where);
			// The type 2 here is java.sql.Types.NUMERIC.
			cstmt.registerOutParameter(5, 2);
			cstmt.execute();
			BigDecimal proxNro = cstmt.getBigDecimal(5);
			// Any fraction is dropped. For example, 12.7 becomes 12. A null out value is returned
			// as null.
			return proxNro == null ? null : BigDecimal.valueOf(proxNro.longValue());
		} catch (SQLException et) {
			// Treats SQLState HY008 with code 0, or code 1013 with SQLState 72000, as a query
			// timeout. Only these cases are rethrown as the "took too long" error. All other SQL
			// errors propagate unchanged.
			boolean timedout = ((et.getErrorCode() == 0) && "HY008".equals(et.getSQLState())) || ((et.getErrorCode() == 1013) && "72000".equals(et.getSQLState()));
			if (timedout) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "CORE_E00729",
						new SQLException("Geração do Nro de Remessa para '" + nomeCampo + "' demorou muito.\n Por favor, tente novamente.", et));

			}
			throw et;
		} finally {
			if (cstmt != null) {
				try {
					// Close failures are ignored so they cannot replace the exception already in
					// flight.
					cstmt.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	public void setNomeArquivo(String nome) {
		this.nomeArquivo = nome;
	}

	public void setNomeArquivoAgendador(String nome) {
		this.nomeArquivoAgendador = nome;
	}

	public String getNomeArquivo() {
		return this.nomeArquivo;
	}

	public BigDecimal getNumeroRemessa() {
		return this.numeroRemessa;
	}

	public Timestamp getDataGeracaoArquivo() {
		return this.dataGeracaoArquivo;
	}

	private void somaValorTotalCheque(Collection<Long> titulosGeracaoArquivo)
			throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			// Reset first, so an empty result or a failure part-way leaves zero rather than an
			// earlier total.
			this.valorTotalCheque = BigDecimal.ZERO;
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(VLRCHEQUE) FROM VGFFREM WHERE ");
			sql.appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulosGeracaoArquivo));
			rs = sql.executeQuery();
			if (rs.next()) {
				// SUM over no matching rows yields null, which becomes zero.
				this.valorTotalCheque = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Throws on the first matching title whose type has ATIVO = 'N'. Returns normally when none
	 * match.
	 */
	private void validarTipoTituloInativo(Collection<Long> titulosGeracaoArquivo) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT TIT.CODTIPTIT, TIT.DESCRTIPTIT ");
			sql.appendSql(" FROM VGFFREM, ");
			sql.appendSql("   TGFTIT TIT ");
			if ((this.compiledCriteriaFiltro != null) && (StringUtils.getEmptyAsNull(this.compiledCriteriaFiltro.getFrom()) != null)) {
				sql.appendSql(this.compiledCriteriaFiltro.getFrom());
			}
			sql.appendSql(" WHERE VGFFREM.CODTIPTIT = TIT.CODTIPTIT ");
			sql.appendSql("   AND TIT.ATIVO = 'N'");
			if (this.compiledCriteriaFiltro != null) {
				sql.appendSql(" AND ( ");
				sql.appendSql(" ( ");
				sql.appendSql("  VGFFREM.TIPO = 'E' AND ");
				// The filter was compiled against ViewFinanceiro. Its prefix is rewritten so it
				// applies to VGFFREM. It only restricts TIPO 'E' rows, while TIPO 'A'/'B' rows are
				// limited to this account instead.
				sql.appendSql(StringUtils.replaceString(this.compiledCriteriaFiltro.getWhere(), "ViewFinanceiro.", "VGFFREM."));
				sql.appendSql(" ) ");
				sql.appendSql(" \tOR ");
				sql.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
				sql.appendSql("      VGFFREM.CODCTABCOINT = ? ) ) ");
				// Filter parameters are bound before the account code, because the filter's
				// placeholders come before the final ?.
				sql.addParameter(this.compiledCriteriaFiltro.getParams());
				sql.addParameter(this.codContaBancaria);
			} else {
				// Without a filter, only the listed NUFIN values are checked.
				sql.appendSql("   AND ").appendSql(SQLUtils.buildINClauseByValues("NUFIN", titulosGeracaoArquivo));
			}
			rs = sql.executeQuery();
			if (rs.next())

			{
				throw (Exception) SKError.registry(
						TSLevel.ERROR, "CORE_E00730",
						new Exception("Tipo de t\u00edtulo '"
								+ rs.getInt("CODTIPTIT") + "-"
								+ rs.getString("DESCRTIPTIT")
								+ "' n\u00e3o est\u00e1 ativo."));
			}
		} finally

		{
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
