/*
 * Reads the database server's current timestamp. It runs a dbDate() macro query, translated for
 * whichever dialect is detected, inside its own Jape and JDBC session.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Classe helper para facilitar o acesso a funcoes em comuns para bases ORACLE e SQLSERVER.
 */
public class DBDateHelper {
    /**
     * Retorna a data atual do banco de dados sem precisar referencia-lo diretamente.
     * @return data atual do banco de dados
     * @throws MGEModelException
     */
    public static Timestamp getCurrentDBDate() throws MGEModelException {
        // Dialect 0 stands for Oracle and 1 for every other database. Oracle also gets FROM DUAL,
        // because an Oracle SELECT needs a table.
        int dialect = InspetorUtils.isOracleDb() ? 0 : 1;
        StringBuffer sql = new StringBuffer("SELECT dbDate()");
        if (dialect == 0) {
            sql.append(" FROM DUAL");
        }
        // The translator rewrites the dbDate() macro inside the buffer into the chosen dialect's
        // own current-date expression.
        MacroTranslator.translate(dialect,sql);
        Timestamp dbDate = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql nativeSql = new NativeSql(jdbc);
        ResultSet result = null;
        try { 
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            nativeSql.resetSqlBuf();
            nativeSql.appendSql(sql.toString());
            result = nativeSql.executeQuery();
            // If several rows come back the last one wins. If no row comes back, dbDate stays
            // null.
            while (result.next()) {
                dbDate = result.getTimestamp(1);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so the caller gets null instead of an
            // exception.
            e.printStackTrace();
        } finally {            
            // Cleanup runs in finally. It closes the JDBC session, then the Jape session, then
            // releases the result set and the NativeSql resources.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            JdbcUtils.closeResultSet(result);
            NativeSql.releaseResources(nativeSql);
        }
        return dbDate;
    }
}
