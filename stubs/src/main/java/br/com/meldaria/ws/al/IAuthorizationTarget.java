// Replacement for br.com.meldaria.ws.al.IAuthorizationTarget (outside platform code), written from its callers.
package br.com.meldaria.ws.al;

import java.util.List;

import br.com.meldaria.ws.ServiceContext;

/** A service whose call requires access to the resources it lists for the call. */
public interface IAuthorizationTarget {

    List<Resource> getResourceList(ServiceContext ctx);
}
