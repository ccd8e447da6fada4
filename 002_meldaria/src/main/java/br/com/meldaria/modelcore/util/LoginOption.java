/*
 * Login options, each with the number LoginConfiguration compares its stored option against.
 */
package br.com.meldaria.modelcore.util;

public enum LoginOption {
    PADRAO (0),
    LOGIN_LDAP (1),
    LOGIN_UNICO (2);
    
    public int value;
    
    LoginOption(int value) {
        this.value = value;
    }
}
