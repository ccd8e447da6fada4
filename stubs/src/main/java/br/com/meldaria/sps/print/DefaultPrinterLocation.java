// Replacement for br.com.meldaria.sps.print.DefaultPrinterLocation (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.print;

/**
 * A printer at a print server; the host "LOCAL" is this machine's printers.
 */
public class DefaultPrinterLocation implements PrinterLocation {

	private final String host;
	private final int port;
	private final String printerName;

	public DefaultPrinterLocation(String host, int port, String printerName) {
		this.host = host;
		this.port = port;
		this.printerName = printerName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPrinterName() {
		return printerName;
	}

	public String getPrinterUri() {
		return getPrintServerUri() + "/" + printerName;
	}

	public String getPrintServerUri() {
		return host + ":" + port;
	}

	public boolean isValid() {
		boolean local = "LOCAL".equalsIgnoreCase(host);
		return host != null && !host.trim().isEmpty() && printerName != null && !printerName.trim().isEmpty() && (local || port > 0);
	}

	public boolean requiresAuthorization() {
		return false;
	}

	@Override
	public String toString() {
		return getPrinterUri();
	}
}
