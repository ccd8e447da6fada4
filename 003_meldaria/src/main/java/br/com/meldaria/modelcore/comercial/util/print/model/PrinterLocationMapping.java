/*
 * Pairs a local printer name with the PrinterLocation it refers to. Both values are set once by
 * the constructor and are only read back afterwards, or printed by toString.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.print.PrinterLocation;

public class PrinterLocationMapping {

	private String localPrinterName;
	private PrinterLocation printerLocation;
	
	/**
	 * Neither argument is checked, so null values are stored as given.
	 */
	public PrinterLocationMapping(String localPrinterName, PrinterLocation printerLocation) {
		super();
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
		return new StringBuilder("PrinterLocationMapping [localPrinterName=").append(localPrinterName)
				.append(", printerLocation=").append(printerLocation).append("]").toString();
	}
	
}
