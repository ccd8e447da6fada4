package br.com.meldaria.agent;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentClassLoader extends URLClassLoader {
    // XOR-decodes a string keyed by the calling method and class names
    public static String decryptString(String encoded) {
        StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
        StringBuffer sb = new StringBuffer(caller.getMethodName());
        sb.append(caller.getClassName());
        String key = sb.toString();
        int keyLast = (key.length() - 1);
        int secondMask = (4 << 4 ^ (2 ^ 5));
        char [] decoded = new char [encoded.length()];
        secondMask = 4 << 4 ^ (2 ^ 5) << 1;
        int firstMask = (2 ^ 5) << 4 ^ (3 ^ 5) << 1;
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

	private Map<String, URLClassLoader> loadersByAgent;
	private String agentId;

	public AgentClassLoader(String agentId, URL[] urls, ClassLoader parentClassLoader) {
		super(urls, parentClassLoader);
		this.agentId = agentId;
		this.loadersByAgent = new HashMap<String, URLClassLoader>();
	}
	
	public void remove(String agentId) throws IOException {
		URLClassLoader cl;
		if ((cl = loadersByAgent.remove(agentId)) != null) {
			cl = null;
		}
	}

	public void add(String agentId, List<URL> urlList) {
		URLClassLoader cl;
		if ((cl = loadersByAgent.get(agentId)) == null) {
			URL[] urls = urlList.toArray(new URL[0]);
			cl = new URLClassLoader(urls, this);
			loadersByAgent.put(agentId, cl);
		}
	}
	
	public Class<?> loadClass(String agentId, String className) throws ClassNotFoundException {
		return loadersByAgent.get(agentId).loadClass(className);
	}
}
