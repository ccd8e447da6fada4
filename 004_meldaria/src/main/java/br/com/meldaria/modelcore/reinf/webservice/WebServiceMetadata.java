/*
 * Holds the settings for one web service call. These are the SOAP template with its payload
 * placeholder, the SOAPAction value, and the certificate record and file bytes that
 * WebServiceInvoker.setCertificateInfo fills in.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.nfe.util.Certificado;

public class WebServiceMetadata {
	/**
	 * Marker that buildSoap replaces with the payload wherever it occurs. A template without it
	 * sends no payload.
	 */
	public static final String PAYLOAD_TOKEN = "_-_payload_-_";
	
	private String sendElemParentName;
	private String respElemParentName;
	private String templateContent;
	private String soapAction;
	
	private Certificado certificateInfo;
	/**
	 * Raw PFX bytes, stored and returned as the same array without copying.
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
