/*
 * A class loader for agents that also keeps one child URLClassLoader per agent id. Each child has
 * this loader as its parent, so agent libraries can see classes it loads. add registers a child
 * once per id, loadClass(id, name) resolves through that child, and remove drops the child from
 * the map.
 */
package br.com.meldaria.agent;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentClassLoader extends URLClassLoader {
   private String name;
   private Map<String, URLClassLoader> loaders;

   public void remove(String name) throws IOException {
      ClassLoader loader;
      if((loader = this.loaders.remove(name)) != null) {
         name = null;
      }

   }

   /**
    * A second add for an id that is already present is ignored, so its URL list is not replaced.
    */
   public void add(String id, List<URL> urls) {
      URLClassLoader classLoader;
      if((classLoader = this.loaders.get(id)) == null) {
         URL[] libs = urls.toArray(new URL[0]);
         URLClassLoader libClassLoader = new URLClassLoader(libs, this);
         this.loaders.put(id, libClassLoader);
      }
   }

   /**
    * The key is the caller's class name followed by its method name. The data is decoded from the
    * end, two characters per key character, with alternating masks.
    */
   public static String unscramble(String data) {
      StackTraceElement[] stackArray = (new CloneNotSupportedException()).getStackTrace();
      StackTraceElement element = stackArray[1];
      StringBuffer sb = new StringBuffer(element.getMethodName());
      sb.insert(0, element.getClassName());
      String key = sb.toString();
      int lastKey = key.length() - 1;
      int firstMask = 5 << 4;
      int secondMask = 4 << 4 ^ 5 << 1;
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

   public AgentClassLoader(String name, URL[] libs, ClassLoader parent) {
      super(libs, parent);
      this.name = name;
      this.loaders = new HashMap<>();
   }

   /**
    * The id must have been added first; an unknown id gets null from the map and a
    * NullPointerException.
    */
   public Class<?> loadClass(String id, String name) throws ClassNotFoundException {
      return this.loaders.get(id).loadClass(name);
   }
}
