package br.com.meldaria.modelcore.comvoce.dto;

import java.util.Date;

/**
 * Perfil de um funcionário no Com Você: dados pessoais, endereço, contato, departamento, cargo,
 * função, empresa e a média das avaliações recebidas.
 */
public class ComVocePerfilDTO {
	private String nomeFunc;
	private int codEnd;
	private String nomeEnd;
	private int numEnd;
	private String complemento;
	private int codBai;
	private String nomeBai;
	private int cep;
	private int codCid;
	private String nomeCid;
	private String telefone;
	private String celular;
	private String email;
	private int estadoCivil;
	private int nivEsc;
	private int nacionalidade;
	private Date dtNasc;
	private String descrDep;
	private Date dtAdm;
	private double salBase;
	private String descrCargo;
	private String descrFuncao;
	private String descrNacionalidade;
	private String descrNivEsc;
	private String descrEstadoCivil;
	private String descrEmp;
	private ComVoceAvaliacaoDTO avaliacao;

	public void setNomeFunc(String nomeFunc) {
		this.nomeFunc = nomeFunc;
	}

	public void setCodEnd(int codEnd) {
		this.codEnd = codEnd;
	}

	public void setNomeEnd(String nomeEnd) {
		this.nomeEnd = nomeEnd;
	}

	public void setNumEnd(int numEnd) {
		this.numEnd = numEnd;
	}

	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}

	public void setCodBai(int codBai) {
		this.codBai = codBai;
	}

	public void setNomeBai(String nomeBai) {
		this.nomeBai = nomeBai;
	}

	public void setCep(int cep) {
		this.cep = cep;
	}

	public void setCodCid(int codCid) {
		this.codCid = codCid;
	}

	public void setNomeCid(String nomeCid) {
		this.nomeCid = nomeCid;
	}

	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEstadoCivil(int estadoCivil) {
		this.estadoCivil = estadoCivil;
	}

	public void setNivEsc(int nivEsc) {
		this.nivEsc = nivEsc;
	}

	public void setNacionalidade(int nacionalidade) {
		this.nacionalidade = nacionalidade;
	}

	public void setDtNasc(Date dtNasc) {
		this.dtNasc = dtNasc;
	}

	public void setDescrDep(String descrDep) {
		this.descrDep = descrDep;
	}

	public void setDtAdm(Date dtAdm) {
		this.dtAdm = dtAdm;
	}

	public void setSalBase(double salBase) {
		this.salBase = salBase;
	}

	public void setDescrCargo(String descrCargo) {
		this.descrCargo = descrCargo;
	}

	public void setDescrFuncao(String descrFuncao) {
		this.descrFuncao = descrFuncao;
	}

	public void setDescrNacionalidade(String descrNacionalidade) {
		this.descrNacionalidade = descrNacionalidade;
	}

	public void setDescrNivEsc(String descrNivEsc) {
		this.descrNivEsc = descrNivEsc;
	}

	public void setDescrEstadoCivil(String descrEstadoCivil) {
		this.descrEstadoCivil = descrEstadoCivil;
	}

	public void setDescrEmp(String descrEmp) {
		this.descrEmp = descrEmp;
	}

	public void setAvaliacao(ComVoceAvaliacaoDTO avaliacao) {
		this.avaliacao = avaliacao;
	}
}
