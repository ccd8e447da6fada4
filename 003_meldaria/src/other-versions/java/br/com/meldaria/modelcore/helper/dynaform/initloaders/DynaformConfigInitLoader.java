/*
 * Builds the master screen configuration as JSON under the resource ID itself. It merges the
 * user's saved form configuration with default filters defined for user zero. getDefaultFilter
 * reads two texts: the supervisor's defaultFilter and the expression of the resource's _default
 * personalized filter. loadConfig then overwrites, removes or adds the defaultFilter element in
 * the user's XML and appends a defaultFilterPF element. When the user has no configuration but a
 * default exists, it builds a minimal formConfig instead. The XML is finally converted to JSON
 * with a type map that turns repeated nodes into arrays and flag attributes into booleans.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;
import br.com.meldaria.ws.transformer.json.Json2XMLParser.JsonType;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Element;

/**
 * Classe que constrói a configuração de uma tela mestre de um formulário.
 * 
 * 
 */
public class DynaformConfigInitLoader implements DynaformInitializeConfigLoader {
    
    private static final String DEFAULT_FILTER = "defaultFilter";

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
	// The resource ID serves as the config key, so the result's name matches the saved
	// configuration it came from.
	return resourceID;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName,
	    DynaformInitMetadata metadata) {
	try {
	    DefaultFilters defaultFilters = getDefaultFilter(resourceID);
	    Element userConfigElem = ConfigUtils.getConfigAsXML(userID, resourceID, false);

	    if (userConfigElem != null) {
		// The supervisor filter takes precedence over the user's own defaultFilter. Its text
		// replaces the user's, and when the supervisor defines none, the user's element is
		// removed.
		Element userFilterElem = XMLUtils.SimpleXPath.selectSingleNode(userConfigElem, DEFAULT_FILTER);
		if (userFilterElem != null) {
		    if (defaultFilters.configFilter != null) {
			XMLUtils.setText(userFilterElem, defaultFilters.configFilter);
		    } else {
			userFilterElem.detach();
		    }
		} else if (defaultFilters.configFilter != null) {
		    Element defaultFilterElement = new Element(DEFAULT_FILTER);
		    XMLUtils.setText(defaultFilterElement, defaultFilters.configFilter);
		    userConfigElem.addContent(defaultFilterElement);
		}
		
		// Appended whenever a personalized default exists, regardless of which defaultFilter
		// branch ran above.
		if(defaultFilters.personalizedFilter != null) {
		    Element defaultFilterPFElement = new Element(DEFAULT_FILTER+"PF");
		    XMLUtils.setText(defaultFilterPFElement, defaultFilters.personalizedFilter);
		    userConfigElem.addContent(defaultFilterPFElement);
		}
	    } else if (defaultFilters.configFilter != null || defaultFilters.personalizedFilter != null) {
		StringBuilder filterSb = new StringBuilder();
		if(defaultFilters.configFilter != null) {
		    filterSb.append("<" + DEFAULT_FILTER + ">").append(defaultFilters.configFilter).append("</" + DEFAULT_FILTER + ">");
		}
		if(defaultFilters.personalizedFilter != null) {
		    filterSb.append("<" + DEFAULT_FILTER + "PF>").append(defaultFilters.personalizedFilter).append("</" + DEFAULT_FILTER + "PF>");
		}
		
		userConfigElem = XMLUtils.buildDocumentFromString(
			"<formConfig ignoreValidation=\"true\">" + filterSb.toString() + "</formConfig>")
			.getRootElement();
	    }

	    // Null only when there is no user configuration and no default filter of either kind.
	    if (userConfigElem == null)
		return null;

	    // Anonymous subclass whose instance initializer registers the types. Paths registered as
	    // ARRAY come out as JSON arrays and the listed @ attributes as booleans, including
	    // ignoreValidation on the built root.
	    Json2XMLParser.Types dynaformConfigTypes = new Json2XMLParser.Types() {
		{
		    this.registerType("formConfig/fields/field", JsonType.ARRAY);
		    this.registerType("formConfig/layout/workspace/invisibleTabs/tab", JsonType.ARRAY);
		    this.registerType("formConfig/layout/workspace/tabOrder/tab", JsonType.ARRAY);
		    this.registerType("formConfig/layout/workspace/mainPanel/field", JsonType.ARRAY);
		    this.registerType("formConfig/layout/workspace/tab", JsonType.ARRAY);
		    this.registerType("formConfig/layout/workspace/tab/field", JsonType.ARRAY);
		    this.registerType("formConfig/defaultFilterAssistent/filterModel/assistent/element", JsonType.ARRAY);
		    this.registerType("formConfig/defaultFilterAssistent@changed", JsonType.BOOLEAN);
		    this.registerType("formConfig@allowPersonalizedFilter", JsonType.BOOLEAN);
		    this.registerType("formConfig@ignoreValidation", JsonType.BOOLEAN);
		}
	    };

	    return new DynaformConfig(resourceID, Json2XMLParser.elementToJson(userConfigElem, dynaformConfigTypes));
	} catch (Exception e) {
	    // Any failure, including parsing the built XML string, is rethrown unchecked with its
	    // cause.
	    throw new IllegalStateException(e);
	}
    }

    /**
     * Both lookups use user code zero, with T passed for the screen configuration and F for the
     * filter entry. Empty texts count as absent, so each field stays null unless a non-empty value
     * is found.
     */
    private DefaultFilters getDefaultFilter(String resourceID) throws Exception {
	DefaultFilters defaultFilters = new DefaultFilters();
	// Verifica a conf. do usuário ZERO (SUP)
	Element supConfigElem = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, resourceID, false, "T");
	if (supConfigElem != null) {
	    String defaultFilter = XMLUtils.SimpleXPath.getNodeText(supConfigElem, DEFAULT_FILTER);
	    if (StringUtils.isNotEmpty(defaultFilter)) {
		defaultFilters.configFilter = defaultFilter;
	    }
	}
	// Verifica a configuração geral do Filtro personalizado
	Element filterElem = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, resourceID + "_default", false, "F");
	if (filterElem != null) {
	    String defaultFilter = XMLUtils.SimpleXPath.getNodeText(filterElem, "filter//expression");
	    if (StringUtils.isNotEmpty(defaultFilter)) {
		defaultFilters.personalizedFilter = defaultFilter;
	    }
	}
	return defaultFilters;
    }
    
    /**
     * Holds the two optional filter texts. A null field means that default is not defined for the
     * resource.
     */
    private static class DefaultFilters {
	String configFilter;
	String personalizedFilter;
    }

}
