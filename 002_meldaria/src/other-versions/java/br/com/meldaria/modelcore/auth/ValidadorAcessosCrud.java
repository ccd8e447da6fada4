/*
 * Enforces access rules for screen or service actions, dashboard gadgets and one save action,
 * throwing a registered error when the current user is refused. The static initializer fills two
 * lookup tables once. checkPermissionTela follows an action to its grouping resource and then to
 * that group's member resources, granting access on the first member the user holds any
 * authorization on. checkGadgetAccess tries a chain of fallbacks in a fixed order and stops at the
 * first that grants: the gadget's linked resources, a request-header check, two database queries,
 * a per-user lookup and a dashboard helper. In all three checks an unauthenticated call runs as
 * user ID zero.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.RuntimeServices;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.metadata.DashboardsMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state and static methods, so instances carry no data of their own.
 */
public class ValidadorAcessosCrud implements Serializable {

    // recurso agrupador -> recursos cuja autorização libera o acesso
    private static Map<String, Map<String, String>> hierarquiaRecursos;

    // tela/serviço -> recurso agrupador validado
    private static Map<String, String> telasRecurso;


    private static final String chaveIndice = RuntimeServices.k("");

    private static final String chaveAcao = RuntimeServices.k("");
    private static final String chaveAuxiliar = RuntimeServices.k("");


    static {
        // Runs once at class load, before any check can run; every key and value comes from
        // RuntimeServices.k.
        telasRecurso = new HashMap<String, String>();
        hierarquiaRecursos = new HashMap<String, Map<String, String>>();
        // Each group's inner map is put first and then fetched again with the same key to add
        // members, so the put must come before those get calls.
        hierarquiaRecursos.put(RuntimeServices.k(""), new HashMap<String, String>());
        hierarquiaRecursos.get(RuntimeServices.k("")).put(RuntimeServices.k(""), RuntimeServices.k(""));
        hierarquiaRecursos.get(RuntimeServices.k("")).put(RuntimeServices.k(""), RuntimeServices.k(""));
        hierarquiaRecursos.get(RuntimeServices.k("")).put(RuntimeServices.k(""), RuntimeServices.k(""));

        hierarquiaRecursos.put(RuntimeServices.k(""), new HashMap<String, String>());
        hierarquiaRecursos.get(RuntimeServices.k("")).put(RuntimeServices.k(""), RuntimeServices.k(""));

        hierarquiaRecursos.put(RuntimeServices.k(""), new HashMap<String, String>());
        hierarquiaRecursos.get(RuntimeServices.k("")).put(RuntimeServices.k(""), RuntimeServices.k(""));
        hierarquiaRecursos.get(RuntimeServices.k("")).put(RuntimeServices.k(""), RuntimeServices.k(""));

        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
        telasRecurso.put(RuntimeServices.k(""), RuntimeServices.k(""));
    }

    @SuppressWarnings("unchecked")
    public static void checkPermissionTela(String acao) throws Exception {
        // Boolean.getBoolean is true only when the named system property equals "true", ignoring
        // case, so the whole check is off unless that property is set.
        if (!Boolean.getBoolean(RuntimeServices.k(""))) {
            return;
        }

        // With no authentication, the value is the BigDecimal.ZERO constant itself, which is what
        // lets isSup return true below.
        BigDecimal codUsuario = (AuthenticationInfo.getCurrentOrNull() == null) ? BigDecimal.ZERO : AuthenticationInfo.getCurrent().getUserID();
        if (ValidadorAcessosCrud.isSup(codUsuario)) {
            return;
        }

        JapeSession.SessionHandle handle = null;
        boolean temAcesso = false;
        try {
            // The session stays open only around the authorization lookups, and the finally block
            // closes it even when a lookup throws.
            handle = JapeSession.open();

            // Actions not listed in telasRecurso skip the lookup and are allowed.
            if (telasRecurso.containsKey(acao)) {

                // The mapped group must be a key of hierarquiaRecursos; otherwise get returns null
                // and the loop throws NullPointerException.
                for (Map.Entry<String, String> entry : hierarquiaRecursos.get(telasRecurso.get(acao)).entrySet()) {
                    // The flag is tested before each lookup, so a grant from one member skips the
                    // lookups for the remaining members.
                    if (temAcesso == true) {
                        break;
                    }

                    MGEAuthorizationManager.MGEResourceAuthorization autorizacao = MGEAuthorizationManager
                            .getMGEResourceAuthorization(entry.getValue(), codUsuario);
                    temAcesso = autorizacao.hasAnyAuthorization();
                }
            } else {
                temAcesso = true;
            }


        } finally {
            JapeSession.close(handle);
        }


        // The refusal is printed to standard output first, with the user's name only when someone
        // is authenticated, and then thrown as a registered error.
        if (!temAcesso) {

            StringBuffer mensagem = new StringBuffer();
            mensagem.append(RuntimeServices.k(""));
            mensagem.append(codUsuario);
            if (AuthenticationInfo.getCurrentOrNull() != null) {
                mensagem.append(RuntimeServices.k(""));
                mensagem.append(AuthenticationInfo.getCurrent().getName());
            }
            mensagem.append(new StringBuilder().insert(0, RuntimeServices.k(""))
                    .append(telasRecurso.get(acao)).append(RuntimeServices.k("")).toString());
            System.out.println(mensagem.toString());
            throw (Exception) SKError
                    .registry(TSLevel.ERROR, RuntimeServices.k(""),
                            new Exception(RuntimeServices.k("")));
        }
    }

    /**
     * Compares by reference, not by numeric value, so it is true for the BigDecimal.ZERO object
     * that the callers substitute when no one is authenticated.
     */
    public static boolean isSup(BigDecimal userID) {
        return userID == BigDecimal.ZERO;
    }

    @SuppressWarnings("unchecked")
    public static void checkGadgetAccess(BigDecimal gadgetID, ServiceContext serCxt) throws Exception {
        // Either property turns the check on; the first is read through getProperty with a default
        // string before parseBoolean, the second through Boolean.getBoolean.
        boolean checarGadget = Boolean.parseBoolean(System.getProperty(RuntimeServices.k(""), RuntimeServices.k("")));
        boolean validaPorNucleo = Boolean.getBoolean(RuntimeServices.k(""));
        if (!checarGadget && !validaPorNucleo) {
            return;
        }

        // Both IDs fall back to zero when unauthenticated; the group is used only as a parameter
        // of the two queries below.
        BigDecimal codUsuario = (AuthenticationInfo.getCurrentOrNull() == null) ? BigDecimal.ZERO : AuthenticationInfo.getCurrent().getUserID();
        BigDecimal codGrupo = (AuthenticationInfo.getCurrentOrNull() == null) ? BigDecimal.ZERO : AuthenticationInfo.getCurrent().getGroupID();

        // intValue truncates, so a fractional ID such as 0.5 becomes 0 and also skips the check.
        if (gadgetID == null || gadgetID.intValue() == 0)
            return;
        Set<String> resourceIDs = null;
        MGEAuthorizationManager.MGEResourceAuthorization autorizacao = null;

        DashboardsMetadata metadata = DashboardsMetadata.getInstance();
        // Uses the gadget ID as a string key into the dashboard metadata.
        resourceIDs = metadata.getRelatedResourceIDsFromGadget(gadgetID.toString());
        if (resourceIDs.isEmpty()) {
            // sem recursos vinculados: usa o recurso informado no cabeçalho da requisição
            String header = serCxt.getHttpRequest().getHeader(RuntimeServices.k(""));
            String parametro = RuntimeServices.k("");
            if (header != null && header.contains(parametro)) {
                // The value starts one character past the end of the parameter name, skipping a
                // single separator: a 5-character name found at index 10 gives start 16. It ends
                // at the next delimiter or at the end of the header, and only the first occurrence
                // is read.
                int start = header.indexOf(parametro) + parametro.length() + 1;
                int end = header.indexOf(RuntimeServices.k(""), start);
                resourceIDs.add(header.substring(start, (end < 0) ? header.length() : end));
            }
        }

        boolean temAcesso = false;
        // A null authorization counts as no access; the first resource that grants anything ends
        // the loop.
        for (String resourceID : resourceIDs) {
            autorizacao = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, codUsuario);
            if (autorizacao != null && autorizacao.hasAnyAuthorization()) {
                temAcesso = true;
                break;
            }
        }


        if (!temAcesso) {
            // Fallback for requests whose header carries a given marker: access depends on any
            // authorization on one fixed resource, not on the gadget.
            String header = serCxt.getHttpRequest().getHeader(RuntimeServices.k(""));
            if (StringUtils.isNotEmpty(header) && header.contains(RuntimeServices.k(""))) {
                autorizacao = MGEAuthorizationManager.getMGEResourceAuthorization(
                        RuntimeServices.k(""), codUsuario);

                if (autorizacao != null && autorizacao.hasAnyAuthorization()) {
                    temAcesso = true;
                }
            }
        }

        if (!temAcesso) {
            // A one-value lookup keyed by the gadget ID; the permission query runs only when that
            // value is non-empty.
            String valor = NativeSql.getString(RuntimeServices.k(""),
                    RuntimeServices.k(""), RuntimeServices.k(""),
                    new Object[]{gadgetID});
            if (StringUtils.isNotEmpty(valor)) {
                JdbcWrapper jdbc = null;
                NativeSql sql = null;
                ResultSet rs = null;
                try {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    sql = new NativeSql(jdbc);
                    sql.appendSql(RuntimeServices.k(""));
                    sql.appendSql(RuntimeServices.k(""));
                    sql.appendSql(RuntimeServices.k(""));
                    sql.appendSql(RuntimeServices.k(""));
                    // The first parameter is a prefix joined with the gadget ID, for example the
                    // prefix followed by 42 for gadget 42, while user and group are bound as
                    // numbers; any returned row grants access.
                    sql.setNamedParameter(RuntimeServices.k(""),
                            new StringBuilder().insert(0, RuntimeServices.k("")).append(gadgetID).toString());
                    sql.setNamedParameter(RuntimeServices.k(""), codUsuario);
                    sql.setNamedParameter(RuntimeServices.k(""), codGrupo);

                    rs = sql.executeQuery();
                    if (rs.next()) {
                        temAcesso = true;
                    }
                } finally {
                    // Releases in reverse order of acquisition (result set, statement, then
                    // connection) and runs even when the query throws.
                    JdbcUtils.closeResultSet(rs);
                    NativeSql.releaseResources(sql);
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }

        if (!temAcesso) {
            // Used only when every earlier step refused; the dashboards containing the gadget
            // decide between a query and the header check.
            Set<String> dashboards = metadata.getRelatedDashBoardsFromGadget(gadgetID.toString());
            if (dashboards != null && !dashboards.isEmpty()) {
                JdbcWrapper jdbc = null;
                NativeSql sql = null;
                ResultSet rs = null;
                try {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    sql = new NativeSql(jdbc);

                    sql.appendSql(RuntimeServices.k(""));
                    sql.appendSql(RuntimeServices.k(""));
                    sql.appendSql(RuntimeServices.k(""));
                    sql.appendSql(RuntimeServices.k(""));

                    // Swaps a placeholder in the already appended SQL buffer for an IN clause of
                    // the dashboard values, so it must run after the appendSql calls and before
                    // executeQuery.
                    StringUtils.replaceString(
                            RuntimeServices.k(""),
                            SQLUtils.buildINClauseByValues(RuntimeServices.k(""), dashboards),
                            sql.getSqlBuf(), false);
                    sql.setNamedParameter(RuntimeServices.k(""), codUsuario);
                    sql.setNamedParameter(RuntimeServices.k(""), codGrupo);
                    rs = sql.executeQuery();
                    if (rs.next()) {
                        temAcesso = true;
                    }
                } finally {
                    JdbcUtils.closeResultSet(rs);
                    NativeSql.releaseResources(sql);
                    JdbcWrapper.closeSession(jdbc);
                }

            } else {
                // With no linked dashboards this repeats the same header-based check as above.
                String header = serCxt.getHttpRequest().getHeader(RuntimeServices.k(""));
                if (StringUtils.isNotEmpty(header) && header.contains(RuntimeServices.k(""))) {
                    autorizacao = MGEAuthorizationManager.getMGEResourceAuthorization(
                            RuntimeServices.k(""), codUsuario);
                    if (autorizacao != null && autorizacao.hasAnyAuthorization()) {
                        temAcesso = true;
                    }
                }
            }
        }

        if (!temAcesso) {
            // The constant is the receiver of equals, so a null lookup result simply gives false
            // instead of throwing.
            temAcesso = RuntimeServices.k("").equals(NativeSql.getString(RuntimeServices.k(""),
                    RuntimeServices.k(""),
                    RuntimeServices.k(""), new Object[]{codUsuario, gadgetID}));
        }

        if (!temAcesso) {
            // Last fallback; it is passed only the user ID, so the gadget plays no part in it.
            temAcesso = GerenteOnLineHelper.userHasAccessDashboard(codUsuario);
        }
        if (!temAcesso) {


            // The log line adds the gadget ID, a line break and the raw value of a request header
            // before the error is thrown.
            StringBuffer mensagem = new StringBuffer();
            mensagem.append(RuntimeServices.k(""));
            mensagem.append(codUsuario);
            if (AuthenticationInfo.getCurrentOrNull() != null) {
                mensagem.append(RuntimeServices.k(""));
                mensagem.append(AuthenticationInfo.getCurrent().getName());
            }
            mensagem.append(new StringBuilder().insert(0, RuntimeServices.k("")).append(gadgetID).toString()).append(System.lineSeparator());
            mensagem.append(RuntimeServices.k("") + serCxt.getHttpRequest().getHeader(RuntimeServices.k("")));
            System.out.println(mensagem.toString());
            throw (Exception) SKError
                    .registry(TSLevel.ERROR, RuntimeServices.k(""),
                            new Exception(RuntimeServices.k("")));
        }
    }

    /***
     * Para a ação validada, exige que o usuário tenha ao menos uma das duas autorizações do recurso.
     * @param id ação a validar
     * @throws Exception
     */
    public static void checkSaveAcess(String id) throws Exception {
        // No superuser bypass and no property switch here; an unauthenticated call is checked as
        // user zero.
        BigDecimal codUsuario = (AuthenticationInfo.getCurrentOrNull() == null) ? BigDecimal.ZERO : AuthenticationInfo.getCurrent().getUserID();
        // Only one specific action ID is checked, and all others return at once; the constant is
        // the receiver, so a null ID also passes without error.
        if (RuntimeServices.k("").equals(id)) {
            MGEAuthorizationManager.MGEResourceAuthorization autorizacao = MGEAuthorizationManager
                    .getMGEResourceAuthorization(RuntimeServices.k(""), codUsuario);
            // Throws only when both named authorizations are absent.
            if (!autorizacao.hasAuthorization(RuntimeServices.k("")) && !autorizacao.hasAuthorization(RuntimeServices.k(""))) {
                throw (IllegalStateException) SKError
                        .registry(TSLevel.ERROR, RuntimeServices.k(""),
                                new IllegalStateException(RuntimeServices.k("")));
            }
        }
    }

}
