/*
 * Remote EJB interface for PTAX quote import and for saving, removing and reading its
 * configuration. Each call takes the request's ServiceContext and writes its reply there.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportacaoPtaxSP extends EJBObject {
	void importarPtax(ServiceContext ctx) throws MGEModelException, RemoteException;
	void salvarConfiguracaoPtax(ServiceContext ctx) throws MGEModelException, RemoteException;
	void removerConfiguracaoPtax(ServiceContext ctx) throws MGEModelException, RemoteException;
	void getConfiguracaoPtax(ServiceContext ctx) throws MGEModelException, RemoteException;
}
