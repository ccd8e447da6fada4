/*
 * Records in a database table that a named execution key has run, and answers whether it has.
 * registerExecution creates the table when it does not exist. Then, if isRegistered does not find
 * the key, it writes the key, the current user ID and the current time on its own JDBC session.
 * wasExecuted only reads, and returns false while the table is absent. Table, column and parameter
 * names and SQL text come from AuthenticationServiceContext.decodeWithCallerClass and
 * LicenseAppTasksStore.decodeString calls. The column lists in tableColumns are built once in the
 * static initializer, and createTable renders them with ColumnDef.buildColumnScript.
 */
package br.com.meldaria.modelcore.schemaregistry;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.AuthenticationServiceContext;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExecutionRegistry {
    private static final String columnPrefix = AuthenticationServiceContext.decodeWithCallerClass("");
    private static final String tableName;
    private static final String idColumn = LicenseAppTasksStore.decodeString("");
    private static Map<String, Collection<ColumnDef>> tableColumns;
    JdbcWrapper jdbc;

    // Creates the registry table in its own transaction, using the column definitions of the current dialect
    private static void createTable() throws Exception {
        JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
            public Object run() throws Exception {
                JdbcWrapper jdbc = null;

                try {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    jdbc.openSession();
                    // Dialect 0 selects one entry of tableColumns, and every other dialect value
                    // selects the "SQL" entry.
                    int dialect = jdbc.getDialect();
                    boolean isOracle = dialect == 0;
                    Collection cols = null;
                    if (isOracle) {
                        cols = (Collection)ExecutionRegistry.tableColumns.get("");
                    } else {
                        cols = (Collection)ExecutionRegistry.tableColumns.get("SQL");
                    }

                    StringBuffer buf = new StringBuffer();
                    Statement stm = jdbc.getConnection().createStatement();
                    buf.append("CREATE TABLE ").append("").append(" ( ");
                    // isFirst puts a comma before every column except the first, giving "CREATE
                    // TABLE ... ( c1,c2,c3 ) " for three definitions. The session is closed in
                    // finally even when the DDL throws.
                    boolean isFirst = true;
                    Iterator iterator = cols.iterator();

                    while(iterator.hasNext()) {
                        ExecutionRegistry.ColumnDef def = (ExecutionRegistry.ColumnDef)iterator.next();
                        if (!isFirst) {
                            buf.append(",");
                        }

                        buf.append(def.buildColumnScript(dialect));
                        isFirst = false;
                    }

                    buf.append(" ) ");
                    stm.executeUpdate(buf.toString());
                    stm.close();
                } catch (Exception e) {
                    throw e;
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                }

                return null;
            }
        });
    }

    /**
     * Reads one BigDecimal through NativeSql.getBigDecimal with the key as its parameter. A null
     * result counts as zero, and the key is registered only when the value is exactly 1, so 0 and
     * 2 both read as not registered.
     */
    private static boolean isRegistered(String key) throws Exception {
        BigDecimal counter = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(LicenseAppTasksStore.decodeString(""), AuthenticationServiceContext.decodeWithCallerClass(""), LicenseAppTasksStore.decodeString(""), key));
        return counter.intValue() == 1;
    }

    public ExecutionRegistry(JdbcWrapper wrapper) {
        this.jdbc = wrapper;
    }

    /**
     * Binds every map entry as a named parameter and, in the same loop, builds two comma-separated
     * lists: the bare keys in buffer, and each key wrapped between two decoded fragments in
     * buffer1. Because both lists come from one pass, the i-th key matches the i-th wrapped entry
     * in any map order. For keys A and B, buffer is "A,B". An empty map leaves both lists empty.
     */
    private static NativeSql buildQuery(JdbcWrapper wrapper, String sqlBody, Map<String, Object> params) {
        StringBuffer buffer = new StringBuffer();
        StringBuffer buffer1 = new StringBuffer();
        NativeSql sql = new NativeSql(wrapper);
        Iterator iterator = params.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)iterator.next();
            String paramKey = (String)entry.getKey();
            sql.setNamedParameter(paramKey, entry.getValue());
            buffer.append(paramKey);
            buffer1.append(AuthenticationServiceContext.decodeWithCallerClass("")).append(paramKey).append(LicenseAppTasksStore.decodeString(""));
            if (iterator.hasNext()) {
                buffer.append(',');
                buffer1.append(',');
            }
        }

        sql.appendSql(AuthenticationServiceContext.decodeWithCallerClass(""));
        sql.appendSql(sqlBody);
        sql.appendSql(LicenseAppTasksStore.decodeString(""));
        sql.appendSql(buffer.toString());
        sql.appendSql(AuthenticationServiceContext.decodeWithCallerClass(""));
        sql.appendSql(buffer1.toString());
        sql.appendSql(LicenseAppTasksStore.decodeString(""));
        return sql;
    }

    /**
     * When the key is not yet registered, the current ServiceContext must carry an
     * AuthenticationInfo, or the cast throws ClassCastException. When isRegistered reports the
     * key, nothing is written.
     */
    public static void registerExecution(String key) throws Exception {
        if (!DataDictionaryUtils.tabelaExiste(AuthenticationServiceContext.decodeWithCallerClass(""))) {
            createTable();
        }

        if (!isRegistered(key)) {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            AuthenticationInfo autentication = (AuthenticationInfo)ServiceContext.getCurrent().getAutentication();
            JdbcWrapper wrapper = null;

            try {
                wrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                wrapper.openSession();
                NativeSql sql = new NativeSql(wrapper);
                // The SQL text and the three named parameters (key, user ID, timestamp) are all
                // set before executeUpdate. The wrapper is closed in finally whether the update
                // succeeds or not.
                sql.appendSql(LicenseAppTasksStore.decodeString(""));
                sql.setNamedParameter(AuthenticationServiceContext.decodeWithCallerClass(""), key);
                sql.setNamedParameter(LicenseAppTasksStore.decodeString(""), autentication.getUserID());
                sql.setNamedParameter(AuthenticationServiceContext.decodeWithCallerClass(""), timestamp);
                sql.executeUpdate();
            } finally {
                JdbcWrapper.closeSession(wrapper);
            }
        }

    }

    /**
     * Unlike registerExecution, it never creates the table; with no table it returns false without
     * querying.
     */
    public static boolean wasExecuted(String key) throws Exception {
        return DataDictionaryUtils.tabelaExiste(LicenseAppTasksStore.decodeString("")) ? isRegistered(key) : false;
    }

    static {
        tableName = AuthenticationServiceContext.decodeWithCallerClass("");
        tableColumns = null;
        // Column definitions keyed by database dialect
        tableColumns = new HashMap();
        Collection cols = new ArrayList();
        cols.add(new ColumnDef(LicenseAppTasksStore.decodeString(""), AuthenticationServiceContext.decodeWithCallerClass(""), 30, true, true));
        cols.add(new ColumnDef(LicenseAppTasksStore.decodeString(""), AuthenticationServiceContext.decodeWithCallerClass(""), 10, true));
        cols.add(new ColumnDef(LicenseAppTasksStore.decodeString(""), AuthenticationServiceContext.decodeWithCallerClass(""), 0, true, false, LicenseAppTasksStore.decodeString("")));
        tableColumns.put(AuthenticationServiceContext.decodeWithCallerClass(""), cols);
        cols = new ArrayList();
        cols.add(new ColumnDef(LicenseAppTasksStore.decodeString(""), AuthenticationServiceContext.decodeWithCallerClass(""), 30, true, true));
        cols.add(new ColumnDef(LicenseAppTasksStore.decodeString(""), AuthenticationServiceContext.decodeWithCallerClass(""), 0, true));
        cols.add(new ColumnDef(LicenseAppTasksStore.decodeString(""), AuthenticationServiceContext.decodeWithCallerClass(""), 0, true, false, LicenseAppTasksStore.decodeString("")));
        tableColumns.put(AuthenticationServiceContext.decodeWithCallerClass(""), cols);
    }

    /**
     * Holds one column's DDL settings. The shorter constructors chain down, defaulting isPK to
     * false and defaultValue to null.
     */
    static class ColumnDef {
        public String name;
        public String type;
        public int size;
        public boolean notNull;
        public boolean isPK;
        public String defaultValue;

        public ColumnDef(String name, String type, int size, boolean notNull, boolean isPK, String defaultValue) {
            this.name = name;
            this.type = type;
            this.size = size;
            this.notNull = notNull;
            this.isPK = isPK;
            this.defaultValue = defaultValue;
        }

        public ColumnDef(String name, String type, int size, boolean notNull, boolean isPK) {
            this(name, type, size, notNull, isPK, (String)null);
        }

        public ColumnDef(String name, String type, int size, boolean notNull) {
            this(name, type, size, notNull, false);
        }

        /**
         * Appends the name, a space and the type, then each optional part only when it applies:
         * the size when greater than 0, the default when non-empty, then the not-null and
         * primary-key fragments in that order. A size of 0, as in the second list's second column,
         * leaves out the size part entirely.
         */
        public String buildColumnScript(int dialect) {
            StringBuffer buf = new StringBuffer();
            buf.append(this.name).append(" ").append(this.type);
            if (this.size > 0) {
                buf.append("").append(this.size).append("");
            }

            if (StringUtils.isNotEmpty(this.defaultValue)) {
                buf.append("").append(this.defaultValue);
            }

            if (this.notNull) {
                buf.append("");
            }

            if (this.isPK) {
                buf.append("");
            }

            return buf.toString();
        }
    }
}
