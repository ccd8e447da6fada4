// Replacement for br.com.meldaria.util.troubleshooting.TSLevel (outside platform code), written from its callers.
package br.com.meldaria.util.troubleshooting;

/** Severity of a registered error. */
public enum TSLevel {
    ERROR, WARNING
}
