/*
 * Kinds of dependency one data unit field can have on another.
 */
package br.com.meldaria.modelcore.dataunit;

public enum DataUnitFieldDependencyType {
  SEARCHING, REQUIREMENT, VISIBILITY
}
