/*
 * Local EJB interface with one scheduled callback and no RemoteException, because local calls stay
 * inside the same JVM.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface ConsultaNotasMDeJobLocal extends EJBLocalObject {
    public void onSchedule() throws Exception;
}
