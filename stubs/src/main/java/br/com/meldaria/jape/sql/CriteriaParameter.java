/*
 * Replacement for the persistence layer class br.com.meldaria.jape.sql.CriteriaParameter.
 */
package br.com.meldaria.jape.sql;

public class CriteriaParameter {
}
