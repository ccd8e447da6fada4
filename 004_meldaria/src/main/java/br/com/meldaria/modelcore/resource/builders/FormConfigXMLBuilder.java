/*
 * Turns a form configuration posted as JSON into the stored formConfig XML, merging it over a
 * previously stored configuration. The caller sets the current and optional legacy JSON, then
 * calls build. build turns the legacy JSON, or a fixed skeleton when there is none, into an
 * Element and copies defaultConfiguration from the current JSON. It then builds a fresh layout
 * from the current tabs and a fresh fields list from the current fields. Building fields also
 * places each field reference into its tab inside that new layout, so the layout must exist first.
 * Both replace the legacy children of the same name, and other legacy children stay.
 */
package br.com.meldaria.modelcore.resource.builders;

import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Element;

public class FormConfigXMLBuilder {

	/**
	 * Previously stored configuration used as the starting document; when null, build starts from
	 * the skeleton in buildBaseFormConfig instead.
	 */
	private JsonObject legacyConfig;

	/**
	 * Posted configuration that supplies the tabs, fields and defaultConfiguration values read
	 * while building.
	 */
	private JsonObject currentConfig;

	/**
	 * Type hints passed to Json2XMLParser when turning formConfig XML into JSON: the plain element
	 * paths are registered as arrays and the @-suffixed attribute paths as booleans.
	 */
	private static final Json2XMLParser.Types configTypes = new Json2XMLParser.Types() {
		{
			registerType("formConfig/fields/field", Json2XMLParser.JsonType.ARRAY);
			registerType("formConfig/layout/workspace/invisibleTabs/tab", Json2XMLParser.JsonType.ARRAY);
			registerType("formConfig/layout/workspace/tabOrder/tab", Json2XMLParser.JsonType.ARRAY);
			registerType("formConfig/layout/workspace/mainPanel/field", Json2XMLParser.JsonType.ARRAY);
			registerType("formConfig/layout/workspace/tab", Json2XMLParser.JsonType.ARRAY);
			registerType("formConfig/layout/workspace/tab/field", Json2XMLParser.JsonType.ARRAY);
			registerType("formConfig/defaultFilterAssistent/filterModel/assistent/element", Json2XMLParser.JsonType.ARRAY);
            registerType("formConfig/defaultFilterAssistent@changed", Json2XMLParser.JsonType.BOOLEAN);
            registerType("formConfig@allowPersonalizedFilter", Json2XMLParser.JsonType.BOOLEAN);
            registerType("formConfig@ignoreValidation", Json2XMLParser.JsonType.BOOLEAN);
            registerType("formConfig@defaultConfiguration", Json2XMLParser.JsonType.BOOLEAN);
		}
	};


	/**
	 * Private so that instances come only from newFormConfig.
	 */
	private FormConfigXMLBuilder() {
	}

	/**
	 * Método que inicializa a configuração de formulário
	 *
	 * @return Instância para ser configurada
	 * @throws Exception
	 */
	public static FormConfigXMLBuilder newFormConfig() throws Exception {
		return new FormConfigXMLBuilder();
	}

	/**
	 * Método recebe a configuração antiga
	 *
	 * @param config configuração antiga
	 * @return instancia dela mesma
	 */
	public FormConfigXMLBuilder legacyConfig(JsonObject config) {
		this.legacyConfig = config;
		return this;
	}

	/**
	 * Método recebe a configuração atual do formulário
	 *
	 * @param config configuração atual
	 * @return instancia dela mesma
	 */
	public FormConfigXMLBuilder currentConfig(JsonObject config) {
		this.currentConfig = config;
		return this;
	}

	/**
	 * Metodo para contruir um base para iniciar as configurações de layout
	 *
	 * @return configuração base em JSON
	 * @throws Exception
	 */
	private JsonObject buildBaseFormConfig() throws Exception {
		String base = "<formConfig ignoreValidation=\"true\" defaultConfiguration=\"false\"><fields></fields><layout></layout></formConfig>";
		// The skeleton goes through XML and then JSON so that build can treat it exactly like a
		// stored legacy configuration, converting it back with convertFormConfigToElement.
		Element formConfig = XMLUtils.buildDocumentFromString(base).getRootElement();
        return convertFormConfigToJson(formConfig);
	}

	/**
	 * Returns the merged formConfig element. Example: with no legacy config and currentConfig
	 * holding defaultConfiguration "true", the skeleton's defaultConfiguration="false" is
	 * overwritten with "true", and then layout and fields are replaced with the ones built from
	 * currentConfig.
	 */
	public Element build() throws Exception {
		JsonObject baseFormConfig = this.legacyConfig;
		if (baseFormConfig == null) {
			baseFormConfig = buildBaseFormConfig();
		}
		
		Element formConfig = convertFormConfigToElement(baseFormConfig);
		// defaultConfiguration is copied only when the current JSON has the key; otherwise the
		// legacy or skeleton value stays.
		if (currentConfig != null && currentConfig.has("defaultConfiguration")) {
		    formConfig.setAttribute("defaultConfiguration", JsonUtils.getString(currentConfig, "defaultConfiguration"));
		}
        
        fillFormConfig(formConfig);
        
        return formConfig;
    }

    /**
     * Layout is built before fields because buildFieldsElement adds field references into the tab
     * elements of this workspace; the workspace is looked up in the new layout, never in the
     * legacy one.
     */
    private void fillFormConfig(Element baseElement) throws Exception {
        Element layoutElement = buildLayoutElement();
        Element workspaceElement = XMLUtils.SimpleXPath.selectSingleNode(layoutElement, "workspace");
        Element fieldsElement = buildFieldsElement(workspaceElement);
        
        updateContentElement(baseElement, layoutElement, "layout");
        updateContentElement(baseElement, fieldsElement, "fields");
    }
    

    /**
     * Replaces the first child with the given name at its own index, keeping its position among
     * siblings; when there is none, appends the new element at the end.
     */
    private void updateContentElement(Element baseElement, Element element, String elementName) {
        int index = indexOfElement(baseElement, elementName);

        if (index > -1) {
            baseElement.setContent(index, element);
        } else {
            baseElement.addContent(element);
        }
    }
    
    private Element buildLayoutElement() throws Exception {
        Element layoutElement = new Element("layout");
        Element workspaceElement = buildWorkspaceElement();
        layoutElement.addContent(workspaceElement);

        return layoutElement;
    }
    
    private Element buildWorkspaceElement() throws Exception {
        Element workspaceElement = new Element("workspace");
        fillWorkspaceElement(workspaceElement);
        return workspaceElement;
    }
    
    /**
     * mainPanel is always the first workspace child, even when currentConfig has no tabs, because
     * fields assigned to the "__main" tab are placed in it.
     */
    private void fillWorkspaceElement(Element workspaceElement) throws Exception {
        
        Element mainPanelElement = new Element("mainPanel");
        workspaceElement.addContent(mainPanelElement);
        
        JsonArray tabs = JsonUtils.getJsonArray(currentConfig, "tabs");
        if (tabs == null) {
            return;
        }

        List<JsonObject> tabsList = JsonUtils.getJsonObjectList(tabs);
        // Sorts by the numeric order value ascending, so tabOrder and the tab children follow that
        // order rather than array order.
        Collections.sort(tabsList, new Comparator<JsonObject>() {
            
            @Override
            public int compare(JsonObject o1, JsonObject o2) {
                return JsonUtils.getBigDecimal(o1, "order").compareTo(JsonUtils.getBigDecimal(o2, "order"));
            }
        });
        
        for (JsonObject tab : tabsList) {
            String label = JsonUtils.getString(tab, "label");

            // The "__main" tab is represented by mainPanel and gets no tab entries of its own.
            if("__main".equals(label)) {
                continue;
            }

            // Each tab gets three distinct elements, one per parent, since a JDOM element can
            // belong to only one parent. Example: tab B (order 1, not visible) then tab A (order
            // 2, visible) yield children mainPanel, tabOrder[B, A], invisibleTabs[B], tab B, tab
            // A, with tabOrder and invisibleTabs created on first use.
            updateContentElement(workspaceElement, "tabOrder", createTabElement(label));
            
            boolean visible = JsonUtils.getBoolean(tab, "visible");
            if (!visible) {
                updateContentElement(workspaceElement, "invisibleTabs", createTabElement(label));
            }
            
            workspaceElement.addContent(createTabElement(label));
        }
        
    }
    
    private Element createTabElement(String label) {
        Element tab = new Element("tab");
        tab.setAttribute("title", label);
        
        return tab;
    }

    /**
     * Find-or-create helper: adds the element under the first child named elementName, creating
     * and appending that container when it is absent.
     */
    private void updateContentElement(Element parent, String elementName, Element element) {
        Element node = XMLUtils.SimpleXPath.selectSingleNode(parent, elementName);
        
        if (node == null) {
            node = new Element(elementName);
            parent.addContent(node);
        }
        
        node.addContent(element);
    }

    /**
     * Builds one field element per entry of the fields array, in array order, and returns an empty
     * fields element when the array is absent; each entry must be a JSON object or the cast fails.
     */
    private Element buildFieldsElement(Element workspaceElement) throws Exception {
        Element fieldsElement = new Element("fields");
        
        JsonArray fields = JsonUtils.getJsonArray(currentConfig, "fields");
        if (fields == null) {
            return fieldsElement;
        }
        
        for (JsonElement jsonField : fields) {
            JsonObject field = (JsonObject) jsonField;
            String fieldName = JsonUtils.getString(field, "name");

            fieldsElement.addContent(buildFieldElement(field, fieldName));
            String tabName = JsonUtils.getString(field, "tab");
            
            // Fields without a tab appear only in the fields list; a tab name that matches no tab
            // in the workspace is ignored in addFieldElementInTab.
            if (tabName != null) {
                addFieldElementInTab(workspaceElement, fieldName, tabName);
            }
            
        }
        
        return fieldsElement;
    }

    private Element buildFieldElement(JsonObject currentfield, String name) {
        Element fieldElement = new Element("field");
        fillAttributeFields(fieldElement, currentfield, name);
        fillAddContentFields(fieldElement, currentfield);
        
        return fieldElement;
    }

    /**
     * Adds a default child only when defaultValue is present, holding its type as an attribute and
     * its value as text.
     */
    private void fillAddContentFields(Element fieldElement, JsonObject currentfield) {
        JsonObject defaultValue = JsonUtils.getJsonObject(currentfield, "defaultValue");
       if (defaultValue == null) {
           return;
       }
       
       Element field = new Element("default");
       
       field.setAttribute("type", JsonUtils.getString(defaultValue, "type"));
       field.addContent(JsonUtils.getString(defaultValue, "value"));

       fieldElement.addContent(field);
    }

    private void fillAttributeFields(Element fieldElement, JsonObject currentfield, String name) {
        fieldElement.setAttribute("name", name);

        // These flags are written as "S" only when true; a false flag leaves the attribute out
        // entirely.
        if (JsonUtils.getBoolean(currentfield, "required")) {
            fieldElement.setAttribute("userRequired", "S");
        }

        if (JsonUtils.getBoolean(currentfield, "readOnly")) {
            fieldElement.setAttribute("userReadOnly", "S");
        }

        if (JsonUtils.getBoolean(currentfield, "cleanOnCopy")) {
            fieldElement.setAttribute("cleanOnCopy", "S");
        }

        String userDescription = JsonUtils.getString(currentfield,"label");

        // Label and group are copied only when non-empty, so an empty string is treated like a
        // missing value.
        if (StringUtils.getEmptyAsNull(userDescription) != null) {
            fieldElement.setAttribute("userDescription", userDescription);
        }

        String group = JsonUtils.getString(currentfield,"group");
       
        if (StringUtils.getEmptyAsNull(group) != null) {
            fieldElement.setAttribute("group", group);
        }
    }
    
    private void addFieldElementInTab(Element workspaceElement, String name, String tabName) {
        Element tabElement = findTabElement(workspaceElement, tabName);
        
        if (tabElement == null) {
            return;
        }
        
        Element field = new Element("field");
        field.setAttribute("name", name);
        tabElement.addContent(field);
    }
    
    /**
     * Resolves "__main" to the mainPanel element and any other name to the first tab whose title
     * equals it, a missing title counting as an empty string; returns null when nothing matches.
     */
    private Element findTabElement(Element workspaceElement, String tabName) {
        
        String nameToFind = "tab";
        XMLUtils.SimpleXPath.Filter filterTab = null;
        if ("__main".equals(tabName)) {
            nameToFind = "mainPanel";
            filterTab = (element) -> "mainPanel".equals(element.getName());
        } else {
            filterTab = (element) -> StringUtils.getNullAsEmpty((XMLUtils.getAttributeAsString(element, "title"))).equals(tabName);
        }            
        
        Element tabElement = XMLUtils.SimpleXPath.selectSingleNode(workspaceElement, nameToFind, filterTab);

        return tabElement;
    }
    

    public Element convertFormConfigToElement(JsonObject formConfigJson) {
        return Json2XMLParser.jsonToElement("formConfig", formConfigJson);
    }

    public JsonObject convertFormConfigToJson(Element formConfigElement) {
        return Json2XMLParser.elementToJson(formConfigElement, configTypes);
    }
    
    /**
     * Returns the index of the first child named elementName within root's content list, or -1
     * when there is none; updateContentElement uses it to replace in place.
     */
    public int indexOfElement(Element root, String elementName) {
        Element element = XMLUtils.SimpleXPath.selectSingleNode(root, elementName);
        
        if (element == null) {
            return -1;
        }
        
        return root.indexOf(element);
    }
}
