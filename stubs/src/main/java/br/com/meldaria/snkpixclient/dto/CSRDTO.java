// Stand-in for br.com.meldaria.snkpixclient.dto.CSRDTO (client of the banks' PIX services, not served by any registry).
package br.com.meldaria.snkpixclient.dto;

/**
 * Data of a certificate request to a bank.
 */
public class CSRDTO {

	private String site;
	private String cidade;
	private String estado;
	private String pais;
	private String chavePix;
	private String clientId;
	private String clientSecret;
	private String tokenTemporario;

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getPais() {
		return pais;
	}

	public void setPais(String pais) {
		this.pais = pais;
	}

	public String getChavePix() {
		return chavePix;
	}

	public void setChavePix(String chavePix) {
		this.chavePix = chavePix;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getTokenTemporario() {
		return tokenTemporario;
	}

	public void setTokenTemporario(String tokenTemporario) {
		this.tokenTemporario = tokenTemporario;
	}

}
