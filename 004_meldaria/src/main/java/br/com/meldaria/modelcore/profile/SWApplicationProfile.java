package br.com.meldaria.modelcore.profile;

import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.agent.RuntimeServices;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.HashMap;
import java.util.Map;

public class SWApplicationProfile extends ApplicationProfile {
	private static final Map<String, Object> knownProducts = new HashMap<>();

	private static final String descriptionPrefix = AgentResultSetProxy.decodeString("");

	@Override
	public boolean isJivaW() {
		return false;
	}

	@Override
	public boolean isMeldariaW() {
		return true;
	}

	@Override
	public String getProfileId() {
		return RuntimeServices.decodeText("");
	}

	@Override
	public String getIdLinha() {
		return RuntimeServices.decodeText("");
	}

	@Override
	public String getPkgRepositoryDefaultUrl() {
		return AgentResultSetProxy.decodeString("");
	}

	@Override
	public String getDescriptionModuleID() {
		if (isSnkProfileJiva())
			return RuntimeServices.decodeText("");
		return (new StringBuilder("")).append(AgentResultSetProxy.decodeString("")).append(getProfileId())
				.toString();
	}

	@Override
	public String getDescriptionOptID() {
		if (isSnkProfileJiva())
			return RuntimeServices.decodeText("");
		return (new StringBuilder("")).append(AgentResultSetProxy.decodeString("")).append(getProfileId())
				.toString();
	}

	@Override
	public boolean isMeldariaWExpress() {
		if (SASComm.getLicensedProducts().isEmpty()) {
			return MeldariaExpress.getInstance().isPresent();
		}

		if (SASComm.getLicensedProducts().containsKey(RuntimeServices.decodeText(""))) {
			if (!MeldariaExpress.getInstance().isPresent()) {
				MeldariaExpress.getInstance().setPresent(true);
			}
			return true;
		} else {
			if (MeldariaExpress.getInstance().isPresent()) {
				MeldariaExpress.getInstance().setPresent(false);
			}
			return false;
		}
	}

	boolean isSnkProfileJiva() {
		boolean result = false;
		try {
			result = isSasLicensedProduct(RuntimeServices.decodeText("")) &&
					!AgentResultSetProxy.decodeString("").equals(SASComm.getId());
		} catch (Exception ex) {
		}
		return result;
	}

	@Override
	public boolean isSasLicensedProduct(String modulo) {
		if (!MGEUtils.isSasPresent())
			return true;

		if (knownProducts.containsKey(modulo))
			return true;
		return SASComm.getLicensedProducts().containsKey(modulo);
	}

	@Override
	public boolean isResourceIDAllowedWithoutProduct(String resourceID) {
		return true;
	}

	public SWApplicationProfile() {
		loadProperties();
		setProfileID((AgentResultSetProxy.decodeString("")));
	}
}
