package br.com.meldaria.modelcore.comvoce.dto;

/**
 * Funcionário com quem o usuário pode interagir: empresa, código, nome, departamento e usuário.
 */
public class ComVoceFuncionarioDTO {
	private int codEmp;
	private int codFunc;
	private String nomeFunc;
	private String descrDep;
	private int codUsu;

	public void setCodEmp(int codEmp) {
		this.codEmp = codEmp;
	}

	public void setCodFunc(int codFunc) {
		this.codFunc = codFunc;
	}

	public void setNomeFunc(String nomeFunc) {
		this.nomeFunc = nomeFunc;
	}

	public void setDescrDep(String descrDep) {
		this.descrDep = descrDep;
	}

	public void setCodUsu(int codUsu) {
		this.codUsu = codUsu;
	}
}
