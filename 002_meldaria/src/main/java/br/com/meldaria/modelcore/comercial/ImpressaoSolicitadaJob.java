/*
 * Extends a print request with a transaction id, written as an extra transactionId attribute.
 * Because the collection builder calls toElement on each object, jobs mixed into a collection
 * carry the attribute automatically.
 */
package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class ImpressaoSolicitadaJob extends ImpressaoSolicitada {


  private static final long serialVersionUID = 4431478103288269850L;

  private String transactionId;

  public ImpressaoSolicitadaJob(final BigDecimal chave, final BigDecimal codAta, final String descricao,
                                final String impressora, final String tipo, final String transactionId) {
    super(chave, codAta, descricao, impressora, tipo);
    this.transactionId = transactionId;
  }

  public String getTransactionId() {
    return transactionId;
  }

  @Override
  protected Element toElement() {
    Element element = super.toElement();
    XMLUtils.setAttibuteValue(element, "transactionId", getTransactionId());
    return element;
  }

}
