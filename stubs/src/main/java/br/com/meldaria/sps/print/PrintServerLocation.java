// Replacement for br.com.meldaria.sps.print.PrintServerLocation (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.print;

/**
 * Where a print server is.
 */
public interface PrintServerLocation {

	String getHost();

	int getPort();

	/** "host:port". */
	String getPrintServerUri();

	boolean isValid();
}
