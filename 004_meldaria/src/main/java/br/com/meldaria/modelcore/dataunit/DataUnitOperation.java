/*
 * Write operations a data unit can perform on its records.
 */
package br.com.meldaria.modelcore.dataunit;

public enum DataUnitOperation {
    INSERT, UPDATE, DELETE, COPY
}
