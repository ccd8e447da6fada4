/*
 * Builds dialect-specific SQL text for Oracle and SQL Server as StringBuilders without running
 * anything; CreateTriggersHelper executes the lookup and insert queries. Values are concatenated
 * straight into single-quoted literals, so names must be passed exactly as the catalog stores
 * them. The statements cover the TGLTRG table pairing trigger names with instance names, trigger
 * and primary-key catalog lookups, and the TEMP_TGLATS table.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.helper;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class CreateTriggersQueryBuilder {
    private CreateTriggersQueryBuilder() {
        throw SKError.registry(TSLevel.ERROR, "CORE_E07772", new IllegalStateException("Utility class"));
    }

    /**
     * The two TGLTRG variants differ only in VARCHAR2 versus VARCHAR. NOMETRIGGER's width of 30
     * holds any name from buildTriggerName, which is at most 29 characters long.
     */
    public static StringBuilder buildTGLTRGCreateOracleQuery() {
        StringBuilder query = new StringBuilder();

        query
                .append(" CREATE TABLE TGLTRG ( ")
                .append(" NOMETRIGGER VARCHAR2(30) NOT NULL, ")
                .append(" ENTIDADE VARCHAR2(50) NOT NULL ")
                .append(" ) ");

        return query;
    }

    public static StringBuilder buildTGLTRGCreateMSServerQuery() {
        StringBuilder query = new StringBuilder();

        query
                .append(" CREATE TABLE TGLTRG ( ")
                .append(" NOMETRIGGER VARCHAR(30) NOT NULL, ")
                .append(" ENTIDADE VARCHAR(50) NOT NULL ")
                .append(" ) ");

        return query;
    }

    /**
     * This also searches with LIKE operator. See the "LIKE triggerName" part
     * in the query
     */
    public static StringBuilder buildSelectFindTriggerAndTableMSServerQuery(String triggerName) {
        // For TRG_TGFCAB_LOGTABOPER this yields WHERE tr.name LIKE 'TRG_TGFCAB___LOGTABOPER' OR
        // tr.name = 'TRG_TGFCAB_LOGTABOPER'.
        String where = " '" + buildTriggerNameFilterToWhere(triggerName) + "' " +
                "OR tr.name = '" + triggerName + "' ";

        StringBuilder query = new StringBuilder();

        query
                .append(" SELECT ")
                .append(" t.name AS tableName, tr.name AS triggerName ")
                .append(" FROM sys.triggers tr ")
                .append(" INNER JOIN sys.tables t ON t.object_id = tr.parent_id ")
                .append(" WHERE tr.name LIKE ").append(where);

        return query;
    }

    /**
     * Keeps the text before the first _LOGTABOPER and appends three underscores plus LOGTABOPER.
     * In LIKE each underscore matches any single character, so the pattern matches the same prefix
     * followed by exactly three characters and LOGTABOPER, such as TRG_TGFCAB01_LOGTABOPER. The
     * original name has only one character in that position, so the queries match it with the
     * separate equality test.
     */
    public static String buildTriggerNameFilterToWhere(String triggerName) {
        String where = "";
        String[] triggerNameSub = triggerName.split("_LOGTABOPER");

        // split drops trailing empty strings, so the array is empty only when the name is made
        // solely of repeated _LOGTABOPER. A name without the suffix comes back whole and still
        // gets the suffix pattern appended.
        if (triggerNameSub.length > 0) {
            where = triggerNameSub[0] + "___LOGTABOPER";
        } else {
            where = triggerName;
        }

        return where;
    }

    /**
     * This also searches with LIKE operator. See the "LIKE triggerName" part
     * in the query
     */
    public static StringBuilder buildSelectFindTriggerAndTableOracleQuery(String triggerName) {
        String where = " '" + buildTriggerNameFilterToWhere(triggerName) + "' " +
                "OR TRIGGER_NAME = '" + triggerName + "' ";

        StringBuilder query = new StringBuilder();

        query
                .append(" SELECT ")
                .append(" TABLE_NAME AS tableName, TRIGGER_NAME AS triggerName ")
                .append(" FROM USER_TRIGGERS ")
                .append(" WHERE TRIGGER_NAME LIKE ").append(where);

        return query;
    }

    /**
     * The column order NOMETRIGGER, ENTIDADE matches the argument order triggerName, instanceName.
     */
    public static StringBuilder buildInsertTriggerToTGLTRGQuery(String triggerName, String instanceName) {
        StringBuilder query = new StringBuilder();

        query.
                append(" INSERT INTO TGLTRG ( ")
                .append(" NOMETRIGGER, ENTIDADE) ")
                .append(" VALUES ( '")
                .append(triggerName).append("' , '")
                .append(instanceName).append("' ) ");

        return query;
    }

    /**
     * Keeps only USER_CONSTRAINTS of type P (primary key) and reads each column's data type from
     * USER_TAB_COLUMNS in a correlated subquery. The aliases nomeColuna and tipo are the names
     * getPKFieldFromTable reads.
     */
    public static StringBuilder buildSelectTablePkOracle(String tableName) {
        StringBuilder query = new StringBuilder();

        query
                .append(" SELECT cols.COLUMN_NAME as nomeColuna, ")
                .append("(SELECT utc.data_type " )
                .append(" FROM user_tab_columns utc ")
                .append(" WHERE utc.table_name = cons.TABLE_NAME AND utc.Column_name = cols.COLUMN_NAME) AS tipo ")
                .append(" FROM USER_CONSTRAINTS cons ")
                .append(" JOIN USER_CONS_COLUMNS cols ON cons.CONSTRAINT_NAME = cols.CONSTRAINT_NAME ")
                .append(" WHERE cons.TABLE_NAME = '").append(tableName).append("' AND cons.CONSTRAINT_TYPE = 'P' ");

        return query;
    }

    /**
     * KEY_COLUMN_USAGE also lists foreign-key and unique-key columns, so the OBJECTPROPERTY
     * IsPrimaryKey test keeps only primary-key constraints, resolved by schema-qualified
     * constraint name.
     */
    public static StringBuilder buildSelectTablePkMSServer(String tableName) {
        StringBuilder query = new StringBuilder();

        query.append(" SELECT inf.COLUMN_NAME as nomeColuna, ")
                .append(" ( select c.data_type ")
                .append(" from INFORMATION_SCHEMA.COLUMNS c ")
                .append(" where c.COLUMN_NAME = inf.COLUMN_NAME ")
                .append(" and c.table_name = inf.table_name) tipo ")
                .append(" FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE inf ")
                .append(" WHERE inf.table_name = '").append(tableName).append("' ")
                .append(" AND OBJECTPROPERTY(OBJECT_ID(CONSTRAINT_SCHEMA + '.' + CONSTRAINT_NAME),  'IsPrimaryKey') = 1 ");

        return query;
    }

    /**
     * As a global temporary table with ON COMMIT DELETE ROWS, each session sees only its own rows,
     * and a commit removes them; DTALTER defaults to the insert time.
     */
    public static StringBuilder buildTEMPTGLATSCreateOracleQuery() {
        StringBuilder query = new StringBuilder();

        query
                .append(" CREATE GLOBAL TEMPORARY TABLE TEMP_TGLATS ( ")
                .append(" NOMETAB VARCHAR2(30) NOT NULL, ")
                .append(" PK VARCHAR2(1000) NOT NULL, ")
                .append(" EVENTO VARCHAR2(50) NOT NULL, ")
                .append(" DTALTER TIMESTAMP DEFAULT SYSDATE NOT NULL ")
                .append(" ) ")
                .append(" ON COMMIT DELETE ROWS ");

        return query;

    }
    /**
     * The SQL Server variant is an ordinary table, so its rows persist across transactions and
     * sessions. It adds a TRANSACTIONID column the Oracle table lacks, and DTALTER is nullable
     * with a GETDATE() default.
     */
    public static StringBuilder buildTEMPTGLATSCreateMSServerQuery() {
        StringBuilder query = new StringBuilder();

        query
                .append(" CREATE TABLE TEMP_TGLATS ( ")
                .append(" NOMETAB VARCHAR(30) NOT NULL, ")
                .append(" PK VARCHAR(1000) NOT NULL, ")
                .append(" EVENTO VARCHAR(50) NOT NULL, ")
                .append(" DTALTER DATETIME DEFAULT GETDATE(), ")
                .append(" TRANSACTIONID INT ")
                .append(" ) ");

        return query;
    }
}
