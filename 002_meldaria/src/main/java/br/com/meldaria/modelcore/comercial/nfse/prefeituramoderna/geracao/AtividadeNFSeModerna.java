/*
 * Pairs an activity code with its CNAE code as plain strings, kept exactly as set, and is nested
 * in GeracaoNFSeModerna as Atividade.
 */
package br.com.meldaria.modelcore.comercial.nfse.prefeituramoderna.geracao;

public class AtividadeNFSeModerna {

	private String Codigo;
	private String CodigoCnae;

	public String getCodigo() {
		return Codigo;
	}

	public void setCodigo(String codigo) {
		Codigo = codigo;
	}

	public String getCodigoCnae() {
		return CodigoCnae;
	}

	public void setCodigoCnae(String codigoCnae) {
		CodigoCnae = codigoCnae;
	}
	
}
