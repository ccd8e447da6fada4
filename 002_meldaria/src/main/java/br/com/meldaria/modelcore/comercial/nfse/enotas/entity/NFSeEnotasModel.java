/*
 * A mutable bean that carries an invoice's identifiers, number, status, status reason,
 * verification code, authorization date and an XML payload, all as Strings. It parses and
 * validates nothing, so each value keeps whatever format the caller stored.
 */
package br.com.meldaria.modelcore.comercial.nfse.enotas.entity;

public class NFSeEnotasModel {

	private String nfeId;
	private String nfeIdExterno;
	private String nfeNumero;
	private String nfeStatus;
	private String nfeMotivoStatus;
	private String nfeCodigoVerificacao;
	/**
	 * The date is kept as a String, not a date type. Its format is whatever the setter received,
	 * and callers must parse it themselves.
	 */
	private String nfeDataAutorizacao;
	/**
	 * This class holds the XML payload as an opaque string and never encodes or decodes it.
	 */
	private String xmlEncoded;

	public String getNfeId() {
		return nfeId;
	}

	public void setNfeId(String nfeId) {
		this.nfeId = nfeId;
	}

	public String getNfeIdExterno() {
		return nfeIdExterno;
	}

	public void setNfeIdExterno(String nfeIdExterno) {
		this.nfeIdExterno = nfeIdExterno;
	}

	public String getNfeNumero() {
		return nfeNumero;
	}

	public void setNfeNumero(String nfeNumero) {
		this.nfeNumero = nfeNumero;
	}

	public String getNfeStatus() {
		return nfeStatus;
	}

	public void setNfeStatus(String nfeStatus) {
		this.nfeStatus = nfeStatus;
	}

	public String getNfeMotivoStatus() {
		return nfeMotivoStatus;
	}

	public void setNfeMotivoStatus(String nfeMotivoStatus) {
		this.nfeMotivoStatus = nfeMotivoStatus;
	}

	public String getNfeCodigoVerificacao() {
		return nfeCodigoVerificacao;
	}

	public void setNfeCodigoVerificacao(String nfeCodigoVerificacao) {
		this.nfeCodigoVerificacao = nfeCodigoVerificacao;
	}

	public String getNfeDataAutorizacao() {
		return nfeDataAutorizacao;
	}

	public void setNfeDataAutorizacao(String nfeDataAutorizacao) {
		this.nfeDataAutorizacao = nfeDataAutorizacao;
	}

	public String getXmlEncoded() {
		return xmlEncoded;
	}

	public void setXmlEncoded(String xmlEncoded) {
		this.xmlEncoded = xmlEncoded;
	}

	/**
	 * The output leaves out nfeCodigoVerificacao and nfeDataAutorizacao. It includes the whole
	 * xmlEncoded value, so a large payload produces an equally large string.
	 */
	@Override
	public String toString() {
		return "NFSeEnotasModel [nfeId=" + nfeId + ", nfeIdExterno=" + nfeIdExterno + ", nfeNumero=" + nfeNumero
				+ ", nfeStatus=" + nfeStatus + ", nfeMotivoStatus=" + nfeMotivoStatus + ", xmlEncoded=" + xmlEncoded
				+ "]";
	}

}
