/*
 * Remote EJB interface with one void operation that takes a ServiceContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface ConstrutorExpressoesSP extends EJBObject {

    public void getContexto(ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

}
