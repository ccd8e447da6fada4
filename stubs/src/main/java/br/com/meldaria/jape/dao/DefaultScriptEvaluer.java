/*
 * Replacement for the persistence layer class br.com.meldaria.jape.dao.DefaultScriptEvaluer.
 */
package br.com.meldaria.jape.dao;

public class DefaultScriptEvaluer {
}
