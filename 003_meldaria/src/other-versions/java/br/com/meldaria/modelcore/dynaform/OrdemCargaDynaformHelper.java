/*
 * Lists the fields and relations the load-order dynaform hides or ignores. Fourteen TGFORD fields
 * are always ignored. More are added only when MGEUtils.isSasPresent() is true and certain product
 * keys are missing from the licensed-products map. The invisible fields and hidden one-to-many
 * relations are fixed lists built anew on each call.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class OrdemCargaDynaformHelper extends DynaformHelperAdapter
{
  public Collection<String> getIgnoredFields()
    throws Exception
  {
    Collection ignoredFields = new ArrayList();
    ignoredFields.add("TGFORD.ORDEMCARGAPAI");
    ignoredFields.add("TGFORD.SEQCARGA");
    ignoredFields.add("TGFORD.DHINICIALPESAGEM");
    ignoredFields.add("TGFORD.DHFINALPESAGEM");
    ignoredFields.add("TGFORD.CODUSU");
    ignoredFields.add("TGFORD.DTALTER");
    ignoredFields.add("TGFORD.DTALTERROTCAT");
    ignoredFields.add("TGFORD.FRETECALC");
    ignoredFields.add("TGFORD.NUFINACERTO");
    ignoredFields.add("TGFORD.VLRDIFACERTO");
    ignoredFields.add("TGFORD.NUCAIXA");
    ignoredFields.add("TGFORD.CODUSURETORNO");
    ignoredFields.add("TGFORD.DTRETORNO");
    ignoredFields.add("TGFORD.QTDENTREGA");
    // When this check is false the licence map is never read, and the four licence-dependent
    // fields stay out of the ignored list.
    if (MGEUtils.isSasPresent())
    {
      Map licenses = SASComm.getLicensedProducts();
      // Missing key 30614 adds three fields together; the CODDOCA check below is independent of
      // it.
      if (!licenses.containsKey("30614"))
      {
        ignoredFields.add("TGFORD.STATUSAVAL");
        ignoredFields.add("TGFORD.OBSMOTORISTA");
        ignoredFields.add("TGFORD.JUSTIFICATIVA");
      }
      // CODDOCA is ignored only when both keys are absent, so either one being present keeps it
      // out. Example: a map holding only 30336 does not add CODDOCA.
      if ((!licenses.containsKey("30336")) && (!licenses.containsKey("80084"))) {
        ignoredFields.add("TGFORD.CODDOCA");
      }
    }
    return ignoredFields;
  }
  
  public Collection<String> getInvisibleFields()
    throws Exception
  {
    Collection invisibleFields = new ArrayList();
    invisibleFields.add("TGFORD.CODPARCDEST");
    invisibleFields.add("TGFORD.CODLOCAL");
    invisibleFields.add("TGFORD.CODTIPOPERTRANSB");
    return invisibleFields;
  }
  
  public Collection<String> getInvisibleOneToManyRelations()
    throws Exception
  {
    Collection invisibleRelationships = new ArrayList();
    invisibleRelationships.add("TipoOperacao");
    invisibleRelationships.add("CabecalhoNota");
    return invisibleRelationships;
  }
}
