/*
 * Marks the same four TGFNUM fields invisible on every call, with no conditions, building a new
 * list each time.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class ModeloImpressoraNotaDynaformHelper extends DynaformHelperAdapter
{
  public Collection<String> getInvisibleFields()
    throws Exception
  {
    Collection<String> fields = new ArrayList();
    fields.add("TGFNUM.CODMAQ");
    fields.add("TGFNUM.ARQUIVO");
    fields.add("TGFNUM.NOMEARQ");
    fields.add("TGFNUM.CODEMP");
    return fields;
  }
}
