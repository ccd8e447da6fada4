/*
 * Holds what an agent's doWork sees: the runtime, the descriptor, and a RuntimeServices created
 * for each context from the descriptor id and the runtime's SAS id. Getters expose the agent's
 * folder, and getAgentFsPath checks for a missing descriptor or folder first. Two static helpers
 * decode strings using a key built from the caller's names.
 */
package br.com.meldaria.agent;

import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class AgentContext {
   private AgentRuntime runtime;
   private AgentDescriptor descriptor;
   private RuntimeServices services;

   /**
    * Both arguments must be non-null, because the services are built from descriptor.getId() and
    * agentRuntime.fetchSasId() before any field is set.
    */
   public AgentContext(AgentRuntime agentRuntime, AgentDescriptor descriptor) {
      this.services = new RuntimeServices(descriptor.getId(), agentRuntime.fetchSasId());
      this.descriptor = descriptor;
      this.runtime = agentRuntime;
   }

   public AgentRuntime getAgentRuntime() {
      return this.runtime;
   }

   public void setAgentRuntime(AgentRuntime runtime) {
      this.runtime = runtime;
   }

   /**
    * When the descriptor or its folder is null, the RuntimeException is passed through
    * SKError.registry at ERROR level and the returned object is thrown.
    */
   public String getAgentFsPath() {
      if(this.descriptor != null && this.descriptor.getAgentDir() != null) {
         return this.descriptor.getAgentDir().getAbsolutePath();
      } else {
         throw (RuntimeException)SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), new RuntimeException(LicenseAppTasksStore.decodeString("")));
      }
   }

   /**
    * Unlike getAgentFsPath, this has no null check, so a missing descriptor or folder surfaces as
    * a NullPointerException; the path is returned as stored rather than made absolute.
    */
   public String getAgentDir() {
      return this.descriptor.getAgentDir().toString();
   }

   public RuntimeServices getRuntimeServices() {
      return this.services;
   }

   public void setRuntimeServices(RuntimeServices services) {
      this.services = services;
   }

   /**
    * Inserting at index 0 puts the caller's method name before its class name, the same key order
    * as Agent.unscramble. Characters are then decoded in pairs from the end, one key character per
    * pair, wrapping back to the last key character.
    */
   public static String unscramble(String data) {
      StackTraceElement[] stackArray = (new CloneNotSupportedException()).getStackTrace();
      StackTraceElement element = stackArray[1];
      StringBuffer sb = new StringBuffer(element.getClassName());
      sb.insert(0, element.getMethodName());
      String key = sb.toString();
      int lastKey = key.length() - 1;
      int firstMask = (3 ^ 5) << 3;
      int secondMask = 5 << 4 ^ 4 << 1;
      int len = data.length();
      char[] chars = new char[len];
      int j = lastKey;
      int n = len - 1;

      // walks the data from the end, two characters per key character
      while(n >= 0) {
         chars[n] = (char)(firstMask ^ data.charAt(n) ^ key.charAt(j));
         n--;
         if(n < 0) {
            break;
         }

         chars[n] = (char)(secondMask ^ data.charAt(n) ^ key.charAt(j));
         n--;
         j--;
         if(j < 0) {
            j = lastKey;
         }
      }

      return new String(chars);
   }

    /**
     * Here the insert puts the caller's class name first, so the key order differs from
     * unscramble; a call made from a different method or class decodes to different characters.
     */
    public static String decryptString(String encoded) {
        StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
        StringBuffer sb = new StringBuffer(caller.getMethodName());
        sb.insert(0, caller.getClassName());
        String key = sb.toString();
        int keyLast = (key.length() - 1);
        int secondMask = 5 << 3 ^ 2;
        char [] decoded = new char [encoded.length()];
        secondMask = 4 << 4 ^ 3 << 1;
        int firstMask = (2 ^ 5) << 4 ^ 5;
        int keyIndex = keyLast;
        int i = encoded.length() - 1;
        while (i >= 0) {
            decoded[i] = (char)(firstMask ^ (encoded.charAt(i) ^ key.charAt(keyIndex)));
            i--;
            if (i < 0) {
                break;
            }
            decoded[i] = (char)(secondMask ^ (encoded.charAt(i) ^ key.charAt(keyIndex)));
            i--;
            keyIndex--;
            if (keyIndex < 0) {
                keyIndex = keyLast;
            }
        }
        return (new String(decoded));
    }

   public interface OPERACOES {
      int UPDATE = 1;
      int INSERT = 0;
   }
}
