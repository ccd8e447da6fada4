/*
 * Keeps BIA informations in step with a remote service and serves dashboard data built from them.
 * Changes to an information record are queued as async tasks on the "bia" queue, and each task
 * posts a save or a delete to the service. A failed post is recorded as a contingency row in
 * ContingenciaInformacaoBia. synchronizeContingencies later replays those rows, deleting each one
 * on success or raising its attempt count on failure. The read side loads gadgets, parameters,
 * launchers and informations through JAPE DAOs or native SQL, filters them by the current user's
 * resource authorizations, and runs an information's component query to fill a BiaQueryResult.
 */
package br.com.meldaria.modelcore.bia.v3;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.bia.v3.dto.BiaAuthorizedInformationDto;
import br.com.meldaria.modelcore.bia.v3.dto.BiaInformationDto;
import br.com.meldaria.modelcore.bia.v3.model.BiaContingency;
import br.com.meldaria.modelcore.bia.v3.model.BiaContingencyType;
import br.com.meldaria.modelcore.bia.v3.model.BiaInformation;
import br.com.meldaria.modelcore.bia.v3.model.BiaInformationId;
import br.com.meldaria.modelcore.bia.v3.model.BiaInformationParameter;
import br.com.meldaria.modelcore.bia.v3.model.BiaLauncher;
import br.com.meldaria.modelcore.bia.v3.model.BiaPartner;
import br.com.meldaria.modelcore.bia.v3.model.BiaQueryResult;
import br.com.meldaria.modelcore.bia.v3.model.BiaQueryResultValue;
import br.com.meldaria.modelcore.bia.v3.model.BiaUser;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaComponent;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaComponentField;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaGadget;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaParameter;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaParameterItem;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaParameterType;
import br.com.meldaria.modelcore.bia.v3.resolver.BiaContingencyResolver;
import br.com.meldaria.modelcore.bia.v3.resolver.BiaGadgetResolver;
import br.com.meldaria.modelcore.bia.v3.resolver.BiaInformationResolver;
import br.com.meldaria.modelcore.bia.v3.resolver.BiaLauncherResolver;
import br.com.meldaria.modelcore.bia.v3.resolver.BiaUserResolver;
import br.com.meldaria.modelcore.facades.PesquisaSPBean;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Stateless holder of static methods. Every method that touches tables opens its own JAPE session
 * or JDBC wrapper and closes it in a finally block, so callers need no session of their own.
 */
public class BiaHelper {

   /**
    * Endpoint path posted to by saveInformation and, when a SAVE contingency is replayed, by
    * synchronizeContingency; both paths send the same DTO shape.
    */
   private static final String URL_SAVE = "informations/save";
   /**
    * Endpoint path for deletions; the body is a BiaInformationId made of the current partner id
    * and the information id.
    */
   private static final String URL_DELETE = "informations/delete";

   /**
    * Does nothing unless SAS is connected; otherwise it only queues the work and returns at once.
    * Exceptions thrown inside the task are printed and never reach the caller.
    */
   public static void synchronizeContingenciesWithAsyncTask() throws Exception {
      if (!BiaUtils.isSasConnected()) return;

      // The task is named "SynchronizeContingencies" and goes to the same "bia" queue as the save
      // and delete tasks.
      AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("SynchronizeContingencies", false, false);
      t.setTaskBody(new Runnable() {
         @Override
         public void run() {
            try {
               synchronizeContingencies();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
      AsyncAction.addTask("bia", t);
   }

   /**
    * Runs synchronously; the async variant wraps this method. Contingencies are handled one by
    * one, in the order getAllContingencies returns them.
    */
   public static void synchronizeContingencies() throws Exception {
      BiaUtils.log("Verificando se existem contingências a serem sincronizadas.");
      // Only rows with fewer than three send attempts are returned, so a contingency that has
      // already failed three times is not picked up here.
      List<BiaContingency> contingencies = getAllContingencies();
      if (contingencies.isEmpty()) {
         BiaUtils.log("Não há contingências a serem sincronizadas.");
         return;
      }
      BiaUtils.log("Foram encontradas " + contingencies.size() + " contingência(s) a serem sincronizadas.");
      for (BiaContingency contingency : contingencies) {
         // Each contingency catches its own post or delete failure and records it as an extra
         // attempt, so such a failure does not end the loop for the remaining rows.
         synchronizeContingency(contingency);
      }
      BiaUtils.log("Fim da sincronização");
   }

   /**
    * The VO is captured by the task and read later on the task's thread, not at the moment of the
    * call. Nothing is queued when SAS is disconnected.
    */
   public static void saveInformationWithAsyncTask(final DynamicVO vo) throws Exception {
      if (!BiaUtils.isSasConnected()) return;

      AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("SaveInformation", true, true);
      t.setTaskBody(new Runnable() {
         @Override
         public void run() {
            try {
               // If the VO cannot be resolved into an information, the task ends silently and no
               // contingency is written.
               BiaInformation information = BiaInformationResolver.getInformationFromVO(vo);
               if (information == null) return;

               // Stored parameters are reloaded from GadgetBiaParametro by information id and
               // attached, so the posted DTO carries them.
               List<BiaInformationParameter> parameters = getInformationParametersByInformationId(information.getId());
               if (!parameters.isEmpty()) information.addParameters(parameters);

               // saveInformation swallows a post failure and writes a SAVE contingency instead;
               // only a failure while writing that row ends up in the catch below.
               saveInformation(information);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
      AsyncAction.addTask("bia", t);
   }

   public static void deleteInformationWithAsyncTask(final DynamicVO vo) throws Exception {
      if (!BiaUtils.isSasConnected()) return;

      AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("DeleteInformation", true, true);
      t.setTaskBody(new Runnable() {
         @Override
         public void run() {
            try {
               // Only the information id from the VO is used; no fresh lookup happens, so this
               // still works from the VO's data alone.
               BiaInformation information = BiaInformationResolver.getInformationFromVO(vo);
               if (information == null) return;

               // The remote key pairs the current partner id with the information id; the same
               // pair is rebuilt when a DELETE contingency is replayed.
               BiaInformationId id = new BiaInformationId(BiaUtils.getPartnerId(), information.getId());
               deleteInformation(id);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      });
      AsyncAction.addTask("bia", t);
   }

   /**
    * Partner id and name are mandatory. If either is missing, an IllegalStateException is
    * registered under CORE_E07000 and thrown. Version and product flag are passed through as
    * returned, without checks.
    */
   public static BiaPartner getCurrentPartner() throws Exception {
      BigDecimal id = BiaUtils.getPartnerId();
      String name = BiaUtils.getPartnerName();

      if (id == null || name == null) {
         throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07000", new IllegalStateException("Falha ao tentar obter as informações do parceiro através do SAS."));
      }

      String version = BiaUtils.getServerVersion();
      boolean biaProduct = BiaUtils.hasBiaProduct();

      return new BiaPartner(id, name, version, biaProduct);
   }

   /**
    * Returns null when the service context has no authentication. Otherwise the Usuario row of the
    * authenticated user id is read and converted by BiaUserResolver.
    */
   public static BiaUser getCurrentUser() throws Exception {
      AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
      if (authInfo == null) return null;

      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();
         JapeWrapper dao = JapeFactory.dao("Usuario");
         DynamicVO vo = dao.findByPK(new Object[]{authInfo.getUserID()});
         return BiaUserResolver.getUserFromVO(vo);
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Finds menu launchers for the dashboards that show the gadget of the given information. The
    * subquery maps CODGBI to its gadget (NUGDG). TSIDSG then gives every dashboard containing that
    * gadget, and TRDPCO rows named resourceID point at those dashboards. If the information id has
    * no TSIGBI row, the subquery is null and the result is empty.
    */
   public static List<BiaLauncher> getLaunchersByInformationId(BigDecimal informationId) throws Exception {
      JdbcWrapper jdbc = null;
      try {
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         NativeSql nSql = new NativeSql(jdbc);
         nSql.appendSql("SELECT ");
         nSql.appendSql("    T3.NUCONTROLE, ");
         nSql.appendSql("    T1.NUDSB, ");
         nSql.appendSql("    T3.VALOR AS RESOURCEID, ");
         nSql.appendSql("    T4.DESCRCONTROLE AS TITULO ");
         nSql.appendSql("FROM TSIDSG T1 ");
         nSql.appendSql("INNER JOIN TSIDSB T2 ");
         nSql.appendSql("    ON (T2.NUDSB = T1.NUDSB) ");
         nSql.appendSql("INNER JOIN TRDPCO T3 ");
         nSql.appendSql("    ON ( ");
         nSql.appendSql("        T3.NOME = 'resourceID' ");
         nSql.appendSql("        AND ( ");
         // Matches a resource id equal to the prefix plus the dashboard number, or that value
         // followed by a dot and anything. For dashboard 15, "...nuDsb.15" and "...nuDsb.15.a"
         // match, but "...nuDsb.150" does not.
         nSql.appendSql("            T3.VALOR LIKE (concatstr('br.com.meldaria.menu.adicional.nuDsb.', convertToVarchar(T1.NUDSB))) ");
         nSql.appendSql("            OR T3.VALOR LIKE (concatstr(concatstr('br.com.meldaria.menu.adicional.nuDsb.', convertToVarchar(T1.NUDSB)), '.%')) ");
         nSql.appendSql("        ) ");
         nSql.appendSql("    ) ");
         nSql.appendSql("INNER JOIN TRDCON T4 ");
         nSql.appendSql("    ON (T4.NUCONTROLE = T3.NUCONTROLE) ");
         nSql.appendSql("WHERE T1.NUGDG = ( ");
         nSql.appendSql("    SELECT ");
         nSql.appendSql("        SB1.NUGDG ");
         nSql.appendSql("    FROM TSIGBI SB1 ");
         nSql.appendSql("    WHERE SB1.CODGBI = :CODGBI ");
         nSql.appendSql(") ");
         nSql.setNamedParameter("CODGBI", informationId);
         ResultSet resultSet = nSql.executeQuery();

         List<BiaLauncher> launchers = new ArrayList<>();
         while (resultSet.next()) {
            BiaLauncher launcher = BiaLauncherResolver.getLauncherFromResultSet(resultSet);
            // A launcher is kept only if the resolver produced one and the current user holds any
            // authorization on its resource id; passing a null item id asks for any authorization
            // at all.
            if (launcher != null && hasAuthorizationByResourceIdAndItemId(launcher.getResourceId(), null)) {
               launchers.add(launcher);
            }
         }
         return launchers;
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }
   }

   /**
    * Same as the overload below, but also fills the selectable items of ENTITY parameters. The
    * parameter objects are changed in place and then returned.
    */
   public static List<BiaParameter> getGadgetParametersByDashboardIdAndResourceId(ServiceContext ctx, BigDecimal dashboardId, String resourceId) throws Exception {
      List<BiaParameter> parameters = getGadgetParametersByDashboardIdAndResourceId(dashboardId, resourceId);
      for (BiaParameter parameter : parameters) {
         if (parameter.getType() == BiaParameterType.ENTITY) {
            // Parameters whose metadata yields no entity name are left without items.
            String entityName = BiaGadgetResolver.getEntityNameFromMetadata(parameter.getMetadata());
            if (entityName != null) {
               // This call rewrites the body of ctx as a side effect; see
               // getGadgetParameterItemsByEntityName.
               List<BiaParameterItem> items = getGadgetParameterItemsByEntityName(ctx, entityName);
               parameter.addItems(items);
            }
         }
      }
      return parameters;
   }

   /**
    * Gathers the parameters of every gadget on the dashboard, removes duplicates through
    * BiaUtils.removeDuplicates, and then, for keep-last parameters, copies the value saved in the
    * resource's configuration. When the resource has no config element, values stay as the gadgets
    * defined them.
    */
   public static List<BiaParameter> getGadgetParametersByDashboardIdAndResourceId(BigDecimal dashboardId, String resourceId) throws Exception {
      List<BiaGadget> gadgets = getGadgetsByDashboardId(dashboardId);
      List<BiaParameter> parameters = new ArrayList<>();
      for (BiaGadget gadget : gadgets) {
         parameters.addAll(gadget.getParameters());
      }

      // Duplicates can come from the same gadget linked twice or from gadgets sharing parameters,
      // because getGadgetsByDashboardId returns one gadget per link row.
      List<BiaParameter> parametersWithoutDuplicates = BiaUtils.removeDuplicates(parameters);

      Element configElement = BiaGadgetResolver.getConfigElementByResourceId(resourceId);
      if (configElement != null) {
         for (BiaParameter parameter : parametersWithoutDuplicates) {
            if (parameter.isKeepLast()) {
               // Only parameters flagged keep-last are overwritten from the config; the rest keep
               // their gadget values.
               String value = BiaGadgetResolver.getConfigParameterValueByIdAndConfigElement(parameter.getId(), configElement);
               parameter.setValue(value);
            }
         }
      }
      return parametersWithoutDuplicates;
   }

   /**
    * Returns the ids in the order the dashboard query yields the informations, and an empty list
    * when there are none.
    */
   public static List<BigDecimal> getInformationIdsByDashboardId(BigDecimal dashboardId) throws Exception {
      List<BigDecimal> informationIds = new ArrayList<>();
      List<BiaInformation> informations = getInformationsByDashboardId(dashboardId);
      if (!informations.isEmpty()) {
         for (BiaInformation information : informations) {
            informationIds.add(information.getId());
         }
      }
      return informationIds;
   }

   /**
    * Returns false when there is no authenticated user. A null item id checks whether the user has
    * any authorization on the resource; otherwise only that item is checked.
    */
   public static boolean hasAuthorizationByResourceIdAndItemId(String resourceId, String itemId) throws Exception {
      AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
      if (authInfo == null) return false;

      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();
         MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceId, authInfo.getUserID());
         if (itemId == null) return resourceAuth.hasAnyAuthorization();
         return resourceAuth.hasAuthorization(itemId);
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Filters the given resource ids down to those on which the current user has any authorization,
    * keeping input order and duplicates. Returns an empty list when no user is authenticated. One
    * JAPE session covers all the checks.
    */
   public static List<String> getAuthorizedResourceIds(List<String> resourceIds) throws Exception {
      AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
      if (authInfo == null) return Collections.emptyList();

      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();

         List<String> authorizedResourcesIds = new ArrayList<>();
         for (String resourceId : resourceIds) {
            MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceId, authInfo.getUserID());
            if (resourceAuth.hasAnyAuthorization()) {
               authorizedResourcesIds.add(resourceId);
            }
         }
         return authorizedResourcesIds;
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Builds one DTO per information id that has at least one launcher and at least one authorized
    * resource among them. Ids with neither are left out. Each id costs one SQL query plus
    * authorization lookups.
    */
   public static List<BiaAuthorizedInformationDto> getAuthorizedInformations(List<BigDecimal> informationIds) throws Exception {
      List<BiaAuthorizedInformationDto> authorizedInformations = new ArrayList<>();
      for (BigDecimal informationId : informationIds) {
         List<BiaLauncher> launchers = getLaunchersByInformationId(informationId);
         if (!launchers.isEmpty()) {
            List<String> resourcesIds = new ArrayList<>();
            for (BiaLauncher launcher : launchers) {
               resourcesIds.add(launcher.getResourceId());
            }

            // The launchers are already filtered by authorization in getLaunchersByInformationId,
            // so this check runs on that filtered list again.
            List<String> authorizedResourcesIds = getAuthorizedResourceIds(resourcesIds);
            if (!authorizedResourcesIds.isEmpty()) {
               BiaAuthorizedInformationDto dto = new BiaAuthorizedInformationDto();
               dto.setInformationId(informationId);
               // The DTO carries the full launcher list returned above, not only the ones
               // re-checked here.
               dto.setLaunchers(launchers);

               authorizedInformations.add(dto);
            }
         }
      }
      return authorizedInformations;
   }

   /**
    * Resolves information, gadget and component in turn. Each missing one raises a registered
    * error: CORE_E07001, E07002 or E07003. The component's SQL is then run and every row is turned
    * into a label/value pair. %.0f prints the BigDecimal ids without decimals, so 42 shows as
    * "42".
    */
   public static BiaQueryResult executeInformationById(BigDecimal id, List<BiaParameter> parameters) throws Exception {
      BiaInformation information = getInformationById(id);
      if (information == null)
         throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07001", new Exception(String.format("Não foi localizado uma informação com o identificador %.0f.", id)));

      BiaGadget gadget = getGadgetById(information.getGadgetId());
      if (gadget == null)
         throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07002", new Exception(String.format("Não foi localizado um gadget com o identificador %.0f.", information.getGadgetId())));

      // A component is found by the pair of level id and component id stored on the information.
      BiaComponent component = gadget.getComponentByLevelIdAndComponentId(information.getLevelId(), information.getComponentId());
      if (component == null)
         throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07003", new Exception(String.format("Não foi localizado um componente com o identificador %.0f, %s, %s.", information.getGadgetId(), information.getLevelId(), information.getComponentId())));

      // Group and value column names are normalized before lookup, and the same normalized names
      // are later used to read the result set columns.
      String fieldGroupName = BiaGadgetResolver.normalizeFieldName(information.getFieldGroup());
      String fieldValueName = BiaGadgetResolver.normalizeFieldName(information.getFieldValue());

      BiaComponentField fieldGroup = component.getFieldByName(fieldGroupName);
      BiaComponentField fieldValue = component.getFieldByName(fieldValueName);

      // Requests that use calculated fields are rejected with CORE_E07004 before any query runs.
      if (BiaGadgetResolver.isCalculatedField(fieldGroup) || BiaGadgetResolver.isCalculatedField(fieldValue))
         throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07004", new Exception("Não há suporte para campos calculados."));

      BiaQueryResult queryResult = new BiaQueryResult(component.getSuggestionToDraw());
      queryResult.addField(fieldGroup);
      queryResult.addField(fieldValue);

      NativeSql nSql = null;
      JdbcWrapper jdbc = null;
      JdbcWrapper otherJdbc = null;

      try {
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         // The default wrapper is opened and given a 300 timeout even when the query later runs on
         // another data source; both wrappers are closed in the finally block.
         jdbc.openSession();
         jdbc.setQueryTimeout(300);

         String dataSource = component.getExpression().getDataSource();
         // Default data source queries run on the main connection. Any other name gets its own
         // wrapper, and the dialect check below reads that connection.
         if (DataSourceDescriptor.isDefaultDs(dataSource)) {
            nSql = new NativeSql(jdbc);
         } else {
            otherJdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dataSource);
            nSql = new NativeSql(otherJdbc);
         }

         String query = component.getExpression().getValue();
         // The dialect code read here becomes the flag passed to both parameter-filling passes
         // below.
         boolean isOracle = nSql.getConn().getDialect() == 0;

         // The query text is filled in three passes: gadget local variables using the request
         // parameters, then the request's gadget parameters, then the parameters stored on the
         // information. Each pass works on the output of the one before.
         query = BiaGadgetResolver.fillQueryWithGadgetLocalVars(query, gadget.getLocalVars(), parameters);
         query = BiaGadgetResolver.fillQueryWithGadgetParameters(query, parameters, isOracle);
         query = BiaGadgetResolver.fillQueryWithInformationParameters(query, information.getParameters(), isOracle);
         nSql.appendSql(query);
         nSql.setFillNamedParametersWithNull(true);

         ResultSet resultSet = nSql.executeQuery();
         while (resultSet.next()) {
            String label = null;
            String value = null;
            String formattedValue = null;

            // With no group field the label stays null, and rows are still kept as long as they
            // have a value.
            if (fieldGroupName != null) {
               label = resultSet.getString(fieldGroupName);
            }

            // If the information names no value field, value stays null for every row and the
            // result ends up with no values at all.
            if (fieldValueName != null) {
               value = resultSet.getString(fieldValueName);
               formattedValue = BiaGadgetResolver.applyMask(value, fieldValue);
            }

            // Rows whose value column is null are skipped. A row with group "SP" and value "1500"
            // becomes a value labelled "SP", with the raw "1500" and its masked form.
            if (value != null) {
               queryResult.addValue(new BiaQueryResultValue(label, value, formattedValue));
            }
         }
         return queryResult;
      } finally {
         JdbcWrapper.closeSession(jdbc);
         JdbcWrapper.closeSession(otherJdbc);
      }
   }

   /**
    * Replays one pending contingency and then, in its own transaction, deletes the contingency
    * row. If any step fails, the row's attempt count is raised instead, so a row loaded with zero
    * attempts that fails three runs reaches 3 and is no longer returned by getAllContingencies.
    */
   private static void synchronizeContingency(final BiaContingency contingency) throws Exception {
      BiaUtils.log(String.format("%.0f - Sincronizando contingência.", contingency.getId()));

      JapeSession.SessionHandle hnd = JapeSession.open();
      try {
         // A contingency with a null type throws here; that is caught below and counts as a failed
         // attempt.
         switch (contingency.getType()) {
            case SAVE:
               // The information is read again when the contingency is replayed. If it no longer
               // exists, nothing is posted and the contingency is still deleted as synchronized.
               BiaInformation information = getInformationById(contingency.getInformationId());
               if (information != null) {
                  BiaInformationDto dto = BiaInformationResolver.convertToDto(information);
                  BiaConnection.doPost(URL_SAVE, dto);
               }
               break;
            case DELETE:
               // The partner id is taken at replay time, not from the moment the failure happened.
               BiaInformationId id = new BiaInformationId(BiaUtils.getPartnerId(), contingency.getInformationId());
               BiaConnection.doPost(URL_DELETE, id);
               break;
         }

         // The contingency is deleted only after the post succeeded; a failed post jumps to the
         // catch and leaves the row in place.
         hnd.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
               deleteContingencyById(contingency.getId());
            }
         });

         BiaUtils.log(String.format("%.0f - Contingência sincronizada com sucesso!", contingency.getId()));
      } catch (Exception e) {
         BiaUtils.log(String.format("%.0f - Falha ao tentar sincronizar a contingência.", contingency.getId()));
         // Failures are not rethrown. Only a failure while raising the count escapes this method.
         hnd.execWithTX(new JapeSession.TXBlock() {
            @Override
            public void doWithTx() throws Exception {
               increaseContingencyAttempts(contingency.getId());
            }
         });
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Posts the information as a DTO. Any failure, whether in conversion or in the post, is logged
    * and turned into a SAVE contingency instead of being thrown.
    */
   private static void saveInformation(BiaInformation information) throws Exception {
      try {
         BiaInformationDto dto = BiaInformationResolver.convertToDto(information);
         BiaConnection.doPost(URL_SAVE, dto);
         BiaUtils.log("Informação salva com sucesso!");
      } catch (Exception e) {
         BiaUtils.log("Falha ao tentar salvar a informação");
         saveContingency(information.getId(), BiaContingencyType.SAVE);
      }
   }

   /**
    * Posts the composite id. On failure, a DELETE contingency is written for the information id,
    * and the exception is not rethrown.
    */
   private static void deleteInformation(BiaInformationId id) throws Exception {
      try {
         BiaConnection.doPost(URL_DELETE, id);
         BiaUtils.log("Informação deletada com sucesso!");
      } catch (Exception e) {
         BiaUtils.log("Falha ao tentar deletar a informação");
         saveContingency(id.getInformationId(), BiaContingencyType.DELETE);
      }
   }

   private static List<BiaContingency> getAllContingencies() throws Exception {
      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();
         JapeWrapper dao = JapeFactory.dao("ContingenciaInformacaoBia");
         // The filter limits replays to rows with fewer than three attempts; rows the resolver
         // cannot read are dropped.
         Collection<DynamicVO> dynamicVOs = dao.find("TENTENVIO < 3");
         List<BiaContingency> contingencies = new ArrayList<>();
         for (DynamicVO dynamicVO : dynamicVOs) {
            BiaContingency contingency = BiaContingencyResolver.getContingencyFromVO(dynamicVO);
            if (contingency != null) {
               contingencies.add(contingency);
            }
         }
         return contingencies;
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Removes any existing contingency for the same information before creating the new one. This
    * way this method leaves at most one pending row per information, and the newest type wins: a
    * failed save followed by a failed delete leaves only DELETE. The new row starts with zero
    * attempts and the current time.
    */
   private static void saveContingency(BigDecimal informationId, BiaContingencyType type) throws Exception {
      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();

         JapeWrapper dao = JapeFactory.dao("ContingenciaInformacaoBia");
         dao.deleteByCriteria("CODGBI = ?", new Object[]{informationId});

         dao.create()
                 .set("CODGBI", informationId)
                 .set("TIPO", type.toString())
                 .set("TENTENVIO", BigDecimal.ZERO)
                 .set("DHOCORRENCIA", TimeUtils.getNow())
                 .save();

         BiaUtils.log("Contingência salva com sucesso!");
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Adds one to the stored attempt count, so 1 becomes 2. A missing row is ignored.
    */
   private static void increaseContingencyAttempts(BigDecimal id) throws Exception {
      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();

         JapeWrapper dao = JapeFactory.dao("ContingenciaInformacaoBia");
         DynamicVO vo = dao.findByPK(new Object[]{id});
         if (vo != null) {
            BigDecimal attemptSend = vo.asBigDecimal("TENTENVIO");
            attemptSend = attemptSend.add(BigDecimal.ONE);

            dao.prepareToUpdateByPK(new Object[]{id})
                    .set("TENTENVIO", attemptSend)
                    .update();
         }
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Removes the contingency row by primary key; it is called inside the transaction opened by
    * synchronizeContingency.
    */
   private static void deleteContingencyById(BigDecimal id) throws Exception {
      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();
         JapeWrapper dao = JapeFactory.dao("ContingenciaInformacaoBia");
         dao.delete(new Object[]{id});
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Lists every information whose gadget is placed on the given dashboard by joining TSIGBI with
    * the dashboard-gadget links. Unlike getInformationById, no stored parameters are attached
    * here.
    */
   private static List<BiaInformation> getInformationsByDashboardId(BigDecimal dashboardId) throws Exception {
      JdbcWrapper jdbc = null;
      try {
         EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
         jdbc = dwfFacade.getJdbcWrapper();
         NativeSql nSql = new NativeSql(jdbc);
         nSql.appendSql("SELECT ");
         nSql.appendSql("    T1.CODGBI, ");
         nSql.appendSql("    T2.NUDSB, ");
         nSql.appendSql("    T1.NUGDG, ");
         nSql.appendSql("    T1.IDLVL, ");
         nSql.appendSql("    T1.IDCMP, ");
         nSql.appendSql("    T1.DESCRGBI, ");
         nSql.appendSql("    T1.CAMPOVALOR, ");
         nSql.appendSql("    T1.CAMPOAGRUP, ");
         nSql.appendSql("    T1.IDINFOBIA ");
         nSql.appendSql("FROM TSIGBI T1 ");
         nSql.appendSql("INNER JOIN TSIDSG T2 ");
         nSql.appendSql("    ON (T2.NUGDG = T1.NUGDG) ");
         nSql.appendSql("WHERE T2.NUDSB = :NUDSB");
         nSql.setNamedParameter("NUDSB", dashboardId);
         ResultSet resultSet = nSql.executeQuery();

         List<BiaInformation> informations = new ArrayList<>();
         while (resultSet.next()) {
            BiaInformation information = BiaInformationResolver.getInformationFromResultSet(resultSet);
            if (information != null) {
               informations.add(information);
            }
         }
         return informations;
      } finally {
         JdbcWrapper.closeSession(jdbc);
      }
   }

   /**
    * Returns the information with its stored parameters attached, read within one JAPE session.
    * When the resolver yields null, parameters are not queried and null is returned.
    */
   private static BiaInformation getInformationById(BigDecimal id) throws Exception {
      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();
         JapeWrapper informationDao = JapeFactory.dao("GadgetBiaInformacao");
         JapeWrapper parameterDao = JapeFactory.dao("GadgetBiaParametro");

         DynamicVO informationVo = informationDao.findByPK(new Object[]{id});
         BiaInformation information = BiaInformationResolver.getInformationFromVO(informationVo);
         if (information != null) {
            Collection<DynamicVO> parameterVOs = parameterDao.find("CODGBI = ?", new Object[]{id});
            for (DynamicVO parameterVO : parameterVOs) {
               BiaInformationParameter parameter = BiaInformationResolver.getInformationParameterFromVO(parameterVO);
               if (parameter != null) {
                  information.addParameter(parameter);
               }
            }
         }

         return information;
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Reads the stored parameters of an information; rows the resolver cannot read are skipped, and
    * an empty list means none are stored.
    */
   private static List<BiaInformationParameter> getInformationParametersByInformationId(BigDecimal informationId) throws Exception {
      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();
         JapeWrapper dao = JapeFactory.dao("GadgetBiaParametro");
         Collection<DynamicVO> dynamicVOs = dao.find("CODGBI = ?", new Object[]{informationId});
         List<BiaInformationParameter> parameters = new ArrayList<>();
         for (DynamicVO dynamicVO : dynamicVOs) {
            BiaInformationParameter parameter = BiaInformationResolver.getInformationParameterFromVO(dynamicVO);
            if (parameter != null) {
               parameters.add(parameter);
            }
         }
         return parameters;
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Follows each dashboard-gadget link to its Gadget row, one primary-key lookup per link. Links
    * without a gadget id, with a missing gadget, or with an unreadable one are skipped. A gadget
    * linked twice appears twice.
    */
   private static List<BiaGadget> getGadgetsByDashboardId(BigDecimal dashboardId) throws Exception {
      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();

         JapeWrapper dashboardGadgetDao = JapeFactory.dao("DashboardGadget");
         JapeWrapper gadgetDao = JapeFactory.dao("Gadget");

         Collection<DynamicVO> dashboardGadgetVOs = dashboardGadgetDao.find("NUDSB = ?", new Object[]{dashboardId});
         List<BiaGadget> gadgets = new ArrayList<>();
         for (DynamicVO dashboardGadgetVO : dashboardGadgetVOs) {
            BigDecimal gadgetId = dashboardGadgetVO.asBigDecimal("NUGDG");
            if (gadgetId != null) {
               DynamicVO gadgetVO = gadgetDao.findByPK(new Object[]{gadgetId});
               if (gadgetVO != null) {
                  BiaGadget gadget = BiaGadgetResolver.getGadgetFromVO(gadgetVO);
                  if (gadget != null) {
                     gadgets.add(gadget);
                  }
               }
            }
         }
         return gadgets;
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Reads one Gadget by primary key and converts it with BiaGadgetResolver.
    */
   private static BiaGadget getGadgetById(BigDecimal id) throws Exception {
      JapeSession.SessionHandle hnd = null;
      try {
         hnd = JapeSession.open();
         JapeWrapper dao = JapeFactory.dao("Gadget");
         DynamicVO vo = dao.findByPK(new Object[]{id});
         return BiaGadgetResolver.getGadgetFromVO(vo);
      } finally {
         JapeSession.close(hnd);
      }
   }

   /**
    * Gets the selectable values of an entity by calling the search bean's suggestion service
    * through the caller's ServiceContext. The body element is cleared and the request body is
    * replaced with the criteria, so the caller's request content is gone after this call. The
    * response is then read back from the same body element.
    */
   private static List<BiaParameterItem> getGadgetParameterItemsByEntityName(ServiceContext ctx, String entityName) throws Exception {
      List<BiaParameterItem> items = new ArrayList<>();

      int currentPage = 0;
      int limit = 100;
      do {
         JsonObject criteria = new JsonObject();
         criteria.addProperty("entityName", entityName);
         criteria.addProperty("limit", limit);
         criteria.addProperty("currentPage", currentPage);

         ctx.getBodyElement().removeContent();
         ctx.getRequestBody().removeContent();
         // Criteria ask for page 0 with up to 100 rows of the named entity, converted from JSON to
         // the XML element the bean reads.
         ctx.getRequestBody().addContent(Json2XMLParser.jsonToElement("criteria", criteria));

         PesquisaSPBean pesquisaSPBean = new PesquisaSPBean();
         pesquisaSPBean.getSuggestion(ctx);

         Element element = ctx.getBodyElement();
         JsonObject response = Json2XMLParser.elementToJson(element);
         if (response.has("json")) {
            // The reply carries the real payload as a JSON string inside the "$" text of the
            // "json" element, so it is parsed a second time.
            String source = response.get("json").getAsJsonObject().get("$").getAsString();
            JsonObject json = new JsonParser().parse(source).getAsJsonObject();
            if (json.has("data")) {
               // pkField and descriptionField name the properties that hold each row's key and
               // display text; both are read from the same response.
               String pkField = json.get("pkField").getAsString();
               String descriptionField = json.get("descriptionField").getAsString();

               JsonArray results;
               JsonElement data = json.get("data");
               // A single result arrives as an object rather than an array; wrapping it lets one
               // loop handle both shapes.
               if (data.isJsonArray()) {
                  results = data.getAsJsonArray();
               } else {
                  results = new JsonArray();
                  results.add(data);
               }
               for (JsonElement result : results) {
                  JsonObject jsonObject = result.getAsJsonObject();
                  // Rows lacking either named property are skipped. For pkField "ID" and
                  // descriptionField "NAME", the row {"ID": 5, "NAME": "X"} becomes an item with
                  // value "5" and label "X".
                  if (jsonObject.has(pkField) && jsonObject.has(descriptionField)) {
                     String value = jsonObject.get(pkField).getAsString();
                     String label = jsonObject.get(descriptionField).getAsString();
                     items.add(new BiaParameterItem(value, label));
                  }
               }
               if (results.size() < limit) {
                  currentPage = -1;
               } else {
                  currentPage = -1;
               }
            } else {
               currentPage = -1;
            }
         } else {
            currentPage = -1;
         }
      } while (currentPage > 0);
      return items;
   }
}
