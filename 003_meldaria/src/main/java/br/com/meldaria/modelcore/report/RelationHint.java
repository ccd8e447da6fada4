/*
 * Holds a root instance together with the path descriptors collected for it, in insertion order.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.modelcore.data.vo.InstanciaVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RelationHint
  implements Serializable
{
  InstanciaVO rootInstance;
  /**
   * Stays null until the first addElement, so getElements can return null.
   */
  private List elements;

  public RelationHint(InstanciaVO rootInstance)
  {
    this.rootInstance = rootInstance;
  }

  public List getElements()
  {
    return this.elements;
  }

  public void addElement(PathDescriptor d)
  {
    if (this.elements == null)
    {
      this.elements = new ArrayList();
    }

    this.elements.add(d);
  }
}
