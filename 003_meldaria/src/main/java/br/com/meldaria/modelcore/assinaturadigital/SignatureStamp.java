/*
 * Carries the fields of a signature stamp: sender and receiver CGC values and names, the
 * requesting user, request and response times, a file key, a mode and a document count. Two stamps
 * are equal when their formatted sender and receiver CGC values both match, so hash-based
 * collections treat stamps that share that pair as one entry.
 */
package br.com.meldaria.modelcore.assinaturadigital;

import com.meldaria.util.StringUtils;

public class SignatureStamp {
	
	private String subtitle;
	private String cgcSender;
	private String nameSender;
	private String cgcReciever;
	private String nameReciever;
	private String reqUserCode;
	private String reqUserName;
	private String dhRequest;
	private String fileKey;
	private String dhResp;
	private int modo;
	/**
	 * Stays at zero until setQtdDocumentos is called.
	 */
	private int qtdDocuments = 0;
	
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getCgcSender() {
		return cgcSender;
	}
	
	public void setCgcSender(String cgcSender) {
		// The value is normalized by StringUtils.formataCgcCpf when it is set, so the getter and
		// equals both see the formatted form.
		this.cgcSender = StringUtils.formataCgcCpf(cgcSender);
	}
	
	public String getNameSender() {
		return nameSender;
	}
	
	public void setNameSender(String nameSender) {
		this.nameSender = nameSender;
	}
	
	public String getCgcReciever() {
		return cgcReciever;
	}
	
	public void setCgcReciever(String cgcReciever) {
		this.cgcReciever = StringUtils.formataCgcCpf(cgcReciever);
	}
	
	public String getNameReciever() {
		return nameReciever;
	}
	
	public void setNameReciever(String nameReciever) {
		this.nameReciever = nameReciever;
	}
	
	
	public int getModo() {
		return modo;
	}
	
	public void setModo(int modo) {
		this.modo = modo;
	}
	
	public int getQtdDocuments() {
		return qtdDocuments;
	}
	
	
	public void setQtdDocumentos(int qtdDocumentos) {
		this.qtdDocuments = qtdDocumentos;
	}
	
	public String getReqUserCode() {
		return reqUserCode;
	}
	
	public void setReqUserCode(String reqUserCode) {
		this.reqUserCode = reqUserCode;
	}
	
	public String getReqUserName() {
		return reqUserName;
	}
	
	public void setReqUserName(String reqUserName) {
		this.reqUserName = reqUserName;
	}
	
	public String getDhRequest() {
		return dhRequest;
	}
	
	public void setDhRequest(String dhRequest) {
		this.dhRequest = dhRequest;
	}
	
	public String getFileKey() {
		return fileKey;
	}
	
	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	public String getDhResp() {
		return dhResp;
	}

	public void setDhResp(String dhResp) {
		this.dhResp = dhResp;
	}

	@Override
	public boolean equals(Object o) {
		// Only the two CGC fields are compared; names, dates, mode and counts are ignored.
		if(o != null) {
			SignatureStamp signStamp = (SignatureStamp) o;
			if((this.cgcSender != null) && (this.cgcReciever != null)) {
				if( (this.cgcSender.equals(signStamp.getCgcSender())) && (this.cgcReciever.equals(signStamp.getCgcReciever())) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the sum of the two CGC hashes, counting a null field as 0, so stamps that are equal
	 * under equals also hash alike. For example, a sender hash of 7 with a null receiver gives 7.
	 */
	public int hashCode() {
		int h1 = ((this.cgcSender != null) ? this.cgcSender.hashCode() : 0);
		int h2 = ((this.cgcReciever != null) ? this.cgcReciever.hashCode() : 0);
		return h1 + h2;
	}
}
