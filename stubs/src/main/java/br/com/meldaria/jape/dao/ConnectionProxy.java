/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.ConnectionProxy.
 */
package br.com.meldaria.jape.dao;

public class ConnectionProxy {
}
