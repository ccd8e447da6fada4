/*
 * Base for scheduled agents: each agent owns one AgentContext built from its runtime and
 * descriptor, and onTime runs a subclass's doWork between AgentSession.start and AgentSession.end,
 * then closes the context's runtime resources. Two static helpers decode strings with a key taken
 * from the calling method and class names.
 */
package br.com.meldaria.agent;

public abstract class Agent {
   private AgentContext context;

   public Agent(AgentRuntime agentRuntime, AgentDescriptor descriptor) {
      this.context = new AgentContext(agentRuntime, descriptor);
   }

   /**
    * Cleanup runs even when doWork throws, and any exception from it is swallowed so that doWork's
    * own exception is the one that propagates; if end throws, closeResources is skipped.
    */
   public void onTime() {
      try {
         AgentSession.start();
         this.doWork(this.context);
      } finally {
         try {
            AgentSession.end();
            this.context.getRuntimeServices().closeResources();
         } catch (Exception ignored) {
         }

      }

   }

   public abstract void doWork(AgentContext agentContext);

   /**
    * The key is the caller's method name followed by its class name, so the output depends on
    * where this is called from. Walking back from the last character, each key character serves
    * two data characters, XORed first with firstMask and then with secondMask. For example, five
    * characters with a two-character key use key[1], key[1], key[0], key[0], then wrap to key[1].
    * Empty data returns an empty string.
    */
   public static String unscramble(String data) {
      StackTraceElement[] stackArray = (new CloneNotSupportedException()).getStackTrace();
      StackTraceElement element = stackArray[1];
      StringBuffer sb = new StringBuffer(element.getMethodName());
      sb.append(element.getClassName());
      String key = sb.toString();
      int lastKey = key.length() - 1;
      int firstMask = 4 << 4 ^ (2 ^ 5);
      int secondMask = (3 ^ 5) << 3 ^ 5;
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
     * Uses the same backward walk and the same key order as unscramble, with different masks.
     */
    public static String decryptString(String encoded) {
        StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
        StringBuffer sb = new StringBuffer(caller.getMethodName());
        sb.append(caller.getClassName());
        String key = sb.toString();
        int keyLast = (key.length() - 1);
        int secondMask = (3 ^ 5) << 4 ^ 4 << 1;
        char [] decoded = new char [encoded.length()];
        secondMask = 3 << 3;
        int firstMask = 1 << 3 ^ (2 ^ 5);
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
}
