/*
 * Produces keys for the one table it knows, TSIRHI, by scanning its key column upward in blocks of
 * 50 ordered values and returning the first number missing from the sequence. generateKey resolves
 * the table, opens the session and starts the scan at floor 1. getNextValueAvailable builds a
 * dialect-specific query once, keeps it in a field and re-runs it with a rising floor.
 */
package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class IntegerSequenceKeyGen implements KeyGenerator {
    private static final long serialVersionUID = 1L;

    private static final int initialUserKey = 1;
    /**
     * Rows fetched per query, and also the step by which the floor advances when a whole block is
     * contiguous.
     */
    private static final int nextBlockNumber = 50;

    private static final Map<String, String> keyColumn = new HashMap<>();

    static {
        keyColumn.put("TSIRHI", "CODCAMPO");
    }

    /**
     * Built on the first call with that call's column, table and dialect, then reused by every
     * later call on this instance.
     */
    private NativeSql sql;

    /**
     * Compares each returned value with the one expected next; the first mismatch is the gap.
     * Example with floor 1 and rows 2, 3, 5: previous goes 1, 2, 3, then 5 ≠ 4 returns 4.
     */
    private int getNextValueAvailable(String columnName, String tableName, JdbcWrapper jdbc, int floor) throws Exception {
        if (sql == null) {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            // dialeto 1: SQL Server
            if (jdbc.getDialect() == 1) {
                // SQL Server limits rows with TOP here; Oracle gets ROWNUM further down, and any
                // other dialect gets no limit.
                sql.appendSql("TOP ").appendSql(String.valueOf(nextBlockNumber));
            }
            sql.appendSql(columnName);
            sql.appendSql(" FROM ");
            sql.appendSql(tableName);
            sql.appendSql(" WHERE ");
            sql.appendSql(columnName);
            sql.appendSql(" > :FLOOR");
            // dialeto 0: Oracle
            if (jdbc.getDialect() == 0) {
                sql.appendSql(" AND ROWNUM <= ").appendSql(String.valueOf(nextBlockNumber));
            }
            sql.appendSql(" ORDER BY 1");
            sql.setReuseStatements(true);
        }

        sql.setNamedParameter("FLOOR", floor);
        ResultSet rs = sql.executeQuery();
        int previous = floor;
        while(rs.next()) {
            int current = rs.getInt(1);
            if (current != previous + 1) {
                return previous + 1;
            } else {
                previous = current;
            }
        }

        rs.close();
        // Every row in the block was consecutive, so the search restarts 50 above the previous
        // floor.
        return getNextValueAvailable(columnName, tableName, jdbc, floor + nextBlockNumber);
    }

    @Override
    public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
        BigDecimal result = null;

        JdbcWrapper jdbc = null;
        try {
            long start = System.currentTimeMillis();

            EntityMetaData entityMetaData = event.getEntityDAO().getEntity();
            String table = entityMetaData.getEntityObject(entityMetaData.getMainObject()).getTable();
            String column = keyColumn.get(table);

            if (column == null) {
                throw new Exception("A tabela " + table + " não é válida para esse KeyGen");
            }

            jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
            jdbc.openSession();
            // The result is previous+1 with previous never below the floor, so the smallest key
            // returned is 2.
            result = BigDecimal.valueOf(getNextValueAvailable(column, table, jdbc, 1));

            DatabaseStats.get().regKeyGenCall(table, System.currentTimeMillis() - start);
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return result;
    }

}
