/*
 * Keeps process-wide lookup maps of data dictionary metadata: root entities, field metadata per
 * table and entity, instances, merge-to-search and merge-to-find field lists, presentation
 * descriptions and field value objects. Callers fill each map with an add method and read it with
 * the matching get and exists methods, and getSingleton hands out one lazily created instance.
 * Every map is a synchronized wrapper. The instance registers itself for the MODIFIED broadcast
 * event, on which all maps are cleared at once. Field metadata and load-time keys include the
 * current locale, so each locale keeps its own entries.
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

public class DataDictionaryCache implements BroadcastEventListener {
	public static final String EVT_MODIFIED = "MODIFIED";
	public static final String EVT_TABLE_MODIFIED = "TABLE_MODIFIED";
	public static final String EVT_FIELD_MODIFIED = "FIELD_MODIFIED";

	public static final String ENTITY_NAME = "ENTITY_NAME";
	public static final String TABLE_NAME = "TABLE_NAME";

	/**
	 * Only EVT_MODIFIED is added, by the static block. The table and field events are declared but
	 * not registered here.
	 */
	private static final Collection<String> LISTENED_EVENTS = new ArrayList<String>();

	// singleton
	private static DataDictionaryCache ddCache = null;

	/**
	 * Estrutura do Map entities: <Alias, Entidade Raiz>
	 */
	private Map<String, String> Entities;

	/**
	 * Keyed the same way as fieldsInfo, through buildFieldsInfoKey.
	 */
	private Map<String, Long> loadTimeForTable;

	/**
	 * Estrutura do Map fieldsInfo: <TABELA_ENTIDADE + LOCALE, <NOME_CAMPO,
	 * FieldMetadata>>
	 */
	private Map<String, Map> fieldsInfo;
	
	/**
	 * Estrutura do Map instances: <NomeInstancia, Instancia>
	 */
	private Map<String, InstanciaVO> instances;
	
	private Map<String, InstanciaInfo> instanciaInfo;
	
	/**
	 * Map com a lista de campos que fazem parte da lista de "mesclar na pesquisa"
	 * de cada entidade.
	 * Estrutura: <NOME_ENTIDADE, LISTA_DE_CAMPOS>
	 */
	private Map<String, Collection<FieldMetadata>> mergeToSearchFields;

	/**
	 * Map com a lista de campos que sao mesclados na descricao encontrada
	 * de cada entidade.
	 * Estrutura: <NOME_ENTIDADE, LISTA_DE_CAMPOS>
	 */
	private Map<String, Collection<FieldMetadata>> mergeToFindFields;

	/**
	 * Has two levels: the table name maps to a map of field name to CampoVO, and addCampoVOToCache
	 * creates the inner map on demand.
	 */
	private Map<String, Map> CampoVO;
	
	/**
	 * Estrutura do Map CampoApresentacao: <TABELA_CAMPO, DESCRICAO>
	 * Ex:<TGFPAR_NOMEPARC, PARCEIRO>
	 */
	private Map<String, String> CampoApresentacao;
	static {
		LISTENED_EVENTS.add(EVT_MODIFIED);
	}

	/**
	 * Because registration happens in the constructor, every instance created, not only the
	 * singleton, receives broadcast events and clears its own maps.
	 */
	public DataDictionaryCache() {
		EventBroadcaster.getSingleton().addEventListener(this, LISTENED_EVENTS);
		Entities = Collections.synchronizedMap(new HashMap<String, String>());
		loadTimeForTable = Collections.synchronizedMap(new HashMap<String, Long>());
		fieldsInfo = Collections.synchronizedMap(new HashMap<String, Map>());
		instances = Collections.synchronizedMap(new HashMap<String, InstanciaVO>());
		instanciaInfo = Collections.synchronizedMap(new HashMap<String, InstanciaInfo>());
		mergeToSearchFields = Collections.synchronizedMap(new HashMap<String, Collection<FieldMetadata>>());
		mergeToFindFields = Collections.synchronizedMap(new HashMap<String, Collection<FieldMetadata>>());
		CampoApresentacao = Collections.synchronizedMap(new HashMap<String, String>());
		CampoVO = Collections.synchronizedMap(new HashMap<String, Map>());
	}
	
	/**
	 * Returns null when nothing is stored for this table and entity under the current locale.
	 */
	public Long getLastLoad(String entityName, String tableName)	{
		return loadTimeForTable.get(buildFieldsInfoKey(entityName, tableName));
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized DataDictionaryCache getSingleton() {
		if (ddCache == null) {
			ddCache = new DataDictionaryCache();
		}

		return ddCache;
	}

	public void addRootEntity(String entity, String rootEntity) throws Exception {
		Entities.put(entity, rootEntity);
	}

	/**
	 * Obtem a entidade raiz da entidade informada
	 */
	public String getRootEntity(String entity) throws Exception {
		return Entities.get(entity);
	}

	public void invalidateCache() {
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
	 * Joins the table, an underscore, the entity and then the current locale's text with no
	 * separator, so table "TGFPAR" and entity "Parceiro" give "TGFPAR_Parceiro" followed by the
	 * locale. A null table becomes the text "null" through String.valueOf, and the same pair under
	 * another locale is a different key.
	 */
	private String buildFieldsInfoKey(String entityName, String tableName) {
		return new StringBuilder(String.valueOf(tableName)).append("_").append(entityName).append(I18nManager.getInstance().getLocaleAtual()).toString();
	}

	public void addFieldsInfoForTable(String entityName, String tableName, Map fieldMap) throws Exception {
		fieldsInfo.put(buildFieldsInfoKey(entityName, tableName), fieldMap);
	}
	
	/**
	 * Removes only the current locale's field map. The CampoVO entry goes for every locale,
	 * because that map is keyed by table alone.
	 */
	private void invalidateTable(String entityName, String tableName)	{
		fieldsInfo.remove(buildFieldsInfoKey(entityName, tableName));
		CampoVO.remove(tableName);
	}

	public Map getFieldsInfoForTable(String entityName, String tableName) throws Exception {
		return fieldsInfo.get(buildFieldsInfoKey(entityName, tableName));
	}

	public boolean existsFieldsInfoOnCache(String entityName, String tableName) throws Exception {
		return fieldsInfo.containsKey(buildFieldsInfoKey(entityName, tableName));
	}
	
	public void addInstanceToCache(String instanceName, InstanciaVO inst) throws Exception	{
		instances.put(instanceName, inst);
	}
	
	/**
	 * Drops the instance from both instance maps, which share the instance name as key.
	 */
	private void invalidateInstance(String instanceName)	{
		instances.remove(instanceName);
		instanciaInfo.remove(instanceName);
	}
	
	public InstanciaVO getInstanceFromCache(String instanceName) throws Exception	{
		return instances.get(instanceName);
	}
	
	public boolean existsInstanceOnCache(String instanceName) throws Exception	{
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

	private void invalidateFieldMetadata(String entityName)	{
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
	public void addCampoApresentacaoToCache(String tableCampoName, String campoApresentacao) throws Exception	{
		CampoApresentacao.put(tableCampoName, campoApresentacao);
	}

	/**
	 * Clears every presentation entry, because those keys are table-and-field names with no
	 * grouping by entity.
	 */
	private void invalidateCampoApresentacao()	{
		CampoApresentacao.clear();
	}

	public String getCampoApresentacaoFromCache(String tableCampoName) throws Exception	{
		String campoApresent = CampoApresentacao.get(tableCampoName);
		return campoApresent;
	}
	
	public boolean existsApresentacaoOnCache(String tableCampoName) throws Exception {
		return CampoApresentacao.containsKey(tableCampoName);
	}
	
	/**
	 * The inner map for a table is created when the first field for that table is stored. Later
	 * calls add to that same map and replace any value under the same field name.
	 */
	public void addCampoVOToCache(String tableName, String campoName, CampoVO camVO) throws Exception	{
		Map<String, CampoVO> table = CampoVO.get(tableName);

		if (table==null) {
			table = new HashMap<String, CampoVO>();
			CampoVO.put(tableName, table);
		}
		
		table.put(campoName, camVO);
	}
	
	private void invalidateCampoVO(String tableName)	{
		CampoVO.remove(tableName);
	}

	/**
	 * Returns null both when the table or field is absent and when null was stored.
	 * existsCampoVOOnCache tells those cases apart.
	 */
	public CampoVO getCampoVOFromCache(String tableName, String campoName) throws Exception	{
		Map<String, CampoVO> table = CampoVO.get(tableName);
		
		if (table!=null)	{
			return table.get(campoName);
		}
		
		return null;
	}
	
	 public boolean existsCampoVOOnCache(String tableName, String campoName) throws Exception {
		 Map<String, CampoVO> table = CampoVO.get(tableName);
			
			if (table!=null)	{
				return table.containsKey(campoName);
			}
			
			return false;
	 }
 
		/**
		 * Any delivered event clears the whole cache. The event's content, such as an entity or
		 * table name, is not read, so a single change drops the entries of every table.
		 */
		@Override
	 public void onEvent(BroadcastEvent event) {
		 invalidateCache();
	 }
}
