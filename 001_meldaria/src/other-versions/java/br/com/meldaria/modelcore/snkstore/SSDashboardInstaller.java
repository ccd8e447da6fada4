/*
 * Recreates a dashboard from the XML the exporter produces. Each gadgetSS element becomes a new
 * Gadget row, and the gadget ids in the layout are remapped to the new keys. Then a Dashboard row
 * holding the rewritten layout is created, along with a menu item, and each created record is
 * logged through logTemplateItem. Gadgets are inserted first because the layout stored with the
 * dashboard must already carry their new keys.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.CipherUtils;
import br.com.meldaria.modelcore.util.DashboardUtil;

import com.meldaria.util.StringUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class SSDashboardInstaller extends SSTemplateInstaller {
	
	private EntityFacade dwfFacade;
	
	public SSDashboardInstaller(EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
		this.dwfFacade = dwfFacade;
	}
	
	@SuppressWarnings("unchecked")
  @Override
	public int install(byte[] templateContent) throws Exception {
		// The package is decoded as ISO-8859-1, and the parser is set not to load external general
		// entities, external parameter entities or external DTDs.
		String sTemplateContent = new String(templateContent, "ISO-8859-1");
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document pkgContentAsXml = builder.build(new StringReader(sTemplateContent));
		XMLOutputter outputter = new XMLOutputter(getXmlFormatter());
		
		Element dashboardElem = pkgContentAsXml.getRootElement();
		
		List<Element> gadgets = (List<Element>) dashboardElem.getChildren("gadgetSS");
		Element layoutDashboard = dashboardElem.getChild("layout");
		
		List<String> newGdgValues = new ArrayList<String>();
		
		for (Element gadget : gadgets) {

			DynamicVO gadgetVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Gadget");
			
			String tituloGadget = StringUtils.getEmptyAsNull(gadget.getAttributeValue("titulo"));
			
			// An empty or missing title becomes the placeholder, while the other empty attributes
			// are stored as null.
			gadgetVO.setProperty("TITULO", tituloGadget == null ? "<SEM TÍTULO>" : tituloGadget);
			
			gadgetVO.setProperty("DESCRICAO", StringUtils.getEmptyAsNull(gadget.getAttributeValue("descricao")));
			
			gadgetVO.setProperty("CATEGORIA", StringUtils.getEmptyAsNull(gadget.getAttributeValue("categoria")));
			
			gadgetVO.setProperty("URLCOMPONENTE", StringUtils.getEmptyAsNull(gadget.getAttributeValue("urlcomponente")));
			
			// The gadget child of gadgetSS, which is the exported CONFIG root, is serialized back.
			// When getIsCript is true it is stored encrypted.
			if(getIsCript()) {
				String toEncript = outputter.outputString(gadget.getChild("gadget"));
				gadgetVO.setProperty("CONFIG", CipherUtils.encript(toEncript).toCharArray());
			} else {
				gadgetVO.setProperty("CONFIG", outputter.outputString(gadget.getChild("gadget")).toCharArray());
			}
      
      // The license check runs on each gadget before it is inserted.
      DashboardUtil.getInstance().validarLicencaDashboardJiva(gadgetVO);
			
			dwfFacade.createEntity("Gadget", gadgetVO);
			
			BigDecimal nuGdg = gadgetVO.asBigDecimal("NUGDG");
			
			String oldNuGdg = StringUtils.getEmptyAsNull(gadget.getAttributeValue("nugdg"));
			
			// Ids are first given an underscore prefix so that a new key equal to another gadget's
			// old id is not matched again. For example, gadget A goes from 5 to _12 and gadget B
			// from 12 to _13; the loop below then turns _12 into 12 and _13 into 13. Without the
			// prefix, B's pass would also rewrite A's new 12.
			updateGadgetId(layoutDashboard, oldNuGdg , "_" + nuGdg.toPlainString());
			
			newGdgValues.add(nuGdg.toPlainString());
			
			logTemplateItem("Gadget", nuGdg.toPlainString());
						
		}

		for (String newGdgValue : newGdgValues) {
			updateGadgetId(layoutDashboard, "_" + newGdgValue, newGdgValue);
		}
		
		DynamicVO dashboardVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Dashboard");
		
		String titulo = StringUtils.getEmptyAsNull(dashboardElem.getAttributeValue("titulo"));
		
		dashboardVO.setProperty("TITULO",  titulo == null ? "<SEM TÍTULO>" : titulo);
		
		dashboardVO.setProperty("DESCRICAO", StringUtils.getEmptyAsNull(dashboardElem.getAttributeValue("descricao")));
		
		// The layout stored is the one with remapped ids.
		dashboardVO.setProperty("LAYOUT", outputter.outputString(layoutDashboard).toCharArray());
		
		dwfFacade.createEntity("Dashboard", dashboardVO);
		
		BigDecimal nuDsb = dashboardVO.asBigDecimal("NUDSB");
		
		logTemplateItem("Dashboard", nuDsb.toPlainString());
		
		// The raw title, which may be null, is passed here rather than the placeholder.
		String resourceId = incluirItemMenu(titulo, nuDsb.toString(), "D");
		
		logTemplateItem("ItemMenu", resourceId);
		
		// The result is 0 whenever the install completes; failures surface as exceptions.
		return 0;
	}
	
	/**
	 * Walks the tree depth-first. A gadget element whose id matches gets the new id and its
	 * children are not visited; any other element recurses into all of its child elements.
	 */
	@SuppressWarnings("unchecked")
	private void updateGadgetId(Element element, String oldGadgetId, String newGadgetId) throws Exception {

		if("gadget".equals(element.getName()) && oldGadgetId.equals(element.getAttributeValue("id"))) {
			element.setAttribute("id", newGadgetId);
		} else {
			Iterator iterator = element.getChildren().iterator();
			while(iterator.hasNext()) {
				Element childElement = (Element) iterator.next();
				updateGadgetId(childElement, oldGadgetId, newGadgetId);
			}
		}

	}

}
