/*
 * Ascending or descending sort direction for data unit ordering.
 */
package br.com.meldaria.modelcore.dataunit;

public enum DataUnitSortMode {
    ASC, DESC
}
