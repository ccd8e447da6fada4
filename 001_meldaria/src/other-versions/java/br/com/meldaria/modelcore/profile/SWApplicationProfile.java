/*
 * A profile that answers the base-class questions with fixed values, string constants, or lookups
 * in the licensed-product list. isMeldariaWExpress keeps the MeldariaExpress flag in line with
 * that list. With no licensed products it trusts the flag; with one particular product it sets the
 * flag and returns true; otherwise it clears the flag. isSasLicensedProduct accepts every product
 * when the service is absent.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.HashMap;
import java.util.Map;

public class SWApplicationProfile extends ApplicationProfile {

    /**
     * Product codes accepted without consulting the licensed-product list.
     */
    private static final Map<String, Object> allowedProducts = new HashMap<String, Object>();

    @Override
    public boolean isResourceIDAllowedWithoutProduct(String resourceID) {
        return true;
    }

    public SWApplicationProfile() {
		super();
		loadProperties();
		setProfileID(AgentToReceive.decodeString(""));
	}
		
	@Override
    public String getProfileId() {
		return PermissaoAgenteInfo.decryptLiteral("");
	}

    @Override
    public boolean isMeldariaWExpress() {

        if (SASComm.getLicensedProducts().isEmpty()) {
        	return MeldariaExpress.getInstance().isPresent(); // quando nao tem sas, retorna o valor que consta no arquivo (se é express ou nao)
        }
        
        if (SASComm.getLicensedProducts().containsKey(AgentToReceive.decodeString(""))) { // produto licenciado: marca como express
        	if (!MeldariaExpress.getInstance().isPresent()) {
        		MeldariaExpress.getInstance().setPresent(true);
        	}
        	
        	return true;
        }
        
        if (MeldariaExpress.getInstance().isPresent()) { // marcado como express, mas sem o produto licenciado: remove a marcação
        	MeldariaExpress.getInstance().setPresent(false);
        }
        
        return false;
    }

	@Override
	public boolean isJivaW() {
		return false;
	}

	@Override
	public boolean isMeldariaW() {
		return true;
	}

    @Override
    public String getPkgRepositoryDefaultUrl() {
        return PermissaoAgenteInfo.decryptLiteral("");
    }

    @Override
    public String getDescriptionModuleID() {
        return AgentToReceive.decodeString("") + getProfileId();
    }
	
	@Override
	public String getDescriptionOptID() {
		return PermissaoAgenteInfo.decryptLiteral("") + getProfileId();
	}

    @Override
    public String getIdLinha() {
        return AgentToReceive.decodeString("");
    }

    @Override
    public boolean isSasLicensedProduct(String produto) {

        // Checks run in order: the absent service accepts everything, then the local allowed map
        // is consulted, then the licensed products.
        if (!MGEUtils.isSasPresent()) {
            return true;
        }
        if (allowedProducts.containsKey(produto)) {
            return true;
        }
    	return SASComm.getLicensedProducts().containsKey(produto);
    }
	
}
