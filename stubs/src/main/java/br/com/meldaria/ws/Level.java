// Replacement for br.com.meldaria.ws.Level (outside platform code), written from its callers.
package br.com.meldaria.ws;

/** Severity of a business message. */
public enum Level {
    ERROR, WARNING
}
