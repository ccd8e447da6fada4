/*
 * Answers whether a URL belongs to an embedded module by calling, through reflection, the static
 * isEmbeddedModule of a class loaded from the context class loader. The class and method are
 * cached in static fields. The receiver registered in the static block clears both when a
 * module.install message arrives from the sender success, so the next call loads them again.
 */
package br.com.meldaria.modelcore.helper.workspace;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.lang.reflect.Method;

public class CustomizationHelper {

  private static Class classFromContextClassLoader = null;
  private static Method isEmbeddedModuleMethod;

  private static MessageReceiver receiver = (msg) -> receive(msg);
  
  static {
    MessageBroadcaster.getSingleton().addReceiver("module.install", "install", receiver);
  }
  private static void receive(Message msg) {
    if(msg.getSender().equals("success")) {
      classFromContextClassLoader = null;
      isEmbeddedModuleMethod = null;
    }
  }

  public static boolean isEmbeddedModule(String url) {
    try {
      if (classFromContextClassLoader == null) {
        classFromContextClassLoader = ClasspathUtils.getClassFromContextClassLoader("br.com.meldaria.modules.EmbeddedModules");
      }
      if (isEmbeddedModuleMethod == null) {
        isEmbeddedModuleMethod = classFromContextClassLoader.getMethod("isEmbeddedModule", String.class);
      }
      // Any failure, including a missing class or method, yields false.
      return (Boolean) isEmbeddedModuleMethod.invoke(null, url);
    } catch (Throwable e) {
      return false;
    }
  }
}
