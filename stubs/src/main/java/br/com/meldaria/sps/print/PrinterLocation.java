// Replacement for br.com.meldaria.sps.print.PrinterLocation (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.print;

/**
 * Where a printer is: its print server (host and port) and the printer's name there.
 */
public interface PrinterLocation extends PrintServerLocation {

	String getPrinterName();

	/** "host:port/printerName". */
	String getPrinterUri();

	boolean requiresAuthorization();
}
