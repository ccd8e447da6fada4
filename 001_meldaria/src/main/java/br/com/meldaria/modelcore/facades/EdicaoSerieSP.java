/*
 * Remote EJB business interface for editing series. A client obtains it from
 * EdicaoSerieSPHome.create() and passes a ServiceContext to each call. No method returns a value,
 * and each declares MGEModelException and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EdicaoSerieSP
    extends EJBObject
{

    public abstract void incluirSerie(ServiceContext servicecontext)
        throws MGEModelException, RemoteException;

    public abstract void excluirSerie(ServiceContext servicecontext)
        throws MGEModelException, RemoteException;

    public abstract void gerarSequenciaSeries(ServiceContext servicecontext)
        throws MGEModelException, RemoteException;

    public abstract void buscarSmartCard(ServiceContext servicecontext)
        throws MGEModelException, RemoteException;

    public abstract void podeEditarSerie(ServiceContext servicecontext)
        throws MGEModelException, RemoteException;
}
