package br.com.meldaria.modelcore.financeiro.vendamais;

/**
 * Product type of the partner's credential (CredencialVendaMais.productType, read from the
 * "credential/withProductType" answer): whether the partner's titles are anticipated.
 */
public enum TipoProdutoEnum {

  WITH_ANTICIPATION(true),
  WITHOUT_ANTICIPATION(false);

  private final boolean withAnticipation;

  TipoProdutoEnum(boolean withAnticipation) {
    this.withAnticipation = withAnticipation;
  }

  public boolean isWithAnticipation() {
    return withAnticipation;
  }
}
