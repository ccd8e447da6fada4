/*
 * Holds string constants for calls to the package repository: the endpoint paths, the query
 * parameter names, a module type value and two module names.
 */
package br.com.meldaria.modelcore.module;

/**
 * Constantes para interação com o Repositório de Pacotes (PKG)
 */
public class PackageRepositoryConstants {
	
	public static final String MODULE_UPDATE_ENDPOINT_URI = "/api/v1/version/update";
	public static final String MODULE_LIST_ENDPOINT = "/api/v1/package/modules";

	/**
	 * Query parameter names go with the endpoint paths above.
	 */
	public static final String PARAM_MODULE_TYPES = "types";
	public static final String PARAM_ONLY_PUBLIC = "onlyPublic";

	public static final String MODULE_TYPE_BFF = "bff";

	public final static String MGEFIN_BFF_MODULE_NAME = "mgefin-bff";
	public final static String CORE_MODULE_NAME = "mge";
}
