// Stand-in for br.com.meldaria.sascomm.SASComm, the client of the maker's licence server (SAS). No licence
// server is reachable from here: the connection is never made, no product, company or resource is licensed,
// and every licence check refuses.
package br.com.meldaria.sascomm;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import console.ServerInfo;

public final class SASComm {

    /** Oldest licence server version the code works with. */
    public static final String SAS_REQUIRED_VERSION = "3.0";

    /** Told when the licences change (never, with this stand-in). */
    public interface SASLicenseUpdatedListener {
        void licenseUpdated() throws Exception;
    }

    /** Who the licence belongs to. */
    public static class PatternInfo {
        private final String clientId;
        private final String clientName;

        public PatternInfo(String clientId, String clientName) {
            this.clientId = clientId;
            this.clientName = clientName;
        }

        public String getClientId() {
            return clientId;
        }

        public String getClientName() {
            return clientName;
        }
    }

    private static volatile SASLicenseUpdatedListener licenseListener;
    private static volatile String skwVersion;

    private SASComm() {
    }

    public static boolean isConnectionOK() {
        return false;
    }

    public static boolean isHubConnection() {
        return false;
    }

    /** Connection status code; null while no licence server answered. */
    public static Integer getStatus() {
        return null;
    }

    /** Time since the last answer of the licence server. */
    public static String getElapsedTime() {
        return "sem conexão com o servidor de licenças";
    }

    /** Id of this installation at the licence server; null while not connected. */
    public static String getId() {
        return null;
    }

    /** Licence owner; null while not connected. */
    public static PatternInfo getPatternInfo() {
        return null;
    }

    public static ServerInfo getServerInfo() {
        throw new IllegalStateException("Sem conexão com o servidor de licenças (SAS).");
    }

    /** Licensed products by code: none. */
    public static <V> Map<String, V> getLicensedProducts() {
        return Collections.emptyMap();
    }

    /** Licensed CNPJ/CPF of companies: none. */
    public static Set<BigDecimal> getLicensedCnpjCpf() {
        return Collections.emptySet();
    }

    /** Licences of a resource: none (null). */
    public static Integer getLicensesByResource(Integer resource) {
        return null;
    }

    /** Expiry date by product; null, as the licences cannot be read. */
    public static Map<String, Date> getExpireDates() {
        return null;
    }

    public static boolean validaLicencaEmpresa() {
        return false;
    }

    public static boolean isSASDesatualizado() {
        return false;
    }

    public static boolean isControlledByProcedures() {
        return false;
    }

    public static boolean isControlledByPack() {
        return false;
    }

    public static Integer getContractVersion() {
        return null;
    }

    /** Licensed procedures (JSON); none. */
    public static String getProcedures() {
        return null;
    }

    public static Collection<Integer> getLicensePacks() {
        return Collections.emptyList();
    }

    /** Modules registered at the licence server: none. */
    public static int getQtdRegisteredModules() {
        return 0;
    }

    public static void setSASLicenseUpdatedListener(SASLicenseUpdatedListener listener) {
        licenseListener = listener;
    }

    public static SASLicenseUpdatedListener getSASLicenseUpdatedListener() {
        return licenseListener;
    }

    public static void setSkwVersion(String version) {
        skwVersion = version;
    }

    public static String getSkwVersion() {
        return skwVersion;
    }

    /**
     * Switches the link to the licence server on or off. No licence server is reachable: switching it on is
     * refused; switched off, there is no connection to close.
     */
    public static void setup(boolean online) {
        if (online) {
            throw new IllegalStateException("Sem conexão com o servidor de licenças (SAS).");
        }
    }

    /** Tells the licence server a resource was closed (nothing to tell, with no connection). */
    public static void resourceClosed(String resourceId, String sessionId) {
        // no licence server: no licence is held for the resource
    }
}
