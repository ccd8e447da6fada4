/*
 * Broad value categories a data unit field can hold.
 */
package br.com.meldaria.modelcore.dataunit;

public enum DataUnitDataType {
    NUMBER,
    DATE,
    TEXT,
    BOOLEAN,
    BINARY,
    OBJECT;
}
