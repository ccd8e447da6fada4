/*
 * Exposes an operation's type string and a map of string properties.
 */
package br.com.meldaria.modelcore.telemetry;

import java.util.Map;

public interface MonitoredOperation {

	String getType();
	
	Map<String, String> getOpProperty();
}
