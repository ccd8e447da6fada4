/*
 * Lazily creates one shared profile by reflection, trying the SW class first and then the JW
 * class, and throws IllegalStateException if neither can be instantiated.
 */
package br.com.meldaria.modelcore.profile;

public class ApplicationProfileManager {

	private static ApplicationProfile instance;
	
	public static ApplicationProfile getInstance() {
		if (instance == null) {
			try {
				instance = (ApplicationProfile) Class.forName("br.com.meldaria.modelcore.profile.SWApplicationProfile").newInstance(); // SW
			} catch (Exception e) {
				try {
					instance = (ApplicationProfile) Class.forName("br.com.meldaria.modelcore.profile.JWApplicationProfile").newInstance(); // JW
				} catch(Exception ee) {
					throw new IllegalStateException(ee);
				}
			}
		}
		return instance;
	}

}
