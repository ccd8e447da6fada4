/*
 * Describes a package of work: identity and project, product, process and subprocess, the agent,
 * status, problem, use case and solution texts, several timestamps, an order number, a budget, and
 * lists of objects, attachments and service orders. Four Boolean flags hold which actions are
 * allowed; the class only stores them and computes none. validaCamposObrigatorios and
 * getMensagemValidaCamposObrigatorios run the same six checks in the same order. Unlike Objeto,
 * they do not go on into the package's objects, so a package can pass while its objects would
 * fail.
 */
package br.com.meldaria.modelcore.model;

import br.com.meldaria.modelcore.homologacao.portal.model.Anexo;
import br.com.meldaria.modelcore.homologacao.portal.model.Processo;
import br.com.meldaria.modelcore.homologacao.portal.model.Produto;
import br.com.meldaria.modelcore.homologacao.portal.model.Status;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public class Pacote {

	private BigDecimal id;

	private BigDecimal idProjeto;

	private String nome;

	private Produto produto;

	private Processo processo;

	/**
	 * Same Processo type as processo; nothing here requires the subprocess to belong to that
	 * process.
	 */
	private Processo subProcesso;

	private Agente agente;

	private Timestamp dataCadastro;

	private Status status;

	private String problema;

	private String casoUso;

	private String solucao;

	/**
	 * Together with dataCadastro, five independent timestamps; no ordering such as dataInicio
	 * before dataFim is checked.
	 */
	private Timestamp dataSolicitacao;
	
	private Timestamp dataAtualizacao;
	
	private Timestamp dataInicio;
	
	private Timestamp dataFim;

	private BigDecimal numPedido;

	private Double orcamento;

	/**
	 * May be null or empty; validation below ignores it, so a package with no objects still
	 * passes.
	 */
	private List<Objeto> objetos;

	private List<Anexo> anexos;

	/**
	 * Each OrdemServico holds a Pacote reference, so code that walks this graph deeply can loop
	 * back here.
	 */
	private List<OrdemServico> ordensServico;

	private Boolean ativo;

	/**
	 * These permission flags are boxed Booleans and stay null until set, which callers must handle
	 * before unboxing.
	 */
	private Boolean permitePublicar;

	private Boolean permiteSolicitarHomologacao;

	private Boolean permiteHomologar;

	private Boolean permiteCancelar;

	private String observacao;

	public BigDecimal getId() {
		return id;
	}

	public void setId(BigDecimal id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Processo getProcesso() {
		return processo;
	}

	public void setProcesso(Processo processo) {
		this.processo = processo;
	}

	public Processo getSubProcesso() {
		return subProcesso;
	}

	public void setSubProcesso(Processo subProcesso) {
		this.subProcesso = subProcesso;
	}

	public Agente getAgente() {
		return agente;
	}

	public void setAgente(Agente agente) {
		this.agente = agente;
	}

	public Timestamp getDataCadastro() {
		return dataCadastro;
	}

	public void setDataCadastro(Timestamp dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getProblema() {
		return problema;
	}

	public void setProblema(String problema) {
		this.problema = problema;
	}

	public String getCasoUso() {
		return casoUso;
	}

	public void setCasoUso(String casoUso) {
		this.casoUso = casoUso;
	}

	public String getSolucao() {
		return solucao;
	}

	public void setSolucao(String solucao) {
		this.solucao = solucao;
	}

	public Timestamp getDataSolicitacao() {
		return dataSolicitacao;
	}

	public void setDataSolicitacao(Timestamp dataSolicitacao) {
		this.dataSolicitacao = dataSolicitacao;
	}

	public Timestamp getDataInicio() {
		return dataInicio;
	}

	public void setDataInicio(Timestamp dataInicio) {
		this.dataInicio = dataInicio;
	}

	public Timestamp getDataFim() {
		return dataFim;
	}

	public void setDataFim(Timestamp dataFim) {
		this.dataFim = dataFim;
	}

	public BigDecimal getNumPedido() {
		return numPedido;
	}

	public void setNumPedido(BigDecimal numPedido) {
		this.numPedido = numPedido;
	}

	public List<Objeto> getObjetos() {
		return objetos;
	}

	public void setObjetos(List<Objeto> objetos) {
		this.objetos = objetos;
	}

	public Produto getProduto() {
		return produto;
	}

	public void setProduto(Produto produto) {
		this.produto = produto;
	}

	/**
	 * Checks only nome, problema, casoUso, solucao, status and produto, in that order; agente,
	 * dates and lists are not required. An empty string counts as missing, while whitespace-only
	 * text passes.
	 */
	public Boolean validaCamposObrigatorios() {
		if (nome == null || "".equals(nome))
			return false;
		if (problema == null || "".equals(problema))
			return false;
		if (casoUso == null || "".equals(casoUso))
			return false;
		if (solucao == null || "".equals(solucao))
			return false;
		if (status == null)
			return false;
		if (produto == null)
			return false;
		return true;
	}

	/**
	 * Returns an empty string, not null, when every check passes. Otherwise it returns the text
	 * for the first gap, e.g. nome "Portal" with problema null gives the problem message even if
	 * casoUso is also missing. The check order must match validaCamposObrigatorios, or a failing
	 * package could get an empty message.
	 */
	public String getMensagemValidaCamposObrigatorios() {
		if (nome == null || "".equals(nome))
			return "Nome não informado!";
		if (problema == null || "".equals(problema))
			return "Por favor descreva o problema!";
		if (casoUso == null || "".equals(casoUso))
			return "Por favor descreva o caso de uso!";
		if (solucao == null || "".equals(solucao))
			return "Por favor descreva a solução!";
		if (status == null)
			return "Status não informado!";
		if (produto == null)
			return "Produto não informado!";
		return "";
	}

	public Timestamp getDataAtualizacao() {
		return dataAtualizacao;
	}

	public void setDataAtualizacao(Timestamp dataAtualizacao) {
		this.dataAtualizacao = dataAtualizacao;
	}

	public Boolean getPermitePublicar() {
		return permitePublicar;
	}

	public void setPermitePublicar(Boolean permitePublicar) {
		this.permitePublicar = permitePublicar;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public List<Anexo> getAnexos() {
		return anexos;
	}

	public void setAnexos(List<Anexo> anexos) {
		this.anexos = anexos;
	}

	public List<OrdemServico> getOrdensServico() {
		return ordensServico;
	}

	public void setOrdensServico(List<OrdemServico> ordensServico) {
		this.ordensServico = ordensServico;
	}

	public Double getOrcamento() {
		return orcamento;
	}

	public void setOrcamento(Double orcamento) {
		this.orcamento = orcamento;
	}

	public BigDecimal getIdProjeto() {
		return idProjeto;
	}

	public void setIdProjeto(BigDecimal idProjeto) {
		this.idProjeto = idProjeto;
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
