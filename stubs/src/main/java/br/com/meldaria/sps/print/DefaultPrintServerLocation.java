// Replacement for br.com.meldaria.sps.print.DefaultPrintServerLocation (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.print;

public class DefaultPrintServerLocation implements PrintServerLocation {

	private final String host;
	private final int port;

	public DefaultPrintServerLocation(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPrintServerUri() {
		return host + ":" + port;
	}

	public boolean isValid() {
		return host != null && !host.trim().isEmpty() && port > 0;
	}

	@Override
	public String toString() {
		return getPrintServerUri();
	}
}
