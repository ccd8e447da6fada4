/*
 * Loads two stream classes by name through reflection and keeps their single-argument constructors
 * in static fields, so callers can wrap an InputStream or OutputStream without a compile-time
 * dependency on those classes. buildStreams must run before either wrap method, or the wrap
 * methods throw IllegalStateException.
 */
package br.com.meldaria.modelcore.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

public class CryptStreamBuilder
{

   private static Constructor inStreamConstructor;
   private static Constructor outStreamConstructor;

   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static synchronized void buildStreams() throws Exception
   {
      // If either field is null, both are reloaded. A partial failure on an earlier call, such as
      // ClassNotFoundException for the second class, is therefore retried on the next call.
      if (inStreamConstructor == null || outStreamConstructor == null)
      {
         Class clazzIn = Class.forName("meldaria.crypt.CryptedInputStream");
         Class clazzOut = Class.forName("meldaria.crypt.CryptedOutputStream");
         inStreamConstructor = clazzIn.getConstructor(new Class[] {InputStream.class});
         outStreamConstructor = clazzOut.getConstructor(new Class[] {OutputStream.class});
      }
   }

   public static synchronized InputStream wrapInputStream(InputStream in) throws Exception
   {
      if (inStreamConstructor == null)
      {
         throw new IllegalStateException("Construtor dinamico de stream não inicializado.");
      }
      // A null input returns null without creating a wrapper instance.
      if (in == null)
      {
         return null;
      }
      return (InputStream) inStreamConstructor.newInstance(new Object[] { in });
   }

   public static synchronized OutputStream wrapOutputStream(OutputStream out) throws Exception
   {
      if (outStreamConstructor == null)
      {
         throw new IllegalStateException("Construtor dinamico de stream não inicializado.");
      }
      return (OutputStream) outStreamConstructor.newInstance(new Object[] { out });
   }

}
