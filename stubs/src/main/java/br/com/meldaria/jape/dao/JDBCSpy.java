/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.JDBCSpy.
 */
package br.com.meldaria.jape.dao;

public class JDBCSpy {
}
