/*
 * Empty class with no fields or methods.
 */
package br.com.meldaria.modelcore.process.telemetry;

public class TelemetryProcessEventAttribute {
	
}
