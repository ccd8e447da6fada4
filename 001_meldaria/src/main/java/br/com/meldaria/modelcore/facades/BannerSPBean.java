/*
 * Serves login banners read from an XML descriptor under .jboss_conf in the user's home, choosing
 * the descriptor by application profile. getBannersEvo asks getElementBanner for the descriptor
 * root, built from getFilePath and getFileContent, and turns each dado child into a banner
 * element.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class BannerSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 6113129944563568155L;
	private static final String BANNER_DESCRIPTOR_SKEVO = "descriptor-login-skevo.xml";
	private static final String BANNER_DESCRIPTOR_JIVAEVO = "descriptor-login-jivaevo.xml";

	/**
	 * A missing descriptor leaves the response untouched; a descriptor without dado children still
	 * yields an empty banners element. A dado with recurso r1 and no url gives a banner with only
	 * recurso r1.
	 */
	public void getBannersEvo(ServiceContext ctx) throws MGEModelException {
		try {
			Element urlsElement = this.getElementBanner();
			if (urlsElement == null) {
				return;
			}
			List<Element> dadosElement = urlsElement.getChildren("dado");
			Element bannersElement = new Element("banners");
			if (!dadosElement.isEmpty()) {
				for (Element dadoElement : dadosElement) {
					Element banner = new Element("banner");
					banner.setAttribute("recurso", dadoElement.getChildText("recurso"));
					if (dadoElement.getChildText("url") != null) {
						banner.setAttribute("url", dadoElement.getChildText("url"));
					}
					bannersElement.addContent(banner);
				}
			}
			ctx.getBodyElement().addContent(bannersElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Any read or parse failure is registered as CORE_E05717 and rethrown as
	 * IllegalStateException, which getBannersEvo passes to MGEModelException.throwMe.
	 */
	private Element getElementBanner() {
		try {			
			String path = this.getFilePath();
			String fileContent = this.getFileContent(path);
			if (fileContent == null) {
				return null;
			}
			return XMLUtils.buildDocumentFromString(fileContent).getRootElement();
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05717", new IllegalStateException("Falha ao tentar carregar o arquivo: " + e.getMessage()));
		}
	}

	/**
	 * With user.home /home/app and a JivaW profile this yields
	 * /home/app/.jboss_conf/descriptor-login-jivaevo.xml; any other profile gets
	 * descriptor-login-skevo.xml in the same folder.
	 */
	private String getFilePath() {
		//Caso seja um JIVA EVO, retorna o arquivo descriptor-login-jivaevo.xml
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			return new StringBuilder().append(System.getProperty("user.home")).append("/.jboss_conf/").append(BANNER_DESCRIPTOR_JIVAEVO).toString();
		}
		return new StringBuilder().append(System.getProperty("user.home")).append("/.jboss_conf/").append(BANNER_DESCRIPTOR_SKEVO).toString();
	}

	/**
	 * Returns null when the file is absent, which getElementBanner turns into no banner element at
	 * all.
	 */
	private String getFileContent(String path) throws IOException {
		if (!fileExists(path)) {
			return null;
		}
		FileInputStream fis = new FileInputStream(path);
		byte[] buffer = new byte[10];
		StringBuilder sb = new StringBuilder();

		while (fis.read(buffer) != -1) {
			sb.append(new String(buffer).trim());
			buffer = new byte[10];
		}

		fis.close();
		return sb.toString();
	}

	private boolean fileExists(String path) {
		return new File(path).exists();
	}
}
