package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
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

/**
 * Rebuilds an exported dashboard. Each gadget is inserted as a new row, the layout's gadget ids
 * are rewritten to the new keys, and then the dashboard and its menu item are created.
 */
public class SSDashboardInstaller extends SSTemplateInstaller
{
	/**
	 * Fachada, recuperada via construtor, necessária durante a instalação do dashboard
	 * para a criação dos gadgets e dashboard
	 */
	private EntityFacade dwfFacade;

	public SSDashboardInstaller(EntityFacade dwfFacade, BigDecimal codUsu, 
			String chaveMeldariaStore, String sequenciaMeldariaStore,
			String nomeItem, String codHis) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
		this.dwfFacade = dwfFacade;
	}
	
	@Override
	public int install(byte[] templateContent) throws Exception
	{
		
		// Obtenção do XML original, referente o dashboard e gadget(s) exportado(s) via loja
		String sTemplateContent = new String(templateContent, "ISO-8859-1");
		
		// Entidades externas desabilitadas, pois o conteúdo vem de fora do servidor
		SAXBuilder saxBuilder = new SAXBuilder();
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document pkgContentAsXml = saxBuilder.build(new StringReader(sTemplateContent));
        XMLOutputter outputter = new XMLOutputter(SSTemplateInstaller.getXmlFormatter());
		
        //Coleta do dashboard exportado e dos gadgets referentes
		Element dashboardElem = pkgContentAsXml.getRootElement();
		// These are the element names written by SSDashboardExporter.
		List<Element> gadgets = dashboardElem.getChildren("gadgetSS");
		Element layoutDashboard = dashboardElem.getChild("layout");
		
		ArrayList<String> newGdgValues = new ArrayList<String>();
		String oldNuGdg;
		
		//Obtenção dos gadgets a serem incluídos no banco 
		for (Element gadget : gadgets)
		{	
			//Inclusão dos gadgets no banco
			DynamicVO gadgetVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Gadget");
			
			//Inserção dos atributos referentes ao gadget dentro de um VO
			String tituloGadget = StringUtils.getEmptyAsNull(gadget.getAttributeValue("titulo"));
			// An empty or missing title is stored as a placeholder.
			gadgetVO.setProperty("TITULO", (tituloGadget == null ? "<SEM TÍTULO>" : tituloGadget));
			gadgetVO.setProperty("DESCRICAO", StringUtils.getEmptyAsNull(gadget.getAttributeValue("descricao")));
			gadgetVO.setProperty("CATEGORIA", StringUtils.getEmptyAsNull(gadget.getAttributeValue("categoria")));
			gadgetVO.setProperty("URLCOMPONENTE", StringUtils.getEmptyAsNull(gadget.getAttributeValue("urlcomponente")));	
			
			//Conversão do conteúdo referenete ao gadget (definido em 'config') para a entidade gadget
			
			if (getIsCript()) 
			{
                String toEncript = outputter.outputString(gadget.getChild("gadget"));				
                // CONFIG stores the gadget element nested in gadgetSS, encrypted when getIsCript()
                // is true.
                gadgetVO.setProperty("CONFIG", CipherUtils.encript(toEncript).toCharArray());
			}
			else
			{
                gadgetVO.setProperty("CONFIG", outputter.outputString(gadget.getChild("gadget")).toCharArray());
			}
			// validação, na fase de instalação, da licença do dashboard, para criação de dashboard ou refresh de layout
		    DashboardUtil.getInstance().validarLicencaDashboardJiva(gadgetVO);
			
			//Salvando o gadget no banco e retornando o atributo NUGDG (dado autoincremental) para a troca no layout
			//no atributo id
            dwfFacade.createEntity("Gadget", (EntityVO) gadgetVO);
			// NUGDG is generated, so it can only be read after createEntity.
			BigDecimal nuGdg = gadgetVO.asBigDecimal("NUGDG");

			//Cada gadget possui dentro do atributo id, no campo layout, um identificador diferenciado referente ao
			// código do gadget exportado, para não conflitar o primary key do gadget. Então, formamos uma string para
			// troca.
			oldNuGdg = StringUtils.getEmptyAsNull(gadget.getAttributeValue("nugdg"));
			// The first pass rewrites old ids to "_" plus the new key. The prefix keeps a new key
			// from matching an old id that has not been processed yet. Example: exported gadgets 5
			// and 7 might receive keys 7 and 9. Without the prefix, 5 would become 7, and
			// processing old 7 would then rewrite both gadgets to 9.
			updateGadgetId(layoutDashboard, oldNuGdg, "_" + nuGdg.toPlainString());
			newGdgValues.add(nuGdg.toPlainString());
			
			logTemplateItem("Gadget", nuGdg.toPlainString());
		}
		
		//Incluindo, no campo layout, o NUGDG nos dados exportados do dashboard de acordo
		// com o gadget corrente
		for (String newGdgValue: newGdgValues){
			// The second pass removes the prefix, so "_7" becomes "7".
			updateGadgetId(layoutDashboard, "_"+newGdgValue, newGdgValue);
		}
		
		
		//Preenchendo o VO referente ao Dashboard
		DynamicVO dashboardVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Dashboard");
		String titulo = StringUtils.getEmptyAsNull(dashboardElem.getAttributeValue("titulo"));
		dashboardVO.setProperty("TITULO", (titulo == null ? "<SEM TÍTULO>" : titulo));
		dashboardVO.setProperty("DESCRICAO", StringUtils.getEmptyAsNull(dashboardElem.getAttributeValue("descricao")));
		// The layout is serialized only after both id passes have finished.
		dashboardVO.setProperty("LAYOUT", outputter.outputString(layoutDashboard).toCharArray());
		
		//Salvando o Dashboard no banco
        dwfFacade.createEntity("Dashboard", (EntityVO) dashboardVO);
		BigDecimal nuDsb = dashboardVO.asBigDecimal("NUDSB");
		logTemplateItem("Dashboard", nuDsb.toPlainString());

		// The menu item of type "D" points to the new NUDSB.
		String resourceId = incluirItemMenu(titulo, nuDsb.toString(), "D");
		logTemplateItem("ItemMenu", resourceId);

		// Always returns 0.
		return 0;
	}
	
	/**
	 * Método recursivo para percorrer um "árvore" JDOM e atualizar o atributo
	 * 'id', tanto no layout como no elemento gadget, do gadget exportado para
	 * o novo gadget do gadget persistido.
	 * 
	 * @param element
	 * @param oldGadgetId
	 * @param newGadgetId
	 * @throws Exception
	 */
	private void updateGadgetId(Element element, String oldGadgetId,
			String newGadgetId) throws Exception {
		// oldGadgetId must not be null. The recursion does not descend into a gadget whose id
		// matched.
		if ("gadget".equals(element.getName())
				&& oldGadgetId.equals(element.getAttributeValue("id"))) {
			element.setAttribute("id", newGadgetId);
		} else {
			for (Iterator iterator = element.getChildren().iterator(); iterator
					.hasNext();) {
				Element childElement = (Element) iterator.next();
				updateGadgetId(childElement, oldGadgetId, newGadgetId);
			}
		}
	}
	
	
}
