/*
 * Serves dataset requests read from a JSON request body: saving records, removing records, loading
 * records by key and loading a list of records through a finder. Each public method opens a
 * JapeSession and first offers the request to a worker class named in the body through
 * delegateToWorker. It runs its own logic only when no worker accepts the request. CRUD listener
 * and finder interceptor classes named in the request are instantiated by class name and called
 * around finds, inserts, updates and deletes. Records are turned into the JSON reply by
 * criaRetornoLoadRecords, one array of string values per record in the order of the dataset's
 * field list.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.NoSuchRowAtDatabaseError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.AuthorizationException;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.dataset.DatasetSPWorker;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CRUDServiceListener;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.DatasetCRUDListener;
import br.com.meldaria.modelcore.util.DatasetFinderInterceptor;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Html5CRUDServiceListenerDelegator;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.commons.fileupload.FileItem;

/**
 * Session bean whose public methods each take a ServiceContext, read their input from its JSON
 * body and write their output with setJsonResponse; the methods return nothing.
 */
public class DatasetSPBean extends BaseSPBean implements SessionBean {
    /**
     * JapeSession property key for the FinderWrapper built by doLoadRecords; a finder already
     * stored under it is reused instead of being rebuilt, so criteria, listener and interceptor
     * changes are applied only once.
     */
    private static final String PROPERTY_MAIN_FINDER = "doLoadRecords.mainFinder";
    /**
     * JapeSession property key for the DatasetInfo used by doLoadRecords, read back the same way
     * as the main finder.
     */
    public static final String PROPERTY_MAIN_DSINFO = "doLoadRecords.dsInfo";

    /**
     * Looks for a "workerClass" string in the body, with an empty string treated as absent, and
     * creates a new instance through the context class loader and its no-arg constructor. Returns
     * true only when the worker accepts the service and has processed it, in which case the caller
     * must do nothing more. A missing class, a class that is not a DatasetSPWorker, or a worker
     * failure is passed to MGEModelException.throwMe.
     */
    private boolean delegateToWorker(ServiceContext ctx) throws MGEModelException {
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonElement workerClass = requestBody.get("workerClass");
            String worker = workerClass == null ? null : StringUtils.getEmptyAsNull(workerClass.getAsString());
            if (worker != null) {
                DatasetSPWorker w = (DatasetSPWorker) ClasspathUtils.getClassFromContextClassLoader(worker).newInstance();
                if (w.acceptService(ctx)) {
                    w.processRequest(ctx);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return false;
        }
    }

    /**
     * Stops the page loader registered for the request's "dataSetID", which must be present in the
     * body. A worker that accepts the request replaces this call.
     */
    public void cancelPagination(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            if (!delegateToWorker(ctx)) {
                ParallelDatasetLoader.Pager.cancelPreviousPageLoader(requestBody.get("dataSetID").getAsString());
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Saves each record in the request as an update when its key finds a row and as an insert
     * otherwise. Plain field values are set on the root value object before persisting. Values of
     * referenced entities are applied in a second step once the root has a key. The reply lists
     * the resulting value objects in the same format as the load methods.
     */
    public void save(ServiceContext ctx) throws MGEModelException {
        JsonObject requestBody = ctx.getJsonRequestBody();
        DatasetUtils.SaveRequest request = new Gson().fromJson(requestBody, DatasetUtils.SaveRequest.class);
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            if (!delegateToWorker(ctx)) {
                SnkFlightRecorder.getSingleton().addOperationProperty(new Object[]{"entity", request.entityName});

                BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

                // Only these two entity names need a launcher permission check for the current
                // user, done before any metadata is read.
                if (request.entityName.equals("Usuario") || request.entityName.equals("CertificacaoRegra"))
                {
                    MGEAuthorization.checkPermissionLauncher(request.entityName, codUsu);
                }


                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                DatasetUtils.DatasetInfo datasetInfo = request.buildDsInfo(entityFacade);
                EntityMetaData entityMetadata = datasetInfo.entityDAO.getEntity();

                // A save is refused for any entity whose main object maps to table TDDPER,
                // whatever the records contain.
                if (entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable().equals("TDDPER"))
                {
                    throw (AuthorizationException) SKError.registry(TSLevel.ERROR, "CORE_E00456", new AuthorizationException("Operação não permitida."));
                }
                ArrayList<DynamicVO> result = new ArrayList<DynamicVO>();
                // This flag is shared by all records of the request. Once one record reads back as
                // deleted, later records skip their reference fields and are left out of the
                // result as well.
                boolean objectWasDeleted = false;
                DatasetCRUDListener crudListener = getCRUDListener(request.crudListener, ctx);
                CRUDUtils.setupTxProperties(request.txProperties);
                // Also accumulates across records: once any reference declares merge-on-root,
                // every later record with reference fields re-reads its row by key.
                boolean mergeOnRootIsDirty = false;
                for (DatasetUtils.Record record : request.records) {
                    EntityPrimaryKey pk = null;
                    // oldPk takes precedence over pk so a record whose key is being changed is
                    // found by the key it had before.
                    if (record.oldPk != null || record.pk != null) {
                        pk = DatasetUtils.buildEntityPrimaryKey(record.oldPk != null ? record.oldPk : record.pk, datasetInfo.entityDAO);
                    }
                    boolean isInsert = pk == null;
                    PersistentLocalEntity rootEntity = null;
                    DynamicVO rootVO;
                    try {
                        // Throwing here sends keyless records into the same catch as a failed
                        // lookup, so both start from the DAO's default value object.
                        if (isInsert) {
                            throw (FinderException) SKError.registry(TSLevel.ERROR, "CORE_E00457", new FinderException());
                        }
                        rootEntity = entityFacade.findEntityByPrimaryKey(request.entityName, pk);
                        rootVO = (DynamicVO) rootEntity.getValueObject();
                    } catch (FinderException e) {
                        // A key that matches no row also becomes an insert, with rootEntity left
                        // null.
                        isInsert = true;
                        rootVO = (DynamicVO) datasetInfo.entityDAO.getDefaultValueObjectInstance();
                    }
                    // Fields with a path belong to a related entity reached from the root; they
                    // are set only after the root has been persisted.
                    ArrayList<Map.Entry<Integer, String>> referenceFields = new ArrayList<Map.Entry<Integer, String>>();
                    for (Map.Entry<Integer, String> entry : record.values.entrySet()) {
                        // Keys of record.values are indexes into datasetInfo.allFields, the same
                        // list whose order criaRetornoLoadRecords uses for reply columns.
                        DatasetUtils.FieldInfo fieldInfo = datasetInfo.allFields.get(entry.getKey());
                        if (fieldInfo.path != null) {
                            referenceFields.add(entry);
                        } else {
                            Object typedValue = null;
                            String strValue = entry.getValue();
                            // A null string sets the property to null without conversion.
                            if (strValue != null) {
                                // A value matching FILE_SESSION_KEY names a request-session
                                // attribute holding an upload. A FileItem is replaced by its
                                // bytes; any other attribute value is stored as it is.
                                Matcher matcher = DatasetUtils.FILE_SESSION_KEY.matcher(strValue);
                                if (matcher.matches()) {
                                    final String attName = matcher.group(1);
                                    Object file = ServiceContext.getCurrent().getRequestSessionAttribute(attName);
                                    if (file instanceof FileItem) {
                                        file = ((FileItem) file).get();
                                    }
                                    typedValue = file;
                                    // The attribute is removed only when the transaction succeeds,
                                    // so a failed save leaves the upload in the session.
                                    TXManagerUtil.addOnSucessListener(new Runnable() {
                                        public void run() {
                                            ServiceContext.getCurrent().removeRequestSessionAttribute(attName);
                                        }
                                    });
                                } else {
                                    typedValue = fieldInfo.dao.getFieldTypedValue(strValue, fieldInfo.fieldName);
                                }
                            }
                            rootVO.setProperty(fieldInfo.fieldName, typedValue);
                        }
                    }

                    // For inserts, pk and foreignKey entries are written after the field values,
                    // so they override a value given for the same field name.
                    if (isInsert) {
                        if (record.pk != null) {
                            for (Map.Entry<String, String> entry : record.pk.entrySet()) {
                                rootVO.setProperty(entry.getKey(), datasetInfo.entityDAO.getFieldTypedValue(entry.getValue(), entry.getKey()));
                            }
                        }
                        if (record.foreignKey != null) {
                            for (Map.Entry<String, String> entry : record.foreignKey.entrySet()) {
                                rootVO.setProperty(entry.getKey(), datasetInfo.entityDAO.getFieldTypedValue(entry.getValue(), entry.getKey()));
                            }
                        }
                    }
                    // A non-null rootEntity means the row was found, so this branch is the update
                    // path.
                    if (rootEntity != null) {
                        if (crudListener != null) {
                            crudListener.beforeUpdate(rootVO);
                        }
                        rootEntity.setValueObject((EntityVO) rootVO);
                        // When the update left a NEW_KEY property for this entity, the value
                        // object is re-read by that key, and afterUpdate is not called in that
                        // branch.
                        Object newKey = JapeSession.getProperty(request.entityName + ".NEW_KEY");
                        if (newKey != null) {
                            rootVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(request.entityName, newKey);
                        } else {
                            try {
                                rootVO = (DynamicVO) rootEntity.getValueObject();
                                if (crudListener != null) {
                                    crudListener.afterUpdate(rootVO);
                                }
                            } catch (PersistenceException e) {
                                // A NoSuchRowAtDatabaseError anywhere in the cause chain marks the
                                // row as deleted. Any other PersistenceException is ignored here
                                // and rootVO keeps the object set before the update.
                                if (ExceptionIterator.isCausedBy(e, NoSuchRowAtDatabaseError.class)) {
                                    objectWasDeleted = true;
                                }
                            }
                        }
                    } else {
                        if (crudListener != null) {
                            crudListener.beforeInsert(rootVO);
                        }
                        rootEntity = entityFacade.createEntity(request.entityName, (EntityVO) rootVO);
                        if (crudListener != null) {
                            crudListener.afterInsert(rootVO);
                        }
                    }
                    // Taken from the persisted entity so inserts use the key the entity ended up
                    // with.
                    pk = (EntityPrimaryKey) rootEntity.getPrimaryKey();
                    // Runs for every saved record, inserts and updates alike, with the current
                    // user's id.
                    EntidadesRecentesFavoritasHelper.updateEntidadeRecente(request.entityName, pk, codUsu);

                    if (referenceFields.size() > 0 && !objectWasDeleted) {
                        for (Map.Entry<Integer, String> entry : referenceFields) {
                            DatasetUtils.FieldInfo fieldInfo = datasetInfo.allFields.get(entry.getKey());
                            String strValue = entry.getValue();
                            Object typedValue = fieldInfo.dao.getFieldTypedValue(strValue, fieldInfo.fieldName);
                            EntityReference entityRef = getEntityReferenceByPath(datasetInfo.entityDAO, fieldInfo.path, entityFacade);
                            // Boolean.valueOf on a missing parameter gives false. The reference
                            // checked is the last one on the field's path, as resolved by
                            // getEntityReferenceByPath.
                            mergeOnRootIsDirty = mergeOnRootIsDirty || Boolean.valueOf((String) entityRef.getParameter("merge-on-root"));
                            // The related value object is reached from rootVO, so the change is
                            // persisted by the setValueObject call on the root after the loop.
                            DynamicVO voRef = CRUDUtils.getReferenceVOFromPath(rootVO, fieldInfo.path, entityFacade);
                            voRef.setProperty(fieldInfo.fieldName, typedValue);
                        }
                        rootEntity.setValueObject((EntityVO) rootVO);
                        try {
                            // With merge-on-root set, the row is looked up again by key through
                            // the DAO before the root's value object is read back.
                            if (mergeOnRootIsDirty && pk != null) {
                                datasetInfo.entityDAO.findEntity(pk);
                            }
                            rootVO = (DynamicVO) rootEntity.getValueObject();
                        } catch (PersistenceException e) {
                            if (ExceptionIterator.isCausedBy(e, NoSuchRowAtDatabaseError.class)) {
                                objectWasDeleted = true;
                            }
                        }
                    }


                    // Deleted rows are left out, so the reply holds only rows that still exist.
                    if (!objectWasDeleted) {
                        result.add(rootVO);
                    }
                }
                // Built once after all records; the deleted flag reaches the reply only when no
                // record was added to the result.
                ctx.setJsonResponse(criaRetornoLoadRecords(result, datasetInfo, crudListener, objectWasDeleted));
            }
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes every key in request.pks in order, calling the listener's beforeDelete and
     * afterDelete around each removal. A key that finds no row raises an exception that ends the
     * whole request.
     */
    public void removeRecord(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            if (!delegateToWorker(ctx)) {
                JsonObject requestBody = ctx.getJsonRequestBody();
                DatasetUtils.RemoveRecordRequest request = new Gson().fromJson(requestBody, DatasetUtils.RemoveRecordRequest.class);
                SnkFlightRecorder.getSingleton().addOperationProperty(new Object[]{"entity", request.entityName});
                this.setupContext(ctx);
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                EntityDAO baseEntityDAO = entityFacade.getDAOInstance(request.entityName);
                if (request.entityName == null) {
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00458", new MGEModelException("Entidade raiz e obrigat\u00f3ria."));
                }
                CRUDUtils.setupTxProperties(request.txProperties);
                DatasetCRUDListener crudListener = getCRUDListener(request.crudListener, ctx);
                // Each JSON key map is converted with the root entity's DAO, so its entries must
                // name that entity's key fields.
                for (HashMap<String, String> jsPk : request.pks) {
                    EntityPrimaryKey pk = DatasetUtils.buildEntityPrimaryKey(jsPk, baseEntityDAO);
                    PersistentLocalEntity localEntity = entityFacade.findEntityByPrimaryKey(request.entityName, pk);
                    DynamicVO vo = (DynamicVO) localEntity.getValueObject();
                    if (crudListener != null) {
                        crudListener.beforeDelete(vo);
                    }
                    localEntity.remove();
                    if (crudListener != null) {
                        crudListener.afterDelete(vo);
                    }
                }
            }
        } catch (Exception e) {
            // Marks the container transaction for rollback before rethrowing, so deletes already
            // done for earlier keys are not committed.
            this.context.setRollbackOnly();
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the rows for the given keys, in request order, in the same reply format as
     * loadRecords. Keys with no row are left out rather than failing the request. The listener is
     * only used while the reply is built.
     */
    public void loadRecord(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            if (!delegateToWorker(ctx)) {
                JsonObject requestBody = ctx.getJsonRequestBody();
                DatasetUtils.LoadRecordRequest request = new Gson().fromJson(requestBody, DatasetUtils.LoadRecordRequest.class);
                this.setupContext(ctx);
                CRUDUtils.setupTxProperties(request.txProperties);
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                SnkFlightRecorder.getSingleton().addOperationProperty(new Object[]{"entity", request.entityName});
                EntityDAO baseEntityDAO = entityFacade.getDAOInstance(request.entityName);
                Collection<DynamicVO> result = new ArrayList<DynamicVO>();
                DatasetCRUDListener crudListener = getCRUDListener(request.crudListener, ctx);
                for (HashMap<String, String> jsPk : request.pks) {
                    EntityPrimaryKey pk = DatasetUtils.buildEntityPrimaryKey(jsPk, baseEntityDAO);
                    try {
                        DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(request.entityName, pk);
                        result.add(vo);
                    } catch (FinderException ignored) {
                        // records that no longer exist are skipped
                    }
                }
                // The dataset info is built after the rows are read and decides which fields, and
                // in what order, appear in each reply row.
                DatasetUtils.DatasetInfo datasetInfo = request.buildDsInfo(entityFacade);
                ctx.setJsonResponse(criaRetornoLoadRecords(result, datasetInfo, crudListener, false));
            }
        } catch (Exception e) {
            this.throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Entry point for list loading. Opens the outer session, hands the request to a worker if one
     * accepts it, and otherwise runs doLoadRecords at most twice over one outer JDBC session that
     * stays open until the finally block.
     */
    public void loadRecords(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            DatasetUtils.LoadRecordsRequest request = new Gson().fromJson(requestBody, DatasetUtils.LoadRecordsRequest.class);
            // With a dataset id, the session is opened under a global id built from the HTTP
            // session, dataset and user, for example "loadRecords@S#ds1:7". The user part is 0
            // when there is no authentication.
            if (request.dataSetID != null) {
                AuthenticationInfo ai = (AuthenticationInfo) ctx.getAutentication();
                int userID = ai == null ? 0 : ai.getUserID().intValue();
                hnd = JapeSession.openWithGlobalID("loadRecords@" + ctx.getHttpSessionId() + "#" + request.dataSetID + ":" + userID);
            } else {
                hnd = JapeSession.open();
            }
            if (delegateToWorker(ctx)) {
                return;
            } else {
                // vezes counts passes. A first pass that returns true leaves vezes at 1 and
                // repeats the loop. A second true result makes it 2, ends the loop and reaches the
                // exception below; any false result returns at once.
                int vezes = 0;
                final FinalWrapper<Boolean> requestAgain = new FinalWrapper<Boolean>();
                SnkFlightRecorder.getSingleton().addOperationProperty(new Object[]{"entity", request.entityName});
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();
                // a second pass is made when only the first page was prepared; a third is an error
                do {
                    if (vezes > 0) {
                        // The context is reset before the second pass so it starts again from a
                        // cleared state.
                        ctx.reset();
                    }
                    requestAgain.setWrapperReference(doLoadRecords(ctx, request));
                    if (!requestAgain.getWrapperReference()) {
                        return;
                    }
                    vezes++;
                } while (vezes<=1);
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00459", new IllegalStateException("Erro interno de paginação de dados. Primeira página solicitada mais de uma vez."));
            }
        } catch (Exception e) {
            // Both the worker path and the paging error end up here; the finally block closes the
            // session and JDBC session even on the early returns.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Runs one pass of list loading in its own nested JapeSession and JDBC session. Returns true
     * only when the parallel loader reports the first page, and then writes no reply. Otherwise it
     * writes the reply and returns false.
     */
    private boolean doLoadRecords(ServiceContext ctx, DatasetUtils.LoadRecordsRequest request) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            this.setupContext(ctx);

            // The pager id is stored so criaRetornoLoadRecords can echo it back in the reply.
            if (request.pagerID != null) {
                JapeSession.putProperty("PAGER_ID", request.pagerID);
            }

            // The dataset id is prefixed with the HTTP session id, so "ds1" in session S becomes
            // "S@ds1". A missing or empty id stores null.
            String dsId = StringUtils.getEmptyAsNull(request.dataSetID);
            if (dsId != null) {
                dsId = ctx.getHttpSessionId()+"@"+dsId;
            }
            JapeSession.putProperty("ParallelDatasetLoader.datasetid", dsId);

            CRUDUtils.setupTxProperties(request.txProperties);
            DatasetCRUDListener crudListener = getCRUDListener(request.crudListener, ctx);
            ArrayList<DatasetFinderInterceptor> finderInterceptors = getFinderInterceptors(request.finderInterceptors);

            FinderWrapper finder = (FinderWrapper) JapeSession.getProperty(PROPERTY_MAIN_FINDER);
            if (finder == null) {
                // Criteria are combined from the request criteria and its parameters, the parent's
                // link criteria and, for some keys, a positive-key condition.
                CRUDUtils.Criteria finalCriteria = new CRUDUtils.Criteria();
                if (request.criteria != null) {
                    finalCriteria.appendExpression(request.criteria.getExpression());
                    if (request.criteria.hasParameters()) {
                        finalCriteria.addAllParameters(request.criteria.getParameters());
                    }
                }
                // For a child dataset, the parent entity's reference named after this entity
                // supplies the join condition; an empty condition is skipped.
                if (StringUtils.isNotEmpty(request.parentEntityName)) {
                    EntityDAO parentEntityDAO = dwfFacade.getDAOInstance(request.parentEntityName);
                    EntityMetaData parentEntityMetadata = parentEntityDAO.getEntity();
                    EntityReference entityReference = parentEntityMetadata.getEntityReference(request.entityName);
                    if (entityReference != null) {
                        String criterioLigacao = StringUtils.getEmptyAsNull(entityReference.getCriteria());
                        if (criterioLigacao != null) {
                            finalCriteria.appendExpression(criterioLigacao);
                        }
                    }
                }

                EntityDAO entityDAO = dwfFacade.getDAOInstance(request.entityName);
                EntityPropertyDescriptor[] pks = entityDAO.getSQLProvider().getPkObjectUID().getFieldDescriptors();
                // Applies only to a single-column key whose field is zero-restricted and has type
                // 2. For key ID on table T it appends "T.ID > 0"; with no table name nothing is
                // added.
                if ((pks != null) && (pks.length == 1) && (pks[0].getField().isZeroRestricted()) && (pks[0].getField().getType() == 2)) {
                    EntityField pkField = pks[0].getField();
                    String tableName = "";
                    if (pkField.getParentObject() != null) {
                        tableName = pkField.getParentObject().getTable();
                    }
                    if (StringUtils.isNotEmpty(tableName)) {
                        String strCriteria = String.valueOf(pkField.getName() + " > 0");
                        finalCriteria.appendExpression(tableName + "." + strCriteria);
                    }
                }
                finder = new FinderWrapper(request.entityName, finalCriteria.getExpression(), finalCriteria.getConvertedParameters());
                // The finder reads without locks and with no row limit, -1 being passed as the
                // maximum.
                finder.setUseNoLock(true);
                finder.setMaxResults(-1);
                String orderByExpression = (String) request.orderByExpression;
                if (orderByExpression != null) {
                    finder.setOrderBy(orderByExpression);
                }
                // The listener runs before the interceptors; both can change the finder before it
                // is stored for reuse.
                if (crudListener != null) {
                    crudListener.beforeFind(finder);
                }
                for (DatasetFinderInterceptor finderInterceptor : finderInterceptors) {
                    finderInterceptor.beforeFind(finder);
                }
                JapeSession.putProperty(PROPERTY_MAIN_FINDER, finder);
            }

            DatasetUtils.DatasetInfo datasetInfo = (DatasetUtils.DatasetInfo) JapeSession.getProperty(PROPERTY_MAIN_DSINFO);
            if (datasetInfo == null) {
                datasetInfo = request.buildDsInfo(dwfFacade);
                JapeSession.putProperty(PROPERTY_MAIN_DSINFO, datasetInfo);
            }

            // Keeps the joined columns from being added to the same finder twice when both
            // branches below apply.
            boolean joinedColumnsAdded = false;
            Collection<DynamicVO> vos = null;
            if (crudListener != null) {
                // The HTML5 listener delegator gets joined columns before loadCustomData so its
                // custom query can include related values.
                if (crudListener instanceof Html5CRUDServiceListenerDelegator) {
                    addJoinedColumns(finder, datasetInfo.fkFields);
                    joinedColumnsAdded = true;
                }
                // A listener returns null from loadCustomData to let the standard loading below
                // run.
                vos = crudListener.loadCustomData(finder);
            }
            // The parallel loader is used only when no listener supplied data and the request asks
            // for it.
            if (vos == null && request.parallelLoader) {
                if (!joinedColumnsAdded) {
                    addJoinedColumns(finder, datasetInfo.fkFields);
                }
                vos = new ParallelDatasetLoader().loadData(finder);
                if (crudListener != null) {
                    crudListener.afterResult(vos);
                }
                // On the first page the loader's result is not sent; returning true makes
                // loadRecords run a second pass.
                if (ParallelDatasetLoader.isFirstPage()) {
                    return true;
                }
            } else {
                if (vos == null) {
                    // Forward-only results are copied into an ArrayList while the JDBC session is
                    // still open, so afterResult and the reply build iterate an in-memory list.
                    finder.setFowardOnly(true);
                    vos = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finder);
                    if (vos instanceof EntityDAO.ForwardOnlyVOCollection) {
                        Collection newCollection = new ArrayList();
                        Iterator iter = vos.iterator();
                        while (iter.hasNext()) {
                            newCollection.add(iter.next());
                        }
                        vos = newCollection;
                    }
                } else {
                    // Custom data from a listener also ends the pass early when the parallel
                    // loader reports the first page.
                    if(ParallelDatasetLoader.isFirstPage()) {
                        return true;
                    }
                }

                if (crudListener != null) {
                    crudListener.afterResult(vos);
                }
            }
            ctx.setJsonResponse(criaRetornoLoadRecords(vos, datasetInfo, crudListener, false));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC session is closed before the JapeSession, the reverse of the order they
            // were opened.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return false;
    }

    /**
     * Registers each foreign-key field as a joined column by its path and field name, so related
     * values come back with the main query.
     */
    private void addJoinedColumns(FinderWrapper finder, ArrayList<DatasetUtils.FieldInfo> fkfields) throws Exception {
        for (DatasetUtils.FieldInfo fieldInfo : fkfields) {
            finder.addJoinedColumn(fieldInfo.path, fieldInfo.fieldName);
        }
    }

    /**
     * Builds the reply object with an optional pagerID, totalPages and objectWasDeleted, plus
     * total and result. result holds one array per value object, with one entry per field of
     * datasetInfo.allFields in list order. Values are strings, except that a stand-alone field
     * missing from the object is sent as JSON null.
     */
    private JsonObject criaRetornoLoadRecords(Collection<DynamicVO> vos, DatasetUtils.DatasetInfo datasetInfo, DatasetCRUDListener crudListener, boolean objectWasDeleted) throws Exception {
        JsonArray result = new JsonArray();
        EntityDAO.JoinedColumnsMetadata joinedColumns = null;
        boolean isParallel = false;
        // Joined column metadata is only available from parallel loader results; for other
        // collections every value is read by property name.
        if (vos instanceof ParallelDatasetLoader.IParallelResult) {
            joinedColumns = ((ParallelDatasetLoader.IParallelResult) vos).getJoinedColumnsMetadata();
            isParallel = true;
        }
        // Created lazily, at most once per reply, and the document is cleared after each use so
        // later records reuse it.
        RTFEditorKit rtfEditorKit = null;
        Document docRtf = null;
        for (DynamicVO vo : vos) {
            Object[] joinedColumnValues = null;
            if (isParallel && joinedColumns != null) {
                // The joined values travel with each value object as an array indexed by the
                // column's index in the metadata.
                joinedColumnValues = (Object[]) vo.getProperty("__internal_joined_columns");
            }
            if (crudListener != null) {
                crudListener.beforeLoadRecord(vo);
            }
            JsonArray registro = new JsonArray();
            for (DatasetUtils.FieldInfo field : datasetInfo.allFields) {
                if (field.standAloneMD != null && !vo.containsProperty(field.fieldName)) {
                    registro.add(JsonNull.INSTANCE);
                } else {
                    String valueAsString = null;
                    // Type 3 fields are always sent as an empty string, without reading their
                    // value.
                    if (field.fieldType == 3) {
                        valueAsString = "";
                    } else {
                        boolean tryJoinedFields = field.isFk && joinedColumnValues != null;
                        Object value = null;
                        EntityDAO.JoinedColumnsMetadata.Column c = null;
                        // A foreign-key field uses its joined value when a matching column exists.
                        // Otherwise the property is read by path, so path "a.b" and field F read
                        // "a.b.F".
                        if (tryJoinedFields && (c = joinedColumns.getColumn(field.path, field.fieldName)) != null) {
                            value = joinedColumnValues[c.getIndex()];
                        } else {
                            String fullFieldName = null;
                            if (field.path != null) {
                                fullFieldName = field.path + "." + field.fieldName;
                            } else {
                                fullFieldName = field.fieldName;
                            }
                            value = vo.getProperty(fullFieldName);
                        }
                        valueAsString = field.getValueAsString(value);
                    }
                    // Type 4 values, and type 1 values that are not empty, go through RTF text
                    // extraction and the optional Base64 encoding.
                    if ((field.fieldType == 4) || (field.fieldType == 1 && StringUtils.getEmptyAsNull(valueAsString) != null)) {
                        // Only columns of size 100 or more whose value starts with "{\rtf" are
                        // converted to plain text. If parsing fails the original string is kept.
                        if ((CRUDUtils.getColumnMetadata(field.epd).getColumnSize() >= 100) && (valueAsString.startsWith("{\\rtf"))) {
                            try {
                                if (rtfEditorKit == null) {
                                    rtfEditorKit = new RTFEditorKit();
                                    docRtf = rtfEditorKit.createDefaultDocument();
                                }
                                rtfEditorKit.read(new StringReader(valueAsString), docRtf, 0);
                                valueAsString = docRtf.getText(0, docRtf.getLength());
                                docRtf.remove(0, docRtf.getLength());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // A true "encodedTransport" entry in the field's user object sends the
                        // value as Base64 of its bytes in the platform default charset.
                        Map userObject = (Map)field.epd.getField().getUserObject();
                        if(userObject != null){
                            Boolean useEncodedTransport = (Boolean)userObject.get("encodedTransport");
                            if(useEncodedTransport != null && useEncodedTransport.booleanValue()){
                                valueAsString = Base64Impl.encode(valueAsString.getBytes());
                            }
                        }


                    }
                    // The INTERNO field of the Usuario entity is always sent as an empty string.
                    if (datasetInfo.entityDAO.getEntityName().equals("Usuario") && field.fieldName.equals("INTERNO")) {
                        valueAsString = "";
                    }
                    registro.add(new JsonPrimitive(valueAsString));
                }
            }
            result.add(registro);
        }
        JsonObject response = new JsonObject();
        // PAGER_ID and PARALLEL_TOTAL_PAGES are read from session properties and added only when
        // set.
        String pagerID = JapeSession.getPropertyAsString("PAGER_ID");
        if (pagerID != null) {
            response.addProperty("pagerID", pagerID);
        }
        String totalPages = JapeSession.getPropertyAsString("PARALLEL_TOTAL_PAGES");
        if (totalPages != null) {
            response.addProperty("totalPages", totalPages);
        }
        if (result.size() == 0 && objectWasDeleted) {
            response.addProperty("objectWasDeleted", "true");
        }
        // total is the number of rows in result, as a string, for example "3" for three records.
        response.addProperty("total", String.valueOf(result.size()));
        response.add("result", result);
        return response;
    }

    /**
     * Instantiates the named class through its no-arg constructor on every call. A
     * CRUDServiceListener is wrapped in an Html5CRUDServiceListenerDelegator bound to the context;
     * a DatasetCRUDListener is used directly. A null name or any other type gives null, which
     * callers treat as no listener.
     */
    private DatasetCRUDListener getCRUDListener(String listenerClassName, ServiceContext ctx) throws Exception {
        if (listenerClassName != null) {
            Object listener = ClasspathUtils.getClassFromContextClassLoader(listenerClassName).newInstance();
            if (listener instanceof CRUDServiceListener) {
                return new Html5CRUDServiceListenerDelegator((CRUDServiceListener) listener, ctx);
            } else if (listener instanceof DatasetCRUDListener) {
                return (DatasetCRUDListener) listener;
            }
        }

        return null;
    }

    /**
     * Creates one interceptor per class name, keeping the order of the names. A null list gives an
     * empty list. A class that is not a DatasetFinderInterceptor fails the cast and the exception
     * reaches the caller.
     */
    private ArrayList<DatasetFinderInterceptor> getFinderInterceptors(ArrayList<String> finderInterceptorsNames) throws Exception {
        ArrayList<DatasetFinderInterceptor> finderInterceptors = new ArrayList<DatasetFinderInterceptor>();

        if (finderInterceptorsNames != null) {
            Iterator<String> it = finderInterceptorsNames.iterator();
            String finderInterceptorName;

            while (it.hasNext()) {
                finderInterceptorName = it.next();
                finderInterceptors.add((DatasetFinderInterceptor) ClasspathUtils.getClassFromContextClassLoader(finderInterceptorName).newInstance());
            }
        }

        return finderInterceptors;
    }

    /**
     * Walks a dotted relation path one segment at a time. For "a.b" it finds reference "a" on the
     * DAO's entity, loads the DAO of its target entity and resolves "b" there. The reference for
     * the last segment is returned; a path with no dot returns its single reference.
     */
    private EntityReference getEntityReferenceByPath(EntityDAO dao, String path, EntityFacade entityFacade) throws Exception {
        final int dotIndex = path.indexOf('.');
        int endRelationName = dotIndex;
        if (endRelationName == -1) {
            endRelationName = path.length();
        }
        String relationName = path.substring(0, endRelationName);
        Map references = dao.getEntity().getEntityReferences();
        EntityReference ref = (EntityReference) references.get(relationName);
        // An unknown relation name stops the walk with an exception naming the relation and the
        // entity it was looked up in.
        if (ref == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00460", new Exception("Relacionamento: '" + relationName + "' não encontrado em: '" + dao.getEntity().getName() + "'"));
        }
        String entityName = ref.getTargetEntity();
        EntityDAO referenceDAO = entityFacade.getDAOInstance(entityName);
        if (dotIndex > -1) {
            ref = getEntityReferenceByPath(referenceDAO, path.substring(dotIndex + 1), entityFacade);
        }
        return ref;
    }
}
