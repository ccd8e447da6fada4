/*
 * Shapes the financial-movement dynaform in three independent ways: invisible fields, ignored
 * fields, and two extra entity fields appended to the dataset XML. The invisible list always holds
 * the fixed TGFFIN and TGFTEF names, plus three TGFFIN fields when parameter
 * core.descricao.infdesbh.para.desbh is false. The ignored list is a fixed set of four TGFFIN
 * fields, and the methods share no state.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class MovimentacaoFinanceiraDynaformHelper extends DynaformHelperAdapter
{
  public Collection<String> getInvisibleFields()
    throws Exception
  {
    Collection<String> fields = new ArrayList();
    // With the parameter false the three extra names come first and the list holds 21 names; with
    // it true it holds 18.
    if (!((Boolean)MGECoreParameter.getParameter("core.descricao.infdesbh.para.desbh")).booleanValue())
    {
      fields.add("TGFFIN.NATUREZAOPERDES");
      fields.add("TGFFIN.MODELONFDES");
      fields.add("TGFFIN.SERIENFDES");
    }
    fields.add("TGFFIN.PRAZO");
    fields.add("TGFFIN.NUMTRANSF");
    fields.add("TGFFIN.RECEBCARTAO");
    fields.add("TGFTEF.REDE");
    fields.add("TGFTEF.DTTRANSACAO");
    fields.add("TGFTEF.VLRTRANSACAO");
    fields.add("TGFTEF.NUMCV");
    fields.add("TGFTEF.NUMPV");
    fields.add("TGFTEF.NUMDOC");
    fields.add("TGFTEF.DESDOBRAMENTO");
    fields.add("TGFTEF.NUFIN");
    fields.add("TGFTEF.TIPODOC");
    fields.add("TGFTEF.VLRTAXA");
    fields.add("TGFTEF.CONFIRMADO");
    fields.add("TGFTEF.COMPROVANTE");
    fields.add("TGFTEF.CODUSU");
    fields.add("TGFTEF.PROCESSO");
    fields.add("TGFTEF.BANDEIRA");
    return fields;
  }
  
  /**
   * Appends two entity elements to the given dataset, each with one field: INFCMC7 under path
   * TipoTitulo and CGC_CPF under Parceiro. It only adds, so a second call on the same element adds
   * them again.
   */
  public void visitDataSetElement(Element dataSet)
    throws Exception
  {
    Element tiptituloElement = new Element("entity").setAttribute("path", "TipoTitulo");
    tiptituloElement.addContent(new Element("field").setAttribute("name", "INFCMC7"));
    dataSet.addContent(tiptituloElement);
    Element parceiroElement = new Element("entity").setAttribute("path", "Parceiro");
    parceiroElement.addContent(new Element("field").setAttribute("name", "CGC_CPF"));
    dataSet.addContent(parceiroElement);
  }
  
  public Collection<String> getIgnoredFields()
    throws Exception
  {
    Collection<String> fields = new ArrayList();
    fields.add("TGFFIN.ATRASOINICIAL");
    fields.add("TGFFIN.VLRJUROSMAISMULTA");
    fields.add("TGFFIN.PRAZOINICIAL");
    fields.add("TGFFIN.PERCDESC");
    return fields;
  }
}
