/*
 * Serves dataset requests from a web client: saving, removing and loading entity records, loading
 * row metadata, and building a parent/child tree as XML. Each public entry point opens a
 * JapeSession and first offers the request to an optional worker class named in the JSON body
 * through delegateToWorker, running its own logic only when no worker accepted it. JDBC wrappers
 * and sessions are closed in finally blocks. save turns string field values, including file-upload
 * commands that point at request-session attributes, into typed values, then inserts or updates
 * through the entity facade, with CRUD listeners called around each step. loadRecords builds a
 * finder once per Jape session, caches it with the dataset info as session properties, and may run
 * doLoadRecords a second time when the parallel loader reports a first page.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.NoSuchRowAtDatabaseError;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAO.ForwardOnlyVOCollection;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.AuthorizationException;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.auth.ValidadorAcessosCrud;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.dataset.DatasetSPWorker;
import br.com.meldaria.modelcore.flow.utils.TelaNativaFlowEvent;
import br.com.meldaria.modelcore.flow.utils.TelaNativaFlowUtil;
import br.com.meldaria.modelcore.helper.EntidadesRecentesFavoritasHelper;
import br.com.meldaria.modelcore.helper.PersistenceLogsLoadRecordsHelper;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.rowmetadata.RowMetadataProvider;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CRUDServiceListener;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.DatasetCRUDListener;
import br.com.meldaria.modelcore.util.DatasetFinderInterceptor;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.DatasetUtils.InformacoesAnexo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FileUtil;
import br.com.meldaria.modelcore.util.Html5CRUDServiceListenerDelegator;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.jdom.Element;

public class DatasetSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Separators used in save to split the payload of a multi-file command. A plain command is
	 * split on SEPARATOR_SESSION_KEY and a link command on SEPARATOR_LINK; in both cases parts[1]
	 * carries the session key, link data or internal file name. The link data is then split on
	 * SEPARATOR_PARAM_LINK into a display name and the link address.
	 */
	private static final String SEPARATOR_SESSION_KEY = "=";
	private static final String SEPARATOR_LINK = "=\u00a7\u00a7";
	private static final String SEPARATOR_PARAM_LINK = "\u00a7\u00a7";

	/**
	 * A multi-file payload that starts with this prefix is handled as a link entry instead of an
	 * uploaded file.
	 */
	private static final String LINK = "link";
	private static final String REMOVE = "remove";
	private static final String SAVE = "save";

	/**
	 * Jape session property keys under which doLoadRecords stores the built finder and the dataset
	 * info, so a later call within the same session reuses them instead of building them again.
	 */
	private static final String PROPERTY_MAIN_FINDER = "doLoadRecords.mainFinder";
	public static final String PROPERTY_MAIN_DSINFO = "doLoadRecords.dsInfo";

	/**
	 * Resource ID for which the parameter mgecom.desabilitar.paginacao turns off the parallel
	 * loader in loadRecords.
	 */
	private static final String RESOURCEID_PORTAIS = "br.com.meldaria.mgecom.mov.selecaodedocumento";
	
	// para o metodo getParametrosComoEstrutura
    private boolean verifyUltimoPai = false;

	/**
	 * Reads "workerClass" from the JSON body and, when present, creates it through the context
	 * class loader with its no-arg constructor. Returns true only when the worker accepts the
	 * request and has processed it; the caller then skips its own handling. A missing worker, or
	 * one that declines, gives false. A missing class, a class that is not a DatasetSPWorker, or a
	 * failure inside the worker is passed to MGEModelException.throwMe.
	 */
	private boolean delegateToWorker(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonElement workerClass = requestBody.get("workerClass");
			// getEmptyAsNull makes an empty "workerClass" string count as no worker.
			String worker = workerClass == null ? null : StringUtils.getEmptyAsNull(workerClass.getAsString());

			if (worker == null) {
				return false;
			}

			DatasetSPWorker workerInstance = (DatasetSPWorker) ClasspathUtils.getClassFromContextClassLoader(worker)
					.newInstance();

			if (!workerInstance.acceptService(ctx)) {
				return false;
			}

			workerInstance.processRequest(ctx);
			return true;
		} catch (Exception e) {
			MGEModelException.throwMe(e);

			return false;
		}
	}

	/**
	 * Stops the loader of the previous page for the dataset named by "dataSetID", unless a worker
	 * takes the request. The Jape session is open during the call and closed in finally.
	 */
	public void cancelPagination(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			if (!delegateToWorker(ctx)) {
				ParallelDatasetLoader.Pager.cancelPreviousPageLoader(requestBody.get("dataSetID").getAsString());

			}

		}
		finally {
			JapeSession.close(hnd);
		}
	}

	public void save(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();
		// The body is mapped onto SaveRequest before any session is opened. The entity name, the
		// records, the listener class name and the transaction properties all come from this
		// object.
		DatasetUtils.SaveRequest request = new Gson().fromJson(requestBody, DatasetUtils.SaveRequest.class);
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			if (!delegateToWorker(ctx)) {
				// Tags the current operation on the flight recorder with the entity name, for
				// monitoring.
				SnkFlightRecorder.getSingleton().addOperationProperty(new Object[] { "entity", request.entityName });

				BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

				// These two entities need an extra launcher permission check for the current user,
				// in addition to the screen and save checks that apply to every entity.
				if (request.entityName.equals("Usuario")
						|| request.entityName.equals("CertificacaoRegra")) {
					MGEAuthorization.checkPermissionLauncher(request.entityName, codUsu);
				}
				ValidadorAcessosCrud.checkPermissionTela(request.entityName);
				ValidadorAcessosCrud.checkSaveAcess(request.entityName);

				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();

				// buildDsInfo resolves the entity DAO and the field list. The integer keys in each
				// record's values map are positions in datasetInfo.allFields.
				DatasetUtils.DatasetInfo datasetInfo = request.buildDsInfo(entityFacade);
				EntityMetaData entityMetadata = datasetInfo.entityDAO.getEntity();
				// Saving to an entity whose main object maps to table TDDPER is refused with an
				// authorization error registered under CORE_E00456, before any record is touched.
				if (entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable().equals("TDDPER")) {
					throw (AuthorizationException) SKError.registry(TSLevel.ERROR, "CORE_E00456",
							new AuthorizationException("Opera\u00e7\u00e3o n\u00e3o permitida."));
				}

				ArrayList<DynamicVO> result = new ArrayList();
				boolean objectWasDeleted = false;
				DatasetCRUDListener crudListener = this.getCRUDListener(request.crudListener, ctx);
				CRUDUtils.setupTxProperties(request.txProperties);
				boolean mergeOnRootIsDirty = false;

				for (DatasetUtils.Record record : request.records) {
					EntityPrimaryKey pk = null;
					// oldPk is preferred over pk, so a record whose key is being changed is looked
					// up by its previous key.
					if (record.oldPk != null || record.pk != null) {
						pk = DatasetUtils.buildEntityPrimaryKey(record.oldPk != null ? record.oldPk : record.pk,
								datasetInfo.entityDAO);
					}

					// With no key the code throws a FinderException into its own catch, so a new
					// record and a key with no matching row both end on the same insert path with
					// a default VO. Example: a record whose pk no longer exists makes
					// findEntityByPrimaryKey throw, and the record is inserted.
					boolean isInsert = pk == null;
					PersistentLocalEntity rootEntity = null;
					DynamicVO rootVO;
					try {
						if (isInsert) {
							throw (FinderException) SKError.registry(TSLevel.ERROR, "CORE_E00457",
									new FinderException());
						}

						rootEntity = entityFacade.findEntityByPrimaryKey(request.entityName, pk);
						rootVO = (DynamicVO) rootEntity.getValueObject();
					} catch (FinderException e) {
						isInsert = true;
						rootVO = (DynamicVO) datasetInfo.entityDAO.getDefaultValueObjectInstance();
					}

					Map<String, Object> entityKeyMap = new HashMap<String, Object>();
					Set<String> blobToCopy = new HashSet<String>();
					Set<String> fileMultiCopy = new HashSet<String>();

					// When the session marks a record copy, file fields of type 3 are collected by
					// tipoApresentacao: "A" goes to blobToCopy and "M" to fileMultiCopy. The
					// source record's key values are read from the session properties
					// "copied.record.pk.field:<name>", so its attachments can be copied after
					// commit.
					if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {

						for (DatasetUtils.FieldInfo field : datasetInfo.allFields) {
							if (field != null && field.epd != null) {
								EntityField entityField = (EntityField) field.epd.getField();
								if (entityField.getType() == 3) {
									if ("A".equals(((Map) entityField.getUserObject()).get("tipoApresentacao"))) {
										blobToCopy.add(field.fieldName);
									} else if ("M".equals(((Map) entityField.getUserObject()).get("tipoApresentacao"))) {
										fileMultiCopy.add(field.fieldName);
									}

								}
							}

						}

						EntityKey entityKey = datasetInfo.entityDAO.getEntity().getEntityKey();
						for (EntityKeyMember member : entityKey.getMembers()) {
							String name = member.getFieldName();
							entityKeyMap.put(name, JapeSession.getProperty("copied.record.pk.field:" + name));
						}
					}

					// Fields with a path belong to a referenced entity. They are held back until
					// the root entity has been written and are then set through the reference VO.
					ArrayList<Entry<Integer, String>> referenceFields = new ArrayList();

					for (Entry<Integer, String> entry : record.values.entrySet()) {
						DatasetUtils.FieldInfo fieldInfo = (DatasetUtils.FieldInfo) datasetInfo.allFields
								.get(entry.getKey().intValue());
						if (fieldInfo.path != null) {
							referenceFields.add(entry);
						} else {
							// typedValue stays null when the incoming string is null, so a null
							// from the client clears the field.
							Object typedValue = null;
							String strValue = (String) entry.getValue();
							if (strValue != null) {
								Gson parser = JsonUtils.getGson();
								Collection<DatasetUtils.InformacoesAnexo> informacoesAnexos = null;
								// Each FILE_MULTI match is one command: group 1 is the command and
								// group 2 its payload. One match is enough to make the whole field
								// be stored again as the attachment list.
								Matcher matcherMulti = DatasetUtils.FILE_MULTI.matcher(strValue);
								boolean valueAsFileCommands = false;

								while (matcherMulti.find()) {
									valueAsFileCommands = true;
									String comando = matcherMulti.group(1);
									boolean isLink = false;
									String[] parts = null;
									// A link payload is split on SEPARATOR_LINK and any other
									// payload on SEPARATOR_SESSION_KEY; the code reads parts[1] in
									// both cases.
									if (matcherMulti.group(2).startsWith(LINK)) {
										isLink = true;
										parts = matcherMulti.group(2).split(SEPARATOR_LINK);
									} else {
										parts = matcherMulti.group(2).split(SEPARATOR_SESSION_KEY);
									}

									String entityName = fieldInfo.dao.getEntityName();
									// The attachment list already stored in the field is loaded
									// once per field from the root VO, so every command applies to
									// the current list. A null list becomes empty.
									if (informacoesAnexos == null) {
										informacoesAnexos = DatasetUtils.getListInformacoesAnexo(jdbc, rootVO,
												datasetInfo, fieldInfo.fieldName);
										if (informacoesAnexos == null) {
											informacoesAnexos = new ArrayList();
										}
									}

									if ("save".equals(comando)) {
										if (isLink) {
											// linkParams[0] is the display name and linkParams[1]
											// the link address, which is passed as both the second
											// and the third builder argument.
											String[] linkParams = parts[1]
													.split(DatasetSPBean.SEPARATOR_PARAM_LINK);
											String namelink = linkParams[0];
											String linkArq = linkParams[1];
											((Collection) informacoesAnexos).add(InformacoesAnexo
													.builderLink(namelink, linkArq, linkArq));
										} else {
											// The upload is taken from the request session by key.
											// Its internal name is the original name plus "_", a
											// generated ID, "." and the extension, e.g. "nota.pdf"
											// becomes "nota.pdf_<id>.pdf".
											final String sessionkey = parts[1];
											Object file = ServiceContext.getCurrent()
													.getRequestSessionAttribute(sessionkey);
											FileItem fileItem = null;
											if (file instanceof FileItem) {
												fileItem = (FileItem) file;
												file = ((FileItem) file).get();
											}

											String fileName = StringUtils.getNameFile(fileItem);
											String internalName = fileName + "_" + UIDGenerator.getNextID() + "."
													+ FilenameUtils.getExtension(fileName);
											((Collection) informacoesAnexos)
													.add(InformacoesAnexo.builder(fileItem, entityName, internalName));
											// The session attribute is removed only after a
											// successful commit, so a failed save leaves the
											// upload in place for another try.
											TXManagerUtil.addOnSucessListener(new Runnable() {
												public void run() {
													ServiceContext.getCurrent()
															.removeRequestSessionAttribute(sessionkey);
												}
											});
										}
									} else if ("remove".equals(comando)) {
										// For remove, parts[1] is the internal name. The stored
										// file is deleted only for non-link entries, then the
										// first list entry with that internal name is dropped.
										String internalName = parts[1];
										if (!isLink) {
											DatasetUtils.deleteFile(internalName, entityName);
										}

										Iterator<InformacoesAnexo> it = ((Collection) informacoesAnexos).iterator();

										while (it.hasNext()) {
											InformacoesAnexo itemRemove = (InformacoesAnexo) it.next();
											String internalFileName = itemRemove.internalName;
											if (internalName.equals(internalFileName)) {
												it.remove();
												break;
											}
										}
									}
								}

								// The attachment list is stored as JSON between the start and end
								// markers, as bytes in the field.
								if (valueAsFileCommands) {
									String anexo = "__start_fileinformation__" + parser.toJsonTree(informacoesAnexos)
											+ "__end_fileinformation__";
									typedValue = anexo.getBytes();
								} else {
									// A single-file value must match FILE_SESSION_KEY or
									// SAVE_ON_REPO_KEY as a whole string. In the repository form,
									// group 1 is the session key and group 2 an optional internal
									// name already stored.
									Matcher matcher = DatasetUtils.FILE_SESSION_KEY.matcher(strValue);
									Matcher matcherRepository = DatasetUtils.SAVE_ON_REPO_KEY.matcher(strValue);
									final boolean saveOnRepo = matcherRepository.matches();
									boolean hasFile = matcher.matches() || saveOnRepo;
									if (hasFile) {
										final String attName = saveOnRepo ? matcherRepository.group(1)
												: matcher.group(1);
										Object file = ServiceContext.getCurrent().getRequestSessionAttribute(attName);
										FileItem fileItem = null;
										if (file instanceof FileItem) {
											fileItem = (FileItem) file;
											file = fileItem.get();
										}

										// Only fields whose tipoApresentacao is "A" get the
										// metadata header. Other fields receive whatever the
										// session attribute held, with a FileItem replaced by its
										// bytes.
										boolean ehTipoArquivo = "A".equals(((Map) fieldInfo.epd.getField()
												.getUserObject()).get("tipoApresentacao"));
										if (fileItem != null && ehTipoArquivo) {
											String fileName = StringUtils.getNameFile(fileItem);
											InformacoesAnexo inf = new InformacoesAnexo();
											inf.name = fileName;
											inf.size = BigDecimalUtil.valueOf(fileItem.getSize()).intValue();
											inf.type = fileItem.getContentType();
											inf.lastModifiedDate = TimeUtils.getNow();
											// With no stored internal name, a new one is generated
											// as for multi files. Otherwise the old file is
											// deleted and the last occurrence of its extension is
											// swapped for the new file's, e.g. "a.doc_7.doc" with
											// upload "b.pdf" becomes "a.doc_7.pdf".
											if (saveOnRepo) {
												String internalName = matcherRepository.group(2);
												String entityName = fieldInfo.dao.getEntityName();
												String path = DatasetUtils.buildPathRepoFile(entityName);
												if (StringUtils.isEmpty(internalName)) {
													internalName = fileName + "_" + UIDGenerator.getNextID() + "."
															+ FilenameUtils.getExtension(fileName);
												} else {
													DatasetUtils.deleteFile(internalName, entityName);
													internalName = StringUtils.replaceLast(internalName,
															FilenameUtils.getExtension(internalName),
															FilenameUtils.getExtension(fileName));
												}

												inf.internalName = StringUtils.replaceAccentuatedChars(internalName);
												inf.path = path;
												DatasetUtils.saveFile(fileItem, internalName, entityName);
											}

											String anexo = "__start_fileinformation__" + parser.toJson(inf)
													+ "__end_fileinformation__";
											typedValue = anexo.getBytes();
											// When the file does not go to the repository, its
											// bytes are appended after the header in the same
											// column.
											if (!saveOnRepo) {
												typedValue = ArrayUtils.addAll((byte[]) typedValue, fileItem.get());
											}
										} else {
											typedValue = file;
										}

										TXManagerUtil.addOnSucessListener(new Runnable() {
											public void run() {
												ServiceContext.getCurrent().removeRequestSessionAttribute(attName);
											}
										});
									} else {
										// Plain values are converted by the field's DAO according
										// to the field's declared type.
										typedValue = fieldInfo.dao.getFieldTypedValue(strValue, fieldInfo.fieldName);
									}
								}
							}

							rootVO.setProperty(fieldInfo.fieldName, typedValue);
						}
					}

					// On insert, the record's key and foreign-key strings are applied after the
					// field values, so they win over a field of the same name.
					if (isInsert) {
						if (record.pk != null) {
							for (Entry<String, String> entry : record.pk.entrySet()) {
								rootVO.setProperty(entry.getKey(),
										datasetInfo.entityDAO.getFieldTypedValue(entry.getValue(), entry.getKey()));
							}
						}

						if (record.foreignKey != null) {
							for (Entry<String, String> entry : record.foreignKey.entrySet()) {
								rootVO.setProperty(entry.getKey(),
										datasetInfo.entityDAO.getFieldTypedValue(entry.getValue(), entry.getKey()));
							}
						}
					}

					// The update path: beforeUpdate can change the VO before setValueObject writes
					// it.
					if (rootEntity != null) {
						if (crudListener != null) {
							crudListener.beforeUpdate(rootVO);
						}

						rootEntity.setValueObject((EntityVO) rootVO);
						// If "<entity>.NEW_KEY" is set in the session, the key changed during the
						// update. The entity is then reloaded by that key, and afterUpdate is not
						// called on this path.
						Object newKey = JapeSession.getProperty(request.entityName + ".NEW_KEY");
						if (newKey != null) {
							if (newKey instanceof EntityPrimaryKey) {
								rootEntity = entityFacade.findEntityByPrimaryKey(request.entityName,
										(EntityPrimaryKey) newKey);
							} else {
								rootEntity = entityFacade.findEntityByPrimaryKey(request.entityName, newKey);
							}

							rootVO = (DynamicVO) rootEntity.getValueObject();
						} else {
							try {
								rootVO = (DynamicVO) rootEntity.getValueObject();
								if (crudListener != null) {
									crudListener.afterUpdate(rootVO);
								}
							} catch (PersistenceException e) {
								// A failure caused by NoSuchRowAtDatabaseError while re-reading
								// means the row disappeared during the update. The record is then
								// reported as deleted instead of failing the request.
								if (ExceptionIterator.isCausedBy(e, NoSuchRowAtDatabaseError.class)) {
									objectWasDeleted = true;
								}
							}
						}
					} else {
						if (crudListener != null) {
							crudListener.beforeInsert(rootVO);
						}

						// afterInsert receives the VO that was passed to createEntity, not one
						// read back from the created entity.
						rootEntity = entityFacade.createEntity(request.entityName, (EntityVO) rootVO);
						if (crudListener != null) {
							crudListener.afterInsert(rootVO);
						}
					}

					// pk is taken from the persisted entity, so after an insert it holds the
					// generated key used below.
					pk = (EntityPrimaryKey) rootEntity.getPrimaryKey();

					// For a record copy, the new record's key values and the copy sets are
					// captured for the Runnable. Copying runs only after commit, in its own JDBC
					// session, and a failure is passed to PersistenceError.throwMe.
					if (!blobToCopy.isEmpty() || !fileMultiCopy.isEmpty()) {

						Map<String, Object> entitypkVO = new HashMap<String, Object>();
						EntityKey entityKey = datasetInfo.entityDAO.getEntity().getEntityKey();
						for (EntityKeyMember member : entityKey.getMembers()) {
							String name = member.getFieldName();

							entitypkVO.put(name,
									((DynamicVO) rootEntity.getValueObject()).getProperty(name));

						}

						EntityDAO dao = datasetInfo.entityDAO;
						Collection<String> columns = blobToCopy;
						Collection<String> columnsMulti = fileMultiCopy;
						Map<String, Object> entitypk = entitypkVO;

						// a copia dos anexos so ocorre depois que a transacao for confirmada
						TXManagerUtil.addOnSucessListener(new Runnable() {
							public void run() {
								EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
								JdbcWrapper jdbcWrapper = null;

								try {
									jdbcWrapper = entityFacade.getJdbcWrapper();
									jdbcWrapper.openSession();

									if (!columns.isEmpty()) {
										FileUtil.copyAttachedFileInTable(jdbcWrapper, dao, columns, entitypk,
												entityKeyMap);
									}

									if (!columnsMulti.isEmpty()) {
										FileUtil.copyAttachedMultiFilesInTable(jdbcWrapper, dao,
												columnsMulti, entitypk, entityKeyMap);
									}

								} catch (Exception e) {
									PersistenceError.throwMe(e);
								} finally {
									if (jdbcWrapper != null) {
										jdbcWrapper.closeSession();
									}

								}

							}
						});

					}

					// Marks the saved record as recently used for the current user.
					EntidadesRecentesFavoritasHelper.updateEntidadeRecente(request.entityName, pk, codUsu);
					// Each held-back reference field is converted and set on the VO reached by its
					// path, then the root VO is written again.
					if (referenceFields.size() > 0 && !objectWasDeleted) {
						Iterator<Entry<Integer, String>> referenceIterator = referenceFields.iterator();

						while (referenceIterator.hasNext()) {
							Entry<Integer, String> entry = referenceIterator.next();
							DatasetUtils.FieldInfo fieldInfo = (DatasetUtils.FieldInfo) datasetInfo.allFields
									.get(entry.getKey().intValue());
							String strValue = (String) entry.getValue();
							Object typedValue = fieldInfo.dao.getFieldTypedValue(strValue, fieldInfo.fieldName);
							EntityReference entityRef = getEntityReferenceByPath(datasetInfo.entityDAO,
									fieldInfo.path, entityFacade);

							// A "merge-on-root" parameter on any reference makes the code find the
							// root entity by pk again before the final re-read.
							mergeOnRootIsDirty = mergeOnRootIsDirty || Boolean
									.valueOf((String) entityRef.getParameter("merge-on-root"));

							DynamicVO voRef = (DynamicVO) CRUDUtils.getReferenceVOFromPath(rootVO, fieldInfo.path,
									entityFacade);
							voRef.setProperty(fieldInfo.fieldName, typedValue);
						}

						rootEntity.setValueObject((EntityVO) rootVO);

						try {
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

					// A record found deleted is left out of the response.
					if (!objectWasDeleted) {
						result.add(rootVO);
					}
				}

				// objectWasDeleted is passed on so the response builder can report the deletion.
				ctx.setJsonResponse(DatasetUtils.criaRetornoLoadRecords(jdbc, result, datasetInfo, crudListener,
						objectWasDeleted));
			}
		} catch (Exception e) {
			// Every failure, including authorization errors, goes through
			// throwExceptionRollingBack. The JDBC session is closed before the Jape session.
			this.throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Deletes each record given by key in request.pks. Its stored attachments are removed first,
	 * then the CRUD listener is called around each removal. A key with no row makes
	 * findEntityByPrimaryKey throw, which fails the whole request.
	 */
	public void removeRecord(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			if (!delegateToWorker(ctx)) {
				JsonObject requestBody = ctx.getJsonRequestBody();
				DatasetUtils.RemoveRecordRequest request = new Gson().fromJson(requestBody,
						DatasetUtils.RemoveRecordRequest.class);
				SnkFlightRecorder.getSingleton().addOperationProperty(new Object[] { "entity", request.entityName });
				this.setupContext(ctx);
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				EntityDAO baseEntityDAO = entityFacade.getDAOInstance(request.entityName);
				if (request.entityName == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00458",
							new MGEModelException("Entidade raiz e obrigat\u00f3ria."));
				}

				CRUDUtils.setupTxProperties(request.txProperties);
				DatasetCRUDListener crudListener = this.getCRUDListener(request.crudListener, ctx);
				Map<String, EntityPropertyDescriptor> fieldDescriptors = baseEntityDAO.getSQLProvider()
						.getPersistentFieldsByName();

				for (HashMap<String, String> jsPk : request.pks) {
					EntityPrimaryKey pk = DatasetUtils.buildEntityPrimaryKey(jsPk, baseEntityDAO);
					PersistentLocalEntity localEntity = entityFacade.findEntityByPrimaryKey(request.entityName, pk);
					DynamicVO vo = (DynamicVO) localEntity.getValueObject();
					Iterator descriptorIterator = fieldDescriptors.values().iterator();

					while (descriptorIterator.hasNext()) {
						EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) descriptorIterator.next();
						EntityField field = descriptor.getField();
						String fieldName = field.getName();
						// Multi-file fields ("M") drop every file in their list from the
						// repository, and single-file fields ("A") drop their one file. Other
						// fields are skipped.
						if ("M".equals(((Map) field.getUserObject()).get("tipoApresentacao"))) {
							DatasetUtils.deleteMultiFilesRepository(
									DatasetUtils.buildInformacoesAnexo(vo, fieldName), request.entityName);
						} else if ("A".equals(((Map) field.getUserObject()).get("tipoApresentacao"))) {
							DatasetUtils.deleteFileRepository(
									DatasetUtils.buildInformacaoAnexo(vo, fieldName), request.entityName);
						}
					}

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
			// The EJB context is marked rollback-only before the error is raised, so no record of
			// the batch stays removed.
			this.context.setRollbackOnly();
			this.throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Loads the records whose keys are listed in the request, keeping request order. The response
	 * has the same format that save returns.
	 */
	public void loadRecord(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			if (!delegateToWorker(ctx)) {
				JsonObject requestBody = ctx.getJsonRequestBody();
				DatasetUtils.LoadRecordRequest request = new Gson().fromJson(requestBody,
						DatasetUtils.LoadRecordRequest.class);
				ValidadorAcessosCrud.checkPermissionTela(request.entityName);
				this.setupContext(ctx);
				CRUDUtils.setupTxProperties(request.txProperties);
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				SnkFlightRecorder.getSingleton().addOperationProperty(new Object[] { "entity", request.entityName });
				EntityDAO baseEntityDAO = entityFacade.getDAOInstance(request.entityName);
				Collection<DynamicVO> result = new ArrayList();
				DatasetCRUDListener crudListener = this.getCRUDListener(request.crudListener, ctx);
				Iterator pkIterator = request.pks.iterator();

				while (pkIterator.hasNext()) {
					HashMap<String, String> jsPk = (HashMap) pkIterator.next();
					EntityPrimaryKey pk = DatasetUtils.buildEntityPrimaryKey(jsPk, baseEntityDAO);

					try {
						DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(request.entityName, pk);
						result.add(vo);
					} catch (FinderException e) {
						// registro nao encontrado fica fora do retorno
					}
				}

				DatasetUtils.DatasetInfo datasetInfo = request.buildDsInfo(entityFacade);
				// Deletion is always reported as false here, because missing rows were simply left
				// out.
				ctx.setJsonResponse(DatasetUtils.criaRetornoLoadRecords(jdbc, result, datasetInfo, crudListener, false));
			}

		} catch (Exception e) {
			this.throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Entry point for paged and unpaged record loading. Opens the Jape session, then calls
	 * doLoadRecords at most twice.
	 */
	public void loadRecords(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			DatasetUtils.LoadRecordsRequest request = new Gson().fromJson(requestBody, DatasetUtils.LoadRecordsRequest.class);

			boolean desabilitarPaginacao = MGECoreParameter.getParameterAsBoolean("mgecom.desabilitar.paginacao");
			// For the portal resource, a true value of the parameter forces sequential loading,
			// which turns pagination off.
			if(RESOURCEID_PORTAIS.equals(ctx.getResourceId()) && desabilitarPaginacao){
				
				request.parallelLoader = false;
			}
			
			if (request.dataSetID != null) {
				AuthenticationInfo ai = ((AuthenticationInfo) ctx.getAutentication());
				int userID = ai == null ? 0 : ai.getUserID().intValue();

				// A global session ID of the form "loadRecords@<httpSession>#<dataSetID>:<user>"
				// lets calls for the same dataset and user share session state; user 0 is used
				// when there is no authentication.
				hnd = JapeSession.openWithGlobalID("loadRecords@" + ctx.getHttpSessionId() + "#" + request.dataSetID + ":"
						+ userID);
			} else {
				hnd = JapeSession.open();
			}

			if (!delegateToWorker(ctx)) {
				int vezes = 0;
				FinalWrapper<Boolean> requestAgain = new FinalWrapper();

				SnkFlightRecorder.getSingleton().addOperationProperty(new Object[] { "entity", request.entityName });

				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				// doLoadRecords returns true when the parallel loader served only the first page
				// without a response. ctx is then reset and the call is repeated once. Trace:
				// first call true, vezes becomes 1, second call true, vezes becomes 2, the loop
				// ends and CORE_E00459 is raised.
				do {
					if (vezes > 0) {
						ctx.reset();
					}

					boolean result = this.doLoadRecords(ctx, request);
					requestAgain.setWrapperReference(Boolean.valueOf(result));
					if (!requestAgain.getWrapperReference().booleanValue()) {
						// Returning here still runs the finally block, which closes the session
						// and the JDBC wrapper.
						return;
					}
				} while (++vezes <= 1);

				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00459",
						new IllegalStateException(
								"Erro interno de pagina\u00e7\u00e3o de dados. Primeira p\u00e1gina solicitada mais de uma vez."));
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds or reuses the finder, runs it through a custom listener, the parallel loader or a
	 * forward-only query, and sets the JSON response. Returns true only when the parallel loader
	 * reports the first page, in which case no response is set.
	 */
	private boolean doLoadRecords(ServiceContext ctx, DatasetUtils.LoadRecordsRequest request)
			throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		boolean joinedColumnsAdded;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			this.setupContext(ctx);
			if (request.pagerID != null) {
				JapeSession.putProperty("PAGER_ID", request.pagerID);
			}

			// Prefixing the HTTP session ID keeps equal dataset IDs from different browser
			// sessions apart in the loader. An empty ID becomes null.
			String dsId = StringUtils.getEmptyAsNull(request.dataSetID);
			if (dsId != null) {
				dsId = ctx.getHttpSessionId() + "@" + dsId;
			}

			ValidadorAcessosCrud.checkPermissionTela(request.entityName);

			JapeSession.putProperty("ParallelDatasetLoader.datasetid", dsId);
			CRUDUtils.setupTxProperties(request.txProperties);
			DatasetCRUDListener crudListener = this.getCRUDListener(request.crudListener, ctx);
			ArrayList<DatasetFinderInterceptor> finderInterceptors = this
					.getFinderInterceptors(request.finderInterceptors);
			// The finder is built only when the session holds none. A reused finder skips criteria
			// building and the beforeFind calls.
			FinderWrapper finder = (FinderWrapper) JapeSession.getProperty("doLoadRecords.mainFinder");
			if (finder == null) {
				CRUDUtils.Criteria finalCriteria = new CRUDUtils.Criteria();
				if (request.criteria != null) {
					finalCriteria.appendExpression(request.criteria.getExpression());
					if (request.criteria.hasParameters()) {
						finalCriteria.addAllParameters(request.criteria.getParameters());
					}
				}

				// When the dataset is a child, the link criteria that the parent entity declares
				// for this entity is appended to the client criteria.
				if (StringUtils.isNotEmpty(request.parentEntityName)) {
					EntityDAO parentEntityDAO = dwfFacade.getDAOInstance(request.parentEntityName);
					EntityReference entityReference = parentEntityDAO.getEntity()
							.getEntityReference(request.entityName);
					if (entityReference != null) {
						String criterioLigacao = StringUtils.getEmptyAsNull(entityReference.getCriteria());
						if (criterioLigacao != null) {
							finalCriteria.appendExpression(criterioLigacao);
						}
					}
				}

				EntityDAO entityDAO = dwfFacade.getDAOInstance(request.entityName);

				EntityPropertyDescriptor[] pks = entityDAO.getSQLProvider().getPkObjectUID()
						.getFieldDescriptors();
				// For a single numeric (type 2) key marked zero-restricted, "<table>.<key> > 0" is
				// added, e.g. "T.ID > 0". A key field with no parent object table adds nothing.
				if (pks != null && pks.length == 1 && pks[0].getField().isZeroRestricted()
						&& pks[0].getField().getType() == 2) {

					EntityField pkField = pks[0].getField();
					String tableName = "";

					if (pkField.getParentObject() != null) {
						tableName = pkField.getParentObject().getTable();
					}
					
					if (StringUtils.isNotEmpty(tableName)) {
						String strCriteria = pkField.getName() + " > 0";
						finalCriteria.appendExpression(tableName + "." + strCriteria);
					}
				}

				finder = new FinderWrapper(request.entityName, finalCriteria.getExpression(),
						finalCriteria.getConvertedParameters());
				// Reads without locks, with -1 passed as the maximum number of results.
				finder.setUseNoLock(true);

				this.putIgnoreJoinColumnsProperty(ctx);

				finder.setMaxResults(-1);
				String orderByExpression = request.orderByExpression;
				if (orderByExpression != null) {
					finder.setOrderBy(orderByExpression);
				}

				// Order of hooks: CRUD listener beforeFind, then each interceptor in list order,
				// then the flow event. The finder is cached after all of them.
				if (crudListener != null) {
					crudListener.beforeFind(finder);
				}

				Iterator interceptorIterator = finderInterceptors.iterator();

				while (interceptorIterator.hasNext()) {
					DatasetFinderInterceptor finderInterceptor = (DatasetFinderInterceptor) interceptorIterator.next();
					finderInterceptor.beforeFind(finder);
				}

				this.finderInterceptorFlow(finder);
				JapeSession.putProperty("doLoadRecords.mainFinder", finder);
			}

			DatasetUtils.DatasetInfo datasetInfo = (DatasetUtils.DatasetInfo) JapeSession
					.getProperty("doLoadRecords.dsInfo");
			if (datasetInfo == null) {
				datasetInfo = request.buildDsInfo(dwfFacade);
				JapeSession.putProperty("doLoadRecords.dsInfo", datasetInfo);
			}

			joinedColumnsAdded = false;
			Collection<DynamicVO> vos = null;

			// The modifiedSince filter is applied on every call, including when the finder was
			// reused.
			PersistenceLogsLoadRecordsHelper.modifiedSince(request.modifiedSince, request.entityName, finder);

			if (crudListener != null) {
				// The HTML5 delegator needs joined columns before loadCustomData. The flag keeps
				// them from being added twice below.
				if (crudListener instanceof Html5CRUDServiceListenerDelegator) {
					addJoinedColumns(finder, datasetInfo.fkFields);
					joinedColumnsAdded = true;
				}

				vos = crudListener.loadCustomData(finder);
			}

			if (vos == null && request.parallelLoader) {
				if (!joinedColumnsAdded) {
					addJoinedColumns(finder, datasetInfo.fkFields);
				}

				vos = (new ParallelDatasetLoader()).loadData(finder);
				if (crudListener != null) {
					crudListener.afterResult(vos);
				}

				// A true return without a response makes loadRecords reset ctx and call again.
				if (ParallelDatasetLoader.isFirstPage()) {
					return true;
				}
			} else {
				if (vos == null) {
					// Forward-only results are drained into an ArrayList while the JDBC session is
					// still open, before it is closed in finally.
					finder.setFowardOnly(true);
					vos = dwfFacade.findByDynamicFinderAsVO(finder);
					if (vos instanceof ForwardOnlyVOCollection) {
						Collection newCollection = new ArrayList();
						Iterator iter = vos.iterator();

						while (iter.hasNext()) {
							newCollection.add(iter.next());
						}

						vos = newCollection;
					}
				} else if (ParallelDatasetLoader.isFirstPage()) {
					return true;
				}

				if (crudListener != null) {
					crudListener.afterResult(vos);
				}
			}

			ctx.setJsonResponse(DatasetUtils.criaRetornoLoadRecords(jdbc, vos, datasetInfo, crudListener, false));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		// False tells loadRecords the response is already set.
		return false;
	}

	/**
	 * Adds one joined column per foreign-key field, using its reference path and field name.
	 */
	private void addJoinedColumns(FinderWrapper finder, ArrayList<DatasetUtils.FieldInfo> fkfields) throws Exception {
		Iterator fieldIterator = fkfields.iterator();

		while (fieldIterator.hasNext()) {
			DatasetUtils.FieldInfo fieldInfo = (DatasetUtils.FieldInfo) fieldIterator.next();
			finder.addJoinedColumn(fieldInfo.path, fieldInfo.fieldName);
		}

	}

	/**
	 * Creates the listener class named by the client. A CRUDServiceListener is checked first and
	 * wrapped in the HTML5 delegator together with ctx, so a class implementing both interfaces is
	 * wrapped. A DatasetCRUDListener is used as is. Any other class, or no name, gives null.
	 */
	private DatasetCRUDListener getCRUDListener(String listenerClassName, ServiceContext ctx) throws Exception {
		Object listener;
		if (listenerClassName != null) {
			listener = ClasspathUtils.getClassFromContextClassLoader(listenerClassName).newInstance();
			if (listener instanceof CRUDServiceListener) {
				return new Html5CRUDServiceListenerDelegator((CRUDServiceListener) listener, ctx);
			}

			if (listener instanceof DatasetCRUDListener) {
				return (DatasetCRUDListener) listener;
			}
		}

		return null;
	}

	/**
	 * Creates each named interceptor in list order. Null names give an empty list, and a class
	 * that is not a DatasetFinderInterceptor fails with a cast error.
	 */
	private ArrayList<DatasetFinderInterceptor> getFinderInterceptors(ArrayList<String> finderInterceptorsNames)
			throws Exception {
		ArrayList finderInterceptors = new ArrayList();
		if (finderInterceptorsNames != null) {
			Iterator nameIterator = finderInterceptorsNames.iterator();

			while (nameIterator.hasNext()) {
				String finderInterceptorName = (String) nameIterator.next();
				finderInterceptors.add((DatasetFinderInterceptor) ClasspathUtils
						.getClassFromContextClassLoader(finderInterceptorName).newInstance());
			}
		}

		return finderInterceptors;
	}

	/**
	 * Resolves a dotted path to the reference of its last segment by recursion. For "a.b",
	 * reference "a" is found on this entity, then "b" is looked up on a's target entity and
	 * returned. A missing segment raises CORE_E00460 naming the relation and the entity.
	 */
	private EntityReference getEntityReferenceByPath(EntityDAO dao, String path, EntityFacade entityFacade)
			throws Exception {
		// 46 is the character code of '.'. Without a dot, the whole path is the relation name and
		// no recursion happens.
		int dotIndex = path.indexOf(46);
		int endRelationName = dotIndex;
		if (endRelationName == -1) {
			endRelationName = path.length();
		}

		String relationName = path.substring(0, endRelationName);
		Map references = dao.getEntity().getEntityReferences();
		EntityReference ref = (EntityReference) references.get(relationName);
		if (ref == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00460",
					new Exception(
							"Relacionamento: '" + relationName + "' n\u00e3o encontrado em: '"
									+ dao.getEntity().getName() + "'"));
		} else {
			String entityName = ref.getTargetEntity();
			EntityDAO referenceDAO = entityFacade.getDAOInstance(entityName);
			if (dotIndex > -1) {
				ref = getEntityReferenceByPath(referenceDAO, path.substring(dotIndex + 1), entityFacade);
			}

			return ref;
		}
	}

	/**
	 * Builds row metadata for one record held by the client. A default VO is filled with the
	 * converted record fields and evaluated by the dataset's row metadata providers, or, when
	 * there are none, by the single provider prepared for fieldName and metadataName. Nothing is
	 * returned when that provider or the result is null.
	 */
	public void loadRowMetadata(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject requestBody = ctx.getJsonRequestBody();
		DatasetUtils.LoadMDPRequest request = new Gson().fromJson(requestBody, DatasetUtils.LoadMDPRequest.class);

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			this.setupContext(ctx);
			CRUDUtils.setupTxProperties(request.txProperties);
			DatasetUtils.DatasetInfo dataSet = request.buildDsInfo(entityFacade);
			String metadataName = request.metadataName;
			String fieldName = request.fieldName;
			jdbc.openSession();
			RowMetadataProvider rmp = CRUDUtils.prepareRMP(jdbc, fieldName, metadataName);
			if (rmp != null) {
				ArrayList result = new ArrayList();
				result.add(rmp);
				DynamicVO vo = (DynamicVO) dataSet.entityDAO.getDefaultValueObjectInstance();
				ValueObjectManager.getSingleton().updateValueObject(vo, DatasetUtils.getConvertedFields(dataSet,
						dataSet.entityDAO, request.record, request.fields));
				Collection providers = DatasetUtils.getRowMetadataProviders(dataSet, jdbc);
				JsonObject rowMetadata = DatasetUtils.buildRowMetadata(vo, providers.size() > 0 ? providers : result);
				if (rowMetadata != null) {
					ctx.setJsonResponse(rowMetadata);
				}

			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * When a native-screen flow ID is active, the flow event can adjust the finder before the
	 * query runs.
	 */
	private void finderInterceptorFlow(FinderWrapper finder) throws Exception {
		Map<String, Object> values = TelaNativaFlowUtil.getFlowID();
		if (values != null) {
			TelaNativaFlowEvent.beforeFind(finder, values);
		}

	}
	

	/**
	 * Builds an XML tree of "node" elements for rows matching expression. Each node has attributes
	 * f0, f1, ... in the order of "fields"; the childName and fatherName columns give the links
	 * between nodes.
	 */
	public void getParametrosComoEstrutura(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
						
		try{
			hnd = JapeSession.open();

	 		JsonObject requestBody = ctx.getJsonRequestBody();
	 		String entityName = JsonUtils.getString(requestBody, "entityName");
	 		String expression = JsonUtils.getString(requestBody, "expression");
	 		String codChildName = JsonUtils.getString(requestBody, "childName");
	 		String codFatherName = JsonUtils.getString(requestBody, "fatherName");
	 		JsonArray fields = JsonUtils.getJsonArray(requestBody, "fields");
	 		JapeWrapper dao = JapeFactory.dao(entityName);
	 		
	 		Collection<DynamicVO> dinamicVOList = dao.find(expression);

	 		Element resultReturn = new Element("result");
	 		DynamicVO vo = null;
	 		if (dinamicVOList != null && !dinamicVOList.isEmpty()) {
	 			Map<BigDecimal, BigDecimal> mapPaiFilhoList = new HashMap<BigDecimal, BigDecimal>();
	 			Map<BigDecimal, Element> mapList = new HashMap<BigDecimal, Element>();
				 
	 			for (Iterator<DynamicVO> iterator = dinamicVOList.iterator(); iterator.hasNext();) {

	 				vo = iterator.next();
	 				List<String> element = new ArrayList<String>();
	 				BigDecimal codProj = null;
	 				BigDecimal codProjPai = null;
	 				for (int i = 0; i < fields.size(); i++) {

	 					String field = fields.get(i).getAsString();
	 					if (!field.contains(".")) {
	 						// Child and father codes are captured only when the field list
	 						// contains those names, matched without case. Without them the node is
	 						// stored under a null key.
	 						if (field.equalsIgnoreCase(codChildName)) {
	 							codProj = vo.asBigDecimal(field);
	 						} else if (field.equalsIgnoreCase(codFatherName)) {
	 							codProjPai = vo.asBigDecimal(field);
	 						}
	 						
	 						// Null values and types other than String, BigDecimal or Timestamp are
	 						// shown as "-".
	 						Object objField = vo.getProperty(field);
	 			            if( objField == null ){
	 			                element.add("-");
	 			            } else if( objField instanceof String ){
	 			                element.add(String.valueOf(vo.asString(field)));
	 			            } else if( objField instanceof BigDecimal ){
	 			                element.add(String.valueOf(vo.asBigDecimal(field)));
	 			            } else if( objField instanceof Timestamp ){
	 			                element.add(String.valueOf(vo.asTimestamp(field)));
	 			            } else{
	 			                element.add("-");
	 			            }

	 					} else {

	 						// For a dotted field, only the first two segments are used: the
	 						// reference VO and a field on it. The value is read as String, then
	 						// BigDecimal, then Timestamp, each after the previous read throws.
	 						field = field.replace(".", ";");
	 						String[] fieldSeparado = field.split(";");
 			                DynamicVO voPk = vo.asDymamicVO(fieldSeparado[0]);
						    if(voPk == null){
						       element.add("-");
						    }else{
    	 			            try{
    		 			            element.add(voPk.asString(fieldSeparado[1]));
    		 			            }catch(Exception e){
    		 			                try{
    		 			                    element.add(String.valueOf(voPk.asBigDecimal(fieldSeparado[1])));
    		 			                }catch(Exception ex){
    		 			                    element.add(String.valueOf(voPk.asTimestamp(fieldSeparado[1])));	                    
    		 			                }
    		 			            }
						        }

	 					}
	 					
	 				}
	 				
	 	            Element elementResult = new Element("node");
	 	            for( int i=0 ; i<element.size() ; i++ ){
	 	                elementResult.setAttribute("f"+String.valueOf(i), (element.get(i) == null ? "-" : element.get(i)));		                
	 	            }		            

	 				// Nodes are keyed by child code, so a repeated code keeps only the last row.
	 				mapList.put(codProj, elementResult);
	 				mapPaiFilhoList.put(codProj, codProjPai);

	 			}
	 			
	 			// o pai com valor fixo "-999999999" marca o topo da estrutura
	 			Map<BigDecimal, BigDecimal> mapPaiFilhoListCache = new HashMap<BigDecimal, BigDecimal>();
	 			for (Entry<BigDecimal,BigDecimal> mapPaiFilho : mapPaiFilhoList.entrySet()) {
	 				
	 				// Walks up the ancestors of every row whose father is not the root marker,
	 				// fetching each one with findOne. Example: 5 has father 3, 3 has father 1, and
	 				// 1 has the marker: the walk stores 3, then 1, then stops.
	 				if (mapPaiFilho.getValue() != null && !String.valueOf(mapPaiFilho.getValue()).equalsIgnoreCase("-999999999")) {
	 					
	 					vo = dao.findOne(codChildName + " = " + mapPaiFilho.getValue());
						verifyUltimoPai = false;
	 					
	 					while(verifyUltimoPai == false) {
	 						
	 						if (vo != null) {
	 							
	 							// An ancestor's node replaces any node already stored under its
	 							// code.
	 							mapList.put(vo.asBigDecimal(codChildName) , montaElementPai(vo,fields));
	 							mapPaiFilhoListCache.put(vo.asBigDecimal(codChildName), vo.asBigDecimal(codFatherName));
		 						if (String.valueOf(vo.asBigDecimal(codFatherName)).equalsIgnoreCase("-999999999")){
				 					verifyUltimoPai = true;							
	 								continue;	 							
		 						}
		 						vo = dao.findOne(codChildName + " = " + String.valueOf(vo.asBigDecimal(codFatherName)));	 			 						

	 						}else {
			 					verifyUltimoPai = true;
	 						}
	 						
	 					}

	 				}
	 				
	 			}
	 			
	 			// Ancestors are collected in a separate map and merged after the loop, because
	 			// putting them into mapPaiFilhoList while iterating its entries would break the
	 			// iteration.
	 			if (!mapPaiFilhoListCache.isEmpty()) {
		 			mapPaiFilhoList.putAll(mapPaiFilhoListCache);
	 			}
	 			

	 			// The roots are the codes whose father equals the marker. Each root is appended to
	 			// the result and then receives its descendants from montaArvore.
	 			List<BigDecimal> paisList = this.getKeys(mapPaiFilhoList, new BigDecimal("-999999999"));
				for (BigDecimal codProjPaiGeral : paisList) {
	 				Element elementPaiGeral = mapList.get(codProjPaiGeral);
	 				resultReturn.addContent(elementPaiGeral);
	 				this.montaArvore(elementPaiGeral, mapPaiFilhoList, mapList, codProjPaiGeral);
	 			} 

	 			
	 			
	 		}

	 		// The result element replaces the body content. When nothing matched, it stays empty.
	 		ctx.getBodyElement().setContent(resultReturn);
	 		
		 }catch (Exception e){
		     
		     e.printStackTrace();
		     MGEModelException.throwMe(e);
		     
		 }finally {
		     JapeSession.close(hnd);
		 }
		
	}

	/**
	 * Returns every key whose value equals value, comparing intValue, so fractions are dropped
	 * (3.7 matches 3). Null values are skipped, and the order follows the HashMap.
	 */
	private List<BigDecimal> getKeys(Map<BigDecimal, BigDecimal> map , BigDecimal value) {
        List<BigDecimal> codProjList = new ArrayList<BigDecimal>(); 
        for (Entry<BigDecimal, BigDecimal> entry : map.entrySet()) {
        	
            if (entry.getValue() != null && entry.getValue().intValue() == value.intValue()) {
            	codProjList.add(entry.getKey());
            }        	

        }
        return codProjList;
    }

	/**
	 * Attaches to element the node of every code whose father is codProj, then recurses into each
	 * child. Every call scans the whole map.
	 */
	public void montaArvore(Element element , Map<BigDecimal, BigDecimal> mapPaiFilhoList , Map<BigDecimal, Element> mapList,  BigDecimal codProj) {

		List<BigDecimal> filhosList = this.getKeys(mapPaiFilhoList, codProj);
		if (!filhosList.isEmpty()) {
			for (BigDecimal filho : filhosList) {
 				Element elementFilho = mapList.get(filho);
 				element.addContent(elementFilho);
 				this.montaArvore(elementFilho, mapPaiFilhoList, mapList, filho);
			}
		}

	}

	/**
	 * Builds a node with the same attribute layout as the main loop. For plain fields it tries
	 * String, then BigDecimal, then Timestamp, and writes "-" when the value is null.
	 */
	public Element montaElementPai(DynamicVO vo , JsonArray fields) { 
		
		List<String> element = new ArrayList<String>();

		for (int i = 0; i < fields.size(); i++) {

			String field = fields.get(i).getAsString();
			if (!field.contains(".")) {
				try {
			        if( vo.asString(field) == null ){
					     element.add("-");
					}else{
				     	 element.add(vo.asString(field));
					} 					
				}catch(Exception ex){
					try {
			            if( vo.asBigDecimal(field) == null ){
						     element.add("-");
						}else{
			            	 element.add(String.valueOf(vo.asBigDecimal(field)));
						}
					}catch(Exception ex2){
			            if( vo.asTimestamp(field) == null ){
						     element.add("-");
						}else{
			            	 element.add(String.valueOf(vo.asTimestamp(field)));
						}
						
					}					
				}
				
			}else{
				field = field.replace(".", ";");
				String[] fieldSeparado = field.split(";");
				DynamicVO voPk = vo.asDymamicVO(fieldSeparado[0]);
			    if(voPk == null){
			       element.add("-");
			    }else{
		            try{
			            element.add(voPk.asString(fieldSeparado[1]));
			            }catch(Exception e){
			                try{
			                    element.add(String.valueOf(voPk.asBigDecimal(fieldSeparado[1])));
			                }catch(Exception ex){
			                    element.add(String.valueOf(voPk.asTimestamp(fieldSeparado[1])));	                    
			                }
			            }
			        }				

			}
			
		}

        Element elementResult = new Element("node");
        for( int i=0 ; i<element.size() ; i++ ){
            elementResult.setAttribute("f"+String.valueOf(i), (element.get(i) == null ? "-" : element.get(i)));		                
        }
        
        return elementResult;
        
	}
	
    /**
     * The parameter is a comma-separated list of resource IDs, compared exactly with the request's
     * resourceID and without trimming. A match, e.g. "x,y" against "y", sets the session flag that
     * suppresses joined columns. Errors are printed and ignored, so loading goes on.
     */
    public void putIgnoreJoinColumnsProperty(ServiceContext ctx) {
        try {
            String paramValue = MGECoreParameter.getParameterAsString("br.com.meldaria.supress.join.columns.screens");
            String currentResource = ctx.getHttpRequest().getParameter("resourceID");
            
            if(StringUtils.isEmpty(paramValue) || StringUtils.isEmpty(currentResource)) {
                return;
            }

            String[] resources = paramValue.split(",");
            for(String resource : resources) {
                if(resource.equals(currentResource)) {
                    JapeSession.putProperty("supress.joined.columns.by.param", true);
                    return;
                }
            }
            
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
