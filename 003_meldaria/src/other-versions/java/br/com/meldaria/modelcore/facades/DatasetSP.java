/*
 * Remote record-set service that loads many records or one, removes a record, cancels pagination
 * and saves. Each operation takes a ServiceContext, returns nothing directly and declares
 * MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DatasetSP extends EJBObject
{
    public void loadRecords( ServiceContext serviceContext )
    throws MGEModelException, RemoteException;
    
    public void loadRecord( ServiceContext serviceContext )
    throws MGEModelException, RemoteException;
    
    public void removeRecord( ServiceContext serviceContext )
    throws MGEModelException, RemoteException;
    
    public void cancelPagination( ServiceContext serviceContext )
    throws MGEModelException, RemoteException;
    
    public void save( ServiceContext serviceContext )
    throws MGEModelException, RemoteException;
}
