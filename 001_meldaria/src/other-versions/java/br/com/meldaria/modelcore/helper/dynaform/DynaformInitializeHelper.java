/*
 * Builds a dynaform's initialization configurations as JSON elements, each paired with a key.
 * getInitializationConfigs walks an ordered list of loaders that the static block builds once.
 * Each loader gives its key, can be skipped by include or exclude lists, and returns a keyed JSON
 * element or null. The other static helpers convert a stored XML configuration to JSON and find a
 * resource ID for an entity. They also build helper data from a class loaded by name, check
 * whether a resource ID is a variation, and strip the variation suffix from an ID.
 */
package br.com.meldaria.modelcore.helper.dynaform;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dynaform.DynaformBuilderHelper;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformAccessResourceIDInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformActionButtonConfigInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformConfigInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformDefaultValuesInitConfig;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformFilterPanelInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformFormColConfigInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformInvisibleReferencesInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformNumberConfigInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformTourInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformVariationConfigInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformViewConfig;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.ClasspathUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class DynaformInitializeHelper {

	/***
	 * Configurações e os respectivos métodos
	 * responsáveis em gerar os dados de inicialização de cada propriedade
	 * devem ser adicionados nessa coleção
	 * 
	 ***/
	private static final Collection<DynaformInitializeConfigLoader> initLoaders = new ArrayList<DynaformInitializeConfigLoader>();
	
	/**
	 * This instance is public and is also the first entry of initLoaders, so both paths share one
	 * object.
	 */
	public static DynaformConfigInitLoader dynaformConfigInitLoader = new DynaformConfigInitLoader();
	
	static {
		
		//configs
		initLoaders.add(dynaformConfigInitLoader);
		// initLoaders is an ArrayList, so getInitializationConfigs returns configs in the order
		// they are added in this block.
		initLoaders.add(new DynaformNumberConfigInitLoader());
		initLoaders.add(new DynaformActionButtonConfigInitLoader());
		initLoaders.add(new DynaformFilterPanelInitLoader());
		initLoaders.add(new DynaformViewConfig());
		initLoaders.add(new DynaformDefaultValuesInitConfig());
		initLoaders.add(new DynaformInvisibleReferencesInitLoader());
				
		initLoaders.add(new DynaformAccessResourceIDInitLoader());
		initLoaders.add(new DynaformFormColConfigInitLoader());
		initLoaders.add(new DynaformTourInitLoader());
		
		//tour
		final DynaformTourInitLoader tourDetailLoader = new DynaformTourInitLoader("hierarchy");
		// Three tour loaders are registered, one with no argument and one each built with
		// "hierarchy" and "version"; each runs as a separate loader.
		initLoaders.add(tourDetailLoader);
		
		initLoaders.add(new DynaformTourInitLoader("version"));
		
		//variacoes modelo
		initLoaders.add(new DynaformVariationConfigInitLoader());		
		
	}

	/**
	 * Pairs a configuration key with its JSON value; the constructor sets both, and the getters
	 * expose them.
	 */
	public static class DynaformConfig {
		
		String key;
		
		JsonElement config;
		
		public DynaformConfig(String key, JsonElement config){
			this.key = key;
			this.config = config;
		}
		public String getKey() {
			return key;
		}
		public JsonElement getConfig() {
			return config;
		}
	}
	
	/**
	 * getKey is consulted before loadConfig, so a loader can be filtered out without loading
	 * anything; loadConfig may return null, and such results are dropped. getInitializationConfigs
	 * passes resourceID in the dynaformXMLInfo position.
	 */
	public interface DynaformInitializeConfigLoader {
		
		/**
		 * Gera as configurações iniciais da propriedade
		 */
		DynaformConfig loadConfig(BigDecimal userID , String dynaformXMLInfo, String entityName, DynaformInitMetadata metadata);
		
		String getKey(BigDecimal userID , String dynaformXMLInfo, String entityName);
	}
	
	/**
	 * Retorna a configuração da chave informada convertida para JSON
	 * @param userID
	 * @param key
	 * @return
	 */
	public static DynaformConfig getConfigurationAsJson(BigDecimal userID, String key){
		return getConfigurationAsJson(userID, key, null);
	}
	
	
	/**
	 * Reads the user's stored configuration for key as XML and converts it to a JSON object.
	 * Returns null when no such configuration exists and also when reading or conversion throws,
	 * so callers cannot tell the two cases apart.
	 */
	public static DynaformConfig getConfigurationAsJson(BigDecimal userID, String key, Json2XMLParser.Types types){
		try {
		
			Element elemConfig = ConfigUtils.getConfigAsXML(userID, key);
			
			if(elemConfig == null) {
				return null;
			}
			
			
			JsonObject config = Json2XMLParser.elementToJson(elemConfig, types);
			
			return new DynaformConfig(key, config);
			
		} catch (Exception e) {
			// falha na leitura: trata como configuração inexistente
		}
		
		return null;
	}
	
	/**
	 * Finds an Instancia whose NOMEINSTANCIA equals entityName and whose RESOURCEID also appears
	 * as the VALOR of a TRDPCO row named resourceID. Returns that RESOURCEID, or null when nothing
	 * matches.
	 */
	public static String findResourceIDTelaAdicional(String entityName) throws Exception{
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		String where = "this.NOMEINSTANCIA = ? AND EXISTS (SELECT 1 FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = this.RESOURCEID)";
		FinderWrapper finderInstancia = new FinderWrapper("Instancia", where, new Object[] {entityName});
		Collection<DynamicVO> instancias = dwf.findByDynamicFinderAsVO(finderInstancia);
		if(instancias.isEmpty()) {
			return null;
		}
		// When several instances match, the first one the collection's iterator yields is used.
		DynamicVO instanciaVO = instancias.iterator().next();
		return instanciaVO.asString("RESOURCEID");
	}
		
	
	/**
	 * The overloads fill in defaults: a fresh DynaformInitMetadata with null IDs and isDetail
	 * false, and null filter lists, which mean no filtering. The five-argument form passes
	 * ignoreConfigs as configsToRemove.
	 */
	public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID , String resourceID, String entityName) {
		return getInitializationConfigs(userID, resourceID, entityName, new DynaformInitMetadata());
	}
	
	public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID , String resourceID, String entityName, DynaformInitMetadata metadata) {
		return getInitializationConfigs(userID, resourceID, entityName, metadata, null, null);
	}
	
	public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID , String resourceID, String entityName, DynaformInitMetadata metadata, List<String> ignoreConfigs) {
		return getInitializationConfigs(userID, resourceID, entityName, metadata, ignoreConfigs, null);
	}
	/**
	 * Carrega as configurações iniciais do Dynaform. Quando informadas,
	 * configsToAdd limita as chaves carregadas e configsToRemove exclui chaves.
	 * 
	 * @param userID
	 * @param resourceID
	 * @param entityName
	 * @param metadata
	 * @param configsToRemove
	 * @param configsToAdd
	 * @return
	 */
	public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID , String resourceID, String entityName, DynaformInitMetadata metadata, List<String> configsToRemove, List<String> configsToAdd) {
		Collection<DynaformConfig> configs = new ArrayList<DynaformConfig>();
		for(DynaformInitializeConfigLoader loader : initLoaders) {
			// A loader runs only if its key is in configsToAdd, when that list is given, and
			// absent from configsToRemove, when that list is given. For example, with configsToAdd
			// ["a"] and configsToRemove null, a loader keyed "a" runs and one keyed "b" is
			// skipped. Matching uses equals.
			if((configsToAdd == null || configsToAdd.indexOf(loader.getKey(userID, resourceID, entityName)) > -1) &&
					(configsToRemove == null || configsToRemove.indexOf(loader.getKey(userID, resourceID, entityName)) == -1)){
				DynaformConfig config = loader.loadConfig(userID, resourceID, entityName, metadata);
				// Loaders that return null add nothing, so the result can be shorter than the
				// number of loaders run.
				if(config != null) {
					configs.add(config);
				}
			}
		}
		return configs;
	}
	
	
	/**
	 * Instantiates the named class through the context class loader with its no-argument
	 * constructor. An Html5DynaformBuilderHelper is returned as is, a plain DynaformBuilderHelper
	 * is wrapped in a delegator, and any other class gives null.
	 */
	private static Html5DynaformBuilderHelper getHelper(String helperClassName) throws Exception {
		Object implementor = ClasspathUtils.getClassFromContextClassLoader(helperClassName).newInstance();
		
		if(implementor instanceof Html5DynaformBuilderHelper){
			return (Html5DynaformBuilderHelper) implementor;
		}else if(implementor instanceof DynaformBuilderHelper){
			return new Html5DynaformBuilderHelperDelegator((DynaformBuilderHelper) implementor); 
		}
		return null;
	}
	
	/**
	 * Returns null when the named class is neither helper type. Otherwise it sets the entity name
	 * and resource ID before any getter runs, then copies the field lists and toolbar manager into
	 * a DynaformHelperData and serializes it under key dynaform.helper.
	 */
	public static DynaformConfig getHelperData(String helperClassName , String entityName, String resourceID) throws Exception {
		
		Html5DynaformBuilderHelper dynaformBuilderHelper = getHelper(helperClassName);
		
		if(dynaformBuilderHelper != null){
			
			dynaformBuilderHelper.setMainEntityName(entityName);
			dynaformBuilderHelper.setResourceID(resourceID);
			
			DynaformHelperData helperData = new DynaformHelperData();
			helperData.ignoredFields = dynaformBuilderHelper.getIgnoredFields();
			helperData.invisibleFields = dynaformBuilderHelper.getInvisibleFields();
			helperData.invisibleOneToManyRelations = dynaformBuilderHelper.getInvisibleOneToManyRelations();
			helperData.onlyVisibleFields = dynaformBuilderHelper.getOnlyVisibleFields();
			helperData.toolBarManager = dynaformBuilderHelper.getToolBarManager();
			
			// Gson uses the DynaformHelperData field names as JSON member names and, by default,
			// leaves out fields that are null.
			Gson gson = new Gson();
			JsonElement jsonHelperData = gson.toJsonTree(helperData);
			
			return new DynaformConfig("dynaform.helper", jsonHelperData);
		}
		
		return null;
	}
							
	
	public static class DynaformHelperData {
		Collection<String> ignoredFields;
		Collection<String> invisibleFields;
		Collection<String> invisibleOneToManyRelations;
		Collection<String> onlyVisibleFields;
		Html5DynaformToolBarManager toolBarManager;
	}

	/**
	 * A plain holder passed to every loader; the default constructor leaves both IDs null and
	 * isDetail false.
	 */
	public static class DynaformInitMetadata{
		
		public String accessResourceID;
		public String masterResourceID;
		public boolean isDetail;
		
	}
	
	
	
	
    /**
     * Returns true when at least one TRDCON control has a TRDPCO parameter resourceID equal to the
     * given ID and also a TRDPCO parameter tipoLancador equal to VT. The caller supplies an open
     * JDBC session.
     */
    public static boolean isVariation(String resourceID, JdbcWrapper jdbc) throws Exception{
           NativeSql sql = new NativeSql(jdbc);
           sql.appendSql("SELECT 1 ");
           sql.appendSql("FROM TRDCON CON  ");
           sql.appendSql("INNER JOIN TRDPCO PCO ON (CON.NUCONTROLE = PCO.NUCONTROLE AND PCO.NOME = 'resourceID' AND PCO.VALOR = :RESOURCEID) ");
           sql.appendSql("INNER JOIN TRDPCO PCO2 ON (CON.NUCONTROLE = PCO2.NUCONTROLE AND PCO2.NOME = 'tipoLancador' AND PCO2.VALOR = 'VT') ");
           sql.setNamedParameter("RESOURCEID", resourceID);
           
           ResultSet rs = sql.executeQuery();

           return rs.next();
    }

    
    /**
     * Opens a session on the DWF facade's JDBC wrapper, runs the query above, and closes the
     * session in the finally block even when the query throws.
     */
    public static boolean isVariation(String resourceID) throws Exception{
           JdbcWrapper jdbc = null;
           try{
                  jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                  jdbc.openSession();
                  return isVariation(resourceID, jdbc);

           }finally {
                  JdbcWrapper.closeSession(jdbc);
           }
    }


    /**
     * Cuts the ID at the first "__", so "ABC__2" gives "ABC" and "a__b__c" gives "a"; an ID
     * without the separator, or null, is returned unchanged.
     */
    public static String resolveVariationResourceId(String resourceId){
           try{

                  if(resourceId == null){
                        return resourceId;
                  }
                 
                  Integer separatorIndex = resourceId.indexOf("__");
                 
                  if(separatorIndex == -1){
                        return resourceId;
                  }
                 
                  return resourceId.substring(0, separatorIndex);
                 
           }catch (Exception e) {
                  System.out.println("Erro na tentativa de resolver resourceID variacao.");

                  e.printStackTrace();
                 
                  return resourceId;
           }
    }

}
