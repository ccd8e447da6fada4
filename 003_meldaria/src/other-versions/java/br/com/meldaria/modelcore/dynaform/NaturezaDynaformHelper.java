/*
 * Picks which one-to-many relations of its dynaform to hide from three boolean parameters read on
 * each call; exactly two relation names are returned in every case.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class NaturezaDynaformHelper extends DynaformHelperAdapter
{
  public Collection<String> getInvisibleOneToManyRelations()
    throws Exception
  {
    Collection<String> relations = new ArrayList();
    boolean utilizaNatPorEmpresa = ((Boolean)MGECoreParameter.getParameter("fin.utiliza.natureza.por.empresa")).booleanValue();
    boolean utilizaNatPorCRCtaBancaria = ((Boolean)MGECoreParameter.getParameter("mgefin.relacao.natureza.conta.bancaria")).booleanValue();
    boolean utilizaNatPorProjeto = ((Boolean)MGECoreParameter.getParameter("mgectbz.usa.relacao.natureza.projeto")).booleanValue();
    // The per-company parameter wins. Otherwise, the project branch applies only when the
    // bank-account relation is off and per-project is on, and every other combination falls to the
    // last branch. Example: company false, bank false, project true hides RelacaoEmpNatCtaContabil
    // and NaturCentroResultCtaContabil.
    if (utilizaNatPorEmpresa)
    {
      relations.add("NaturCentroResultCtaContabil");
      relations.add("NaturezaProjetoCtaContabil");
    }
    else if ((!utilizaNatPorCRCtaBancaria) && (utilizaNatPorProjeto))
    {
      if (utilizaNatPorProjeto) {
        relations.add("RelacaoEmpNatCtaContabil");
        relations.add("NaturCentroResultCtaContabil");
      }
    }
    else
    {
      relations.add("RelacaoEmpNatCtaContabil");
      relations.add("NaturezaProjetoCtaContabil");
    }
    return relations;
  }
}
