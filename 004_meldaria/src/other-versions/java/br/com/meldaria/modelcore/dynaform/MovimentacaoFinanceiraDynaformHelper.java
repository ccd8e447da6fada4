/*
 * Configures the financial movement form. It hides TGFFIN and TGFTEF columns, lists four TGFFIN
 * columns as ignored, and adds three n:1 entities with extra fields to the dataset. Only the first
 * three hidden fields depend on a system parameter; everything else is fixed. Each method builds
 * new lists or elements on every call.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class MovimentacaoFinanceiraDynaformHelper extends DynaformHelperAdapter
{
  @Override
  public Collection<String> getInvisibleFields() throws Exception
  {
    Collection<String> fields = new ArrayList<String>();
    
    // The cast and unboxing require a non-null Boolean parameter; a false value hides the three
    // destination document fields.
    if (!((Boolean) MGECoreParameter.getParameter("core.descricao.infdesbh.para.desbh")).booleanValue())
    {
      fields.add("TGFFIN.NATUREZAOPERDES");
      fields.add("TGFFIN.MODELONFDES");
      fields.add("TGFFIN.SERIENFDES");
    }
    
    fields.add("TGFFIN.PRAZO");
    fields.add("TGFFIN.NUMTRANSF");
    fields.add("TGFFIN.RECEBCARTAO");
    
    // Columns of the related TGFTEF table go into the same list as TGFFIN, using the same
    // TABLE.COLUMN form.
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
    
    return fields;
  }
  
  @Override
  public void visitDataSetElement(Element dataSet) throws Exception
  {
    Element tiptituloElement = new Element("entity").setAttribute("path", "TipoTitulo");
    tiptituloElement.addContent(new Element("field").setAttribute("name", "INFCMC7"));
    dataSet.addContent(tiptituloElement);

    Element parceiroElement = new Element("entity").setAttribute("path", "Parceiro");
    parceiroElement.addContent(new Element("field").setAttribute("name", "CGC_CPF"));
    dataSet.addContent(parceiroElement);
    
    // One entity element can carry several field children; TipoOperacao brings both TIPMOV and
    // CODMODDOC.
    Element tipoOperacaoElement = new Element("entity").setAttribute("path", "TipoOperacao");
    tipoOperacaoElement.addContent(new Element("field").setAttribute("name", "TIPMOV"));
    tipoOperacaoElement.addContent(new Element("field").setAttribute("name", "CODMODDOC"));
    dataSet.addContent(tipoOperacaoElement);
  }
  
  @Override
  public Collection<String> getIgnoredFields() throws Exception
  {
    Collection<String> fields = new ArrayList<String>();
    fields.add("TGFFIN.ATRASOINICIAL");
    fields.add("TGFFIN.VLRJUROSMAISMULTA");
    fields.add("TGFFIN.PRAZOINICIAL");
    fields.add("TGFFIN.PERCDESC");
    return fields;
  }
}
