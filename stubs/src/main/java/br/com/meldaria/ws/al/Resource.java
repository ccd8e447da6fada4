// Replacement for br.com.meldaria.ws.al.Resource (outside platform code), written from its callers.
package br.com.meldaria.ws.al;

import java.io.Serializable;

/** A resource the authorization layer checks: its name, the resource it requires and the service it requires. */
public class Resource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String require;
    private final String requireService;

    public Resource(String name, String require, String requireService) {
        this.name = name;
        this.require = require;
        this.requireService = requireService;
    }

    public String getName() {
        return name;
    }

    public String getRequire() {
        return require;
    }

    public String getRequireService() {
        return requireService;
    }

    @Override
    public String toString() {
        return name;
    }
}
