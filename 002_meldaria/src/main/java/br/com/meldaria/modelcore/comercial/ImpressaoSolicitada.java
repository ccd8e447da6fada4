/*
 * Holds one requested print (ATA code, description, printer, type and an optional key) and turns
 * it into a JDOM element. buildImpressoesElementFromCollection wraps many requests under one
 * impressoes element. It calls each object's own toElement, so subclasses can add attributes
 * without changing the builder.
 */
package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.XMLUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

public class ImpressaoSolicitada implements Serializable {

  private static final long serialVersionUID = 4431478103288269850L;

  private BigDecimal codAta;

  private String descricao;

  private String impressora;

  private String tipo;

  private BigDecimal chave;

  /**
   * This four-argument form leaves chave null.
   */
  public ImpressaoSolicitada(final BigDecimal codAta, final String descricao,
                             final String impressora, final String tipo) {
    this(null, codAta, descricao, impressora, tipo);
  }


  public ImpressaoSolicitada(final BigDecimal chave, final BigDecimal codAta, final String descricao,
                             final String impressora, final String tipo) {

    this.chave = chave;
    this.codAta = codAta;
    this.descricao = descricao;
    this.impressora = impressora;
    this.tipo = tipo;

  }

  /**
   * Adds one impressao child per request in the collection's iteration order; an empty collection
   * yields an impressoes element with no children.
   */
  public static Element buildImpressoesElementFromCollection(final Collection<ImpressaoSolicitada> impressoesSolicitadas) {
    final Element impressoesElem = new Element("impressoes");

    for (ImpressaoSolicitada impressaoSolicitada: impressoesSolicitadas) {
      Element impElement = impressaoSolicitada.toElement();
      impressoesElem.addContent(impElement);
    }

    return impressoesElem;
  }

  public BigDecimal getCodAta() {
    return codAta;
  }

  public String getDescricao() {
    return descricao;
  }

  public String getImpressora() {
    return impressora;
  }

  public String getTipo() {
    return tipo;
  }

  public BigDecimal getChave() {
    return chave;
  }

  public void setCodAta(final BigDecimal codAta) {
    this.codAta = codAta;
  }

  public void setDescricao(final String descricao) {
    this.descricao = descricao;
  }

  public void setImpressora(final String impressora) {
    this.impressora = impressora;
  }

  public void setTipo(final String tipo) {
    this.tipo = tipo;
  }

  public void setChave(final BigDecimal chave) {
    this.chave = chave;
  }


  /**
   * Writes codAta, impressora, descricao, tipo and chave as attributes through XMLUtils, in that
   * order; subclasses extend the element this method returns.
   */
  protected Element toElement() {
    Element element = new Element("impressao");
    XMLUtils.setAttibuteValue(element, "codAta", getCodAta());
    XMLUtils.setAttibuteValue(element, "impressora", getImpressora());
    XMLUtils.setAttibuteValue(element, "descricao", getDescricao());
    XMLUtils.setAttibuteValue(element, "tipo", getTipo());
    XMLUtils.setAttibuteValue(element, "chave", getChave());
    return element;
  }

}
