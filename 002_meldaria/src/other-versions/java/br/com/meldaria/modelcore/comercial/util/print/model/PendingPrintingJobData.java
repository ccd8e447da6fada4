/*
 * Groups, for one user code, the printer locations that user can reach and the printers that have
 * pending jobs. fill copies all three fields from another instance, and hasPendingPrinterName
 * tells callers whether anything is pending.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.print.PrinterLocation;

import java.math.BigDecimal;
import java.util.Collection;

public class PendingPrintingJobData {
	
	private BigDecimal codusu;
	private Collection<PrinterLocation> printerLocations;
	private Collection<PendingPrinter> pendingPrinterNames;

	public void fill(PendingPrintingJobData pendingPrintJobData) {
		// Copies references only, so both instances then share the same collections; a null
		// argument throws NullPointerException.
		setCodusu(pendingPrintJobData.getCodusu());
		setPrinterLocationsAccessibleToTheUser(pendingPrintJobData.getPrinterLocations());
		setPendingPrinterNames(pendingPrintJobData.getPendingPrinterNames());
	}

	public BigDecimal getCodusu() {
		return codusu;
	}

	public void setCodusu(BigDecimal codusu) {
		this.codusu = codusu;
	}

	public Collection<PrinterLocation> getPrinterLocations() {
		return printerLocations;
	}

	public void setPrinterLocationsAccessibleToTheUser(Collection<PrinterLocation> printerLocationsAccessibleToTheUser) {
		this.printerLocations = printerLocationsAccessibleToTheUser;
	}

	public Collection<PendingPrinter> getPendingPrinterNames() {
		return pendingPrinterNames;
	}

	public void setPendingPrinterNames(Collection<PendingPrinter> pendingPrinterNames) {
		this.pendingPrinterNames = pendingPrinterNames;
	}

	@Override
	public String toString() {
		return "PendingPrintJobData [codusu=" + codusu + ", printerLocationsAccessibleToTheUser="
				+ printerLocations + ", pendingPrinterNames=" + pendingPrinterNames + "]";
	}
	
	public boolean hasPendingPrinterName() {
		// False for both a null and an empty collection, so callers need no separate null check.
		return pendingPrinterNames != null && !pendingPrinterNames.isEmpty();
	}

}
