// Replacement for br.com.meldaria.ws.al.DataDomainModel (outside platform code), written from its callers.
package br.com.meldaria.ws.al;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The data domains of the system, by name (a domain added again under the same name replaces the old one). */
public final class DataDomainModel {

    private static final DataDomainModel INSTANCE = new DataDomainModel();

    private final Map<String, Domain> domains = new LinkedHashMap<String, Domain>();

    private DataDomainModel() {
    }

    public static DataDomainModel getInstance() {
        return INSTANCE;
    }

    public synchronized void addDomain(Domain domain) {
        domains.put(domain.getName(), domain);
    }

    public synchronized Collection<Domain> getDomains() {
        return new ArrayList<Domain>(domains.values());
    }
}
