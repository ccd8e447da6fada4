/*
 * Describes one printer with waiting print jobs: its original name, how many jobs wait, and their
 * DocType; PendingPrintingJobData holds a collection of these.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.enumeration.DocType;

public class PendingPrinter {

	private String originalPrinterName;
	/**
	 * Stays 0 until setPrintJobCount is called.
	 */
	private long printJobCount;
	private DocType docType;

	public String getOriginalPrinterName() {
		return originalPrinterName;
	}

	public void setOriginalPrinterName( String originalPrinterName ) {
		this.originalPrinterName = originalPrinterName;
	}

	public long getPrintJobCount() {
		return printJobCount;
	}

	public void setPrintJobCount( long printJobCount ) {
		this.printJobCount = printJobCount;
	}

	public DocType getDocType() {
		return docType;
	}

	public void setDocType( DocType docType ) {
		this.docType = docType;
	}

	@Override
	public String toString() {
		return "PendingPrinter [originalPrinterName=" + originalPrinterName + ", printJobCount=" + printJobCount + ", docType=" + docType + "]";
	}

}
