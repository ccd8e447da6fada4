/*
 * Generates numeric primary keys for three data-dictionary tables, each mapped to its key column,
 * taking only values at or above 9999990000. generateKey normally returns one more than the
 * largest key in that range. Once that passes the column's all-nines ceiling, or once a
 * MAXKEY_<table> row exists in TSIPAR, it scans upward for the first unused value and records the
 * value it returns in that TSIPAR row. The ceiling is derived from JDBC column metadata on first
 * use and kept in the instance.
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
     * Tables this generator accepts and their key column; any other table makes generateKey throw.
     */
    private static final Map<String, String> keyColumn = new HashMap<>();

    static {
        keyColumn.put("TDDCAM", "NUCAMPO");
        keyColumn.put("TDDINS", "NUINSTANCIA");
        keyColumn.put("TRDCON", "NUCONTROLE");
    }

    /**
     * Keys below this floor are ignored by both search paths, and it is the starting value when
     * nothing at or above it exists yet.
     */
    private static final BigDecimal initialUserKey = BigDecimalUtil.valueOf("9999990000");

    /**
     * Ceiling for generated keys, the largest number that fits the key column (ten digits give
     * 9999999999); null until the first generateKey call, then kept for later calls on this
     * instance.
     */
    private BigDecimal lastUserKey = null;

    /**
     * Returns MAX(column)+1 over keys at or above the floor, or the floor itself when MAX yields
     * NULL. Example: largest key 9999990041 gives 9999990042.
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

    /**
     * Builds an Oracle-style query returning up to blockSize existing keys greater than :LAST in
     * ascending order, then delegates the scan to the overload; a value found above the ceiling
     * raises an exception instead of being returned.
     */
    private BigDecimal getNextFillingBlanks(String tableName, String fieldName, long current, int blockSize, JdbcWrapper jdbc) throws Exception {
        NativeSql query = new NativeSql(jdbc);
        query.appendSql(" SELECT X.* FROM( ");
        query.appendSql(" 	 SELECT  ");
        query.appendSql("	    ");
        query.appendSql(fieldName);
        query.appendSql(" 	 FROM ");
        query.appendSql(tableName);
        query.appendSql(" 	 WHERE ");
        query.appendSql(" 	   	");
        query.appendSql(fieldName);
        query.appendSql(" > :LAST ");
        query.appendSql(" 	    ORDER BY 1 ");
        query.appendSql(" ) X ");
        query.appendSql(" WHERE ");
        query.appendSql(" 	 ROWNUM <= :SIZE ");
        // The same statement is re-executed with a new :LAST each time the scan needs another
        // block.
        query.setReuseStatements(true);
        query.setNamedParameter("SIZE", blockSize);
        BigDecimal next = getNextFillingBlanks(current, query);
        if (next.compareTo(lastUserKey) > 0) {
            throw new Exception("Limite de numeração alcançado para a tabela \"" + tableName + "\": " + fieldName + "=" + next + ".");
        } else {
            NativeSql.releaseResources(query);
            return next;
        }
    }

    /**
     * Walks the ordered keys after current, advancing current once per row while each row equals
     * the new current; the first row above it marks a gap. Example with current 100 and rows 101,
     * 102, 104: current becomes 101, 102, then 103, and 104 > 103 returns 103.
     */
    private BigDecimal getNextFillingBlanks(long current, NativeSql query) throws Exception {
        query.setNamedParameter("LAST", new BigDecimal(current));
        ResultSet rs = query.executeQuery();
        boolean empty = true;
        do {
            // Block exhausted without a gap: if it held rows, the next block is fetched after the
            // last key seen; if it was empty, current+1 is free.
            if (!rs.next()) {
                rs.close();
                if (!empty && current <= lastUserKey.longValue()) {
                    return getNextFillingBlanks(current, query);
                } else {
                    return new BigDecimal(current + 1);
                }
            }
            empty = false;
            current++;
        } while (rs.getLong(1) <= current);

        rs.close();
        return new BigDecimal(current);
    }

    /**
     * Resolves the table, checks TSIPAR for a MAXKEY parameter, picks the select-max or
     * gap-filling path, and persists a gap-filling result so the next call resumes from it. Any
     * exception is rethrown through PersistenceException.throwMe and the session is closed in
     * finally.
     */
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

            NativeSql query = new NativeSql(jdbc);
            // The parameter value comes from NUMDEC, else INTEIRO; if both are null, getLong reads
            // 0 and the floor is used below.
            query.appendSql("SELECT CASE WHEN NUMDEC IS NOT NULL THEN NUMDEC ELSE INTEIRO END AS VALOR FROM TSIPAR WHERE CHAVE = 'MAXKEY_" + table + "' AND CODUSU = 0");
            ResultSet rs = query.executeQuery();

            boolean fillBlank = false;
            boolean existsParameter = false;

            BigDecimal last = null;
            String lastUserKeyStr = "";
            // Fallback length when metadata returns no row for the column; with several rows the
            // last COLUMN_SIZE wins.
            int size = 10;
            if (lastUserKey == null) {
                DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
                ResultSet resultSet = dbMetadata.getColumns(null, dbMetadata.getUserName(), table, column);
                while (resultSet.next()) {
                    size = resultSet.getInt("COLUMN_SIZE");
                }

                for (int i = 0; i < size; i++) {
                    lastUserKeyStr += "9";
                }
                lastUserKey = BigDecimalUtil.valueOf(lastUserKeyStr);
            }

            // A parameter row means gap filling has already started; scanning resumes after the
            // larger of its stored value and the floor.
            if (rs.next()) {
                fillBlank = true;
                existsParameter = true;

                last = new BigDecimal(Math.max(rs.getLong(1), initialUserKey.longValue()));
            } else {
                result = getNextFromSelectMax(column, table, jdbc);

                // Select-max ran past the ceiling, so the first gap-filling scan starts at the
                // floor and the parameter row gets inserted.
                if (result.compareTo(lastUserKey) > 0) {
                    fillBlank = true;
                    last = initialUserKey;
                }
            }

            if (fillBlank) {
                result = getNextFillingBlanks(table, column, last.longValue(), 100, jdbc);

                PreparedStatement pstm = null;

                // Stores the returned key as the next scan start, updating the existing parameter
                // or creating it with CODUSU 0 so the lookup above finds it.
                if (existsParameter) {
                    pstm = jdbc.getConnection().prepareStatement("UPDATE TSIPAR SET NUMDEC = ? WHERE CHAVE = 'MAXKEY_" + table + "'");
                } else {
                    pstm = jdbc.getConnection().prepareStatement("INSERT INTO TSIPAR(CHAVE, DESCRICAO, TIPO, CODUSU, NUMDEC) VALUES ('MAXKEY_" + table + "', 'Última chave para " + table + "', 'I', 0, ?)");
                }

                pstm.setBigDecimal(1, result);
                pstm.executeUpdate();
            }

            DatabaseStats.get().regKeyGenCall(table, System.currentTimeMillis() - start);
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return result;
    }

}
