/*
 * Local, same-JVM job interface; its methods declare no RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public interface EntradaEMonitorJobLocal extends EJBLocalObject {

    String getScheduleConfig() throws Exception;

    void onSchedule() throws Exception;
}
