/*
 * Extends DefaultPrinterLocation with a stored authorization flag. The host name LOCAL, compared
 * case-insensitively, is treated as local printing, which changes both the authorization and the
 * validity rules.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.print.DefaultPrinterLocation;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.StringUtils;

public class SubstitutePrinterLocation extends DefaultPrinterLocation {

	private boolean requiresAuthorization;
	
	public SubstitutePrinterLocation(String host, int port, String printerName, boolean requiresAuthorization) {
		super(host, port, printerName);
		this.requiresAuthorization = requiresAuthorization;
	}
	
	/**
	 * Copies host, port and printer name out of the given location at construction, so later
	 * changes to that object are not seen here.
	 */
	public SubstitutePrinterLocation(PrinterLocation printerLocation, boolean requiresAuthorization) {
		super(printerLocation.getHost(), printerLocation.getPort(), printerLocation.getPrinterName());
		this.requiresAuthorization = requiresAuthorization;
	}
	
	@Override
	public boolean requiresAuthorization() {
		// Local printing never requires authorization
		boolean isLocalPrint = "LOCAL".equalsIgnoreCase(this.getHost());
		if (isLocalPrint) {
			return false;
		} else {
			return requiresAuthorization;
		}
	}
	
	@Override
	public boolean isValid() {
		boolean validHost = !StringUtils.isEmpty(getHost());
		boolean validPrinterName = !StringUtils.isEmpty(getPrinterName());
		// A LOCAL host passes with any port, even 0, while other hosts need a port above zero.
		// Host and printer name must be non-empty in both cases.
		boolean validPort = "LOCAL".equalsIgnoreCase(this.getHost()) || getPort() > 0;
		if (validHost && validPrinterName && validPort) {
			return true;
		} else {
			return false;
		}
	}

	
}
