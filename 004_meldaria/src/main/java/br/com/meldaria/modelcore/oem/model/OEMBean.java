/*
 * Holds the <apps> block of an <oem> XML document and builds it from text. buildOf reads the
 * string with a StAX reader and unmarshals it through JAXB into this class, which nests
 * OEMAppBean. A failed parse or bind is wrapped with the offending content and passed through the
 * shared error registry before it is thrown. The file also has a caller-keyed decoder that uses
 * the same scheme as its siblings with its own masks.
 */
package br.com.meldaria.modelcore.oem.model;

import br.com.meldaria.agent.AgentClassLoader;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.ByteArrayInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import lombok.Data;

@Data
@XmlRootElement(
   name = "oem"
)
@XmlAccessorType(XmlAccessType.FIELD)
public class OEMBean {
   @XmlElement(
      name = "apps"
   )
   private OEMAppBean apps;

   public OEMBean() {
   }

   @Override
   public String toString() {
      return new StringBuilder().insert(0, AgentClassLoader.unscramble("")).append(this.getApps()).append(OEMResult.decryptString("")).toString();
   }

   public static OEMBean buildOf(String xmlContent) throws Exception {
      try {
         // A new JAXB context is created on every call, so each parse pays its setup cost.
         JAXBContext jaxbContext = JAXBContext.newInstance(new Class[]{OEMBean.class});
         // DTDs and external entities are disabled before unmarshalling
         XMLInputFactory inputFactory = XMLInputFactory.newInstance();
         inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
         inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
         // getBytes encodes the text with the platform default charset, and those are the bytes
         // the parser reads.
         XMLStreamReader reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(xmlContent.getBytes()));
         return (OEMBean)jaxbContext.createUnmarshaller().unmarshal(reader);
      } catch (Exception e) {
         // Any exception is caught here, including the NullPointerException from a null argument.
         // It is wrapped with a message built around the XML text and the original cause, and
         // whatever SKError.registry returns is cast to Exception and thrown.
         throw (Exception)SKError.registry(TSLevel.ERROR, AgentClassLoader.unscramble(""), new Exception(new StringBuilder().insert(0, OEMResult.decryptString("")).append(xmlContent).append(AgentClassLoader.unscramble("")).toString(), e));
      }
   }

   /**
    * Decodes a string whose characters were masked with the name of the calling
    * class and method, walking both from the end.
    */
   public static String decryptString(String encoded) {
      StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
      // The masks differ from those in OEMAppBean and OEMResult, so text masked for one decoder
      // does not decode correctly with another.
      String key = new StringBuffer(caller.getClassName()).append(caller.getMethodName()).toString();
      int lastKeyIndex = key.length() - 1;
      int evenMask = 110;
      int oddMask = 82;
      char[] decoded = new char[encoded.length()];
      int keyIndex = lastKeyIndex;
      int pos = encoded.length() - 1;
      while (pos >= 0) {
         decoded[pos] = (char) (oddMask ^ (encoded.charAt(pos) ^ key.charAt(keyIndex)));
         pos--;
         if (pos < 0) {
            break;
         }
         decoded[pos] = (char) (evenMask ^ (encoded.charAt(pos) ^ key.charAt(keyIndex)));
         pos--;
         keyIndex--;
         if (keyIndex < 0) {
            keyIndex = lastKeyIndex;
         }
      }
      return new String(decoded);
   }
}
