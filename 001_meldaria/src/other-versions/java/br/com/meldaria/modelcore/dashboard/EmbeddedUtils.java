/*
 * Loads the XML definitions of built-in gadgets and dashboards from class-path resources,
 * replacing @res: translation keys with text looked up through a JDBC session before parsing.
 * getEmbeddedGadget and getEmdeddedDashboard each load an index file and pick the entry whose id
 * attribute matches. They then load the referenced config or layout file and attach its root as a
 * child of that entry. Resource paths get their prefix from getDashBoardPackage.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;

public class EmbeddedUtils {
	private static final Pattern regexChaveI18n = Pattern.compile("@res:[\\w]+", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	public static Element loadEmbeddedInfo(InputStream is) throws Exception {		
		return loadEmbeddedInfo(is, "ISO-8859-1");
	}

	/**
	 * Keys are replaced in the raw text before parsing, so they may appear inside attributes as
	 * well as in text. The root is detached so it can be added to another element, as the getters
	 * below do.
	 */
	public static Element loadEmbeddedInfo(InputStream is, String encode) throws Exception {
		String source = getSourceAsString(is, encode);
		source = processI18n(source);
		Document doc = XMLUtils.buildDocumentFromString(source);
		return (Element) doc.getRootElement().detach();
	}

	private static String getSourceAsString(InputStream is, String encode) throws Exception {
		String source = IOUtils.toString(is, encode);
		return source;
	}


	private static String processI18n(String source) throws Exception {
		JdbcWrapper jdbc = null;
		// The session is closed in the finally block even when a lookup fails.
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession(); 
			I18nManager i18n = I18nManager.getInstance();
			// The matcher keeps scanning the original text while source is rebuilt, so
			// replacements never shift the positions it searches; a key that parses to no resource
			// is left unchanged.
			Matcher m = regexChaveI18n.matcher(source);
			while (m.find()) {
				String chaveI18n = m.group();
				I18nManager.ResourceI18n resource = I18nManager.parseResString(chaveI18n);
				if (resource != null) {
					String translated = i18n.getDescricao(jdbc, resource);
					source = StringUtils.replaceString(source, chaveI18n, translated);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return source;
	}

	public static Element getEmbeddedGadget(BigDecimal id) throws Exception {
		return getEmbeddedGadget(id, "ISO-8859-1");
	}

	public static Element getEmbeddedGadget(BigDecimal id, String encode) throws Exception {
		String dashBoardPackage = getDashBoardPackage();
		Element embeddedGadgetsElement = EmbeddedUtils.loadEmbeddedInfo(EmbeddedUtils.class.getResourceAsStream(dashBoardPackage+"resources/embedded-gadgets.xml"), encode);
		final String gadgetId = id.toString();
		// The id is compared as the exact string of the BigDecimal, so 1.0 does not match an entry
		// with id 1.
		Element embeddedGadgetElement =  XMLUtils.SimpleXPath.selectSingleNode(embeddedGadgetsElement, "//gadget", new XMLUtils.SimpleXPath.Filter() {
			public boolean accept(Element elem) {
				String id = XMLUtils.getAttributeAsString(elem, "id"); 
				return id != null && id.equals(gadgetId);
			}
		});
		// The config file is optional; when one is named, its root is appended under the gadget
		// element.
		String configResource = XMLUtils.getAttributeAsString(embeddedGadgetElement, "config-resource");
		if (configResource != null) {
			String path = dashBoardPackage+"resources/"+configResource;
			Element configElement = loadEmbeddedInfo(EmbeddedUtils.class.getResourceAsStream(path), encode);
			embeddedGadgetElement.addContent(configElement);
		}

		return embeddedGadgetElement;
	}

	public static Element getEmdeddedDashboard(final BigDecimal idDsb) throws Exception {
		String dashBoardPackage = getDashBoardPackage();
		// Uses the default encoding, unlike getEmbeddedGadget, which can take one.
		Element embeddedDashboardsElement = EmbeddedUtils.loadEmbeddedInfo(EmbeddedUtils.class.getResourceAsStream(dashBoardPackage+"resources/embedded-dashboards.xml"));
		Element dashboardElement = XMLUtils.SimpleXPath.selectSingleNode(embeddedDashboardsElement, "//dashboard", new XMLUtils.SimpleXPath.Filter() {
			public boolean accept(Element elem) {
				String id = XMLUtils.getAttributeAsString(elem, "id"); 
				return id != null && id.equals(idDsb.toString());
			}
		});
		if (StringUtils.isEmpty(dashboardElement)) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05737", new IllegalArgumentException("Dashboard embarcado não foi encontrado."));
		}
		
		// layout-resource is required here, unlike the gadget's optional config-resource.
		String path = dashBoardPackage+"resources/" + XMLUtils.getRequiredAttributeAsString(dashboardElement, "layout-resource");

		Element layoutElement = loadEmbeddedInfo(EmbeddedUtils.class.getResourceAsStream(path));
		dashboardElement.addContent(layoutElement);

		return dashboardElement;
	}



	/**
	 * Resource names are relative, so getResourceAsStream resolves them against this class's
	 * package. The prefix adds a subfolder when isJivaW() holds; otherwise names start at
	 * resources/.
	 */
	public static String getDashBoardPackage() {
        String dashBoardPackage = null;
        if(ApplicationProfileManager.getInstance().isJivaW()) {
            dashBoardPackage = "jivaw/";
        }
        return StringUtils.getNullAsEmpty(dashBoardPackage);
    }

}
