/*
 * Loads embedded dashboard and gadget definitions from XML classpath resources, replacing "@res:"
 * keys with translated text before the XML is parsed. getEmbeddedGadget and getEmdeddedDashboard
 * read an index file under a profile-dependent prefix and pick the element whose id attribute
 * matches. They then load a second resource that the element names and append it to that element
 * as a child. Every load opens and closes its own JDBC session for the translations.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

public class EmbeddedUtils {
	
	private final static Pattern regexChaveI18n = Pattern.compile("@res:[\\w]+", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	public static Element loadEmbeddedInfo(InputStream is) throws Exception {
		// Defaults the resource encoding to ISO-8859-1.
		return loadEmbeddedInfo(is, "ISO-8859-1");
	}
	
	public static Element loadEmbeddedInfo(InputStream is, String encode) throws Exception {
		String source = getSourceAsString(is, encode);
		source = processI18n(source);
		Document doc = XMLUtils.buildDocumentFromString(source);
		// The root is detached from its parsed document so that it can later be added to another
		// element with addContent; JDOM refuses to add content that still has a parent.
		return (Element) doc.getRootElement().detach();
	}
	
	/**
	 * readLine drops line terminators and the lines are joined with nothing between them, so
	 * "a\nb" becomes "ab"; a key or word split across two lines ends up joined.
	 */
	private static String getSourceAsString(InputStream is, String encode) throws Exception {
        StringBuffer source = new StringBuffer();
        String line = null;
        BufferedReader br1 = new BufferedReader(new InputStreamReader(is, encode));
        while((line = br1.readLine()) != null) {
            source.append(line);
        }
        return source.toString();
	}
	
	/**
	 * Each key found is resolved through I18nManager and replaced in the text. Keys that
	 * parseResString cannot parse are left as they are. The session is closed in finally,
	 * including when a lookup throws.
	 */
	private static String processI18n(String source) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			I18nManager i18n = I18nManager.getInstance();
	        Matcher m = regexChaveI18n.matcher(source);
	        while(m.find()) {
	            String chaveI18n = m.group();
	            I18nManager.ResourceI18n resource = I18nManager.parseResString(chaveI18n);
	            if (resource != null) {
		            String translated = i18n.getDescricao(jdbc, resource);
		            source = StringUtils.replaceString(source, chaveI18n, translated);
	            }
	        }
	        return source;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
	}
	
	public static Element getEmbeddedGadget(BigDecimal id) throws Exception {
		return getEmbeddedGadget(id, "ISO-8859-1");
	}
	
	public static Element getEmbeddedGadget(BigDecimal id, String encode) throws Exception  {
		String dashBoardPackage = getDashBoardPackage();
		Element embeddedGadgetsElement = loadEmbeddedInfo(EmbeddedUtils.class.getResourceAsStream(dashBoardPackage+"resources/embedded-gadgets.xml"), encode);
		// Held in a final local so the anonymous filter below can compare against it.
		final String gadgetId = id.toString();
		Element embeddedGadgetElement = XMLUtils.SimpleXPath.selectSingleNode(embeddedGadgetsElement, "//gadget", new XMLUtils.SimpleXPath.Filter() {
			
			@Override
			public boolean accept(Element elem) {
				String id = XMLUtils.getAttributeAsString(elem, "id");
				if (id != null && id.equals(gadgetId)) {
					return true;
				}
				return false;
			}
		});
		
		// config-resource is optional; without it, the gadget element is returned with no config
		// child appended.
		String configResource = XMLUtils.getAttributeAsString(embeddedGadgetElement, "config-resource");
		if (configResource != null) {
			String path = dashBoardPackage+"resources/"+configResource;
			Element configElement = loadEmbeddedInfo(EmbeddedUtils.class.getResourceAsStream(path), encode);
			embeddedGadgetElement.addContent(configElement);
		}
		
		return embeddedGadgetElement;
	}
	
	/**
	 * Unlike gadgets, this always uses the default encoding, and layout-resource is required, read
	 * through getRequiredAttributeAsString.
	 */
	public static Element getEmdeddedDashboard(BigDecimal idDsb) throws Exception  {
		String dashBoardPackage = getDashBoardPackage();
		Element embeddedDashboardsElement = loadEmbeddedInfo(EmbeddedUtils.class.getResourceAsStream(dashBoardPackage+"resources/embedded-dashboards.xml"));
		Element dashboardElement = XMLUtils.SimpleXPath.selectSingleNode(embeddedDashboardsElement, "//dashboard", new XMLUtils.SimpleXPath.Filter() {
			
			@Override
			public boolean accept(Element elem) {
				String id = XMLUtils.getAttributeAsString(elem, "id");
				if (id != null && id.equals(idDsb.toString())) {
					return true;
				}
				return false;
			}
		});
		
		String path = dashBoardPackage+"resources/"+XMLUtils.getRequiredAttributeAsString(dashboardElement, "layout-resource");
		Element layoutElement = loadEmbeddedInfo(EmbeddedUtils.class.getResourceAsStream(path));
		
		dashboardElement.addContent(layoutElement);
		
		return dashboardElement;
	}

	/**
	 * Returns "jivaw/" under the JivaW profile and "" otherwise. The result is used as a prefix to
	 * a relative resource name, so paths such as "resources/embedded-gadgets.xml" resolve against
	 * this class's package.
	 */
	public static String getDashBoardPackage() {
		String dashBoardPackage = null;
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			dashBoardPackage = "jivaw/";
		}
		
		return StringUtils.getNullAsEmpty(dashBoardPackage);
	}
}
