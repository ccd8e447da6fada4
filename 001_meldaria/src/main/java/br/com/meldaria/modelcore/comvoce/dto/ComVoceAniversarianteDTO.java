package br.com.meldaria.modelcore.comvoce.dto;

/**
 * Aniversariante: nome, departamento, usuário e a data do próximo aniversário (texto AAAAMMDD).
 */
public class ComVoceAniversarianteDTO {
	private String nomeFunc;
	private String descrDep;
	private int codUsu;
	private String dtNasc;

	public void setNomeFunc(String nomeFunc) {
		this.nomeFunc = nomeFunc;
	}

	public void setDescrDep(String descrDep) {
		this.descrDep = descrDep;
	}

	public void setCodUsu(int codUsu) {
		this.codUsu = codUsu;
	}

	public void setDtNasc(String dtNasc) {
		this.dtNasc = dtNasc;
	}
}
