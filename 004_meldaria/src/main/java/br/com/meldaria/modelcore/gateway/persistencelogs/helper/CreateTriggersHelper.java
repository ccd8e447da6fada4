/*
 * Static helpers that inspect and change database catalog state for table-change logging triggers
 * on Oracle or SQL Server, picking the dialect on each call through jdbc.isOracle(). Each method
 * takes its own JdbcWrapper from the DWF facade, runs its statement and releases everything in
 * finally, so calls share no connection state. Trigger creation follows a fixed order:
 * getPKFieldFromTable reads the key columns, buildCreateTriggerSQL fills a dialect-specific SQL
 * resource template with them, and executeUpdateStatement runs the result. isExists,
 * isTriggerEnabled, findTriggerByName and executeUpdateStatement let exceptions propagate, while
 * the other database methods wrap failures in a PersistenceLogsError registered through SKError.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.PrimaryKeyDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.dto.TriggerDTO;
import br.com.meldaria.modelcore.gateway.persistencelogs.setup.CreateTriggerParams;
import br.com.meldaria.modelcore.gateway.persistencelogs.setup.CreateTriggersErrors;
import br.com.meldaria.modelcore.gateway.persistencelogs.setup.CreateTriggersPersistenceLogs;
import br.com.meldaria.modelcore.gateway.persistencelogs.setup.PersistenceLogsError;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CreateTriggersHelper {

    /**
     * Throws rather than doing nothing, so even reflective instantiation fails; every member is
     * static.
     */
    private CreateTriggersHelper() {
        throw SKError.registry(TSLevel.ERROR, "CORE_E07774", new IllegalStateException("Utility class"));
    }

    /**
     * Returns true as soon as the catalog query yields a row. With isTable true it looks for a
     * base table with that name, on Oracle only in the current user's tables. With isTable false
     * it looks for any index on that table, not for an index with that name.
     */
    public static boolean isExists(String tableName, boolean isTable) throws Exception {
        boolean tableExists = false;
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        ResultSet rs = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            query = new NativeSql(jdbc);

            if (isTable) {
                if (jdbc.isOracle()) {
                    query.appendSql(" SELECT TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME = '").appendSql(tableName).appendSql("' ");
                } else {
                    query.appendSql(" SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_NAME = '").appendSql(tableName).appendSql("' ");
                }
            } else {
                if (jdbc.isOracle()) {
                    query.appendSql(" SELECT INDEX_NAME FROM USER_INDEXES WHERE TABLE_NAME =  '").appendSql(tableName).appendSql("' ");
                } else {
                    // SQL Server lists a heap in SYS.INDEXES as a row with a NULL name, so this
                    // filter makes a table with no real index report false.
                    query.appendSql(" SELECT 1 FROM SYS.INDEXES WHERE OBJECT_ID = OBJECT_ID('").appendSql(tableName).appendSql("') AND NAME IS NOT NULL");
                }
            }

            rs = query.executeQuery();

            if (rs.next()) {
                tableExists = true;
            }
        } finally {
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

        return tableExists;
    }

    public static boolean isTableExists(String tableName) throws Exception {
        return isExists(tableName, true);
    }

    public static boolean isIndexExists(String tableName) throws Exception {
        return isExists(tableName, false);
    }

    /**
     * Returns false both when the trigger is disabled and when no trigger with that name exists,
     * since only a found row can set the flag.
     */
    public static boolean isTriggerEnabled(String triggerName) throws Exception {
        boolean triggerEnabled = false;
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        ResultSet rs = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            boolean isOracle = jdbc.isOracle();
            query = new NativeSql(jdbc);

            if (isOracle) {
                query.appendSql(" SELECT STATUS FROM USER_TRIGGERS WHERE TRIGGER_NAME = '").appendSql(triggerName).appendSql("' ");
            } else {
                query.appendSql(" SELECT IS_DISABLED FROM SYS.TRIGGERS WHERE NAME = '").appendSql(triggerName).appendSql("' ");
            }

            rs = query.executeQuery();

            if (rs.next()) {
                // Oracle reports STATUS as the text ENABLED or DISABLED, while SQL Server reports
                // IS_DISABLED as a bit where 0 means enabled.
                if (isOracle) {
                    triggerEnabled = "ENABLED".equals(rs.getString("STATUS"));
                } else {
                    triggerEnabled = 0 == rs.getInt("IS_DISABLED");
                }
            }
        } finally {
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

        return triggerEnabled;
    }

    /**
     * Builds TRG_ plus at most the first 14 characters of the table name plus _LOGTABOPER, so the
     * result never exceeds 29 characters and fits TGLTRG.NOMETRIGGER (30). Example: TGFCAB gives
     * TRG_TGFCAB_LOGTABOPER, and the 17-character ABCDEFGHIJKLMNOPQ gives
     * TRG_ABCDEFGHIJKLMN_LOGTABOPER. A null tableName throws NullPointerException.
     */
    public static String buildTriggerName(String tableName) {
        String triggerName = "TRG_";

        if (tableName.length() > 14) {
            triggerName += tableName.substring(0, 14);
        } else {
            triggerName += tableName;
        }

        return triggerName += "_LOGTABOPER";
    }

    /**
     * This also searches with LIKE operator. See the "LIKE triggerName" in
     * the query
     */
    public static List<TriggerDTO> findTriggerByName(String triggerName) throws Exception {
        // Each row becomes one TriggerDTO holding the trigger name and the table it is bound to;
        // the list is empty, never null, when nothing matches.
        List<TriggerDTO> dtos = new ArrayList<>();
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        ResultSet rs = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            StringBuilder selectQuery = null;

            // Both dialect queries match the exact name or the LIKE pattern from
            // buildTriggerNameFilterToWhere, so triggers with a slightly longer name can be
            // returned as well.
            if (jdbc.isOracle()) {
                selectQuery = CreateTriggersQueryBuilder.buildSelectFindTriggerAndTableOracleQuery(triggerName);
            } else {
                selectQuery = CreateTriggersQueryBuilder.buildSelectFindTriggerAndTableMSServerQuery(triggerName);
            }

            query = new NativeSql(jdbc);
            query.appendSql(selectQuery.toString());
            rs = query.executeQuery();

            while (rs.next()) {
                TriggerDTO dto = new TriggerDTO();
                dto.setBoundTable(rs.getString("tableName"));
                dto.setTriggerName(rs.getString("triggerName"));
                dtos.add(dto);
            }
        } finally {
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

        return dtos;
    }

    /**
     * Writes the trigger name and instance name as one TGLTRG row in its own session; any failure
     * while building or running the insert becomes a PersistenceLogsError.
     */
    public static void insertTGLTRG(String triggerName, String instanceName) throws PersistenceLogsError {
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        ResultSet rs = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            StringBuilder insertQuery = CreateTriggersQueryBuilder.buildInsertTriggerToTGLTRGQuery(triggerName, instanceName);

            query = new NativeSql(jdbc);
            query.appendSql(insertQuery.toString());
            query.executeUpdate();
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07775", new PersistenceLogsError(CreateTriggersErrors.buildInsertTableError("TGLTRG"), e));
        } finally {
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Creates the logging trigger on tableName. Key columns are read first, so a table without a
     * primary key fails with getPKFieldFromTable's error before any SQL is built. Template errors
     * surface from buildCreateTriggerSQL, and only the execution step is wrapped here with the
     * create-trigger error.
     */
    public static void insertTriggerToWhitelistTable(String tableName, String triggerName)
            throws PersistenceLogsError {
        CreateTriggerParams params = CreateTriggerParams.builder()
                .tableName(tableName)
                .pks(getPKFieldFromTable(tableName))
                .triggerName(triggerName)
                .build();
        StringBuffer queCreateTrigger = buildCreateTriggerSQL(params);

        try {
            executeUpdateStatement(queCreateTrigger.toString());
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07776", new PersistenceLogsError(CreateTriggersErrors.buildCreateTriggerError(triggerName), e));
        }
    }

    /**
     * Reads the primary-key columns with their data types, in the order the catalog query returns
     * them; a composite key yields one PrimaryKeyDTO per column.
     */
    public static List<PrimaryKeyDTO> getPKFieldFromTable(String tableName) throws PersistenceLogsError {
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        ResultSet rs = null;
        List<PrimaryKeyDTO> pks = new LinkedList<>();
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            boolean isOracle = jdbc.isOracle();

            StringBuilder selectQuery = null;

            if (isOracle) {
                selectQuery = CreateTriggersQueryBuilder.buildSelectTablePkOracle(tableName);
            } else {
                selectQuery = CreateTriggersQueryBuilder.buildSelectTablePkMSServer(tableName);
            }

            query = new NativeSql(jdbc);
            query.appendSql(selectQuery.toString());
            rs = query.executeQuery();

            while (rs.next()) {
                pks.add(new PrimaryKeyDTO(rs.getString("nomeColuna"), rs.getString("tipo")));
            }
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07777", new PersistenceLogsError(CreateTriggersErrors.buildPkFieldNotFoundError(tableName), e));
        } finally {
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

        // This check runs after cleanup and outside the catch, so an empty result throws its own
        // error with no cause, separate from a failing query.
        if (pks.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07778", new PersistenceLogsError(CreateTriggersErrors.buildPkFieldNotFoundError(tableName)));
        }

        return pks;
    }

    /**
     * Loads the dialect's SQL template from resources next to CreateTriggersPersistenceLogs and
     * replaces its placeholders in the returned buffer. The Oracle template has two key
     * placeholders, filled by getPksToTriggerOracle with true for ${NEW_PK_STRING} and false for
     * ${OLD_PK_STRING}. The SQL Server template has one, ${PK_STRING}.
     */
    private static StringBuffer buildCreateTriggerSQL(CreateTriggerParams params)
            throws PersistenceLogsError {
        StringBuffer query = new StringBuffer();
        JdbcWrapper jdbc = null;

        try {
            // The wrapper is used only for the dialect check; no statement runs on it here.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            query = NativeSql.getStringBufferSQLFromResource(CreateTriggersPersistenceLogs.class,
                    jdbc.isOracle() ? "queCreateTriggerOracle.sql"
                            : "queCreateTriggerMSServer.sql");

            StringUtils.replaceString("${TRIGGER_NAME}", params.getTriggerName(), query, true);
            StringUtils.replaceString("${TABLE_NAME}", params.getTableName(), query, true);

            if (jdbc.isOracle()) {
                StringUtils.replaceString("${NEW_PK_STRING}", params.getPksToTriggerOracle(true), query, true);
                StringUtils.replaceString("${OLD_PK_STRING}", params.getPksToTriggerOracle(false), query, true);
            } else {
                StringUtils.replaceString("${PK_STRING}", params.getPksToTriggerMSServer(), query, true);
            }

        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07779", new PersistenceLogsError(CreateTriggersErrors.buildTriggerBodyNotBuildedError(params.getTriggerName(), params.getTableName()), e));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return query;
    }

    /**
     * Runs the text as given through a plain JDBC Statement on a fresh session, which suits DDL
     * such as CREATE or ALTER TRIGGER; an SQLException reaches the caller unwrapped.
     */
    public static void executeUpdateStatement(String query) throws SQLException {
        Statement stmt = null;
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            stmt = jdbc.getConnection().createStatement();
            stmt.executeUpdate(query);
        } finally {
            JdbcWrapper.closeSession(jdbc);

            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Oracle enables a trigger by its name alone, while SQL Server's ENABLE TRIGGER also needs the
     * owning table, so tableName is ignored on Oracle.
     */
    public static void setTriggerEnabled(String triggerName, String tableName) throws PersistenceLogsError {
        JdbcWrapper jdbc = null;

        try {
            // Used only to pick the dialect; executeUpdateStatement opens its own session for the
            // statement itself.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            if (jdbc.isOracle()) {
                executeUpdateStatement(" ALTER TRIGGER " + triggerName + " ENABLE ");
            } else {
                executeUpdateStatement(" ENABLE TRIGGER " + triggerName + " ON " + tableName);
            }
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07780", new PersistenceLogsError(CreateTriggersErrors.buildEnableTriggerError(triggerName), e));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
