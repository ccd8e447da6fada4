/*
 * Pairs each rule field name with the simple name of the Java type its value carries, returned by
 * getDescricao; CODUSU maps to BigDecimal and every other constant maps to String.
 */
package br.com.meldaria.modelcore.gerenciadorobjetos.model;

public enum ObjetoBancoEnum {
	
	CODUSU("BigDecimal"), DESCRREGRA("String"), ATIVO("String"), STATUSPUBLI("String"), NOMEREGRA("String"), INSERIR("String"), DELETAR("String"),
	ATUALIZAR("String"), MOMENTOEXEC("String"), ABRANGENCIA("String"),TIPOREGRA("String"), DOCUMENTACAO("String"), REGRA("String"), GRUPOREGRA("String");
	
	
	private String descricao;
	
	ObjetoBancoEnum(String descricao) {
		this.descricao = descricao;
	}

	public String getDescricao() {
		return descricao;
	}

}
