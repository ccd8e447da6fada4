/*
 * Hides exactly one TGACLT field: when parameter mge.usa.produto.padrao.classificacao.producao is
 * true it hides CODGRUPOPROD, otherwise CODPROD.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class PadraoClassificacaoDynaformHelper extends DynaformHelperAdapter
{
  public Collection<String> getInvisibleFields()
    throws Exception
  {
    Collection<String> fields = new ArrayList();
    boolean usaProdPadClass = ((Boolean)MGECoreParameter.getParameter("mge.usa.produto.padrao.classificacao.producao")).booleanValue();
    if (usaProdPadClass) {
      fields.add("TGACLT.CODGRUPOPROD");
    } else {
      fields.add("TGACLT.CODPROD");
    }
    return fields;
  }
}
