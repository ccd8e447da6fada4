// Stand-in for br.com.meldaria.skw.environment.pkgextension.SkWExtensionInstaller (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.pkgextension;

/**
 * Licence check of an add-on's application key: it always refuses.
 */
public class SkWExtensionInstaller {

	private SkWExtensionInstaller() {
	}

	/**
	 * @param messageHolder the caller's holder of the refusal message
	 * @return false: no add-on key is accepted in this build
	 */
	public static boolean verifyApkKey(String appKey, String addonId, Object messageHolder, ResponseGatewayAppkey gatewayAnswer) {
		return false;
	}
}
