/*
 * Associates each web component environment code with an application path prefix and the full
 * address of its NFS-e web component script; findByTpAmb resolves a code to its constant.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums;

public enum TipoAmbienteWcNFSeEnum {
    PRODUCAO(0, "fiscal-webcomponents-production/", "https://storage.example/fiscal-webcomponents-production/nfse/nfse-webcomponent.js"),
    HOMOLOGACAO(1, "fiscal-webcomponents-staging/", "https://storage.example/fiscal-webcomponents-staging/nfse/nfse-webcomponent.js"),
    DESENVOLVIMENTO(2, "fiscal-webcomponents-develop/", "https://storage.example/fiscal-webcomponents-develop/nfse/nfse-webcomponent.js");

    private int tpAmb;
    private String appName;
    private String urlScripts;

    TipoAmbienteWcNFSeEnum(int tpAmb, String appName, String urlScripts) {
        this.tpAmb = tpAmb;
        this.appName = appName;
        this.urlScripts = urlScripts;
    }

    /**
     * An unmatched code, for example 3, returns PRODUCAO rather than null, so callers always get a
     * script address; codes 0, 1 and 2 select the production, staging and develop entries.
     */
    public static TipoAmbienteWcNFSeEnum findByTpAmb(int tpAmb){
        for (TipoAmbienteWcNFSeEnum tipoAmbiente : values()) {
            if(tipoAmbiente.tpAmb==tpAmb){
                return tipoAmbiente;
            }
        }

        return PRODUCAO;
    }

    public int getTpAmb() {
        return tpAmb;
    }

    public String getAppName(){
        return appName;
    }

    public String getUrlScripts(){
        return urlScripts;
    }
}
