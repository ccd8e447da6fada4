// Stand-in for console.ServerInfo (server and licence information of the maker's console, not served by any registry).
package console;

import license.LicenseResumeInfo;

public class ServerInfo {

	private final LicenseResumeInfo licenses;

	/**
	 * @param licenses the licence summary, or null when this server holds no licence.
	 */
	public ServerInfo(LicenseResumeInfo licenses) {
		this.licenses = licenses;
	}

	/**
	 * The licence summary; with no licence, an IllegalStateException (callers catch it).
	 */
	public LicenseResumeInfo getLicenses() {
		if (licenses == null) {
			throw new IllegalStateException("No licence is installed on this server");
		}
		return licenses;
	}
}
