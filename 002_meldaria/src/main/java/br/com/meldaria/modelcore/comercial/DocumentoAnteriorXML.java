package br.com.meldaria.modelcore.comercial;

/**
 * A previous transport document named in a CT-e (emiDocAnt): the CNPJ of its issuer and its access
 * key.
 */
public class DocumentoAnteriorXML {
	private String cnpj;
	private String chave;

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}
}
