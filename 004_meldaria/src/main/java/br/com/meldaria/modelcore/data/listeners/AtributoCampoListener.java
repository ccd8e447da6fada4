/*
 * Before an insert or update, records named CLASSIFICACAO, TPVISUALIZACAO or REGRA are checked
 * against key constraints. Their field's table and column are looked up in TDDCAM, then a query
 * built for Oracle or SQL Server tests for a constraint, and a true result rejects the change.
 * After every insert, update or delete the class broadcasts a MODIFIED event and resets the
 * ProtecDataUtil cache. The looked-up names live in static fields shared by all instances, and the
 * built query stays in an instance field between calls.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProtecDataUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AtributoCampoListener extends PersistenceEventAdapter{
    /**
     * These fields are static, so any later check sees the names from the most recent lookup. A
     * lookup that returns no row leaves them unchanged.
     */
    static String nomeTabela = "";
    static String nomeCampo = "";
    /**
     * Not reset per call. If the database type is neither ORACLE nor SQL SERVER, the query from an
     * earlier call remains.
     */
    String checkPKFK = "";

    /**
     * The event argument is ignored, and every change fires the same MODIFIED event with no
     * payload.
     */
    private void fireBroadcastEvent(PersistenceEvent event) {
        EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        fireBroadcastEvent(event);        
        invokeAnonymizationOfData(event);
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        fireBroadcastEvent(event);
        invokeAnonymizationOfData(event);
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        fireBroadcastEvent(event);
        invokeAnonymizationOfData(event);
    }
    
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        verificaConstraints(event);
    }
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        verificaConstraints(event);
    }
    
    private void verificaConstraints(PersistenceEvent event) throws PersistenceException {
        DynamicVO vo = (DynamicVO) event.getVo();
        // Only these three attribute names, with a numeroCampo present, trigger the check; other
        // records pass untouched.
        if (vo.getProperty("nome") != null) {
            String nome = vo.asString("nome");
            if (!StringUtils.isEmpty(nome) && (nome.equals("CLASSIFICACAO") || nome.equals("TPVISUALIZACAO") ||nome.equals("REGRA"))
                && vo.getProperty("numeroCampo") != null) {
                BigDecimal numeroCampo = vo.asBigDecimalOrZero("numeroCampo"); 
                if (!StringUtils.isEmpty(numeroCampo)) {
                    String db = "";
                    // numeroCampo is placed in quotes in the SQL. The lookup fills the static
                    // nomeTabela and nomeCampo used by the queries below.
                    final String getInfosTDDCAM = "SELECT NOMETAB, NOMECAMPO FROM TDDCAM WHERE NUCAMPO = '"+numeroCampo+"'";
                    getNomeTabelaNomeCampo(getInfosTDDCAM);
                    try {
                        // If reading the database type fails, db stays an empty string, no query
                        // is built here, and the final rejection cannot fire.
                        db = ProtecDataUtil.getDatabaseType();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (db.equals("ORACLE")) {
                        // The Oracle text searches ALL_CONSTRAINTS on the fixed table TGFFIN,
                        // matching nomeCampo against the constraint name or search condition; it
                        // does not use nomeTabela.
                        checkPKFK = new StringBuilder().
                                        append("SELECT CASE WHEN ( SELECT 1 FROM ALL_CONSTRAINTS WHERE table_name = 'TGFFIN' ").  
                                        append("AND (CONSTRAINT_NAME LIKE '%").append(escapeSqlLiteral(nomeCampo)).append("%' ").
                                        append("OR SEARCH_CONDITION_VC LIKE '%").append(escapeSqlLiteral(nomeCampo)).append("").
                                        append("THEN 1 ELSE 0 END BOLI ").
                                        append("FROM DUAL").
                                        toString();
                    }
                    if (db.equals("SQL SERVER")) {
                        // The SQL Server text reports whether a foreign key references nomeTabela
                        // with a referencing column matching nomeCampo, returning 1 or 0 as BIT.
                        checkPKFK = new StringBuilder().           
                                        append("SELECT CASE WHEN EXISTS ( ").
                                        append("SELECT DISTINCT 1 ").
                                        append("FROM sys.foreign_keys AS f INNER JOIN sys.foreign_key_columns AS fc "). 
                                        append("ON f.OBJECT_ID = fc.constraint_object_id ").
                                        append("INNER JOIN sys.tables t ON t.OBJECT_ID = fc.referenced_object_id ").
                                        append("WHERE OBJECT_NAME (f.referenced_object_id) = '").append(escapeSqlLiteral(nomeTabela)).append("' ").
                                        append("AND COL_NAME( fc.parent_object_id, fc.parent_column_id ) LIKE '").append(escapeSqlLiteral(nomeCampo)).append("' ) ").
                                        append(" THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END").
                                        toString(); 
                    }
                    // The query runs before the db test because && evaluates its left side first.
                    // A blank db then stops the rejection whatever the query returned.
                    if (ProtecDataUtil.executeQueriesAndReturnsBoolean(checkPKFK) && !db.equals("")) {
                        throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06442",
                                new PersistenceException("Por favor, escolha um campo que n\u00e3o seja chave primária ou estrangeira para aplicar essas regras."));
                    }
                }
            }
        }
    }
    
    /**
     * Runs the query in its own Jape session and reads only the first row. A null column keeps the
     * earlier static value. Both sessions are closed in finally.
     */
    private static void getNomeTabelaNomeCampo(final String query) {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql(query);
            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                if (rs.getString(1) != null) nomeTabela = rs.getString(1);
                if (rs.getString(2) != null) nomeCampo = rs.getString(2);
            }
        } catch (final Exception e) {
            // on failure the previous table and field names are kept
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();
            JdbcWrapper.closeSession(jdbc);
        }
    }
    
    /**
     * Doubles single quotes, so a name like A'B becomes A''B inside the literal; null becomes an
     * empty string.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }
    
    /**
     * Resets the ProtecDataUtil cache for any non-null event.
     */
    private void invokeAnonymizationOfData(PersistenceEvent event) throws Exception {        
        if (event != null) {
            ProtecDataUtil.resetCache();
        }
    }
    
}
