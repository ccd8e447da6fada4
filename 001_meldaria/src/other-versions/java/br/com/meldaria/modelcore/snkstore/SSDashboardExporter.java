/*
 * Serializes one published dashboard into XML bytes. It loads the Dashboard row keyed by the
 * item's NUDSB, copies its text fields and embeds its parsed LAYOUT. For each gadget referenced in
 * that layout it adds a gadgetSS element with the Gadget row's fields and parsed CONFIG.
 * SSDashboardInstaller reads back the same gadgetSS elements and their nugdg, titulo, descricao,
 * categoria and urlcomponente attributes.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

/**
 * Classe responsável por gerar o xml, para cada dashboard publicado na store
 * 
 */
public class SSDashboardExporter extends SSTemplateExporter {
  
  @Override
  public byte[] export(DynamicVO itemVO) throws Exception {
    
    Element dashboardElement = new Element("dashboard");
    
    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    
    BigDecimal nuDsb = itemVO.asBigDecimal("NUDSB");
    
    DynamicVO dashboardVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Dashboard", nuDsb);
    
    // Null columns are written as empty strings here and in the gadget attributes below.
    dashboardElement.setAttribute("titulo", StringUtils.getNullAsEmpty(dashboardVO.asString("TITULO")));
    
    dashboardElement.setAttribute("descricao", StringUtils.getNullAsEmpty(dashboardVO.asString("DESCRICAO")));
    
    dashboardElement.setAttribute("grupo", StringUtils.getNullAsEmpty(dashboardVO.asString("GRUPO")));
    
    /* Layout */

    String layout = null;
    
    // A dashboard without LAYOUT cannot be exported, so it fails with a registered model exception
    // naming its title and NUDSB.
    if (dashboardVO.asClob("LAYOUT") != null) {
      
      layout = new String(dashboardVO.asClob("LAYOUT"));
      
    } else {
      
      throw (MGEModelException) SKError.registry(TSLevel.ERROR,"CORE_E03813", new MGEModelException("O dashboard " + dashboardVO.asString("TITULO") + " possui LAYOUT nulo, não pode ser publicado. NUDSB(" + nuDsb + ")."));
      
    }
    
    // The root is detached so it can be added under the dashboard element, because a JDOM element
    // can have only one parent.
    Element layoutElement = XMLUtils.buildDocumentFromString(layout).detachRootElement();
    
    dashboardElement.addContent(layoutElement);
    
    /* Gadgets */

    Collection<Element> gadgetList = XMLUtils.SimpleXPath.selectNodes(layoutElement, "container//gadget");
    
    // The XPath matches gadget elements at any depth below the layout's container children. Each
    // gadget's id attribute is required and must parse as a number, since it is the Gadget primary
    // key.
    for (Element gadgetElement : gadgetList) {
      
      Element gadgetSSElement = new Element("gadgetSS");
      
      BigDecimal nuGdg = XMLUtils.getRequiredAttributeAsBigDecimal(gadgetElement, "id");
      
      DynamicVO gadgetVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Gadget", nuGdg);
      
      // nugdg keeps the source key so the installer can find this gadget's id in the layout and
      // replace it with the new key.
      gadgetSSElement.setAttribute("nugdg", nuGdg.toString());
      
      gadgetSSElement.setAttribute("titulo", StringUtils.getNullAsEmpty(gadgetVO.asString("TITULO")));
      
      gadgetSSElement.setAttribute("descricao", StringUtils.getNullAsEmpty(gadgetVO.asString("DESCRICAO")));
      
      gadgetSSElement.setAttribute("categoria", StringUtils.getNullAsEmpty(gadgetVO.asString("CATEGORIA")));
      
      gadgetSSElement.setAttribute("urlcomponente", StringUtils.getNullAsEmpty(gadgetVO.asString("URLCOMPONENTE")));
      
      // CONFIG is parsed as XML and its root is embedded the same way as the layout.
      String config = new String(gadgetVO.asClob("CONFIG"));
      
      Element configElement = XMLUtils.buildDocumentFromString(config).detachRootElement();
      
      gadgetSSElement.addContent(configElement);
      
      dashboardElement.addContent(gadgetSSElement);
      
    }
    
    // The string is encoded with the platform default charset.
    return XMLUtils.elementToString(dashboardElement).getBytes();
    
  }
  
}
