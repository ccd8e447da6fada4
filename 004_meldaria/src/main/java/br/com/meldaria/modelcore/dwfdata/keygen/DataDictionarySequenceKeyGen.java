/*
 * Generates numeric keys for three data-dictionary tables, bounded below by a per-table starting
 * key and above by the key column's digit capacity. generateKey reads the MINKEY_ and MAXKEY_
 * parameters from TSIPAR. Without a MAXKEY_ row it uses the current maximum plus one. Otherwise,
 * or when that value is too large, it walks existing keys upward in blocks of 100 to find the
 * first unused value and stores it back in MAXKEY_. When the scan passes the capacity, a free band
 * of 90000 keys below the starting key can be claimed by lowering MINKEY_; otherwise generation
 * fails.
 */
package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.business.registroapuracao.PersistenceHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class DataDictionarySequenceKeyGen implements KeyGenerator {

    private static final long serialVersionUID = 1L;
    /**
     * Maps each supported table to its key column; a table missing here is rejected by
     * generateKey.
     */
    private static final Map<String, String> keyColumn = new HashMap<String, String>();

    static {
        keyColumn.put("TDDCAM", "NUCAMPO");
        keyColumn.put("TDDINS", "NUINSTANCIA");
        keyColumn.put("TRDCON", "NUCONTROLE");
    }

    /**
     * Re-read from TSIPAR on every generateKey call.
     */
    private BigDecimal initialUserKey = null;
    /**
     * Column capacity as all nines, computed on the first call and then kept for the life of the
     * instance.
     */
    private BigDecimal lastUserKey = null;

    /**
     * Obtém a próxima chave a partir do maior valor existente igual ou acima da chave inicial.
     */
    private BigDecimal getNextFromSelectMax(String columnName, String tableName, JdbcWrapper jdbc) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT MAX(");
        sql.append(columnName);
        sql.append(") FROM ");
        sql.append(tableName);
        sql.append(" WHERE ");
        sql.append(columnName);
        sql.append(" >= ?");
        jdbc.openSession();
        PreparedStatement ps = jdbc.getPreparedStatementForSearch(sql.toString());
        ps.setBigDecimal(1, initialUserKey);
        // MAX returns NULL when no key is at or above the start, so the start itself is used.
        // Example: start 9999990000 and a highest key of 9999990007 gives 9999990008.
        BigDecimal result = initialUserKey;
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            BigDecimal current = rs.getBigDecimal(1);
            if (current != null) {
                result = current.add(BigDecimalUtil.valueOf(1L));
            }
        }
        ps.close();
        return result;
    }

    private BigDecimal getNextFillingBlanks(String tableName, String fieldName, long current, int blockSize, JdbcWrapper jdbc) throws Exception {
        // Searches blocks of existing keys above "current" for the first unused value.

        NativeSql query = new NativeSql(jdbc);

        // Both branches return at most blockSize keys above :LAST in ascending order. This branch
        // limits rows with TOP and the literal block size.
        if (!PersistenceHelper.isDatabaseOracle()) {
            query.appendSql("SELECT TOP " + blockSize + " ");
            query.appendSql(fieldName);
            query.appendSql(" FROM ");
            query.appendSql(tableName);
            query.appendSql(" WHERE ");
            query.appendSql(fieldName);
            query.appendSql(" > :LAST");
            query.appendSql(" ORDER BY 1");
        } else {
            // Ordering happens inside the subquery and ROWNUM is applied outside it, so the limit
            // keeps the lowest keys rather than arbitrary rows.
            query.appendSql(" SELECT X.* FROM( ");
            query.appendSql(" \t SELECT  ");
            query.appendSql("\t    ");
            query.appendSql(fieldName);

            query.appendSql(" \t FROM ");
            query.appendSql(tableName);

            query.appendSql(" \t WHERE ");
            query.appendSql(" \t   \t");
            query.appendSql(fieldName);
            query.appendSql(" > :LAST ");
            query.appendSql(" \t    ORDER BY 1 ");
            query.appendSql(" ) X ");
            query.appendSql(" WHERE ");
            query.appendSql(" \t ROWNUM <= :SIZE ");
        }

        query.setNamedParameter("SIZE", blockSize);
        // The recursive helper re-executes this statement with only :LAST rebound.
        query.setReuseStatements(true);

        BigDecimal next = getNextFillingBlanks(current, query);

        // The found value does not fit in the column, so the code tries to free a lower band
        // before giving up.
        if (next.compareTo(lastUserKey) > 0) {
            BigDecimal newMinStart = getGrowFillingBlanks(jdbc, tableName, fieldName);
            // Reference comparison works here because getGrowFillingBlanks returns the
            // BigDecimal.ZERO constant itself when no band is free. Any other value is a new
            // start, handed to generateKey through KeyOverflow.
            if (newMinStart != BigDecimal.ZERO) {
                throw (KeyOverflow) SKError.registry(TSLevel.ERROR, "CORE_E06160", new KeyOverflow(newMinStart));
            }

            // No band could be freed, so generation fails with the table, field and rejected value
            // in the message.
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05474", new Exception("Limite de numeração alcançado para a tabela \"" + tableName + "\": " + fieldName + "=" + next + "."));
        }

        NativeSql.releaseResources(query);

        return next;
    }

    private BigDecimal getNextFillingBlanks(long current, NativeSql query) throws Exception {

        query.setNamedParameter("LAST", new BigDecimal(current));
        ResultSet rs = query.executeQuery();
        boolean empty = true;
        // Each row advances current by one, and a row value above current means current is unused.
        // Example: current 100 and rows 101, 102, 105 give 101 (no gap), 102 (no gap), then 103 <
        // 105, so 103 is returned.
        while (rs.next()) {
            empty = false;
            current = current + 1;
            if (rs.getLong(1) > current) {
                rs.close();
                return new BigDecimal(current);
            }
        }
        rs.close();
        // The block held only consecutive keys, so scanning continues after the last one seen.
        // Example: rows 101 and 102 leave current at 102; the next block is empty, so 103 is
        // returned.
        if (!empty && current <= lastUserKey.longValue()) {
            return getNextFillingBlanks(current, query);
        } else {
            // An empty block means everything above current is free. Example: current 100 with no
            // rows gives 101.
            return new BigDecimal(current + 1);
        }
    }

    private BigDecimal getStartingKey(JdbcWrapper jdbc, String tableName) {
        // Fallback used when there is no readable configured value or the read fails.
        BigDecimal value = BigDecimalUtil.valueOf("9999990000");
        NativeSql query = new NativeSql(jdbc);
        try {

            // Lê a chave inicial configurada em TSIPAR
            query.appendSql("SELECT (CASE WHEN TEXTO IS NOT NULL THEN TEXTO ELSE CAST(INTEIRO AS VARCHAR(10)) END) AS VALUE FROM TSIPAR WHERE CHAVE = 'MINKEY_" + tableName + "' AND CODUSU = 0");
            // TEXTO takes precedence over INTEIRO, and only the global row (CODUSU = 0) is
            // consulted.
            ResultSet rs = query.executeQuery();
            if (rs.next()) {
                try {
                    // Unparseable text leaves the default in place.
                    value = new BigDecimal(rs.getString(1));
                } catch (Exception e) {
                }
            } else {
                // insere o novo valor
                PreparedStatement pstm = null;
                // The first call for a table seeds MINKEY_ with the default in TEXTO, so later
                // calls read the same value back.
                pstm = jdbc.getConnection().prepareStatement("INSERT INTO TSIPAR(CHAVE, DESCRICAO, TIPO, CODUSU, TEXTO) VALUES ('MINKEY_" + tableName + "', '(CUIDADO) Primeira chave para " + tableName + "', 'I', 0, ?)");
                pstm.setString(1, value.toString());
                pstm.executeUpdate();
            }
            rs.close();
        } catch (Exception e) {
            // Any failure, including one during seeding, still yields the default.
            e.printStackTrace();
            return value;
        } finally {
            NativeSql.releaseResources(query);
        }
        return value;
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
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05475", new Exception("A tabela " + table + " não é válida para esse KeyGen"));
            }
            jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();

            initialUserKey = getStartingKey(jdbc, table);

            NativeSql query = new NativeSql(jdbc);

            // DECIMAL(10,0) has no fractional part, so the text has no decimal point; the text is
            // later parsed with new Long, which rejects one.
            String convertDecimal = jdbc.isSQLServer() ? "CONVERT(DECIMAL(10,0), NUMDEC)" : "NUMDEC";

            // Lê a última chave registrada em TSIPAR
            query.appendSql("SELECT CASE WHEN TEXTO IS NOT NULL THEN TEXTO WHEN NUMDEC IS NOT NULL THEN CAST(" + convertDecimal + " AS VARCHAR(10)) " + "ELSE CAST(INTEIRO AS VARCHAR(10)) END AS VALOR FROM TSIPAR WHERE CHAVE = 'MAXKEY_" + table + "' AND CODUSU = 0");

            ResultSet rs = query.executeQuery();
            boolean fillBlank = false;
            boolean existsParameter = false;
            BigDecimal last = null;
            String lastUserKeyStr = "";
            // Default capacity of 10 digits, used when the metadata returns no row for the column.
            int size = 10;

            if (lastUserKey == null) {
                DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
                // Index 7 of DatabaseMetaData.getColumns is COLUMN_SIZE, read for the connection
                // user's schema.
                ResultSet resultSet = dbMetadata.getColumns(null, dbMetadata.getUserName(), table, column);
                while (resultSet.next()) {
                    size = resultSet.getInt(7);
                }

                // Example: a size of 10 gives 9999999999.
                for (int i = 0; i < size; i++)
                    lastUserKeyStr += "9";
                lastUserKey = BigDecimalUtil.valueOf(lastUserKeyStr);
            }

            if (rs.next()) {
                fillBlank = true;
                existsParameter = true;
                Long maxVlue = new Long(0);
                try {
                    // A missing or unparseable value leaves 0, so the max below falls back to the
                    // starting key.
                    maxVlue = new Long(rs.getString(1));
                } catch (Exception e) {
                }
                // The scan never starts below the starting key. Example: MAXKEY_ 9999990005 with
                // MINKEY_ 9999990000 scans from 9999990005.
                last = new BigDecimal(Math.max(maxVlue, initialUserKey.longValue()));
            } else {
                // Fast path with no MAXKEY_ row: the value is kept and nothing is written to
                // TSIPAR, unless it exceeds the capacity.
                result = getNextFromSelectMax(column, table, jdbc);
                if (result.compareTo(lastUserKey) > 0) {
                    fillBlank = true;
                    last = initialUserKey;
                }
            }

            if (fillBlank) {
                try {
                    result = getNextFillingBlanks(table, column, last.longValue(), 100, jdbc);
                } catch (KeyOverflow e) {
                    // On overflow the lowered start is persisted, and the start itself becomes the
                    // key.
                    updateStartingKey(jdbc, table, e.newMinKey);
                    result = e.newMinKey;
                }
                PreparedStatement pstm = null;
                // The chosen key is saved as MAXKEY_, so the next call resumes scanning from it.
                if (existsParameter) {
                    pstm = jdbc.getConnection().prepareStatement("UPDATE TSIPAR SET TEXTO = ? WHERE CHAVE = 'MAXKEY_" + table + "'");
                } else {
                    pstm = jdbc.getConnection().prepareStatement("INSERT INTO TSIPAR(CHAVE, DESCRICAO, TIPO, CODUSU, TEXTO) VALUES ('MAXKEY_" + table + "', '\u00ef\u00bf\u00bdltima chave para " + table + "', 'I', 0, ?)");
                }
                pstm.setString(1, result.toString());
                pstm.executeUpdate();
            }

            // Timing is recorded only when generation succeeds.
            DatabaseStats.get().regKeyGenCall(table, System.currentTimeMillis() - start);

        } catch (Exception e) {
            // Every failure, whether a configuration error or an exhausted key space, surfaces
            // through PersistenceException.throwMe.
            PersistenceException.throwMe(e);
        } finally {
            // The session is closed on both success and failure.
            JdbcWrapper.closeSession(jdbc);
        }

        return result;
    }

    private BigDecimal getGrowFillingBlanks(JdbcWrapper jdbc, String tableName, String fieldName) {
        NativeSql query = new NativeSql(jdbc);
        try {
            try {
                BigDecimal start = getStartingKey(jdbc, tableName);
                // Growth applies only while the start is at or above the default. Example:
                // 9999990000 becomes 9999900000 once; after that the start is below the default,
                // so this returns ZERO.
                if (start.compareTo(new BigDecimal("9999990000")) >= 0) {
                    BigDecimal newStart = start.subtract(new BigDecimal(90000));
                    // Verifica se já existem chaves no intervalo abaixo da chave inicial
                    query.appendSql("SELECT COUNT(*) FROM ").appendSql(tableName).appendSql(" WHERE ").appendSql(fieldName).appendSql(" >= " + newStart).appendSql(" AND ")
                            .appendSql(fieldName + " < " + start);
                    ResultSet rs = query.executeQuery();
                    if (rs.next()) {
                        // Only a count of zero frees the band [newStart, start).
                        if (rs.getBigDecimal(1).compareTo(BigDecimal.ZERO) <= 0) {
                            // Intervalo livre: passa a ser a nova chave inicial
                            return newStart;
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are printed and end with ZERO, which the caller reports as a limit error.
                e.printStackTrace();
            }
        } finally {
            NativeSql.releaseResources(query);
        }
        return BigDecimal.ZERO;
    }

    private void updateStartingKey(JdbcWrapper jdbc, String tableName, BigDecimal newValue) {
        NativeSql query = new NativeSql(jdbc);
        try {
            // The row is read only to decide between update and insert.
            query.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'MINKEY_" + tableName + "' AND CODUSU = 0");
            ResultSet rs = query.executeQuery();
            PreparedStatement pstm = null;
            if (rs.next()) {
                // Writes TEXTO, which getStartingKey reads in preference to INTEIRO.
                pstm = jdbc.getConnection().prepareStatement("UPDATE TSIPAR SET TEXTO  = ? WHERE CHAVE = 'MINKEY_" + tableName + "'");
            } else {
                pstm = jdbc.getConnection().prepareStatement("INSERT INTO TSIPAR(CHAVE, DESCRICAO, TIPO, CODUSU, TEXTO) VALUES ('MINKEY_" + tableName + "', '(CUIDADO) Primeira chave para "
                        + tableName + "', 'I', 0, ?)");
            }
            pstm.setString(1, newValue.toString());
            pstm.executeUpdate();
            rs.close();
        } catch (Exception e) {
            // Failures are only printed, and generateKey still returns the new key.
            e.printStackTrace();
            return;
        } finally {
            NativeSql.releaseResources(query);
        }
    }

    /**
     * Carries the new minimum key from getNextFillingBlanks to generateKey, which handles this
     * case apart from other errors.
     */
    private class KeyOverflow extends Exception {
        private static final long serialVersionUID = 8011035944054549228L;
        BigDecimal newMinKey = BigDecimal.ZERO;

        KeyOverflow(BigDecimal newMinKey) {
            this.newMinKey = newMinKey;
        }
    }

}
