package br.com.meldaria.modelcore.comvoce.dto;

import java.util.Date;

/**
 * Vínculo do usuário com uma empresa como funcionário: usuário, empresa, funcionário, departamento,
 * CPF, data de demissão e dados da empresa.
 */
public class ComVoceEmpresaDTO {
	private Integer codUsu;
	private int codEmp;
	private int codFunc;
	private String nomeFunc;
	private int codDep;
	private String descrDep;
	private String cpf;
	private Date dtDem;
	private String razaoSocial;
	private String nomeFantasia;
	private String inscEstad;

	public void setCodUsu(Integer codUsu) {
		this.codUsu = codUsu;
	}

	public void setCodEmp(int codEmp) {
		this.codEmp = codEmp;
	}

	public void setCodFunc(int codFunc) {
		this.codFunc = codFunc;
	}

	public void setNomeFunc(String nomeFunc) {
		this.nomeFunc = nomeFunc;
	}

	public void setCodDep(int codDep) {
		this.codDep = codDep;
	}

	public void setDescrDep(String descrDep) {
		this.descrDep = descrDep;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public void setDtDem(Date dtDem) {
		this.dtDem = dtDem;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	public void setNomeFantasia(String nomeFantasia) {
		this.nomeFantasia = nomeFantasia;
	}

	public void setInscEstad(String inscEstad) {
		this.inscEstad = inscEstad;
	}
}
