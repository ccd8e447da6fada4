package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;

/**
 * Serializes a dashboard and every gadget referenced in its layout into one XML document for the
 * store.
 */
public class SSDashboardExporter extends SSTemplateExporter
{
	
    /**
     * Obtém o dashboard pelo id e o serializa em XML para a exportação via loja
     * 
     * @param itemVO item contendo o NUDSB do dashboard
     * @return byte[] - Conteúdo XML do dashboard e de seus gadgets
     * @throws Exception
     */
    @Override
    public byte[] export(DynamicVO itemVO) throws Exception {

    	//Criação de um elemento JDOM, dashboard, que servirá para armazenar os gadgets e atributos do dashboard.
    	Element dashboardElement = new Element("dashboard");
    	
    	//Requisição da fachada que permitirá buscar o conteúdo do dashboard
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		BigDecimal nuDsb = itemVO.asBigDecimal("NUDSB");
		
		DynamicVO dashboardVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Dashboard", nuDsb);
		
		// Null text fields are written as empty strings, so each of these attributes always
		// exists.
		dashboardElement.setAttribute("titulo", StringUtils.getNullAsEmpty(dashboardVO.asString("TITULO")));
		dashboardElement.setAttribute("descricao", StringUtils.getNullAsEmpty(dashboardVO.asString("DESCRICAO")));
        dashboardElement.setAttribute("grupo", StringUtils.getNullAsEmpty(dashboardVO.asString("GRUPO")));
		
		String layout = null;

		//Conversão do clob referente ao campo layout
		if (dashboardVO.asClob("LAYOUT") != null) {
            layout = new String (dashboardVO.asClob("LAYOUT"));
        } else {
        	// A dashboard without LAYOUT cannot be published, and export stops here.
        	throw new MGEModelException(new StringBuilder("O dashboard ").append(dashboardVO.asString("TITULO")).append(" possui LAYOUT nulo, não pode ser publicado. NUDSB(").append(nuDsb).append(").").toString());
        }
		
		//Inclusão do conteúdo refernete ao layout no dom do dashboard
		 Element layoutElement = XMLUtils.buildDocumentFromString(layout).detachRootElement();
		 // The layout element comes first, followed by one gadgetSS sibling per gadget.
		 // SSDashboardInstaller reads both "layout" and "gadgetSS" from this root.
		 dashboardElement.addContent(layoutElement);				 
		
		//Recuperação de todos os gadgets
		Collection<Element> gadgetList = XMLUtils.SimpleXPath.selectNodes(layoutElement, "container//gadget");
		
		//Varre novamente o layout para inserir so atributos encontrados na entidade Gadget nos elementos gadgetSS 			
		for (Element gadgetElement : gadgetList) {
			
			Element gadgetSSElement = new Element("gadgetSS");
			
			// Each gadget in the layout must carry a numeric id, which is used as the Gadget
			// primary key. A missing id throws.
			BigDecimal nuGdg = XMLUtils.getRequiredAttributeAsBigDecimal(gadgetElement, "id");
			DynamicVO gadgetVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Gadget", nuGdg);
			
			// The original key goes in nugdg so the installer can find and rewrite this gadget's
			// id in the layout.
			gadgetSSElement.setAttribute("nugdg", nuGdg.toString());
			gadgetSSElement.setAttribute("titulo", StringUtils.getNullAsEmpty(gadgetVO.asString("TITULO")));
			gadgetSSElement.setAttribute("descricao", StringUtils.getNullAsEmpty(gadgetVO.asString("DESCRICAO")));
			gadgetSSElement.setAttribute("categoria", StringUtils.getNullAsEmpty(gadgetVO.asString("CATEGORIA")));
			gadgetSSElement.setAttribute("urlcomponente", StringUtils.getNullAsEmpty(gadgetVO.asString("URLCOMPONENTE")));
			
			//Conversão do clob para string referente a todas as configurações do gadget
			String config = new String (gadgetVO.asClob("CONFIG"));
			// inclusão das configurações dentro do elemento gadgetSS
			Element configElement = XMLUtils.buildDocumentFromString(config).detachRootElement();
			gadgetSSElement.addContent(configElement);
						
			dashboardElement.addContent(gadgetSSElement);
		}
	
		// The bytes are encoded with the platform default charset.
		return (XMLUtils.elementToString(dashboardElement).getBytes());
	}
}
