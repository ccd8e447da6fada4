/*
 * Parses XML from streams, files and an installed-extensions.xml entry with JDOM, reads child text
 * and attributes, adds install attributes to an extension element and writes it to a file. Every
 * SAXBuilder here comes from newSafeSaxBuilder, and most failures are registered with SKError and
 * rethrown as MGEModelException. Lookups differ when nothing matches: getTextValue returns an
 * empty string, while the XPath variants return null.
 */
package br.com.meldaria.modelcore.helper.plugandplay.util;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class XmlUtil {
  private XmlUtil() {
    // Throwing even from the private constructor also blocks creation through reflection.
    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07877",
        new IllegalStateException("Utility class"));
  }

  // Parser sem resolução de entidades externas
  private static SAXBuilder newSafeSaxBuilder() {
    SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return builder;
  }

  /**
   * The stream is not closed here, so the caller keeps ownership of it.
   */
  public static Element getElementFromInput(InputStream strem) throws MGEModelException {
    try {
      SAXBuilder dBuilder = newSafeSaxBuilder();
      Document doc = dBuilder.build(strem);
      return doc.getRootElement();
    } catch (Exception e) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07729",
          new MGEModelException("Erro ao realizar o parse do XML.", e));
    }
  }
  public static Element getElementFromInput(String nameArquivo, String rout) throws MGEModelException {
    try {
      // The path is directory, separator, then name, so "cfg" and "ext.xml" become "cfg/ext.xml"
      // where the separator is a slash.
      File inputFile = new File(rout + File.separator + nameArquivo);
      SAXBuilder dBuilder = newSafeSaxBuilder();
      Document doc = dBuilder.build(inputFile);
      return doc.getRootElement();
    } catch (Exception e) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07730",
          new MGEModelException("Erro ao recuperar valor da propriedade do xml.", e));
    }
  }

  /**
   * Only direct children are checked, and the first one's text is returned together with its
   * descendants' text; with no such child the result is "" rather than null.
   */
  public static String getTextValue(Element element, String tagName) {
    List<Element> nodeList = element.getChildren(tagName);
    if (nodeList != null && !nodeList.isEmpty()) {
      return nodeList.get(0).getValue();
    }
    return "";
  }
  public static String getTextValueXpath(Element element, String tagName) {
    // The "//" prefix searches past the direct children, and only the first match is used.
    Element element1 = (Element) XMLUtils.SimpleXPath.selectNodes(element,"//" + tagName).stream().findFirst().orElse(null);
    if (element1 == null) {
      return null;
    }
    return element1.getValue();
  }

  public static String getAtrributeXpath(Element element, String tagName, String attr) {
    // If the given element already has the tag name, its own attribute is returned without running
    // a query.
    if (element.getName().equals(tagName)) {
      return element.getAttributeValue(attr);
    }
    Element element1 = (Element) XMLUtils.SimpleXPath.selectNodes(element,"//" + tagName).stream().findFirst().orElse(null);
    if (element1 == null) {
      return null;
    }
    return element1.getAttributeValue(attr);
  }

  public static String getValuePropertyExtensionXml(Element extensionXmlAddon, String property)
      throws MGEModelException {
    try {
      return getTextValue(extensionXmlAddon, property);
    } catch (Exception e) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07731",
          new MGEModelException("Erro ao recuperar valor da propriedade do xml.", e));
    }
  }

  public static void writeExtensionXml(Path destinationFile, Element extElem) throws Exception {
    // Detaching changes the caller's tree, so extElem no longer belongs to the document it was
    // parsed from.
    extElem.detach();
    FileUtil.storeXml(extElem, destinationFile.toFile(), null);
  }

  public static Element addPropertiesExtensionXml(InputStream extXmlIn, String pacoteId, String idAplicacao)
      throws MGEModelException {
    // A new formatter on each call means no SimpleDateFormat instance is shared between threads;
    // the time uses the JVM default time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    Element extElem = getElementFromInput(extXmlIn);
    long time = System.currentTimeMillis();
    extElem.setAttribute("install-datetime", dateFormat.format(time));
    extElem.setAttribute("nuPac", pacoteId);
    // An appkey child directly under the root is required, and its text is replaced with the
    // application id.
    extElem.getChild("appkey").setText(idAplicacao);
    return extElem;
  }

  public static boolean checkIfAddonExistsInExtensionXml(String idAddon, File systemEar) throws MGEModelException {
    try {
      InputStream in;
      // A regular file is opened as an archive, and anything else is treated as an unpacked
      // directory. A missing entry in the archive returns false, but a missing file in the
      // directory makes FileInputStream throw, which surfaces as CORE_E07732.
      if (systemEar.isFile()) {
        try (ZipFile zip = new ZipFile(systemEar)) {
          ZipEntry entry = zip.getEntry("META-INF/installed-extensions.xml");
          if (entry == null) {
            return false;
          }
          in = zip.getInputStream(entry);
          try {
            return checkExistingIdInstalledExtension(in, idAddon);
          } finally {
            if (in != null) {
              in.close();
            }
          }
        }
      } else {
        return checkExistingIdInstalledExtension(new FileInputStream(
            new File(systemEar.getAbsolutePath() + "/" + "META-INF/installed-extensions.xml")), idAddon);
      }
    } catch (Exception e) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07732",
          new MGEModelException("Erro ao verificar se addon ja foi instalado.", e));
    }
  }

  /**
   * Takes ownership of the stream and closes it in finally. It returns true at the first extension
   * whose id child equals idAddon.
   */
  private static boolean checkExistingIdInstalledExtension(InputStream inputStream, String idAddon)
      throws JDOMException, IOException {
    try {
      SAXBuilder sax = newSafeSaxBuilder();
      Document doc = sax.build(inputStream);
      Element root = doc.getRootElement();
      Iterator iterator = root.getChildren("extension").iterator();

      while (iterator.hasNext()) {
        Object obj = iterator.next();
        Element extension = (Element) obj;
        String id = extension.getChildText("id");
        if (id.equals(idAddon)) {
          return true;
        }
      }
      return false;
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }
}
