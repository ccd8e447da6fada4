/*
 * Hands out the next numeric key for a table from a per-file, per-company counter row in TGFNUM,
 * or from a numbering procedure when KeyGeneratorUtils selects one for the table. In the select
 * path, the counter row is read and locked, a missing row is created at zero, and the candidate is
 * advanced past values already present in the target column, optionally within the TSDNUM ranges.
 * The chosen value is then written back as ULTCOD. The procedure path calls STP_KEYGEN_TGFNUM,
 * directly on the event's connection or inside a separate autonomous transaction, depending on the
 * DAO's database type. Every key produced is also registered with StamperHelper.
 */
package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.KeyGeneratorRuntimeConfig;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.StamperHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.KeyGeneratorUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class TgfNumKeyGen implements KeyGenerator, KeyGeneratorRuntimeConfig {

	private static final Logger logger = Logger.getLogger(TgfNumKeyGen.class);
	/**
	 * Read once at class load, so changing the system property later has no effect on logging.
	 */
	private static final boolean isEnableLogger = Boolean.parseBoolean(System.getProperty("sw.stp.keygen.log.enable", "false"));
	/**
	 * Prefix of the per-transaction flag that verificaIgnorandoBuracos sets, one flag per table
	 * name.
	 */
	private static final String KEY_GEN_PREFIX = "br.com.meldaria.tgf.keygen.";

	/**
	 * ARQUIVO value that picks the TGFNUM counter row; it defaults to the table name when no key
	 * is given.
	 */
	private String chaveArquivo;
	private String nomeCampo;
	/**
	 * Session property name built from the instance name; when it holds TRUE the key is taken from
	 * the entity instead of being generated.
	 */
	private String nomePropriedadeManual;
	private String nomeTabela;
	/**
	 * When set, the select path takes a TXLock on a resource named after chaveArquivo before
	 * reading the counter.
	 */
	private boolean useTxLock;
	private BigDecimal codEmpresa;
	/**
	 * Selects verificaIgnorandoBuracos instead of verificaBuracosNumeracao, so free gaps below
	 * existing values are not reused.
	 */
	private boolean automaticOnly;

	/**
	 * Uses the table name as counter key and company 1.
	 */
	public TgfNumKeyGen(String nomeInstancia, String nomeTabela, String nomeCampo) {
		this(nomeInstancia, nomeTabela, nomeCampo, null, BigDecimalUtil.valueOf(1L));
	}

	public TgfNumKeyGen(String nomeInstancia, String nomeTabela, String nomeCampo, String chave) {
		this(nomeInstancia, nomeTabela, nomeCampo, chave, BigDecimalUtil.valueOf(1L));
	}

	public TgfNumKeyGen(String nomeInstancia, String nomeTabela, String nomeCampo, String chave, BigDecimal codEmpresa) {
		this.nomeTabela = nomeTabela;
		this.nomeCampo = nomeCampo;
		this.nomePropriedadeManual = nomeInstancia + ":chave.manual";
		this.chaveArquivo = chave == null ? nomeTabela : chave;
		this.codEmpresa = codEmpresa;
	}

	/**
	 * Uses the table name as counter key and company 1, like the three-argument constructor.
	 */
	public TgfNumKeyGen(String nomeInstancia, String nomeTabela, String nomeCampo, boolean automaticOnly) {
		this(nomeInstancia, nomeTabela, nomeCampo);
		this.automaticOnly = automaticOnly;
	}

	public void setUseTxLock(boolean useTxLock) {
		this.useTxLock = useTxLock;
	}

	/**
	 * The procedure route is skipped for the DUPLICATAS counter unless the parameter makes that
	 * numbering company-independent. Failures while generating go to PersistenceException.throwMe.
	 * The elapsed time is recorded per counter key. A failure to stamp the key is only printed, so
	 * the generated key is still returned.
	 */
	@Override
	public Object generateKey(final KeyGenerateEvent event) throws PersistenceException {
		BigDecimal result = null;
		try {
			final JdbcWrapper conn = event.getJdbcWrapper();
			conn.openSession();

			final long start = System.currentTimeMillis();

			// Dialeto/tipo de banco 0 corresponde ao Oracle
			boolean ehOracle = conn.getDialect() == 0;

			// Both conditions must hold to use the procedure; otherwise the select path runs with
			// the connection dialect.
			if (KeyGeneratorUtils.isUseProcedureToTGFNUM(this.nomeTabela) && (!"DUPLICATAS".equals(this.chaveArquivo) || MGECoreParameter.getParameterAsBoolean("com.numeracao.duplicatas.indepentende.de.empresa"))) {
				EntityDAO dao = event.getEntityDAO();

				// Type 0 calls the procedure on the event's own connection; any other type runs it
				// in an autonomous transaction on a fresh connection.
				if (dao.getDatabaseType() == 0) {
					result = gerarChaveViaProcedure(event);
				} else {
					result = gerarChaveViaProcedureSQLServer(event);
				}
			} else {
				result = gerarChaveViaSelect(event, ehOracle);
			}

			if (isEnableLogger) {
				StringBuilder msg = new StringBuilder();
				msg.append("Gerado chave");
				if (KeyGeneratorUtils.isUseProcedureToTGFNUM(nomeTabela)) {
					msg.append(" via Procedure");
				} else {
					msg.append(" via Select");
				}

				msg.append(" Tabela ").append(nomeTabela);
				msg.append(" Chave ").append(chaveArquivo);
				msg.append(" Empresa ").append(String.valueOf(codEmpresa));
				msg.append(" Campo ").append(nomeCampo);

				logger.info(msg.toString());
			}

			DatabaseStats.get().regKeyGenCall(chaveArquivo, System.currentTimeMillis() - start);
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}

		// Registra o carimbo da chave gerada
		try {
			// Manual numbering can still yield a key here; a null result only occurs if the
			// procedure returns no value.
			if (result != null) {
				StamperHelper.saveStamperRegister(this.nomeTabela, result);
			}
		} catch (Exception e) {
			System.out.println("***Carimbador***\n");
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads and locks the counter row, picks the next free number, and stores it back as ULTCOD.
	 * If manual numbering is active, it only returns the value the caller put on the entity, and
	 * TGFNUM is not touched. With no target column, or for DUPLICATAS, the result is simply ULTCOD
	 * + 1.
	 */
	private BigDecimal gerarChaveViaSelect(KeyGenerateEvent event, boolean ehOracle) throws Exception{
		BigDecimal result = null;
		JdbcWrapper conn = event.getJdbcWrapper();
		DynamicVO vo = (DynamicVO) event.getVo();

		if (this.useTxLock) {
			TXLock.getSingleton().lockResource("TgfNumKeyGen:" + this.chaveArquivo);
		}

		Boolean ehManual = (Boolean)JapeSessionContext.getProperty(this.nomePropriedadeManual);
		if ((ehManual != null) && (ehManual.booleanValue())) {
			// Manual mode requires the field to be filled in; a null value raises CORE_E04310.
			if ((result = (BigDecimal)vo.getProperty(this.nomeCampo)) == null) {
				throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E04310",
						new PersistenceException("Numeração manual requer que o campo '" + this.nomeCampo + "' seja informado."));
			}
		} else {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT T.ULTCOD, T.SERIE FROM TGFNUM T WHERE T.ARQUIVO = ? AND T.CODEMP = ?");
			// FOR UPDATE keeps the counter row locked until the transaction ends, so concurrent
			// callers on Oracle wait instead of reading the same ULTCOD.
			if (ehOracle) {
				sql.append(" FOR UPDATE");
			}
			PreparedStatement pstm = null;
			if (ehOracle) {
				pstm = conn.getPreparedStatementForSearch(sql.toString());
			} else {
				pstm = conn.getPreparedStatement(sql.toString(), 1005, 1008);
			}
			pstm.setString(1, this.chaveArquivo);
			pstm.setBigDecimal(2, this.codEmpresa);
			ResultSet rset = pstm.executeQuery();
			// A missing counter row is created with ULTCOD 0, and the same query is re-run so the
			// lock and SERIE come from the new row; the first key is then 1.
			if (!rset.next()) {
				rset.close();
				PreparedStatement pstmInsTfpNum = conn.getPreparedStatement("INSERT INTO TGFNUM (ARQUIVO, CODEMP, ULTCOD) VALUES (?, ?, 0)");
				pstmInsTfpNum.setString(1, this.chaveArquivo);
				pstmInsTfpNum.setBigDecimal(2, this.codEmpresa);
				pstmInsTfpNum.executeUpdate();
				pstmInsTfpNum.close();

				rset = pstm.executeQuery();
				if (!rset.next()) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04308",
							new Exception("Não foi possivel iniciar a TGFNUM para '" + this.chaveArquivo + "'"));
				}
			} else if (!ehOracle) {
				PreparedStatement pstmUpdVazio = conn.getPreparedStatement(
						"UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ?");
				pstmUpdVazio.setString(1, this.chaveArquivo);
				pstmUpdVazio.setBigDecimal(2, this.codEmpresa);
				pstmUpdVazio.setString(3, rset.getString("SERIE"));
				pstmUpdVazio.executeUpdate();
				pstmUpdVazio.close();
			}
			int ultimo = rset.getInt(1);

			int proximo = ultimo + 1;

			if ((this.nomeCampo != null) && (!"DUPLICATAS".equals(this.chaveArquivo))) {
				boolean validarRanges = false;
				Collection<Range> ranges = null;
				// Ranges apply only when the session is marked as a synchronized database and
				// TSDNUM returns at least one range for the table.
				if (JapeSession.getPropertyAsBoolean("br.com.datasync.is.sync.database", false)) {
					ranges = buscarRangesNumeracao(conn.getConnection(), this.nomeTabela);

					validarRanges = (ranges != null) && (!ranges.isEmpty());
				}

				boolean isProximoValido = false;
				Iterator<Range> rangeIterator = null;
				// The iterator is created once and shared across retries, so each retry resumes at
				// the range after the one that overflowed.
				if (validarRanges) {
					rangeIterator = ranges.iterator();
				}
				do {
					TgfNumKeyGen.Range rangeCorrente = null;

					if (validarRanges) {
						// Relies on ranges being ordered by CODIGOMIN. Example: with ranges 1..100
						// and 500..600 and proximo 150, the first range is passed over, and the
						// second moves proximo to 500 and becomes the current range. If no range
						// is left, CORE_E04309 is raised.
						while (rangeIterator.hasNext()) {
							TgfNumKeyGen.Range range = rangeIterator.next();
							if (proximo < range.getMin().intValue()) {
								proximo = range.getMin().intValue();
								rangeCorrente = range;
								break;
							}
							if ((proximo >= range.getMin().intValue()) && (proximo <= range.getMax().intValue())) {
								rangeCorrente = range;
								break;
							}
						}
						if (rangeCorrente == null)
							throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E04309",
									new PersistenceException("Não existe intervalo de numeração compatível a " + proximo + " na TSDNUM para a tabela " + this.nomeTabela));
					}
					// Fetches up to 100 existing distinct values at or above the candidate, in
					// ascending order, capped at the range maximum when ranges apply; the gap
					// checkers page through these.
					StringBuffer sqlBuf = new StringBuffer();
					if (ehOracle) {
						sqlBuf.append("SELECT * FROM");
						sqlBuf.append(" (SELECT DISTINCT {nome.campo} FROM {nome.tabela} WHERE {nome.campo} IS NOT NULL AND {nome.campo} >= ?");
						if (validarRanges) {
							sqlBuf.append(" AND {nome.campo} <= ?");
						}
						sqlBuf.append(" ORDER BY 1) WHERE ROWNUM <= 100");
					} else {
						sqlBuf.append("SELECT DISTINCT TOP 100 {nome.campo} FROM {nome.tabela}");
						sqlBuf.append(" WHERE {nome.campo} IS NOT NULL AND {nome.campo} >= ?");
						if (validarRanges) {
							sqlBuf.append(" AND {nome.campo} <= ?");
						}
						sqlBuf.append(" ORDER BY 1");
					}

					// The table and column names are spliced into the SQL text and cannot be bound
					// parameters; only the bounds are bound.
					StringUtils.replaceString("{nome.campo}", this.nomeCampo, sqlBuf, true);
					StringUtils.replaceString("{nome.tabela}", this.nomeTabela, sqlBuf, true);

					PreparedStatement pstmConfere = conn.getPreparedStatementForSearch(sqlBuf.toString());

					// A limit of 0 tells the checkers not to bind the upper bound, which matches
					// the query built without ranges.
					int limite = 0;
					if (validarRanges) {
						limite = rangeCorrente.getMax().intValue();
					}

					if (this.automaticOnly)
						proximo = verificaIgnorandoBuracos(proximo, limite, pstmConfere, conn.getConnection(), this.nomeTabela, this.nomeCampo);
					else {
						proximo = verificaBuracosNumeracao(proximo, limite, pstmConfere);
					}
					pstmConfere.close();
					// The gap search can run past the range maximum, for example by returning 601
					// for range 500..600; the loop then tries the next range.
					if (validarRanges)
						isProximoValido = (proximo >= rangeCorrente.getMin().intValue()) && (proximo <= rangeCorrente.getMax().intValue());
					else
						isProximoValido = true;
				} while ((validarRanges) && (!isProximoValido));
			}

			// ULTCOD is set to the key itself, so the next call starts from it plus one. SERIE is
			// read from the counter row that is still open.
			PreparedStatement updPstm = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ? WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ?");
			updPstm.setInt(1, proximo);
			updPstm.setString(2, this.chaveArquivo);
			updPstm.setBigDecimal(3, this.codEmpresa);
			updPstm.setString(4, rset.getString("SERIE"));
			updPstm.executeUpdate();
			updPstm.close();
			rset.close();
			pstm.close();

			result = new BigDecimal(proximo);
		}

		return result;
	}

	/**
	 * Runs the numbering procedure on the given connection and returns its sixth, output
	 * parameter. The fractional part is dropped through longValue, for example 12.0 gives 12. A
	 * timeout of zero or less from the system property leaves the statement without a query
	 * timeout. The statement is always closed, and any close error is ignored.
	 */
	private BigDecimal gerarChaveViaProcedure(JdbcWrapper conn) throws Exception {
		CallableStatement cstmt = null;
		try {
			cstmt = conn.getConnection().prepareCall("{call STP_KEYGEN_TGFNUM(?,?,?,?,?,?)}");

			int timeout = Integer.parseInt(System.getProperty("sw.stp.keygen.timeout.secs", "120"));
			if (timeout > 0) {
				cstmt.setQueryTimeout(timeout);
			}
			cstmt.setString(1, this.chaveArquivo);
			cstmt.setBigDecimal(2, this.codEmpresa);
			cstmt.setString(3, this.nomeTabela);
			cstmt.setString(4, this.nomeCampo);
			// Parameter 5 passes the synchronized-database flag as 1 or 0, so the procedure can
			// apply ranges.
			cstmt.setInt(5, JapeSession.getPropertyAsBoolean("br.com.datasync.is.sync.database", Boolean.valueOf(false)).booleanValue() ? 1 : 0);
			cstmt.registerOutParameter(6, 2);

			cstmt.execute();
			BigDecimal result = cstmt.getBigDecimal(6);
			return result == null ? null : BigDecimal.valueOf(result.longValue());
		} catch (SQLException et) {
			// These two code and SQLState pairs are treated as a timeout and reported as
			// CORE_E04311 with a retry message; any other SQLException is rethrown unchanged.
			boolean timedout = ((et.getErrorCode() == 0) && ("HY008".equals(et.getSQLState()))) || ((et.getErrorCode() == 1013) && ("72000".equals(et.getSQLState())));

			if (timedout) {
				throw (SQLException)SKError.registry(TSLevel.ERROR, "CORE_E04311",
						new SQLException("Geração de chave para '" + this.chaveArquivo + "' demorou muito.\n Por favor, tente novamente.", et));
			}
			throw et;
		} finally {
			if (cstmt != null)
				try {
					cstmt.close();
				} catch (Exception localException) {
				}
		}
	}

	/**
	 * Synchronizing on the event's EntityDAO makes calls that share that DAO run one at a time.
	 */
	private BigDecimal gerarChaveViaProcedure(KeyGenerateEvent event) throws Exception {
		synchronized (event.getEntityDAO()) {
			final JdbcWrapper conn = event.getJdbcWrapper();
			return gerarChaveViaProcedure(conn);
		}
	}

	@SuppressWarnings("unchecked")
	private BigDecimal gerarChaveViaProcedureSQLServer(KeyGenerateEvent event) throws Exception {
		final FinalWrapper<BigDecimal> result = new FinalWrapper();
		synchronized (event.getEntityDAO()) {
			JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
				public Object run() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc.openSession();
						result.setWrapperReference(gerarChaveViaProcedure(jdbc));
						return result;
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		}
		return (BigDecimal)result.getWrapperReference();
	}

	/**
	 * Returns the first value at or above proximo that is not among the fetched rows. Example:
	 * proximo 5 and rows 5, 6, 7, 9 give 8. If every fetched row matches, proximo has moved past
	 * the whole batch, and the query is re-run from there. When no rows come back, proximo is free
	 * as it stands.
	 */
	public static int verificaBuracosNumeracao(int proximo, int limite, PreparedStatement pstmConfere) throws SQLException {
		while (true) {
			pstmConfere.setInt(1, proximo);
			if (limite > 0) {
				pstmConfere.setInt(2, limite);
			}
			ResultSet rsetConfere = pstmConfere.executeQuery();
			if (!rsetConfere.next()) {
				return proximo;
			}
			do {
				// Values are compared as BigInteger from their string form, not through getInt.
				if (new BigInteger(rsetConfere.getString(1)).compareTo(BigInteger.valueOf(proximo)) != 0) {
					return proximo;
				}

				proximo++;
			} while (rsetConfere.next());
			rsetConfere.close();
		}
	}

	public static int verificaBuracosNumeracao(int proximo, PreparedStatement pstmConfere) throws SQLException {
		return verificaBuracosNumeracao(proximo, 0, pstmConfere);
	}

	/**
	 * Used when gaps must not be reused. If the lowest existing value at or above proximo differs
	 * from it, proximo is free, and a transaction flag for the table skips this check on later
	 * calls in the same transaction. If it equals proximo, the key jumps to the column maximum
	 * plus one. If no rows exist, proximo is kept and no flag is set.
	 */
	private int verificaIgnorandoBuracos(int proximo, int limite, PreparedStatement pstmConfere, Connection conn, String nomeTabela, String nomeCampo) throws SQLException {
		Boolean lastKeyFound = (Boolean) JapeSession.getCurrentSession().getTxProperty(KEY_GEN_PREFIX + nomeTabela);

		if (lastKeyFound == null || !lastKeyFound) {
			pstmConfere.setInt(1, proximo);
			if (limite > 0) {
				pstmConfere.setInt(2, limite);
			}
			ResultSet rsetConfere = pstmConfere.executeQuery();
			if (rsetConfere.next()) {
				if (rsetConfere.getInt(1) != proximo) {
					JapeSession.getCurrentSession().addTxProperty(KEY_GEN_PREFIX + nomeTabela, true);
				} else {
					proximo = buscaValorMaximo(conn, nomeTabela, nomeCampo, limite);
				}
			}
			rsetConfere.close();
		}
		return proximo;
	}

	/**
	 * Returns the largest value in the column, capped at limite when limite is positive, plus one.
	 * An empty table makes getInt read SQL NULL as 0, so the result is 1.
	 */
	private int buscaValorMaximo(Connection conn, String nomeTabela, String nomeCampo, int limite) throws SQLException {
		StringBuffer selectMaxBuff = new StringBuffer();
		selectMaxBuff.append("SELECT MAX(").append(nomeCampo).append(") ");
		selectMaxBuff.append(" FROM ").append(nomeTabela);
		if (limite > 0) {
			selectMaxBuff.append(" WHERE ").append(nomeCampo).append(" <= ?");
		}

		PreparedStatement pstm = null;
		int ultimo = 0;
		try {
			pstm = conn.prepareStatement(selectMaxBuff.toString());
			if (limite > 0) {
				pstm.setInt(1, limite);
			}
			ResultSet rset = pstm.executeQuery();
			if (rset.next())
				ultimo = rset.getInt(1);
		} finally {
			JdbcUtils.closeStatement(pstm);
		}

		return ultimo + 1;
	}

	/**
	 * Loads the numbering ranges of the node named by the DATASYNCNOMENO parameter for the given
	 * table, ordered by CODIGOMIN as the range loop in gerarChaveViaSelect requires. Returns an
	 * empty list when none match.
	 */
	public static Collection<Range> buscarRangesNumeracao(Connection conn, String nomeTabela) throws SQLException {
		StringBuffer sqlBuff = new StringBuffer();
		sqlBuff.append("SELECT CODIGOMIN, CODIGOMAX FROM TSDNUM");
		sqlBuff.append(" WHERE NOMENO = (SELECT CAST (TEXTO AS VARCHAR(4000)) FROM TSDPAR WHERE CHAVE = 'DATASYNCNOMENO' AND CODUSU = 0)");
		sqlBuff.append(" AND NOMETAB = ?");
		sqlBuff.append(" ORDER BY CODIGOMIN");

		PreparedStatement pstm = null;
		Collection<Range> ranges = new ArrayList();
		try {
			pstm = conn.prepareStatement(sqlBuff.toString());
			pstm.setString(1, nomeTabela);
			ResultSet rset = pstm.executeQuery();
			ranges = new ArrayList();
			while (rset.next())
				ranges.add(new Range(Integer.valueOf(rset.getInt(1)), Integer.valueOf(rset.getInt(2))));
		} finally {
			JdbcUtils.closeStatement(pstm);
		}
		return ranges;
	}

	/**
	 * Inclusive numbering interval, min to max, read from one TSDNUM row.
	 */
	public static class Range {
		private Integer min;
		private Integer max;
		private boolean verificado;

		public Range(Integer min, Integer max) {
			this.min = min;
			this.max = max;
		}

		public Integer getMin() {
			return this.min;
		}

		public void setMin(Integer min) {
			this.min = min;
		}

		public Integer getMax() {
			return this.max;
		}

		public void setMax(Integer max) {
			this.max = max;
		}

		public boolean isVerificado() {
			return this.verificado;
		}

		public void setVerificado(boolean verificado) {
			this.verificado = verificado;
		}
	}

	/**
	 * Returns null when the table does not use the procedure. Otherwise it disables the JAPE
	 * key-generation TXLock and marks key generation as undoable.
	 */
	@Override
	public Map<String, Object> getRuntimeConfig(EntityDAO dao) {
		Map<String, Object> runtimeConfig = null;
		if (KeyGeneratorUtils.isUseProcedureToTGFNUM(this.nomeTabela)) {
			runtimeConfig = new HashMap();
			runtimeConfig.put("jape.use.keygen.txlock", Boolean.FALSE);
			runtimeConfig.put("jape.keygen.undoable", Boolean.TRUE);
		}
		return runtimeConfig;
	}
}
