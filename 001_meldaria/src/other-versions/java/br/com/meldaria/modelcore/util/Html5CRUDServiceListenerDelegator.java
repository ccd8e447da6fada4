/*
 * Wraps an older CRUDServiceListener so it can be used wherever a DatasetCRUDListener is expected,
 * and forwards each callback to it unchanged. Before any forwarding can happen, the constructor
 * uses reflection to check that the wrapped listener's own class does not declare methods that
 * only the newer interface supports. If it finds one, construction fails. The html5.listener flag
 * is put into the JapeSession only after that check passes.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import java.lang.reflect.Method;
import java.util.Collection;

public class Html5CRUDServiceListenerDelegator implements DatasetCRUDListener {

   /**
    * Set once by the constructor and read by every forwarding method; nothing in this class
    * replaces it.
    */
   private CRUDServiceListener listener;
   
   
   public Html5CRUDServiceListenerDelegator(CRUDServiceListener listener) {
      // A null context means the listener's ignoreDeclaringMethods hook is never consulted, so any
      // forbidden method the listener declares makes construction fail.
      this(listener, null);
   }

   
   public Html5CRUDServiceListenerDelegator(CRUDServiceListener listener, ServiceContext ctx) {
      this.listener = listener;
      // The field has to be assigned before this call because validation reflects over
      // listener.getClass(); a null listener fails here with a NullPointerException.
      validateMethodDeclaringClass(ctx, "interceptMetadata",
            "interceptMetadataFields", "interceptEntitiesElement");
      // Reached only when validation did not throw.
      JapeSession.putProperty("html5.listener", Boolean.TRUE);
   }
   
   
   // Rejects old listeners that declare any of the given methods, unless the listener's
   // optional ignoreDeclaringMethods(resourceId, methodName) allows it.
   private void validateMethodDeclaringClass(ServiceContext ctx, String... methodNames) throws IllegalStateException {
      Method methodValidation = null;
      try {
            // getMethod finds only public methods, inherited ones included. A missing hook is
            // normal and leaves methodValidation null, which turns the ignore step off.
            methodValidation = listener.getClass().getMethod("ignoreDeclaringMethods", String.class, String.class);
        } catch (NoSuchMethodException silent) {} catch (SecurityException e) {
            System.out.println("Erro ao verificar metodo ignoreDeclaringMethods.");
            e.printStackTrace();
        }
      // getDeclaredMethods covers only the listener's own class, so a forbidden method inherited
      // from a superclass is not detected; each overload with a forbidden name matches.
      Method[] methods = listener.getClass().getDeclaredMethods();
      for (Method m : methods) {
         String methodName = m.getName();
         for (String invalidMethod : methodNames) {
            if (methodValidation != null && ctx != null) {
                try
                {
                    // The hook runs once for each pair of declared method and forbidden name, so
                    // it can run many times. A true result skips only that name for that method,
                    // and a null result fails unboxing and is caught below.
                    if (((Boolean)methodValidation.invoke(listener, new Object[] {
                            ctx.getResourceId(), invalidMethod
                        })).booleanValue())
                        continue;
                }
                catch(Exception e) {
                    // A failing hook is logged and treated as not ignoring, so the name check
                    // below still runs.
                    System.out.println("Erro ao verificar metodo ignoreDeclaringMethods.");
                    e.printStackTrace();
                }
            }
            if (methodName.equals(invalidMethod)) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01553", 
                      new IllegalStateException("Método <b>" + methodName	+ "</b> está implementado no <b>CRUDServiceListener</b>, por isso não é possível continuar usando o listener antigo.\nReimplemente o listener com a nova interface <b>DatasetCRUDListener</b>."));
            }
         }
      }
   }
   

   /**
    * Each callback below passes its argument straight to the wrapped listener and lets that
    * listener's exceptions propagate unchanged.
    */
   @Override
   public void afterResult(Collection result) throws Exception {
      listener.afterResult(result);
   }

   @Override
   public void beforeFind(FinderWrapper finder) throws Exception {
      listener.beforeFind(finder);
   }

   @Override
   public void beforeInsert(DynamicVO vo) throws Exception {
      listener.beforeInsert(vo);
   }

   @Override
   public void afterInsert(DynamicVO vo) throws Exception {
      listener.afterInsert(vo);
   }

   @Override
   public void beforeLoadRecord(DynamicVO vo) throws Exception {
      listener.beforeLoadRecord(vo);
   }

   @Override
   public void beforeUpdate(DynamicVO vo) throws Exception {
      listener.beforeUpdate(vo);
   }

   @Override
   public void afterUpdate(DynamicVO vo) throws Exception {
      listener.afterUpdate(vo);
   }

   @Override
   public void beforeDelete(DynamicVO vo) throws Exception {
      listener.beforeDelete(vo);
   }

   @Override
   public void afterDelete(DynamicVO vo) throws Exception {
      listener.afterDelete(vo);
   }

   @Override
   public Collection loadCustomData(FinderWrapper finder) throws Exception {
      // Returns the collection exactly as the wrapped listener gives it, null included.
      return listener.loadCustomData(finder);
   }

}
