/*
 * Hides only TGFCAB.TIPMOV in its dynaform, returning a new single-element list on each call.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class ModeloNotasPedidosDynaformHelper extends DynaformHelperAdapter
{
  public Collection<String> getInvisibleFields()
    throws Exception
  {
    Collection<String> fields = new ArrayList();
    fields.add("TGFCAB.TIPMOV");
    return fields;
  }
}
