/*
 * Remote EJB interface with a single void save operation that takes a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ConfiguracaoEDZSP extends EJBObject {

    public void salvarConfiguracoes(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
