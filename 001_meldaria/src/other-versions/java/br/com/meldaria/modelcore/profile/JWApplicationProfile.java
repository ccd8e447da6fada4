/*
 * Supplies the JW variant of ApplicationProfile. Construction reads, from an XML class-path
 * resource, the ids of resources usable without a licensed product, then calls loadProperties and
 * sets the profile id. The SW-specific checks answer false and isJivaW answers true. Module
 * licensing consults the SAS product list only when SAS is present.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.agent.PermissaoAgenteInfo;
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
	 * Modules listed here are refused even when SAS lists them as licensed.
	 */
	private static final Map<String, Object> excludedProducts = new HashMap<String, Object>();
	
	/**
	 * Used as a set, so only keys matter and values are null. It is static, so every construction
	 * adds to the same map.
	 */
	private static final Map<String, Object> resourceIds = new HashMap<String, Object>();
	
	
	private void loadResourceIds(){
		try{
			InputStream resourceAsStream = getClass().getResourceAsStream(PermissaoAgenteInfo.decryptLiteral(""));
			SAXBuilder saxBuilder = new SAXBuilder();
			Document document = saxBuilder.build(resourceAsStream);
			Element rootElement = document.getRootElement();
			List<Element> children = rootElement.getChildren(AgentToReceive.decodeString(""));
			for(Element elem : children){
				// An element without the attribute stores a null key, which HashMap accepts.
				String id = elem.getAttributeValue(PermissaoAgenteInfo.decryptLiteral(""));
				resourceIds.put(id, null);
			}
		}catch(Exception ex){
			// Any exception while reading or parsing is wrapped and registered, which makes the
			// constructor fail.
			throw SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new IllegalStateException(PermissaoAgenteInfo.decryptLiteral(""), ex));
		}
	}
	
	public JWApplicationProfile(){
		// Resource ids are loaded first, so a failure there aborts construction before
		// loadProperties runs.
		loadResourceIds();
		loadProperties();
		setProfileID(AgentToReceive.decodeString(""));
	}

	public boolean isMeldariaWExpress(){
		return false;
	}

	public boolean isMeldariaW(){
		return false;
	}

	public boolean isSasLicensedProduct(String moduleID){
		
		// Without SAS every module counts as licensed. With SAS, excluded modules are refused and
		// the others must be keys of SASComm's licensed products.
		if(!MGEUtils.isSasPresent()){
			return true;
		}else{
			if(excludedProducts.containsKey(moduleID)){
				return false;
			}else{
				Map<String, Object> licensedProducts = SASComm.getLicensedProducts();
				return licensedProducts.containsKey(moduleID);
			}
		}
	
	}
	
	/**
	 * 
	 * @param resourceID
	 * @return True se o recurso requisitado não depende de um produto específico (licença).
	 */
	public boolean isResourceIDAllowedWithoutProduct(String resourceID){
		// Answers true only for ids read from the XML resource.
		return resourceIds.containsKey(resourceID);
	}

	public String getProfileId(){
		return PermissaoAgenteInfo.decryptLiteral("");
	}

	public String getDescriptionModuleID(){
		return PermissaoAgenteInfo.decryptLiteral("") + getProfileId();
	}

	public String getIdLinha(){
		return AgentToReceive.decodeString("");
	}

	public String getPkgRepositoryDefaultUrl(){
		return PermissaoAgenteInfo.decryptLiteral("");
	}

	public boolean isJivaW(){
		return true;
	}
	
	public String getDescriptionOptID(){
		return AgentToReceive.decodeString("") + getProfileId();
	}	

}
