/*
 * Plain mutable holder for an id, a user code, a user name and a single-login id, all nullable. It
 * is filled either by the four-argument constructor or by its setters.
 */
package br.com.meldaria.modelcore.model;

import java.math.BigDecimal;

public class Agente {

  private BigDecimal id;

  private BigDecimal codUsu;

  private String nomeUsu;

  private BigDecimal idLoginUnico;

  public Agente() {
  }

  /**
   * Arguments map to fields by position only; id, codUsu and idLoginUnico share the BigDecimal
   * type, so swapping them still compiles.
   */
  public Agente(BigDecimal id, BigDecimal codUsu, String nomeUsu, BigDecimal idLoginUnico) {
    this.id = id;
    this.codUsu = codUsu;
    this.nomeUsu = nomeUsu;
    this.idLoginUnico = idLoginUnico;
  }

  public BigDecimal getId() {
    return id;
  }

  public void setId(BigDecimal id) {
    this.id = id;
  }

  public BigDecimal getCodUsu() {
    return codUsu;
  }

  public void setCodUsu(BigDecimal codUsu) {
    this.codUsu = codUsu;
  }

  public BigDecimal getIdLoginUnico() {
    return idLoginUnico;
  }

  public void setIdLoginUnico(BigDecimal idLoginUnico) {
    this.idLoginUnico = idLoginUnico;
  }

  public String getNomeUsu() {
    return nomeUsu;
  }

  public void setNomeUsu(String nomeUsu) {
    this.nomeUsu = nomeUsu;
  }

}
