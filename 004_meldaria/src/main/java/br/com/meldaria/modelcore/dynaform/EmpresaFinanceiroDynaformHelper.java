/*
 * Configures the company financial form through three independent overrides of
 * DynaformHelperAdapter. visitDataSetElement appends n:1 entity paths and the fields to load with
 * them to the XML dataset. getInvisibleFields returns the TGFEMP columns to hide, and
 * getInvisibleOneToManyRelations returns the tabs to hide. Both lists depend on boolean system
 * parameters read through MGECoreParameter and, when MGEUtils reports presence, on the product
 * keys returned by SASComm. Each call builds a fresh list, so no state is shared between calls or
 * between methods.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public class EmpresaFinanceiroDynaformHelper extends DynaformHelperAdapter
{
  /**
   * Adiciona ao DataSet entidades n:1 com os campos que devem ser carregados junto com o formulário.
   * 
   * @param dataSet
   *          Elemento de dataset que recebe as entidades adicionais
   * @throws Exception
   */
  @Override
  public void visitDataSetElement(Element dataSet) throws Exception
  {
    // Carrega o UF da cidade.
    Element UFentity = new Element("entity").setAttribute("path", "Empresa.Cidade.UnidadeFederativa");
    // Each entity element carries a dotted path starting at the main entity, plus nested field
    // elements naming the columns to load. Here the path reaches UnidadeFederativa through Cidade.
    Element UFfield = new Element("field").setAttribute("name", "UF");
    UFentity.addContent(UFfield);
    dataSet.addContent(UFentity);
    
    // Carrega o código do município através do campo Cidade da empresa.
    Element cidadeEntity = new Element("entity").setAttribute("path", "Empresa.Cidade");
    // Cidade gets its own entity element, separate from the deeper UnidadeFederativa path, so
    // CODMUNFIS is read from the city itself.
    Element codmumField = new Element("field").setAttribute("name", "CODMUNFIS");
    cidadeEntity.addContent(codmumField);
    dataSet.addContent(cidadeEntity);
  }
  
  /**
   * Retorna uma coleção de nomes de campos que não serão visualizados
   * 
   * @return coleção de nomes de campos que não serão visualizados
   * @throws Exception
   */
  @Override
  public Collection<String> getInvisibleFields() throws Exception
  {
    // Names use the TABLE.COLUMN form. The first three are hidden unconditionally; the rest are
    // hidden only when a parameter is off or a product key is absent.
    Collection<String> fields = new ArrayList<String>();
    
    fields.add("TGFEMP.MAXDEBINDENIZ");
    fields.add("TGFEMP.MAXCREDINDENIZ");
    
    fields.add("TGFEMP.COMPLITEMNOTA");
    
    // Each parameter is cast to Boolean and unboxed, so the stored value must be a non-null
    // Boolean. A null throws NullPointerException and any other type throws ClassCastException. A
    // false value hides the matching field.
    if (!((Boolean) MGECoreParameter.getParameter("fin.regime.especial.apuracao.icms")).booleanValue())
    {
      fields.add("TGFEMP.TEMREAICMS");
    }
    
    if (!((Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.empresa")).booleanValue())
    {
      fields.add("TGFEMP.CODTAB");
    }
    
    if (!((Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa")).booleanValue())
    {
      fields.add("TGFEMP.CODTABALT");
    }
    
    // One switch governs two columns: with per-company cost control off, both the calculation
    // table and the pricing formula are hidden.
    if (!((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue())
    {
      fields.add("TGFEMP.CODTABCALC");
      fields.add("TGFEMP.CODFORMPREC");
    }
    
    // The license checks run only when MGEUtils reports presence. Otherwise nothing in this block
    // is hidden, and all of these columns stay visible.
    if (MGEUtils.isSasPresent())
    {
      Map licences = SASComm.getLicensedProducts();
      // The NFS-e fields stay visible if any one of the four keys is licensed; they are hidden
      // only when none of them is.
      if (!licences.containsKey("20426") && !licences.containsKey("20457") && !licences.containsKey("30706") && !licences.containsKey("30619"))
      {
        fields.add("TGFEMP.NFSE");
        fields.add("TGFEMP.INCENTCULT");
        fields.add("TGFEMP.REGIMEESPTRIBISS");
      }
      
      // FLEX is hidden only when none of the three keys is licensed.
      if (licences != null && !licences.containsKey("30353") && !licences.containsKey("30342") && !licences.containsKey("20480"))
      {
        fields.add("TGFEMP.FLEX");
      }
      
      // The scheduling and color fields depend on a single key; without it all thirteen columns
      // are hidden.
      if (licences != null && !licences.containsKey("20455"))
      {
        fields.add("TGFEMP.CODTIPPARC");
        fields.add("TGFEMP.HORAINICIAL");
        fields.add("TGFEMP.HORAFINAL");
        fields.add("TGFEMP.INTERVALO");
        fields.add("TGFEMP.NOTAMODELODAGENDA");
        fields.add("TGFEMP.QTDLIMITEMES");
        fields.add("TGFEMP.VALIDACPFCNPJ");
        fields.add("TGFEMP.CORAGENDADO");
        fields.add("TGFEMP.CORENCAIXADO");
        fields.add("TGFEMP.CORFIXADO");
        fields.add("TGFEMP.CORATENDIDO");
        fields.add("TGFEMP.CORBLOQUEADO");
        fields.add("TGFEMP.CORFATURADO");
      }
      
      // The connector fields are hidden only when neither of the two keys is licensed.
      if (!licences.containsKey("30658") && !licences.containsKey("20487"))
      {
        fields.add("TGFEMP.JOBKEYNDD");
        fields.add("TGFEMP.CONECTORNFSE");
      }
      
      if (!licences.containsKey("20426") && !licences.containsKey("20457") && !licences.containsKey("30706") && !licences.containsKey("30619"))
      {
        fields.add("TGFEMP.INCENTCULT");
        fields.add("TGFEMP.NFSE");
        fields.add("TGFEMP.REGIMEESPTRIBISS");
        fields.add("TGFEMP.AGRUPASERVFAT");
        fields.add("TGFEMP.MARCANOTRPS");
        
        fields.add("TGFEMP.CONSVLRLIQNFSE");
        fields.add("TGFEMP.SENHANFSE");
        fields.add("TGFEMP.USUARIONFSE");
        fields.add("TGFEMP.FRASENFSE");
        fields.add("TGFEMP.CODEMPMATRIZNFSE");
        fields.add("TGFEMP.JOBKEYNDD");
        fields.add("TGFEMP.CONECTORNFSE");
        fields.add("TGFEMP.TIPTRANSMNFSE");
        fields.add("TGFEMP.CODUSUNFSE");
        fields.add("TGFEMP.CODCONTRINFSE");
        fields.add("TGFEMP.SERNAOTRIBBASEISS");
      }
    }
    
    // From here on, the checks run whether or not MGEUtils reported presence.
    if (!((Boolean) MGECoreParameter.getParameter("com.permite.duplicar.aliquota.icms")).booleanValue())
    {
      fields.add("TGFEMP.FILTROALIQICMSSQL");
    }
    
    if (!((Boolean) MGECoreParameter.getParameter("mgecom.reduz.icms.base.pisCofins")).booleanValue())
    {
      fields.add("TGFEMP.REDICMSBCPISCONFINS");
      fields.add("TGFEMP.REDDIFALBCPISCOF");
    }
    
    if (!((Boolean) MGECoreParameter.getParameter("mgecore.red.icms.bc.pis.cofins")).booleanValue())
    {
      fields.add("TGFEMP.REDSTBCPISCOFINS");
    }
    
    if (!((Boolean) MGECoreParameter.getParameter("mgecom.reduz.iss.base.pisCofins")).booleanValue())
    {
      fields.add("TGFEMP.REDISSBCPISCONF");
    }
    
    if (!MGECoreParameter.getParameterAsBoolean("mgecom.reduz.pis.cofins.base.propria.pis.cofins"))
    {
      fields.add("TGFEMP.REDPISBCPISCOFINS");
    }
    
    return fields;
  }
  
  /**
   * Retorna uma coleção com os nomes das abas (relacionamentos 1:N) a serem ocultadas do usuário
   * 
   * @return coleção de nomes de abas a serem ocultadas do usuário
   * @throws Exception
   */
  @Override
  public Collection<String> getInvisibleOneToManyRelations() throws Exception
  {
    Collection<String> abasOcultas = new ArrayList<String>();
    // The FaturamentoCruzado tab stays visible only when the cross-company settlement parameter is
    // true; when it is false, the tab is returned here and hidden.
    if (!((Boolean) MGECoreParameter.getParameter("fin.baixa.faturamento.cruzado.empresas")).booleanValue())
    {
      abasOcultas.add("FaturamentoCruzado");
    }
    
    return abasOcultas;
  }
  
}
