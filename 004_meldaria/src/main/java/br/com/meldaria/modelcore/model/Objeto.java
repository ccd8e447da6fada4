/*
 * Describes one object inside a package, linked by idPacote, with its versions, current version,
 * attachments, status, points, value, budget and descriptive texts. Two methods run the same
 * required-field checks in the same order. validaCamposObrigatorios answers yes or no, and
 * getMensagemValidaCamposObrigatorios names the first missing field in Portuguese. Once this
 * object's own fields pass, both hand over to versaoAtual, so the current version decides the
 * final result.
 */
package br.com.meldaria.modelcore.model;

import br.com.meldaria.modelcore.homologacao.portal.model.Anexo;
import br.com.meldaria.modelcore.homologacao.portal.model.Status;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public class Objeto implements Serializable {

  private static final long serialVersionUID = 1L;

  private BigDecimal id;

  private BigDecimal idPacote;

  private TipoObjetoEnum tipo;

  /**
   * Separate from versaoAtual; this class never syncs the two, so the current version need not
   * appear in this list.
   */
  private List<VersaoObjeto> versoes;

  private Timestamp dataCadastro;

  private Timestamp dataAtualizacao;

  private Integer pontos;

  /**
   * valor and orcamento are Double, unlike the BigDecimal ids, so sums of them can carry binary
   * rounding.
   */
  private Double valor;

  private Double orcamento;

  private Status status;

  private String proposito;

  private String regra;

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
   * Stops at the first failed check; an empty string counts as missing, but a string of spaces
   * passes.
   */
  public Boolean validaCamposObrigatorios() {
    if (this.getConfiguracaoNecessaria() == null || "".equals(this.getConfiguracaoNecessaria())) {
      return false;
    }
    if (this.regra == null || "".equals(this.regra)) {
      return false;
    }
    if (this.proposito == null || "".equals(this.proposito)) {
      return false;
    }
    if (this.status == null) {
      return false;
    }
    // Must run before the final line, which calls into versaoAtual and would throw
    // NullPointerException on null.
    if (versaoAtual == null) {
      return false;
    }
    if (this.tipo == null) {
      return false;
    }
    return this.versaoAtual.validaCamposObrigatorios();
  }

  /**
   * Mirrors validaCamposObrigatorios check for check, so the first failing field decides the text:
   * with regra and proposito both empty it returns the rules message, because regra is checked
   * first. A check added to one method and not the other would let them disagree.
   */
  public String getMensagemValidaCamposObrigatorios() {
    if (this.getConfiguracaoNecessaria() == null || "".equals(this.getConfiguracaoNecessaria())) {
      return "Por favor informe as configurações necessárias!";
    }
    if (this.regra == null || "".equals(this.regra)) {
      return "Por favor informe as regras!";
    }
    if (this.proposito == null || "".equals(this.proposito)) {
      return "Por favor descreva o propósito!";
    }
    if (this.status == null) {
      return "Status não informado!";
    }
    if (versaoAtual == null) {
      return "Conteúdo não informado!";
    }
    if (this.tipo == null) {
      return "Tipo do objeto não informado!";
    }
    // When every local field is present, the message comes entirely from the current version.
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
