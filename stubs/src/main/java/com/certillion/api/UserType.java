// Stand-in for com.certillion.api.UserType (client type of a remote signing service, not served by any registry).
package com.certillion.api;

public class UserType {

	private String identifier;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

}
