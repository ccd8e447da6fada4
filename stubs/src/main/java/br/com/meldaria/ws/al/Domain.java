// Replacement for br.com.meldaria.ws.al.Domain (outside platform code), written from its callers.
package br.com.meldaria.ws.al;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A data domain: the tables that belong together and the resources (screens) that give access to them. */
public class Domain {

    private String name;
    private final Set<String> tables = new LinkedHashSet<String>();
    private final List<Resource> resources = new ArrayList<Resource>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addTable(String table) {
        if (table != null) {
            tables.add(table.toUpperCase());
        }
    }

    public Set<String> getTables() {
        return tables;
    }

    public void addResource(Resource resource) {
        resources.add(resource);
    }

    public List<Resource> getResources() {
        return resources;
    }
}
