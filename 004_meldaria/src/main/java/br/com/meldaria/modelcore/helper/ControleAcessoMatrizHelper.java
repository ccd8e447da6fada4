/*
 * Reads the request's registered client events and the session's matrix-access flag, and copies
 * user/group access pairs onto report codes. getAcessosUsuarioAndGrupoTela and getCodRelMatriz
 * each return a list from the database. inserirAcessoUsuarioGrupo takes those two lists and
 * inserts one row for each report code and user/group pair. All three database methods share the
 * one static JdbcWrapper taken from the DWF facade. Each opens that wrapper's session on entry and
 * closes it in a finally block.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ControleAcessoMatrizHelper {
    /**
     * Resolved once at class load. The jdbc field below is read from this facade, and it works
     * only because this declaration comes first.
     */
    private static EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
    private static JdbcWrapper jdbc = entityFacade.getJdbcWrapper();

    /**
     * Indica se um clientEvent foi registrado para a requisicao corrente
     * @param clientEvent o nome do evento a ser verificado
     * @return false caso o currentContext seja nulo ou o evento nao tenha sido registrado
     * @throws Exception
     */
    public static boolean isClientEventRegistered(String clientEvent) throws Exception {
        // Outside a service request there is no current context, so the method answers false
        // instead of failing.
        ServiceContext ctx = ServiceContext.getCurrent();
        if (ctx != null) {
            return ctx.clientEventIsRegistered(clientEvent);
        }
        return false;
    }

    /**
     * Returns the session property controlaAcessoMatriz cast to Boolean. When the session holds no
     * such property it returns false.
     */
    public static boolean isConcedeAcesso() throws Exception {
        boolean isConcede = false;

        if (JapeSessionContext.containsProperty("controlaAcessoMatriz")) {
            isConcede = (Boolean) JapeSessionContext.getProperty("controlaAcessoMatriz");
        }

        return isConcede;
    }

    public static List<AcessoUsuarioGrupo> getAcessosUsuarioAndGrupoTela() throws Exception {
        List<AcessoUsuarioGrupo> acessoUsuarioGrupo = new ArrayList<>();
        jdbc.openSession();

        try {
            NativeSql query = new NativeSql(jdbc);
            // The query text comes from a classpath resource next to this class. Each result row
            // becomes one pair built from its CODUSU and CODGRUPO columns, so an empty result
            // gives an empty list.
            query.loadSql(ControleAcessoMatrizHelper.class, "ControleAcessoMatrizHelper_queUsuariosAndGrupos.sql");
            ResultSet rs = query.executeQuery();

            while (rs.next()) {
                AcessoUsuarioGrupo acesso = new AcessoUsuarioGrupo(rs.getBigDecimal("CODUSU"), rs.getBigDecimal("CODGRUPO"));
                acessoUsuarioGrupo.add(acesso);
            }

        } finally {
            // Closing in finally releases the shared wrapper's session even when the query or
            // reading a row throws.
            JdbcWrapper.closeSession(jdbc);
        }

        return acessoUsuarioGrupo;
    }

    public static List<BigDecimal> getCodRelMatriz() throws Exception {
        List<BigDecimal> listCodRel = new ArrayList<>();
        jdbc.openSession();

        try {
            NativeSql query = new NativeSql(jdbc);

            // Collects every report code whose TIPO equals the fixed literal. An empty result
            // gives an empty list.
            query.appendSql("SELECT CODREL FROM TSIIMP where TIPO  = 'ANAGIRSW' ");

            ResultSet rs = query.executeQuery();

            while (rs.next()) {
                listCodRel.add(rs.getBigDecimal("CODREL"));
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return listCodRel;
    }

    public static void inserirAcessoUsuarioGrupo(List<BigDecimal> listCodRel, List<AcessoUsuarioGrupo> listUsuarioGrupo) throws Exception {
        jdbc.openSession();

        try {
            NativeSql query = new NativeSql(jdbc);

            // The nested loops run one insert per report code and user/group pair. For example, 3
            // codes and 2 pairs run 6 updates, and an empty list on either side runs none.
            for(BigDecimal codRel : listCodRel) {
                for(AcessoUsuarioGrupo usuarioGrupo : listUsuarioGrupo) {
                    // The insert SQL resource is resolved against ConsultaTarefasScrumHelper's
                    // class. It is loaded again for every pair, before its three named parameters
                    // are bound.
                    query.loadSql(ConsultaTarefasScrumHelper.class, "ControleAcessoMatrizHelper_queInsereUsuariosAndGrupos.sql");
                    query.setNamedParameter("CODUSU", usuarioGrupo.getCodUsuario());
                    query.setNamedParameter("CODGRUPO", usuarioGrupo.getCodGrupo());
                    query.setNamedParameter("CODREL", codRel);
                    query.executeUpdate();
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Holds a user code and a group code, both read from the CODUSU and CODGRUPO columns. The
     * insert binds them back as its named parameters.
     */
    public static class AcessoUsuarioGrupo {
        private BigDecimal codUsuario;
        private BigDecimal codGrupo;

        public AcessoUsuarioGrupo(BigDecimal codUsuario, BigDecimal codGrupo) {
            this.codUsuario = codUsuario;
            this.codGrupo = codGrupo;
        }

        public BigDecimal getCodUsuario() {
            return codUsuario;
        }

        public void setCodUsuario(BigDecimal codUsuario) {
            this.codUsuario = codUsuario;
        }

        public BigDecimal getCodGrupo() {
            return codGrupo;
        }

        public void setCodGrupo(BigDecimal codGrupo) {
            this.codGrupo = codGrupo;
        }
    }
}
