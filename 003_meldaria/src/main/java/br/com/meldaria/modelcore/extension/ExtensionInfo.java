/*
 * Loads the installed-extensions XML descriptor from the application server's system EAR, which
 * may be a packed archive or an exploded directory. The root element is cached in a static field
 * on the first successful parse. Callers receive a clone of that cached element. getMarshups walks
 * the extension, ui-mashups and content elements and builds one ExtensionMarshup per content
 * element, optionally filtered by injection context. A lookup that finds nothing leaves the cache
 * null, so the next call tries the whole load again.
 */
package br.com.meldaria.modelcore.extension;

import br.com.meldaria.skw.environment.servers.Server;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ExtensionInfo {

	/**
	 * Cached descriptor root; it stays null until a descriptor is actually found and parsed.
	 */
	private static Element extensions;

	public static Element getExtensionsElement() throws Exception {
		if (extensions == null) {
			// Without jboss.home.dir the method prints a message and returns null, and nothing is
			// cached.
			String jbossHomeProp = System.getProperty("jboss.home.dir");
			if (jbossHomeProp == null) {
				System.out.println(
						"[ExtensionInfo] Propriedade que define o home do servidor de aplicações ('jboss.home.dir') não foi encontrada!");
				return null;
			}

			File serverHome = new File(jbossHomeProp);
			if (!serverHome.exists() || !serverHome.isDirectory()) {
				System.out.println(
						"[ExtensionInfo] Home do servidor de aplicações não é um diretório válido:" +
								serverHome.getAbsolutePath());
				return null;
			}

			ZipFile zip = null;

			try {
				Server server = Server.instance(serverHome);
				// The system EAR may be a regular file or a directory, and the two branches below
				// read the descriptor from either form.
				File earFile = server.getSystemEar();
				if (earFile != null) {
					InputStream extInfoInputStream = null;
					try {
						if (earFile.isFile()) {
							// The ZipFile stays open until the outer finally block, because the
							// entry stream obtained from it is read by the parse below.
							zip = new ZipFile(earFile);
							ZipEntry entry = zip.getEntry("META-INF/installed-extensions.xml");
							if (entry != null) {
								extInfoInputStream = zip.getInputStream(entry);
							}
						} else {
							File f = new File(earFile, "META-INF/installed-extensions.xml");
							if (f.exists()) {
								extInfoInputStream = new FileInputStream(f);
							}
						}

						if (extInfoInputStream != null) {
							SAXBuilder sax = new SAXBuilder();
							// no external entities are resolved while parsing
							sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
							sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							Document doc = sax.build(extInfoInputStream);
							extensions = doc.getRootElement();
						}
					} finally {
						// The stream is closed before the zip, since the outer finally runs after
						// this one; close errors are swallowed.
						if (extInfoInputStream != null) {
							try {
								extInfoInputStream.close();
							} catch (Exception e) {
							}
						}
					}

				}
			} finally {
				if (zip != null) {
					try {
						zip.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// A clone is returned so edits made by callers don't reach the shared cached tree.
		return extensions == null ? null : (Element) extensions.clone();
	}

	/**
	 * Passing null disables the injection-context filter, so every content element is returned.
	 */
	public static Collection<ExtensionMarshup> getMarshups() throws Exception {
		return getMarshups(null);
	}

	@SuppressWarnings("unchecked")
	public static Collection<ExtensionMarshup> getMarshups(String contextName) throws Exception {
		Collection<ExtensionMarshup> marshups = new ArrayList<ExtensionMarshup>();
		Element extElem = getExtensionsElement();
		if (extElem != null) {
			for (Element ext : (List<Element>) extElem.getChildren("extension")) {
				Element marshupElem = ext.getChild("ui-mashups");
				if (marshupElem != null) {
					for (Element contentElem : (List<Element>) marshupElem.getChildren("content")) {
						// With a context name set, content elements whose injection-context
						// attribute differs are skipped; for example, getMarshups("x") keeps only
						// content elements with injection-context="x". An absent descriptor yields
						// an empty collection, not null.
						if (contextName != null &&
								!contextName.equals(XMLUtils.getAttributeAsString(contentElem, "injection-context"))) {
							continue;
						}
						marshups.add(ExtensionMarshup.loadFromElement(contentElem));
					}
				}
			}
		}
		return marshups;
	}

	/**
	 * Value object for one ui-mashups content element: its injection context, resource URL and
	 * named parameters.
	 */
	public static class ExtensionMarshup {

		private String injectionContext;
		private String url;
		private Map<String, String> params;

		public String getInjectionContext() {
			return this.injectionContext;
		}

		public void setInjectionContext(String injectionContext) {
			this.injectionContext = injectionContext;
		}

		public String getUrl() {
			return this.url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getParam(String key) {
			return this.params.get(key);
		}

		@SuppressWarnings("unchecked")
		private static ExtensionMarshup loadFromElement(Element e) throws Exception {
			ExtensionMarshup instance = new ExtensionMarshup();
			// Both attributes are read through XMLUtils' required-attribute helper, as are each
			// param's name and content below.
			instance.injectionContext = XMLUtils.getRequiredAttributeAsString(e, "injection-context");
			instance.url = XMLUtils.getRequiredAttributeAsString(e, "resource-url");
			instance.params = new HashMap<String, String>();
			Element paramsElem = e.getChild("params");
			// Without a params element the map stays empty, so getParam returns null. A repeated
			// param name keeps the value of the last occurrence.
			if (paramsElem != null)
				for (Element paramElem : (List<Element>) paramsElem.getChildren("param"))
					instance.params.put(XMLUtils.getRequiredAttributeAsString(paramElem, "name"),
							XMLUtils.getRequiredContentAsString(paramElem));
			return instance;
		}

	}
}
