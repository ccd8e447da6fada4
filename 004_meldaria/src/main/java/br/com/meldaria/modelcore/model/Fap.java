/*
 * Mutable bean for one nufap record: method code and description, note number, contact code and
 * name, hours, status, coordinator code and name, and an observation. No constructor is declared,
 * so every field starts null until a setter runs. Each code is stored next to its name, and the
 * setters do not check that the pair agree, so the caller must set both consistently.
 */
package br.com.meldaria.modelcore.model;

import br.com.meldaria.modelcore.fap.model.dto.StatusFapEnum;

import java.math.BigDecimal;

public class Fap {

  private BigDecimal nufap;

  private BigDecimal codMetodo;

  private String descricaoMetodo;

  private BigDecimal nuNota;

  private BigDecimal codContato;

  private String nomeContato;

  /**
   * Kept as BigDecimal, so fractional hours such as 1.5 are stored exactly, with no binary
   * rounding.
   */
  private BigDecimal quantidadeHoras;

  /**
   * Typed as StatusFapEnum, so only its constants or null can be stored; null means no status has
   * been set yet.
   */
  private StatusFapEnum status;

  private BigDecimal codCoordenador;

  private String nomeCoordenador;

  private String observacao;

  public BigDecimal getNufap() {
    return nufap;
  }

  public void setNufap(BigDecimal nufap) {
    this.nufap = nufap;
  }

  public BigDecimal getCodMetodo() {
    return codMetodo;
  }

  public void setCodMetodo(BigDecimal codMetodo) {
    this.codMetodo = codMetodo;
  }

  public String getDescricaoMetodo() {
    return descricaoMetodo;
  }

  public void setDescricaoMetodo(String descricaoMetodo) {
    this.descricaoMetodo = descricaoMetodo;
  }

  public BigDecimal getNuNota() {
    return nuNota;
  }

  public void setNuNota(BigDecimal nuNota) {
    this.nuNota = nuNota;
  }

  public BigDecimal getCodContato() {
    return codContato;
  }

  public void setCodContato(BigDecimal codContato) {
    this.codContato = codContato;
  }

  public String getNomeContato() {
    return nomeContato;
  }

  public void setNomeContato(String nomeContato) {
    this.nomeContato = nomeContato;
  }

  public BigDecimal getQuantidadeHoras() {
    return quantidadeHoras;
  }

  public void setQuantidadeHoras(BigDecimal quantidadeHoras) {
    this.quantidadeHoras = quantidadeHoras;
  }

  public StatusFapEnum getStatus() {
    return status;
  }

  public void setStatus(StatusFapEnum status) {
    this.status = status;
  }

  public BigDecimal getCodCoordenador() {
    return codCoordenador;
  }

  public void setCodCoordenador(BigDecimal codCoordenador) {
    this.codCoordenador = codCoordenador;
  }

  public String getNomeCoordenador() {
    return nomeCoordenador;
  }

  public void setNomeCoordenador(String nomeCoordenador) {
    this.nomeCoordenador = nomeCoordenador;
  }

  public String getObservacao() {
    return observacao;
  }

  public void setObservacao(String observacao) {
    this.observacao = observacao;
  }

}
