/*
 * Remote EJB business interface for the company financial operations. Each method takes a
 * ServiceContext, returns nothing, and declares MGEModelException and RemoteException.
 * EmpresaFinanceiroSPBean supplies the bodies: it reads parameters from the request body, and two
 * methods add elements to the response body.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EmpresaFinanceiroSP
    extends EJBObject
{

    public abstract void resolveCombosH010(ServiceContext servicecontext)
        throws MGEModelException, RemoteException;

    public abstract void getSequenciaNumeroLote(ServiceContext servicecontext)
        throws MGEModelException, RemoteException;

    public abstract void salvarSequenciaNumeroLote(ServiceContext servicecontext)
        throws MGEModelException, RemoteException;

    public abstract void copiarEventosReinf(ServiceContext servicecontext)
        throws MGEModelException, RemoteException;

    public abstract void testarImap(ServiceContext servicecontext)
        throws MGEModelException, RemoteException;
}
