/*
 * Decides whether the current user may open a dashboard gadget, open a screen, or save on a
 * screen, and throws an error built by SKError.registry when access is refused. The two static
 * maps are filled only in the static initializer. checkPermissionTela uses them to turn a screen
 * into a key, and the key into the resources to test with MGEAuthorizationManager.
 * checkGadgetAccess runs a fixed chain of checks and stops at the first one that grants access:
 * resources from DashboardsMetadata or a request header, a header-selected resource, two database
 * queries, a per-user lookup and GerenteOnLineHelper. The user comes from AuthenticationInfo and
 * falls back to BigDecimal.ZERO when none is current.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager.MGEResourceAuthorization;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineHelper;
import br.com.meldaria.modelcore.metadata.DashboardsMetadata;
import br.com.meldaria.modelcore.oem.model.OEMAppBean;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ValidadorAcessosCrud implements Serializable {

   private static final String gadgetParamKey = AgentToReceive.decodeString(""); //$NON-NLS-1$

   private static final String sessionTokenKey = AgentToReceive.decodeString(""); //$NON-NLS-1$

   // Tela -> chave do mapa de dependências
   private static Map<String, String> telaResourceMap = new HashMap<>();

   private static final String sessionIdKey = OEMAppBean.decryptString(""); //$NON-NLS-1$

   // Chave -> mapa cujos valores são os recursos a serem verificados
   private static Map<String, Map<String, String>> telaDependencyMap = new HashMap<>();

   static {
      // Each inner map is created empty here and then filled by the get(...).put(...) calls that
      // follow, so every such put depends on its key already being present in telaDependencyMap.
      telaDependencyMap.put(OEMAppBean.decryptString(""), new HashMap<>()); //$NON-NLS-1$
      telaDependencyMap.get(AgentToReceive.decodeString(""))
            .put(OEMAppBean.decryptString(""), AgentToReceive.decodeString("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      telaDependencyMap.get(OEMAppBean.decryptString(""))
            .put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      telaDependencyMap.get(AgentToReceive.decodeString(""))
            .put(OEMAppBean.decryptString(""), AgentToReceive.decodeString("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      telaDependencyMap.put(OEMAppBean.decryptString(""), new HashMap<>()); //$NON-NLS-1$
      telaDependencyMap.get(AgentToReceive.decodeString(""))
            .put(OEMAppBean.decryptString(""), AgentToReceive.decodeString("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      telaDependencyMap.put(OEMAppBean.decryptString(""), new HashMap<>()); //$NON-NLS-1$
      telaDependencyMap.get(AgentToReceive.decodeString(""))
            .put(OEMAppBean.decryptString(""), AgentToReceive.decodeString("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      telaDependencyMap.get(OEMAppBean.decryptString(""))
            .put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      // Only screens that are keys in telaResourceMap are restricted by checkPermissionTela; any
      // other screen name is allowed without a lookup.
      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

      telaResourceMap.put(AgentToReceive.decodeString(""), OEMAppBean.decryptString("")); //$NON-NLS-1$ //$NON-NLS-2$

   }

   /**
    * Throws unless one of the checks below sets temPermissao; each later check runs only while
    * temPermissao is still false.
    */
   public static void checkGadgetAccess(BigDecimal tipoGadget, ServiceContext ctx) throws Exception {
      // Boolean.parseBoolean accepts only the text "true", in any letter case, so any other value
      // or default leaves this switch off.
      boolean verificaTelaEspecifica = Boolean.parseBoolean(
            System.getProperty(AgentToReceive.decodeString(""), OEMAppBean.decryptString(""))); //$NON-NLS-1$ //$NON-NLS-2$
      // With this property and the second flag both false, the method returns at once and every
      // gadget is allowed.
      if (!verificaTelaEspecifica && !Boolean.getBoolean(AgentToReceive.decodeString(""))) { //$NON-NLS-1$
         return;
      }

      // With no current authentication, user and group both become zero, and the queries below
      // receive that zero.
      BigDecimal codUsuario = AuthenticationInfo.getCurrentOrNull() == null ? BigDecimal.ZERO
            : AuthenticationInfo.getCurrent().getUserID();
      BigDecimal codGrupo = AuthenticationInfo.getCurrentOrNull() == null ? BigDecimal.ZERO
            : AuthenticationInfo.getCurrent().getGroupID();

      // intValue truncates, so a type such as 0.5 also counts as zero and is skipped.
      if (tipoGadget == null || tipoGadget.intValue() == 0) {
         return;
      }

      // The gadget type is passed as its string form, for example 12 becomes "12".
      Set<String> resourceIds = DashboardsMetadata.getInstance().getRelatedResourceIDsFromGadget(tipoGadget + ""); //$NON-NLS-1$
      // A resource id is read from the header only when the metadata returns no resources.
      if (resourceIds.isEmpty()) {
         String header = ctx.getHttpRequest().getHeader(OEMAppBean.decryptString("")); //$NON-NLS-1$
         String resourceIdKey = AgentToReceive.decodeString(""); //$NON-NLS-1$
         if (header != null && header.contains(resourceIdKey)) {
            // Skips the key plus one following separator character; for example, a key of length 3
            // found at index 10 gives start 14.
            int start = header.indexOf(resourceIdKey) + resourceIdKey.length() + 1;
            int end = header.indexOf(OEMAppBean.decryptString(""), start); //$NON-NLS-1$
            // When the closing delimiter is absent, the id runs to the end of the header.
            if (end < 0) {
               end = header.length();
            }
            // Adds to the set returned by DashboardsMetadata, so that set must accept additions.
            resourceIds.add(header.substring(start, end));
         }
      }
      boolean temPermissao = false;
      // A single resource with any authorization is enough; resources with a null authorization
      // are skipped.
      for (String resourceId : resourceIds) {
         MGEResourceAuthorization authorization = MGEAuthorizationManager.getMGEResourceAuthorization(resourceId,
               codUsuario);
         if (authorization == null || !authorization.hasAnyAuthorization()) {
            continue;
         } else {
            temPermissao = true;
            break;
         }
      }

      // When the header is present and contains the marker text, one fixed resource is tested for
      // any authorization.
      if (!temPermissao && StringUtils.isNotEmpty(ctx.getHttpRequest().getHeader(
            AgentToReceive.decodeString("")))
            && ctx.getHttpRequest().getHeader(AgentToReceive.decodeString(""))
                  .contains(OEMAppBean.decryptString(""))) { //$NON-NLS-1$
         MGEResourceAuthorization authorization = MGEAuthorizationManager.getMGEResourceAuthorization(
               AgentToReceive.decodeString(""), codUsuario); //$NON-NLS-1$
         if (authorization != null && authorization.hasAnyAuthorization()) {
            temPermissao = true;
         }
      }

      // The database check runs only when this lookup keyed by the gadget type returns non-empty
      // text.
      if (!temPermissao && StringUtils.isNotEmpty(NativeSql.getString(
            OEMAppBean.decryptString(""), //$NON-NLS-1$
            AgentToReceive.decodeString(""), //$NON-NLS-1$
            OEMAppBean.decryptString(""), //$NON-NLS-1$
            new Object[] { tipoGadget }))) {

         // Declared outside the try so the finally block can release whatever was opened; a null
         // from a failed step is passed to the close calls as it stands.
         NativeSql sql = null;
         ResultSet rset = null;
         JdbcWrapper jdbc = null;
         try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbc);
            sql.appendSql(AgentToReceive.decodeString(""));
            sql.appendSql(OEMAppBean.decryptString(""));
            sql.appendSql(AgentToReceive.decodeString(""));
            sql.appendSql(OEMAppBean.decryptString(""));
            // The parameter value is a prefix with the gadget type appended; inserting at index 0
            // of an empty builder places the prefix first.
            sql.setNamedParameter(AgentToReceive.decodeString(""), new StringBuilder()
                  .insert(0, OEMAppBean.decryptString("")).append(tipoGadget).toString());
            sql.setNamedParameter(AgentToReceive.decodeString(""), codUsuario);
            sql.setNamedParameter(OEMAppBean.decryptString(""), codGrupo);
            rset = sql.executeQuery();
            // Any returned row grants access; no column is read.
            if (rset.next()) {
               temPermissao = true;
            }
         } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
         }

      }

      // Dashboards related to the gadget are tested in a single query for this user or group.
      if (!temPermissao) {
         Set<String> dbsRelared = DashboardsMetadata.getInstance()
               .getRelatedDashBoardsFromGadget(tipoGadget + ""); //$NON-NLS-1$
         if (dbsRelared != null && !dbsRelared.isEmpty()) {
            NativeSql sql = null;
            ResultSet rset = null;
            JdbcWrapper jdbc = null;
            try {
               jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
               sql = new NativeSql(jdbc);
               sql.appendSql(AgentToReceive.decodeString(""));
               sql.appendSql(OEMAppBean.decryptString(""));
               sql.appendSql(AgentToReceive.decodeString(""));
               sql.appendSql(OEMAppBean.decryptString(""));
               // The IN clause is written straight into the statement's SQL buffer in place of a
               // token. It must therefore run after the appendSql calls and before executeQuery.
               StringUtils.replaceString(AgentToReceive.decodeString(""),
                     SQLUtils.buildINClauseByValues(OEMAppBean.decryptString(""), dbsRelared),
                     sql.getSqlBuf(), false);
               sql.setNamedParameter(AgentToReceive.decodeString(""), codUsuario);
               sql.setNamedParameter(OEMAppBean.decryptString(""), codGrupo);
               rset = sql.executeQuery();
               if (rset.next()) {
                  temPermissao = true;
               }
            } finally {
               JdbcUtils.closeResultSet(rset);
               NativeSql.releaseResources(sql);
               JdbcWrapper.closeSession(jdbc);
            }
         } else if (StringUtils.isNotEmpty(
               ctx.getHttpRequest().getHeader(AgentToReceive.decodeString("")))
               && ctx.getHttpRequest().getHeader(AgentToReceive.decodeString(""))
                     .contains(OEMAppBean.decryptString(""))) { //$NON-NLS-1$
            // Reached only when no dashboards are related to the gadget; it tests the same fixed
            // resource as the header check above.
            MGEResourceAuthorization authorization = MGEAuthorizationManager.getMGEResourceAuthorization(
                  AgentToReceive.decodeString(""), codUsuario); //$NON-NLS-1$
            if (authorization != null && authorization.hasAnyAuthorization()) {
               temPermissao = true;
            }
         }

      }

      if (!temPermissao) {
         // equals is called on the constant, so a null lookup result gives false instead of
         // throwing.
         temPermissao = OEMAppBean.decryptString("").equals(NativeSql.getString(AgentToReceive.decodeString(""), //$NON-NLS-1$
               OEMAppBean.decryptString(""), AgentToReceive.decodeString(""), //$NON-NLS-1$ //$NON-NLS-2$
               new Object[] { codUsuario, tipoGadget }));
      }

      if (!temPermissao) {
         // The last check is based on the user alone, without the gadget type.
         temPermissao = GerenteOnLineHelper.userHasAccessDashboard(codUsuario);
      }

      if (!temPermissao) {
         // The denial message holds the user code, the user name when authenticated, the gadget
         // type and a header value, and it is printed to standard output before the throw.
         StringBuffer es = new StringBuffer();
         es.append(OEMAppBean.decryptString(""));
         es.append(codUsuario);
         if (AuthenticationInfo.getCurrentOrNull() != null) {
            es.append(AgentToReceive.decodeString(""));
            es.append(AuthenticationInfo.getCurrent().getName());
         }
         es.append(new StringBuilder().insert(0, OEMAppBean.decryptString(""))
               .append(tipoGadget).toString()).append(System.lineSeparator());
         es.append(AgentToReceive.decodeString("") //$NON-NLS-1$
               + ctx.getHttpRequest().getHeader(OEMAppBean.decryptString("")));
         System.out.println(es.toString());
         // The object returned by SKError.registry is cast to Exception and thrown, so callers see
         // the denial as that exception.
         throw (Exception) SKError.registry(TSLevel.ERROR,
               AgentToReceive.decodeString(""),
               new Exception(OEMAppBean.decryptString(""))); // $JL-EXC$
      }

   }

   /**
    * Refuses a screen listed in telaResourceMap unless the user has any authorization on one of
    * the resources tied to the screen's key.
    */
   public static void checkPermissionTela(String tela) throws Exception {
      // Only this flag gates the method; unlike checkGadgetAccess, it has no property with a
      // default.
      if (!Boolean.getBoolean(AgentToReceive.decodeString(""))) {
         return;
      }

      BigDecimal codUsuario = AuthenticationInfo.getCurrentOrNull() == null ? BigDecimal.ZERO
            : AuthenticationInfo.getCurrent().getUserID();

      // The zero code substituted when no one is authenticated also returns here, so
      // unauthenticated calls are never refused.
      if (isSup(codUsuario)) {
         return;
      }

      boolean temPermissao = false;
      JapeSession.SessionHandle hnd = null;
      try {
         // The session covers the authorization lookups and is closed in finally even when a
         // lookup throws.
         hnd = JapeSession.open();
         if (telaResourceMap.containsKey(tela)) {
            String cod = telaResourceMap.get(tela);
            // Every value of telaResourceMap must be a key of telaDependencyMap; otherwise
            // nivelMap is null and the next line throws NullPointerException.
            Map<String, String> nivelMap = telaDependencyMap.get(cod);
            Iterator<Entry<String, String>> iterator = nivelMap.entrySet().iterator();
            // Only the map values are tested, and the loop ends at the first resource that has any
            // authorization.
            while (iterator.hasNext() && !temPermissao) {
               Entry<String, String> next = iterator.next();
               MGEResourceAuthorization resAut = MGEAuthorizationManager.getMGEResourceAuthorization(next.getValue(),
                     codUsuario);
               if (resAut.hasAnyAuthorization()) {
                  temPermissao = true;
               }
            }
         } else {
            // Screens absent from telaResourceMap are allowed.
            temPermissao = true;
         }
      } finally {
         JapeSession.close(hnd);
      }
      if (!temPermissao) {
         StringBuffer es = new StringBuffer();
         es.append(OEMAppBean.decryptString(""));
         es.append(codUsuario);
         if (AuthenticationInfo.getCurrentOrNull() != null) {
            es.append(AgentToReceive.decodeString(""));
            es.append(AuthenticationInfo.getCurrent().getName());
         }
         // The message names the dependency key mapped from the screen, not the screen itself.
         es.append(new StringBuilder().insert(0, OEMAppBean.decryptString(""))
               .append(telaResourceMap.get(tela)).append(AgentToReceive.decodeString("")).toString());
         System.out.println(es.toString());
         // As in checkGadgetAccess, the registered error is cast and thrown to signal the denial.
         throw (Exception) SKError.registry(TSLevel.ERROR,
               OEMAppBean.decryptString(""),
               new Exception(AgentToReceive.decodeString(""))); // $JL-EXC$
      }

   }

   /**
    * No system property gates this check. Only one screen name is restricted, and any other name,
    * including null, passes without a lookup.
    */
   public static void checkSaveAcess(String tela) throws Exception {

      BigDecimal codUsuario = AuthenticationInfo.getCurrentOrNull() == null ? BigDecimal.ZERO
            : AuthenticationInfo.getCurrent().getUserID();

      // equals is called on the constant, so a null tela is simply not matched.
      if (OEMAppBean.decryptString("").equals(tela)) {
         MGEResourceAuthorization authorization = MGEAuthorizationManager
               .getMGEResourceAuthorization(AgentToReceive.decodeString(""), codUsuario); //$NON-NLS-1$
         // Refuses only when the user has neither of the two named authorizations on the resource;
         // either one alone is enough.
         if (!authorization.hasAuthorization(OEMAppBean.decryptString("")) //$NON-NLS-1$
               && !authorization.hasAuthorization(AgentToReceive.decodeString(""))) { //$NON-NLS-1$
            // The denial is thrown as an IllegalStateException, unlike the plain Exception of the
            // other checks.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                  OEMAppBean.decryptString(""),
                  new IllegalStateException(AgentToReceive.decodeString(""))); // $JL-EXC$
         }
      }

   }

   /**
    * Verifica se é usuário sup (codusu = 0).
    *
    * @param codUsu
    *           Codigo do usuario corrente.
    * @return true caso seja o usuário sup (codusu = 0).
    */
   public static boolean isSup(BigDecimal codUsu) {
      // Returns true when given the BigDecimal.ZERO instance, which is what the callers in this
      // class pass when no authentication is current.
      if (codUsu == BigDecimal.ZERO) {
         return true;
      }
      return false;
   }

}
