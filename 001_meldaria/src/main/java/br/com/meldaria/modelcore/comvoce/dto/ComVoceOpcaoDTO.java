package br.com.meldaria.modelcore.comvoce.dto;

/**
 * Uma opção de um campo de lista (valor gravado e descrição).
 */
public class ComVoceOpcaoDTO {
	private String valor;
	private String opcao;

	public void setValor(String valor) {
		this.valor = valor;
	}

	public void setOpcao(String opcao) {
		this.opcao = opcao;
	}
}
