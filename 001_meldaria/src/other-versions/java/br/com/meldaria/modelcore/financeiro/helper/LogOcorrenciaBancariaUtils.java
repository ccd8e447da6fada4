/*
 * Deletes rows of TSIOBCLOG whose DATOCORRENCIA is older than dbDate() minus the retention
 * parameter "mgefin.periodo.para.manter.log.processamento.retorno". limparLog does the deletion
 * for a list of users, either a single user or every user whose XML preference in TSICFG has
 * tipoLimpezaLog "M". verificarLimpezaLog runs inside a service call and reads the session answer
 * "S" or "N". With no answer, and only when the user is not set to "M" and old rows exist, it
 * queues a client event carrying the period and cancels the call by throwing
 * ServiceCanceledException. A retention value of zero, negative or null disables every path.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Rotinas de limpeza de registros de TSIOBCLOG
 */
public class LogOcorrenciaBancariaUtils {

    private static final String PREF_PROCESSAMENTO_ARQUIVO_RETORNO = "br.com.meldaria.processamento.arquivo.retorno";
    /**
     * With :CODUSU = -1 the OR makes the query return every user's row for the key; any other
     * value returns only that user's row.
     */
    private static final String QUERY_PREFERENCIAS =
            "SELECT CODUSU, CONFIG FROM TSICFG WHERE TIPO = 'T' AND CHAVE = :CHAVE AND (:CODUSU = -1 OR CODUSU = :CODUSU)";

    /**
     * Besides naming the client event, this string plus ".limpar.agora" is the session property
     * that carries the user's answer.
     */
    private static final String LIMPEZA_LOG_PROCESSAMENTO_CLIENT_EVENT = "br.com.meldaria.mgefin.event.limpeza.log.processamento.retorno";

    /**
     * A null user does nothing; otherwise the user is wrapped in a one-element list so the shared
     * limparLog path is used.
     */
    public static void limparLogPorUsuario(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        if (codUsu != null) {
            Collection usuarios = new ArrayList();

            usuarios.add(codUsu);
            limparLog(jdbc, usuarios);
        }

    }

    /**
     * If no user has tipoLimpezaLog "M", the list is empty and limparLog returns without running
     * any SQL.
     */
    public static void limparLogPorConfiguracaoUsuario(JdbcWrapper jdbc) throws Exception {
        limparLog(jdbc, getUsuarios(jdbc));
    }


    /**
     * Rows are deleted in two passes. First each distinct non-null NUOBCLOG found among old rows
     * of the given users is deleted by id alone, which removes every row carrying that id whatever
     * its date or user. Then old rows with a null NUOBCLOG are deleted directly.
     */
    private static void limparLog(JdbcWrapper jdbc, Collection<BigDecimal> usuarios) throws Exception {
        if (!usuarios.isEmpty()) {
            BigDecimal periodoArmazenagemLog = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.processamento.retorno"));
            if (periodoArmazenagemLog.intValue() > 0) {
                NativeSql sqlSelect = null;
                NativeSql sqlDelete = null;
                ResultSet rs = null;

                // The timeout is set on the shared wrapper before the bulk statements and is not
                // restored afterwards, so later work on the same wrapper keeps it.
                jdbc.setQueryTimeout(900);

                try {
                    sqlSelect = new NativeSql(jdbc);
                    sqlSelect.appendSql(" SELECT DISTINCT NUOBCLOG FROM TSIOBCLOG");
                    sqlSelect.appendSql(" WHERE");
                    sqlSelect.appendSql("    NUOBCLOG IS NOT NULL ");
                    sqlSelect.appendSql("    AND DATOCORRENCIA <= (dbDate() - :PERMANTPROCRET)");
                    sqlSelect.appendSql("    AND ").appendSql(SQLUtils.buildINClauseByValues("CODUSU", usuarios, 1000, false));
                    sqlSelect.setNamedParameter("PERMANTPROCRET", periodoArmazenagemLog);
                    rs = sqlSelect.executeQuery();


                    sqlDelete = new NativeSql(jdbc);
                    sqlDelete.appendSql(" DELETE FROM TSIOBCLOG");
                    sqlDelete.appendSql(" WHERE NUOBCLOG = :NUOBCLOG");
                    // The same prepared DELETE runs once per id found; cleanParameters clears the
                    // previous id before the next one is bound.
                    sqlDelete.setReuseStatements(true);
                    while (rs.next()) {
                        sqlDelete.cleanParameters();
                        sqlDelete.setNamedParameter("NUOBCLOG", rs.getBigDecimal("NUOBCLOG"));
                        sqlDelete.executeUpdate();
                    }

                    // The second pass reuses the same NativeSql object: resetSqlBuf swaps in the
                    // new text, and PERMANTPROCRET must be bound again for it.
                    sqlDelete.resetSqlBuf();
                    sqlDelete.appendSql(" DELETE TSIOBCLOG ");
                    sqlDelete.appendSql(" WHERE");
                    sqlDelete.appendSql("    NUOBCLOG IS NULL ");
                    sqlDelete.appendSql("    AND DATOCORRENCIA <= (dbDate() - :PERMANTPROCRET)");
                    sqlDelete.appendSql("    AND ").appendSql(SQLUtils.buildINClauseByValues("CODUSU", usuarios, 1000, false));
                    sqlDelete.setNamedParameter("PERMANTPROCRET", periodoArmazenagemLog);
                    sqlDelete.executeUpdate();
                } finally {
                    // The result set is closed before both statements are released, even when a
                    // delete throws partway through the loop.
                    JdbcUtils.closeResultSet(rs);
                    NativeSql.releaseResources(sqlDelete);
                    NativeSql.releaseResources(sqlSelect);
                }
            }
        }
    }

    /**
     * Verifica se o usuario tem logs antigos a serem excluidos, e caso tenha, pergunta pra ele se pode excluir
     */
    public static void verificarLimpezaLog(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        // The user is only prompted when the client has registered to handle this event. Without
        // it, or without a session or user, the method does nothing.
        boolean clientEventIsRegistered = ServiceContext.getCurrent() != null && ServiceContext.getCurrent().clientEventIsRegistered(LIMPEZA_LOG_PROCESSAMENTO_CLIENT_EVENT);

        if (codUsu != null && JapeSession.hasCurrentSession() && clientEventIsRegistered) {
            BigDecimal periodoArmazenagemLog = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.processamento.retorno"));
            String limparAgora = JapeSession.getPropertyAsString(LIMPEZA_LOG_PROCESSAMENTO_CLIENT_EVENT + ".limpar.agora");

            // "N" skips cleanup and "S" cleans up now without asking. Any other value, including
            // an absent property, falls through to the checks below.
            if (periodoArmazenagemLog.intValue() <= 0 || "N".equals(limparAgora)) {
                return;
            } else if ("S".equals(limparAgora)) {
                limparLogPorUsuario(jdbc, codUsu);
                return;
            }

            // Users set to "M" are never asked here, since their rows are removed by
            // limparLogPorConfiguracaoUsuario.
            boolean perguntarUsuario = !manterRegMaisRecentesAutomaticamente(jdbc, codUsu);

            if (perguntarUsuario) {
                perguntarUsuario = isNecessitaLimparLog(jdbc, codUsu);
            }

            if (perguntarUsuario && periodoArmazenagemLog.intValue() > 0) {
                Element eventElement = new Element("event");

                XMLUtils.addContentElement(eventElement, "PERMANTPROCRET", periodoArmazenagemLog);

                ServiceContext.getCurrent().addClientEvent(LIMPEZA_LOG_PROCESSAMENTO_CLIENT_EVENT, eventElement);
                // The event is added before the throw so it reaches the client along with the
                // cancellation.
                throw new ServiceCanceledException();
            }

        }

    }

    /**
     * Verifica se existe registros para serem apagados
     */
    private static boolean isNecessitaLimparLog(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        // This counts rows with a null NUOBCLOG as well, and returns true at the first old row of
        // this user.
        BigDecimal periodoArmazenagemLog = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.processamento.retorno"));
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT 1 FROM TSIOBCLOG");
            sql.appendSql(" WHERE");
            sql.appendSql("    DATOCORRENCIA <= (dbDate() - :PERMANTPROCRET)");
            sql.appendSql("    AND CODUSU = :CODUSU");

            sql.setNamedParameter("PERMANTPROCRET", periodoArmazenagemLog);
            sql.setNamedParameter("CODUSU", codUsu);


            ResultSet rs = null;
            try {
                rs = sql.executeQuery();
                if (rs.next()) {
                    return true;
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
        return false;
    }

    /**
     * Verifica se o usuario configurou, na tela de preferencias, a limpeza automatica dos logs mais antigos
     */
    private static boolean manterRegMaisRecentesAutomaticamente(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(QUERY_PREFERENCIAS);

            sql.setNamedParameter("CHAVE", PREF_PROCESSAMENTO_ARQUIVO_RETORNO);
            sql.setNamedParameter("CODUSU", codUsu);

            ResultSet rs;
            rs = null;
            try {
                rs = sql.executeQuery();
                if (rs.next()) {
                    Element config = getClobToElemt(rs, "CONFIG");
                    if (config != null) {
                        String tipoLimpezaLog = XMLUtils.getContentChildAsString(config, "tipoLimpezaLog");
                        if (StringUtils.getEmptyAsNull(tipoLimpezaLog) != null) {
                            return "M".equals(tipoLimpezaLog);
                        }
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
        return false;
    }

    private static Collection<BigDecimal> getUsuarios(JdbcWrapper jdbc) throws Exception {
        Collection<BigDecimal> usuarios = new ArrayList();

        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(QUERY_PREFERENCIAS);

            sql.setNamedParameter("CHAVE", PREF_PROCESSAMENTO_ARQUIVO_RETORNO);
            // Passing -1 makes QUERY_PREFERENCIAS return the rows of all users.
            sql.setNamedParameter("CODUSU", BigDecimal.ONE.negate());

            ResultSet rs = null;
            try {
                rs = sql.executeQuery();
                while (rs.next()) {
                    Element config = getClobToElemt(rs, "CONFIG");
                    if (config != null) {
                        // equals on the literal handles a null child value, so a missing
                        // tipoLimpezaLog just leaves the user out.
                        boolean manterAutRegMaisRecentes = "M".equals(XMLUtils.getContentChildAsString(config, "tipoLimpezaLog"));
                        if (manterAutRegMaisRecentes) {
                            usuarios.add(rs.getBigDecimal("CODUSU"));
                        }
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }

        return usuarios;
    }


    /**
     * The CLOB is read in a single read call into an array sized to its length. A positive but
     * partial count, say 300 of 500 chars, is registered as CORE_E05191 and thrown. A null CLOB
     * returns null instead of an element.
     */
    private static Element getClobToElemt(ResultSet rs, String fieldName) throws Exception {
        Clob clob = rs.getClob(fieldName);
        if (clob != null) {
            char[] value = null;

            if (clob != null) {

                Reader reader = clob.getCharacterStream();
                value = new char[(int) clob.length()];
                int charsReaden = reader.read(value);

                if (charsReaden > 0 && charsReaden != (int) clob.length()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05191", new Exception("Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:" + charsReaden + ")."));
                }

                Document doc = XMLUtils.buildDocumentFromString(new String((char[]) value));

                // Detaching gives the caller a root element free of its Document, so it can be
                // used or re-parented on its own.
                return doc.detachRootElement();
            }

        }
        return null;
    }

}
