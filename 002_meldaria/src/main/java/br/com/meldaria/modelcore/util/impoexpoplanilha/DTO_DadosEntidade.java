package br.com.meldaria.modelcore.util.impoexpoplanilha;

import java.util.List;

/**
 * The values of one dimension (entity field) read from the database for the export of a budget
 * sheet: the field and its dimensions.
 */
public class DTO_DadosEntidade {

	private String campo;
	private List<DTO_Dimensao> dadosDaBase;

	public DTO_DadosEntidade(String campo) {
		this.campo = campo;
	}

	public List<DTO_Dimensao> getDadosDaBase() {
		return dadosDaBase;
	}

	public void setDadosDaBase(List<DTO_Dimensao> dadosDaBase) {
		this.dadosDaBase = dadosDaBase;
	}
}
