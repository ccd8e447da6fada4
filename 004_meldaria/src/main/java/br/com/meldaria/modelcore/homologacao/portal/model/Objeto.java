/*
 * Holds one object with its versions, attachments, dates and values, and checks that its required
 * fields are filled. validaCamposObrigatorios and getMensagemValidaCamposObrigatorios walk the
 * same checks in the same order. The first returns false and the second returns a user message at
 * the first failing check; when every check passes, both hand off to the matching method of
 * versaoAtual.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public class Objeto implements Serializable {

	/**
	 * Fixed version id for Java serialization, which also needs every non-null field object, such
	 * as versions and attachments, to be serializable.
	 */
	private static final long serialVersionUID = 1L;

	private BigDecimal id;
	private BigDecimal idPacote;
	private TipoObjetoEnum tipo;
	/**
	 * versoes and versaoAtual are separate fields; nothing here makes versaoAtual an entry of the
	 * list, and only versaoAtual takes part in validation.
	 */
	private List<VersaoObjeto> versoes;
	private Timestamp dataCadastro;
	private Timestamp dataAtualizacao;
	private Integer pontos;
	private Double valor;
	private Double orcamento;
	private Status status;
	private String proposito;
	private String regra;
	private String conteudo;
	private String configuracaoNecessaria;
	private List<Anexo> anexos;
	private VersaoObjeto versaoAtual;
	private Boolean ativo;

	public BigDecimal getId() {
		return id;
	}

	public void setId(BigDecimal id) {
		this.id = id;
	}

	public Timestamp getDataCadastro() {
		return dataCadastro;
	}

	public void setDataCadastro(Timestamp dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

	public Integer getPontos() {
		return pontos;
	}

	public void setPontos(Integer pontos) {
		this.pontos = pontos;
	}

	public String getConteudo() {
		return conteudo;
	}

	public void setConteudo(String conteudo) {
		this.conteudo = conteudo;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getProposito() {
		return proposito;
	}

	public void setProposito(String proposito) {
		this.proposito = proposito;
	}

	public String getRegra() {
		return regra;
	}

	public void setRegra(String regra) {
		this.regra = regra;
	}

	public String getConfiguracaoNecessaria() {
		return configuracaoNecessaria;
	}

	public void setConfiguracaoNecessaria(String configuracaoNecessaria) {
		this.configuracaoNecessaria = configuracaoNecessaria;
	}

	/**
	 * Returns false at the first missing field. Strings count as missing only when null or exactly
	 * empty, so text of spaces passes; status, versaoAtual and tipo only need to be non-null. The
	 * final call cannot hit a null versaoAtual, because that field was tested earlier.
	 */
	public Boolean validaCamposObrigatorios() {
		if (this.getConfiguracaoNecessaria() == null || "".equals(this.getConfiguracaoNecessaria()))
			return false;

		if (this.regra == null || "".equals(this.regra))
			return false;

		if (this.proposito == null || "".equals(this.proposito))
			return false;

		if (this.status == null)
			return false;

		if (this.versaoAtual == null)
			return false;

		if (this.tipo == null)
			return false;

		return this.versaoAtual.validaCamposObrigatorios();
	}

	/**
	 * Must keep the same checks and order as validaCamposObrigatorios so the message names the
	 * field that failed. Example: with all text filled and status set but versaoAtual and tipo
	 * both null, it returns the content message, not the type message, because versaoAtual is
	 * tested first.
	 */
	public String getMensagemValidaCamposObrigatorios() {
		if (this.getConfiguracaoNecessaria() == null || "".equals(this.getConfiguracaoNecessaria()))
			return "Por favor informe as configurações necessárias!";

		if (this.regra == null || "".equals(this.regra))
			return "Por favor informe as regras!";

		if (this.proposito == null || "".equals(this.proposito))
			return "Por favor descreva o propósito!";

		if (this.status == null)
			return "Status não informado!";

		if (this.versaoAtual == null)
			return "Conteúdo não informado!";

		if (this.tipo == null)
			return "Tipo do objeto não informado!";

		return this.versaoAtual.getMensagemValidaCamposObrigatorios();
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

	public TipoObjetoEnum getTipo() {
		return tipo;
	}

	public void setTipo(TipoObjetoEnum tipo) {
		this.tipo = tipo;
	}

	public List<VersaoObjeto> getVersoes() {
		return versoes;
	}

	public void setVersoes(List<VersaoObjeto> versoes) {
		this.versoes = versoes;
	}

	public VersaoObjeto getVersaoAtual() {
		return versaoAtual;
	}

	public void setVersaoAtual(VersaoObjeto versaoAtual) {
		this.versaoAtual = versaoAtual;
	}

	public List<Anexo> getAnexos() {
		return anexos;
	}

	public void setAnexos(List<Anexo> anexos) {
		this.anexos = anexos;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}

	public Double getOrcamento() {
		return orcamento;
	}

	public void setOrcamento(Double orcamento) {
		this.orcamento = orcamento;
	}

	public BigDecimal getIdPacote() {
		return idPacote;
	}

	public void setIdPacote(BigDecimal idPacote) {
		this.idPacote = idPacote;
	}
}
