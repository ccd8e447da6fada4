/*
 * Exposes one identifier for this JVM, built once from an RMI VMID at class load, and one shared
 * semaphore.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import java.rmi.dgc.VMID;
import java.util.concurrent.Semaphore;

public final class VMInstanceID {
  
  /**
   * With a single permit, only one caller at a time can hold it.
   */
  private static final Semaphore semaphore = new Semaphore(1);
  
  private static final String instanceId = (new VMID()).toString();
  
  public static String getID() {
    return instanceId;
  }
  
  public static Semaphore getSemaphore() {
    return semaphore;
  }
  
  private VMInstanceID() {}
}
