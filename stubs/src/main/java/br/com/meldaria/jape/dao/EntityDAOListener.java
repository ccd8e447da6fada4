/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.EntityDAOListener.
 */
package br.com.meldaria.jape.dao;

public interface EntityDAOListener {
}
