/*
 * Remote EJB interface declaring three operations that each take a ServiceContext and return void.
 * Requests and results therefore travel through that context, and callers must handle both
 * Exception and RemoteException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RelatorioPermissaoAcessoSP extends EJBObject {

	void permissoesUsuario (ServiceContext serviceContext) throws Exception, RemoteException;
	void usuarioAcessoPorTela (ServiceContext serviceContext) throws Exception, RemoteException;
	void permissoesItemMenu (ServiceContext serviceContext) throws Exception, RemoteException;
	
}
