/*
 * Replacement for the persistence layer class br.com.meldaria.jape.ejbcontainer.SessionManager.
 */
package br.com.meldaria.jape.ejbcontainer;

public class SessionManager {
}
