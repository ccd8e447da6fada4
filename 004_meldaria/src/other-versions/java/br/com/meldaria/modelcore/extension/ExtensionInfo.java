/*
 * Reads the installed-extensions descriptor from the application server's system EAR and exposes
 * the UI mashup content it declares. getExtensionsElement finds the server home through the
 * jboss.home.dir property and reads META-INF/installed-extensions.xml, whether the EAR is a zip
 * file or a directory. It caches the parsed root in a static field. getMarshups walks the
 * extension, ui-mashups and content elements of a copy of that root, optionally filtered by
 * injection context, and turns each match into an ExtensionMarshup.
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
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ExtensionInfo
{
	/**
	 * Parsed descriptor root shared by all callers. It stays null while no descriptor can be
	 * found, so every later call retries the whole lookup.
	 */
	private static Element extensions;

	public static Element getExtensionsElement()
	  throws Exception
	{
	    if (extensions == null) {
	      String jbossHomeProp = System.getProperty("jboss.home.dir");
	      
	      // Without the property there is no home to search, so the method returns null and caches
	      // nothing.
	      if (jbossHomeProp == null) {
	        System.out.println("[ExtensionInfo] Propriedade que define o home do servidor de aplicações ('jboss.home.dir') não foi encontrada!");
	        return null;
	      }
	      File serverHome = new File(jbossHomeProp);
	      if ((!serverHome.exists()) || 
	        (!serverHome.isDirectory())) {
	        System.out.println("[ExtensionInfo] Home do servidor de aplicações não é um diretório válido:" + serverHome.getAbsolutePath());
	        return null;
	      }
	      
	      ZipFile zip = null;
	      try
	      {
	        // A null EAR from the server skips parsing and leaves the cache null.
	        Server server = Server.instance(serverHome);
	        File earFile = server.getSystemEar();
	        if (earFile != null) {
	          InputStream extInfoInputStream = null;
	          try
	          {
	            // The system EAR may be deployed packed (zip file) or exploded (directory)
	            if (earFile.isFile()) {
	              zip = new ZipFile(earFile);
	              ZipEntry entry = zip.getEntry("META-INF/installed-extensions.xml");
	              if (entry != null) {
	                extInfoInputStream = zip.getInputStream(entry);
	              }
	            }
	            else {
	              File f = new File(earFile, "META-INF/installed-extensions.xml");
	              if (f.exists()) {
	                extInfoInputStream = new FileInputStream(f);
	              }
	            }
	            
	            // A missing zip entry or file leaves the stream null, so nothing is parsed and the
	            // method returns null.
	            if (extInfoInputStream != null) {
	              SAXBuilder sax = new SAXBuilder();
	              Document doc = sax.build(extInfoInputStream);
	              extensions = doc.getRootElement();
	            }
	          }
	          finally
	          {
	            // Close errors are swallowed, so they cannot replace the parsed result or an
	            // exception already thrown.
	            if (extInfoInputStream != null) {
	              try {
	                extInfoInputStream.close();
	              }
	              catch (Exception e) {}
	            }
	          }
	        }
	      }
	      finally {
	        // The zip is closed in the outer finally, after the inner finally has already closed
	        // the entry stream read from it.
	        if (zip != null) {
	          try {
	            zip.close();
	          }
	          catch (IOException e) {}
	        }
	      }
	    }
	    
	    // Callers get a JDOM deep clone with no parent, so they can edit or attach it without
	    // changing the cached root.
	    return extensions == null ? null : (Element)extensions.clone();
	}

	public static Collection<ExtensionMarshup> getMarshups()
	  throws Exception
	{
	    // A null context means every mashup is returned, whatever its injection context.
	    return getMarshups(null);
	}

	public static Collection<ExtensionMarshup> getMarshups(String contextName)
	  throws Exception
	{
	    ArrayList<ExtensionMarshup> marshups = new ArrayList<ExtensionMarshup>();
	    Element extElem = getExtensionsElement();
	    if (extElem != null) {
	      for (Element ext : extElem.getChildren("extension")) {
	        Element marshupElem = ext.getChild("ui-mashups");
	        if (marshupElem != null) {
	          for (Element contentElem : marshupElem.getChildren("content")) {
	            // The match is exact and case-sensitive, so contextName "x" keeps content with
	            // injection-context="x" but not "X".
	            if ((contextName == null) || (contextName.equals(XMLUtils.getAttributeAsString(contentElem, "injection-context"))))
	              marshups.add(ExtensionMarshup.loadFromElement(contentElem));
	          }
	        }
	      }
	    }
	    // The list is empty, never null, when there is no descriptor or no matching content.
	    return marshups;
	}

	/**
	 * One mashup content entry: the context it targets, its resource URL and its named parameters.
	 */
	public static class ExtensionMarshup
	{
	  private String injectionContext;
		private String url;
		private Map<String, String> params;

		public String getInjectionContext()
		{
		  return this.injectionContext;
		}

		public void setInjectionContext(String injectionContext) {
		  this.injectionContext = injectionContext;
		}

		public String getUrl() {
		  return this.url;
		}

		public void setUrl(String url)
		{
		  this.url = url;
		}

		/**
		 * Returns null for a name that no param element declared.
		 */
		public String getParam(String key) {
		  return (String)this.params.get(key);
		}

		/**
		 * injection-context and resource-url are required, so content missing either makes
		 * getMarshups throw. The params element is optional, but each param inside it needs a name
		 * attribute and text content.
		 */
		private static ExtensionMarshup loadFromElement(Element e) throws Exception
		{
			ExtensionMarshup instance = new ExtensionMarshup();
			instance.injectionContext = XMLUtils.getRequiredAttributeAsString(e, "injection-context");
			instance.url = XMLUtils.getRequiredAttributeAsString(e, "resource-url");
			instance.params = new HashMap<String, String>();
			Element paramsElem = e.getChild("params");
			if (paramsElem != null) {
			  for (Element paramElem : paramsElem.getChildren("param")) {
			    String name = XMLUtils.getRequiredAttributeAsString(paramElem, "name");
			    String value = XMLUtils.getRequiredContentAsString(paramElem);
			    // If a name repeats, HashMap.put keeps only the last value declared for it.
			    instance.params.put(name, value);
			  }
			}
			return instance;
		}
	}
}
