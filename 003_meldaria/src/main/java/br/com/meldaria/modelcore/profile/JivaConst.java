/*
 * Names and values for the JivaW profile: the XML file and its element and attribute names for
 * resource ids usable without a product, and the profile id, line id and prefixes joined into
 * module and option descriptions.
 */
package br.com.meldaria.modelcore.profile;

public interface JivaConst {

	// Constantes para definir quais recursos serão criados com e sem produto.
	public final static String JIVAW_RESOURCE_SEM_PRODUTO_XML = "resourceIDsJivaWSemProduto.xml";

	public static final String REPOSITORIO_JIVA_URL = "http://downloads.product-a.example/updates-a/";

	public final static String ID_ELEM = "id";

	public final static String RESOURCE_ELEM = "resource";

	public static final String PID = "J1WE9N";
	
	public static final String MODULEID_SIGLA = "MI";

	public final static String OPTID_SIGLA = "OI";

	public final static String ID = "JV";
	
	public final static String UNDERSCORE = "_";

}
