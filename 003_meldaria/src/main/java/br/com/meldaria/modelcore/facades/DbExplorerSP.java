/*
 * Remote database-explorer service whose four operations each take only a ServiceContext and
 * return nothing directly.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DbExplorerSP extends EJBObject
{
    public void getInitData( ServiceContext serviceContext )
        throws Exception, RemoteException;
    
    /**
     * Declares only RemoteException, so no checked application exception can leave this method,
     * unlike the other three.
     */
    public void getObjectDetails( ServiceContext serviceContext )
        throws RemoteException;
    
    public void executeQuery( ServiceContext serviceContext )
        throws Exception, RemoteException;
    
    public void saveQuery( ServiceContext serviceContext )
        throws MGEModelException, RemoteException;
}
