/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.DBEncoder.
 */
package br.com.meldaria.jape.dao;

public class DBEncoder {
}
