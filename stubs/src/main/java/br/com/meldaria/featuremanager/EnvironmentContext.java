// Stand-in for br.com.meldaria.featuremanager.EnvironmentContext, what the maker's remote configuration service
// is told about the installation and the user (see library.featurelock.FeatureLockService).
package br.com.meldaria.featuremanager;

public class EnvironmentContext {

    private final String userID;
    private final String userName;
    private final String partnerName;
    private final String sysVersion;
    private final String moduleVersion;
    private final String clientGaId;

    public EnvironmentContext(String userID, String userName, String partnerName, String sysVersion,
            String moduleVersion, String clientGaId) {
        this.userID = userID;
        this.userName = userName;
        this.partnerName = partnerName;
        this.sysVersion = sysVersion;
        this.moduleVersion = moduleVersion;
        this.clientGaId = clientGaId;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public String getClientGaId() {
        return clientGaId;
    }
}
