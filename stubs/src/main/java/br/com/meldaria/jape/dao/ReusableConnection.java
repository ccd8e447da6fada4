/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.ReusableConnection.
 */
package br.com.meldaria.jape.dao;

public class ReusableConnection {
}
