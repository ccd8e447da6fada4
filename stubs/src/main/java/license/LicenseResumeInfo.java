// Stand-in for license.LicenseResumeInfo (licence summary of the maker's licence server, not served by any registry).
// It only carries what the licence server stand-in hands out; it grants nothing.
package license;

public class LicenseResumeInfo {

	private final String clientID;
	private final String clientName;

	public LicenseResumeInfo(String clientID, String clientName) {
		this.clientID = clientID;
		this.clientName = clientName;
	}

	public String getClientID() {
		return clientID;
	}

	public String getClientName() {
		return clientName;
	}
}
