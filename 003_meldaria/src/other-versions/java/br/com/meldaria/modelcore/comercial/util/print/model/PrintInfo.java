/*
 * Carries one print request: the document bytes with their DocTaste and DocType, the local printer
 * name, an optional printer URI, a job description, a copy count, and the user and codEmp and
 * idDoc values. PrintjobFileUtil reads its DocType description and DocTaste extension to name the
 * job file.
 */
package br.com.meldaria.modelcore.comercial.util.print.model;

import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import java.math.BigDecimal;

public class PrintInfo {

	private byte[] document;
	private DocTaste docTaste;
	private DocType docType;
	private String localPrinterName;
	private String printerUri;
	private String jobDescription;
	/**
	 * The default of 1 applies only to the no-argument constructor; the full constructor replaces
	 * it with whatever is passed, including 0.
	 */
	private int copies = 1;
	private BigDecimal userId;
	private String userName;
	private BigDecimal codEmp;
	private String idDoc;

	/**
	 * printerUri is not a parameter here and stays null until setPrinterUri is called; the
	 * document array is stored by reference.
	 */
	public PrintInfo( byte[] document, DocTaste docTaste, DocType docType, String localPrinterName, String jobDescription, int copies, BigDecimal userId, String userName, BigDecimal codEmp, String idDoc ) {
		this.document = document;
		this.docTaste = docTaste;
		this.docType = docType;
		this.localPrinterName = localPrinterName;
		this.jobDescription = jobDescription;
		this.copies = copies;
		this.userId = userId;
		this.userName = userName;
		this.codEmp = codEmp;
		this.idDoc = idDoc;
	}

	/**
	 * Leaves every field null except copies, which is 1; the setters fill the rest.
	 */
	public PrintInfo() {
	}

	/**
	 * Returns the stored array itself, so changes made by the caller alter this request.
	 */
	public byte[] getDocument() {
		return document;
	}

	public void setDocument( byte[] document ) {
		this.document = document;
	}

	public DocTaste getDocTaste() {
		return docTaste;
	}

	public void setDocTaste( DocTaste docTaste ) {
		this.docTaste = docTaste;
	}

	public DocType getDocType() {
		return docType;
	}

	public void setDocType( DocType docType ) {
		this.docType = docType;
	}

	public String getLocalPrinterName() {
		return localPrinterName;
	}

	public void setLocalPrinterName( String localPrinterName ) {
		this.localPrinterName = localPrinterName;
	}

	public String getJobDescription() {
		return jobDescription;
	}

	public void setJobDescription( String jobDescription ) {
		this.jobDescription = jobDescription;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies( int copies ) {
		this.copies = copies;
	}

	public BigDecimal getUserId() {
		return userId;
	}

	public void setUserId( BigDecimal userId ) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName( String userName ) {
		this.userName = userName;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp( BigDecimal codEmp ) {
		this.codEmp = codEmp;
	}

	public String getIdDoc() {
		return idDoc;
	}

	public void setIdDoc( String idDoc ) {
		this.idDoc = idDoc;
	}

	public String getPrinterUri() {
		return printerUri;
	}

	public void setPrinterUri(String printerUri) {
		this.printerUri = printerUri;
	}

	@Override
	public String toString() {
		// Leaves out the document bytes and printerUri.
		return "PrintInfo [docTaste=" + docTaste + ", docType=" + docType + ", localPrinterName=" + localPrinterName + ", jobDescription=" + jobDescription + ", copies=" + copies + ", userId=" + userId + ", userName=" + userName + ", codEmp=" + codEmp + ", idDoc=" + idDoc + "]";
	}

}
