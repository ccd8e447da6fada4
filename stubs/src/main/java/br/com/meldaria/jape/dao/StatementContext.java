/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.StatementContext.
 */
package br.com.meldaria.jape.dao;

public class StatementContext {
}
