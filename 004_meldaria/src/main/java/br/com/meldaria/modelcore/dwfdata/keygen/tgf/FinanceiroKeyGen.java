/*
 * Produces the next NUFIN key for TGFFIN. On Oracle, or on SQL Server at or above the minimum
 * version when the system property is on, it draws values from SEQ_TGFFIN_NUFIN and skips values
 * already present in TGFFIN. When the sync-database session property is set, it also checks the
 * value against the configured numbering ranges. Otherwise it delegates to TgfNumKeyGen under a
 * transaction lock. A non-null key is then registered with StamperHelper, and getRuntimeConfig
 * supplies keygen settings for the sequence-based cases.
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
import br.com.meldaria.modelcore.helper.StamperHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.KeyGeneratorUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class FinanceiroKeyGen implements KeyGenerator, KeyGeneratorRuntimeConfig {

    /**
     * Minimum SQL Server major version at which the sequence path can be taken instead of
     * TgfNumKeyGen.
     */
    public static final int MSSQL_SEQUENCE_MIN_VERSION = 12;

    /**
     * Read once at class load and parsed case-insensitively. Unless it is "true", SQL Server
     * always goes through TgfNumKeyGen.
     */
    private static final boolean USE_SEQUENCE_MSSQL = Boolean.parseBoolean(System.getProperty("meldaria.keygen.use.sequence.mssql", "FALSE"));

    @Override
    public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
        BigDecimal nuFinRet = null;

        try {
            // 0 = Oracle, 1 = SQL Server
            if ((event.getEntityDAO().getDatabaseType() == 0) ||
                    (USE_SEQUENCE_MSSQL &&
                            event.getEntityDAO().getDatabaseType() == 1 &&
                            event.getEntityDAO().getDataSourceDescriptor().getDatabaseVersion() >= MSSQL_SEQUENCE_MIN_VERSION)) {
                JdbcWrapper jdbc = event.getJdbcWrapper();
                jdbc.openSession();

                long start = System.currentTimeMillis();

                String nextValQuery = null;

                // The same database-type test picks the dialect: Oracle reads NEXTVAL from DUAL,
                // while SQL Server uses NEXT VALUE FOR.
                if (event.getEntityDAO().getDatabaseType() == 0) {
                    nextValQuery = "SELECT SEQ_TGFFIN_NUFIN.NEXTVAL FROM DUAL";
                } else {
                    nextValQuery = "SELECT NEXT VALUE FOR SEQ_TGFFIN_NUFIN";
                }

                PreparedStatement pstmSeq = jdbc.getPreparedStatementForSearch(nextValQuery);

                // Local class that re-executes the one prepared statement on each call, so the
                // initial draw and every draw in the gap search below share pstmSeq until it is
                // closed at the end.
                class Sequence {

                    BigDecimal nextVal() throws Exception {
                        ResultSet rset = null;
                        try {
                            // In JDBC, zero max rows means no row limit.
                            pstmSeq.setMaxRows(0);
                            rset = pstmSeq.executeQuery();
                            if (rset.next()) {
                                return rset.getBigDecimal(1);
                            }
                            // An empty result means the sequence gave no value, which is reported
                            // as CORE_E04228.
                            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04228", new PersistenceException("O sequenciador 'SEQ_TGFFIN_NUFIN' não retornou resultado."));
                        } finally {
                            JdbcUtils.closeResultSet(rset);
                        }
                    }
                }

                Sequence seq_TGFFIN_NUFIN = new Sequence();

                nuFinRet = seq_TGFFIN_NUFIN.nextVal();

                // Checks whether the first drawn value already exists in TGFFIN. Only if it does
                // is the windowed search below run.
                PreparedStatement pstmExistFin = jdbc.getPreparedStatementForSearch("SELECT NUFIN FROM TGFFIN WHERE NUFIN = ?");
                pstmExistFin.setBigDecimal(1, nuFinRet);
                ResultSet rsExiste = pstmExistFin.executeQuery();
                boolean existe = rsExiste.next();
                rsExiste.close();
                pstmExistFin.close();

                if (existe) {
                    // Each query reads the taken NUFIN values in ascending order, in a window from
                    // the candidate up to the candidate plus CEM_VALUE.
                    PreparedStatement pstmFin = jdbc.getPreparedStatementForSearch("SELECT NUFIN FROM TGFFIN WHERE NUFIN BETWEEN ? AND ? ORDER BY NUFIN");
                    pstmFin.setMaxRows(0);

                    // Avança a sequence até encontrar um número livre na TGFFIN
                    boolean achouBuraco = false;
                    // The value found to be taken is discarded, and the search starts from a fresh
                    // draw.
                    nuFinRet = seq_TGFFIN_NUFIN.nextVal();

                    while (!achouBuraco) {
                        pstmFin.setBigDecimal(1, nuFinRet);
                        pstmFin.setBigDecimal(2, nuFinRet.add(BigDecimalUtil.CEM_VALUE));

                        ResultSet rsetFin = null;

                        try {
                            rsetFin = pstmFin.executeQuery();

                            if (rsetFin.next()) {

                                while (!achouBuraco) {
                                    BigDecimal proxNuFin = rsetFin.getBigDecimal(1);

                                    // A row that is not above the candidate means the candidate is
                                    // taken, so the next value is drawn and the next row compared.
                                    // With a sequence stepping by 1, candidate 10 and rows 10, 11,
                                    // 13: 10 is not above 10, so draw 11; 11 is not above 11, so
                                    // draw 12; 13 is above 12, so 12 is returned.
                                    achouBuraco = (proxNuFin.longValue() > nuFinRet.longValue());

                                    if (!achouBuraco) {
                                        nuFinRet = seq_TGFFIN_NUFIN.nextVal();
                                        // If the window's rows run out before a gap is found, the
                                        // inner loop exits and the outer loop re-queries a new
                                        // window starting at the current candidate.
                                        if (!rsetFin.next()) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // No taken value in the window means the candidate is free.
                                achouBuraco = true;
                            }
                        } finally {
                            JdbcUtils.closeResultSet(rsetFin);
                        }
                    }
                }

                pstmSeq.close();

                if (JapeSession.getPropertyAsBoolean("br.com.datasync.is.sync.database", false)) {
                    Collection<TgfNumKeyGen.Range> ranges = TgfNumKeyGen.buscarRangesNumeracao(jdbc.getConnection(), "TGFFIN");
                    if (ranges != null && !ranges.isEmpty()) {
                        boolean isValidKey = false;
                        for (TgfNumKeyGen.Range range : ranges) {
                            // Ranges are checked in the order returned, comparing int values. If
                            // the candidate lies below a range's minimum before any range contains
                            // it, the sequence is reset and the call fails. For example, candidate
                            // 50 with a range minimum of 1000 schedules a reset to 1000 and raises
                            // CORE_E04229.
                            if (nuFinRet.intValue() < range.getMin().intValue()) {
                                BigDecimal min = BigDecimal.valueOf(range.getMin().intValue());
                                // The sequence rebuild is not run here. It is registered as a
                                // transaction failure listener, so it happens only if the
                                // transaction fails.
                                TXManagerUtil.addOnFailureListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            updateSequence(min);
                                        } catch (Exception e) {
                                            // A failed reset is only printed, so the sequence
                                            // keeps its old state.
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                throw (PersistenceException) SKError.registry(TSLevel.ERROR,
                                        "CORE_E04229", new PersistenceException(
                                        "Controle de numeração do Financeiro reiniciado. Tente novamente."));
                            } else if (nuFinRet.intValue() >= range.getMin().intValue()
                                    && nuFinRet.intValue() <= range.getMax().intValue()) {
                                isValidKey = true;
                                break;
                            }
                        }
                        // Reached when the candidate lies above every range's maximum, so no range
                        // holds it.
                        if (!isValidKey) {
                            throw (PersistenceException) SKError.registry(TSLevel.ERROR,
                                    "CORE_E04230", new PersistenceException(
                                    "Não foi encontrada uma numeração disponível para o " + "Financeiro. Crie mais faixas de numeração."));
                        }
                    }
                }

                // Records the elapsed milliseconds of the sequence path under TGFFIN.
                DatabaseStats.get().regKeyGenCall("TGFFIN", (System.currentTimeMillis() - start));
            } else {
                // Fallback numbering on table TGFFIN, column NUFIN, with a transaction lock.
                TgfNumKeyGen keyGen = new TgfNumKeyGen("Financeiro", "TGFFIN", "NUFIN");
                keyGen.setUseTxLock(true);
                nuFinRet = (BigDecimal) keyGen.generateKey(event);
            }
        } catch (Exception e) {
            // Every failure on either path is routed through PersistenceException.throwMe.
            PersistenceException.throwMe(e);
        }

        // Stamping errors are printed and swallowed, so they never change the returned key.
        try {
            if (nuFinRet != null) {
                StamperHelper.saveStamperRegister("TGFFIN", nuFinRet);
            }
        } catch (Exception StampingError) {
            System.out.println("***Carimbador***\n");
            StampingError.printStackTrace();
        }

        return nuFinRet;
    }

    /**
     * Recreates the sequence so its next value is startValue, stepping by 1. The monitor
     * serializes calls within this instance, and the distributed lock keyed by the sequence name
     * covers other servers. It uses its own session from the DWF facade, separate from the event's
     * session.
     */
    private synchronized void updateSequence(BigDecimal startValue) throws Exception {
        ResourceLock.LockHandle lockHandle = null;
        try {
            // lock nos servidores
            lockHandle = ResourceLock.getDistributedLock("SEQ_TGFFIN_NUFIN", false);

            JdbcWrapper jdbcWrapper = null;
            Statement stmDrop = null;
            Statement stmCreate = null;
            try {
                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbcWrapper.openSession();

                Connection conn = jdbcWrapper.getConnection();

                stmDrop = conn.createStatement();
                stmDrop.executeUpdate("DROP SEQUENCE SEQ_TGFFIN_NUFIN");

                StringBuffer createSeqBuff = new StringBuffer();

                createSeqBuff.append("CREATE SEQUENCE SEQ_TGFFIN_NUFIN");
                // startValue is written into the DDL through BigDecimal's string form.
                createSeqBuff.append(" START WITH ").append(startValue);
                createSeqBuff.append(" INCREMENT BY 1");

                stmCreate = conn.createStatement();
                stmCreate.executeUpdate(createSeqBuff.toString());

            } finally {
                if (stmDrop != null) {
                    stmDrop.close();
                }
                if (stmCreate != null) {
                    stmCreate.close();
                }
                // The statements and session are closed before the outer finally releases the
                // distributed lock.
                JdbcWrapper.closeSession(jdbcWrapper);
            }
        } finally {
            if (lockHandle != null) {
                lockHandle.release();
            }
        }
    }

    /**
     * Returns settings only on Oracle, or when KeyGeneratorUtils reports procedure mode for
     * TGFFIN: the transaction lock is off and the key is undoable. Otherwise it returns null.
     */
    @Override
    public Map<String, Object> getRuntimeConfig(EntityDAO dao) {
        Map<String, Object> runtimeConfig = null;

        if ((dao.getDatabaseType() == 0) ||
                (KeyGeneratorUtils.isUseProcedureToTGFNUM("TGFFIN"))) {
            runtimeConfig = new HashMap<>();
            runtimeConfig.put("jape.use.keygen.txlock", false);
            runtimeConfig.put("jape.keygen.undoable", true);
        }

        return runtimeConfig;
    }
}
