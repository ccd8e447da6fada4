/*
 * Loads a user's saved form configuration for a resource, merges in default filters saved under
 * user ID zero, and returns the result converted from XML to JSON. getDefaultFilter reads two
 * zero-user configurations: the resource's own, for its defaultFilter text, and the resource ID
 * plus "_default", for a filter expression. loadConfig then makes the user's defaultFilter element
 * match the first: it overwrites, removes or adds it. It appends a defaultFilterPF element for the
 * second. If the user has no configuration, it builds a minimal formConfig document instead. Null
 * is returned when there is neither a user configuration nor any default filter.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class DynaformConfigInitLoader implements DynaformInitializeHelper.DynaformInitializeConfigLoader{

	private static final String DEFAULT_FILTER = "defaultFilter";
	
	@Override
	public String getKey(BigDecimal userID, String resourceID, String entityName) {
		return resourceID;
	}

	@Override
	public DynaformInitializeHelper.DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitializeHelper.DynaformInitMetadata metadata) {
		try {
			DefaultFilters defaultFilters = getDefaultFilter(resourceID);
			Element userConfigElem = ConfigUtils.getConfigAsXML(userID, resourceID, false);
			// The zero-user default always overrides the user's own defaultFilter. Its text is
			// replaced when a default exists, and the element is detached when none does.
			if (userConfigElem != null) {
				Element userFilterElem = XMLUtils.SimpleXPath.selectSingleNode(userConfigElem, DEFAULT_FILTER);
				if (userFilterElem != null) {
					if (defaultFilters.configFilter != null) {
						XMLUtils.setText(userFilterElem, defaultFilters.configFilter);
					} else {
						userFilterElem.detach();
					}
				} else {
					if (defaultFilters.configFilter != null) {
						Element defaultFilterElement = new Element(DEFAULT_FILTER);
						XMLUtils.setText(defaultFilterElement, defaultFilters.configFilter);
						userConfigElem.addContent(defaultFilterElement);
					}
				}
				// Added as a new child whenever a personalized default exists. Any defaultFilterPF
				// already in the user configuration is left in place.
				if (defaultFilters.personalizedFilter != null) {
					Element defaultFilterPFElement = new Element("defaultFilterPF");
					XMLUtils.setText(defaultFilterPFElement, defaultFilters.personalizedFilter);
					userConfigElem.addContent(defaultFilterPFElement);
				}
			} else  { 
				// Without a user configuration, a document is built only when at least one default
				// exists. For example, with only a personalized filter the root holds just
				// defaultFilterPF.
				if (defaultFilters.configFilter != null || defaultFilters.personalizedFilter != null) {
					StringBuilder filterSb = new StringBuilder();
					if (defaultFilters.configFilter != null) {
						// Filter texts are concatenated into the markup as they are, so they must
						// already be valid XML content for the parse below to succeed.
						filterSb.append("<" + DEFAULT_FILTER + ">" + defaultFilters.configFilter + "</" + DEFAULT_FILTER + ">"); 
					}
					
					if (defaultFilters.personalizedFilter != null) {
						filterSb.append("<defaultFilterPF>" + defaultFilters.personalizedFilter + "</defaultFilterPF>"); 
					}
					userConfigElem = XMLUtils.buildDocumentFromString("<formConfig ignoreValidation=\"true\">" + filterSb.toString() + "</formConfig>").getRootElement();
				}
			}
			
			if (userConfigElem == null) {
				return null;
			}
	        // Tells elementToJson which element paths to treat as arrays and which as booleans
	        // during the conversion.
	        Json2XMLParser.Types dynaformConfigTypes = new Json2XMLParser.Types() {{           
				registerType("formConfig/fields/field", Json2XMLParser.JsonType.ARRAY);
		        registerType("formConfig/layout/workspace/invisibleTabs/tab", Json2XMLParser.JsonType.ARRAY);
		        registerType("formConfig/layout/workspace/tabOrder/tab", Json2XMLParser.JsonType.ARRAY);
		        registerType("formConfig/layout/workspace/mainPanel/field", Json2XMLParser.JsonType.ARRAY);
		        registerType("formConfig/layout/workspace/tab", Json2XMLParser.JsonType.ARRAY);	       
	            registerType("formConfig/layout/workspace/tab/field", Json2XMLParser.JsonType.ARRAY);
	            registerType("formConfig/defaultFilterAssistent/filterModel/assistent/element", Json2XMLParser.JsonType.ARRAY);
	            registerType("", Json2XMLParser.JsonType.BOOLEAN);
                registerType("", Json2XMLParser.JsonType.BOOLEAN);
                registerType("", Json2XMLParser.JsonType.BOOLEAN);
	        }};			
			
			return new DynaformInitializeHelper.DynaformConfig(resourceID, Json2XMLParser.elementToJson(userConfigElem, dynaformConfigTypes));
		} catch (Exception e) {
			// Any failure, XML parsing included, is registered and rethrown wrapped in an
			// IllegalStateException.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05157", new IllegalStateException(e));
		}
	}
	
	/**
	 * Empty texts count as absent and leave the field null, which loadConfig reads as no default.
	 */
	private DefaultFilters getDefaultFilter(String resourceID) throws Exception {
		DefaultFilters defaultFilters = new DefaultFilters();
		Element supConfigElem = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, resourceID, false, "");
		if(supConfigElem != null) {
			String defaultFilter = XMLUtils.SimpleXPath.getNodeText(supConfigElem, DEFAULT_FILTER);
			if(StringUtils.isNotEmpty(defaultFilter)) {
				defaultFilters.configFilter = defaultFilter;
			}
		}
		
		// The personalized default is read from a separate key. For example, resource X reads
		// X_default and takes the node text selected by filter//expression.
		Element filterElem = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, (resourceID + "_default"),  false, "");
		if(filterElem != null) {
			String defaultFilter = XMLUtils.SimpleXPath.getNodeText(filterElem, "filter//expression");
			if(StringUtils.isNotEmpty(defaultFilter)) {
				defaultFilters.personalizedFilter = defaultFilter;
			}					
		}
		return defaultFilters;
	}
	
	/**
	 * Holder for the two optional filter texts. Each field stays null when its configuration is
	 * missing or its text is empty.
	 */
	private static class DefaultFilters {
		String configFilter;
		String personalizedFilter;
	}
	
}
