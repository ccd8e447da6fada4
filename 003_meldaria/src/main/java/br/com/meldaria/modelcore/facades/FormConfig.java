/*
 * Remote interface with three void operations (get, save and restore), each taking only a
 * ServiceContext, so any result flows back through that context or arrives as a thrown exception.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FormConfig extends EJBObject
{
   public void getFormConfig( ServiceContext ctx ) throws MGEModelException, RemoteException;
   public void saveFormConfig( ServiceContext ctx ) throws MGEModelException, RemoteException;
   public void restoreFormConfig( ServiceContext ctx ) throws MGEModelException, RemoteException;
}
