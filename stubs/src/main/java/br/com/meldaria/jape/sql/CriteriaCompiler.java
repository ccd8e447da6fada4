/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.CriteriaCompiler.
 */
package br.com.meldaria.jape.sql;

public class CriteriaCompiler {
}
