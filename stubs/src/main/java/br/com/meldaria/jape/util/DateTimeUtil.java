/*
 * Replacement for the persistence layer class br.com.meldaria.jape.util.DateTimeUtil.
 */
package br.com.meldaria.jape.util;

public class DateTimeUtil {
}
