/*
 * Holds one identifier per JVM, built once from a java.rmi VMID when the class loads, and a
 * single-permit semaphore that callers can share so only one task runs at a time.
 */
package br.com.meldaria.modelcore.homologacao;

import java.rmi.dgc.VMID;
import java.util.concurrent.Semaphore;

public final class VMInstanceID
{
    private static final String id;
    private static final Semaphore semaphore = new Semaphore(1);
    
    private VMInstanceID() {
    }
    
    public static String getID() {
        return VMInstanceID.id;
    }
    
    public static Semaphore getSemaphore() {
        return VMInstanceID.semaphore;
    }
    
    static {
        id = new VMID().toString();
    }
}
