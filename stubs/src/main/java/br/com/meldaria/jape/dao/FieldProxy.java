/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.FieldProxy.
 */
package br.com.meldaria.jape.dao;

public class FieldProxy {
}
