/*
 * Pairs a local printer name with the PrinterLocation it maps to; both values are set only in the
 * constructor and have no setters, so a mapping stays fixed after creation.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.print.PrinterLocation;

public class PrinterLocationMapping {

	private String localPrinterName;
	private PrinterLocation printerLocation;

	public PrinterLocationMapping(String localPrinterName, PrinterLocation printerLocation) {
		this.localPrinterName = localPrinterName;
		this.printerLocation = printerLocation;
	}

	public String getLocalPrinterName() {
		return localPrinterName;
	}

	public PrinterLocation getPrinterLocation() {
		return printerLocation;
	}

	@Override
	public String toString() {
		return "PrinterLocationMapping [localPrinterName=" + localPrinterName + ", printerLocation=" + printerLocation
				+ "]";
	}

}
