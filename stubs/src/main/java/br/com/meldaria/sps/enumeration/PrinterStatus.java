// Replacement for br.com.meldaria.sps.enumeration.PrinterStatus (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.enumeration;

public enum PrinterStatus {
	ONLINE, OFFLINE, UNKNOWN
}
