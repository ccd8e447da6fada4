/*
 * Remote EJB view of the production dashboard cards: each method returns void, and the bean
 * delivers its result by writing JSON into the given ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ProducaoCardSP extends EJBObject {

    void getIndicadorStatusOpAtual(ServiceContext ctx) 
        throws MGEModelException, RemoteException;
    
    void getTopMPEstoque(ServiceContext ctx) 
        throws MGEModelException, RemoteException;
}
