/*
 * Profile that answers as the MeldariaW line using SkConst values. It allows every resource id
 * without a product and asks SAS about licensing only when SAS is present.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.HashMap;
import java.util.Map;

public class SWApplicationProfile extends ApplicationProfile {

	private final static Map<String, Object> PRODUTOS_SEMPRE_LIBERADOS = new HashMap<String, Object>();

	public SWApplicationProfile() {
		loadProperties();
		setProfileID(SkConst.PID);
	}

	@Override
	public String getProfileId() {
		return SkConst.PID;
	}

	@Override
	public boolean isMeldariaW() {
		return true;
	}

	@Override
	public boolean isJivaW() {
		return false;
	}

	@Override
	public String getDescriptionModuleID() {
		return new StringBuilder(SkConst.MODULEID_SIGLA).append(SkConst.UNDERSCORE).append(getProfileId()).toString();
	}

	@Override
	public String getDescriptionOptID() {
		return new StringBuilder(SkConst.OPTID_SIGLA).append(SkConst.UNDERSCORE).append(getProfileId()).toString();
	}

	/**
	 * Without SAS every product is licensed. With SAS, entries in PRODUTOS_SEMPRE_LIBERADOS pass
	 * before the SAS licensed list is checked.
	 */
	@Override
	public boolean isSasLicensedProduct(String prod) {
		boolean sasIsPresent = MGEUtils.isSasPresent();
		if (!sasIsPresent) {
			return true;
		} else {
			if (PRODUTOS_SEMPRE_LIBERADOS.containsKey(prod)) {
				return true;
			} else {
				return SASComm.getLicensedProducts().containsKey(prod) ? true : false;
			}
		}
	}

	@Override
	public boolean isResourceIDAllowedWithoutProduct(String resourceID) {
		return true;
	}

	/**
	 * When SAS reports no licensed products, the flag last saved through MeldariaExpress decides.
	 * Otherwise the presence of product "30650" decides, and the flag is set or cleared to match,
	 * so it carries over to a later run where SAS reports nothing.
	 */
	@Override
	public boolean isMeldariaWExpress() {
		if (SASComm.getLicensedProducts().isEmpty()) {
			return MeldariaExpress.getInstance().isPresent();
		} else {
			if (SASComm.getLicensedProducts().containsKey("30650")) {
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
	}

	@Override
	public String getPkgRepositoryDefaultUrl() {
		return SkConst.REPO_SKW_URL;
	}

	@Override
	public String getIdLinha() {
		return SkConst.ID;
	}

}
