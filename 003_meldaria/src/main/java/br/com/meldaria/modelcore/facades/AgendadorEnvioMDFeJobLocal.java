/*
 * Local EJB interface whose single onSchedule callback may throw any Exception.
 */
package br.com.meldaria.modelcore.facades;

import javax.ejb.EJBLocalObject;

public abstract interface AgendadorEnvioMDFeJobLocal
  extends EJBLocalObject
{
  public abstract void onSchedule()
    throws Exception;
}
