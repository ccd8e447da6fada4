/*
 * Chooses the management alerts component URL once, when the class loads, from a system property,
 * and reads an on/off flag for the feature from the core parameters.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.util.MGECoreParameter;

public class ManagementAlertsHelper {

    private static String MANAGEMENT_ALERTS_COMPONENT_URL = "https://management-alerts-component.example";
    private static String DEV_MANAGEMENT_ALERTS_COMPONENT_URL = "https://management-alerts-component-dev.example";

    static {
        String environment = System.getProperty("management.alerts.environment", "prod");
        if ("dev".equalsIgnoreCase(environment)) {
            MANAGEMENT_ALERTS_COMPONENT_URL = DEV_MANAGEMENT_ALERTS_COMPONENT_URL;
        } else if ("local".equalsIgnoreCase(environment)) {
            MANAGEMENT_ALERTS_COMPONENT_URL = "http://localhost:3000";
        }
    }

    public static boolean isManagementAlertsEnabled() throws Exception {
        // The parameter is cast to Boolean and unboxed, so a missing (null) parameter throws
        // NullPointerException instead of returning false.
        return (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.managementAlerts");
    }

    public static String getManagementAlertsComponentUrl() {
        return MANAGEMENT_ALERTS_COMPONENT_URL;
    }

}
