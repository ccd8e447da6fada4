// Replacement for br.com.meldaria.sps.print.PrintRequestData (the maker's print-service library, not served by any registry).
package br.com.meldaria.sps.print;

import java.math.BigDecimal;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

/**
 * A document to print: its bytes and form, where, how many copies, and for whom.
 */
public class PrintRequestData {

	private PrinterLocation printerLocation;
	private byte[] document;
	private DocTaste docTaste;
	private DocType docType;
	private String jobDescription;
	private int copies = 1;
	private BigDecimal userId;
	private String userName;

	public PrintRequestData() {
	}

	public PrinterLocation getPrinterLocation() {
		return printerLocation;
	}

	public void setPrinterLocation(PrinterLocation printerLocation) {
		this.printerLocation = printerLocation;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public DocTaste getDocTaste() {
		return docTaste;
	}

	public void setDocTaste(DocTaste docTaste) {
		this.docTaste = docTaste;
	}

	public DocType getDocType() {
		return docType;
	}

	public void setDocType(DocType docType) {
		this.docType = docType;
	}

	public String getJobDescription() {
		return jobDescription;
	}

	public void setJobDescription(String jobDescription) {
		this.jobDescription = jobDescription;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public BigDecimal getUserId() {
		return userId;
	}

	public void setUserId(BigDecimal userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
