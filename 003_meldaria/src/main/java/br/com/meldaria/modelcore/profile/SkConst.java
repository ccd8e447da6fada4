/*
 * Values for the profile with line id SK: the profile id, the repository address, and the prefixes
 * and separator joined into module and option descriptions.
 */
package br.com.meldaria.modelcore.profile;

public interface SkConst {

	public final static String UNDERSCORE = "_";

	public final static String REPO_SKW_URL = "http://downloads.product-b.example/updates-b/";
	
	public static final String PID = "S4W8LB";
	
	public final static String MODULEID_SIGLA = "MI";
	
	public final static String OPTID_SIGLA = "OI";

	public final static String ID = "SK";

}
