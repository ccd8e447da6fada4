/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.ReferenceProxy.
 */
package br.com.meldaria.jape.dao;

public class ReferenceProxy {
}
