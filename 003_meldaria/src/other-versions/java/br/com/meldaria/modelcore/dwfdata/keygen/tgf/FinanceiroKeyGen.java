/*
 * Hands out the NUFIN key for TGFFIN. On database type 0 it draws from the SEQ_TGFFIN_NUFIN
 * sequence and skips forward past values already stored in TGFFIN. When the datasync property is
 * on, it also checks the value against the numbering ranges, scheduling a sequence rebuild through
 * updateSequence if the value lies below a range. Other database types delegate to a TgfNumKeyGen
 * counter, and getRuntimeConfig sets the framework's key generator options for each path.
 */
package br.com.meldaria.modelcore.dwfdata.keygen.tgf;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.KeyGeneratorRuntimeConfig;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.KeyGeneratorUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FinanceiroKeyGen implements KeyGenerator, KeyGeneratorRuntimeConfig
{
  public Object generateKey(KeyGenerateEvent event)
    throws PersistenceException
  {
    BigDecimal seqNextVal = null;
    try
    {
      if (event.getEntityDAO().getDatabaseType() == 0)
      {
        JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();
        long start = System.currentTimeMillis();


        PreparedStatement pstmSeq = jdbc.getPreparedStatementForSearch("SELECT SEQ_TGFFIN_NUFIN.NEXTVAL FROM DUAL");
        // Wraps the shared sequence statement so each draw closes its own result set; the
        // statement itself is closed only after all draws.
        class OracleSequence
        {
          BigDecimal nextVal() throws Exception
          {
            ResultSet rset = null;
            try
            {
              rset = pstmSeq.executeQuery();
              if (rset.next())
              {
                return rset.getBigDecimal(1);
              }

              throw new PersistenceException("O sequenciador 'SEQ_TGFFIN_NUFIN' não retornou resultado.");
            }
            finally
            {
              JdbcUtils.closeResultSet(rset);
            }
          }
        }
        OracleSequence seq_TGFFIN_NUFIN = new OracleSequence();
        seqNextVal = seq_TGFFIN_NUFIN.nextVal();


        // A drawn value that already exists as a NUFIN sends the code into the gap search below;
        // otherwise it is used as is.
        PreparedStatement pstmExistFin = jdbc.getPreparedStatementForSearch("SELECT NUFIN FROM TGFFIN WHERE NUFIN = ?");
        pstmExistFin.setBigDecimal(1, seqNextVal);
        ResultSet rsExiste = pstmExistFin.executeQuery();
        boolean existe = rsExiste.next();
        rsExiste.close();
        pstmExistFin.close();


        if (existe)
        {
          // Each pass reads the stored NUFIN values from the candidate up to the candidate plus
          // BigDecimalUtil.CEM_VALUE, in order. A row not above the candidate draws a new
          // candidate and moves to the next row. The first row above the candidate, or an empty
          // window, ends the search, and running out of rows re-queries from the newest candidate.
          // With a sequence stepping by one, stored values 51, 52 and 54, and candidate 51, the
          // draws give 52 and then 53; 54 is above 53, so the key is 53.
          PreparedStatement pstmFin = jdbc.getPreparedStatementForSearch("SELECT NUFIN FROM TGFFIN WHERE NUFIN BETWEEN ? AND ? ORDER BY NUFIN");
          pstmFin.setMaxRows(0);
          boolean achouBuraco = false;
          seqNextVal = seq_TGFFIN_NUFIN.nextVal();
          while (!achouBuraco)
          {
            pstmFin.setBigDecimal(1, seqNextVal);
            pstmFin.setBigDecimal(2, seqNextVal.add(BigDecimalUtil.CEM_VALUE));
            ResultSet rsetFin = null;
            try
            {
              rsetFin = pstmFin.executeQuery();
              if (rsetFin.next())
              {
                while (!achouBuraco)
                {
                  BigDecimal proxNuFin = rsetFin.getBigDecimal(1);
                  achouBuraco = proxNuFin.longValue() > seqNextVal.longValue();
                  if (!achouBuraco)
                  {
                    seqNextVal = seq_TGFFIN_NUFIN.nextVal();
                    if (!rsetFin.next())
                    {
                      break;
                    }
                  }
                }
              }
              else
              {
                achouBuraco = true;
              }
            }
            finally
            {
              JdbcUtils.closeResultSet(rsetFin);
            }
          }
        }
        pstmSeq.close();


        // With the datasync property set, the value must fall inside one of the TGFFIN ranges,
        // checked in collection order using int comparisons. Reaching a range whose minimum is
        // above the value schedules a rebuild at that minimum and throws, asking for a retry. For
        // a range of 1000 to 1999, value 500 triggers this, 1500 is accepted, and 2500 finds no
        // range and throws.
        if (JapeSession.getPropertyAsBoolean("br.com.datasync.is.sync.database", false))
        {
          Collection<TgfNumKeyGen.Range> ranges = TgfNumKeyGen.buscarRangesNumeracao(jdbc.getConnection(), "TGFFIN");
          if ((ranges != null) && (!ranges.isEmpty()))
          {
            boolean isValidKey = false;
            for (TgfNumKeyGen.Range range : ranges)
            {
              if (seqNextVal.intValue() < range.getMin().intValue())
              {
                final BigDecimal min = BigDecimal.valueOf(range.getMin().intValue());
                // The rebuild is registered as a failure listener just before the throw, so it
                // runs when the transaction fails; its errors are only printed.
                TXManagerUtil.addOnFailureListener(new Runnable()
                {
                  public void run()
                  {
                    try
                    {
                      FinanceiroKeyGen.this.updateSequence(min);
                    }
                    catch (Exception e)
                    {
                      e.printStackTrace();
                    }
                  }
                });
                throw new PersistenceException("Controle de numeração do Financeiro reiniciado. Tente novamente.");
              }
              if ((seqNextVal.intValue() >= range.getMin().intValue()) && (seqNextVal.intValue() <= range.getMax().intValue()))
              {
                isValidKey = true;
                break;
              }
            }
            if (!isValidKey)
            {
              throw new PersistenceException("Não foi encontrada uma numeração disponível para o Financeiro. Crie mais faixas de numeração.");
            }
          }
        }
        DatabaseStats.get().regKeyGenCall("TGFFIN", System.currentTimeMillis() - start);
      }
      else
      {
        // Other database types take the number from a TGFNUM counter named Financeiro for
        // TGFFIN.NUFIN, with its transaction lock turned on.
        TgfNumKeyGen keyGen = new TgfNumKeyGen("Financeiro", "TGFFIN", "NUFIN");
        keyGen.setUseTxLock(true);
        seqNextVal = (BigDecimal)keyGen.generateKey(event);
      }
    }
    catch (Exception e)
    {
      PersistenceException.throwMe(e);
    }
    return seqNextVal;
  }

  /**
   * Drops SEQ_TGFFIN_NUFIN and recreates it to start at startValue with step 1, using a
   * JdbcWrapper of its own. It is synchronized on this instance and also holds the named
   * ResourceLock, so rebuilds under that lock name do not overlap. Statements and session are
   * closed and the lock released even when DROP or CREATE fails.
   */
  private synchronized void updateSequence(BigDecimal startValue) throws Exception
  {
    ResourceLock.LockHandle lockHandle = null;
    try
    {
      lockHandle = ResourceLock.getLock("SEQ_TGFFIN_NUFIN", false);
      JdbcWrapper jdbcWrapper = null;
      Statement stmDrop = null;Statement stmCreate = null;
      try
      {
        jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbcWrapper.openSession();

        Connection conn = jdbcWrapper.getConnection();
        stmDrop = conn.createStatement();
        stmDrop.executeUpdate("DROP SEQUENCE SEQ_TGFFIN_NUFIN");

        StringBuffer createSeqBuff = new StringBuffer();
        createSeqBuff.append("CREATE SEQUENCE SEQ_TGFFIN_NUFIN");
        createSeqBuff.append(" START WITH ").append(startValue);
        createSeqBuff.append(" INCREMENT BY 1");

        stmCreate = conn.createStatement();
        stmCreate.executeUpdate(createSeqBuff.toString());
      }
      finally
      {
        if (stmDrop != null) {
          stmDrop.close();
        }
        if (stmCreate != null) {
          stmCreate.close();
        }
        JdbcWrapper.closeSession(jdbcWrapper);
      }
    }
    finally
    {
      if (lockHandle != null) {
        lockHandle.release();
      }
    }
  }

  /**
   * Returns options only for database type 0, or when KeyGeneratorUtils reports procedure mode for
   * TGFFIN. Both cases turn the keygen transaction lock off and mark the key as undoable; every
   * other case returns null.
   */
  public Map<String, Object> getRuntimeConfig(EntityDAO dao)
  {
    Map<String, Object> p = null;
    if (dao.getDatabaseType() == 0)
    {
      p = new HashMap();
      p.put("jape.use.keygen.txlock", Boolean.FALSE);
      p.put("jape.keygen.undoable", Boolean.TRUE);
    }
    else if (KeyGeneratorUtils.isUseProcedureToTGFNUM("TGFFIN"))
    {
      p = new HashMap();
      p.put("jape.use.keygen.txlock", Boolean.FALSE);
      p.put("jape.keygen.undoable", Boolean.TRUE);
    }
    return p;
  }
}
