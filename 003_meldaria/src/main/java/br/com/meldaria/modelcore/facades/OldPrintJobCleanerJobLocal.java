/*
 * Local EJB interface: onSchedule is called inside the same JVM, so it declares no
 * RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface OldPrintJobCleanerJobLocal extends EJBLocalObject
{
  public abstract void onSchedule()
    throws MGEModelException;
}
