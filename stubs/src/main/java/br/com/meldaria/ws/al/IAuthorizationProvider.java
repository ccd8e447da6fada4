// Replacement for br.com.meldaria.ws.al.IAuthorizationProvider (outside platform code), written from its callers.
package br.com.meldaria.ws.al;

import java.util.Collection;

/** Decides whether the current user may use resources, and whether products are licensed. */
public interface IAuthorizationProvider {

    boolean isAuthorized(Collection<Resource> resources) throws Exception;

    boolean isLicensedProduct(Collection<String> productNames);
}
