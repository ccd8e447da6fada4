/*
 * Remote business interface with a single void operation, getTaskBoard, whose input and output
 * pass through the ServiceContext argument.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface TaskBoardSP
  extends EJBObject
{
  public abstract void getTaskBoard(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
