/*
 * Profile for the JivaW line, answering identity questions with JivaConst values and deciding
 * which products and resource ids are usable. The constructor fills the static resource-id set
 * from an XML file before loadProperties and setProfileID run, so construction fails with
 * IllegalStateException if that file cannot be read or parsed.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class JWApplicationProfile extends ApplicationProfile {

	private final static Map<String, Object> PRODUTOS_NAO_LIBERADOS = new HashMap<String, Object>();

	private final static Map<String, Object> RESOURCEIDS_SEM_PRODUTO = new HashMap<String, Object>();

	public JWApplicationProfile() {
		loadResourceIDsWithoutProduct();
		loadProperties();
		setProfileID(JivaConst.PID);
	}

	@Override
	public String getProfileId() {
		return JivaConst.PID;
	}

	@Override
	public boolean isMeldariaW() {
		return false;
	}

	@Override
	public boolean isJivaW() {
		return true;
	}

	@Override
	public String getDescriptionModuleID() {
		// Joins MODULEID_SIGLA, an underscore and the profile id, giving "MI_" followed by PID.
		return new StringBuilder(JivaConst.MODULEID_SIGLA).append(JivaConst.UNDERSCORE).append(getProfileId()).toString();
	}

	@Override
	public String getDescriptionOptID() {
		return new StringBuilder(JivaConst.OPTID_SIGLA).append(JivaConst.UNDERSCORE).append(getProfileId()).toString();
	}

	/**
	 * Without SAS every product counts as licensed. With SAS, a product in PRODUTOS_NAO_LIBERADOS
	 * is refused before the SAS licensed list is consulted.
	 */
	@Override
	public boolean isSasLicensedProduct(String prod) {
		boolean sasIsPresent = MGEUtils.isSasPresent();
		if (!sasIsPresent) {
			return true;
		} else {
			if (PRODUTOS_NAO_LIBERADOS.containsKey(prod)) {
				return false;
			} else {
				return SASComm.getLicensedProducts().containsKey(prod) ? true : false;
			}
		}
	}

	/**
	 * Carrega o arquivo de resourceIDs presente no profile.
	 * 
	 * @throws IllegalStateException
	 */
	private void loadResourceIDsWithoutProduct() {

		// The resource name is resolved relative to this class's package. Each resource element
		// under the root adds its id attribute as a key with a null value, so the map acts as a
		// set and duplicate ids collapse.
		try {
			InputStream in = this.getClass().getResourceAsStream(JivaConst.JIVAW_RESOURCE_SEM_PRODUTO_XML);
			SAXBuilder saxBuilder = new SAXBuilder();
			Document doc = saxBuilder.build(in);
			List<Element> resources = doc.getRootElement().getChildren(JivaConst.RESOURCE_ELEM);
			for (Element resource : resources) {
				RESOURCEIDS_SEM_PRODUTO.put(resource.getAttributeValue(JivaConst.ID_ELEM), null);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Problemas ao carregar o arquivo de resourceIDs do profile.", e);
		}
	}

	@Override
	public boolean isResourceIDAllowedWithoutProduct(String resourceID) {
		return RESOURCEIDS_SEM_PRODUTO.containsKey(resourceID) ? true : false;
	}

	@Override
	public boolean isMeldariaWExpress() {
		return false;
	}

	@Override
	public String getPkgRepositoryDefaultUrl() {
		return JivaConst.REPOSITORIO_JIVA_URL;
	}

	@Override
	public String getIdLinha() {
		return JivaConst.ID;
	}
}
