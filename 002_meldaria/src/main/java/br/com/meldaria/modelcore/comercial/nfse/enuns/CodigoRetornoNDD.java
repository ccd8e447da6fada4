/*
 * Maps each return situation to a string code. The codes are not unique: "200" is shared by four
 * constants and "500" by three, so a code cannot identify a single constant.
 */
package br.com.meldaria.modelcore.comercial.nfse.enuns;

public enum CodigoRetornoNDD {
	PROCESSADA_COM_SUCESSO ("200"),
	CONVERTIDA_COM_SUCESSO ("200"),
	RECEBIDA_COM_SUCESSO ("100"),
	ERRO_VALIDACAO ("200"),
	RPS_DUPLICADO("500"),
	RPS_EM_PROCESSAMENTO("400"),
	ERRO_DE_VALIDACAO_PREFEITURA("500"),
	RPS_NAO_ENCONTRADA ("300"),
	RPS_NAO_CONVERTIDA ("500"),
	RPS_JA_CANCELADO ("200");
	
	
	private String value ;
	
	CodigoRetornoNDD(String value){
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	

}
