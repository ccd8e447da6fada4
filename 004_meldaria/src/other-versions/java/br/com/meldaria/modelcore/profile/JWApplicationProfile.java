/*
 * Application profile that reports itself as the Jiva variant: isJivaW is true, while isMeldariaW
 * and isMeldariaWExpress are false. Construction reads an XML resource listing resource ids
 * allowed without a licensed product, loads the inherited properties and sets the profile id. When
 * SAS is present, product licensing defers to the SAS licensed-product list.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class JWApplicationProfile extends ApplicationProfile{
	/**
	 * Static and keyed only, with null values, so every construction adds into the same shared set
	 * that isResourceIDAllowedWithoutProduct checks.
	 */
	private static final Map<String, Object> allowedResourceIds;
	private static final Map<String, Object> excludedProducts;

	static {
		allowedResourceIds = new HashMap();
		excludedProducts = new HashMap();
	}

	public boolean isMeldariaWExpress() {
		return false;
	}

	public JWApplicationProfile() {
		loadAllowedResourceIds();

		loadProperties();

		setProfileID(BaseAgentClassLoader.decodeString(""));
	}

	public boolean isJivaW() {
		return true;
	}

	private void loadAllowedResourceIds() {
		try {
			InputStream is = super.getClass().getResourceAsStream(AgentContext.unscramble(""));
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(is);
			Element root = doc.getRootElement();
			List<Element> children = root.getChildren(BaseAgentClassLoader.decodeString(""));

			// Each matching child contributes the value of one attribute as an allowed id.
			for (Element allowed : children) {
				allowedResourceIds.put(allowed.getAttributeValue(AgentContext.unscramble("")), null);
			}

		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), 
					new IllegalStateException(AgentContext.unscramble(""), e));
		}
	}

	public boolean isResourceIDAllowedWithoutProduct(String resourceID) {
		return allowedResourceIds.containsKey(resourceID);
	}

	public String getProfileId() {
		return BaseAgentClassLoader.decodeString("");
	}

	public String getDescriptionModuleID() {
		// Inserting at index 0 of an empty builder is the same as appending, so the result is a
		// fixed prefix followed by getProfileId().
		return new StringBuilder().insert(0, AgentContext.unscramble("")).append(getProfileId()).toString();
	}

	public String getDescriptionOptID() {
		return new StringBuilder().insert(0, BaseAgentClassLoader.decodeString("")).append(getProfileId()).toString();
	}
 
	/**
	 * Without SAS every product counts as licensed. With SAS, products in excludedProducts are
	 * refused before the licensed-product lookup.
	 */
	public boolean isSasLicensedProduct(String product) {
		if (!(MGEUtils.isSasPresent())) {
			return true;
		}
		if (excludedProducts.containsKey(product)) {
			return false;
		}
		return SASComm.getLicensedProducts().containsKey(product);
	}

	public String getIdLinha() {
		return AgentContext.unscramble("");
	}

	public String getPkgRepositoryDefaultUrl() {
		return BaseAgentClassLoader.decodeString("");
	}

	public boolean isMeldariaW() {
		return false;
	}
}
