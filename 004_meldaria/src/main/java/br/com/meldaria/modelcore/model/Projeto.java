/*
 * Carries one project's data between layers: identifiers, name, partner, agent, result center,
 * timestamps, status, packages, budget and permission flags, each read and written through plain
 * getters and setters. Two methods check the required fields in one fixed order: name, partner
 * code, result center, status. validaCamposObrigatorios answers whether all of them are present,
 * and getMensagemValidaCamposObrigatorios names the first one missing, so calling both on the same
 * state gives matching answers.
 */
package br.com.meldaria.modelcore.model;

import br.com.meldaria.modelcore.homologacao.portal.model.Status;

import br.com.meldaria.modelcore.homologacao.model.Base;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public class Projeto {
	private BigDecimal id;
	private BigDecimal fap;	
	private BigDecimal descricaoFap;
	private String nome;
	private Long codParceiro;
	private String nomeParceiro;
	private Agente agente;
	private Long centroResultado;
	private String descricaoCentroResultado;
	/**
	 * Nothing in this class fills dataCadastro, dataAtualizacao or dataAlteracaoStatus; they hold
	 * only what a caller sets.
	 */
	private java.sql.Timestamp dataCadastro;
	private java.sql.Timestamp dataAtualizacao;
	private java.sql.Timestamp dataAlteracaoStatus;
	private Status status;
	/**
	 * setPacotes stores the list reference it is given, so later changes made through the caller's
	 * list show up here; the field is null until it is set.
	 */
	private List<Pacote> pacotes;
	private Boolean ativo;
	private Base base;
	private Double orcamento;
	
	/**
	 * These flags and qtdSolicitacoes are boxed types that start as null, so a reader must treat
	 * null separately from false or zero.
	 */
	private Boolean permiteSolicitarHomologacao;
	private Boolean permiteHomologar;
	private Boolean permiteCancelar;
	private Boolean pertenceAStore;
	private Integer qtdSolicitacoes;
	private String observacao;	
	
	public BigDecimal getId() {
		return id;
	}
	
	public Timestamp getDataAlteracaoStatus() {
		return dataAlteracaoStatus;
	}

	public void setDataAlteracaoStatus(Timestamp dataAlteracaoStatus) {
		this.dataAlteracaoStatus = dataAlteracaoStatus;
	}

	public void setId(BigDecimal id) {
		this.id = id;
	}
	
	public BigDecimal getFap(){
		return fap;
	}
	
	public void setFap(BigDecimal fap){
		this.fap = fap;
	}
	
	public BigDecimal getDescricaoFap(){
		return descricaoFap;
	}
	
	public void setDescricaoFap(BigDecimal descricaoFap){
		this.descricaoFap = descricaoFap;
	}
	

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	

	public Long getCodParceiro() {
		return codParceiro;
	}

	public void setCodParceiro(Long codParceiro) {
		this.codParceiro = codParceiro;
	}

	public String getNomeParceiro() {
		return nomeParceiro;
	}

	public void setNomeParceiro(String nomeParceiro) {
		this.nomeParceiro = nomeParceiro;
	}

	public Agente getAgente() {
		return agente;
	}

	public void setAgente(Agente agente) {
		this.agente = agente;
	}

	public Long getCentroResultado() {
		return centroResultado;
	}

	public void setCentroResultado(Long centroResultado) {
		this.centroResultado = centroResultado;
	}

	public Timestamp getDataCadastro() {
		return dataCadastro;
	}

	public void setDataCadastro(java.sql.Timestamp dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
	
	public List<Pacote> getPacotes() {
		return pacotes;
	}

	public void setPacotes(List<Pacote> pacotes) {
		this.pacotes = pacotes;
	}

	public String getDescricaoCentroResultado() {
		return descricaoCentroResultado;
	}

	public void setDescricaoCentroResultado(String descricaoCentroResultado) {
		this.descricaoCentroResultado = descricaoCentroResultado;
	}

	public Integer getQtdSolicitacoes() {
		return qtdSolicitacoes;
	}

	public void setQtdSolicitacoes(Integer qtdSolicitacoes) {
		this.qtdSolicitacoes = qtdSolicitacoes;
	}

	public Boolean getPertenceAStore() {
		return pertenceAStore;
	}

	public void setPertenceAStore(Boolean pertenceAStore) {
		this.pertenceAStore = pertenceAStore;
	}

	/**
	 * Checks the same four fields in the same order as getMensagemValidaCamposObrigatorios,
	 * returns false at the first gap and never returns null. Example: nome "Projeto A",
	 * codParceiro 10 and centroResultado null give false without looking at status.
	 */
	public Boolean validaCamposObrigatorios() {
		// Only null and the empty string fail here; a name made only of spaces passes.
		if (this.nome == null || "".equals(this.nome))
			return false;
		if (this.codParceiro == null)
			return false;
		if (this.centroResultado == null)
			return false;
		if (this.status == null)
			return false;
		
		return true;
		
	}

	/**
	 * Returns the message for the first missing field only. With nome empty and status null the
	 * result is "Nome não informado!", and the status message appears only once nome is filled.
	 */
	public String getMensagemValidaCamposObrigatorios() {
		if (this.nome == null || "".equals(this.nome))
			return "Nome não informado!";
		if (this.codParceiro == null)
			return "Parceiro não informado!";
		if (this.centroResultado == null)
			return "Centro de resultado não informado!";
		if (this.status == null)
			return "Status não informado!";
		
		// An empty string means every check passed, matching a true result from
		// validaCamposObrigatorios.
		return "";
	
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public Timestamp getDataAtualizacao() {
		return dataAtualizacao;
	}

	public void setDataAtualizacao(Timestamp dataAtualizacao) {
		this.dataAtualizacao = dataAtualizacao;
	}

	public Base getBase() {
		return base;
	}

	public void setBase(Base base) {
		this.base = base;
	}

	public Double getOrcamento() {
		return orcamento;
	}

	public void setOrcamento(Double orcamento) {
		this.orcamento = orcamento;
	}

	public Boolean getPermiteSolicitarHomologacao() {
		return permiteSolicitarHomologacao;
	}

	public void setPermiteSolicitarHomologacao(Boolean permiteSolicitarHomologacao) {
		this.permiteSolicitarHomologacao = permiteSolicitarHomologacao;
	}

	public Boolean getPermiteHomologar() {
		return permiteHomologar;
	}

	public void setPermiteHomologar(Boolean permiteHomologar) {
		this.permiteHomologar = permiteHomologar;
	}

	public Boolean getPermiteCancelar() {
		return permiteCancelar;
	}

	public void setPermiteCancelar(Boolean permiteCancelar) {
		this.permiteCancelar = permiteCancelar;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}
}
