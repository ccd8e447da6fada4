/*
 * Associates each service environment code with the path prefixes of its asynchronous and
 * synchronous NFS-e services, each prefix ending in a slash.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums;

public enum TipoAmbienteMsNFSeEnum {
    PRODUCAO(0, "nfse-async-service/", "nfse-sync-service/"),
    HOMOLOGACAO(1, "nfse-async-service-hom/", "nfse-sync-service-hom/"),
    DESENVOLVIMENTO(2, "nfse-async-service-dev/", "nfse-sync-service-dev/");

    private int tpAmb;
    private String appNameAsync;
    private String appNameSync;

    TipoAmbienteMsNFSeEnum(int tpAmb, String appNameAsync, String appNameSync) {
        this.tpAmb = tpAmb;
        this.appNameAsync = appNameAsync;
        this.appNameSync = appNameSync;
    }

    /**
     * Scans the constants in order and falls back to PRODUCAO for any unmatched code, so 5 or -1
     * yield the production paths; here production is code 0, whereas AmbienteEnum uses "1" for
     * production.
     */
    public static TipoAmbienteMsNFSeEnum findByTpAmb(int tpAmb){
        for (TipoAmbienteMsNFSeEnum tipoAmbiente : values()) {
            if(tipoAmbiente.tpAmb==tpAmb){
                return tipoAmbiente;
            }
        }

        return PRODUCAO;
    }

    public int getTpAmb() {
        return tpAmb;
    }

    public String getAppNameAsync(){
        return appNameAsync;
    }

    public String getAppNameSync(){
        return appNameSync;
    }
}
