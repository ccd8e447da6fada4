/*
 * Immutable launcher entry holding its own id, a dashboard id, a resource id and a title. All four
 * are set in the constructor and read through getters. Lists of these travel in
 * BiaAuthorizedInformationDto.
 */
package br.com.meldaria.modelcore.bia.v3.model;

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
