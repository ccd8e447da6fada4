/*
 * Local view exposing only onSchedule(). It declares no RemoteException, and its declared failure
 * is MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface PrintJobStatusJobLocal
  extends EJBLocalObject
{
  public abstract void onSchedule()
    throws MGEModelException;
}
