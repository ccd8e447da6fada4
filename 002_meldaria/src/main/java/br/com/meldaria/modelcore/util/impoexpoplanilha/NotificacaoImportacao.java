/*
 * Records one import problem: the sheet, the cell and a description. The MSG_* constants are
 * ready-made descriptions for empty cells, missing values, unexpected values, negative values and
 * codes absent from the database. toString joins the three fields into a single line.
 */
package br.com.meldaria.modelcore.util.impoexpoplanilha;

public class NotificacaoImportacao {
	
	public static final String MSG_CELULA_INVALIDA = "Célula informada esta vazia ou não existe.";
	public static final String MSG_VALOR_NAO_ENCONTRADO = "Valor obrigatório não encontrado.";
	public static final String MSG_VALOR_INESPERADO = "Valor inesperado encontrado.";
	public static final String MSG_VALOR_NEGATIVO = "Planejamento de metas não suporta valores negativos.";
	public static final String MSG_CODIGO_NAO_ENCONTRADO_BASE_DADOS = "Código não encontrado na base de dados. Verifique outras células que possam conter este código.";


	private String nomeAba;
	private String idCelula;
	private String descricao;

	public String getNomeAba() {
		return nomeAba;
	}

	public void setNomeAba(String nomeAba) {
		this.nomeAba = nomeAba;
	}

	public String getIdCelula() {
		return idCelula;
	}

	public void setIdCelula(String celula) {
		this.idCelula = celula;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	
	/**
	 * Produces, for example, " Aba: 'Plan1' | B3: Valor inesperado encontrado." with a leading
	 * space. Null fields print as "null".
	 */
	public String toString(){
		return " Aba: '" + nomeAba + "' | " + idCelula + ": " + descricao;
	}

}
