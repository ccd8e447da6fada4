/*
 * Describes the service taker in a generation request: person type, document number and company
 * name as strings, plus nested address and contact objects. Nothing ties TipoPessoa to the form of
 * NrDocumento, so whoever fills the object must keep them consistent.
 */
package br.com.meldaria.modelcore.comercial.nfse.prefeituramoderna.geracao;

public class TomadorNFSeModerna {

	private String TipoPessoa;
	/**
	 * Kept as a String, so leading zeros in a document number survive, which an Integer field
	 * would drop.
	 */
	private String NrDocumento;
	private String RazaoSocial;
	private EnderecoTomadorNFSeModerna Endereco;
	private ContatoTomadorNFSeModerna Contato;

	public String getTipoPessoa() {
		return TipoPessoa;
	}

	public void setTipoPessoa(String tipoPessoa) {
		TipoPessoa = tipoPessoa;
	}

	public String getNrDocumento() {
		return NrDocumento;
	}

	public void setNrDocumento(String nrDocumento) {
		NrDocumento = nrDocumento;
	}

	public String getRazaoSocial() {
		return RazaoSocial;
	}

	public void setRazaoSocial(String razaoSocial) {
		RazaoSocial = razaoSocial;
	}

	public EnderecoTomadorNFSeModerna getEndereco() {
		return Endereco;
	}

	public void setEndereco(EnderecoTomadorNFSeModerna endereco) {
		Endereco = endereco;
	}

	public ContatoTomadorNFSeModerna getContato() {
		return Contato;
	}

	public void setContato(ContatoTomadorNFSeModerna contato) {
		Contato = contato;
	}

}
