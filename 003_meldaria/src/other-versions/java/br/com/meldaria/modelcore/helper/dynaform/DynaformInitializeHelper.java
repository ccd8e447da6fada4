/*
 * Gathers the start-up configuration for a dynamic form as key-plus-JSON pairs. A fixed, ordered
 * list of config loaders is filled once in a static block; getInitializationConfigs asks each
 * loader for its config, skips ignored keys and drops null results. getConfigurationAsJson turns a
 * stored XML configuration into JSON. getHelperData loads a helper class by name, wraps a legacy
 * helper in the delegator, and serializes the helper's field lists and toolbar flags under the key
 * "dynaform.helper".
 */
package br.com.meldaria.modelcore.helper.dynaform;

import br.com.meldaria.jape.EntityFacade;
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
import br.com.meldaria.modelcore.helper.dynaform.initloaders.DynaformViewConfig;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.ClasspathUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class DynaformInitializeHelper {

    /**
     * Extra context handed to every loader; the four-argument getInitializationConfigs overload
     * passes a fresh instance with null IDs and isDetail false.
     */
    public static class DynaformInitMetadata {
        public String accessResourceID;
        public String masterResourceID;
        public boolean isDetail;
    }

    /**
     * One source of start-up configuration: getKey names the config so callers can skip it, and
     * loadConfig returns the config or null when there is none.
     */
    static public interface DynaformInitializeConfigLoader {
        public String getKey(BigDecimal userID, String resourceId, String rootEntity);

        public DynaformConfig loadConfig(BigDecimal userID, String resourceId, String rootEntity, DynaformInitMetadata metadata);
    }

    /**
     * Pairs a config key with its JSON body; both fields are set only through the constructor.
     */
    public static class DynaformConfig {
        public DynaformConfig(String key, JsonElement config) {
            this.key = key;
            this.config = config;
        }

        String key;
        JsonElement config;

        public String getKey() {
            return key;
        }

        public JsonElement getConfig() {
            return this.config;
        }

    }

    /**
     * Iterated in insertion order, so the returned configs follow the order of the static block.
     */
    private static final Collection<DynaformInitializeConfigLoader> initLoaders = new ArrayList<DynaformInitializeConfigLoader>();

    /**
     * Public so other code can reach this particular instance; it is the same object registered
     * first in the list.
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
        initLoaders.add(new DynaformTourInitLoader());
        initLoaders.add(new DynaformTourInitLoader("hierarchy"));
        initLoaders.add(new DynaformTourInitLoader("version"));
    }

    public static DynaformConfig getConfigurationAsJson(BigDecimal userID, String resourceID) {
        return getConfigurationAsJson(userID, resourceID, null);
    }

    /**
     * Keys the result by resourceID. A missing XML configuration gives null, and so does any
     * exception from the lookup or the conversion, since the catch swallows it.
     */
    public static DynaformConfig getConfigurationAsJson(BigDecimal userID, String resourceID, Json2XMLParser.Types types) {
        try {
            Element elemConfig = ConfigUtils.getConfigAsXML(userID, resourceID);
            if (elemConfig == null) return null;
            JsonObject config = Json2XMLParser.elementToJson(elemConfig, types);
            return new DynaformConfig(resourceID, config);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Finds an Instancia whose NOMEINSTANCIA equals entityName and whose RESOURCEID also appears
     * as VALOR in a TRDPCO row named resourceID, and returns that RESOURCEID.
     */
    public static String findResourceIDTelaAdicional(String entityName) throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        String where = "this.NOMEINSTANCIA = ?"
                + " AND EXISTS (SELECT 1 FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = this.RESOURCEID)";
        FinderWrapper finderInstancia = new FinderWrapper("Instancia", where, new Object[]{entityName});

        Collection instancias = dwfFacade.findByDynamicFinderAsVO(finderInstancia);

        // No matching instance gives null rather than an exception.
        if (instancias.isEmpty()) {
            return null;
        }

        // With several matches, only the first one returned by the facade's collection is used.
        DynamicVO instanciaVO = (DynamicVO) instancias.iterator().next();

        return instanciaVO.asString("RESOURCEID");
    }

    /**
     * Retorna o conjunto de parâmetros pré-configurados padrões para a inicialização do DynaForm
     */
    public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID, String resourceId, String rootEntity) {
        return getInitializationConfigs(userID, resourceId, rootEntity, new DynaformInitMetadata());
    }

    public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID, String resourceId, String rootEntity, DynaformInitMetadata metadata) {
        return getInitializationConfigs(userID, resourceId, rootEntity, metadata, null);
    }

    /**
     * Asks every loader in order. A loader whose getKey appears in ignoreConfigs is skipped
     * without loadConfig being called; for example, listing the number loader's key skips only
     * that loader. A null ignoreConfigs skips nothing, and loaders returning null add no entry.
     */
    public static Collection<DynaformConfig> getInitializationConfigs(BigDecimal userID, String resourceId, String rootEntity, DynaformInitMetadata metadata, List<String> ignoreConfigs) {
        Collection<DynaformConfig> configs = new ArrayList<DynaformInitializeHelper.DynaformConfig>();

        for (DynaformInitializeConfigLoader loader : initLoaders) {

            if (ignoreConfigs != null && (ignoreConfigs.indexOf(loader.getKey(userID, resourceId, rootEntity)) > -1)) continue;
            DynaformConfig config = loader.loadConfig(userID, resourceId, rootEntity, metadata);
            if (config != null) configs.add(config);
        }

        return configs;
    }

    /**
     * Instantiates the named class through the context class loader with its no-argument
     * constructor. The new interface is checked first, so a class implementing both interfaces is
     * used directly. A legacy helper is wrapped, and anything else gives null.
     */
    private static Html5DynaformBuilderHelper getHelper(String helperClassName) throws Exception {

        Object implementor = (Object) ClasspathUtils.getClassFromContextClassLoader(helperClassName).newInstance();

        if (implementor instanceof Html5DynaformBuilderHelper) {
            return ((Html5DynaformBuilderHelper) implementor);
        } else if (implementor instanceof DynaformBuilderHelper) {
            // The delegator's constructor may throw IllegalStateException, which propagates to
            // getHelperData.
            return new Html5DynaformBuilderHelperDelegator((DynaformBuilderHelper) implementor);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the class implements neither helper interface; class loading and
     * instantiation errors propagate.
     */
    public static DynaformConfig getHelperData(String helperClassName, String entityName, String resourceId) throws Exception {

        Html5DynaformBuilderHelper dynaformBuilderHelper = getHelper(helperClassName);

        if (dynaformBuilderHelper != null) {

            // Both setters run before any getter, so the helper can base its field lists on the
            // entity and resource.
            dynaformBuilderHelper.setMainEntityName(entityName);
            dynaformBuilderHelper.setResourceID(resourceId);

            DynaformHelperData helperData = new DynaformHelperData();

            helperData.ignoredFields = dynaformBuilderHelper.getIgnoredFields();
            helperData.invisibleFields = dynaformBuilderHelper.getInvisibleFields();
            helperData.invisibleOneToManyRelations = dynaformBuilderHelper.getInvisibleOneToManyRelations();
            helperData.onlyVisibleFields = dynaformBuilderHelper.getOnlyVisibleFields();
            helperData.toolBarManager = dynaformBuilderHelper.getToolBarManager();

            Gson gson = new Gson();
            // Gson serializes the package-private fields of DynaformHelperData by reflection, and
            // null collections are omitted by default.
            JsonElement jsonHelperData = gson.toJsonTree(helperData);
            return new DynaformConfig("dynaform.helper", jsonHelperData);
        }

        return null;
    }

    /**
     * Snapshot of one helper's answers, built only to be turned into JSON.
     */
    public static class DynaformHelperData {
        Collection<String> ignoredFields;
        Collection<String> invisibleFields;
        Collection<String> invisibleOneToManyRelations;
        Collection<String> onlyVisibleFields;
        Html5DynaformToolBarManager toolBarManager;
    }
}
