/*
 * Callback that NotifyExecution invokes with a type label and a telemetry object.
 */
package br.com.meldaria.modelcore.telemetry;

public interface INotifyExecution {

    void notify(String type, Object telemetry);
}
