/*
 * Configures the Ordem de Carga form. It stores the main entity name it is given, lists TGFORD
 * columns to ignore and to hide, and hides two one-to-many tabs. It adds the company's WMSDOCAREP
 * field to the dataset only when the entity is OrdemCarga. setMainEntityName must run before
 * visitDataSetElement, because the stored name decides whether anything is added. The ignored and
 * hidden column lists are fixed apart from two license checks.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

public class OrdemCargaDynaformHelper extends DynaformHelperAdapter
{
  /**
   * Stays null until setMainEntityName is called; while it is null, the check in
   * visitDataSetElement is false.
   */
  private String entityName;

  @Override
  public void setMainEntityName(String mainEntityName) {
    this.entityName = mainEntityName;
  }

  @Override
  public Collection<String> getIgnoredFields() throws Exception
  {
    Collection<String> ignoredFields = new ArrayList<String>();
    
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
    ignoredFields.add("TGFORD.CODEMPPAI");
    
    //Campos ignorados quando o produto correspondente não está licenciado
    if (MGEUtils.isSasPresent()) {

      Map licenses = SASComm.getLicensedProducts();

      // Without this key, the three driver evaluation fields are ignored.
      if (!licenses.containsKey("30614")) {
        ignoredFields.add("TGFORD.STATUSAVAL");
        ignoredFields.add("TGFORD.OBSMOTORISTA");
        ignoredFields.add("TGFORD.JUSTIFICATIVA");
      }

      // With ||, CODDOCA is kept only when both keys are licensed; lacking either one adds it to
      // the ignored list.
      if (!licenses.containsKey("30336") || !licenses.containsKey("80084")) {
        ignoredFields.add("TGFORD.CODDOCA");
      }
    }

    return ignoredFields;
  }
	
	@Override
  public Collection<String> getInvisibleFields() throws Exception
	{
	  Collection<String> invisibleFields = new ArrayList<String>();
	  invisibleFields.add("TGFORD.CODPARCDEST");
	  invisibleFields.add("TGFORD.CODLOCAL");
	  invisibleFields.add("TGFORD.CODTIPOPERTRANSB");
	  
	  return invisibleFields;
	}
	
    @Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception{
		Collection<String> invisibleRelationships = new ArrayList<String>();
		invisibleRelationships.add("TipoOperacao");
		invisibleRelationships.add("CabecalhoNota");
		
		return invisibleRelationships;
	}

	@Override
	public void visitDataSetElement(Element dataSet) throws Exception {
		//Carrega o campo WMSDOCAREP da empresa na tela de Ordem de Carga
		  if("OrdemCarga".equals(entityName))
		  {
		      Element entity = new Element("entity").setAttribute("path", "Empresa.EmpresaFinanceiro");
		      Element field = new Element("field").setAttribute("name", "WMSDOCAREP");
		      entity.addContent(field);
		      dataSet.addContent(entity);		      
		  }
	}
}
