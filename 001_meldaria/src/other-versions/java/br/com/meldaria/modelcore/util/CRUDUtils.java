/*
 * Turns an XML request into a DataSet and renders value objects through that DataSet as XML.
 * buildDataSetFromXml reads the root entity, related entities reached by dotted relation paths,
 * and the fields chosen for each into DataSetEntity objects. criaRetornoLoadRecord then walks a
 * collection of DynamicVOs and writes one "entity" element per row under an "entities" element,
 * with optional field metadata and per-row metadata. Positional names "f0", "f1"… only line up
 * with the metadata because both loops walk the same entity and field maps in the same order. The
 * other helpers resolve relation paths to DAOs or nested VOs, turn transaction properties into
 * session properties or deferred config saves, and build AND-joined criteria with typed
 * parameters.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
import java.util.StringTokenizer;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;

public class CRUDUtils {

    /**
     * Splits relation names in a path such as "a.b.c"; buildIdPath swaps it for FIELD_SEPARATOR to
     * form XML names such as "a_b_c".
     */
    private static final String PATH_SEPARATOR = ".";// Separador inicial de
						     // entidades
    private static final String FIELD_SEPARATOR = "_";// Separador de entidades
						      // para o id do grid

    private static String getNameInstanceFromPath(String path) {
	// Keeps only the last segment of a dotted path, so "a.b.c" yields "c" and a path with no dot
	// is returned whole.
	String nomeInstancia = null;
	int pos = path.lastIndexOf(PATH_SEPARATOR);
	if (pos < 0)
	    nomeInstancia = path;
	else
	    nomeInstancia = path.substring(pos + PATH_SEPARATOR.length());
	return nomeInstancia;
    }

    /**
     * Builds the DataSet with no listener and no dictionary field info, then renders the VOs with
     * the metadata element included (ignoreMetadata false).
     */
    public static Element buildDataSetResult(Collection vos, Element dataSetElem) throws Exception {
	DataSet ds = buildDataSetFromXml(dataSetElem, null, false);
	return criaRetornoLoadRecord(vos, ds, null, false);
    }

    /**
     * Requires the rootEntity attribute. Each child "entity" element becomes one DataSetEntity:
     * the element with no path is the root, and any other element's path is resolved relation by
     * relation from the root DAO. A single JDBC session is open for the whole build and is closed
     * in the finally block, even when an error is thrown. The listener, when given, may replace
     * the DataSet that is returned.
     */
    public static DataSet buildDataSetFromXml(final Element rootElement, CRUDServiceListener listener,
	    boolean useFieldsMetadata) throws Exception {
	JdbcWrapper jdbc = null;
	try {
	    String rootEntityName = XMLUtils.getAttributeAsString(rootElement, "rootEntity");
	    if (rootEntityName == null)
		throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03401",
			new MGEModelException("Entidade root n\u00e3o informada."));

	    String parentEntity = XMLUtils.getAttributeAsString(rootElement, "parentEntity");
	    DataSet dataSet = new DataSet(rootEntityName, parentEntity);
	    dataSet.setRelationName(XMLUtils.getAttributeAsString(rootElement, "relationName"));
	    dataSet.setKeepOrder(XMLUtils.getAttributeAsBoolean(rootElement, "keepOrder"));
	    dataSet.setProcessAmbiguous(XMLUtils.getAttributeAsBoolean(rootElement, "processAmbiguous"));

	    EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	    List entitiesElem = rootElement.getChildren("entity");
	    boolean processedRootPath = false;
	    EntityDAO rootDAO = entityFacade.getDAOInstance(rootEntityName);
	    jdbc = entityFacade.getJdbcWrapper();
	    jdbc.openSession();

	    if (parentEntity != null)
		dataSet.setParentEntityDAO(entityFacade.getDAOInstance(parentEntity));

	    // Only the exact value "S" turns blob fields on; a missing attribute leaves them filtered.
	    final boolean showBlobFields = "S".equals(XMLUtils.getAttributeAsString(rootElement, "showBlobFields"));
	    DataSetEntity.FieldsFilter fieldsFilter = new DataSetEntity.FieldsFilter() {
		@Override
		public boolean acceptField(EntityPropertyDescriptor epd) {
		    // The code treats type 3 as blob. A blob field passes when showBlobFields is set or
		    // its user-object map has tipoApresentacao "I"; every other field passes. Because ||
		    // short-circuits, the map lookup runs only when showBlobFields is false.
		    boolean isBlob = epd.getField().getType() == 3;
		    if (isBlob) {
			return showBlobFields || "I".equals(((Map) epd.getField().getUserObject()).get("tipoApresentacao"));
		    } else
			return true;
		}
	    };

	    // Loop por cada entidade
	    Iterator iter = entitiesElem.iterator();
	    while (iter.hasNext()) {
		Element entityElement = (Element) iter.next();
		String path = XMLUtils.getAttributeAsString(entityElement, "path");
		// Caso uma entidade seja definida mais de uma vez, considera o primeiro.
		if (dataSet.getEntities().containsKey(path))
		    continue;
		Map<String, EntityPropertyDescriptor> entityFieldPropertyDescriptors = null;
		DataSetEntity entity = null;
		boolean isRootEntity = false;
		if (path == null) {
		    if (processedRootPath) // Nao pode ter mais que uma entidade
					   // mesma
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03402",
				new MGEModelException("Entidade raiz ja processada."));
		    processedRootPath = true;
		    entity = new DataSetEntity(rootEntityName, rootDAO.getEntity().getDescription(), null);
		    entity.setEntityDAO(rootDAO);
		    isRootEntity = true;

		    entityFieldPropertyDescriptors = rootDAO.getSQLProvider().getAllFieldsByName();
		} else {
		    // The description falls back to a TDDINS lookup when the DAO has none, or when the
		    // last path segment differs from the name of the target entity the relation points to.
		    String entityName = getNameInstanceFromPath(path);
		    ReferenceInfo referenceInfo = getDAOFromPath(rootDAO, path, entityFacade);
		    EntityDAO referenceDAO = referenceInfo.getReferenceDAO();
		    String entityDescription = referenceDAO.getEntity().getDescription();
		    if ((entityDescription == null) || (!entityName.equals(referenceInfo.getTargetEntityName())))
			entityDescription = getEntityDescription(entityFacade.getJdbcWrapper(), entityName);
		    entity = new DataSetEntity(entityName, entityDescription, path);
		    entity.setEntityDAO(referenceDAO);

		    entityFieldPropertyDescriptors = referenceDAO.getSQLProvider().getAllFieldsByName();
		}

		// Before throwing, the entity is restarted in the facade so that a later load can see the
		// changed structure.
		if (entity.getEntityDAO().missingDatabaseColumns(jdbc)) {
		    entityFacade.restartEntity(entity.getEntityDAO().getEntityName());
		    throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E03403",
			    new PersistenceError(
				    "A estrutura de dados desta unidade foi alterada. Feche a tela e carregue-a novamente: "
					    + entity.getEntityDAO().getEntityName()));
		}

		// Set on every pass with the same root DAO; the value does not depend on the entity being
		// processed.
		dataSet.setRootEntityDAO(rootDAO);

		// Options and attributes from the data dictionary are filled only on request; otherwise
		// those maps stay as DataSetEntity leaves them.
		if (useFieldsMetadata)
		    prepareFieldsInfo(entity);

		entity.setFieldsFilter(fieldsFilter);

		// Loop pelos campos
		List fields = entityElement.getChildren();

		Map exceptFields = new HashMap();
		Iterator iterator = fields.iterator();
		while (iterator.hasNext()) {
		    Element fieldElement = (Element) iterator.next();

		    String elementName = fieldElement.getName();
		    // A "field" element adds one field, and "$USERFIELDS" adds every field flagged as
		    // additional. A name that the DAO does not know is stored with a null descriptor.
		    // Rendering later rejects it with CORE_E03406, or with CORE_E03407 when metadata is
		    // written.
		    if ("field".equals(elementName)) {
			String fieldName = XMLUtils.getAttributeAsString(fieldElement, "name");
			if ("$USERFIELDS".equals(fieldName))
			    addUserFields(entity, jdbc);
			else if (fieldName != null)
			    entity.addField(fieldName, entityFieldPropertyDescriptors.get(fieldName));
		    } else if ("fieldset".equals(elementName)) {
			// For a fieldset, list="*" adds every field and cannot be combined with except.
			// Otherwise the list is split on commas and trimmed: list="A, B" adds A and B, or,
			// with except set, only marks them for removal.
			boolean except = XMLUtils.getAttributeAsBoolean(fieldElement, "except");
			String list = XMLUtils.getAttributeAsString(fieldElement, "list");
			if (list != null) {
			    if ("*".equals(list)) {
				if (except)
				    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03404",
					    new Exception("Um fieldset n\u00e3o pode ter como exce\u00e7\u00e3o todos os campos."));
				entity.addFields(entityFieldPropertyDescriptors);
			    } else {
				StringTokenizer token = new StringTokenizer(list, ",");
				Map fieldsList = new LinkedHashMap();

				while (token.hasMoreTokens()) {
				    String fieldName = token.nextToken().trim();
				    fieldsList.put(fieldName, entityFieldPropertyDescriptors.get(fieldName));
				}

				if (except)
				    exceptFields.putAll(fieldsList);
				else
				    entity.addFields(fieldsList);
			    }
			}
		    }
		}

		// Removal runs after every child has been read, so an except fieldset also removes fields
		// that a later "field" or "fieldset" element added.
		if (exceptFields.size() > 0)
		    for (Iterator iterator1 = exceptFields.keySet().iterator(); iterator1.hasNext();)
			entity.removeField((String) iterator1.next());

		// Caso seja entidade raiz, garante que a chave primária esteja
		// disponível no VO.
		if (isRootEntity)
		    for (Iterator iterator1 = getPkMembers(entity.getEntityDAO()).getMembers().iterator(); iterator1
			    .hasNext();) {
			// The primary key is added after the exclusions, so an except list cannot drop a key
			// member from the root.
			EntityKeyMember entityKeyMember = (EntityKeyMember) iterator1.next();
			String pkMemberName = entityKeyMember.getFieldName();
			entity.addField(pkMemberName, entityFieldPropertyDescriptors.get(pkMemberName));
		    }

		dataSet.addEntity(entity);
	    }

	    // Adicionando os campos de presentacao
	    boolean includePresentationFields = "S".equals(XMLUtils.getAttributeAsString(rootElement,
		    "includePresentationFields"));
	    // Only for the root entity: each visible search field gets its lookup relationship
	    // registered, and the target entity's description field is added. A target DataSetEntity
	    // is created when none exists yet.
	    if (includePresentationFields) {
		DataSetEntity rootEntity = (DataSetEntity) dataSet.getEntities().get(rootEntityName);
		if (rootEntity != null) {
		    // Criar este loop para este IF - o FK que liga ao pai não é
		    // necessário o SearchFK.
		    Map fksToParent = new HashMap();
		    if (dataSet.getParentEntityDAO() != null) {
			// Fields that form the link to the parent entity are collected by their target-field
			// name so the loop below can skip them; they need no lookup.
			EntityReference entityReference = getParentEntityReference(dataSet);
			if (entityReference != null) {
			    for (Iterator iter1 = entityReference.getMembers().iterator(); iter1.hasNext();) {
				ReferenceLink referenceLink = (ReferenceLink) iter1.next();
				fksToParent.put(referenceLink.getTargetField(), referenceLink);
			    }
			}
		    }

		    Iterator ite = rootEntity.getFields().entrySet().iterator();
		    while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			String fieldName = (String) entry.getKey();
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();

			Map userField = (Map) epd.getField().getUserObject();
			// Reads nuCampo from the field's user-object map, so every root field here is expected
			// to carry that map.
			BigDecimal nuCampo = (BigDecimal) userField.get("nuCampo");

			if (!fksToParent.containsKey(fieldName)
				&& ApplicationProfileManager.getInstance().isFieldVisible(nuCampo, epd.getField())) {
			    FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(rootEntityName, fieldName);
			    if (fm.isSearch()) {
				EntityReference lookUpFK = DataDictionaryUtils.getSearchRelationship(rootEntityName, epd,
					entityFacade);
				if (lookUpFK != null) {
				    rootEntity.addLookUpFk(fieldName, lookUpFK);

				    String targetEntityName = lookUpFK.getName();
				    DataSetEntity targetEntity = (DataSetEntity) dataSet.getEntities()
					    .get(targetEntityName);

				    EntityDAO targetEntityDAO = null;

				    String presentationFieldName = fm.getSearchMetadata().getDescriptionField();

				    // An entity already in the DataSet is reused as it is. A new one is created
				    // only when a description field exists, with its path set to the relation
				    // name.
				    if (targetEntity != null) {
					targetEntityDAO = targetEntity.getEntityDAO();
				    } else {
					targetEntityDAO = entityFacade.getDAOInstance(lookUpFK.getTargetEntity());
					if (presentationFieldName != null) {
					    targetEntity = new DataSetEntity(targetEntityName, targetEntityDAO
						    .getEntity().getDescription(), targetEntityName);
					    targetEntity.setEntityDAO(targetEntityDAO);
					    dataSet.addEntity(targetEntity);
					}
				    }

				    // When this branch runs, targetEntity is non-null: either it already existed
				    // or it was created just above under the same condition.
				    if (presentationFieldName != null) {
					Map targetFields = targetEntityDAO.getSQLProvider().getAllFieldsByName();
					EntityPropertyDescriptor targetEpd = (EntityPropertyDescriptor) targetFields
						.get(presentationFieldName);
					targetEntity.addField(presentationFieldName, targetEpd);
				    }
				}
			    }
			}
		    }
		}
	    }
	    // The listener's returned DataSet replaces the one built here, even if it is a different
	    // object.
	    if (listener != null)
		dataSet = listener.interceptMetadata(dataSet, rootElement);
	    return dataSet;
	} finally {
	    JdbcWrapper.closeSession(jdbc);
	}
    }

    /**
     * Looks up, through TDDINS, the table behind this entity's instance and selects its TDDCAM
     * columns flagged ADICIONAL = 'S'. Each one is added with the DAO's descriptor, which is null
     * when the DAO has no field of that name.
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

    /**
     * Resolves the first segment of the path as a relation of rootDAO, then recurses on the rest
     * from the target's DAO. For "a.b", relation "a" gives DAO X and "b" is then resolved on X;
     * the result describes only the last relation. An unknown relation name throws CORE_E03405.
     */
    public static ReferenceInfo getDAOFromPath(EntityDAO rootDAO, String path, EntityFacade entityFacade)
	    throws Exception {
	int dotIndex = path.indexOf(PATH_SEPARATOR.charAt(0));
	int endRelationName = dotIndex;
	if (endRelationName == -1)
	    endRelationName = path.length();
	String relationName = path.substring(0, endRelationName);

	Map references = rootDAO.getEntity().getEntityReferences();
	EntityReference ref = (EntityReference) references.get(relationName);
	if (ref == null)
	    throw (Exception) SKError.registry(
		    TSLevel.ERROR,
		    "CORE_E03405",
		    new Exception("Relacionamento: '" + relationName + "' n\u00e3o encontrado em: '"
			    + rootDAO.getEntity().getName() + "'"));

	String entityName = ref.getTargetEntity();

	ReferenceInfo referenceInfo = new ReferenceInfo();
	referenceInfo.setTargetEntityName(entityName);
	referenceInfo.setReferenceDAO(entityFacade.getDAOInstance(entityName));

	if (dotIndex > -1)
	    referenceInfo = getDAOFromPath(referenceInfo.getReferenceDAO(), path.substring(dotIndex + 1), entityFacade);
	return referenceInfo;
    }

    /**
     * Matches the instance name against the right-trimmed NOMEINSTANCIA and returns the localized
     * description from I18nManager, or null when no row matches. The finally block closes the
     * session of the wrapper it was given.
     */
    private static String getEntityDescription(JdbcWrapper jdbc, String instanceName) throws Exception {
	String description = null;
	try {
	    NativeSql nativeSql = new NativeSql(jdbc);
	    nativeSql.addParameter(instanceName);
	    nativeSql.appendSql("SELECT NUINSTANCIA, DESCRINSTANCIA FROM TDDINS WHERE RTRIM(NOMEINSTANCIA) = ?");
	    ResultSet rs = nativeSql.executeQuery();
	    if (rs.next())
		description = I18nManager.getInstance().getDescricaoInstancia(jdbc, rs.getBigDecimal("NUINSTANCIA"),
			instanceName, rs.getString("DESCRINSTANCIA").trim());
	} finally {
	    jdbc.closeSession();
	}
	return description;
    }

    /**
     * Options are grouped by field id in dictionary order and keyed by value, so a repeated value
     * keeps the last description. Attributes are keyed by property name; for labelParam the
     * field's description replaces the property value.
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
		    if ("labelParam".equals(prop))
			ac.setValor(fm.getDescription());
		    else
			ac.setValor(props.get(prop));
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
     * Without an explicit relationName, the parent's relation is looked up under the root entity
     * name. This may return null when the parent has no such relation.
     */
    public static EntityReference getParentEntityReference(DataSet dataSet) throws Exception {
	String relationName = (dataSet.getRelationName() != null) ? dataSet.getRelationName() : dataSet
		.getRootEntityName();
	EntityReference entityReference = dataSet.getParentEntityDAO().getEntity().getEntityReference(relationName);// Este
														     // vincula
														     // a
														     // raiz
														     // com
														     // o
														     // pai
	return entityReference;
    }

    /**
     * Gives the root's EntityKey, whose members buildDataSetFromXml adds to the root fields.
     */
    public static EntityKey getPkMembers(EntityDAO rootDAO) {
	EntityMetaData entityMetaDataRoot = rootDAO.getEntity();
	return entityMetaDataRoot.getEntityKey();
    }

    public static String buildIdPath(String path) {
	// The backslash escapes the dot because replaceAll takes a regex: "a.b" becomes "a_b", and
	// null stays null.
	return (path != null) ? path.replaceAll("\\" + CRUDUtils.PATH_SEPARATOR, CRUDUtils.FIELD_SEPARATOR) : null;
    }

    public static Element criaRetornoLoadRecord(Collection result, DataSet dataSet, CRUDServiceListener crudListener,
	    boolean ignoreMetadata) throws Exception {
	// Same as the five-argument form, with the row set never marked as deleted.
	return criaRetornoLoadRecord(result, dataSet, crudListener, ignoreMetadata, false);
    }

    /**
     * Only root-entity fields are checked, so the root must be in the DataSet under its own entity
     * name. A field takes part when its user object names a rowMetadataProvider that the factory
     * can build.
     */
    private static Collection<RowMetadataProvider> getRowMetadataProviders(DataSet dataSet, JdbcWrapper jdbc)
	    throws Exception {
	Collection<RowMetadataProvider> rowMetadataProviders = new ArrayList<RowMetadataProvider>();
	DataSetEntity rootEntity = (DataSetEntity) dataSet.getEntities().get(dataSet.getRootEntityName());
	Iterator iteFields = rootEntity.getFields().entrySet().iterator();
	while (iteFields.hasNext()) {
	    Map.Entry entry = (Map.Entry) iteFields.next();
	    String fieldName = (String) entry.getKey();
	    EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) entry.getValue();
	    Map userObject = (Map) entityPropertyDescriptor.getField().getUserObject();
	    if (userObject != null) {
		String rowMetadataProvider = (String) userObject.get("rowMetadataProvider");
		if (rowMetadataProvider != null) {
		    RowMetadataProvider rmp = prepareRMP(jdbc, fieldName, rowMetadataProvider);
		    if (rmp != null)
			rowMetadataProviders.add(rmp);
		}
	    }
	}
	return rowMetadataProviders;
    }

    /**
     * Returns null when the name is null or the factory knows no provider by that name. Otherwise
     * the provider is initialized with the field name and metadata name before it is returned.
     */
    public static RowMetadataProvider prepareRMP(JdbcWrapper jdbc, String fieldName, String metadataName)
	    throws Exception {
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
     * Gera um Element com os dados da coleção de VOs participantes do dataset
     * 
     * @param result
     * @param dataSet
     * @param crudListener
     * @param ignoreMetadata
     * @param objectWasDeleted
     *            marca o retorno com "objectWasDeleted" quando a coleção estiver vazia
     * @return
     * @throws Exception
     */
    public static Element criaRetornoLoadRecord(Collection result, DataSet dataSet, CRUDServiceListener crudListener,
	    boolean ignoreMetadata, boolean objectWasDeleted) throws Exception {
	boolean isParallel = false;
	EntityDAO.JoinedColumnsMetadata joinedColumns = null;
	String pagerID = JapeSession.getPropertyAsString("PAGER_ID");
	// A parallel result carries joined-column metadata. Fields of related entities can then be
	// read from an array on each VO instead of loading each sub-VO.
	if (result instanceof ParallelDatasetLoader.IParallelResult) {
	    joinedColumns = ((ParallelDatasetLoader.IParallelResult) result).getJoinedColumnsMetadata();
	    isParallel = true;
	}

	Element entitiesElem = new Element("entities");
	JdbcWrapper jdbc = null;
	try {
	    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

	    // Providers are built once per call and reused for every row.
	    Collection<RowMetadataProvider> rowMetadataProviders = getRowMetadataProviders(dataSet, jdbc);

	    // PAGER_ID and PARALLEL_TOTAL_PAGES are copied from the session to attribute elements only
	    // when they are set.
	    if (pagerID != null)
		XMLUtils.addAttributeElement(entitiesElem, "pagerID", pagerID);

	    String totalPages = JapeSession.getPropertyAsString("PARALLEL_TOTAL_PAGES");
	    if (totalPages != null)
		XMLUtils.addAttributeElement(entitiesElem, "totalPages", totalPages);

	    // The deleted mark applies only when the caller asks for it and there are no rows.
	    if (result.isEmpty() && objectWasDeleted)
		entitiesElem.setAttribute("objectWasDeleted", "true");

	    // The RTF kit and document are created on first use and shared by all rows; the document
	    // is emptied after each read.
	    RTFEditorKit rtfEditorKit = null;
	    Document docRtf = null;

	    if (!ignoreMetadata)
		addMetadataElement(dataSet, crudListener, entitiesElem);
	    int qtdLinhas = 0;

	    Collection dataSetEntities = dataSet.getEntities().values();

	    Iterator iter = result.iterator();
	    while (iter.hasNext()) {

		Element entityElem = null;

		entityElem = new Element("entity");

		DynamicVO vo = (DynamicVO) iter.next();
		qtdLinhas++;

		// Reset per row but not per entity, so the numbering runs across all entities. With root
		// fields A and B and field C on path "p", a row holds f0, f1 and f2, matching the metadata
		// names "A", "B" and "p_C".
		int fieldsIndex = 0;

		if (crudListener != null)
		    crudListener.beforeLoadRecord(vo);

		Object[] joinedColumnValues = null;
		if (isParallel && joinedColumns != null)
		    joinedColumnValues = (Object[]) vo.getProperty("__internal_joined_columns");

		Iterator iterator = dataSetEntities.iterator();
		while (iterator.hasNext()) {
		    DataSetEntity entity = (DataSetEntity) iterator.next();

		    DynamicVO voEntity = null;
		    boolean tryJoinedFields = false;
		    boolean targetVOLoaded = false;
		    // The root reads from the row itself. A related entity either waits to try joined
		    // columns or loads its sub-VO once by path, and that sub-VO may be null.
		    if (entity.getPath() != null) {
			if (joinedColumnValues != null)
			    tryJoinedFields = true; // Caso seja consulta
						    // paralela, tenta usar os
						    // campos unidos antes de
						    // recuperar o sub-VO.
			else {
			    voEntity = (DynamicVO) vo.getProperty(entity.getPath());
			    targetVOLoaded = true;
			}
		    } else
			// Na entidade root, o VO é ele mesmo.
			voEntity = vo;

		    String pathId = entity.getNormalizedPath();
		    Iterator iteFields = entity.getFields().entrySet().iterator();
		    while (iteFields.hasNext()) {
			Map.Entry entry = (Map.Entry) iteFields.next();
			String fieldName = (String) entry.getKey();
			EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) entry.getValue();
			if (entityPropertyDescriptor == null)
			    throw (Exception) SKError.registry(
				    TSLevel.ERROR,
				    "CORE_E03406",
				    new Exception("Campo: '" + fieldName + "', n\u00e3o existe na entidade: '"
					    + entity.getEntityName() + "'"));

			Object fieldValue = null;
			String valueAsString = null;
			if (tryJoinedFields) {
			    EntityDAO.JoinedColumnsMetadata.Column c = null;
			    // Each field is first looked up among the joined columns. The first miss loads the
			    // whole sub-VO, and targetVOLoaded then keeps every remaining field of this entity
			    // in this row reading from that sub-VO.
			    if (!targetVOLoaded && ((c = joinedColumns.getColumn(entity.getPath(), fieldName)) != null)) {
				// Obtem o valor do campo
				fieldValue = joinedColumnValues[c.getIndex()];
			    } else {
				if (!targetVOLoaded) {
				    // Campo não encontrado, carrega o
				    // VO inteiro.
				    voEntity = (DynamicVO) vo.getProperty(entity.getPath());
				    targetVOLoaded = true;
				}
				if (voEntity != null)
				    fieldValue = voEntity.getProperty(fieldName);
			    }
			} else if (voEntity != null)
			    fieldValue = voEntity.getProperty(fieldName);

			// A null value leaves valueAsString null, which gives an empty element. The code sends
			// a value of type 3 as an empty string instead of converting it.
			if (fieldValue != null) {
			    int fieldType = entityPropertyDescriptor.getField().getType();
			    if (fieldType == 3) // BLOB
				valueAsString = "";
			    else
				valueAsString = entity.getEntityDAO().getFieldAsString(fieldValue,
					entityPropertyDescriptor);

			    // Suporta CLOB
			    if (fieldType == 4
				    || ((fieldType == 1) && StringUtils
					    .getEmptyAsNull(valueAsString) != null)) {
				// Text is converted from RTF only for columns of 100 or more characters whose
				// value starts with "{\rtf". If parsing fails, the stack trace is printed and the
				// raw value is kept.
				if (getColumnMetadata(entityPropertyDescriptor).getColumnSize() >= 100) { // Suporta
												  // somente
												  // colunas
												  // com
												  // 100+
												  // caracteres
				    if (valueAsString.startsWith("{\\rtf")) {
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
				}

				// Verifica o user object...
				Map userObject = (Map) entityPropertyDescriptor.getField().getUserObject();
				// With encodedTransport true, the text is Base64-encoded from its bytes in the
				// platform default charset. This runs only for values that reach this type branch.
				if (userObject != null) {
				    Boolean useEncodedTransport = (Boolean) userObject.get("encodedTransport");
				    if (useEncodedTransport != null && useEncodedTransport) {
					valueAsString = Base64Impl.encode(valueAsString.getBytes());
				    }
				}
			    }
			}

			// The INTERNO field of a Usuario root is always sent as empty text, whatever its
			// stored value.
			if ((dataSet.getRootEntityName() != null && fieldName != null)
				&& (dataSet.getRootEntityName().equals("Usuario") && fieldName.equals("INTERNO")))
			    valueAsString = "";

			String fieldElementName = null;
			// Without metadata, each element carries its own readable name: the field, or path id
			// plus "_" plus field. With metadata, the positional f-name is resolved through the
			// metadata field list.
			if (ignoreMetadata)
			    fieldElementName = (pathId == null) ? fieldName : pathId + FIELD_SEPARATOR + fieldName;
			else
			    fieldElementName = "f" + fieldsIndex;

			EscapedCharsElement campoElem = new EscapedCharsElement(fieldElementName);
			if (valueAsString != null)
			    campoElem.addContent(valueAsString);

			entityElem.addContent(campoElem);
			fieldsIndex++;
		    }
		}
		// load RowMetadata
		Element metadataElem = buildRowMetadata(vo, rowMetadataProviders);

		// The "_rmd" child is added only when at least one provider returned JSON for this row.
		if (metadataElem != null)
		    entityElem.addContent(metadataElem);

		entitiesElem.addContent(entityElem);

		// The listener receives the element after it has been attached, so changes it makes appear
		// in the output.
		if (crudListener != null)
		    crudListener.interceptEntitiesElement(entityElem, vo);
	    }
	    // Counts the rows actually iterated, which for a parallel result may be one page.
	    entitiesElem.setAttribute("total", String.valueOf(qtdLinhas));
	} finally {
	    JdbcWrapper.closeSession(jdbc);
	}
	return entitiesElem;
    }

    /**
     * Builds a new provider list for each call; the list-based overload lets a caller reuse one
     * list across rows.
     */
    public static Element buildRowMetadata(JdbcWrapper jdbc, DynamicVO row, DataSet dataSet) throws Exception {
	return buildRowMetadata(row, getRowMetadataProviders(dataSet, jdbc));
    }

    /**
     * Returns null when no provider gives output. Otherwise "_rmd" holds one CDATA child per
     * provider that returned JSON, named by the provider's fieldName argument and tagged with its
     * id.
     */
    public static Element buildRowMetadata(DynamicVO row, Collection<RowMetadataProvider> providers) throws Exception {
	Element rowMetadata = null;
	// load RowMetadata
	if (providers != null && !providers.isEmpty()) {
	    for (RowMetadataProvider rmp : providers) {
		String strJson = rmp.asJson(row);
		if (strJson != null) {
		    if (rowMetadata == null) {
			rowMetadata = new Element("_rmd");
		    }
		    Element rmdElement = XMLUtils.buildCDATAElement(
			    rmp.getArguments().asString("fieldName"), strJson);
		    XMLUtils.setAttibuteValue(rmdElement, "provider", rmp.getId());
		    rowMetadata.addContent(rmdElement);
		}
	    }
	}
	return rowMetadata;
    }

    /**
     * Walks the path one segment at a time from baseVO and returns the VO of the last segment. A
     * missing sub-VO is replaced by a default instance of the entity named by that segment and
     * stored back on its parent, so this call changes baseVO.
     */
    public static DynamicVO getReferenceVOFromPath(DynamicVO baseVO, String path, EntityFacade entityFacade)
	    throws Exception {
	int dotIndex = path.indexOf(PATH_SEPARATOR.charAt(0));
	int endEntityName = dotIndex;
	if (endEntityName == -1)
	    endEntityName = path.length();
	String entityName = path.substring(0, endEntityName);
	DynamicVO referenceVO = (DynamicVO) baseVO.getProperty(entityName);
	// Se nao encontrou o VO, cria um que será interpretado como nulo. (Caso
	// dos vínculos novos/alterados).
	if (referenceVO == null) {
	    referenceVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance(ControleUtils
		    .getNomeEntidade(ControleUtils.getInstanciaPorNome(entityName)));
	    baseVO.setProperty(entityName, referenceVO);
	}
	if (dotIndex > -1)
	    referenceVO = getReferenceVOFromPath(referenceVO, path.substring(dotIndex + 1), entityFacade);
	return referenceVO;
    }

    /**
     * Lists one "field" element per DataSet field, in the same entity and field order that rows
     * use for their f-names. It throws CORE_E03407 for a field with no descriptor, and lets the
     * listener change the list before returning.
     */
    private static void addMetadataElement(DataSet dataSet, CRUDServiceListener crudListener, Element entitiesElem)
	    throws Exception {
	Element metadataElem = new Element("metadata");
	entitiesElem.addContent(metadataElem);
	// Metadata de fields
	Element fieldsMetadataElem = new Element("fields");
	metadataElem.addContent(fieldsMetadataElem);
	Iterator iterator = dataSet.getEntities().values().iterator();
	while (iterator.hasNext()) {
	    DataSetEntity entity = (DataSetEntity) iterator.next();
	    String pathId = entity.getNormalizedPath();
	    Iterator iteFields = entity.getFields().entrySet().iterator();
	    while (iteFields.hasNext()) {
		Map.Entry entry = (Map.Entry) iteFields.next();
		String fieldName = (String) entry.getKey();
		EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) entry.getValue();
		if (entityPropertyDescriptor == null)
		    throw (Exception) SKError.registry(
			    TSLevel.ERROR,
			    "CORE_E03407",
			    new Exception("Campo: '" + fieldName + "', n\u00e3o existe na entidade: '"
				    + entity.getEntityName() + "'"));
		String fieldNameMetadata = (pathId == null) ? fieldName : pathId + FIELD_SEPARATOR + fieldName;
		Element fieldMetadataElem = new Element("field");
		fieldMetadataElem.setAttribute("name", fieldNameMetadata);
		fieldsMetadataElem.addContent(fieldMetadataElem);
	    }
	}
	if (crudListener != null)
	    crudListener.interceptMetadataFields(fieldsMetadataElem);
    }

    /**
     * Writes the same names as addMetadataElement to a stream writer and closes both elements it
     * opens. It does not call a listener and does not attach anything to an existing element.
     */
    @SuppressWarnings("unused")
    private static void addMetadataOnStream(DataSet dataSet, XMLStreamWriter writer) throws Exception {
	writer.writeStartElement("metadata");
	// Metadata de fields
	writer.writeStartElement("fields");
	Iterator iterator = dataSet.getEntities().values().iterator();
	while (iterator.hasNext()) {
	    DataSetEntity entity = (DataSetEntity) iterator.next();
	    String pathId = entity.getNormalizedPath();
	    Iterator iteFields = entity.getFields().entrySet().iterator();
	    while (iteFields.hasNext()) {
		Map.Entry entry = (Map.Entry) iteFields.next();
		String fieldName = (String) entry.getKey();
		EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) entry.getValue();
		if (entityPropertyDescriptor == null)
		    throw (Exception) SKError.registry(
			    TSLevel.ERROR,
			    "CORE_E03408",
			    new Exception("Campo: '" + fieldName + "', n\u00e3o existe na entidade: '"
				    + entity.getEntityName() + "'"));
		String fieldNameMetadata = (pathId == null) ? fieldName : pathId + FIELD_SEPARATOR + fieldName;
		writer.writeStartElement("field");
		writer.writeAttribute("name", fieldNameMetadata);
		writer.writeEndElement();
	    }
	}
	writer.writeEndElement();
	writer.writeEndElement();
    }

    /**
     * Never returns null: missing column metadata raises CORE_E03409, naming the entity and the
     * field.
     */
    public static DBColumnMetadata getColumnMetadata(EntityPropertyDescriptor epd) {
	DBColumnMetadata cmd = epd.getColumnMetadata();
	if (cmd == null) {
	    throw (IllegalStateException) SKError.registry(
		    TSLevel.ERROR,
		    "CORE_E03409",
		    new IllegalStateException("Metadados n\u00e3o inicializados para '"
			    + epd.getField().getParentObject().getName() + "->" + epd.getField().getName() + "'."));
	}
	return cmd;
    }

    /**
     * A null map does nothing; each entry goes through doSetupTxProperties in the map's iteration
     * order.
     */
    public static void setupTxProperties(HashMap<String, String> txProperties) throws Exception {
	if (txProperties != null)
	    for (Map.Entry<String, String> entry : txProperties.entrySet()) {
		String name = entry.getKey();
		String value = entry.getValue();
		doSetupTxProperties(name, value);
	    }
    }

    /**
     * Each child element needs a name attribute, and its text is the value; a null element does
     * nothing.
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
     * A key starting with "ConfigToSaveAt:" becomes an async config save; any other key is stored
     * as a JapeSession property.
     */
    private static void doSetupTxProperties(String key, String value) throws Exception {
	if (key.startsWith("ConfigToSaveAt:")) {
	    // replace removes every occurrence of the prefix, not only the leading one.
	    final String resourceID = key.replace("ConfigToSaveAt:", "");
	    // As configurações a serem salvadas são recuperadas agora de forma
	    // síncrona, e posteriormente serão salvas de forma assincrona
	    // (através do AsyncAction).
	    final AuthenticationInfo auth = AuthenticationInfo.getCurrent();
	    // The user is read before the task is queued so that the task body saves under the
	    // caller's user.
	    final BigDecimal userID = auth.getUserID();
	    JsonParser parser = new JsonParser();
	    // The value is Base64 JSON decoded now, so a malformed value fails here, in the caller,
	    // before anything is queued.
	    final JsonElement jsonConfig = parser.parse(new String(Base64Impl.decode(value.toString())));
	    AsyncAction.AsyncTask t = new AsyncAction.AsyncTask(key, true, true);
	    t.setTaskBody(new Runnable() {
		@Override
		public void run() {
		    try {
			String strElemToSave = null;
			// A JSON object becomes a "params" element serialized as ISO-8859-1. Any other JSON
			// value saves null for the resource.
			if (jsonConfig instanceof JsonObject) {
			    Element elemToSave = (jsonConfig instanceof JsonNull) ? null : Json2XMLParser
				    .jsonToElement("params", (JsonObject) jsonConfig);
			    strElemToSave = XMLUtils.getXMLString(elemToSave, "ISO-8859-1");
			}
			ConfigUtils.salvarConfig(userID, resourceID, strElemToSave);
		    } catch (Exception e) {
			// A save failure is wrapped as CORE_E03410 and thrown inside the task body, not back
			// to the caller.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03410",
				new IllegalStateException(e));
		    }
		}
	    });
	    AsyncAction.addTask(t);
	} else
	    JapeSession.putProperty(key, value);
    }

    /**
     * The field property names a parameter whose value is the mask format. The built mask is
     * joined with dots: an array {2, 3, 4} gives "2.3.4". Returns null when the property is absent
     * or the parameter is empty.
     */
    public static String getMascaraHierarquia(FieldMetadata fieldMD) throws Exception {
	String attMascaraHierarquia = fieldMD.getProperty("mascaraHierarquia");
	if (attMascaraHierarquia != null) {
	    String maskFormat = (String) MGECoreParameter.getParameter(attMascaraHierarquia);
	    if (StringUtils.getEmptyAsNull(maskFormat) == null)
		return null;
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
     * A value and its display text, filled directly through the package-level fields by
     * prepareFieldsInfo and keyed there by valor.
     */
    public static class OpcaoCampo {
	String opcao;
	String valor;

	public String getOpcao() {
	    return opcao;
	}

	public void setOpcao(String opcao) {
	    this.opcao = opcao;
	}

	public String getValor() {
	    return valor;
	}

	public void setValor(String valor) {
	    this.valor = valor;
	}
    }

    /**
     * Holds the DAO and target entity name of the last relation that getDAOFromPath resolved.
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

    private static Object convertStringToType(String type, String valueAsString) throws Exception {
	Object value = null;

	// For every type except "S", an empty string counts as null; a null value returns null without
	// the type being checked.
	if (!"S".equals(type) && (valueAsString != null) && (valueAsString.length() == 0))
	    valueAsString = null;

	if (valueAsString != null) {

	    // Matching uses substring search, so types F, I, N and T parse the trimmed text as a
	    // Double: ("N", " 12.5 ") gives 12.5. Unparseable text throws CORE_E03412.
	    if ("F-I-N-T".indexOf(type) > -1)
		try {
		    value = Double.valueOf(valueAsString.trim());
		} catch (Exception e) {
		    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03412",
			    new IllegalArgumentException("Erro de conversão para número: " + valueAsString));
		}
	    else if ("D-H".indexOf(type) > -1)
		value = TimeUtils.buildTimeawareDate(valueAsString);
	    else if ("S".equals(type))
		value = valueAsString;
	    else
		throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E03411",
			new PersistenceError("Não foi possível converter valor para String, tipo não suportado: " + type));
	}
	return value;
    }

    /**
     * Builds a WHERE fragment in which each appended expression is wrapped in parentheses and
     * joined with AND. appendExpression("A = ?") followed by appendExpression("B = ?") gives "(A =
     * ?) AND (B = ?)". Parameters stay in insertion order and are converted by type in
     * getConvertedParameters.
     */
    public static class Criteria {

	private StringBuilder expression;
	private ArrayList<CriteriaParameter> parameters;

	public boolean hasExpression() {
	    return (expression != null) && (expression.length() > 0);
	}

	public Criteria appendExpression(StringBuilder expression) {
	    return appendExpression(expression.toString());
	}

	public Criteria appendExpression(String expression) {
	    if (this.expression == null)
		this.expression = new StringBuilder();
	    if (hasExpression())
		this.expression.append(" AND ");
	    this.expression.append("(").append(expression).append(")");
	    return this;
	}

	public void addParameter(CriteriaParameter parameter) {
	    if (parameters == null)
		parameters = new ArrayList<CriteriaParameter>();
	    parameters.add(parameter);
	}

	public void addAllParameters(ArrayList<CriteriaParameter> parameters) {
	    if (this.parameters == null)
		this.parameters = new ArrayList<CriteriaParameter>();
	    this.parameters.addAll(parameters);
	}

	public boolean hasParameters() {
	    return (parameters != null) && (parameters.size() > 0);
	}

	public String getExpression() {
	    return (expression == null) ? null : expression.toString();
	}

	public ArrayList<CriteriaParameter> getParameters() {
	    // May return null when no parameter was added; hasParameters tests that case.
	    return parameters;
	}

	public Object[] getConvertedParameters() throws Exception {
	    // With no parameters, returns an empty array rather than null, so callers can pass it on
	    // directly.
	    if (parameters == null)
		return new Object[0];
	    Object[] arrParams = new Object[parameters.size()];
	    int index = 0;
	    for (CriteriaParameter criteriaParameter : parameters)
		arrParams[index++] = convertStringToType(criteriaParameter.type, criteriaParameter.value);
	    return arrParams;
	}
    }

    /**
     * A type code and its text value, read directly by Criteria through the package-level fields
     * and converted by convertStringToType.
     */
    public static class CriteriaParameter {

	private static String TYPE_STRING = "S";
	private static String TYPE_DATE = "D";
	private static String TYPE_NUMBER = "N";

	public CriteriaParameter() {
	    super();
	}

	public CriteriaParameter(String type, String value) {
	    this.type = type;
	    this.value = value;
	}

	String type;
	String value;
    }
}
