/*
 * Remote EJB interface declaring the data-import services. Each method takes a ServiceContext and
 * returns void, and every call may also fail with RemoteException, as EJB remote methods must
 * allow.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ImportadorDadosSP extends EJBObject {

	public void getListaEntidades(ServiceContext ctx) throws Exception, RemoteException;
	public void downloadTemplate(ServiceContext ctx) throws Exception, RemoteException;
	public void downloadLog(ServiceContext ctx) throws Exception, RemoteException;
	public void salvarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void validaNomeArquivo(ServiceContext ctx) throws Exception, RemoteException;
	public void validaColunasArquivo(ServiceContext ctx) throws Exception, RemoteException;
	public void iniciarProgresso(ServiceContext ctx) throws Exception, RemoteException;
}
