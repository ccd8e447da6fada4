/*
 * Local view exposing only onSchedule(). Without RemoteException, its declared failure is
 * MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface PrinterStatusJobLocal
  extends EJBLocalObject
{
  public abstract void onSchedule()
    throws MGEModelException;
}
