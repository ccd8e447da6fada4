// Replacement for br.com.meldaria.sps.print.PrinterLocation (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.print;

/**
 * Where a printer is: the print server (host and port) and the printer's name there.
 */
public interface PrinterLocation {

	String getHost();

	int getPort();

	String getPrinterName();

	/** "host:port/printerName". */
	String getPrinterUri();

	/** "host:port". */
	String getPrintServerUri();

	boolean isValid();

	boolean requiresAuthorization();
}
