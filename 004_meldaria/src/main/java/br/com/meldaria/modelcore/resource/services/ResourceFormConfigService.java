/*
 * Loads a user's legacy form configuration through ConfigLoader and DynaformInitializeHelper and
 * flattens it into a form config. The output has a "defaultConfiguration" flag, a "fields" array
 * and a "tabs" array. Field properties are first indexed by name from config.fields.field. Each
 * field listed under workspace.mainPanel or workspace.tab then receives those properties plus its
 * tab name. Tab order comes from workspace.tabOrder and visibility from workspace.invisibleTabs.
 * Fetch methods answer null instead of propagating failures.
 */
package br.com.meldaria.modelcore.resource.services;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.util.config.builders.ConfigLoader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ResourceFormConfigService implements IResourceFormConfigService {

    /**
     * Classpath folder for default configs; it is joined with the resourceId and ".json" in
     * fetchDefaultConfig.
     */
    private final String PATH = "resources/form-config/";

    @Override
    public JsonObject fetchConfigByUser(final BigDecimal codUsu, final String resourceId) throws Exception {
        JsonObject legacyConfig = fetchLegacyConfigByUser(codUsu, resourceId);
        if (legacyConfig == null) {
            return null;
        }

        return convertToFormConfig(legacyConfig);
    }

    @Override
    public JsonObject fetchLegacyConfigByUser(BigDecimal codUsu, String resourceId) {
        try {
            Element userConfigElem = new ConfigLoader<>(resourceId).buildElement();
            DynaformInitializeHelper.DynaformConfig dynaformConfig = DynaformInitializeHelper.get().loadConfig(codUsu, resourceId, userConfigElem);
            if (dynaformConfig == null) {
                return null;
            }

            JsonElement json = dynaformConfig.getConfig();
            if (json == null || !json.isJsonObject()) {
                return null;
            }

            return json.getAsJsonObject();

        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String fetchDefaultConfig(final String resourceId) throws Exception {
        try {
            return ClasspathUtils.getResourceAsString(StringUtils.joinElements(new String[]{PATH, resourceId, ".json"}));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String convertToFormConfigAsString(final JsonObject config) throws Exception {
        JsonObject formConfig = convertToFormConfig(config);
        if (formConfig == null) {
            return null;
        }

        return formConfig.toString();
    }

    @Override
    public JsonObject convertToFormConfig(final JsonObject config) throws Exception {
        Map<String, JsonObject> fieldsProperties = processFieldsProperties(config);
        JsonObject layout = JsonUtils.getJsonObject(config, "layout");
        JsonObject workspace = JsonUtils.getJsonObject(layout, "workspace");

        JsonObject formConfig = new JsonObject();
        formConfig.addProperty("defaultConfiguration", JsonUtils.getBoolean(config, "defaultConfiguration"));
        JsonArray fields = new JsonArray();

        // Set only when the main panel exists and has a "field" array; only then does "__main" get
        // a tab entry.
        boolean includeTabMain = false;
        JsonArray fieldsMain = processFieldsTabMain(workspace, fieldsProperties);
        if (fieldsMain != null) {
            fields.addAll(fieldsMain);
            includeTabMain = true;
        }

        JsonArray fieldsTabs = processFieldsTabs(workspace, fieldsProperties);
        if (fieldsTabs != null) {
            fields.addAll(fieldsTabs);
        }

        formConfig.add("fields", fields);
        formConfig.add("tabs", processTabOrder(workspace, includeTabMain));

        return formConfig;
    }

    /**
     * Each tab's "title" becomes the tab name of its fields. Every entry must be a JSON object, or
     * the cast throws ClassCastException. Tabs without a "field" array contribute nothing.
     */
    private JsonArray processFieldsTabs(final JsonObject workspace, Map<String, JsonObject> fieldsProperties) {
        JsonArray tabs = JsonUtils.getJsonArray(workspace, "tab");
        if (tabs == null) {
            return null;
        }

        JsonArray fields = new JsonArray();

        Iterator<JsonElement> it = tabs.iterator();
        while (it.hasNext()) {
            JsonObject tab = (JsonObject) it.next();
            String tabName = JsonUtils.getString(tab, "title");
            JsonArray fieldsTab = JsonUtils.getJsonArray(tab, "field");
            if (fieldsTab != null) {
                fields.addAll(processFields(fieldsTab, tabName, fieldsProperties));
            }
        }

        return fields;
    }


    private JsonArray processFieldsTabMain(final JsonObject workspace, Map<String, JsonObject> fieldsProperties) {
        JsonObject mainPanel = JsonUtils.getJsonObject(workspace, "mainPanel");
        if (mainPanel == null) {
            return null;
        }

        JsonArray fieldsMain = JsonUtils.getJsonArray(mainPanel, "field");
        if (fieldsMain == null) {
            return null;
        }

        // "__main" is the reserved tab name that processTabOrder and the invisible-tab check also
        // use for the main panel.
        JsonArray fields = processFields(fieldsMain, "__main", fieldsProperties);

        return fields;
    }

    /**
     * Tabs are listed from tabOrder, not from the tab array, and "order" is the position in the
     * output. Example: main panel present, tabOrder [A, B], B invisible gives __main order 0, A
     * order 1, B order 2 with visible false.
     */
    private JsonArray processTabOrder(final JsonObject workspace, boolean includeTabMain) {

        Collection<String> invisibleTabs = resolveInvisibleTabs(workspace);

        JsonArray tabs = new JsonArray();

        if (includeTabMain){
            boolean visible = ! invisibleTabs.contains("__main");
            tabs.add(buildTabInfo("__main", visible, tabs.size()));
        }

        JsonObject tabOrder = JsonUtils.getJsonObject(workspace, "tabOrder");
        JsonArray tab = JsonUtils.getJsonArray(tabOrder, "tab");
        if (tab != null){
            Iterator<JsonElement> it = tab.iterator();
            while (it.hasNext()) {
                JsonObject tabItem = (JsonObject) it.next();
                String tabName = JsonUtils.getString(tabItem, "title");
                boolean visible = ! invisibleTabs.contains(tabName);
                tabs.add(buildTabInfo(tabName, visible, tabs.size()));
            }
        }

        return tabs;
    }

    /**
     * Collects the titles listed under invisibleTabs.tab; returns an empty collection when either
     * level is absent, so every tab counts as visible.
     */
    private Collection<String> resolveInvisibleTabs(final JsonObject workspace){
        Collection<String> invisibles = new ArrayList<>();
        JsonObject invisibleTabs = JsonUtils.getJsonObject(workspace, "invisibleTabs");

        if (invisibleTabs == null) {
            return invisibles;
        }

        JsonArray tab = JsonUtils.getJsonArray(invisibleTabs, "tab");

        if (tab == null) {
            return invisibles;
        }

        Iterator<JsonElement> it = tab.iterator();
        while (it.hasNext()) {
            JsonObject invisibleTab = (JsonObject) it.next();
            invisibles.add(JsonUtils.getString(invisibleTab, "title"));
        }

        return invisibles;
    }

    private JsonObject buildTabInfo(String label, boolean visible, int order){
        JsonObject tabInfo = new JsonObject();
        tabInfo.addProperty("label", label);
        tabInfo.addProperty("visible", visible);
        tabInfo.addProperty("order", order);
        return tabInfo;
    }

    /**
     * A field without an entry in fieldsProperties is emitted with only its name and tab. Known
     * fields reuse the map's JsonObject, so a name listed in two tabs yields two references to one
     * object carrying the last tab name.
     */
    private JsonArray processFields(final JsonArray fields, final String tabName, Map<String, JsonObject> fieldsProperties) {
        JsonArray jsonArray = new JsonArray();

        Iterator<JsonElement> it = fields.iterator();
        while (it.hasNext()) {
            JsonObject field = (JsonObject) it.next();
            String name = JsonUtils.getString(field, "name");
            JsonObject f = fieldsProperties.get(name);

            if (f == null) {
                f = new JsonObject();
                f.addProperty("name", name);
            }

            f.addProperty("tab", tabName);
            jsonArray.add(f);
        }

        return jsonArray;
    }

    /**
     * Maps userDescription to label, userReadOnly to readOnly and userRequired to required, and
     * copies cleanOnCopy. A later field with the same name replaces the earlier one in the map.
     */
    private Map<String, JsonObject> processFieldsProperties(final JsonObject config) {
        Map<String, JsonObject> fieldsMap = new HashMap<>();
        JsonObject fieldsConfig = JsonUtils.getJsonObject(config, "fields");

        if (fieldsConfig == null) {
            return fieldsMap;
        }

        JsonArray fields = JsonUtils.getJsonArray(fieldsConfig, "field");
        if (fields == null) {
            return fieldsMap;
        }

        Iterator<JsonElement> it = fields.iterator();
        while (it.hasNext()) {
            JsonObject json = new JsonObject();
            JsonObject field = (JsonObject) it.next();

            String fieldName = JsonUtils.getString(field, "name");
            json.addProperty("name", fieldName);
            json.addProperty("label", JsonUtils.getString(field, "userDescription"));
            json.addProperty("readOnly", JsonUtils.getBoolean(field, "userReadOnly"));
            json.addProperty("required", JsonUtils.getBoolean(field, "userRequired"));
            json.addProperty("cleanOnCopy", JsonUtils.getBoolean(field, "cleanOnCopy"));

            String group = JsonUtils.getString(field, "group");
            // Empty strings count as absent, so "group" is written only for a non-empty value.
            if (StringUtils.getEmptyAsNull(group) != null) {
                json.addProperty("group", group);
            }

            JsonObject defaultValue = JsonUtils.getJsonObject(field, "default");
            // Rewrites the default object of the input config in place: {"$":"10","type":"N"}
            // becomes {"type":"N","value":"10"}.
            if (defaultValue != null) {
                defaultValue.addProperty("value", JsonUtils.getString(defaultValue, "$"));
                defaultValue.remove("$");
                json.add("defaultValue", defaultValue);
            }

            fieldsMap.put(fieldName, json);
        }

        return fieldsMap;

    }

}
