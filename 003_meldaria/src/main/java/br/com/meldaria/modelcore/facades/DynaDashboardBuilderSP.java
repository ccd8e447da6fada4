/*
 * Remote dashboard-builder service whose four operations each take a ServiceContext and return
 * nothing directly.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DynaDashboardBuilderSP extends EJBObject
{
    public void getDashboardGroups( ServiceContext servicecontext )
            throws MGEModelException, RemoteException;


    /**
     * Only getGadgetGallery declares plain Exception; the other three declare MGEModelException.
     */
    public void getGadgetGallery( ServiceContext servicecontext )
            throws Exception, RemoteException;


    public void getLayout( ServiceContext servicecontext )
            throws MGEModelException, RemoteException;


    public void getOwnerDashBoard( ServiceContext servicecontext )
            throws MGEModelException, RemoteException;
}
