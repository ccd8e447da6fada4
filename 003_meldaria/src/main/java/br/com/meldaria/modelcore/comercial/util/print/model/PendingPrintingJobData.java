/*
 * Holds a user's codusu value, the printer locations reachable for that user, and the printers
 * that still have pending jobs; fill copies all three from another instance, and
 * hasPendingPrinterName reports whether any pending printer entry exists.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.print.PrinterLocation;

import java.math.BigDecimal;
import java.util.Collection;

public class PendingPrintingJobData {

	private BigDecimal codusu;
	private Collection<PrinterLocation> printerLocations;
	private Collection<PendingPrinter> pendingPrinterNames;

	/**
	 * Assigns the source's collections by reference rather than copying them, so later changes to
	 * a collection show in both instances; a null argument throws NullPointerException.
	 */
	public void fill( PendingPrintingJobData pendingPrintJobData ) {
		this.setCodusu( pendingPrintJobData.getCodusu() );
		this.setPrinterLocationsAccessibleToTheUser( pendingPrintJobData.getPrinterLocations() );
		this.setPendingPrinterNames( pendingPrintJobData.getPendingPrinterNames() );
	}

	public BigDecimal getCodusu() {
		return codusu;
	}

	public void setCodusu( BigDecimal codusu ) {
		this.codusu = codusu;
	}

	public Collection<PrinterLocation> getPrinterLocations() {
		return printerLocations;
	}

	/**
	 * The setter's name differs from the field and getter, but it stores into printerLocations,
	 * which getPrinterLocations returns.
	 */
	public void setPrinterLocationsAccessibleToTheUser( Collection<PrinterLocation> printerLocationsAccessibleToTheUser ) {
		this.printerLocations = printerLocationsAccessibleToTheUser;
	}

	public Collection<PendingPrinter> getPendingPrinterNames() {
		return pendingPrinterNames;
	}

	public void setPendingPrinterNames( Collection<PendingPrinter> pendingPrinterNames ) {
		this.pendingPrinterNames = pendingPrinterNames;
	}

	@Override
	public String toString() {
		return "PendingPrintJobData [codusu=" + codusu + ", printerLocationsAccessibleToTheUser=" + printerLocations + ", pendingPrinterNames=" + pendingPrinterNames + "]";
	}

	/**
	 * Null and empty collections both give false; one or more entries give true.
	 */
	public boolean hasPendingPrinterName() {
		if (this.pendingPrinterNames != null && !this.pendingPrinterNames.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

}
