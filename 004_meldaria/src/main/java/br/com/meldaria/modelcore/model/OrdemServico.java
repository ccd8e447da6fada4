/*
 * Links a service-order number to its package and to an optional related order number, all
 * nullable.
 */
package br.com.meldaria.modelcore.model;

public class OrdemServico {

  private Long os;

  /**
   * Pacote in turn holds a list of OrdemServico, so an order and its package can point at each
   * other.
   */
  private Pacote pacote;

  private Long osRelacionada;

  public Long getOs() {
    return os;
  }

  public void setOs(Long os) {
    this.os = os;
  }

  public Pacote getPacote() {
    return pacote;
  }

  public void setPacote(Pacote pacote) {
    this.pacote = pacote;
  }

  public Long getOsRelacionada() {
    return osRelacionada;
  }

  public void setOsRelacionada(Long osRelacionada) {
    this.osRelacionada = osRelacionada;
  }

}
