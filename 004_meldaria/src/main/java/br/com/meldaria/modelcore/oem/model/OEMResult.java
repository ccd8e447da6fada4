/*
 * Carries a JDOM Element as a result body and prints it between the outputs of two helper
 * decoders. Its static decoder is the one OEMBean calls for its message texts. Because the key
 * comes from the caller's stack frame, those texts are decoded against OEMBean's class and method
 * names, not this class's.
 */
package br.com.meldaria.modelcore.oem.model;

import br.com.meldaria.agent.AgenteInfo;
import br.com.meldaria.modelcore.auth.AuthenticationServiceContext;

import org.jdom.Element;

public class OEMResult {
   /**
    * The field is public and mutable, and callers assign it directly; until then it is null and
    * toString prints it as null.
    */
   public Element body;

   public OEMResult() {
   }

   @Override
   public String toString() {
      return new StringBuilder().insert(0, AuthenticationServiceContext.decodeWithCallerClass("")).append(this.body).append(AgenteInfo.decodeString("")).toString();
   }

   /**
    * Decodes a string whose characters were masked with the name of the calling
    * class and method, walking both from the end.
    */
   public static String decryptString(String encoded) {
      StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
      String key = new StringBuffer(caller.getMethodName()).insert(0, caller.getClassName()).toString();
      int lastKeyIndex = key.length() - 1;
      int evenMask = 114;
      int oddMask = 7;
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
