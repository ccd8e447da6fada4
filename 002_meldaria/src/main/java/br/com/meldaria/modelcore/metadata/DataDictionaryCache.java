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

/**
 * 
 * Classe que guarda informações do dicionário de dados de forma estática.
 *
 * 
 * [cond] <ul>
 * <li> INSTÂNCIA: A instância do dicionário de dados.
 * </ul>
 */
public class DataDictionaryCache implements BroadcastEventListener {
	public static final String EVT_MODIFIED = "MODIFIED";
	public static final String EVT_TABLE_MODIFIED = "TABLE_MODIFIED";
	public static final String EVT_FIELD_MODIFIED = "FIELD_MODIFIED";

	public static final String ENTITY_NAME = "ENTITY_NAME";
	public static final String TABLE_NAME = "TABLE_NAME";

	/**
	 * The constructor subscribes with this list, which holds only EVT_MODIFIED. EVT_TABLE_MODIFIED
	 * and EVT_FIELD_MODIFIED are not in it.
	 */
	private static final Collection<String> LISTENED_EVENTS = new ArrayList<>();

	static {
		LISTENED_EVENTS.add(EVT_MODIFIED);
	}

	/**
	 * 
	 * A instância (singleton) da classe.
	 */
	private static DataDictionaryCache ddCache;

	/**
	 * 
	 * Mapa de entidades.
	 */
	private Map<String, String> Entities;

	/**
	 * Mapa com o tempo de carga das tabelas
	 */
	private Map<String, Long> loadTimeForTable;

	/**
	 * 
	 * Mapa de informações sobre os atributos de campo.
	 */
	private Map<String, Map> fieldsInfo;

	/**
	 * 
	 * Mapa de VOs de instância.
	 */
	private Map<String, InstanciaVO> instances;

	/**
	 * Mapa de InstanciaInfo
	 */
	private Map<String, InstanciaInfo> instanciaInfo;

	/**
	 * Lista de Campos com Merge de busca.
	 */

	private Map<String, Collection<FieldMetadata>> mergeToSearchFields;

	/**
	 * Lista de Campos com Merge de busca.
	 */

	private Map<String, Collection<FieldMetadata>> mergeToFindFields;

	/**
	 * 
	 * Mapa de informações sobre os atributos de campo.
	 */
	private Map<String, Map> CampoVO;

	/**
	 * 
	 * Mapa de informações sobre os atributos de campo.
	 */
	private Map<String, String> CampoApresentacao;

	/**
	 * 
	 * Construtor padrão; registra o cache como ouvinte de eventos do Broadcaster.
	 */
	public DataDictionaryCache() {
		// Every constructed instance registers itself as a listener. getSingleton creates only one
		// instance, so only one is registered when access goes through it.
		EventBroadcaster.getSingleton().addEventListener(this,
				LISTENED_EVENTS);
		// Each map is wrapped so that a single get, put, remove or containsKey is atomic. A
		// sequence such as exists...() followed by get...() is not atomic: invalidateCache may run
		// in between, so a get can still return null after an exists check returned true.
		this.Entities = Collections.synchronizedMap(new HashMap<>());
		this.loadTimeForTable = Collections.synchronizedMap(new HashMap<>());
		this.fieldsInfo = Collections.synchronizedMap(new HashMap<>());
		this.instances = Collections.synchronizedMap(new HashMap<>());
		this.instanciaInfo = Collections.synchronizedMap(new HashMap<>());
		this.mergeToSearchFields = Collections.synchronizedMap(new HashMap<>());
		this.mergeToFindFields = Collections.synchronizedMap(new HashMap<>());
		this.CampoApresentacao = Collections.synchronizedMap(new HashMap<>());
		this.CampoVO = Collections.synchronizedMap(new HashMap<>());
	}

	/**
	 * Retorna a hora da ultima carga da tabela
	 */
	public Long getLastLoad(String entityName, String tableName) {
		// Returns null when no load time was recorded for this entity and table under the current
		// locale.
		return loadTimeForTable.get(buildFieldsInfoKey(entityName, tableName));
	}

	/**
	 * 
	 * Adiciona a hora da ultima carga da tabela
	 */
	public void addLoadTimeForTable(String entityName, String tableName,
			long time) throws Exception {
		loadTimeForTable.put(buildFieldsInfoKey(entityName, tableName), time);
	}

	/**
	 * 
	 * Recupera a instância singleton.
	 */
	public synchronized static DataDictionaryCache getSingleton() {
		// The method is synchronized, so concurrent first calls create only one instance.
		if (ddCache == null) {
			ddCache = new DataDictionaryCache();
		}
		return ddCache;
	}

	/**
	 * 
	 * Método que hospeda uma entidade raiz (que não depende de outra) em sua
	 * base de cache.
	 */
	public void addRootEntity(String entity, String rootEntity)
			throws Exception {
		Entities.put(entity, rootEntity);
	}

	/**
	 * 
	 * Método que retorna a entidade raiz de determinada entidade (a entidade é
	 * raiz de si mesma).
	 */
	public String getRootEntity(String entity) throws Exception {
		return Entities.get(entity);
	}

	/**
	 * 
	 * Método que invalida todo o cache de dicionário de dados e i18n
	 */
	public void invalidateCache() {
		// The i18n caches are cleared together with the dictionary maps, so localized text and
		// field metadata are dropped at the same moment.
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

	/**
	 * 
	 * Método que possibilita saber se uma entidade raiz está ou não no cache.
	 */
	public boolean existsRootEntityOnCache(String entity) throws Exception {
		return Entities.containsKey(entity);
	}

	/* Begin: Cache utilizado para guardar informações dos campos. */

	/**
	 * 
	 * Constrói uma chave de cache para FieldsInfo, através da entidade, nome da
	 * tabela e localidade atual
	 */
	private String buildFieldsInfoKey(String entityName, String tableName) {
		// The current locale is read on every call, so the same entity and table give a different
		// key per locale. There is no separator between the entity and the locale. Example: table
		// "TABLE", entity "Entity", locale "pt_BR" gives "TABLE_Entitypt_BR".
		return tableName + "_" + entityName
				+ I18nManager.getInstance().getLocaleAtual();
	}

	/**
	 * 
	 * Método que hospeda informações sobre todos os campos de determinada tabela
	 */
	public void addFieldsInfoForTable(String entityName, String tableName,
			Map fieldMap) throws Exception {
		fieldsInfo.put(buildFieldsInfoKey(entityName, tableName), fieldMap);
	}

	/**
	 * 
	 * Método que invalida caches referentes a uma tabela + entidade.
	 */
	private void invalidateTable(String entityName, String tableName) {
		// Field info is removed only for the current locale's key. CampoVO entries are keyed by
		// table name alone, so they are dropped for every entity that uses this table.
		fieldsInfo.remove(buildFieldsInfoKey(entityName, tableName));
		CampoVO.remove(tableName);
	}

	/**
	 * 
	 * Método que retorna informações sobre todos os campos de determinada
	 * tabela.
	 */
	public Map getFieldsInfoForTable(String entityName, String tableName)
			throws Exception {
		return fieldsInfo.get(buildFieldsInfoKey(entityName, tableName));
	}

	/**
	 * 
	 * Método que possibilita saber se a tabela consultada está ou não no cache
	 * de informaçoes sobre seus campos.
	 */
	public boolean existsFieldsInfoOnCache(String entityName, String tableName)
			throws Exception {
		return fieldsInfo.containsKey(buildFieldsInfoKey(entityName, tableName));
	}

	/* End: Cache utilizado para guardar informações dos campos. */

	/* Begin: Cache utilizado para guardar vos de instância. */

	/** 
	 * 
	 * Guarda um VO de instância no cache.
	 */
	public void addInstanceToCache(String instanceName, InstanciaVO inst)
			throws Exception {
		instances.put(instanceName, inst);
	}

	/**
	 * 
	 * Invalida tudo relacionado à instância em questão.
	 */
	private void invalidateInstance(String instanceName) {
		instances.remove(instanceName);
		// The instance VO and its InstanciaInfo share the same name key and are removed together.
		instanciaInfo.remove(instanceName);
	}

	/**
	 * 
	 * Recupera um VO de instância que esteja no cache.
	 */
	public InstanciaVO getInstanceFromCache(String instanceName)
			throws Exception {
		return instances.get(instanceName);
	}

	/**
	 * 
	 * Verifica se um VO de instância está ou não no cache.
	 */
	public boolean existsInstanceOnCache(String instanceName) throws Exception {
		return instances.containsKey(instanceName);
	}

	/* End: Cache utilizado para guardar vos de instância. */

	/**
	 * 
	 * Adiciona uma informação de InstanciaInfo ao hash
	 */
	public void addInstanciaInfoToCache(String instanciaNome,
			InstanciaInfo instInfo) {
		instanciaInfo.put(instanciaNome, instInfo);
	}

	/**
	 * 
	 * Recuperar uma informação de InstanciaInfo do hash
	 */
	public InstanciaInfo getInstanciaInfoFromCache(String instanciaNome)
			throws Exception {
		return instanciaInfo.get(instanciaNome);
	}

	/**
	 * 
	 * Método que possibilita saber se o InstanciaInfo está ou não no cache
	 */
	public boolean existsInstanciaInfoOnCache(String instanceName)
			throws Exception {
		return instanciaInfo.containsKey(instanceName);
	}

	/**
	 * Adiciona uma entryada à cache de campos mergeados para pesquisas na
	 * latest.
	 * 
	 */
	public void addToMergeToSearchCache(String entityName,
			Collection<FieldMetadata> fields) throws Exception {
		mergeToSearchFields.put(entityName, fields);
	}

	/*
	 * Remove da cache os campos mergeados da entidade informada
	 */
	private void invalidateFieldMetadata(String entityName) {
		mergeToSearchFields.remove(entityName);
		mergeToFindFields.remove(entityName);
	}

	/*
	 * Recupera todos os fields filhos para pesquisas latest
	 */
	public Collection<FieldMetadata> getFromMergeToSearchCache(String entityName)
			throws Exception {

		Collection<FieldMetadata> fields = mergeToSearchFields
				.get(entityName);
		return fields;
	}

	/*
	 * Verifica se existe uma entrTada de todos os fields filhos para pesquisas
	 * latest
	 */
	public boolean existsOnMergeToSearchCache(String entityName)
			throws Exception {
		return mergeToSearchFields.containsKey(entityName);
	}

	/**
	 * Adiciona uma entryada à cache de campos mergeados para pesquisas na
	 * latest.
	 * 
	 */
	public void addToMergeToFindCache(String entityName,
			Collection<FieldMetadata> presentField) throws Exception {
		mergeToFindFields.put(entityName, presentField);
	}

	/*
	 * Recupera todos os fields filhos para pesquisas latest
	 */
	public Collection<FieldMetadata> getMergeToFindFromCache(String entityName)
			throws Exception {

		Collection<FieldMetadata> fields = mergeToFindFields.get(entityName);

		return fields;
	}

	/*
	 * Verifica se existe uma entrTada de todos os fields filhos para pesquisas
	 * latest
	 */
	public boolean existsMergeToFindOnCache(String entityName) throws Exception {
		return mergeToFindFields.containsKey(entityName);
	}

	// CAMPOS DE APRESENTAÇÃO

	/**
	 * Adiciona uma informação de campo de apresentação ao hash
	 * 
	 */
	public void addCampoApresentacaoToCache(String tableCampoName,
			String campoApresentacao) throws Exception {
		CampoApresentacao.put(tableCampoName, campoApresentacao);
	}

	/**
	 * 
	 * Método que invalida todo o cache de campos de apresentação.
	 */
	private void invalidateCampoApresentacao() {
		CampoApresentacao.clear();
	}

	/*
	 * Recupera uma informação de campo de apresentação do hash
	 */
	public String getCampoApresentacaoFromCache(String tableCampoName)
			throws Exception {

		String campoApresent = CampoApresentacao.get(tableCampoName);

		return campoApresent;
	}

	/*
	 * Verifica se existe uma informação de campo de apresentação
	 */
	public boolean existsApresentacaoOnCache(String tableCampoName)
			throws Exception {
		return CampoApresentacao.containsKey(tableCampoName);
	}

	// CAMPO VOS

	/**
	 * Adiciona um CampoVO ao hash da tabela informada
	 * 
	 */
	public void addCampoVOToCache(String tableName, String campoName,
			CampoVO camVO) throws Exception {
		// The per-table inner map is created on the first field cached for that table. Adding the
		// same field name again replaces the earlier CampoVO.
		Map<String, CampoVO> table = CampoVO.get(tableName);

		if (table == null) {
			table = new HashMap<>();
			this.CampoVO.put(tableName, table);
		}

		table.put(campoName, camVO);
	}

	/**
	 * 
	 * Método que invalida os CampoVOs em cache de uma tabela.
	 */
	private void invalidateCampoVO(String tableName) {
		CampoVO.remove(tableName);
	}

	/*
	 * Recupera um CampoVO do hash
	 */
	public CampoVO getCampoVOFromCache(String tableName, String campoName)
			throws Exception {
		CampoVO camVO = null;
		// Both an unknown table and an unknown field in a known table yield null.
		Map<String, CampoVO> table = CampoVO.get(tableName);
		if (table != null) {
			camVO = table.get(campoName);
		}

		return camVO;
	}

	/*
	 * Verifica se existe um CampoVO no hash
	 */
	public boolean existsCampoVOOnCache(String tableName, String campoName)
			throws Exception {
		Map<String, CampoVO> table = CampoVO.get(tableName);
		if (table != null) {
			return table.containsKey(campoName);
		}

		return false;
	}

	/**
	 * Trata eventos recebidos do Broadcaster
	 * 
	 */
	public void onEvent(BroadcastEvent event) {
		// Every event that reaches this listener clears the whole cache. The event's type and
		// payload, including ENTITY_NAME and TABLE_NAME, are not read.
		invalidateCache();
	}
}
