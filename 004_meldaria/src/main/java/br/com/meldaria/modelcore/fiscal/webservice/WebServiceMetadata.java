/*
 * Carries the per-service settings that WebServiceInvoker reads: the SOAP envelope template with
 * its payload placeholder and the SOAPAction header. It also holds the certificate record and PFX
 * bytes that setCertificateInfo writes. Fields are plain and mutable with no checks, so anything
 * never set stays null.
 */
package br.com.meldaria.modelcore.fiscal.webservice;

import br.com.meldaria.nfe.util.Certificado;

public class WebServiceMetadata {
	
	/**
	 * Placeholder that buildSoap replaces with the payload wherever it appears in templateContent.
	 */
	public static final String PAYLOAD_TOKEN = "_-_payload_-_";
	
	private String sendElemParentName;
	private String respElemParentName;
	private String templateContent;
	private String soapAction;
	private Certificado certificateInfo;
	/**
	 * Kept by reference exactly as passed to the setter.
	 */
	private byte[] certificateFile;
	
	public String getSendElemParentName() {
		return sendElemParentName;
	}
	public void setSendElemParentName(String sendElemParentName) {
		this.sendElemParentName = sendElemParentName;
	}
	public String getRespElemParentName() {
		return respElemParentName;
	}
	public void setRespElemParentName(String respElemParentName) {
		this.respElemParentName = respElemParentName;
	}
	
	public String getTemplateContent() {
		return templateContent;
	}
	public void setTemplateContent(String templateContent) {
		this.templateContent = templateContent;
	}
	public String getSoapAction() {
		return soapAction;
	}
	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}	
	public byte[] getCertificateFile() {
		return certificateFile;
	}
	public void setCertificateFile(byte[] certificateFile) {
		this.certificateFile = certificateFile;
	}
	public Certificado getCertificateInfo() {
		return certificateInfo;
	}
	public void setCertificateInfo(Certificado certificateInfo) {
		this.certificateInfo = certificateInfo;
	}
}
