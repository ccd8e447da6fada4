// Replacement for br.com.meldaria.sps.enumeration.JobStatus (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.enumeration;

/**
 * The state of a print job at the print service.
 */
public enum JobStatus {
	WAITING, SENDING, READY, PRINTING, DONE, CANCELED, ERROR, REQUIRE_ATTENTION, UNKNOWN
}
