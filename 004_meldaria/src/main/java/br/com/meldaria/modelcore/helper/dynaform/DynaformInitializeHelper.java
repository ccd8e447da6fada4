/*
 * Collects the configuration pieces a dynamic form needs at start-up and offers a few lookups used
 * around it. A fixed, ordered list of loaders is built once in a static block.
 * getInitializationConfigs walks that list, filters each loader by its key against optional
 * include and ignore lists, and keeps every non-null result as a key/JSON pair. Other helpers read
 * a user's XML configuration as JSON, instantiate a form builder helper by class name and
 * serialize what it reports, and find the resource ID of an additional screen for an entity. The
 * rest detect variation resource IDs or strip them down to their base.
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
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformFormConfigTour;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformHierachyInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformInvisibleReferencesInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformNumberConfigInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformTourInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformVariationConfigInitLoader;
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformViewConfig;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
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
	
	/**
	 * Shared by every call and filled only in the static block; its iteration order is the order
	 * of the returned configs.
	 */
	private static final Collection<DynaformInitializeConfigLoader> initLoaders = new ArrayList<DynaformInitializeConfigLoader>();
	/**
	 * The same instance is the first entry in the loader list, so get() hands out the object that
	 * also runs during initialization.
	 */
	public static DynaformConfigInitLoader dynaformConfigInitLoader = new DynaformConfigInitLoader();
	
    static {
    	initLoaders.add(dynaformConfigInitLoader);
    	initLoaders.add(new DynaformNumberConfigInitLoader());
    	initLoaders.add(new DynaformActionButtonConfigInitLoader());
    	initLoaders.add(new DynaformFilterPanelInitLoader());
    	initLoaders.add(new DynaformViewConfig());
    	initLoaders.add(new DynaformDefaultValuesInitConfig());
    	initLoaders.add(new DynaformInvisibleReferencesInitLoader());
    	initLoaders.add(new DynaformAccessResourceIDInitLoader());
    	initLoaders.add(new DynaformFormColConfigInitLoader());
    	initLoaders.add(new DynaformHierachyInitLoader());
    	initLoaders.add(new DynaformFormConfigTour());
    	initLoaders.add(new DynaformTourInitLoader());
    	// Three tour loader instances are registered, differing only by their constructor
    	// argument.
    	initLoaders.add(new DynaformTourInitLoader("hierarchy"));
    	initLoaders.add(new DynaformTourInitLoader("version"));
    	initLoaders.add(new DynaformVariationConfigInitLoader());
    }
    
    public static DynaformConfigInitLoader get() {
    	return dynaformConfigInitLoader;
    }
    
    public static class DynaformConfig {
    	String key;
    	JsonElement config;
    	
    	public DynaformConfig(String key, JsonElement config) {
    		this.key = key;
    		this.config = config;
    	}
    	
    	public String getKey() { return key; }
    	public JsonElement getConfig() { return config; }
    }
    
    public static DynaformConfig getConfigurationAsJson(BigDecimal userID, String resourceID){
    	// Passes null for the conversion types.
    	return getConfigurationAsJson(userID, resourceID, null);
    }
    
    public static DynaformConfig getConfigurationAsJson(BigDecimal userID, String resourceID, Json2XMLParser.Types types) {
    	try {
    		Element elemConfig = ConfigUtils.getConfigAsXML(userID, resourceID);
    		
    		// A missing configuration yields null rather than an empty object, so callers must
    		// check for null.
    		if( elemConfig == null ) return null;
    		
    		JsonObject config = Json2XMLParser.elementToJson(elemConfig, types);
    		return new DynaformConfig(resourceID, config);
    	} catch(Exception e) {
    		// configuracao invalida ou inexistente: trata como ausente
    	}
    	return null;
    }
    
    public static String findResourceIDTelaAdicional(String entityName) throws Exception {
    	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    	
    	// Limits instances to those whose RESOURCEID also appears as the value of a 'resourceID'
    	// parameter row in TRDPCO.
    	String where = "this.NOMEINSTANCIA = ? AND EXISTS (SELECT 1 FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = this.RESOURCEID)";
    	FinderWrapper finderInstancia = new FinderWrapper("Instancia", where, new Object[] {entityName});
    	Collection instancias = dwfFacade.findByDynamicFinderAsVO(finderInstancia);
    	
    	// No match returns null. With several matches, only the one the finder yields first is
    	// used, since the query has no ordering.
    	if( instancias.isEmpty() ) return null;
    	
    	DynamicVO instanciaVO = (DynamicVO) instancias.iterator().next();
    	
    	return instanciaVO.asString("RESOURCEID");
    }
    
    public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID, String resourceId, String entityName) {
    	return getInitializationConfigs(userID, resourceId, entityName, new DynaformInitMetadata());
    }
    
    public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID, String resourceId, String entityName, DynaformInitMetadata metadata) {
    	return getInitializationConfigs(userID, resourceId, entityName, metadata, null, null);
    }
    
    public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID, String resourceId, String entityName, DynaformInitMetadata metadata, List<String> ignoreConfigs) {
    	return getInitializationConfigs(userID, resourceId, entityName, metadata, ignoreConfigs, null);
    }
    
    /**
     * Loaders are tried in registration order, and each key is compared by exact string equality.
     * For example, if includeConfigs holds a single key, every other loader is skipped; if that
     * key is also in ignoreConfigs, nothing is loaded at all.
     */
    public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID, String resourceId, String entityName, DynaformInitMetadata metadata, List<String> ignoreConfigs, List<String> includeConfigs) {
    	Collection<DynaformConfig> configs = new ArrayList<DynaformConfig>();
    	
    	for(DynaformInitializeConfigLoader loader: initLoaders) {
    		// Skips the loader when an include list is given and lacks its key, or when an ignore
    		// list is given and contains it; a null list imposes no restriction.
    		if( (includeConfigs != null && includeConfigs.indexOf(loader.getKey(userID, resourceId, entityName)) == -1 ) ||
    				! (ignoreConfigs == null ||  ignoreConfigs.indexOf(loader.getKey(userID, resourceId, entityName)) <= -1 ) )
    			continue;
    		
    		DynaformConfig config = loader.loadConfig(userID, resourceId, entityName, metadata);
    		// A loader returns null when it has nothing for this screen, and that entry is left
    		// out rather than added as an empty config.
    		if( config != null ) {
    			configs.add(config);
    		}
    	}
    	
    	return configs;
    }
    
    /**
     * Creates the class through its no-argument constructor. A new-style helper is used as is, and
     * an old-style one is wrapped, which can throw if it declares a rejected method. Any other
     * type yields null, and getHelperData then returns null instead of failing.
     */
    private static Html5DynaformBuilderHelper getHelper(String helperClassName, ServiceContext ctx) throws Exception {
    	Object implementor = ClasspathUtils.getClassFromContextClassLoader(helperClassName).newInstance();
    	if( implementor instanceof Html5DynaformBuilderHelper ) {
    		return (Html5DynaformBuilderHelper) implementor;
    	}	
		else if( implementor instanceof DynaformBuilderHelper ) {
			return new Html5DynaformBuilderHelperDelegator( (DynaformBuilderHelper) implementor, ctx );
		}
		
		return null;
    }
    
    public static DynaformConfig getHelperData(String helperClassName, String entityName, String resourceId) throws Exception {
    	return getHelperData(helperClassName, entityName, resourceId, null);
    }
    
    public static DynaformConfig getHelperData(String helperClassName, String entityName, String resourceId, ServiceContext ctx) throws Exception {
    	Html5DynaformBuilderHelper dynaformBuilderHelper = getHelper(helperClassName, ctx);
    	
    	if( dynaformBuilderHelper != null ) {
    		// Entity name and resource ID are set before any getter is called, so the getters
    		// below see them.
    		dynaformBuilderHelper.setMainEntityName(entityName);
    		dynaformBuilderHelper.setResourceID(resourceId);
    		
    		DynaformHelperData helperData = new DynaformHelperData();
    		
    		helperData.ignoredFields = dynaformBuilderHelper.getIgnoredFields();
    		helperData.invisibleFields = dynaformBuilderHelper.getInvisibleFields();
    		helperData.invisibleOneToManyRelations = dynaformBuilderHelper.getInvisibleOneToManyRelations();
    		helperData.onlyVisibleFields = dynaformBuilderHelper.getOnlyVisibleFields();
    		helperData.toolBarManager = dynaformBuilderHelper.getToolBarManager();
    		
    		Gson gson = new Gson();
    		// Gson serializes the fields of DynaformHelperData by their Java names, so renaming
    		// one of them changes the JSON keys stored under 'dynaform.helper'.
    		JsonElement jsonHelperData = gson.toJsonTree( helperData );
    				
    		return new DynaformConfig("dynaform.helper", jsonHelperData);
    	}
    	
    	return null;
    }
    
    /**
     * Reune as informacoes necessarias para o carregamento das diferentes customizacoes da tela.
     */
    public static class DynaformInitMetadata {
    	/**  resourceID da tela que acessou o detalhamento */
    	public String accessResourceID;
    	/** resourceID da master-tela da tela de detalhe */
    	public String masterResourceID;
    	
    	/**
    	 * The shortest overload builds this with the no-argument constructor, leaving isDetail
    	 * false and both resource IDs null.
    	 */
    	public boolean isDetail;
    }
    
	/**
	 * A plain carrier for Gson serialization; getHelperData fills its package-private fields
	 * directly.
	 */
	public static class DynaformHelperData {
		Collection<String> ignoredFields;
		Collection<String> invisibleFields;
		Collection<String> invisibleOneToManyRelations;
		Collection<String> onlyVisibleFields;
		Html5DynaformToolBarManager toolBarManager;
	}
	
	/**
	 * Implementations supply the key that the include and ignore lists are matched against, and
	 * may return null from loadConfig to contribute nothing.
	 */
	public interface DynaformInitializeConfigLoader {
		String getKey(BigDecimal userID, String resourceId, String entityName);
		DynaformConfig loadConfig(BigDecimal userID, String resourceId, String entityName, DynaformInitMetadata meta);
	}
	
	/**
	 * True when at least one TRDCON control row has both a 'resourceID' parameter equal to the
	 * given ID and a 'tipoLancador' parameter with value 'VT'; only the existence of a row is
	 * checked. The caller owns the JDBC session.
	 */
	public static boolean isVariation(String resourceID, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT 1 ");
		sql.appendSql("FROM TRDCON CON  ");
		sql.appendSql("INNER JOIN TRDPCO PCO ON (CON.NUCONTROLE = PCO.NUCONTROLE AND PCO.NOME = 'resourceID' AND PCO.VALOR = :RESOURCEID) ");
		sql.appendSql("INNER JOIN TRDPCO PCO2 ON (CON.NUCONTROLE = PCO2.NUCONTROLE AND PCO2.NOME = 'tipoLancador' AND PCO2.VALOR = 'VT') ");
	
		sql.setNamedParameter("RESOURCEID", resourceID);
		ResultSet rs = sql.executeQuery();
		return rs.next();
	}
	
	public static boolean isVariation(String resourceID) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The overload taking a wrapper expects an open session, so the session is opened here
			// and closed in finally.
			jdbc.openSession();

			return isVariation(resourceID, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Returns the part before the first double underscore, so 'tela__2' becomes 'tela'. An ID
	 * without a double underscore, or null, is returned unchanged.
	 */
	public static String resolveVariationResourceId(String resourceId) {
		try {
			if( resourceId == null ) return resourceId;
			
			Integer separatorIndex = resourceId.indexOf("__");
			
			if( separatorIndex == -1 ) return resourceId;
			
			return resourceId.substring(0, separatorIndex);
		} catch(Exception e) {
			System.out.println("Erro na tentativa de resolver resourceID variacao.");
			e.printStackTrace();
		}
		
		return resourceId;
	}
}
