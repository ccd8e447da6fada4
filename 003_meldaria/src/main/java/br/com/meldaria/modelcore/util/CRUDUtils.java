/*
 * Turns an XML request naming a root entity, related entities by relation path and the fields
 * wanted from each into a DataSet, then renders loaded value objects back into an "entities" XML
 * element. buildDataSetFromXml resolves each path through entity references with getDAOFromPath,
 * working inside a JDBC session it closes before returning. criaRetornoLoadRecord walks the same
 * DataSet entities and fields in the same order for the metadata list and for every row, so
 * positional "fN" element names line up with the metadata "field" names. Row metadata providers
 * declared on root fields add a "_rmd" child to each row. Transaction properties either go into
 * the JapeSession or, for config-saving keys, are queued as asynchronous saves, and Criteria with
 * CriteriaParameter build ANDed filter expressions whose string parameters are converted to typed
 * values.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.rowmetadata.RowMetadataFactory;
import br.com.meldaria.modelcore.rowmetadata.RowMetadataProvider;
import br.com.meldaria.modelcore.rowmetadata.RowMetadataProviderArguments;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;

public class CRUDUtils {
	/**
	 * Separates relation names in an entity path such as ITE.PRODUTO; FIELD_SEPARATOR takes its
	 * place when a path becomes part of an XML element or field name.
	 */
	private static final String PATH_SEPARATOR = ".";
	private static final String FIELD_SEPARATOR = "_";

	/**
	 * Returns the last segment of a dotted path, the instance name of the final hop: "CAB.ITE"
	 * gives "ITE", and a path without a dot is returned whole.
	 */
	private static String getNameInstanceFromPath(String path) {
		String nomeInstancia = null;
		int pos = path.lastIndexOf(PATH_SEPARATOR);
		if (pos < 0) {
			nomeInstancia = path;
		} else {
			nomeInstancia = path.substring(pos + PATH_SEPARATOR.length());
		}
		return nomeInstancia;
	}

	/**
	 * Builds the DataSet from the request element without listener or field options, then renders
	 * the given value objects with the metadata block included and no deleted-object flag.
	 */
	public static Element buildDataSetResult(Collection vos, Element dataSetElem) throws Exception {

		DataSet ds = CRUDUtils.buildDataSetFromXml(dataSetElem, null, false);
		return criaRetornoLoadRecord(vos, ds, null, false);

	}

	/**
	 * Reads rootEntity (required, otherwise MGEModelException), optional parentEntity,
	 * relationName, keepOrder and processAmbiguous from the root element, then builds one
	 * DataSetEntity per distinct "entity" child. When useFieldsMetadata is true each entity also
	 * receives field options and attributes from the data dictionary. The listener, when given,
	 * may replace the returned DataSet.
	 */
	public static DataSet buildDataSetFromXml(Element rootElement, CRUDServiceListener listener,
			boolean useFieldsMetadata) throws Exception {

		JdbcWrapper jdbc = null;
		try {

			String rootEntityName = XMLUtils.getAttributeAsString(rootElement, "rootEntity");
			if (rootEntityName == null) {
				throw new MGEModelException("Entidade root não informada.");
			}

			String parentEntity = XMLUtils.getAttributeAsString(rootElement, "parentEntity");

			DataSet dataSet = new DataSet(rootEntityName, parentEntity);
			dataSet.setRelationName(XMLUtils.getAttributeAsString(rootElement, "relationName"));
			dataSet.setKeepOrder(XMLUtils.getAttributeAsBoolean(rootElement, "keepOrder"));
			dataSet.setProcessAmbiguous(XMLUtils.getAttributeAsBoolean(rootElement, "processAmbiguous"));

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			List entities = rootElement.getChildren("entity");

			boolean processedRootPath = false;

			EntityDAO rootDAO = entityFacade.getDAOInstance(rootEntityName);

			// The session opened here is closed in the finally block, both on success and on any
			// exception.
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			if (parentEntity != null) {
				dataSet.setParentEntityDAO(entityFacade.getDAOInstance(parentEntity));
			}

			// Only the exact value "S" enables BLOB fields; the filter built below is shared by
			// every entity of this DataSet.
			boolean showBlobFields = "S".equals(XMLUtils.getAttributeAsString(rootElement, "showBlobFields"));

			DataSetEntity.FieldsFilter fieldsFilter = new DataSetEntity.FieldsFilter() {
				@Override
				public boolean acceptField(EntityPropertyDescriptor epd) {
					// Type 3 is treated as BLOB here and in criaRetornoLoadRecord. Without
					// showBlobFields a BLOB is still accepted when its user object, expected to be
					// a Map, has tipoApresentacao equal to "I".
					boolean isBlob = (epd.getField().getType() == 3);
					if (isBlob) {
						if (showBlobFields) {
							return true;
						}
						if ("I".equals(((Map) epd.getField().getUserObject()).get("tipoApresentacao"))) {
							return true;
						}
						return false;
					}
					return true;
				}
			};

			Iterator iter = entities.iterator();
			while (iter.hasNext()) {

				DataSetEntity entity;
				Map<String, EntityPropertyDescriptor> entityFieldPropertyDescriptors;
				Element entityElement = (Element) iter.next();

				String path = XMLUtils.getAttributeAsString(entityElement, "path");

				// A later entity element repeating an already registered path is skipped, so the
				// first declaration of that path wins.
				if (dataSet.getEntities().containsKey(path)) {
					continue;
				}

				entityFieldPropertyDescriptors = null;
				entity = null;

				boolean isRootEntity = false;

				// An entity without path is the root; a second one aborts the whole build.
				if (path == null) {
					if (processedRootPath) {
						throw new MGEModelException("Entidade raiz ja processada.");
					}
					processedRootPath = true;

					entity = new DataSetEntity(rootEntityName, rootDAO.getEntity().getDescription(), null);
					entity.setEntityDAO(rootDAO);
					isRootEntity = true;
					entityFieldPropertyDescriptors = rootDAO.getSQLProvider().getAllFieldsByName();

				} else {

					String entityName = getNameInstanceFromPath(path);
					// For a path such as "ITE.PRODUTO" the DAO is the one of the entity targeted
					// by the last relation, while entityName is the last segment, "PRODUTO".
					ReferenceInfo referenceInfo = CRUDUtils.getDAOFromPath(rootDAO, path, entityFacade);
					EntityDAO referenceDAO = referenceInfo.getReferenceDAO();
					String entityDescription = referenceDAO.getEntity().getDescription();

					// The description is read from TDDINS by instance name when the target DAO has
					// none or when the last path segment differs from the target entity name, so
					// the entity carries the description of the instance named in the path.
					if ((entityDescription == null) || (entityName.equals(referenceInfo.getTargetEntityName()) == false)) {
						// foreign vazia, sem referencia ou mapeando referencia fraca.
						entityDescription = getEntityDescription(entityFacade.getJdbcWrapper(), entityName);
					}

					entity = new DataSetEntity(entityName, entityDescription, path);
					entity.setEntityDAO(referenceDAO);
					entityFieldPropertyDescriptors = referenceDAO.getSQLProvider().getAllFieldsByName();
				}

				// When database columns the DAO expects are missing, the entity is restarted in
				// the facade and the request fails, asking the user to close and reload the
				// screen.
				if (entity.getEntityDAO().missingDatabaseColumns(jdbc)) {
					entityFacade.restartEntity(entity.getEntityDAO().getEntityName());
					throw new PersistenceError("A estrutura de dados desta unidade foi alterada. Feche a tela e carregue-a novamente: " + entity.getEntityDAO().getEntityName());
				}

				// Set on every iteration with the same DAO, so it is also set when the request
				// holds only the root entity.
				dataSet.setRootEntityDAO(rootDAO);
				if (useFieldsMetadata) {
					prepareFieldsInfo(entity);
				}
				entity.setFieldsFilter(fieldsFilter);

				List fields = entityElement.getChildren();

				Map exceptFields = new HashMap();

				Iterator iterator = fields.iterator();

				while (iterator.hasNext()) {

					Element fieldElement = (Element) iterator.next();

					String elementName = fieldElement.getName();

					if ("field".equals(elementName)) {
						String fieldName = XMLUtils.getAttributeAsString(fieldElement, "name");
						if ("$USERFIELDS".equals(fieldName)) {
							addUserFields(entity, jdbc);
						} else if (fieldName != null) {
							// A name not found among the DAO fields is stored with a null
							// descriptor; the error only surfaces when metadata or rows are
							// rendered, both of which throw for null descriptors.
							entity.addField(fieldName, entityFieldPropertyDescriptors.get(fieldName));
						}

					} else if ("fieldset".equals(elementName)) {

						// A fieldset with except lists fields to drop; they are collected and
						// removed only after all children of the entity are read, so an exclusion
						// removes the field whatever its position relative to the inclusions.
						boolean except = XMLUtils.getAttributeAsBoolean(fieldElement, "except");

						String list = XMLUtils.getAttributeAsString(fieldElement, "list");
						if (list == null) {
							continue;
						}
						// An asterisk means every DAO field, which may only be included; excluding
						// all of them throws.
						if ("*".equals(list)) { // todos os campos;
							if (except) {
								throw new Exception("Um fieldset não pode ter como exceção todos os campos.");
							}
							entity.addFields(entityFieldPropertyDescriptors);

						} else {

							// Names are trimmed and kept in a LinkedHashMap in the order listed; a
							// name repeated in the list is stored once.
							StringTokenizer token = new StringTokenizer(list, ",");

							Map fieldsList = new LinkedHashMap();

							while (token.hasMoreTokens()) {
								String fieldName = token.nextToken().trim();
								fieldsList.put(fieldName, entityFieldPropertyDescriptors.get(fieldName));
							}

							if (except) { // consome depois.
								exceptFields.putAll(fieldsList);
							} else {
								entity.addFields(fieldsList);
							}
						}
					}
				} // fim da montagem dos fieldsets

				if (exceptFields.size() > 0) {
					Iterator iterator1 = exceptFields.keySet().iterator();
					while (iterator1.hasNext()) {
						String field = (String) iterator1.next();
						entity.removeField(field);
					}
				}

				// Primary key fields of the root are added after exclusions, so an except fieldset
				// cannot drop them.
				if (isRootEntity) {
					// se for o path igual a null, verifica se a pk esta sendo selecionada. se não estiver,
					// adiciona
					Iterator iterator1 = CRUDUtils.getPkMembers(entity.getEntityDAO()).getMembers().iterator();
					while (iterator1.hasNext()) {
						EntityKeyMember entityKeyMember = (EntityKeyMember) iterator1.next();
						String pkMemberName = entityKeyMember.getFieldName();
						entity.addField(pkMemberName, entityFieldPropertyDescriptors.get(pkMemberName));
					}
				}

				dataSet.addEntity(entity);

			} // fim do foreach de entities.

			// When enabled with "S", each visible search field of the root that is not a foreign
			// key to the parent entity gets its lookup relationship registered and, if the search
			// metadata names a description field, that field is added to the target entity.
			boolean includePresentationFields = "S".equals(XMLUtils.getAttributeAsString(rootElement, "includePresentationFields"));

			if (includePresentationFields) {

				DataSetEntity rootEntity = (DataSetEntity) dataSet.getEntities().get(rootEntityName);

				if (rootEntity != null) {

					// Target field names of the parent entity's reference to this DataSet, keyed
					// for lookup; these fields are skipped below.
					Map fksToParent = new HashMap();
					if (dataSet.getParentEntityDAO() != null) {
						EntityReference entityReference = CRUDUtils.getParentEntityReference(dataSet);
						if (entityReference != null) {
							Iterator iter1 = entityReference.getMembers().iterator();
							while (iter1.hasNext()) {
								ReferenceLink referenceLink = (ReferenceLink) iter1.next();
								fksToParent.put(referenceLink.getTargetField(), referenceLink);
							}
						}
					}

					Iterator ite = rootEntity.getFields().entrySet().iterator();
					while (ite.hasNext()) {
						Entry entry = (Entry) ite.next();
						String fieldName = (String) entry.getKey();
						EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();

						Map userField = (Map) epd.getField().getUserObject();

						BigDecimal nuCampo = (BigDecimal) userField.get("nuCampo");

						// nuCampo comes from the field's user object and feeds the profile
						// visibility check; fields the profile manager reports as not visible get
						// no lookup either.
						if (fksToParent.containsKey(fieldName) || (ApplicationProfileManager.getInstance().isFieldVisible(nuCampo, epd.getField()) == false)) {
							continue;
						}

						FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(rootEntityName, fieldName);
						if (fm.isSearch()) {
							EntityReference lookUpFK = DataDictionaryUtils.getSearchRelationship(rootEntityName, epd, entityFacade);
							if (lookUpFK != null) {

								rootEntity.addLookUpFk(fieldName, lookUpFK);
								String targetEntityName = lookUpFK.getName();
								DataSetEntity targetEntity = (DataSetEntity) dataSet.getEntities().get(targetEntityName);

								EntityDAO targetEntityDAO = null;
								String presentationFieldName = fm.getSearchMetadata().getDescriptionField();

								// A target entity already in the DataSet is reused; otherwise one
								// is created, with its name as path, only when there is a
								// description field to show, so a lookup without description field
								// registers the FK alone.
								if (targetEntity != null) {
									targetEntityDAO = targetEntity.getEntityDAO();
								} else {
									targetEntityDAO = entityFacade.getDAOInstance(lookUpFK.getTargetEntity());
									if (presentationFieldName != null) {
										targetEntity = new DataSetEntity(targetEntityName, targetEntityDAO.getEntity().getDescription(), targetEntityName);

										targetEntity.setEntityDAO(targetEntityDAO);
										dataSet.addEntity(targetEntity);
									}
								}

								if (presentationFieldName != null) {
									Map targetFields = targetEntityDAO.getSQLProvider().getAllFieldsByName();
									EntityPropertyDescriptor targetEpd = (EntityPropertyDescriptor) targetFields.get(presentationFieldName);

									targetEntity.addField(presentationFieldName, targetEpd);
								}
							}
						}
					}
				}
			}

			// The listener sees the finished DataSet and the original element, and its return
			// value replaces the DataSet.
			if (listener != null) {
				dataSet = listener.interceptMetadata(dataSet, rootElement);
			}
			return dataSet;

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Adds the additional fields (ADICIONAL = 'S') of the table behind the entity's instance, read
	 * from TDDCAM through the TDDINS instance name. Names without a DAO descriptor are added with
	 * null and fail later at rendering.
	 */
	private static void addUserFields(DataSetEntity entity, JdbcWrapper jdbc) throws Exception {
		EntityDAO dao = entity.getEntityDAO();
		Map fieldsByName = dao.getSQLProvider().getAllFieldsByName();
		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT  ");
		query.appendSql(" 	NOMECAMPO ");
		query.appendSql(" FROM ");
		query.appendSql("   TDDCAM ");
		query.appendSql(" WHERE ");
		query.appendSql("   NOMETAB = (SELECT NOMETAB FROM TDDINS WHERE NOMEINSTANCIA = :NOMEINSTANCIA) AND");
		query.appendSql("   ADICIONAL = 'S' ");

		query.setNamedParameter("NOMEINSTANCIA", dao.getEntity().getName());
		ResultSet rs = query.executeQuery();

		while (rs.next()) {
			String fieldName = rs.getString("NOMECAMPO");
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldsByName.get(fieldName);
			entity.addField(fieldName, epd);
		}
	}


	/*
	 * Percorre os relacionamentos do path e retorna o DAO e o nome da entidade alvo do último relacionamento.
	 */
	public static ReferenceInfo getDAOFromPath(EntityDAO rootDAO, String path, EntityFacade entityFacade) throws Exception {
		// Recursive: the first segment is resolved in the references of the current DAO and the
		// rest of the path on the target DAO. For "ITE.PRODUTO" relation ITE is looked up on the
		// root, then PRODUTO on the ITE target, and only the last hop's ReferenceInfo is returned.
		int dotIndex = path.indexOf('.');
		int endRelationName = dotIndex;
		if (endRelationName == -1) {
			endRelationName = path.length();
		}
		String relationName = path.substring(0, endRelationName);

		Map references = rootDAO.getEntity().getEntityReferences();

		EntityReference ref = (EntityReference) references.get(relationName);

		// An unknown relation at any depth aborts with the relation and entity names in the
		// message.
		if (ref == null) {
			throw new Exception("Relacionamento: '" + relationName + "' não encontrado em: '" + rootDAO.getEntity().getName() + "'");
		}

		String entityName = ref.getTargetEntity();

		ReferenceInfo referenceInfo = new ReferenceInfo();
		referenceInfo.setTargetEntityName(entityName);
		referenceInfo.setReferenceDAO(entityFacade.getDAOInstance(entityName));

		if (dotIndex > -1) {
			referenceInfo = CRUDUtils.getDAOFromPath(referenceInfo.getReferenceDAO(), path.substring(dotIndex + 1), entityFacade);
		}

		return referenceInfo;
	}

	/**
	 * Returns the localized description of the instance whose trimmed NOMEINSTANCIA matches, or
	 * null when no row matches. The session of the given wrapper is closed on return.
	 */
	private static String getEntityDescription(JdbcWrapper jdbc, String instanceName) throws Exception {
		String description = null;
		try {
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.addParameter(instanceName);
			nativeSql.appendSql("SELECT NUINSTANCIA, DESCRINSTANCIA FROM TDDINS WHERE RTRIM(NOMEINSTANCIA) = ?");
			ResultSet rs = nativeSql.executeQuery();

			if (rs.next()) {
				description = I18nManager.getInstance().getDescricaoInstancia(jdbc, rs.getBigDecimal("NUINSTANCIA"), instanceName, rs.getString("DESCRINSTANCIA").trim());
			}

		} finally {
			jdbc.closeSession();
		}
		return description;
	}

	/**
	 * Copies data dictionary options and properties of each field into the entity maps, keyed by
	 * field id. Options go into a LinkedHashMap keyed by value, so insertion order follows the
	 * dictionary and a repeated value replaces the earlier description in its first position. For
	 * the property labelParam the stored value is the field description instead of the property
	 * value.
	 */
	private static void prepareFieldsInfo(DataSetEntity entity) throws Exception {

		Collection<FieldMetadata> fields = DataDictionaryUtils.getFieldsMetadata(entity.getEntityName());

		for (FieldMetadata fm : fields) {

			Collection<FieldOption> opts = fm.getOptions();

			if (opts != null) {
				for (FieldOption fo : opts) {

					LinkedHashMap m = (LinkedHashMap) entity.getOptionsByField().get(fm.getId());
					if (m == null) {
						m = new LinkedHashMap();
						entity.getOptionsByField().put(fm.getId(), m);
					}

					OpcaoCampo oc = new OpcaoCampo();

					oc.valor = fo.getValue();
					oc.opcao = fo.getDescription();

					m.put(oc.valor, oc);
				}
			}

			Map<String, String> props = fm.getProperties();

			if (props != null) {
				for (String prop : props.keySet()) {
					AtributoCampo ac = new AtributoCampo();
					ac.setNome(prop);

					if ("labelParam".equals(prop)) {
						ac.setValor(fm.getDescription());
					} else {
						ac.setValor(props.get(prop));
					}
					Map m = (Map) entity.getAttributesByField().get(fm.getId());
					if (m == null) {
						m = new HashMap();
						entity.getAttributesByField().put(fm.getId(), m);
					}
					m.put(ac.getNome(), ac);
				}
			}

		}
	}

	/**
	 * Looks up on the parent entity the reference named by relationName or, when that is absent,
	 * by the root entity name. The DataSet must have a parent DAO set.
	 */
	public static EntityReference getParentEntityReference(DataSet dataSet) throws Exception {
		String relationName = (dataSet.getRelationName() != null ? dataSet.getRelationName() : dataSet.getRootEntityName());
		EntityReference entityReference = dataSet.getParentEntityDAO().getEntity().getEntityReference(relationName);
		return entityReference;
	}

	/**
	 * Retorna a chave primária da entidade do DAO.
	 */
	public static EntityKey getPkMembers(EntityDAO rootDAO) {
		EntityMetaData entityMetaDataRoot = rootDAO.getEntity();
		return entityMetaDataRoot.getEntityKey();

	}

	/**
	 * Converte o path de uma entidade e campo para ser usado como ID em um campo XML. Ex.:
	 * CAB.ITE.ITE_CAMPO para CAB_ITE_ITE_CAMPO.
	 */
	public static String buildIdPath(String path) {
		return path != null ? path.replaceAll("\\" + PATH_SEPARATOR, FIELD_SEPARATOR) : null;
	}

	/**
	 * Transforma uma coleção de vo's em XML. Cada registro vira uma tag "entity" com um elemento por campo;
	 * sem metadados ignorados, os elementos se chamam "fN", em que N é incrementado a partir de 0 na ordem
	 * dos campos do dataSet.
	 */
	public static Element criaRetornoLoadRecord(Collection result, DataSet dataSet, CRUDServiceListener crudListener, boolean ignoreMetadata) throws Exception {
		return criaRetornoLoadRecord(result, dataSet, crudListener, ignoreMetadata, false);
	}

	/**
	 * Collects a provider for each root entity field whose user object names a
	 * rowMetadataProvider; names the factory does not know are skipped. Only root fields are
	 * inspected, so related entities contribute no row metadata.
	 */
	private static Collection<RowMetadataProvider> getRowMetadataProviders(DataSet dataSet, JdbcWrapper jdbc) throws Exception {
		Collection<RowMetadataProvider> rowMetadataProviders = new ArrayList<RowMetadataProvider>();
		DataSetEntity rootEntity = ((DataSetEntity) dataSet.getEntities().get(dataSet.getRootEntityName()));
		RowMetadataProvider rmp = null;
		Iterator iteFields = rootEntity.getFields().entrySet().iterator();
		while (iteFields.hasNext()) {
			Entry entry = (Entry) iteFields.next();
			String fieldName = (String) entry.getKey();
			EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) entry.getValue();
			Map userObject = (Map) entityPropertyDescriptor.getField().getUserObject();
			if (userObject != null) {
				String rowMetadataProvider = (String) userObject.get("rowMetadataProvider");
				if (rowMetadataProvider != null) {
					rmp = prepareRMP(jdbc, fieldName, rowMetadataProvider);
					if (rmp != null) {
						rowMetadataProviders.add(rmp);
					}
				}
			}
		}
		return rowMetadataProviders;
	}

	/**
	 * Returns null when the name is null or unknown to RowMetadataFactory; otherwise the provider
	 * is initialized with the field name and provider name, which buildRowMetadata later reads
	 * back from its arguments.
	 */
	public static RowMetadataProvider prepareRMP(JdbcWrapper jdbc, String fieldName, String metadataName) throws Exception {
		RowMetadataProvider rmp = null;
		if (metadataName != null) {
			rmp = RowMetadataFactory.getInstance(metadataName);
			if (rmp != null) {
				RowMetadataProviderArguments arg = new RowMetadataProviderArguments(fieldName, metadataName);
				rmp.initialize(arg, jdbc);
			}
		}
		return rmp;
	}

	/**
	 * Renders each value object as an "entity" element under "entities", optionally preceded by
	 * the field metadata block. pagerID and PARALLEL_TOTAL_PAGES are read from JapeSession
	 * properties, and objectWasDeleted is only reported when the result is empty. The JDBC wrapper
	 * used by row metadata providers is closed in the finally block.
	 */
	public static Element criaRetornoLoadRecord(Collection result, DataSet dataSet, CRUDServiceListener crudListener, boolean ignoreMetadata, boolean objectWasDeleted) throws Exception {

		boolean isParallel = false;
		EntityDAO.JoinedColumnsMetadata joinedColumns = null;

		String pagerID = JapeSession.getPropertyAsString("PAGER_ID");

		// A parallel result may carry joined column metadata; its rows may then hold joined column
		// values in an Object array under __internal_joined_columns, indexed by that metadata.
		if (result instanceof ParallelDatasetLoader.IParallelResult) {
			joinedColumns = ((ParallelDatasetLoader.IParallelResult) result).getJoinedColumnsMetadata();
			isParallel = true;
		}

		Element entitiesElem = new Element("entities");

		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			Collection<RowMetadataProvider> rowMetadataProviders = getRowMetadataProviders(dataSet, jdbc);

			if (pagerID != null) {
				XMLUtils.addAttributeElement(entitiesElem, "pagerID", pagerID);
			}

			String totalPages = JapeSession.getPropertyAsString("PARALLEL_TOTAL_PAGES");

			if (totalPages != null) {
				XMLUtils.addAttributeElement(entitiesElem, "totalPages", totalPages);
			}

			if ((result.isEmpty()) && (objectWasDeleted)) {
				entitiesElem.setAttribute("objectWasDeleted", "true");
			}

			// Created only when the first RTF text appears and reused for later values; the
			// document is emptied after each conversion.
			RTFEditorKit rtfEditorKit = null;
			Document docRtf = null;

			if (!ignoreMetadata) {
				addMetadataElement(dataSet, crudListener, entitiesElem);
			}

			// Counts rendered rows; the count becomes the total attribute.
			int qtdLinhas = 0;
			Collection dataSetEntities = dataSet.getEntities().values();

			Iterator iter = result.iterator();
			while (iter.hasNext()) {
				Element entityElem = null;
				entityElem = new Element("entity");
				DynamicVO vo = (DynamicVO) iter.next();
				qtdLinhas++;
				// fieldsIndex runs across all entities of one row, not per entity: with root
				// fields CODPROD and DESCR and a related entity field QTD, the elements are f0, f1
				// and f2, matching the metadata order.
				int fieldsIndex = 0;

				if (crudListener != null) {
					crudListener.beforeLoadRecord(vo);
				}

				Object[] joinedColumnValues = null;

				if ((isParallel) && (joinedColumns != null)) {
					// em ambiente paralelo os valores das colunas do join vêm em um array de objetos.
					joinedColumnValues = (Object[]) vo.getProperty("__internal_joined_columns");
				}

				Iterator iterator = dataSetEntities.iterator();
				while (iterator.hasNext()) {
					DataSetEntity entity = (DataSetEntity) iterator.next();

					DynamicVO voEntity = null;
					boolean tryJoinedFields = false;
					boolean targetVOLoaded = false;

					// The root entity (null path) reads from the row itself. Related entities are
					// read through the nested property for their path, unless joined column values
					// are present, in which case the nested object is loaded lazily, only for
					// fields missing from the joined columns.
					if (entity.getPath() != null) {
						if (joinedColumnValues != null) {
							tryJoinedFields = true;
						} else {
							voEntity = (DynamicVO) vo.getProperty(entity.getPath());
							targetVOLoaded = true;
						}
					} else {
						voEntity = vo;
					}

					String pathId = entity.getNormalizedPath();
					Iterator iteFields = entity.getFields().entrySet().iterator();
					while (iteFields.hasNext()) {
						Entry entry = (Entry) iteFields.next();
						String fieldName = (String) entry.getKey();
						EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) entry.getValue();

						if (entityPropertyDescriptor == null) {
							throw new Exception("Campo: '" + fieldName + "', não existe na entidade: '" + entity.getEntityName() + "'");
						}

						Object fieldValue = null;
						String valueAsString = null;

						if (tryJoinedFields) {
							EntityDAO.JoinedColumnsMetadata.Column c = null;
							// Once the nested object has been loaded for one field, every later
							// field of this entity in the row is read from it, even when a joined
							// column exists.
							if ((!targetVOLoaded) && ((c = joinedColumns.getColumn(entity.getPath(), fieldName)) != null)) {
								fieldValue = joinedColumnValues[c.getIndex()];
							} else {
								if (!targetVOLoaded) {
									voEntity = (DynamicVO) vo.getProperty(entity.getPath());
									targetVOLoaded = true;
								}
								if (voEntity != null) {
									fieldValue = voEntity.getProperty(fieldName);
								}
							}
						} else if (voEntity != null) {
							fieldValue = voEntity.getProperty(fieldName);
						}

						if (fieldValue != null) {
							int fieldType = entityPropertyDescriptor.getField().getType();

							// BLOB contents are never sent; a non-null BLOB yields an empty
							// element. Other values are formatted by the entity DAO.
							if (fieldType == 3) { // BLOB
								valueAsString = "";
							} else {
								valueAsString = entity.getEntityDAO().getFieldAsString(fieldValue, entityPropertyDescriptor);
							}

							// Only type 4 values and non-blank type 1 values are checked for RTF
							// and encoded transport; other types are sent as formatted.
							if ((fieldType == 4)
									|| ((fieldType == 1) && (StringUtils.getEmptyAsNull(valueAsString) != null))) {

								// Only columns of at least 100 characters whose value starts with
								// the RTF header are converted to plain text; a 4000-size column
								// holding an RTF document is sent as its text. A conversion error
								// is printed and does not fail the load.
								if ((getColumnMetadata(entityPropertyDescriptor).getColumnSize() >= 100) && valueAsString.startsWith("{\\rtf")) {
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

								Map userObject = (Map) entityPropertyDescriptor.getField().getUserObject();

								if (userObject != null) {
									Boolean useEncodedTransport = (Boolean) userObject.get("encodedTransport");
									// With encodedTransport the value is Base64 encoded from its
									// bytes in the platform default charset.
									if ((useEncodedTransport != null) && useEncodedTransport) {
										valueAsString = Base64Impl.encode(valueAsString.getBytes());
									}
								}
							}
						}

						String fieldElementName = null;

						// Without the metadata block the element name itself identifies the field,
						// the normalized path joined to the field name with an underscore; with
						// it, positional fN names are used and matched through the metadata list.
						if (ignoreMetadata) {
							fieldElementName = (pathId == null ? fieldName : pathId + FIELD_SEPARATOR + fieldName);
						} else {
							fieldElementName = "f" + fieldsIndex;
						}

						Element campoElem = new EscapedCharsElement(fieldElementName);

						// A null value gives an empty element, so every declared field still
						// occupies its position.
						if (valueAsString != null) {
							campoElem.addContent(valueAsString);
						}

						entityElem.addContent(campoElem);
						fieldsIndex++; // incremento para o proximo campo.
					}
				}

				// Row metadata is appended after the fields, and the listener then sees the
				// complete row element together with its value object.
				Element metadataElem = buildRowMetadata(vo, rowMetadataProviders);

				if (metadataElem != null) {
					entityElem.addContent(metadataElem);
				}

				entitiesElem.addContent(entityElem);

				if (crudListener != null) {
					crudListener.interceptEntitiesElement(entityElem, vo);
				}
			}

			entitiesElem.setAttribute("total", String.valueOf(qtdLinhas));

			return entitiesElem;

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	public static Element buildRowMetadata(JdbcWrapper jdbc, DynamicVO row, DataSet dataSet) throws Exception {
		return buildRowMetadata(row, CRUDUtils.getRowMetadataProviders(dataSet, jdbc));
	}

	/**
	 * Returns null when there are no providers or when every provider returns null JSON, so rows
	 * without metadata get no _rmd child. Each non-null JSON becomes a CDATA child named after the
	 * provider's field name, with the provider id as attribute.
	 */
	public static Element buildRowMetadata(DynamicVO row, Collection<RowMetadataProvider> providers) throws Exception {
		Element rowMetadata = null;
		if ((providers == null) || (providers.isEmpty())) {
			return rowMetadata;
		}
		for (RowMetadataProvider rmp : providers) {
			String strJson = rmp.asJson(row);
			if (strJson == null) {
				continue;
			}
			if (rowMetadata == null) {
				rowMetadata = new Element("_rmd");
			}

			Element rmdElement = XMLUtils.buildCDATAElement(rmp.getArguments().asString("fieldName"), strJson);
			XMLUtils.setAttibuteValue(rmdElement, "provider", rmp.getId());
			rowMetadata.addContent(rmdElement);
		}
		return rowMetadata;
	}

	/**
	 * Walks a dotted path of reference properties from baseVO, creating a default value object for
	 * any missing hop and storing it on its parent, so the returned object stays attached to
	 * baseVO. For "ITE.PRODUTO" with no ITE yet, a default ITE object is set on baseVO and PRODUTO
	 * is then resolved on it.
	 */
	public static DynamicVO getReferenceVOFromPath(DynamicVO baseVO, String path, EntityFacade entityFacade) throws Exception {
		int dotIndex = path.indexOf('.');
		int endEntityName = dotIndex;
		if (endEntityName == -1) {
			endEntityName = path.length();
		}
		String entityName = path.substring(0, endEntityName);

		DynamicVO referenceVO = (DynamicVO) baseVO.getProperty(entityName);
		if (referenceVO == null) {
			referenceVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance(ControleUtils.getNomeEntidade(ControleUtils.getInstanciaPorNome(entityName)));

			baseVO.setProperty(entityName, referenceVO);
		}

		if (dotIndex > -1) {
			referenceVO = getReferenceVOFromPath(referenceVO, path.substring(dotIndex + 1), entityFacade);
		}

		return referenceVO;
	}

	/*
	 * Monta o elemento de metadados com os nomes dos campos retornados no xml para o carregamento da tela.
	 */
	private static void addMetadataElement(DataSet dataSet, CRUDServiceListener crudListener, Element entitiesElem) throws Exception {
		// Iterates entities and fields in the same order as criaRetornoLoadRecord, so the n-th
		// field element names the value sent as fN; a null descriptor throws here before any row
		// is rendered.
		Element metadataElem = new Element("metadata");
		entitiesElem.addContent(metadataElem);

		Element fieldsMetadataElem = new Element("fields");
		metadataElem.addContent(fieldsMetadataElem);

		Iterator iterator = dataSet.getEntities().values().iterator();
		while (iterator.hasNext()) {
			DataSetEntity entity = (DataSetEntity) iterator.next();
			String pathId = entity.getNormalizedPath();
			Iterator iteFields = entity.getFields().entrySet().iterator();
			while (iteFields.hasNext()) {
				Entry entry = (Entry) iteFields.next();
				String fieldName = (String) entry.getKey();
				EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) entry.getValue();
				if (entityPropertyDescriptor == null) {
					throw new Exception("Campo: '" + fieldName + "', não existe na entidade: '" + entity.getEntityName() + "'");
				}
				String fieldNameMetadata = (pathId == null ? fieldName : pathId + FIELD_SEPARATOR + fieldName);
				Element fieldMetadataElem = new Element("field");
				fieldMetadataElem.setAttribute("name", fieldNameMetadata);
				fieldsMetadataElem.addContent(fieldMetadataElem);
			}
		}

		if (crudListener != null) {
			crudListener.interceptMetadataFields(fieldsMetadataElem);
		}
	}

	/**
	 * Writes the same metadata, fields and field structure as addMetadataElement to a StAX writer,
	 * without the listener hook, and closes both the fields and metadata elements before
	 * returning.
	 */
	private static void addMetadataOnStream(DataSet dataSet, XMLStreamWriter writer) throws Exception {
		writer.writeStartElement("metadata");

		writer.writeStartElement("fields");
		Iterator iterator = dataSet.getEntities().values().iterator();
		while (iterator.hasNext()) {
			DataSetEntity entity = (DataSetEntity) iterator.next();
			String pathId = entity.getNormalizedPath();
			Iterator iteFields = entity.getFields().entrySet().iterator();
			while (iteFields.hasNext()) {
				Entry entry = (Entry) iteFields.next();
				String fieldName = (String) entry.getKey();
				EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) entry.getValue();
				if (entityPropertyDescriptor == null) {
					throw new Exception("Campo: '" + fieldName + "', não existe na entidade: '" + entity.getEntityName() + "'");
				}
				String fieldNameMetadata = (pathId == null ? fieldName : pathId + FIELD_SEPARATOR + fieldName);

				writer.writeStartElement("field");
				writer.writeAttribute("name", fieldNameMetadata);
				writer.writeEndElement();
			}
		}
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * Throws IllegalStateException naming entity and field, instead of returning null, when column
	 * metadata was never loaded; criaRetornoLoadRecord relies on it for the column size check.
	 */
	public static DBColumnMetadata getColumnMetadata(EntityPropertyDescriptor epd) {
		DBColumnMetadata cmd = epd.getColumnMetadata();
		if (cmd == null) {
			throw new IllegalStateException("Metadados não inicializados para '" + epd.getField().getParentObject().getName() + "->" + epd.getField().getName() + "'.");
		}
		return cmd;
	}

	/**
	 * A null map is ignored; each entry goes through doSetupTxProperties in the map's iteration
	 * order.
	 */
	public static void setupTxProperties(HashMap<String, String> txProperties) throws Exception {
		if (txProperties != null) {
			for (Map.Entry<String, String> entry : txProperties.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();

				doSetupTxProperties(name, value);
			}
		}
	}

	/**
	 * Each child element is one property: its required name attribute is the key and its text
	 * content the value.
	 */
	public static void setupTxProperties(Element txPropertiesElem) throws Exception {

		if (txPropertiesElem != null) {
			List prop = txPropertiesElem.getChildren();
			if (prop != null) {
				Iterator ite = prop.iterator();
				while (ite.hasNext()) {
					Element propElem = (Element) ite.next();
					String name = XMLUtils.getRequiredAttributeAsString(propElem, "name");
					String value = XMLUtils.getContentAsString(propElem);
					doSetupTxProperties(name, value);
				}
			}
		}
	}

	/**
	 * Keys prefixed with ConfigToSaveAt: schedule a configuration save for the current user; all
	 * other keys become JapeSession properties.
	 */
	private static void doSetupTxProperties(String key, String value) throws Exception {

		if (key.startsWith("ConfigToSaveAt:")) {
			// The resource id is the key with the prefix removed. The value is Base64 decoded with
			// the default charset and parsed as JSON right here, so malformed input fails in the
			// caller before any task is queued.
			final String resourceID = key.replace("ConfigToSaveAt:", "");
			// The user id is read now, on the calling thread, and captured by the task body, which
			// runs later.
			final BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();
			JsonParser parser = new JsonParser();
			final JsonElement jsonConfig = parser.parse(new String(Base64Impl.decode(value.toString())));

			AsyncAction.AsyncTask t = new AsyncAction.AsyncTask(key, true, true);
			t.setTaskBody(new Runnable() {
				public void run() {
					try {
						String strElemToSave = null;
						// Only a JSON object is converted, to a "params" element serialized as
						// ISO-8859-1; any other JSON value saves null for the resource.
						if (jsonConfig instanceof JsonObject) {
							Element elemToSave = (jsonConfig instanceof JsonNull) ? null : Json2XMLParser.jsonToElement("params", (JsonObject) jsonConfig);
							strElemToSave = XMLUtils.getXMLString(elemToSave, "ISO-8859-1");
						}
						ConfigUtils.salvarConfig(userID, resourceID, strElemToSave);
					} catch (Exception e) {
						// Failures inside the task are wrapped unchecked, since Runnable.run
						// cannot throw checked exceptions.
						throw new IllegalStateException(e);
					}
				}
			});
			AsyncAction.addTask(t);
		} else {
			JapeSession.putProperty(key, value);
		}
	}

	/**
	 * Reads the field property mascaraHierarquia as the name of a core parameter holding the mask
	 * format, and returns null when the property is missing or the parameter is blank. Otherwise
	 * the parts built by BuilderHierarqUtil are joined with dots, so parts {1, 2, 3} give "1.2.3".
	 */
	public static String getMascaraHierarquia(FieldMetadata fieldMD) throws Exception {
		String attMascaraHierarquia = fieldMD.getProperty("mascaraHierarquia");

		if (attMascaraHierarquia != null) {
			String maskFormat = (String) MGECoreParameter.getParameter(attMascaraHierarquia);
			if (StringUtils.getEmptyAsNull(maskFormat) == null) {
				return null;
			}
			int[] mask = BuilderHierarqUtil.buildMascara(maskFormat);

			StringBuffer buf = new StringBuffer();

			String ponto = "";
			for (int i = 0; i < mask.length; i++) {
				buf.append(ponto).append(mask[i]);
				ponto = ".";
			}
			return buf.toString();
		}
		return null;
	}

	/**
	 * One option of a field: valor is the stored value and opcao its description;
	 * prepareFieldsInfo fills the fields directly.
	 */
	public static class OpcaoCampo {
		String opcao;
		String valor;

		public OpcaoCampo() {
		}

		public String getOpcao() {
			return this.opcao;
		}

		public void setOpcao(String opcao) {
			this.opcao = opcao;
		}

		public String getValor() {
			return this.valor;
		}

		public void setValor(String valor) {
			this.valor = valor;
		}
	}

	/**
	 * Result of getDAOFromPath: the DAO of the entity targeted by the last relation of a path and
	 * that entity's name.
	 */
	public static class ReferenceInfo {
		EntityDAO referenceDAO;
		String targetEntityName;

		public EntityDAO getReferenceDAO() {
			return referenceDAO;
		}

		public void setReferenceDAO(EntityDAO referenceDAO) {
			this.referenceDAO = referenceDAO;
		}

		public String getTargetEntityName() {
			return targetEntityName;
		}

		public void setTargetEntityName(String targetEntityName) {
			this.targetEntityName = targetEntityName;
		}
	}

	/**
	 * Converts a criteria parameter by its type code. An empty string becomes null for every type
	 * except S, which keeps it. F, I, N and T parse as Double after trimming, so " 12.5" gives
	 * 12.5 and "abc" throws IllegalArgumentException; D and H build a timestamp; any other code
	 * throws PersistenceError. Matching uses indexOf on the code lists, so any substring of them
	 * matches.
	 */
	private static Object convertStringToType(String type, String valueAsString) throws Exception {
		Object value = null;

		if ((!"S".equals(type)) && (valueAsString != null) && (valueAsString.length() == 0)) {
			valueAsString = null;
		}

		if (valueAsString == null) {
			return value;
		}
		if ("F-I-N-T".indexOf(type) > -1) {
			try {
				value = Double.valueOf(valueAsString.trim());
			} catch (Exception e) {
				throw new IllegalArgumentException("Erro de conversão para número: " + valueAsString);
			}
		} else if ("D-H".indexOf(type) > -1) {
			value = TimeUtils.buildTimestamp(valueAsString);
		} else if ("S".equals(type)) {
			value = valueAsString;
		} else {
			throw new PersistenceError("Não foi possível converter valor para String, tipo não suportado: " + type);
		}

		return value;
	}

	/**
	 * Accumulates a filter expression and its parameters; each appended piece is wrapped in
	 * parentheses and joined with AND, so appending "A = ?" then "B = ?" gives "(A = ?) AND (B =
	 * ?)".
	 */
	public static class Criteria {

		private StringBuilder expression;

		private ArrayList<CriteriaParameter> parameters;

		public boolean hasExpression() {
			if ((expression != null) && (expression.length() > 0)) {
				return true;
			}
			return false;
		}

		public Criteria appendExpression(StringBuilder expression) {
			return appendExpression(expression.toString());
		}

		/**
		 * The first append creates the builder; AND is inserted only once the builder already
		 * holds text.
		 */
		public Criteria appendExpression(String expression) {
			if (this.expression == null) {
				this.expression = new StringBuilder();
			}

			if (hasExpression()) {
				this.expression.append(" AND ");
			}

			this.expression.append("(").append(expression).append(")");

			return this;
		}

		public void addParameter(CRUDUtils.CriteriaParameter parameter) {
			if (parameters == null) {
				parameters = new ArrayList();
			}
			parameters.add(parameter);
		}

		/**
		 * The given list must not be null; its elements are appended after the existing
		 * parameters, keeping their order.
		 */
		public void addAllParameters(ArrayList<CRUDUtils.CriteriaParameter> parameters) {
			if (this.parameters == null) {
				this.parameters = new ArrayList();
			}
			this.parameters.addAll(parameters);

		}

		public boolean hasParameters() {
			if ((parameters != null) && (parameters.size() > 0)) {
				return true;
			}
			return false;
		}

		public String getExpression() {
			return expression == null ? null : expression.toString();
		}

		/**
		 * Returns null until a parameter is added, unlike getConvertedParameters, which then
		 * returns an empty array.
		 */
		public ArrayList<CRUDUtils.CriteriaParameter> getParameters() {
			return parameters;
		}

		/**
		 * Converts each parameter with convertStringToType, so array positions follow the order of
		 * the addParameter and addAllParameters calls.
		 */
		public Object[] getConvertedParameters() throws Exception {
			if (parameters == null) {
				return new Object[0];
			}

			Object[] arrParams = new Object[parameters.size()];
			int index = 0;

			for (CRUDUtils.CriteriaParameter criteriaParameter : parameters) {
				arrParams[(index++)] = CRUDUtils.convertStringToType(criteriaParameter.type, criteriaParameter.value);
			}

			return arrParams;
		}
	}

	/**
	 * A typed string parameter for Criteria; type is a code read by convertStringToType, such as S
	 * for text, D for date and N for number.
	 */
	public static class CriteriaParameter {
		private static String TYPE_STRING = "S";
		private static String TYPE_DATE = "D";
		private static String TYPE_NUMBER = "N";

		String type;
		String value;

		public CriteriaParameter() {
		}

		public CriteriaParameter(String type, String value) {
			this.type = type;
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
