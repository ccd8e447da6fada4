/*
 * Immutable launcher entry that links its own id to a dashboard id and carries a resource
 * identifier and a title. Every value is stored exactly as passed, nulls included.
 */
package br.com.meldaria.modelcore.bia.model;

import java.math.BigDecimal;

public class BiaLauncher {

    private final BigDecimal id;
    private final BigDecimal dashboardId;
    private final String resourceId;
    private final String title;

    public BiaLauncher(BigDecimal id, BigDecimal dashboardId, String resourceId, String title) {
        this.id = id;
        this.dashboardId = dashboardId;
        this.resourceId = resourceId;
        this.title = title;
    }

    public BigDecimal getId() {
        return id;
    }

    public BigDecimal getDashboardId() {
        return dashboardId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getTitle() {
        return title;
    }

}
