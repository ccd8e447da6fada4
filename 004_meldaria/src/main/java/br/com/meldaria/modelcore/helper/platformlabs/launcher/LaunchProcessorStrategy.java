/*
 * Enum whose only constant, REACT_APP, names a launch processing strategy.
 */
package br.com.meldaria.modelcore.helper.platformlabs.launcher;

public enum LaunchProcessorStrategy {
    REACT_APP
}
