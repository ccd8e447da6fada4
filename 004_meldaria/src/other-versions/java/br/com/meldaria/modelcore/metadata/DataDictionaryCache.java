/*
 * Keeps a process-wide cache of data dictionary metadata: root entity names, per-table field maps
 * and load times, instances and their info, merged search and find field lists, presentation
 * fields and per-table CampoVO entries. Callers get the instance from getSingleton, check a store
 * with an exists method, and on a miss load the data themselves and store it with the matching add
 * method. Each store is a synchronized map, so a single get, put or remove call is thread-safe. On
 * creation the object registers with the EventBroadcaster, and any MODIFIED broadcast wipes every
 * store plus the I18nManager caches.
 */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.eventbroadcaster.BroadcastEvent;
import br.com.meldaria.modelcore.eventbroadcaster.BroadcastEventListener;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.InstanciaInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class DataDictionaryCache implements BroadcastEventListener {

	public final static String EVT_MODIFIED = "MODIFIED";
	public final static String EVT_TABLE_MODIFIED = "TABLE_MODIFIED";
	public final static String EVT_FIELD_MODIFIED = "FIELD_MODIFIED";

	public final static String ENTITY_NAME = "ENTITY_NAME";
	public final static String TABLE_NAME = "TABLE_NAME";

	/**
	 * Only MODIFIED is subscribed; TABLE_MODIFIED and FIELD_MODIFIED are declared but not
	 * registered, so only MODIFIED events reach onEvent.
	 */
	private static final Collection<String> LISTENED_EVENTS = new ArrayList<>();

	static {
	    LISTENED_EVENTS.add(EVT_MODIFIED);
	}

	/**
	 * Created lazily by getSingleton, which is synchronized on the class, so two threads cannot
	 * construct separate singletons.
	 */
	private static DataDictionaryCache ddCache;

	/**
	 * Maps an entity name to its root entity name.
	 */
	private Map<String, String> Entities;

	/**
	 * Keyed by buildFieldsInfoKey, so load times are tracked per table, entity and current locale.
	 */
	private Map<String, Long> loadTimeForTable;

	private Map<String, Map> fieldsInfo;

	private Map<String, InstanciaVO> instances;

	private Map<String, InstanciaInfo> instanciaInfo;

	private Map<String, Collection<FieldMetadata>> mergeToSearchFields;

	private Map<String, Collection<FieldMetadata>> mergeToFindFields;

	/**
	 * Has two levels: a table name maps to a plain HashMap from field name to CampoVO, and only
	 * the outer map is synchronized.
	 */
	private Map<String, Map> CampoVO;

	private Map<String, String> CampoApresentacao;

	public DataDictionaryCache() {

		// Registration happens in the constructor, so creating any instance, not only the
		// singleton, subscribes that instance to MODIFIED events.
		EventBroadcaster.getSingleton().addEventListener(this, LISTENED_EVENTS);

		Entities = Collections.synchronizedMap(new HashMap<String, String>());
		loadTimeForTable = Collections.synchronizedMap(new HashMap<String, Long>());
		fieldsInfo = Collections.synchronizedMap(new HashMap<String, Map>());
		instances= Collections.synchronizedMap(new HashMap<String, InstanciaVO>());
		instanciaInfo= Collections.synchronizedMap(new HashMap<String, InstanciaInfo>());
		mergeToSearchFields = Collections.synchronizedMap(new HashMap<String, Collection<FieldMetadata>>());
		mergeToFindFields = Collections.synchronizedMap(new HashMap<String, Collection<FieldMetadata>>());
		CampoApresentacao = Collections.synchronizedMap(new HashMap<String, String>());
		CampoVO = Collections.synchronizedMap(new HashMap<String, Map>());
	}

	/**
	 * Returns null when no load time was recorded for this entity, table and locale.
	 */
	public Long getLastLoad(String entityName, String tableName) {
		return loadTimeForTable.get(buildFieldsInfoKey(entityName, tableName));
	}

	public void addLoadTimeForTable(String entityName, String tableName, long time) throws Exception {
		loadTimeForTable.put(buildFieldsInfoKey(entityName, tableName), time);
	}

	public synchronized static DataDictionaryCache getSingleton() {
		if (ddCache == null) {
			ddCache= new DataDictionaryCache();
		}
		return ddCache;
	}

	public void addRootEntity(String entity, String rootEntityName) throws Exception {
		Entities.put(entity,rootEntityName);
	}

	public String getRootEntity(String entity) throws Exception {
		return Entities.get(entity);
	}

	/**
	 * Clears every store together with the I18nManager caches, so later lookups miss in all of
	 * them.
	 */
	public void invalidateCache() {
		I18nManager.getInstance().clearAllCaches();
		Entities.clear();
		loadTimeForTable.clear();
		fieldsInfo.clear();
		instances.clear();
		instanciaInfo.clear();
		mergeToSearchFields.clear();
		mergeToFindFields.clear();
		CampoApresentacao.clear();
		CampoVO.clear();
	}

	public boolean existsRootEntityOnCache(String entity) throws Exception {
		return Entities.containsKey(entity);
	}

	/**
	 * Combines the table, the entity and the current locale into one key. For example, table T,
	 * entity E and a locale printed as pt_BR give "T_Ept_BR", so switching locale misses the cache
	 * instead of returning data for another language.
	 */
	private String buildFieldsInfoKey(String entityName, String tableName) {
		return tableName + "_" + entityName + I18nManager.getInstance().getLocaleAtual();
	}

	public void addFieldsInfoForTable(String entityName, String tableName, Map fieldMap) throws Exception {
		fieldsInfo.put(buildFieldsInfoKey(entityName, tableName), fieldMap);
	}

	/**
	 * Drops the field map for one entity and locale only. CampoVO entries are keyed by table
	 * alone, so they are removed for every entity on that table.
	 */
	private void invalidateTable(String entityName, String tableName) {
		fieldsInfo.remove(buildFieldsInfoKey(entityName, tableName));
		CampoVO.remove(tableName);
	}

	public Map getFieldsInfoForTable(String entityName, String tableName) throws Exception {
		return fieldsInfo.get(buildFieldsInfoKey(entityName, tableName));
	}

	public boolean existsFieldsInfoOnCache(String entityName, String tableName) throws Exception {
		return fieldsInfo.containsKey(buildFieldsInfoKey(entityName, tableName));
	}

	public void addInstanceToCache(String instanceName, InstanciaVO inst) throws Exception {
		instances.put(instanceName, inst);
	}

	private void invalidateInstance(String instanceName) {
		instances.remove(instanceName);
		instanciaInfo.remove(instanceName);
	}

	public InstanciaVO getInstanceFromCache(String instanceName) throws Exception {
		return instances.get(instanceName);
	}

	public boolean existsInstanceOnCache(String instanceName) throws Exception {
		return instances.containsKey(instanceName);
	}

	public void addInstanciaInfoToCache(String instanciaNome, InstanciaInfo instInfo) {
		instanciaInfo.put(instanciaNome, instInfo);
	}

	public InstanciaInfo getInstanciaInfoFromCache(String instanciaNome) throws Exception {
		return instanciaInfo.get(instanciaNome);
	}

	public boolean existsInstanciaInfoOnCache(String instanceName) throws Exception {
		return instanciaInfo.containsKey(instanceName);
	}

	public void addToMergeToSearchCache(String entityName, Collection<FieldMetadata> fields) throws Exception {
		mergeToSearchFields.put(entityName, fields);
	}

	private void invalidateFieldMetadata(String entityName) {
		mergeToSearchFields.remove(entityName);
		mergeToFindFields.remove(entityName);
	}

	public Collection<FieldMetadata> getFromMergeToSearchCache(String entityName) throws Exception {
		Collection<FieldMetadata> fields = mergeToSearchFields.get(entityName);
		return fields;
	}

	public boolean existsOnMergeToSearchCache(String entityName) throws Exception {
		return mergeToSearchFields.containsKey(entityName);
	}

	public void addToMergeToFindCache(String entityName, Collection<FieldMetadata> presentField) throws Exception {
		mergeToFindFields.put(entityName, presentField);
	}

	public Collection<FieldMetadata> getMergeToFindFromCache(String entityName) throws Exception {
		Collection<FieldMetadata> fields = mergeToFindFields.get(entityName);
		return fields;
	}

	public boolean existsMergeToFindOnCache(String entityName) throws Exception {
		return mergeToFindFields.containsKey(entityName);
	}

	public void addCampoApresentacaoToCache(String tableCampoName, String campoApresentacao) throws Exception {
		CampoApresentacao.put(tableCampoName, campoApresentacao);
	}

	private void invalidateCampoApresentacao() {
		CampoApresentacao.clear();
	}

	public String getCampoApresentacaoFromCache(String tableCampoName) throws Exception {
		String campoApresent = CampoApresentacao.get(tableCampoName);
		return campoApresent;
	}

	public boolean existsApresentacaoOnCache(String tableCampoName) throws Exception {
		return CampoApresentacao.containsKey(tableCampoName);
	}

	/**
	 * Creates the inner per-table map on first use, and later calls for the same table add to that
	 * map.
	 */
	public void addCampoVOToCache(String tableName, String campoName, CampoVO camVO) throws Exception {
		Map<String, CampoVO> table = CampoVO.get(tableName);
		if (table == null) {
			table = new HashMap<String, CampoVO>();
			CampoVO.put(tableName, table);
		}
		table.put(campoName, camVO);
	}

	private void invalidateCampoVO(String tableName) {
		CampoVO.remove(tableName);
	}

	/**
	 * Returns null both when the table has no entries and when the field is absent, so
	 * existsCampoVOOnCache is needed to tell either case apart from a stored null.
	 */
	public CampoVO getCampoVOFromCache(String tableName, String campoName) throws Exception {
		Map<String, CampoVO> table = CampoVO.get(tableName);
		if (table != null) {
			return table.get(campoName);
		} else {
			return null;
		}
	}

	public boolean existsCampoVOOnCache(String tableName, String campoName) throws Exception {
		Map<String, CampoVO> table = CampoVO.get(tableName);
		if (table != null) {
			return table.containsKey(campoName);
		} else {
			return false;
		}
	}


	/**
	 * Ignores the event's contents: every delivered event triggers a full invalidateCache, never a
	 * per-table one.
	 */
	@Override
	public void onEvent(BroadcastEvent event) {
		invalidateCache();
	}

}
