/*
 * Produces sequential numeric keys by reading and advancing a counter row in TGFNUM, keyed by an
 * ARQUIVO string and a company code. generateKey picks one of two routes. The first calls the
 * STP_KEYGEN_TGFNUM procedure, either directly or inside JapeSession.execWithAutonomousTX,
 * depending on the DAO's database type. The second is a Java route that locks the counter row, can
 * move the candidate into sync ranges read from TSDNUM, skips values already in the target column
 * and writes the chosen value back as ULTCOD. A session property can switch the Java route to
 * manual numbering, where the key is taken from the value object.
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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.KeyGeneratorUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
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

public class TgfNumKeyGen implements KeyGenerator, KeyGeneratorRuntimeConfig {

  private static final String KEY_GEN_PREFIX = "br.com.meldaria.tgf.keygen.";
  /**
   * ARQUIVO value that selects the counter row; it falls back to the table name when no key is
   * given, and also names the TX lock and the timing statistic.
   */
  private String chaveArquivo;
  private String nomeCampo;
  /**
   * Session property name of the form "<instance>:chave.manual"; only a Boolean true there makes
   * the select route use manual numbering.
   */
  private String nomePropriedadeManual;
  private String nomeTabela;
  private boolean useTxLock;
  /**
   * Defaults to 1 when a constructor without a company argument is used.
   */
  private BigDecimal codEmpresa;
  /**
   * When true, the gap-filling search is replaced by verificaIgnorandoBuracos, which jumps past
   * the current maximum instead of reusing free values.
   */
  private boolean automaticOnly;

  /**
   * Passes a null key, so ARQUIVO becomes the table name.
   */
  public TgfNumKeyGen(String nomeInstancia, String nomeTabela, String nomeCampo) {
    this(nomeInstancia, nomeTabela, nomeCampo, null, BigDecimalUtil.valueOf(1L));
  }

  public TgfNumKeyGen(String nomeInstancia, String nomeTabela, String nomeCampo, String chave) {
    this(nomeInstancia, nomeTabela, nomeCampo, chave, BigDecimalUtil.valueOf(1L));
  }

  /**
   * Every other constructor ends here; useTxLock and automaticOnly keep their false defaults
   * unless set afterwards.
   */
  public TgfNumKeyGen(String nomeInstancia, String nomeTabela, String nomeCampo, String chave, BigDecimal codEmpresa) {

    this.nomeTabela = nomeTabela;
    this.nomeCampo = nomeCampo;
    this.nomePropriedadeManual = (nomeInstancia + ":chave.manual");
    this.chaveArquivo = (chave == null ? nomeTabela : chave);
    this.codEmpresa = codEmpresa;

  }

  public TgfNumKeyGen(String nomeInstancia, String nomeTabela, String nomeCampo, boolean automaticOnly) {
    this(nomeInstancia, nomeTabela, nomeCampo);
    this.automaticOnly = automaticOnly;
  }

  /**
   * Only gerarChaveViaSelect reads this flag; the procedure routes ignore it.
   */
  public void setUseTxLock(boolean useTxLock) {

    this.useTxLock = useTxLock;
  }

  /**
   * Wraps any exception from either route with PersistenceException.throwMe, and records the
   * elapsed milliseconds under chaveArquivo only when generation succeeds.
   */
  public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
    BigDecimal result = null;
    try {
      JdbcWrapper conn = event.getJdbcWrapper();
      conn.openSession();

      long start = System.currentTimeMillis();

      // Dialect 0 selects Oracle syntax (FOR UPDATE, ROWNUM); any other dialect uses TOP and an
      // explicit locking update.
      boolean ehOracle = conn.getDialect() == 0;

      if (KeyGeneratorUtils.isUseProcedureToTGFNUM(nomeTabela)) {
        EntityDAO dao = event.getEntityDAO();
        // Database type 0 runs the procedure on the event's own connection; other types run it on
        // a separate connection through an autonomous transaction.
        if (dao.getDatabaseType() == 0) {
          result = gerarChaveViaProcedure(event);
        } else {
          result = gerarChaveViaProcedureSQLServer(event);
        }
      } else {
        result = gerarChaveViaSelect(event, ehOracle);
      }

      DatabaseStats.get().regKeyGenCall(this.chaveArquivo, System.currentTimeMillis() - start);
    } catch (Exception e) {
      PersistenceException.throwMe(e);
    }
    return result;
  }

  private BigDecimal gerarChaveViaSelect(KeyGenerateEvent event, boolean ehOracle) throws Exception {
    BigDecimal result = null;
    JdbcWrapper conn = event.getJdbcWrapper();
    DynamicVO vo = (DynamicVO) event.getVo();
    // The lock name depends only on chaveArquivo, so generators that share an ARQUIVO value are
    // serialized even when their tables differ.
    if (this.useTxLock) {
      TXLock.getSingleton().lockResource("TgfNumKeyGen:" + this.chaveArquivo);
    }

    Boolean ehManual = (Boolean) JapeSessionContext.getProperty(this.nomePropriedadeManual);
    if ((ehManual == null) || (!ehManual)) {
      StringBuffer sql = new StringBuffer();
      sql.append("SELECT T.ULTCOD, T.SERIE FROM TGFNUM T WHERE T.ARQUIVO = ? AND T.CODEMP = ?");
      if (ehOracle) {
        sql.append(" FOR UPDATE");
      }

      PreparedStatement pstm = null;
      if (ehOracle) {
        pstm = conn.getPreparedStatementForSearch(sql.toString());
      } else {
        // 1005 and 1008 are the JDBC constants ResultSet.TYPE_SCROLL_SENSITIVE and
        // CONCUR_UPDATABLE.
        pstm = conn.getPreparedStatement(sql.toString(), 1005, 1008);
      }
      pstm.setString(1, this.chaveArquivo);
      pstm.setBigDecimal(2, this.codEmpresa);
      ResultSet rset = pstm.executeQuery();
      // When no counter row exists yet, one is inserted with ULTCOD 0 and the query is run again,
      // so a new counter starts its candidate at 1.
      if (!rset.next()) {
        rset.close();
        PreparedStatement pstmInsTfpNum = conn.getPreparedStatement("INSERT INTO TGFNUM (ARQUIVO, CODEMP, ULTCOD) VALUES (?, ?, 0)");
        pstmInsTfpNum.setString(1, this.chaveArquivo);
        pstmInsTfpNum.setBigDecimal(2, this.codEmpresa);
        pstmInsTfpNum.executeUpdate();
        pstmInsTfpNum.close();
        rset = pstm.executeQuery();
        if (!rset.next()) {
          throw new Exception("Não foi possivel iniciar a TGFNUM para '" + this.chaveArquivo + "'");
        }
      } else if (!ehOracle) {
        // No-op update that locks the TGFNUM row where SELECT ... FOR UPDATE is not available
        PreparedStatement pstmUpdVazio = conn.getPreparedStatement("UPDATE TGFNUM SET ULTCOD = ((ULTCOD+1)-1) WHERE ARQUIVO = ? AND CODEMP = ? AND SERIE = ?");
        pstmUpdVazio.setString(1, this.chaveArquivo);
        pstmUpdVazio.setBigDecimal(2, this.codEmpresa);
        pstmUpdVazio.setString(3, rset.getString("SERIE"));
        pstmUpdVazio.executeUpdate();
        pstmUpdVazio.close();
      }

      // Column 1 is ULTCOD; for example, ULTCOD 41 gives the candidate 42.
      int ultimo = rset.getInt(1);
      int proximo = ultimo + 1;

      // With no column name, the counter is advanced without checking the target table for
      // existing values.
      if (this.nomeCampo != null) {
        boolean validarRanges = false;
        Collection<Range> ranges = null;

        // Ranges load only when the datasync session flag is true; an empty result turns range
        // checking off.
        if (JapeSession.getPropertyAsBoolean("br.com.datasync.is.sync.database", false).booleanValue()) {
          ranges = buscarRangesNumeracao(conn.getConnection(), this.nomeTabela);
          validarRanges = (ranges != null) && (!ranges.isEmpty());
        }

        boolean isProximoValido = false;
        Iterator<Range> rangeIterator = null;
        if (validarRanges) {
          rangeIterator = ranges.iterator();
        }
        // The range iterator is created once, so each retry carries on from the next range instead
        // of starting over. Example: ranges 1–100 and 500–600, candidate 98, with values 98 to 100
        // present; the search returns 101, which is outside the range, so the loop runs again and
        // the next range raises the candidate to 500.
        do {
          Range rangeCorrente = null;
          if (validarRanges) {
            while (rangeIterator.hasNext()) {
              Range range = rangeIterator.next();

              // Ranges come back ordered by CODIGOMIN, so a candidate below a range's minimum
              // jumps straight to that minimum.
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

            // Reached once every remaining range lies below the candidate.
            if (rangeCorrente == null) {
              throw new PersistenceException("Não existe intervalo de numeração compatível a " + proximo + " na TSDNUM para a tabela " + this.nomeTabela);
            }
          }

          StringBuffer sqlBuf = new StringBuffer();

          // Both forms return at most 100 distinct existing values at or above the candidate, in
          // ascending order and capped at the range maximum when ranges apply; the gap search runs
          // the query again when a whole batch is contiguous.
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
          // The column and table names are pasted into the SQL text, not bound as parameters.
          StringUtils.replaceString("{nome.campo}", this.nomeCampo, sqlBuf, true);
          StringUtils.replaceString("{nome.tabela}", this.nomeTabela, sqlBuf, true);
          PreparedStatement pstmConfere = conn.getPreparedStatementForSearch(sqlBuf.toString());

          // A limite of 0 means no upper bound; the helpers bind parameter 2 only when limite is
          // above 0, which matches the queries that add the second placeholder only then.
          int limite = 0;
          if (validarRanges) {
            limite = rangeCorrente.getMax().intValue();
          }

          if (this.automaticOnly) {
            proximo = verificaIgnorandoBuracos(proximo, limite, pstmConfere, conn.getConnection(), this.nomeTabela, this.nomeCampo);
          } else {
            proximo = verificaBuracosNumeracao(proximo, limite, pstmConfere);
          }

          pstmConfere.close();
          // A gap search can push the candidate past the range maximum, so the result is checked
          // again before it is accepted.
          if (validarRanges) {
            isProximoValido = (proximo >= rangeCorrente.getMin().intValue()) && (proximo <= rangeCorrente.getMax().intValue());
          } else {
            isProximoValido = true;
          }
        } while (validarRanges && !isProximoValido);
      }
      // ULTCOD is set to the chosen key itself, so the next call starts from it plus one; the row
      // is matched on the SERIE read from the locked row.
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
    } else {
      // Manual numbering leaves the counter untouched and requires the field to be filled in on
      // the value object.
      result = (BigDecimal) vo.getProperty(this.nomeCampo);
      if (result == null) {
        throw new PersistenceException("Numeração manual requer que o campo '" + this.nomeCampo + "' seja informado.");
      }
    }
    return result;
  }

  /**
   * Binds the file key, company, table, column and the sync flag as 1 or 0, and receives a NUMERIC
   * output. The timeout comes from a system property and defaults to 120 seconds; 0 or less keeps
   * the driver default. The result is truncated to a whole number through longValue.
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
      cstmt.setInt(5, JapeSession.getPropertyAsBoolean("br.com.datasync.is.sync.database", Boolean.valueOf(false)).booleanValue() ? 1 : 0);
      cstmt.registerOutParameter(6, 2);
      cstmt.execute();
      BigDecimal result = cstmt.getBigDecimal(6);
      return result == null ? null : BigDecimal.valueOf(result.longValue());
    } catch (SQLException et) {
      // Only these two error code and SQLState pairs are treated as a timeout and rethrown with a
      // retry message; any other SQLException propagates unchanged.
      boolean timedout = ((et.getErrorCode() == 0) && ("HY008".equals(et.getSQLState()))) || ((et.getErrorCode() == 1013) && ("72000".equals(et.getSQLState())));
      if (timedout) {
        throw new SQLException("Geração de chave para '" + this.chaveArquivo + "' demorou muito.\n Por favor, tente novamente.", et);
      }
      throw et;
    } finally {
      // Errors while closing are swallowed so they cannot hide the result or the original
      // exception.
      if (cstmt != null) {
        try {
          cstmt.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Synchronizes on the event's DAO, so callers that share that DAO cannot run the procedure at
   * the same time.
   */
  private BigDecimal gerarChaveViaProcedure(KeyGenerateEvent event) throws Exception {
    BigDecimal result = null;
    synchronized (event.getEntityDAO()) {
      JdbcWrapper conn = event.getJdbcWrapper();
      result = gerarChaveViaProcedure(conn);
    }
    return result;
  }

  /**
   * FinalWrapper carries the procedure result out of the anonymous transaction body; the lock on
   * the DAO is held until the autonomous transaction returns.
   */
  private BigDecimal gerarChaveViaProcedureSQLServer(KeyGenerateEvent event) throws Exception {
    FinalWrapper<BigDecimal> result = new FinalWrapper();

    synchronized (event.getEntityDAO()) {
      JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
        public Object run() throws Exception {
          JdbcWrapper jdbc = null;
          try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            result.setWrapperReference(TgfNumKeyGen.this.gerarChaveViaProcedure(jdbc));
          } finally {
            // Closes the separately obtained session even when the procedure fails.
            JdbcWrapper.closeSession(jdbc);
          }

          return result;
        }
      });
    }
    return (BigDecimal) result.getWrapperReference();
  }

  /**
   * Compares each returned value with the expected candidate, and the first mismatch is a free
   * value. Example: existing 5, 6 and 8 with candidate 5; 5 and 6 match, then 8 is not 7, so 7 is
   * returned. A contiguous batch moves the candidate past it and runs the query again; an empty
   * result means the candidate is free.
   */
  public static int verificaBuracosNumeracao(int proximo, int limite, PreparedStatement pstmConfere) throws SQLException {
    while (true) {
      pstmConfere.setInt(1, proximo);
      if (limite > 0) {
        pstmConfere.setInt(2, limite);
      }
      ResultSet rsetConfere = pstmConfere.executeQuery();
      if (!rsetConfere.next()) {
        break;
      }
      do {
        if (rsetConfere.getInt(1) != proximo) {
          return proximo;
        }
        proximo++;
      } while (rsetConfere.next());
      rsetConfere.close();
    }
    return proximo;
  }

  /**
   * Same search with no upper bound.
   */
  public static int verificaBuracosNumeracao(int proximo, PreparedStatement pstmConfere) throws SQLException {
    return verificaBuracosNumeracao(proximo, 0, pstmConfere);
  }

  /**
   * Runs a single query. If the smallest existing value differs from the candidate, the candidate
   * is kept and a transaction property is set, so later calls in the same transaction for this
   * table skip the check entirely. If the candidate is taken, the result becomes MAX+1 instead of
   * filling gaps, and an empty result keeps the candidate.
   */
  private int verificaIgnorandoBuracos(int proximo, int limite, PreparedStatement pstmConfere, Connection conn, String nomeTabela, String nomeCampo) throws SQLException {
    Boolean lastKeyFound = (Boolean) JapeSession.getCurrentSession().getTxProperty("br.com.meldaria.tgf.keygen." + nomeTabela);
    if ((lastKeyFound == null) || (!lastKeyFound.booleanValue())) {
      pstmConfere.setInt(1, proximo);
      if (limite > 0) {
        pstmConfere.setInt(2, limite);
      }
      ResultSet rsetConfere = pstmConfere.executeQuery();
      if (rsetConfere.next()) {
        if (rsetConfere.getInt(1) != proximo) {
          JapeSession.getCurrentSession().addTxProperty("br.com.meldaria.tgf.keygen." + nomeTabela, Boolean.valueOf(true));
        } else {
          proximo = buscaValorMaximo(conn, nomeTabela, nomeCampo, limite);
        }
      }
      rsetConfere.close();
    }
    return proximo;
  }

  /**
   * Returns MAX of the column plus one, capped at limite when it is positive; an empty table gives
   * a NULL MAX, which getInt reads as 0, so the result is 1.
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
      if (rset.next()) {
        ultimo = rset.getInt(1);
      }
    } finally {
      JdbcUtils.closeStatement(pstm);
    }

    return ultimo + 1;
  }

  /**
   * Reads the TSDNUM ranges for the table whose NOMENO equals the TSDPAR text stored under
   * DATASYNCNOMENO for user 0, ordered by CODIGOMIN; it returns an empty list, not null, when
   * nothing matches.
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
      while (rset.next()) {
        ranges.add(new Range(Integer.valueOf(rset.getInt(1)), Integer.valueOf(rset.getInt(2))));
      }
    } finally {
      JdbcUtils.closeStatement(pstm);
    }

    return ranges;
  }

  /**
   * Bounds are inclusive on both ends, as compared in gerarChaveViaSelect.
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
   * Returns null unless this table uses the procedure; in that case the framework's keygen TX lock
   * is turned off and the key generation is marked undoable.
   */
  public Map<String, Object> getRuntimeConfig(EntityDAO dao) {
    Map<String, Object> p = null;

    if (KeyGeneratorUtils.isUseProcedureToTGFNUM(this.nomeTabela)) {
      p = new HashMap<String, Object>();
      p.put("jape.use.keygen.txlock", Boolean.valueOf(false));
      p.put("jape.keygen.undoable", Boolean.valueOf(true));
    }
    return p;
  }
}
