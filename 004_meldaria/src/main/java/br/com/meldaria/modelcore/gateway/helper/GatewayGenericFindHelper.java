/*
 * Turns DynamicVO results into nested response maps shaped by a JSON field map, and decides for
 * each relationship whether to inline its children or return a reference for fetching them later.
 * readMapValues walks the field map, recursing into collections, and reaches related entities
 * through readRegisterFromVO and createRelationType. One-to-many children are counted with a
 * native COUNT query; above the child limit a urlReference carrying the criteria and pagination
 * replaces the records. All state is held in static fields shared by every caller. initData must
 * run first to set the restriction flag, the limit and the page, and the criteria built by the
 * count are read back when the reference is created.
 */
package br.com.meldaria.modelcore.gateway.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.dao.RelationshipManager;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.DynamicReference;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.gateway.dto.UrlReferenceDTO;
import br.com.meldaria.modelcore.gateway.entity.Paginate;
import br.com.meldaria.modelcore.gateway.entity.enuns.RestricoesLGPD;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayGenericFindHelper {

	/**
	 * Set by createPaginate and copied into every urlReference; it is null until initData runs.
	 */
	private static Paginate paginate;
	/**
	 * Primary key of the parent record used by the last count, keyed by field name.
	 */
	private static Map<String, Object> mapPKs;
	/**
	 * Child count above which a relationship is returned as a urlReference. It starts at 50 and is
	 * overwritten by initData.
	 */
	private static Integer LIMITE_PAGE_SIZE_CHILDREN = 50;
	/**
	 * WHERE criteria of the last count query. createQueryRelationType1xN rebuilds it and the
	 * urlReference reuses it as its script, so the count must come before the reference is built.
	 */
	private static StringBuffer expressionCriteriaDataSet = new StringBuffer();
	/**
	 * Restriction flag passed to GatewayHelper.mountResponse. initData resets it, and
	 * readMapValues resets it again for each entry read over a collection.
	 */
	private static Boolean hasEntityRestriction = false;

	/**
	 * Base of refUrl in a urlReference; the relationship name is appended after a slash.
	 */
	private static final String URL_GATWAY = "http://gateway.example:8000";

	public static void setLimitePageSizeChildren(Integer limite) {
		GatewayGenericFindHelper.LIMITE_PAGE_SIZE_CHILDREN = limite;
	}

	/**
	 * Must run before readMapValues. A null pagination throws NullPointerException in
	 * createPaginate.
	 */
	public static void initData(String entity, FinderWrapper.Pagination pagination, Integer limite) {
		GatewayGenericFindHelper.hasEntityRestriction = RestricoesLGPD.RESTRICTIONS_LGPD.hasEntity(entity);
		setLimitePageSizeChildren(limite);
		createPaginate(pagination);
	}

	private static void createPaginate(FinderWrapper.Pagination pagination) {
		GatewayGenericFindHelper.paginate = new Paginate();
		GatewayGenericFindHelper.paginate.setPage(pagination.getPage());
		GatewayGenericFindHelper.paginate.setPageSize(pagination.getPageSize());

	}

	/**
	 * Read DynamicVO.iterator and put values to output map (return response)
	 * with output node of schema generated.
	 *
	 * @param jsonMap
	 * @param root
	 * @param objectVO
	 * @return map
	 * @throws Exception
	 */
	public static Map<String, Object> readMapValues(Map<String, Object> jsonMap, String root, Object objectVO,
			String entity) throws Exception {
		return readMapValues(jsonMap, root, objectVO, null, entity, null);
	}

	/**
	 * When objectVO is a collection, each element is read recursively with the same field map, and
	 * the list is stored under root plus "s". For example, root "Parceiro" with two records gives
	 * {"Parceiros": [map1, map2]}, and an empty collection adds nothing. A single DynamicVO
	 * instead adds one entry per field through readRegisterFromVO.
	 */
	private static Map<String, Object> readMapValues(Map<String, Object> jsonMap, String root, Object objectVO,
			DynamicVO dadVO, String entity, Map<String, Object> responseMap) throws Exception {

		Map<String, Object> output = new HashMap<>();
		List<Object> listDynamicVo = null;

		for (Map.Entry<String, Object> entry : jsonMap.entrySet()) {
			if (GatewayHelper.isCollection(objectVO)) {
				// Recomputed from the entry key before the children are read, so the nested reads
				// use the flag for that key.
				GatewayGenericFindHelper.hasEntityRestriction = RestricoesLGPD.RESTRICTIONS_LGPD.hasEntity(entry.getKey());
				listDynamicVo = proccessSubEntity(jsonMap, root, objectVO, dadVO, entry.getKey(), output);

				if (listDynamicVo == null || listDynamicVo.isEmpty())
					continue;
			} else {
				dadVO = (DynamicVO) objectVO;
			}

			// listDynamicVo is non-null only for collections. For a single record it stays null
			// and the field is read directly.
			if (listDynamicVo != null && !listDynamicVo.isEmpty()) {
				output.put(root + "s", listDynamicVo);
			} else {
				output.putAll(readRegisterFromVO(jsonMap, entry, (DynamicVO) objectVO, root, output));
			}
		}

		return output;
	}

	/**
	 * Para cada registro do DynamicVO deve-se criar um map com os valores definidos
	 * na estrutura do JSON de entrada
	 */
	private static List<Object> proccessSubEntity(Map<String, Object> jsonMap, String root, Object objectVO,
			DynamicVO dadVO, String entity, Map<String, Object> map) throws Exception {

		List<Object> listDynamicVo = null;
		Collection<DynamicVO> collectionDynamicVO = (Collection) objectVO;

		// Returns null rather than an empty list for an empty collection; readMapValues treats
		// both as nothing to add.
		if (!collectionDynamicVO.isEmpty()) {
			listDynamicVo = new ArrayList<>();
			for (DynamicVO dynamicVO : collectionDynamicVO) {
				Map<String, Object> tempMap = (Map<String, Object>) readMapValues(jsonMap, root, dynamicVO, dadVO,
						entity, map);
				listDynamicVo.add(tempMap);
			}
		}
		return listDynamicVo;
	}

	private static Map<String, Object> readRegisterFromVO(Map<String, Object> jsonMap,
			Map.Entry<String, Object> entry, DynamicVO dynamicVO, String entity, Map<String, Object> map)
			throws Exception {
		String key = entry.getKey();
		Object value = entry.getValue();

		Map<String, Object> tempMap = new HashMap<>();
		String[] propertyAlias = GatewayHelper.getAliasAsProperty(jsonMap, key);

		// The field spec takes one of three shapes. A String yields an aliased value through
		// setReturnValue and is skipped when the property is null. A nested map is a relationship
		// resolved by createRelationType. A null spec copies the raw property, null included,
		// under its own key. Any other value type yields an empty map.
		if (GatewayHelper.isString(value)) {
			if (dynamicVO.getProperty(key) != null) {
				tempMap = setReturnValue(map, propertyAlias, dynamicVO.getProperty(key), key);
			}
		} else if (GatewayHelper.isEntity(value)) {
			tempMap.putAll(createRelationType(entity, key, propertyAlias, dynamicVO, (Map<String, Object>) value, map));
		} else if (value == null) {
			tempMap.put(key, dynamicVO.getProperty(key));
		}
		return tempMap;
	}

	/**
	 * Common return values
	 */
	public static Map<String, Object> setReturnValue(Map<String, Object> output, String[] propertyAlias, Object value,
			String entity) {

		// Depth starts at 0, and the current restriction flag decides how GatewayHelper builds the
		// value.
		return GatewayHelper.mountResponse(output, propertyAlias, value, 0, entity,
				GatewayGenericFindHelper.hasEntityRestriction);

	}

	/**
	 * Any exception from the DAO, such as an unknown relationship name, yields false. That
	 * relationship is then counted as 0 and never exceeds the limit.
	 */
	public static Boolean isRelationType1xN(String entity, EntityDAO entityDAO) throws PersistenceException {
		try {
			return !entityDAO.isOneToOneRelationType(entity);
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Resolves a relationship: counts the 1..N registers, returns a URL_REFERENCE
	 * when qtdRegister > LIMIT, otherwise reads the related values recursively
	 * with readMapValues.
	 */
	public static Map<String, Object> createRelationType(String entity, String key, String[] propertyAlias,
			DynamicVO dynamicVO, Map<String, Object> value, Map<String, Object> output) throws Exception {

		Map<String, Object> mapRelationType = new HashMap<>();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO entityDAO = dwfFacade.getDAOInstance(entity);

		// qtdRegister is 0 for one-to-one relationships, so only 1..N children can trigger a
		// reference.
		Integer qtdRegister = proccessRelationType1xN(entityDAO, entity, key, dynamicVO);

		// With the default limit of 50, 51 children give {key: {"urlReference": ...}} and the
		// children themselves are not read.
		if (isLimitRegisterExceeded(qtdRegister)) {
			mapRelationType.put(key, createMapLimitRegisterExceeded(key, value));
		} else if (dynamicVO.getProperty(key) != null) {
			// mapRelationType points at the caller's output map, so the merge below writes into
			// that map directly.
			mapRelationType = output;

			// The related value is read with the nested field map, using the relationship key as
			// the new root.
			Map<String, Object> newMap = readMapValues(value, key, dynamicVO.getProperty(key), null, entity, output);

			if ((newMap != null) && !(newMap.isEmpty())) {
				mapRelationType = mergedMapValues(mapRelationType, newMap);
			} else {
				mapRelationType.putAll(newMap);
			}
		}

		return mapRelationType;
	}

	/**
	 * Merges targetMap into newMap and returns newMap, modified in place. Only the first entry of
	 * targetMap is checked. If newMap already has that key, both values must be maps and are
	 * merged recursively; otherwise all of targetMap is copied over. Example: {"P": {"nome": "A"}}
	 * merged with {"P": {"cidade": "X"}} gives {"P": {"nome": "A", "cidade": "X"}}.
	 */
	public static Map<String, Object> mergedMapValues(Map<String, Object> newMap, Map<String, Object> targetMap) {
		if (newMap == null || newMap.isEmpty()) {
			return targetMap;
		} else {
			if (newMap == null || newMap.isEmpty()) {
				return newMap;
			} else {
				Map.Entry<String, Object> entry1 = targetMap.entrySet().iterator().next();
				if (newMap.get(entry1.getKey()) != null) {
					Map<String, Object> recursive = (Map<String, Object>) newMap.get(entry1.getKey());

					newMap.put(entry1.getKey(), mergedMapValues(recursive, (Map<String, Object>) entry1.getValue()));
				} else {
					newMap.putAll(targetMap);
				}
			}
			return newMap;
		}
	}

	/**
	 * Define a max limit from records to return as response.
	 * 
	 * @param qtdRegister
	 * @return boolean
	 */
	public static Boolean isLimitRegisterExceeded(int qtdRegister) {
		// The comparison is strictly greater, so a count equal to the limit is still inlined.
		return qtdRegister > LIMITE_PAGE_SIZE_CHILDREN;
	}

	/**
	 * Create URL_REFERENCE to return as response.
	 */
	private static Map<String, Object> createMapLimitRegisterExceeded(String rootEntity,
			Map<String, Object> entityData) {
		Map<String, Object> response = new HashMap<>();
		response.put("urlReference", createReponseLimitRegisterExceeded(rootEntity, entityData));
		return response;
	}

	/**
	 * script and paginate come from static state: the criteria of the most recent count and the
	 * page set by the last initData.
	 */
	private static UrlReferenceDTO createReponseLimitRegisterExceeded(String rootEntity,
			Map<String, Object> entityData) {
		UrlReferenceDTO urlReference = new UrlReferenceDTO();
		urlReference.setRefUrl(URL_GATWAY + "/" + rootEntity);
		urlReference.setBody(createBodyRelationType1xN(entityData));
		urlReference.setScript(expressionCriteriaDataSet.toString());
		urlReference.setPaginate(paginate);
		return urlReference;
	}

	/**
	 * Builder of body url reference.
	 */
	private static Map<String, Object> createBodyRelationType1xN(Map<String, Object> entityData) {

		// Lists each requested field with a null value. The key is the last element that
		// GatewayHelper.getAliasAsProperty returns for a one-entry map of that field.
		Map<String, Object> newMap = new HashMap<>();

		for (Map.Entry<String, Object> map : entityData.entrySet()) {

			Map<String, Object> mapFromSet = new HashMap<>();
			mapFromSet.put(map.getKey(), map.getValue());
			String[] values = GatewayHelper.getAliasAsProperty(mapFromSet, map.getKey());
			newMap.put(values[values.length - 1], null);
		}
		return newMap;
	}

	private static int proccessRelationType1xN(EntityDAO entityDAO, String rootEntity, String entity, DynamicVO dynamicVO)
			throws Exception {
		int qtdRegister = 0;

		// Only 1..N relationships are counted; all others return 0.
		if (isRelationType1xN(entity, entityDAO)) {

			RelationshipManager relationShip = entityDAO.getRelationshipManager(entity);
			// The child table and its key links come from the relationship's reference. The parent
			// key values come from the record's primary key, read through the root entity's DAO.
			String tableName = ((DynamicReference) relationShip.getReference()).getTableName();
			Collection<DynamicReferenceLink> dynamicReferenceLinkList = (Collection) relationShip.getReference().getMembers();
			mapPKs = GatewayGenericFindHelper.definePrimaryKey(dynamicVO, rootEntity);

			String query = createQueryRelationType1xN(tableName, entityDAO, mapPKs, dynamicReferenceLinkList,
					dynamicVO);

			qtdRegister = countRegisters(query.toString(), entityDAO);

		}
		return qtdRegister;
	}

	private static String createQueryRelationType1xN(String tableName, EntityDAO entityDAO, Map<String, Object> mapPKs,
			Collection<DynamicReferenceLink> dynamicReferenceLinkList, DynamicVO dynamicVO) throws Exception {

		StringBuffer query = new StringBuffer();
		// Reset here so the criteria hold only this relationship's links. Each link adds "target =
		// parent key value", joined by AND. Example: a link from local ID to target PARENT_ID,
		// with ID 10, gives "SELECT COUNT(1) FROM CHILD WHERE PARENT_ID = 10".
		expressionCriteriaDataSet = new StringBuffer();

		for (DynamicReferenceLink dynamicReferenceLink : dynamicReferenceLinkList) {

			if (expressionCriteriaDataSet.length() > 0) {
				expressionCriteriaDataSet.append(" AND ");
			}

			expressionCriteriaDataSet.append(dynamicReferenceLink.getTargetField());
			expressionCriteriaDataSet.append(" = ");
			expressionCriteriaDataSet.append(mapPKs.get(dynamicReferenceLink.getLocalField()));

		}

		query.append("SELECT COUNT(1) FROM ");
		query.append(tableName);
		// With no links, the query counts the whole table.
		if (expressionCriteriaDataSet.length() > 0) {
			query.append(" WHERE ");
			query.append(expressionCriteriaDataSet);
		}

		return query.toString();
	}

	private static Integer countRegisters(String sql, EntityDAO entityDAO) throws Exception {

		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql nSql = new NativeSql(jdbc);
			nSql.appendSql(sql);
			ResultSet resultSet = nSql.executeQuery();
			Integer total = 0;

			// Takes the first column of the first row, or 0 when no row comes back.
			if (resultSet.next())
				total = resultSet.getInt(1);

			return total;

		} finally {
			// The session is closed even when the query throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static Map<String, Object> definePrimaryKey(DynamicVO dynamicVO, String entity) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO entityDAO = dwfFacade.getDAOInstance(entity);
		PersistentObjectUID objectUID = entityDAO.getSQLProvider().getPkObjectUID();
		EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
		Object pkValue = (Object) dynamicVO.getPrimaryKey();
		Map<String, Object> map = new HashMap<>();

		int index = 0;
		// Pairs descriptors with key values by position: fields [ID, SEQ] and values [7, 2] give
		// {ID: 7, SEQ: 2}. The key must be an EntityPrimaryKey with at least as many values as
		// there are fields.
		for (EntityPropertyDescriptor pkField : pkFields) {
			map.put(pkField.getField().getName(), ((EntityPrimaryKey) pkValue).getValues()[index]);
			index++;
		}
		return map;
	}

	public static Map<String, Object> createResponseFromDynamicVO(DynamicVO dynamicVO, String entity) throws Exception {

		Map<String, Object> map = new HashMap<>();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO entityDAO = dwfFacade.getDAOInstance(entity);
		EntityMetaData entityMetaData = entityDAO.getEntity();
		Map<String, Object> mapField = entityMetaData.getEntityObject(entityMetaData.getMainObject()).getFields();

		// Copies every field of the entity's main object that has a non-null value; null
		// properties are left out of the map.
		for (String key : mapField.keySet()) {
			if (dynamicVO.getProperty(key) != null) {
				map.put(key, dynamicVO.getProperty(key));
			}
		}
		return map;
	}

	public static String getCriteriaExpression(Map<String, Object> mapCriteria) {

		if (mapCriteria == null)
			return null;

		// Precedence is the "$" text inside "expression", then the text of "criteria", then null.
		// {"expression": {"$": "A = 1"}} returns "A = 1" even when "criteria" is also present.
		Map<String, Object> mapExpression = (Map<String, Object>) mapCriteria.get("expression");

		if (mapExpression == null) {

			if (mapCriteria.get("criteria") == null)
				return null;

			return mapCriteria.get("criteria").toString();

		}

		return (String) mapExpression.get("$");
	}

	/**
	 * The reverse of createPaginate: copies page and page size into a finder pagination.
	 */
	public static FinderWrapper.Pagination createPagination(Paginate paginate) {
		FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
		pagination.setPage(paginate.getPage());
		pagination.setPageSize(paginate.getPageSize());
		return pagination;
	}

	public static FinderWrapper.Pagination getPagination(Map<String, Object> jsonMap) {
		Map<String, Object> mapPagination = (Map<String, Object>) jsonMap.get("pagination");
		// A missing "pagination" node gives null. When the node is present, both "page" and "size"
		// must exist.
		if (mapPagination == null)
			return null;

		FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
		String page = mapPagination.get("page").toString();
		String size = mapPagination.get("size").toString();

		// Numbers may arrive as decimals such as "2.0"; everything from the dot on is cut off so
		// parseInt gets "2".
		if (page.contains(".")) {
			page = page.substring(0, page.indexOf("."));
		}

		if (size.contains(".")) {
			size = size.substring(0, size.indexOf("."));
		}

		pagination.setPage(Integer.parseInt(page));
		pagination.setPageSize(Integer.parseInt(size));
		return pagination;
	}
}
