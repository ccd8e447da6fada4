/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.BSHScriptedMethod.
 */
package br.com.meldaria.jape.dao;

public class BSHScriptedMethod {
}
