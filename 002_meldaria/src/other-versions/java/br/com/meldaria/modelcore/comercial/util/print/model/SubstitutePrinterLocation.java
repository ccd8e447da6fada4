/*
 * A DefaultPrinterLocation that carries its own authorization flag, built either from raw host,
 * port and name or from another PrinterLocation. A host equal to LOCAL, ignoring case, marks local
 * printing.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.print.DefaultPrinterLocation;
import br.com.meldaria.sps.print.PrinterLocation;

import com.meldaria.util.StringUtils;

public class SubstitutePrinterLocation extends DefaultPrinterLocation{

	private boolean requiresAuthorization;

	public SubstitutePrinterLocation(String host, int port, String printerName, boolean requiresAuthorization) {
		super(host, port, printerName);
		this.requiresAuthorization = requiresAuthorization;
	}

	/**
	 * Only host, port and name are taken from the given location; its own requiresAuthorization is
	 * replaced by the flag passed in.
	 */
	public SubstitutePrinterLocation(PrinterLocation printerLocation, boolean requiresAuthorization) {
		super(printerLocation.getHost(), printerLocation.getPort(), printerLocation.getPrinterName());
		this.requiresAuthorization = requiresAuthorization;
	}

	@Override
	public boolean requiresAuthorization() {
		// Calling equalsIgnoreCase on the literal keeps a null host from throwing; null is treated
		// as not local.
		boolean isLocalPrint = "LOCAL".equalsIgnoreCase(getHost());
		if (isLocalPrint) {
			return false;
		}
		return requiresAuthorization;
	}
	
	@Override
	public boolean isValid() {
		boolean validHost = !StringUtils.isEmpty(getHost());
		boolean validPrinterName = !StringUtils.isEmpty(getPrinterName());
		// Host local with port 0 is valid; host h with port 0 is not.
		boolean validPort = "LOCAL".equalsIgnoreCase(getHost()) || getPort() > 0;

		return validHost && validPrinterName && validPort;
	}
}
