/*
 * Builds a resource's dynaform configuration as JSON by merging a user's XML form config with
 * default filters read from configs stored under user ID zero. getDefaultFilter reads two filters:
 * the defaultFilter text of the resource's config and a filter expression from the config named
 * resourceID plus "_default". The short loadConfig overloads all lead to the five-argument one.
 * When no user config is supplied, it falls back to the original config of a variation. It then
 * rewrites the defaultFilter node and appends defaultFilterPF, or builds a minimal formConfig when
 * only filters exist. The element is converted to JSON with chosen paths typed as arrays or
 * booleans. Failures are registered through SKError and rethrown as IllegalStateException.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;
import br.com.meldaria.ws.transformer.json.Json2XMLParser.JsonType;
import br.com.meldaria.ws.transformer.json.Json2XMLParser.Types;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import java.math.BigDecimal;

import org.jdom.Element;

public class DynaformConfigInitLoader implements DynaformInitializeConfigLoader {

    /**
     * Used both to read the filter from the user-zero config and to find the node in the user
     * config; the element added when none exists uses the same literal.
     */
    private static final String DEFAULT_FILTER = "defaultFilter";

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
        // Keyed by resource alone, so every user and entity gets the same key for a resource.
        return resourceID;
    }

    /**
     * Passes null entityName and metadata; the five-argument overload reads neither.
     */
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID) {
        return loadConfig(userID, resourceID, null, null);
    }

    /**
     * Skips reading the stored user config; a null element here triggers the variation fallback.
     */
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, Element userConfigElem) {
        return loadConfig(userID, resourceID, null, null, userConfigElem);
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitMetadata metadata) {
        try {
            // Reads this user's stored XML config for the resource; a null result leads to the
            // variation fallback in the next overload.
            Element userConfigElem = ConfigUtils.getConfigAsXML(userID, resourceID, false);
            return loadConfig(userID, resourceID, entityName, metadata, userConfigElem);
        } catch (Exception e) {
            throwLoadConfigException(e);
            // throwLoadConfigException always throws, so this return only satisfies the compiler.
            return null;
        }
    }

    public DynaformConfig loadConfig(final BigDecimal userID, final String resourceID, final String entityName, final DynaformInitMetadata metadata, final Element userConfigElem) {
        try {
        	
        	// Read first so the user-zero filters apply whether or not a user config is found.
        	DefaultFilters defaultFilters = getDefaultFilter(resourceID);

        	Element altUserConfigElem = userConfigElem;
			// Only when no user config was given: if the resource is a variation, the original
			// resource's config is used instead; any failure keeps it null.
			if (userConfigElem == null) {
				SessionHandle hnd = null;
				JdbcWrapper jdbc = null;
				try {
					hnd = JapeSession.open();
					final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
					if (DynaformInitializeHelper.isVariation(resourceID, jdbc)) {
						altUserConfigElem = ConfigUtils.getConfigOriginalOfVariation(resourceID);
					}
				} catch (final Exception ex) {
					// garanto que qualquer problema na hora de ler a configuração da variação, vou permitir o seguimento normal do método.
				} finally {
					JapeSession.close(hnd);
				}
			}
            
			if (altUserConfigElem != null) {

				Element userFilterElem = SimpleXPath.selectSingleNode(altUserConfigElem, DEFAULT_FILTER);

				// Four cases. Node present with a default filter: text replaced. Node present
				// without one: node removed. Node absent with one: node added. Neither: nothing.
				// The user-zero filter thus always wins over the user's own.
				if (userFilterElem != null) {
					if (defaultFilters.configFilter != null) {
						XMLUtils.setText(userFilterElem, defaultFilters.configFilter);
					} else {
						userFilterElem.detach();
					}
				} else {
					if (defaultFilters.configFilter != null) {
						Element defaultFilterElement = new Element("defaultFilter");
						XMLUtils.setText(defaultFilterElement, defaultFilters.configFilter);
						altUserConfigElem.addContent(defaultFilterElement);
					}
				}

				// The personalized filter is appended as a new defaultFilterPF child.
				if (defaultFilters.personalizedFilter != null) {
					Element defaultFilterPFElement = new Element("defaultFilterPF");
					XMLUtils.setText(defaultFilterPFElement, defaultFilters.personalizedFilter);
					altUserConfigElem.addContent(defaultFilterPFElement);
				}

			} else if (defaultFilters.configFilter != null || defaultFilters.personalizedFilter != null) {
				// No config at all but some filter: a minimal formConfig with
				// ignoreValidation="true" is parsed, wrapping each filter in CDATA, e.g. only
				// configFilter set gives a formConfig holding one defaultFilter.
				StringBuilder filterSb = new StringBuilder();
				if (defaultFilters.configFilter != null)
					filterSb.append("<defaultFilter><![CDATA[" + defaultFilters.configFilter + "]]></defaultFilter>");
				if (defaultFilters.personalizedFilter != null)
					filterSb.append("<defaultFilterPF><![CDATA[" + defaultFilters.personalizedFilter + "]]></defaultFilterPF>");
				altUserConfigElem = XMLUtils
						.buildDocumentFromString("<formConfig ignoreValidation=\"true\">" + filterSb.toString() + "</formConfig>")
						.getRootElement();
			}
        	
            // Null only when there is neither a config nor any default filter.
            if (altUserConfigElem == null) {
                return null;
            } else {
                JsonType typeArray = JsonType.ARRAY;
                JsonType typeBoolean = JsonType.BOOLEAN;
                // An anonymous Types subclass whose instance initializer registers which element
                // paths the converter emits as JSON arrays, plus the boolean registrations.
                Types dynaformConfigTypes = new Types() {
                    {
                        registerType("formConfig/fields/field",                       typeArray);
                        registerType("formConfig/layout/workspace/invisibleTabs/tab", typeArray);
                        registerType("formConfig/layout/workspace/tabOrder/tab",      typeArray);
                        registerType("formConfig/layout/workspace/mainPanel/field",   typeArray);
                        registerType("formConfig/layout/workspace/tab",               typeArray);
                        registerType("formConfig/layout/workspace/tab/field",         typeArray);

                        registerType("formConfig/defaultFilterAssistent/filterModel/assistent/element", typeArray);

                        registerType("",      typeBoolean);
                        registerType("",      typeBoolean);
                        registerType("",      typeBoolean);
                    }
                };

                // Keyed by resourceID, matching getKey.
                return new DynaformConfig(resourceID, Json2XMLParser.elementToJson(altUserConfigElem, dynaformConfigTypes));
            }
        } catch (Exception e) {
            throwLoadConfigException(e);
            return null;
        }
    }
    
    public static DefaultFilters getDefaultFilter(String resourceID) throws Exception {
    	DefaultFilters defaultFilters = new DefaultFilters();
    	// Reads the config stored under user ID zero; only non-empty defaultFilter text is kept,
    	// so an empty node counts as no filter.
    	Element supConfigElem = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, resourceID, false, "");
    	if (supConfigElem != null) {
    		String defaultFilter = SimpleXPath.getNodeText(supConfigElem, DEFAULT_FILTER);
    		if (StringUtils.isNotEmpty(defaultFilter)) {
    			defaultFilters.configFilter = defaultFilter;
    		}
    	}
    	// The personalized filter comes from a separate config, e.g. "R1_default" for resource
    	// "R1", taking its filter//expression text if non-empty.
    	Element filterElem = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, resourceID + "_default", false, "");
    	if (filterElem != null) {
    		String defaultFilter = SimpleXPath.getNodeText(filterElem, "filter//expression");
    		if (StringUtils.isNotEmpty(defaultFilter)) {
    			defaultFilters.personalizedFilter = defaultFilter;
    		}
    	}
    	return defaultFilters;
    }

    private void throwLoadConfigException(Exception e) {
        // Always throws: registers the wrapped error under CORE_E05157 at ERROR level and rethrows
        // the returned IllegalStateException.
        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05157", new IllegalStateException(e));
    }
    
    /**
     * Holds the two filter strings; each stays null when its config or text is missing or empty,
     * and only this class sets them.
     */
    public static class DefaultFilters {
    	private String configFilter;
    	private String personalizedFilter;
    	public String getConfigFilter() {
    		return configFilter;
    	}
    	public String getPersonalizedFilter() {
    		return personalizedFilter;
    	}
    }
}
