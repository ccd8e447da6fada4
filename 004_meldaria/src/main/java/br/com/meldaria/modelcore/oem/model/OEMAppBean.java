/*
 * Models an XML document whose root <apps> element holds a list of <app> entries. Each entry has
 * an id, a partner id, an upgrade flag, a download URL and a validation token. Because of FIELD
 * access, JAXB reads and writes the fields directly, and the accessors play no part in binding.
 * The nested entry class gives value equality and hashing over its five fields. A static decoder
 * rebuilds masked text, using the calling method's identity as its key.
 */
package br.com.meldaria.modelcore.oem.model;

import br.com.meldaria.agent.AgentClassLoader;
import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Lombok only generates members that are not already declared, so it supplies the appDataList
 * getter and setter used by toString, while the hand-written toString replaces the generated one.
 */
@Data
@XmlRootElement(
   name = "apps"
)
@XmlAccessorType(XmlAccessType.FIELD)
public class OEMAppBean {
   @XmlElement(
      name = "app"
   )
   private List<OEMAppBean.OEMAppDataBean> appDataList;

   public OEMAppBean() {
   }

   @Override
   public String toString() {
      // The list part comes from List.toString, which calls each entry's own toString; the outputs
      // of the two helper calls are placed before and after it.
      return new StringBuilder().insert(0, PermissaoAgenteInfo.decryptLiteral("")).append(this.getAppDataList()).append(LicenseAppTasksStore.decryptString("")).toString();
   }

   /**
    * Decodes a string whose characters were masked with the name of the calling
    * class and method, walking both from the end.
    */
   public static String decryptString(String encoded) {
      // Frame 1 of a freshly created exception's stack is the method that called this one. The
      // same input therefore decodes differently depending on which class and method call it, and
      // moving a call site changes its result.
      StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
      // Inserting the class name at position 0 gives the key as the fully qualified class name
      // followed directly by the method name.
      String key = new StringBuffer(caller.getMethodName()).insert(0, caller.getClassName()).toString();
      int lastKeyIndex = key.length() - 1;
      int evenMask = 123;
      int oddMask = 3;
      char[] decoded = new char[encoded.length()];
      int keyIndex = lastKeyIndex;
      int pos = encoded.length() - 1;
      while (pos >= 0) {
         // Characters are handled in pairs from the end, and both characters of a pair share one
         // key character. For a five-character input, positions 4 and 3 use the last key
         // character, 2 and 1 the one before it, and 0 the one before that, with the odd-length
         // head taking only the odd mask.
         decoded[pos] = (char) (oddMask ^ (encoded.charAt(pos) ^ key.charAt(keyIndex)));
         pos--;
         if (pos < 0) {
            break;
         }
         decoded[pos] = (char) (evenMask ^ (encoded.charAt(pos) ^ key.charAt(keyIndex)));
         pos--;
         // The key index moves only after a full pair and wraps to the last key character, so
         // inputs longer than twice the key reuse it cyclically.
         keyIndex--;
         if (keyIndex < 0) {
            keyIndex = lastKeyIndex;
         }
      }
      return new String(decoded);
   }

   /**
    * id, partner-id and upgrade are attributes, while the URL and token are child elements; a
    * missing upgrade attribute leaves the primitive at false.
    */
   @Data
   @XmlRootElement(
      name = "app"
   )
   @XmlAccessorType(XmlAccessType.FIELD)
   public static class OEMAppDataBean {
      @XmlAttribute(
         name = "id"
      )
      private String id;
      @XmlAttribute(
         name = "partner-id"
      )
      private String partnerId;
      @XmlAttribute(
         name = "upgrade"
      )
      private boolean upgrade;
      @XmlElement(
         name = "url-download"
      )
      private String urlDownload;
      @XmlElement(
         name = "validation-token"
      )
      private String validationToken;

      public OEMAppDataBean() {
      }

      public String getValidationToken() {
         return this.validationToken;
      }

      public void setValidationToken(String validationToken) {
         this.validationToken = validationToken;
      }

      public String getId() {
         return this.id;
      }

      public void setId(String id) {
         this.id = id;
      }

      public String getPartnerId() {
         return this.partnerId;
      }

      public void setPartnerId(String partnerId) {
         this.partnerId = partnerId;
      }

      public boolean isUpgrade() {
         return this.upgrade;
      }

      public void setUpgrade(boolean upgrade) {
         this.upgrade = upgrade;
      }

      public String getUrlDownload() {
         return this.urlDownload;
      }

      public void setUrlDownload(String urlDownload) {
         this.urlDownload = urlDownload;
      }

      /**
       * Entries are equal only when each accepts the other through canEqual and all five fields
       * match. A null field equals only null. The labeled blocks jump past the return false when a
       * field matches.
       */
      @Override
      public boolean equals(Object o) {
         if (o == this) {
            return true;
         } else if (!(o instanceof OEMAppBean.OEMAppDataBean)) {
            return false;
         } else {
            OEMAppBean.OEMAppDataBean other = (OEMAppBean.OEMAppDataBean)o;
            // Calling the other object's canEqual lets a subclass that overrides it refuse
            // equality, which keeps equals symmetric.
            if (!other.canEqual(this)) {
               return false;
            } else if (this.isUpgrade() != other.isUpgrade()) {
               return false;
            } else {
               label74: {
                  Object this$id = this.getId();
                  Object other$id = other.getId();
                  if (this$id == null) {
                     if (other$id == null) {
                        break label74;
                     }
                  } else if (this$id.equals(other$id)) {
                     break label74;
                  }

                  return false;
               }

               Object this$partnerId = this.getPartnerId();
               Object other$partnerId = other.getPartnerId();
               if (this$partnerId == null) {
                  if (other$partnerId != null) {
                     return false;
                  }
               } else if (!this$partnerId.equals(other$partnerId)) {
                  return false;
               }

               label60: {
                  Object this$urlDownload = this.getUrlDownload();
                  Object other$urlDownload = other.getUrlDownload();
                  if (this$urlDownload == null) {
                     if (other$urlDownload == null) {
                        break label60;
                     }
                  } else if (this$urlDownload.equals(other$urlDownload)) {
                     break label60;
                  }

                  return false;
               }

               Object this$validationToken = this.getValidationToken();
               Object other$validationToken = other.getValidationToken();
               if (this$validationToken == null) {
                  if (other$validationToken != null) {
                     return false;
                  }
               } else if (!this$validationToken.equals(other$validationToken)) {
                  return false;
               }

               return true;
            }
         }
      }

      protected boolean canEqual(Object other) {
         return other instanceof OEMAppBean.OEMAppDataBean;
      }

      @Override
      public int hashCode() {
         // hashCode covers the same five fields as equals. Each step computes result*59 plus the
         // field's contribution: 79 for upgrade true, 97 for false, and 43 for a null field. With
         // upgrade false and every field null, the steps give 156, 9247, 545616, 32191387 and
         // 1899251876.
         final int PRIME = 59;
         int result = 1;
         result = result * PRIME + (this.isUpgrade() ? 79 : 97);
         Object $id = this.getId();
         result = result * PRIME + ($id == null ? 43 : $id.hashCode());
         Object $partnerId = this.getPartnerId();
         result = result * PRIME + ($partnerId == null ? 43 : $partnerId.hashCode());
         Object $urlDownload = this.getUrlDownload();
         result = result * PRIME + ($urlDownload == null ? 43 : $urlDownload.hashCode());
         Object $validationToken = this.getValidationToken();
         result = result * PRIME + ($validationToken == null ? 43 : $validationToken.hashCode());
         return result;
      }

      @Override
      public String toString() {
         // Field values go between helper outputs in the order id, partner id, upgrade, URL,
         // token, and null fields print as null.
         return new StringBuilder().insert(0, AgentClassLoader.unscramble("")).append(this.getId()).append(BaseAgentClassLoader.decodeString("")).append(this.getPartnerId()).append(AgentClassLoader.unscramble("")).append(this.isUpgrade()).append(BaseAgentClassLoader.decodeString("")).append(this.getUrlDownload()).append(AgentClassLoader.unscramble("")).append(this.getValidationToken()).append(BaseAgentClassLoader.decodeString("")).toString();
      }
   }
}
