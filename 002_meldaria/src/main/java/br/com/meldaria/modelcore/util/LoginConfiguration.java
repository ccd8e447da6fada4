/*
 * Holds the login settings kept as JSON in the mge.config.login parameter, which Gson parses into
 * the three fields by matching names, and reports which login option is selected.
 */
package br.com.meldaria.modelcore.util;

import com.google.gson.Gson;

public class LoginConfiguration {
    private String valueOptionLogin;
    private String caminhoServidorLdap;
    private String grupoRedePadrao;
    
    public String getValueOptionLogin() {
        return valueOptionLogin;
    }
    public void setValueOptionLogin(String valueOptionLogin) {
        this.valueOptionLogin = valueOptionLogin;
    }
    public String getCaminhoServidorLdap() {
        return caminhoServidorLdap;
    }
    public void setCaminhoServidorLdap(String caminhoServidorLdap) {
        this.caminhoServidorLdap = caminhoServidorLdap;
    }
    public String getGrupoRedePadrao() {
        return grupoRedePadrao;
    }
    public void setGrupoRedePadrao(String grupoRedePadrao) {
        this.grupoRedePadrao = grupoRedePadrao;
    }
    
    public boolean isSingleSingOn() {
        // Compares the stored option with the enum's number as text, e.g. a stored "2" gives true
        // here; a null option throws NullPointerException.
        return valueOptionLogin.equalsIgnoreCase(Integer.toString(LoginOption.LOGIN_UNICO.value));
    }
    
    public boolean isLoginLdap() {
        return valueOptionLogin.equalsIgnoreCase(Integer.toString(LoginOption.LOGIN_LDAP.value));
    }
    
    public static LoginConfiguration fromJSON(String json) {
        Gson gson = new Gson();
        // A null parameter yields a null configuration, so callers of getConfiguration must check
        // for null before calling the is methods.
        if(json != null) {
            return gson.fromJson(json, LoginConfiguration.class);            
        }
        return null;
    }
    
    public static LoginConfiguration getConfiguration() throws Exception {
        String configurationLogin = MGECoreParameter.getParameterAsString("mge.config.login");
        return fromJSON(configurationLogin);
    }
    
}
