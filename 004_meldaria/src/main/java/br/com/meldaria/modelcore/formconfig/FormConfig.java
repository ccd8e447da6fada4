package br.com.meldaria.modelcore.formconfig;

import java.math.BigDecimal;

/**
 * A form configuration the user can choose: its name, the resource key, where it comes from
 * (default or the user's own) and the user it belongs to.
 */
public class FormConfig {

	private String name;
	private String key;
	private UserConfigType origin;
	private BigDecimal userID;

	public void setName(String name) {
		this.name = name;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setOrigin(UserConfigType origin) {
		this.origin = origin;
	}

	public void setUserID(BigDecimal userID) {
		this.userID = userID;
	}
}
